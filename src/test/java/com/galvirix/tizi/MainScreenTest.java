/*
 * Each test stores the five sample channels, sets the saved index to 2 and starts a box without
 * Bonjour. It then opens TiziMainActivity through Host and usually runs until the current channel
 * has an EPG event. The helpers reach the channel rows through the fragment tagged channelList and
 * build rows that are scrolled out of view from the adapter. They read texts, visibilities,
 * background levels and progress weights. Touches go straight to onTouchEvent, and clicks go to
 * the control bar's buttons. Other tests cover migrating the legacy channel list and copying the
 * shader assets.
 */
package com.galvirix.tizi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TiziBox;

/** The main screen: channel list, playback, EPG, gestures, audio, control bar, migration, assets. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	private final Host host = new Host();
	private TiziBox box;
	private TiziMainActivity main;

	@Before
	public void setUp() throws Exception
	{
		Host.newProcess(Host.sampleChannels());
		// Index 2 is arte, whose two audio PIDs, 420 and 421, the audio test cycles through.
		SettingsController.setCurrentChannelIndex(Host.app(), 2);
		// The main screen reaches this box without browsing, as the device named tizi.
		box = Host.startBox("tizi box", "127.0.0.1", false);
	}

	@After
	public void tearDown()
	{
		host.finishAll();
		box.stop();
	}

	private void open()
	{
		main = host.launch(TiziMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	private void openAndPlay()
	{
		open();
		host.runUntilPlaying();
	}

	private ListView rows()
	{
		return ((ChannelListFragment) main.getSupportFragmentManager().findFragmentByTag("channelList")).getListView();
	}

	/** The row shown for a channel, or as the list would show it when scrolled to. */
	private View row(int position)
	{
		ListView rows = rows();
		// A list position maps to a child by subtracting the first visible position. For example,
		// position 4 with position 2 first visible is child 2. A row out of view has no child, so
		// the adapter builds one.
		View shown = rows.getChildAt(position - rows.getFirstVisiblePosition());
		return shown != null ? shown : rows.getAdapter().getView(position, null, rows);
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The two progress bars of a row split its width by their layout weights.
	 */
	private static float weight(View row, int id)
	{
		return ((LinearLayout.LayoutParams) row.findViewById(id).getLayoutParams()).weight;
	}

	private float videoAspectRatio()
	{
		// The video sits in the frame's first child, and its layout width over height gives the
		// aspect. For example, 1024 by 576 gives 1.78, which is 16/9.
		ViewGroup.LayoutParams size = ((ViewGroup) main.findViewById(R.id.frame)).getChildAt(0).getLayoutParams();
		return (float) size.width / size.height;
	}

	@Test
	public void restoresTheSavedChannelAndShowsItsEventsVideoSizeRadioIconAndLogos()
	{
		openAndPlay();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("video"));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("controlBar"));
		assertEquals("arte", TVController.getInstance().getCurrentChannel().getName());
		// Switching to a channel shows its name in a toast.
		assertTrue(ShadowToast.showedToast("arte"));

		View arte = row(2);
		assertEquals("Karambolage", text(arte, R.id.current_text));
		assertEquals("Cinéma", text(arte, R.id.next_text));
		assertEquals(View.VISIBLE, arte.findViewById(R.id.next_label).getVisibility());
		assertEquals(1, arte.getBackground().getLevel());
		EPGEvent karambolage = EPGController.getInstance().getCurrentEventForChannel(TVController.getInstance().getCurrentChannel());
		// Progress is the EPG time now minus the event start, over the duration in seconds times
		// 1000. For example, 15 minutes into a 60-minute event gives 0.25, so the weights are 0.25
		// and 0.75.
		float progress = (EPGController.getInstance().getEPGClock().localTimeToEPGTime(new Date()).getTime()
				- karambolage.startTime().getTime()) / (karambolage.duration() * 1000f);
		assertEquals(progress, weight(arte, R.id.channel_progress_a), 0.01);
		assertEquals(1 - progress, weight(arte, R.id.channel_progress_b), 0.01);
		// Das Erste has no current event, so its text is empty, its next label is hidden and all
		// the weight goes to the second bar.
		View erste = row(0);
		assertEquals("", text(erste, R.id.current_text));
		assertEquals(View.INVISIBLE, erste.findViewById(R.id.next_label).getVisibility());
		assertEquals(0, erste.getBackground().getLevel());
		assertEquals(0, weight(erste, R.id.channel_progress_a), 0);
		assertEquals(1, weight(erste, R.id.channel_progress_b), 0);

		assertEquals(View.INVISIBLE, erste.findViewById(R.id.radio_icon).getVisibility());
		// Row 3 is DLF, the sample channel stored with video PID -1.
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.radio_icon).getVisibility());
		// Das Erste's row gets a decoded logo bitmap, and Local TV's gets a drawable without one.
		assertNotNull(((BitmapDrawable) ((ImageView) erste.findViewById(R.id.channel_logo)).getDrawable()).getBitmap());
		assertNull(((BitmapDrawable) ((ImageView) row(4).findViewById(R.id.channel_logo)).getDrawable()).getBitmap());

		assertEquals(16 / 9f, videoAspectRatio(), 0.02);
	}

	@Test
	public void tappingARowPlaysThatChannel()
	{
		openAndPlay();
		ListView rows = rows();
		// The id passed is the adapter's own item id for row 4, as a real tap would give it.
		rows.performItemClick(row(4), 4, rows.getItemIdAtPosition(4));
		host.runUntilPlaying();
		// The picked channel is saved as the current index at once.
		assertEquals(4, SettingsController.getCurrentChannelIndex(Host.app()));
		assertEquals("Stadtgespräch", text(row(4), R.id.current_text));
		// Local TV plays in 4:3, arte in 16:9.
		assertEquals(4 / 3f, videoAspectRatio(), 0.02);
	}

	private void touch(float fromX, float toX)
	{
		// Sends a down, a move through the midpoint and an up at y 200 within 40 ms, then lets 500
		// ms run. Equal start and end x make a tap.
		long start = SystemClock.uptimeMillis();
		main.onTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		main.onTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		main.onTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		host.run(500);
	}

	@Test
	public void tapTogglesTheChannelDrawerAndSwipesStepThroughTheChannelsWrappingAround()
	{
		openAndPlay();
		SlidingDrawer drawer = (SlidingDrawer) main.findViewById(R.id.slidingDrawer);
		boolean opened = drawer.isOpened();
		touch(150, 150);
		assertEquals(!opened, drawer.isOpened());
		touch(150, 150);
		assertEquals(opened, drawer.isOpened());

		// Each swipe from x 300 to 20 steps back from arte at index 2: to 1, then 0, then it wraps
		// to the last index, 4. The opposite swipe then wraps from 4 to 0.
		int[] expected = {1, 0, 4};
		for (int index : expected)
		{
			touch(300, 20);
			assertEquals(index, TVController.getInstance().getCurrentChannelIndex());
		}
		touch(20, 300);
		assertEquals(0, TVController.getInstance().getCurrentChannelIndex());
		host.runUntilPlaying();
	}

	@Test
	public void audioTrackButtonCyclesTheTracksAndMuteIsKept()
	{
		openAndPlay();
		Button track = (Button) main.findViewById(R.id.audio_channel_button);
		EQTVDVBChannel arte = TVController.getInstance().getCurrentChannel();
		assertEquals(View.VISIBLE, track.getVisibility());
		// The label is the active track's number over the track count.
		assertEquals("1/2", track.getText().toString());
		track.performClick();
		assertEquals("2/2", track.getText().toString());
		assertEquals(421, arte.getActiveAudioPID());
		track.performClick();
		assertEquals("1/2", track.getText().toString());
		assertEquals(420, arte.getActiveAudioPID());

		ToggleButton mute = (ToggleButton) main.findViewById(R.id.mute_button);
		mute.performClick();
		assertTrue(mute.isChecked());
		assertTrue(SettingsController.isMuted(Host.app()));
		mute.performClick();
		assertFalse(SettingsController.isMuted(Host.app()));

		// DLF has a single audio PID, and the track button is hidden for it.
		TVController.getInstance().setCurrentChannelIndex(main, 3);
		assertEquals(View.INVISIBLE, track.getVisibility());
		host.runUntilPlaying();
	}

	@Test
	public void controlBarShowsTheBoxStateOpensSettingsAndPowersOff()
	{
		open();
		TextView label = (TextView) main.findViewById(R.id.tizi_status_label);
		// This text shows until the box is reached, and the label is gone once playback runs.
		assertEquals("Looking for tizi…", label.getText().toString());
		host.runUntilPlaying();
		assertEquals(View.GONE, label.getVisibility());

		main.findViewById(R.id.settings_button).performClick();
		// getNextStartedActivity consumes the intent, so the second check sees only the one the
		// menu item started.
		assertEquals(PreferencesActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.settings_item);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.poweroff_button).performClick();
		// Power-off finishes the main screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void deviceChooserListsTheKnownDevicesAndActivatesThePick()
	{
		open();
		host.run(100);
		main.showDeviceChooser();
		// Idling the looper lets the dialog fragment's transaction run, so its dialog exists
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.device_list);
		// The box has no Bonjour, so only the device named tizi is listed.
		assertEquals(1, list.getCount());
		assertEquals("tizi", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		host.runUntil(() -> TiziDeviceManager.getInstance().getActiveDevice() != null, 1500);
		host.runUntilPlaying();
	}

	@Test
	public void legacyChannelListIsMigratedOnceAndTheMainScreenOffersARescan() throws Exception
	{
		// Legacy entries are strings split by #&. CH_1 is empty and CH_3 holds x where the others
		// hold a number, and only Das Erste and DLF come through.
		Host.app().getSharedPreferences("Channels", 0).edit().putInt("ChannelCount", 4)
				.putString("CH_0", "0#&8#&506000#&310#&310#&320#&Das Erste").putString("CH_1", "")
				.putString("CH_2", "0#&8#&538000#&520#&-1#&520#&DLF").putString("CH_3", "0#&8#&x#&1#&2#&3#&Bad").commit();
		Host.newProcess();
		assertTrue(TVController.getInstance().hasMigratedFrom1_0ChannelList());
		assertEquals(Arrays.asList("Das Erste", "DLF"), LaunchTest.names(TVController.getInstance().getChannelList()));
		// The legacy store is emptied, so the next process does not migrate again.
		assertTrue(Host.app().getSharedPreferences("Channels", 0).getAll().isEmpty());

		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button accepts the rescan offer, which starts the splash with a forced scan
		// and no display time.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent scan = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getBooleanExtra(SplashScreenActivity.FORCE_SCAN, false));
		assertEquals(0, scan.getIntExtra(SplashScreenActivity.DISPLAY_LENGTH, -1));

		host.finishAll();
		String stored = Host.app().getSharedPreferences("ChannelList", 0).getString("ChannelList", null);
		Host.app().getSharedPreferences("ChannelList", 0).edit()
				.putString("ChannelList", "[\"not a channel\"," + stored.substring(1)).commit();
		Host.newProcess();
		assertFalse(TVController.getInstance().hasMigratedFrom1_0ChannelList());
		assertEquals(Arrays.asList("Das Erste", "DLF"), LaunchTest.names(TVController.getInstance().getChannelList()));
		// No stored channel has EPG key 42, so the lookup yields null.
		assertNull(TVController.getInstance().getChannelByEPGLookupKey(42));
	}

	@Test
	public void mainScreenCopiesTheShaderAssetsToTheFilesDir() throws Exception
	{
		open();
		File copied = new File(Host.app().getFilesDir(), "shaders/video.frag");
		try (InputStream asset = Host.app().getAssets().open("shaders/video.frag"))
		{
			// The copy in the files dir must match the asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copied.toPath()));
		}
	}
}
