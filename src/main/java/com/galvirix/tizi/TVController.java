package com.galvirix.tizi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * TVController is a lightweight singleton class managing the playback of tv channels.
 */
public class TVController {

    private static final String TAG = "TVController";

    public static interface Listener {
        public void currentChannelChanged(EQTVDVBChannel channel);
        public void channelListChanged(List<EQTVDVBChannel> channelList);
        public void currentAudioTrackChanged(
                EQTVDVBChannel channel, int audioPID, int audioTrackIndex);
    }

    public static final int NO_CHANNEL_SELECTED_INDEX = -1;
    private static TVController instance_ = new TVController();

    private boolean initialized_ = false;
    private List<EQTVDVBChannel> channelList_;
    private EQTVDVBChannel currentChannel_;
    private List<Listener> listeners_;
    private boolean migratedFrom1_0ChannelList_ = false;

    /**
     * Singleton class, private constructor
     */
    private TVController() {
    }

    /**
     * Get thread shared instance.
     */
    public static TVController getInstance() {
        return instance_;
    }

    /**
     * Initialize the controller, needs to be called once before any other action with a context
     * (e.g. in the main activity onCreate()).
     */
    public void initialize(Context context) {
        // Later calls are ignored, including their context, so the channel list is loaded from
        // preferences only once per process.
        if (!initialized_) {
            currentChannel_ = null;
            listeners_ = new LinkedList<Listener>();
            Set<Integer> loadFlags = new HashSet<Integer>();
            // Arrays.asList gives a fixed-size list backed by the array, so add or remove on it
            // throws. The array may be the one cached inside ChannelPreferences.
            channelList_ = Arrays.asList(ChannelPreferences.getChannels(context, loadFlags));
            // The flag is only added when the list was actually read from preferences. A cached
            // list never reports a migration.
            if (loadFlags.contains(ChannelPreferences.kFlagHasMigratedFrom1_0)) {
                migratedFrom1_0ChannelList_ = true;
            }
            initialized_ = true;
        }
    }

    /**
     * Add event listener.
     */
    public void addListener(Listener listener) {
        // listeners_ is created in initialize(), so this requires initialize() to have run first.
        listeners_.add(listener);
    }

    /**
     * Remove event listener.
     */
    public void removeListener(Listener listener) {
        listeners_.remove(listener);
    }

    /**
     * Get current channel list.
     */
    public List<EQTVDVBChannel> getChannelList() {
        return channelList_;
    }

    /**
     * Update the channel list, and select first channel.
     */
    public void setChannelList(FragmentActivity context, List<EQTVDVBChannel> newChannelList) {
        // A null list becomes an empty one. Any other list is kept as given, not copied.
        channelList_ = newChannelList == null ? new LinkedList<EQTVDVBChannel>() : newChannelList;
        ChannelPreferences.setChannels(
                context, channelList_.toArray(new EQTVDVBChannel[channelList_.size()]));
        // Resets the stored index first. If setCurrentChannel below returns early because there is
        // no device, no index from the old list is left behind.
        SettingsController.setCurrentChannelIndex(context, NO_CHANNEL_SELECTED_INDEX);
        for (Listener listener : listeners_) {
            listener.channelListChanged(channelList_);
        }
        if (channelList_.size() == 0) {
            setCurrentChannel(context, null);
        } else {
            setCurrentChannel(context, channelList_.get(0));
        }
        // Notifies even when setCurrentChannel changed nothing (same channel, or no active device)
        // or skipped its own notification for a null channel. Listeners may therefore get this
        // twice.
        for (Listener listener : listeners_) {
            listener.currentChannelChanged(currentChannel_);
        }
    }

    /**
     * Channel List version (increased any time the channel list is set).
     */
    public int getChannelListVersion() {
        return ChannelPreferences.getChannelListVersion();
    }

    /**
     * This is true if a channel list in the old 1.0/1.0.1 format has been migrated to
     * the current format.
     */
    public boolean hasMigratedFrom1_0ChannelList() {
        return migratedFrom1_0ChannelList_;
    }

    public EQTVDVBChannel getCurrentChannel() {
        return currentChannel_;
    }

    public int getCurrentChannelIndex() {
        // indexOf uses equals(). The result is also -1 when the current channel is not in the
        // list.
        return currentChannel_ == null ? NO_CHANNEL_SELECTED_INDEX : channelList_.indexOf(currentChannel_);
    }

    /**
     * Find a channel based on its EPG lookup key.
     */
    public EQTVDVBChannel getChannelByEPGLookupKey(long lookupKey) {
        // Linear scan. Returns the first match, or null if no channel has this key.
        for (EQTVDVBChannel channel : channelList_) {
            if (channel.getEPGLookupKey() == lookupKey) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Select a channel
     */
    public void setCurrentChannel(FragmentActivity context, EQTVDVBChannel channel) {
        // Reference comparison: selecting the channel already playing does not restart playback or
        // notify. Passing null while a channel is active does go through.
        if (currentChannel_ != channel) {

            TiziDeviceManager deviceManager = TiziDeviceManager.getInstance();
            TiziDevice activeDevice = deviceManager.getActiveDevice();
            // With the "use_simulator_device" preference set, selection proceeds without a device,
            // and a null device is passed to native code.
            if (activeDevice == null && !PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("use_simulator_device", false)) {
                Log.d(TAG, "No active device.");
                if (deviceManager.getState() == TiziDeviceManager.State.READY_AND_BROWSING) {
                    // Present device selector
                    deviceManager.chooseDevice(true);
                }
                // Returning here leaves currentChannel_ and the saved index unchanged, and no
                // listener is notified.
                return;
            }

            // Must be assigned before the native properties and the saved index below, since both
            // read currentChannel_.
            currentChannel_ = channel;

            // Pass channel and device properties to native code.
            SettingsController.passPlaybackPropertiesToNative(
                    context, TiziDeviceManager.getInstance().getActiveDevice(), currentChannel_);

            // save current channel
            SettingsController.setCurrentChannelIndex(context, channelList_.indexOf(currentChannel_));

            // Selecting null only stops the selection path here: no playback start and no listener
            // call.
            if (currentChannel_ == null) {
                Log.d(TAG, "Don't have an active channel, pipeline not started.");
            } else {
                // Start the pipeline
                Fragment videoFragment = context.getSupportFragmentManager()
                        .findFragmentByTag("video");
                if (videoFragment != null) {
                    Log.d(TAG, "Found the video fragment, playing channel");
                    ((VideoPlaybackFragment) videoFragment).startPlayback();
                } else {
                    Log.d(TAG, "Did NOT find the video fragment");
                }

                for (Listener listener : listeners_) {
                    listener.currentChannelChanged(currentChannel_);
                }
            }
        }
    }

    /**
     * Select a channel by index.
     */
    public void setCurrentChannelIndex(FragmentActivity context, int index) {
        // Out-of-range indexes, including NO_CHANNEL_SELECTED_INDEX, are ignored silently.
        if (index >= 0 && index < channelList_.size()) {
            setCurrentChannel(context, channelList_.get(index));
        }
    }

    /**
     * Select next channel.
     */
    public void selectNextChannel(FragmentActivity context) {
        // With fewer than two channels there is nothing to cycle to. Example with 5 channels:
        // index 4 becomes 5 % 5 = 0. With no selection, -1 becomes 0, the first channel.
        if (channelList_.size() >= 2) {
            int index = getCurrentChannelIndex();
            index++;
            index %= channelList_.size();
            setCurrentChannelIndex(context, index);
        }
    }

    /**
     * Select previous channel.
     */
    public void selectPreviousChannel(FragmentActivity context) {
        if (channelList_.size() >= 2) {
            // Example with 5 channels: index 0 gives (-1 + 5) % 5 = 4, the last channel.
            int index = getCurrentChannelIndex();
            index--;
            // wrap around to the last channel
            index = (index + channelList_.size()) % channelList_.size();
            setCurrentChannelIndex(context, index);
        }
    }

    /**
     * Select an audio track, given the index of the PID inside the array of audio tracks.
     */
    public void setAudioTrackIndex(Context context, int index) {
        if (currentChannel_ != null) {
            int audioPIDs[] = currentChannel_.getAudioPIDs();

            // An index outside the array is logged and ignored, so no exception reaches the
            // caller.
            if ((index < 0) || (index >= audioPIDs.length)) {
                Log.i(TAG, "Audio track index " + index + " out of bounds for channel \""
                        + currentChannel_.getName() + "\" (has " + audioPIDs.length + " tracks)!");
                return;
            }

            int audioPID = audioPIDs[index];

            setAudioTrackPID(context, audioPID);
        }
    }

    /**
     * Select an audio track, given the PID of the audio track (MPEG PID).
     */
    public void setAudioTrackPID(Context context, int audioPID) {
        if (currentChannel_ != null) {

            List<Integer> audioPIDs = Utils.asList(currentChannel_.getAudioPIDs());

            if (!audioPIDs.contains(audioPID)) {
                Log.i(TAG, "PID " + audioPID + " not an audio PID on channel \""
                        + currentChannel_.getName() + "\"!");
                return;
            }

            int currentAudioPID = currentChannel_.getActiveAudioPID();
            // Reselecting the active PID is a no-op: there is no native call and no notification.
            if (audioPID == currentAudioPID) {
                return;
            }

            // The channel object is updated before native code is told, so listeners and later
            // lookups see the new PID.
            currentChannel_.setActiveAudioPID(audioPID);

            // pass to native code
            TiziJNI.switchToAudioPID(audioPID);

            for (Listener listener : listeners_) {
                listener.currentAudioTrackChanged(
                        currentChannel_, audioPID, audioPIDs.indexOf(audioPID));
            }
        }
    }

    /**
     * Select next audio track.
     */
    public void selectNextAudioTrack(Context context) {
        if (currentChannel_ != null) {
            List<Integer> audioPIDs = Utils.asList(currentChannel_.getAudioPIDs());

            int index = audioPIDs.indexOf(currentChannel_.getActiveAudioPID());
            // -1 means the active PID is not among the channel's audio PIDs, so there is no
            // position to step from.
            if (index == -1) {
                Log.i(TAG, "Could not select next audio track for channel \""
                        + currentChannel_.getName() + "\" since the index couldn't be determined!");
                return;
            }

            index++;
            // Example with 3 tracks: index 2 wraps to 0. With a single track the same PID is
            // picked, and setAudioTrackPID ignores it.
            index %= audioPIDs.size();
            setAudioTrackPID(context, audioPIDs.get(index));
        }
    }

    /**
     * Select previous audio track.
     */
    public void selectPreviousAudioTrack(Context context) {
        if (currentChannel_ != null) {
            List<Integer> audioPIDs = Utils.asList(currentChannel_.getAudioPIDs());

            int index = audioPIDs.indexOf(currentChannel_.getActiveAudioPID());
            // Same check as selectNextAudioTrack. The log text there is reused unchanged.
            if (index == -1) {
                Log.i(TAG, "Could not select next audio track for channel \""
                        + currentChannel_.getName() + "\" since the index couldn't be determined!");
                return;
            }

            index--;
            // wrap around to the last track
            index = (index + audioPIDs.size()) % audioPIDs.size();
            setAudioTrackPID(context, audioPIDs.get(index));
        }
    }

    /**
     * Helper class for storing and retrieving channel list from SharedPreferences.
     */
    private static class ChannelPreferences {

        private static final String TAG = "ChannelPreferences";

        /**
         * Legacy (1.0 and 1.0.1) storage format
         */
        private static final String k1_0_ChannelListPreference = "Channels";
        /**
         * Legacy entries are stored as "CH_0", "CH_1", and so on, up to the ChannelCount value.
         */
        private static final String k1_0_ChannelPrefix = "CH_";
        private static final String k1_0_ChannelCount = "ChannelCount";

        /**
         * 1.1+ storage format
         */
        private static final String k1_1_ChannelListPreference = "ChannelList";
        /**
         * The same string names both the preferences file and the key inside it.
         */
        private static final String k1_1_ChannelListKey = "ChannelList";

        /**
         * Flags.
         *   kFlagHasMigratedFrom1_0: The channel list has been migrated from the old 1.0/1.0.1
         *   format
         */
        public static final int kFlagHasMigratedFrom1_0 = 1 << 0;

        /**
         * Array of channels (cached)
         */
        private static EQTVDVBChannel[] channelList_ = null;

        /**
         * Channel list version. Incremented every time the list changes.
         */
        private static int version_ = 0;

        /**
         * Exclusive lock (as a nice side effect, this makes accessing the version_ thread safe)
         */
        private static Object lock_ = new Object();

        /**
         * Save channel list using new format
         */
        private static void saveChannels(Context context, EQTVDVBChannel channelList[]) {
            // serialize() is called on every element, so the array must not contain null entries.
            JSONArray jsonChannelList = new JSONArray();
            for (EQTVDVBChannel channel : channelList) {
                jsonChannelList.put(channel.serialize());
            }
            SharedPreferences settings = context.getSharedPreferences(
                    ChannelPreferences.k1_1_ChannelListPreference, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(ChannelPreferences.k1_1_ChannelListKey, jsonChannelList.toString());
            // commit() writes synchronously on the calling thread. Its success result is not
            // checked.
            editor.commit();
        }

        /**
         * Helper function to load channels using legacy (1.0 and 1.0.1) format.
         */
        private static EQTVDVBChannel[] loadChannelsFormat1_0(Context context) {
            SharedPreferences settings = context.getSharedPreferences(
                    ChannelPreferences.k1_0_ChannelListPreference, 0);
            // A missing count means no legacy data. The method then returns an empty array and no
            // migration happens.
            int channelCount = settings.getInt(ChannelPreferences.k1_0_ChannelCount, 0);

            // Entries that are empty or fail to parse are left out, so the list holds no null.
            List<EQTVDVBChannel> channelList = new ArrayList<EQTVDVBChannel>();
            for (int i = 0; i < channelCount; ++i) {
                String channelDesc = settings.getString(ChannelPreferences.k1_0_ChannelPrefix + i, "");
                if (!channelDesc.isEmpty()) {
                    EQTVDVBChannel channel = new EQTVDVBChannel();
                    try {
                        if (channel.deserializeOldFormat1_0(channelDesc)) {
                            channelList.add(channel);
                        }
                    } catch (NumberFormatException e) {
                        Log.e(ChannelPreferences.TAG, "Error while deserializing channel: " + e);
                    }
                }
            }

            return channelList.toArray(new EQTVDVBChannel[channelList.size()]);
        }

        /**
         * Helper function to load channels using 1.1+ format.
         */
        private static EQTVDVBChannel[] loadChannelsFormat1_1(Context context) {
            SharedPreferences settings = context.getSharedPreferences(
                    ChannelPreferences.k1_1_ChannelListPreference, 0);
            String channelListStr = settings.getString(ChannelPreferences.k1_1_ChannelListKey, "");
            // No stored list yields an empty array, not null.
            if (channelListStr.isEmpty()) {
                return new EQTVDVBChannel[0];
            } else {
                JSONArray jsonChannelList;
                try {
                    jsonChannelList = new JSONArray(channelListStr);
                } catch (Exception e) {
                    Log.e(ChannelPreferences.TAG, "Error while deserializing channel list: " + e);
                    return new EQTVDVBChannel[0];
                }
                // Entries that fail to parse are left out; the others keep the stored JSON order.
                List<EQTVDVBChannel> channelList = new ArrayList<EQTVDVBChannel>();
                for (int i = 0; i < jsonChannelList.length(); ++i) {
                    EQTVDVBChannel channel = new EQTVDVBChannel();
                    try {
                        if (channel.deserialize(jsonChannelList.getString(i))) {
                            channelList.add(channel);
                        }
                    } catch (JSONException e) {
                        Log.e(ChannelPreferences.TAG, "Error while deserializing channel: " + e);
                    }
                }
                return channelList.toArray(new EQTVDVBChannel[channelList.size()]);
            }
        }

        /**
         * Helper function to load saved channels and perform migration.
         */
        private static EQTVDVBChannel[] loadChannels(Context context, Set<Integer> outFlags) {
            // check if we have stored channels in legacy format, migrate if necessary.
            EQTVDVBChannel channelList[] = ChannelPreferences.loadChannelsFormat1_0(context);
            // The legacy list is written in the new format before the legacy file is cleared. If
            // saving throws, the old data survives for the next launch. Any existing 1.1 list is
            // overwritten.
            if (channelList != null && channelList.length > 0) {
                ChannelPreferences.saveChannels(context, channelList);
                SharedPreferences settings = context.getSharedPreferences(
                        ChannelPreferences.k1_0_ChannelListPreference, 0);
                settings.edit().clear().commit();
                Log.w(ChannelPreferences.TAG, "Migrated channel format from 1.0/1.0.1 to new format.");
                if (outFlags != null) {
                    outFlags.add(ChannelPreferences.kFlagHasMigratedFrom1_0);
                }
            }

            // load using new format
            return ChannelPreferences.loadChannelsFormat1_1(context);
        }

        /**
         * Get a list of channels know to the application.
         * @param  outFlags On return, this is an integer set that may contain on or more
         *         of the ChannelPreferences.kFlag* flags.
         * @return An array of EQTVDVBChannel objects, retrieved from SharedPreferences.
         */
        public static EQTVDVBChannel[] getChannels(Context context, Set<Integer> outFlags) {
            synchronized (ChannelPreferences.lock_) {
                EQTVDVBChannel channelList[];
                // The cache is only filled by setChannels. Until then every call reads, and
                // possibly migrates, from preferences. The cached array itself is returned, not a
                // copy.
                if (ChannelPreferences.channelList_ != null) {
                    channelList = ChannelPreferences.channelList_;
                } else {
                    channelList = ChannelPreferences.loadChannels(context, outFlags);
                }
                return channelList;
            }
        }

        /**
         * Get the channel list version.
         */
        public static int getChannelListVersion() {
            synchronized (ChannelPreferences.lock_) {
                return ChannelPreferences.version_;
            }
        }

        /**
         * Set the list of channels, increment the version
         */
        public static void setChannels(Context context, EQTVDVBChannel channelList[]) {
            synchronized (ChannelPreferences.lock_) {
                ChannelPreferences.channelList_ = channelList;
                // The version is static and not persisted. It counts setChannels calls in this
                // process, starting from 0.
                ChannelPreferences.version_++;
                // Saving inside the lock keeps the stored list in the same order as the version
                // increments.
                ChannelPreferences.saveChannels(context, ChannelPreferences.channelList_);
            }
        }
    }

}
