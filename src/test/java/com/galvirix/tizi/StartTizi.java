/*
 * Starts the whole app under Robolectric and watches it. start copies the kept settings in, writes
 * the simulator choice from system properties, starts a box unless a bundle is given, and launches
 * SplashScreenActivity with the manifest's launcher intent. It then advances the host in 500
 * steps, calling show after each, until the main screen has had a current EPG event long enough or
 * 120000 have passed. At the end it finishes every activity, stops the box and copies the settings
 * back out. show and rows turn toasts, dialogs, the status label and list rows into a text
 * snapshot, printed only when it changes.
 */
package com.galvirix.tizi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.TiziBox;

/**
 * The start: runs the app in its host, Robolectric, as the Android system would, with the tuner box
 * stand-in advertised by Bonjour on 127.0.0.1. It launches the manifest's launcher activity, runs
 * the clock in real time, launches the activities the app starts and creates their video surfaces,
 * and prints the app's log and what each screen shows until the main screen has played for a while.
 * The app's settings and channels are kept in target/start between starts.
 *
 * mvn test -Dtest=StartTizi [-Dtizi.simulator=BUNDLE] [-Dtizi.forceScan=true] [-Dtizi.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StartTizi
{
	private final Host host = new Host();
	/**
	 * Last printed snapshot, used to print only changes.
	 */
	private String shown = "";
	/**
	 * Number of toasts already printed; an index into the shown-toasts list, which keeps growing.
	 */
	private int toasts;

	@Test
	public void start() throws Exception
	{
		File kept = new File("target/start/shared_prefs");
		File prefs = new File(Host.app().getDataDir(), "shared_prefs");
		// The kept settings are copied in before Host.newProcess, and copied back out only after
		// the run has finished.
		copy(kept, prefs);
		ShadowLog.stream = System.out;
		Host.newProcess();
		host.realMillisPerStep = 100;

		String bundle = System.getProperty("tizi.simulator");
		// Without tizi.simulator, the simulator is switched off and its bundle is an empty string.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("use_simulator_device", bundle != null)
				.putString("simulator_bundle", bundle == null ? "" : new File(bundle).getAbsolutePath()).commit();
		TiziBox box = bundle == null ? Host.startBox("Living room", "127.0.0.1", true) : null;
		Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		// Boolean.getBoolean is true only when the system property tizi.forceScan is "true".
		launcher.putExtra(SplashScreenActivity.FORCE_SCAN, Boolean.getBoolean("tizi.forceScan"));
		host.launch(SplashScreenActivity.class, launcher);

		long playing = 0;
		// With the default tizi.seconds of 10, the loop ends once playing reaches 10000, which
		// takes 20 counted steps. In any case it ends after 240 steps, when elapsed reaches
		// 120000.
		for (long elapsed = 0; elapsed < 120000 && playing < 1000 * Integer.getInteger("tizi.seconds", 10); elapsed += 500)
		{
			host.run(500);
			show();
			EQTVDVBChannel channel = TVController.getInstance().getCurrentChannel();
			// Counts only steps where the main screen is on top and the current channel has a
			// current event. The steps need not be consecutive.
			if (host.topActivity() instanceof TiziMainActivity && EPGController.getInstance().getCurrentEventForChannel(channel) != null)
				playing += 500;
		}
		host.finishAll();
		if (box != null)
			box.stop();
		copy(prefs, kept);
	}

	private static void copy(File from, File to) throws Exception
	{
		// Both folders are created so that listFiles on the source is not null on the first run.
		// Only top-level files are copied, overwriting ones already there.
		from.mkdirs();
		to.mkdirs();
		for (File file : from.listFiles())
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Prints the screen when what it shows has changed, and each new toast. */
	private void show() throws Exception
	{
		List<Toast> shownToasts = shadowOf(Host.app()).getShownToasts();
		for (; toasts < shownToasts.size(); toasts++)
			System.out.println("[screen] toast: " + Host.field(Shadow.extract(shownToasts.get(toasts)), "text"));
		Activity activity = host.topActivity();
		StringBuilder screen = new StringBuilder("[screen] " + activity.getClass().getSimpleName() + "\n");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing progress dialog prints as title, message and progress/max. Failing that, a
		// showing dialog that contains device_list prints its rows.
		if (dialog instanceof ProgressDialog && dialog.isShowing())
			screen.append("  ").append(shadowOf(dialog).getTitle()).append(": ")
					.append(shadowOf((ProgressDialog) dialog).getMessage()).append(" (")
					.append(((ProgressDialog) dialog).getProgress()).append('/').append(((ProgressDialog) dialog).getMax()).append(")\n");
		else if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.device_list) != null)
			rows(screen, ((ListView) dialog.findViewById(R.id.device_list)).getAdapter(), "  device: ");
		TextView label = (TextView) activity.findViewById(R.id.tizi_status_label);
		if (label != null)
			screen.append("  status: ").append(label.getVisibility() == View.VISIBLE ? label.getText() : "(hidden)").append('\n');
		// The channel list is looked up by the tag "channelList", and only when the main activity
		// is on top.
		ChannelListFragment channels = activity instanceof TiziMainActivity ? (ChannelListFragment) ((TiziMainActivity) activity)
				.getSupportFragmentManager().findFragmentByTag("channelList") : null;
		if (channels != null && channels.getListAdapter() != null)
			rows(screen, channels.getListAdapter(), "  channel: ");
		if (!screen.toString().equals(shown))
			System.out.print(shown = screen.toString());
	}

	private void rows(StringBuilder screen, ListAdapter adapter, String prefix)
	{
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// A null convertView makes the adapter build a fresh row on each call.
			View row = adapter.getView(i, null, null);
			// Items that are channels start with their name; other items start with nothing after
			// the prefix.
			screen.append(prefix).append(adapter.getItem(i) instanceof EQTVDVBChannel ? ((EQTVDVBChannel) adapter.getItem(i)).getName() : "");
			// Appends each of these four views that is a visible TextView with text, each preceded
			// by " | ".
			for (int id : new int[] {android.R.id.text1, R.id.current_text, R.id.next_label, R.id.next_text})
				if (row.findViewById(id) instanceof TextView && row.findViewById(id).getVisibility() == View.VISIBLE
						&& ((TextView) row.findViewById(id)).length() > 0)
					screen.append(" | ").append(((TextView) row.findViewById(id)).getText());
			screen.append('\n');
		}
	}
}
