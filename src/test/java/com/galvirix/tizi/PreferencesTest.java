package com.galvirix.tizi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TiziBox;

/** The preferences screen: channel scan, known devices, box settings and the simulator. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private final Host host = new Host();
	private TiziBox box;
	/**
	 * Second box, started only by the first test, so it stays null in the others and tearDown must
	 * check it.
	 */
	private TiziBox attic;
	private PreferencesActivity preferences;

	@Before
	public void setUp() throws Exception
	{
		Host.newProcess();
		box = Host.startBox("tizi box", "127.0.0.1", false);
	}

	@After
	public void tearDown() throws Exception
	{
		host.finishAll();
		box.stop();
		if (attic != null)
			attic.stop();
		Host.newProcess();
	}

	private Preference find(String key)
	{
		return preferences.findPreference(key);
	}

	private String summary(String key)
	{
		CharSequence summary = find(key).getSummary();
		// A preference can have no summary, so the helper passes null through instead of failing
		// on toString, and assertions can compare against null.
		return summary == null ? null : summary.toString();
	}

	/** What a preference does when the user picks a value. */
	private void change(String key, Object value)
	{
		Preference preference = find(key);
		// A listener returns true when it accepts the value, and only then is a String stored into
		// the preference, as the framework would do. Values of other types, such as the factory
		// reset's true, only reach the listener. Any String change must target a ListPreference,
		// or the cast throws.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value) && value instanceof String)
			((ListPreference) preference).setValue((String) value);
	}

	@Test
	public void boxSettingsAreShownAndChangedOnTheBoxAndAnotherKnownBoxCanBeActivated() throws Exception
	{
		TiziDeviceManager manager = TiziDeviceManager.getInstance();
		manager.setup(Host.app(), null);
		manager.chooseDevice(true);
		// The checks below read values from the box's status, so the screen is launched only after
		// the active device has reported a nonzero signal strength, waiting at most 5000.
		host.runUntil(() -> manager.getActiveDevice() != null && manager.getActiveDevice().getStatus().getSignalStrength() != 0, 5000);
		preferences = host.launch(PreferencesActivity.class, new Intent());

		assertEquals("Settings of tizi", find("mytizi_settings_category").getTitle().toString());
		assertTrue(find("mytizi_energy_poweroff").isEnabled());
		assertEquals("Hotspot", summary("mytizi_wifi_mode"));
		assertEquals("2.1.0", summary("mytizi_info_firmware"));
		assertEquals(String.format("TZ%08X", "tizi box".hashCode()), summary("mytizi_info_serialnumber"));
		assertEquals("Never", summary("mytizi_energy_poweroff"));

		// Choosing "30" must both update the summary to "30 minutes" and reach the box, whose
		// stored timeout is then 30.
		change("mytizi_energy_poweroff", "30");
		host.runUntil(() -> "30 minutes".equals(summary("mytizi_energy_poweroff")), 5000);
		assertEquals(30, box.getAutoshutdownTimeout());
		assertEquals("30", ((ListPreference) find("mytizi_energy_poweroff")).getValue());
		change("mytizi_factoryreset", true);
		host.runUntil(() -> box.getAutoshutdownTimeout() == 9999, 5000);

		attic = Host.startBox("attic", "127.0.0.2", false);
		// The second box is added to the known devices directly, so the known-devices category
		// must then hold two rows.
		Host.addDevice(new TiziDevice(InetAddress.getByName("127.0.0.2"), 9931, "attic"));
		PreferenceCategory known = (PreferenceCategory) find("mytizi_category");
		assertEquals(2, known.getPreferenceCount());
		Preference other = null;
		for (int i = 0; i < known.getPreferenceCount(); i++)
		{
			Preference device = known.getPreference(i);
			// Only the row titled "tizi" carries the summary "Active"; every other row must have
			// none.
			assertEquals(device.getTitle().equals("tizi") ? "Active" : null, device.getSummary());
			if (device.getTitle().equals("attic"))
				other = device;
		}
		// Clicking the other row must make it the active device, and the settings heading follows
		// with its name.
		other.getOnPreferenceClickListener().onPreferenceClick(other);
		host.runUntil(() -> "Settings of attic".equals(find("mytizi_settings_category").getTitle().toString()), 5000);
		assertEquals("attic", manager.getActiveDevice().getName());
	}

	@Test
	public void withoutABoxOnlyTheSimulatorEnablesTheScanAndItsBundlesAreListed() throws Exception
	{
		File storage = Environment.getExternalStorageDirectory();
		// Two bundles, one in the external_sd subfolder, and a non-bundle file that must be left
		// out of the list.
		new File(storage, "external_sd").mkdirs();
		for (String name : new String[] {"b.eqtvdump.bundle", "external_sd/a.eqtvdump.bundle", "notes.txt"})
			new File(storage, name).createNewFile();
		preferences = host.launch(PreferencesActivity.class, new Intent());

		assertFalse(find("channel_scan").isEnabled());
		assertFalse(find("mytizi_energy_poweroff").isEnabled());
		assertEquals("tizi settings", find("mytizi_settings_category").getTitle().toString());
		ListPreference bundles = (ListPreference) find("simulator_bundle");
		// Entries are bare file names, in the order b then a.
		assertEquals(Arrays.asList("b.eqtvdump.bundle", "a.eqtvdump.bundle"), Arrays.asList(bundles.getEntries()));

		// Writing the shared preference alone must enable the scan; no call is made on the
		// activity in between.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("use_simulator_device", true).commit();
		assertTrue(find("channel_scan").isEnabled());
		// Entry values are full paths: index 1 is the path of external_sd/a.eqtvdump.bundle, which
		// then becomes the summary.
		bundles.setValue(bundles.getEntryValues()[1].toString());
		assertEquals(new File(storage, "external_sd/a.eqtvdump.bundle").getAbsolutePath(), summary("simulator_bundle"));
	}

	@Test
	public void channelScanForcesAScanAndBackReturnsToTheMainScreen()
	{
		preferences = host.launch(PreferencesActivity.class, new Intent());
		Preference scan = find("channel_scan");
		scan.getOnPreferenceClickListener().onPreferenceClick(scan);
		Intent splash = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
		assertTrue(splash.getBooleanExtra(SplashScreenActivity.FORCE_SCAN, false));

		// Back must start the main screen. Only the FLAG_ACTIVITY_CLEAR_TOP bit is checked, so
		// other flags in the intent do not matter.
		preferences.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent main = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(TiziMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
