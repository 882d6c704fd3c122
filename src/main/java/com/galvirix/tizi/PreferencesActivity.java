/*
 * Preference screen for channel scanning, device selection, device settings and the simulator
 * bundle. onCreate loads the XML layout, wires the scan button and the two device actions, and
 * fills the bundle list once. updateSettings rebuilds the device list and the enabled states and
 * summaries of the other entries. It runs on resume and from every device manager, device status
 * and relevant shared-preference callback. Those listeners are added in onResume and removed in
 * onPause, so the screen refreshes only while it is in the foreground.
 */
package com.galvirix.tizi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Preferences screen for channel scanning, device selection, device settings
 * and the simulator bundle.
 */
public class PreferencesActivity
    extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, TiziDeviceManager.ListenerInterface, TiziDeviceStatus.Listener
{
	private static final String TAG = "Preferences";

	public static final String KEY_USE_SIMULATOR_DEVICE = "use_simulator_device";
	public static final String KEY_SIMULATOR_BUNDLE = "simulator_bundle";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.new_preferences);

		// The scan opens the splash screen with a display length of 0 and FORCE_SCAN set to true.
		Preference button = findPreference("channel_scan");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
		    public boolean onPreferenceClick(Preference preference)
		    {
		    	Intent intent = new Intent(PreferencesActivity.this, SplashScreenActivity.class);
		    	intent.putExtra(SplashScreenActivity.DISPLAY_LENGTH, 0);
		    	intent.putExtra(SplashScreenActivity.FORCE_SCAN, true);
		    	startActivity(intent);
		        return true;
		    }
		});

		// Returning false rejects the change, so the stored preference is not written here; the
		// new timeout goes to the active device and its settings are queried again. The shown
		// value is taken from the device status the next time updateSettings runs.
		Preference preference = findPreference("mytizi_energy_poweroff");
	    preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				TiziDeviceManager tm = TiziDeviceManager.getInstance();
				TiziDevice tiziDevice = tm.getActiveDevice();
				if (tiziDevice != null)
				{
					tiziDevice.getStatus().setAutoshutdownTimeout(Integer.parseInt((String)newValue));
					tiziDevice.getStatus().querySettings();
				}
				return false;
			}
		});

		// Only a check to true sends a factory-reset query; returning false keeps the box
		// unchecked so it can be used again.
		Preference settingsMenuPreference = findPreference("mytizi_factoryreset");
		settingsMenuPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if ((Boolean)newValue)
				{
					TiziDeviceManager tiziManager = TiziDeviceManager.getInstance();
					TiziDevice tiziDevice = tiziManager.getActiveDevice();
					if (tiziDevice != null)
					{
						tiziDevice.enqueueQuery(TiziDeviceQuery.createQuery(tiziDevice, TiziDeviceQuery.Type.FACTORY_RESET));
					}
				}
				return false;
			}
		});

		// Bundles are listed only here in onCreate, so files added later appear only when the
		// activity is created again.
		scanForSimulatorBundle();
	}

	/**
	 * Runs on every refresh, so it must cope with an active device being present or absent on any
	 * call.
	 */
	private void updateSettings()
	{
		SharedPreferences preferences =	PreferenceManager.getDefaultSharedPreferences(this);

		/*
		 *  Rebuild the list of known devices and refresh the settings of the
		 *  active device.
		 */

		PreferenceCategory settingsMenu = (PreferenceCategory)findPreference("mytizi_category");
		// Clearing the category first keeps repeated calls from adding duplicate device entries.
		settingsMenu.removeAll();

		TiziDevice activeDevice =  TiziDeviceManager.getInstance().getActiveDevice();
		for (final TiziDevice device : TiziDeviceManager.getInstance().getKnownDevices())
		{
			Preference preference = new LayoutedPreference(this);
			preference.setTitle(device.getName());

			// If this is the current device, show it as active.
			if (device == activeDevice)
			{
				preference.setSummary(R.string.preference_mytizi_active);
			}

			// Add an event listener to the preference.
			else
			{
				// Only inactive devices get a click handler, so tapping the active one does
				// nothing. The activation result reaches this screen through the device manager
				// callbacks, which rebuild the list.
				preference.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(Preference preference)
					{
						TiziDeviceManager.getInstance().tryToActivateDevice(device);
						return true;
					}
				});
			}
			settingsMenu.addPreference(preference);
		}

		/*
		 *  Device configuration. As long as we do not have an active device,
		 *  the device settings are disabled.
		 */
		enablePreference("channels_category", (activeDevice != null || preferences.getBoolean(KEY_USE_SIMULATOR_DEVICE, false)));
		// Device settings need an active device. Channels are also enabled for the simulator flag
		// alone. The four information entries are always disabled and used only to show summaries.
		enablePreference("mytizi_settings_category", (activeDevice != null));
		enablePreference("mytizi_wifi_mode", false);
		enablePreference("mytizi_wifi_name", false);
		enablePreference("mytizi_info_firmware", false);
		enablePreference("mytizi_info_serialnumber", false);

		// With an active device the title is the formatted string with the device name; without
		// one it is the plain title.
		updateCategoryTitle("mytizi_settings_category", R.string.preference_category_mytizi_settings, R.string.preference_category_mytizi_settings_format, activeDevice);

		if (activeDevice != null)
		{
			Resources resources = getResources();
			TiziDeviceStatus deviceStatus = activeDevice.getStatus();

			// The network name is read from the phone's own Wi-Fi connection, not from the device
			// status, and is empty when Wi-Fi is off.
			WifiManager wifiService = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = null;
			if (wifiService.isWifiEnabled())
			{
				wifiInfo = wifiService.getConnectionInfo();
			}

			updateInformation("mytizi_wifi_mode", (deviceStatus.getInfrastructureMode()) ?
			                                      resources.getString(R.string.preference_mytizi_wifi_mode_athome) :
			                                      resources.getString(R.string.preference_mytizi_wifi_mode_hotspot));
			updateInformation("mytizi_wifi_name", (wifiInfo == null) ? "" : wifiInfo.getSSID());
			// The timeout is formatted as a decimal string so it can match the list's entry
			// values, e.g. 30 becomes "30".
			updateList("mytizi_energy_poweroff", String.format("%d", deviceStatus.getAutoshutdownTimeout()));
			updateInformation("mytizi_info_firmware", deviceStatus.getFirmwareVersion());
			updateInformation("mytizi_info_serialnumber", deviceStatus.getDeviceID());
		}
		else
		{
			updateInformation("mytizi_wifi_mode", null);
			updateInformation("mytizi_wifi_name", null);
			updateInformation("mytizi_energy_poweroff", null);
			updateInformation("mytizi_info_firmware", null);
			updateInformation("mytizi_info_serialnumber", null);
		}

	    // Shows the stored bundle path, or no summary if none has been chosen.
	    updateInformation("simulator_bundle", PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SIMULATOR_BUNDLE, null));
	}

	/**
	 * The result of findPreference is used without a null check, so each key passed here must
	 * exist in the loaded XML.
	 */
	private void enablePreference(String preferenceName, boolean enabled)
	{
		Preference preference = findPreference(preferenceName);
		preference.setEnabled(enabled);
	}

	private void updateCategoryTitle(String preferenceName, int resourceWithoutFormat, int resourceWithFormat, TiziDevice tiziDevice)
	{
		Preference preference = findPreference(preferenceName);
		if (tiziDevice != null)
		{
			preference.setTitle(getResources().getString(resourceWithFormat, tiziDevice.getName()));
		}
		else
		{
			preference.setTitle(resourceWithoutFormat);
		}
	}

	/**
	 * Unlike enablePreference, a missing key is silently skipped.
	 */
	private void updateInformation(String preferenceName, String value)
	{
		Preference preference = findPreference(preferenceName);
		if (preference != null)
		{
			preference.setSummary(value);
		}
	}

	/**
	 * Looks for an exact match among the entry values. If "30" is at index 2, the summary becomes
	 * the label at index 2 and that index is selected. With no match or a null value, the summary
	 * is cleared.
	 */
	private void updateList(String preferenceName, String value)
	{
		ListPreference preference = (ListPreference)findPreference(preferenceName);
		if (value != null)
		{
			CharSequence[] entryValues = preference.getEntryValues();
			for (int index = 0; index < entryValues.length; ++index)
			{
				if (entryValues[index].equals(value))
				{
					preference.setSummary(preference.getEntries()[index]);
					preference.setValueIndex(index);
					return;
				}
			}
			Log.e(TAG, "Did not find value '"+value+"' for setting '"+preferenceName+"'.");
			preference.setSummary(null);
		}
		else
		{
			preference.setSummary(null);
		}
	}

    /**
     * Collects files ending in ".eqtvdump.bundle" from the external storage root and its
     * "external_sd" subdirectory, sorts them and offers them in the simulator_bundle list.
     */
    private void scanForSimulatorBundle()
    {
		File[] listing = Environment.getExternalStorageDirectory().listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".eqtvdump.bundle");
			}
		});


		// Also look for bundles in the "external_sd" directory.
		try
		{
			// getCanonicalPath can throw IOException; the catch below then skips the merge and
			// keeps only the root listing.
			String externalSDCardPath = android.os.Environment.getExternalStorageDirectory().getCanonicalPath() + "/external_sd";

			File path = new File(externalSDCardPath);
			File[] htcListing = path.listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.endsWith(".eqtvdump.bundle");
				}
			});

			// listFiles returns null when a directory is missing or unreadable, so both results
			// are turned into empty arrays before the copy.
			if (listing == null)
			{
				listing = new File[0];
			}
			if (htcListing == null)
			{
				htcListing = new File[0];
			}

			/*
			 * Combine the two listings into a single one.
			 */
			File[] combined = new File[listing.length + htcListing.length];
			System.arraycopy(listing, 0, combined, 0, listing.length);
			System.arraycopy(htcListing, 0, combined, listing.length, htcListing.length);
			listing = combined;
		}
		catch (IOException e)
		{
		}

		// If we found no simulator bundles, clear the list preference. Else use them.
		if (listing.length == 0)
		{
		    ListPreference bundleSelector = (ListPreference)findPreference("simulator_bundle");
		    if (bundleSelector != null)
		    {
		    	bundleSelector.setEntries(new CharSequence[] { });
		    	bundleSelector.setEntryValues(new CharSequence[] { });
		    }
		}
	    else
	    {
	    	// Sort list entries.
	    	Arrays.sort(listing);

			// Map all paths to descriptions.
			String[] entries = new String[listing.length];
			String[] entryValues = new String[listing.length];
			for (int index = 0; index < listing.length; ++index)
			{
				// The label is the bare file name, while the stored value is the absolute path,
				// which updateSettings later shows as the summary.
				File entry = listing[index];
				entries[index] = entry.getName();
				entryValues[index] = entry.getAbsolutePath();
			}

			// Update the preference.
		    ListPreference bundleSelector = (ListPreference)findPreference("simulator_bundle");
		    if (bundleSelector != null)
		    {
		    	bundleSelector.setEntries(entries);
		    	bundleSelector.setEntryValues(entryValues);
		    }
	    }
    }

	@Override
	protected void onPause()
	{
		// Undoes onResume's registrations. Only the device active at this moment is detached,
		// because switches in between are handled by onDeviceActivated and onDeviceDeactivated.
		TiziDeviceManager tiziManager = TiziDeviceManager.getInstance();
		TiziDevice currentDevice = tiziManager.getActiveDevice();

		tiziManager.removeListener(this);
		if (currentDevice != null)
		{
			currentDevice.getStatus().removeListener(this);
		}

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Refreshing before listeners are attached shows the current state even if no event
		// arrives while the screen is visible.
		updateSettings();

		TiziDeviceManager tiziManager = TiziDeviceManager.getInstance();
		TiziDevice currentDevice = tiziManager.getActiveDevice();

		tiziManager.addListener(this);
		if (currentDevice != null)
		{
			currentDevice.getStatus().addListener(this);
		}

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back opens the main activity with FLAG_ACTIVITY_CLEAR_TOP, and the key is still passed
	    // to super, which also finishes this screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
			Intent intent = new Intent(this, TiziMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	    }
	    return super.onKeyDown(keyCode, event);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only the two simulator keys cause a rebuild; other preference changes are ignored here.
		if (key.equals(KEY_USE_SIMULATOR_DEVICE) || key.equals(KEY_SIMULATOR_BUNDLE))
		{
			/*
			 *  Whether or not the simulator device shows up in
			 *  TiziDeviceManager.getInstance().getKnownDevices() depends on
			 *  these settings, so reload the device list.
			 */

			updateSettings();
		}
	}

	public void onDeviceAdded(TiziDevice device)
	{
		updateSettings();
	}

	public void onDeviceRemoved(TiziDevice device)
	{
		updateSettings();
	}

	public void onDeviceActivated(TiziDevice device)
	{
		updateSettings();
		// Listening to the new device's status keeps its settings and information current while it
		// stays active; onDeviceDeactivated removes this listener again.
		device.getStatus().addListener(this);
	}

	public void onDeviceActivationFailed(TiziDevice device)
	{
		updateSettings();
	}

	public void onDeviceDeactivated(TiziDevice device)
	{
		device.getStatus().removeListener(this);
		updateSettings();
	}

	/**
	 * State changes alone need no refresh.
	 */
	public void onDeviceManagerChangedState(TiziDeviceManager.State oldState, TiziDeviceManager.State newState)
	{
	}

	public void onBasicInformationUpdated()
	{
		// Each of the three status callbacks rebuilds the whole screen rather than updating single
		// entries.
		Log.d(TAG, "Basic device information updated.");
		updateSettings();
	}

	public void onSettingsUpdated()
	{
		Log.d(TAG, "Device settings updated.");
		updateSettings();
	}

	public void onLevelsUpdated()
	{
		Log.d(TAG, "Device level information updated.");
		updateSettings();
	}
}
