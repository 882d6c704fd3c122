package com.galvirix.tizi;

public final class R {
    public static final class anim {
        public static final int channel_list_hide=0x7f040000;
        public static final int channel_list_show=0x7f040001;
    }
    public static final class array {
        public static final int entries_file_preference=0x7f060002;
        public static final int entries_streaming_method_preference=0x7f060000;
        public static final int entryvalues_file_preference=0x7f060003;
        public static final int entryvalues_streaming_method_preference=0x7f060001;
        public static final int preference_mytizi_energy_autoshutdown_strings=0x7f060004;
        public static final int preference_mytizi_energy_autoshutdown_values=0x7f060005;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int blue=0x7f070002;
        public static final int channel_list_current_color=0x7f070003;
        public static final int channel_list_next_color=0x7f070004;
        public static final int green=0x7f070001;
        public static final int red=0x7f070000;
    }
    public static final class drawable {
        public static final int bar_bg=0x7f020000;
        public static final int button_mute_checked=0x7f020001;
        public static final int button_mute_normal=0x7f020002;
        public static final int button_mute_pressed=0x7f020003;
        public static final int button_poweroff_normal=0x7f020004;
        public static final int button_poweroff_selected=0x7f020005;
        public static final int channel_list_background=0x7f020006;
        public static final int channel_list_background_normal=0x7f020007;
        public static final int channel_list_background_soon=0x7f020008;
        public static final int channel_radio=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int item_focused=0x7f02000b;
        public static final int item_normal=0x7f02000c;
        public static final int item_pressed=0x7f02000d;
        public static final int item_soon=0x7f02000e;
        public static final int mute_drawable=0x7f02000f;
        public static final int poweroff_drawable=0x7f020010;
        public static final int prefs=0x7f020011;
        public static final int prefs_drawable=0x7f020012;
        public static final int prefs_highl=0x7f020013;
        public static final int splash=0x7f020014;
        public static final int translucent_background=0x7f020015;
    }
    public static final class id {
        public static final int audio_channel_button=0x7f0b000b;
        public static final int channel_logo=0x7f0b0001;
        public static final int channel_logo_container=0x7f0b0000;
        public static final int channel_progress_a=0x7f0b0003;
        public static final int channel_progress_b=0x7f0b0004;
        public static final int content=0x7f0b0013;
        public static final int current_text=0x7f0b0005;
        public static final int device_list=0x7f0b000d;
        public static final int frame=0x7f0b0015;
        public static final int handle=0x7f0b0014;
        public static final int mute_button=0x7f0b0009;
        public static final int next_label=0x7f0b0006;
        public static final int next_text=0x7f0b0007;
        public static final int play_button=0x7f0b000e;
        public static final int poweroff_button=0x7f0b0008;
        public static final int radio_icon=0x7f0b0002;
        public static final int settings_button=0x7f0b000c;
        public static final int settings_item=0x7f0b0016;
        public static final int slidingDrawer=0x7f0b0012;
        public static final int start_monitoring=0x7f0b000f;
        public static final int stop_monitoring=0x7f0b0010;
        public static final int tappable=0x7f0b0011;
        public static final int tizi_status_label=0x7f0b000a;
    }
    public static final class layout {
        public static final int channel_list_item=0x7f030000;
        public static final int control_bar=0x7f030001;
        public static final int device_chooser=0x7f030002;
        public static final int main_preferences=0x7f030003;
        public static final int main_scanning=0x7f030004;
        public static final int splash=0x7f030005;
        public static final int tizi_main=0x7f030006;
        public static final int video_playback=0x7f030007;
    }
    public static final class menu {
        public static final int main_menu=0x7f0a0000;
    }
    public static final class plurals {
        public static final int found_n_channels=0x7f090001;
        public static final int found_n_channels_so_far=0x7f090000;
        public static final int preference_mytizi_energy_poweroff_timeout=0x7f090002;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int channel_scanning=0x7f080031;
        public static final int channels=0x7f080030;
        public static final int default_PID_value=0x7f080014;
        public static final int default_bandwidth_value=0x7f080028;
        public static final int default_frequency_value=0x7f08002c;
        public static final int default_ip_value=0x7f080020;
        public static final int default_port_value=0x7f080024;
        public static final int default_value_file_preference=0x7f08001c;
        public static final int default_value_streaming_method_preference=0x7f080010;
        public static final int dialog_title_PID_preference=0x7f080013;
        public static final int dialog_title_bandwidth_preference=0x7f080027;
        public static final int dialog_title_file_preference=0x7f08001b;
        public static final int dialog_title_frequency_preference=0x7f08002b;
        public static final int dialog_title_ip_preference=0x7f08001f;
        public static final int dialog_title_port_preference=0x7f080023;
        public static final int dialog_title_streaming_method_preference=0x7f080011;
        public static final int epg_current=0x7f08002d;
        public static final int epg_next=0x7f08002e;
        public static final int general_preferences=0x7f080008;
        public static final int initializing_device_manager=0x7f080033;
        public static final int looking_for_tizi=0x7f080034;
        public static final int looking_for_tizi_long=0x7f080035;
        public static final int migration_scan_1_0_message=0x7f080003;
        public static final int migration_scan_1_0_negative=0x7f080005;
        public static final int migration_scan_1_0_positive=0x7f080004;
        public static final int preference_category_channels=0x7f080038;
        public static final int preference_category_debug=0x7f08003d;
        public static final int preference_category_mytizi=0x7f080039;
        public static final int preference_category_mytizi_settings=0x7f08003a;
        public static final int preference_category_mytizi_settings_format=0x7f08003b;
        public static final int preference_category_options=0x7f08003c;
        public static final int preference_channels_scan=0x7f08003e;
        public static final int preference_channels_scan_description=0x7f08003f;
        public static final int preference_debug_simulator_bundle=0x7f080050;
        public static final int preference_debug_use_file=0x7f08004f;
        public static final int preference_mytizi_active=0x7f080040;
        public static final int preference_mytizi_energy_poweroff=0x7f080045;
        public static final int preference_mytizi_energy_poweroff_none=0x7f080046;
        public static final int preference_mytizi_factoryreset=0x7f080049;
        public static final int preference_mytizi_factoryreset_negative=0x7f08004c;
        public static final int preference_mytizi_factoryreset_positive=0x7f08004b;
        public static final int preference_mytizi_factoryreset_question=0x7f08004a;
        public static final int preference_mytizi_info_firmware=0x7f080047;
        public static final int preference_mytizi_info_serialnumber=0x7f080048;
        public static final int preference_mytizi_wifi_mode=0x7f080041;
        public static final int preference_mytizi_wifi_mode_athome=0x7f080043;
        public static final int preference_mytizi_wifi_mode_hotspot=0x7f080042;
        public static final int preference_mytizi_wifi_name=0x7f080044;
        public static final int preference_options_use_online_features=0x7f08004d;
        public static final int preference_options_use_online_features_description=0x7f08004e;
        public static final int preference_title=0x7f080037;
        public static final int preferences_name=0x7f080001;
        public static final int preferences_next_button=0x7f080002;
        public static final int scan_in_progress=0x7f080032;
        public static final int settings=0x7f08002f;
        public static final int start_monitoring=0x7f080006;
        public static final int stop_monitoring=0x7f080007;
        public static final int streaming_preferences=0x7f08000d;
        public static final int summary_audio_preference=0x7f08000a;
        public static final int summary_bandwidth_preference=0x7f080026;
        public static final int summary_display_preference=0x7f08000c;
        public static final int summary_file_preference=0x7f08001a;
        public static final int summary_frequency_preference=0x7f08002a;
        public static final int summary_ip_preference=0x7f08001e;
        public static final int summary_port_preference=0x7f080022;
        public static final int summary_screen_file_preference=0x7f080016;
        public static final int summary_screen_stream_preference=0x7f080018;
        public static final int summary_streaming_method_preference=0x7f08000f;
        public static final int titel_device_chooser=0x7f080036;
        public static final int title_PID_preference=0x7f080012;
        public static final int title_audio_preference=0x7f080009;
        public static final int title_bandwidth_preference=0x7f080025;
        public static final int title_display_preference=0x7f08000b;
        public static final int title_file_preference=0x7f080019;
        public static final int title_frequency_preference=0x7f080029;
        public static final int title_ip_preference=0x7f08001d;
        public static final int title_port_preference=0x7f080021;
        public static final int title_screen_file_preference=0x7f080015;
        public static final int title_screen_stream_preference=0x7f080017;
        public static final int title_streaming_method_preference=0x7f08000e;
    }
    public static final class xml {
        public static final int new_preferences=0x7f050000;
    }
}
