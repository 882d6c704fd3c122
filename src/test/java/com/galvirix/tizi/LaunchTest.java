/*
 * Drives the app from SplashScreenActivity onward through Host, which launches every activity the
 * app starts and runs the clock and main looper. Boxes started on loopback serve the channel scan
 * and, when asked to, Bonjour. Each test starts from Host.newProcess and ends by stopping its
 * boxes and finishing all activities. The tests check the scan dialog and its result toast, the
 * stored and ordered channel list across a new process, the device chooser, simulator mode and the
 * channel ordering rule.
 */
package com.galvirix.tizi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TiziBox;

/** Launch, channel scan, device chooser and simulator mode, from the launcher activity on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	private final Host host = new Host();
	private final List<TiziBox> boxes = new ArrayList<TiziBox>();

	@Before
	public void setUp() throws Exception
	{
		Host.newProcess();
	}

	@After
	public void tearDown()
	{
		for (TiziBox box : boxes)
			box.stop();
		// Finishing runs each activity's destroy steps; the chooser test reads the saved device
		// names only after this.
		host.finishAll();
	}

	/**
	 * Package-private so MainScreenTest can reuse it when comparing channel lists.
	 */
	static List<String> names(List<EQTVDVBChannel> channels)
	{
		List<String> names = new ArrayList<String>();
		for (EQTVDVBChannel channel : channels)
			names.add(channel.getName());
		return names;
	}

	private void launch()
	{
		host.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	@Test
	public void scanWaitsForTheBoxThenStoresTheSortedChannelsAndOpensTheMainScreen() throws Exception
	{
		launch();
		// 1.5 s covers the splash time before the scan dialog appears. The next 3 s pass with no
		// box running, so activation has to be retried rather than fail the scan.
		host.run(1500);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Channel scan", shadowOf(dialog).getTitle());

		// The default device does not answer yet; the splash retries its activation.
		host.run(3000);
		assertNull(TiziDeviceManager.getInstance().getActiveDevice());
		// The box starts only now, at 127.0.0.1. A later retry reaches it, and 30 s are allowed
		// for the scan and the switch to the main screen.
		boxes.add(Host.startBox("tizi box", "127.0.0.1", false));
		host.runUntil(() -> host.topActivity() instanceof TiziMainActivity, 30000);
		host.runUntilPlaying();

		// A finished scan leaves the progress bar full.
		assertEquals(dialog.getMax(), dialog.getProgress());
		assertTrue(ShadowToast.showedToast("Found 5 channels"));
		// The order matches Host.sampleChannels, and the new process below must load the same list
		// from storage.
		List<String> sorted = Arrays.asList("Das Erste", "ZDF HD", "arte", "DLF", "Local TV");
		assertEquals(sorted, names(TVController.getInstance().getChannelList()));
		assertEquals(0, SettingsController.getCurrentChannelIndex(Host.app()));
		host.finishAll();
		Host.newProcess();
		assertEquals(sorted, names(TVController.getInstance().getChannelList()));
	}

	@Test
	public void storedChannelsOpenTheMainScreenWithoutScanningUnlessForced() throws Exception
	{
		Host.newProcess(Host.sampleChannels());
		launch();
		// With channels stored, the splash goes to the main screen after its display time and
		// shows no dialog.
		host.run(1100);
		assertTrue(host.topActivity() instanceof TiziMainActivity);
		assertNull(ShadowDialog.getLatestDialog());

		// FORCE_SCAN with DISPLAY_LENGTH 0 makes the scan dialog appear within one 100 ms step,
		// although channels are stored.
		host.launch(SplashScreenActivity.class, new Intent().putExtra(SplashScreenActivity.FORCE_SCAN, true)
				.putExtra(SplashScreenActivity.DISPLAY_LENGTH, 0));
		host.run(100);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void cancellingTheScanOpensTheMainScreenWithoutChannels()
	{
		launch();
		host.run(1500);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog's positive button ends the scan, and the main screen opens with an empty
		// list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> host.topActivity() instanceof TiziMainActivity, 5000);
		assertFalse(dialog.isShowing());
		assertTrue(TVController.getInstance().getChannelList().isEmpty());
	}

	@Test
	public void chooserListsTheBonjourBoxesReopensAfterCancelAndThePickIsScannedAndRemembered() throws Exception
	{
		boxes.add(Host.startBox("Kitchen", "127.0.0.1", true));
		boxes.add(Host.startBox("attic", "127.0.0.2", true));
		launch();
		host.run(1000);
		// Three devices: the two Bonjour boxes plus the device named tizi.
		host.waitFor(() -> TiziDeviceManager.getInstance().getKnownDevices().size() == 3);
		host.runUntil(() -> deviceList() != null, 3000);
		ListView list = deviceList();
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			shown.add(list.getItemAtPosition(i));
		// The names appear as attic, Kitchen, tizi, not in the order the boxes were started.
		assertEquals(Arrays.asList("attic", "Kitchen", "tizi"), shown);

		Dialog chooser = ShadowDialog.getLatestDialog();
		// After a cancel the chooser is gone within 1 s. A new dialog object shows after another
		// 1.5 s.
		chooser.cancel();
		host.run(1000);
		assertNull(deviceList());
		host.run(1500);
		list = deviceList();
		assertNotSame(chooser, ShadowDialog.getLatestDialog());

		// Position 1 is Kitchen. A null view is enough because the click listener uses only the
		// position.
		list.performItemClick(null, 1, 1);
		host.runUntil(() -> host.topActivity() instanceof TiziMainActivity, 30000);
		assertEquals("Kitchen", TiziDeviceManager.getInstance().getActiveDevice().getName());
		assertEquals(5, TVController.getInstance().getChannelList().size());
		// The status label on the main screen shows the chosen box's name.
		TextView label = (TextView) host.topActivity().findViewById(R.id.tizi_status_label);
		assertEquals("Kitchen", label.getText().toString());
		host.runUntilPlaying();
		host.finishAll();
		// Only the picked device is saved, as a one-element JSON array.
		assertEquals("[\"Kitchen\"]", PreferenceManager.getDefaultSharedPreferences(Host.app())
				.getString("DeviceManager_PreviouslyUsedDevices", null));
	}

	/**
	 * Returns null once the latest dialog has stopped showing, so a cancelled chooser reads as no
	 * list.
	 */
	private static ListView deviceList()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? (ListView) dialog.findViewById(R.id.device_list) : null;
	}

	@Test
	public void simulatorModeScansAndPlaysTheBundleWithoutABox() throws Exception
	{
		// The simulator reads the same bundle path that startBox hands to the boxes.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("use_simulator_device", true)
				.putString("simulator_bundle", System.getProperty("standin.bundle")).commit();
		launch();
		host.runUntil(() -> host.topActivity() instanceof TiziMainActivity, 30000);
		assertEquals(5, TVController.getInstance().getChannelList().size());
		assertNull(TiziDeviceManager.getInstance().getActiveDevice());
		ListView rows = ((ChannelListFragment) ((TiziMainActivity) host.topActivity()).getSupportFragmentManager()
				.findFragmentByTag("channelList")).getListView();
		// The first row shows event titles from the bundle's EPG once they arrive, with up to 10 s
		// allowed.
		host.runUntil(() -> "Tagesschau".equals(((TextView) rows.getChildAt(0).findViewById(R.id.current_text)).getText().toString()), 10000);
		assertEquals("Tatort", ((TextView) rows.getChildAt(0).findViewById(R.id.next_text)).getText().toString());
	}

	@Test
	public void channelOrderingTakesDirectThenPrefixMatchesAndKeepsScanOrderForUnlistedChannels()
	{
		// Only onCreate runs, so setChannelList is called without the splash's own launch flow.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
		EQTVDVBChannel[] channels = new EQTVDVBChannel[6];
		String[] scanned = {"Foo", "ZDFneo", "arte", "Bar", "Das Erste HD", "3sat"};
		for (int i = 0; i < scanned.length; i++)
			channels[i] = Host.channel(scanned[i], 100 + i, 100 + i, 506000, 0, 200 + i);
		splash.setChannelList(channels);
		// The matched channels come first in the order the rule gives them. Foo and Bar match
		// nothing and follow in scan order.
		assertEquals(Arrays.asList("Das Erste HD", "ZDFneo", "3sat", "arte", "Foo", "Bar"),
				names(TVController.getInstance().getChannelList()));
	}
}
