package com.galvirix.tizi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONArray;
import org.json.JSONException;

// TiziDeviceManager keeps track of known tizi devices.
// This includes helping to re-activate previously used devices,
// or setting up default ones and listening for devices via
// Bonjour.

public class TiziDeviceManager {
	private static final String TAG = "tizi device manager";
	private static final TiziDeviceManager instance_ = new TiziDeviceManager();
	private static final int kDefaultPort = 9931;
	private static final String kServiceName = "_tizi._tcp.local.";
	private static final String kPreviouslyUsedDeviceNamesKey = "DeviceManager_PreviouslyUsedDevices";

	/**
	 * Lifecycle order: UNITIALIZED until setup(), INITIALIZED after loading settings, then one of
	 * the READY states depending on whether Bonjour started.
	 */
	public enum State {
		UNITIALIZED,
		INITIALIZED,
		READY_WITHOUT_BROWSING,
		READY_AND_BROWSING
	}

	// DeviceManager may optionally ask a delegate for help.
	public interface DelegateInterface {
		public void showDeviceChooser();
	}

	public interface ListenerInterface {
		public void onDeviceAdded(TiziDevice device);
		public void onDeviceRemoved(TiziDevice device);
		public void onDeviceActivated(TiziDevice device);
		public void onDeviceActivationFailed(TiziDevice device);
		public void onDeviceDeactivated(TiziDevice device);
		public void onDeviceManagerChangedState(State oldState, State newState);
	}

	public static class Listener implements ListenerInterface {
		public void onDeviceAdded(TiziDevice device) { }
		public void onDeviceRemoved(TiziDevice device) { }
		public void onDeviceActivated(TiziDevice device) { }
		public void onDeviceActivationFailed(TiziDevice device) { }
		public void onDeviceDeactivated(TiziDevice device) { }
		public void onDeviceManagerChangedState(State oldState, State newState) { }
	}

	private TiziDevice activeDevice_ = null;
	private Map<InetAddress, TiziDevice> knownDevices_ = new HashMap<InetAddress, TiziDevice>();
	private Set<ListenerInterface> listeners_ = new CopyOnWriteArraySet<ListenerInterface>();
	private DelegateInterface delegate_;
	private TiziDevice defaultDevice_;
	private BroadcastReceiver wifiChangeReceiver_;
	private Object deviceLock_;
	private Object previouslyUsedDeviceNamesLock_;
	private Object stateAndListenerLock_;
	private List<String> previouslyUsedDeviceNames_;
	private String wifiAddress_;
	private WifiManager.MulticastLock wifiLock_;
	private State state_;
	private JmDNS jmdns_;
	private ServiceListener listener_;
	private boolean restartBrowsing_;

	private TiziDeviceManager() {
		try {
			// A fixed fallback device on kDefaultPort, kept in knownDevices_ as a placeholder
			// until discovery updates it.
			InetAddress defaultAddress = Inet4Address.getByAddress(new byte[] {(byte) 192, (byte)168, 16, 30});
			defaultDevice_ = new TiziDevice(defaultAddress, kDefaultPort, "tizi");
			defaultDevice_.setIsDefaultDevice(true);
			knownDevices_.put(defaultDevice_.getAddress(), defaultDevice_);
		}
		catch (UnknownHostException e) {
		}

		deviceLock_ = new Object();
		previouslyUsedDeviceNamesLock_ = new Object();
		stateAndListenerLock_ = new Object();
		state_ = State.UNITIALIZED;
	}

	@Override
	public void finalize() {
		stopBrowsing();
		if (wifiLock_ != null && wifiLock_.isHeld())
			wifiLock_.release();
	}

	// Our singleton instance of TiziDeviceManager.
	public static TiziDeviceManager getInstance() {
		return instance_;
	}

	// setup() loads the settings on first use, acquires the multicast
	// lock, then listens for WLAN connection changes.
	public void setup(Context context, DelegateInterface delegate) {
		boolean setupFromScratch = true;
		synchronized (stateAndListenerLock_) {
			setupFromScratch = state_ == State.UNITIALIZED;
		}

		delegate_ = delegate;
		if (setupFromScratch) {
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			wifiLock_ = wifi.createMulticastLock("TiziBonjourLock");
			// Reference counted, so each setup()'s acquire below is balanced by the release in
			// its setdown().
			wifiLock_.setReferenceCounted(true);
	
			wifiAddress_ = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());

			loadSettings(context);
			setState(State.INITIALIZED);
		}
		wifiLock_.acquire();
		
		// Each setup() registers a new receiver. Pair it with setdown() on the same Context so the
		// receiver gets unregistered.
		wifiChangeReceiver_ = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					switch (networkInfo.getDetailedState()) {
					case DISCONNECTED:
						Log.d(TAG, "Disconnected from WLAN");
						stopBrowsing();
						// Losing WLAN also deactivates the active device, so listeners get
						// onDeviceDeactivated.
						TiziDevice activeDevice = getActiveDevice();
						if (activeDevice != null)
							deactivateDevice(activeDevice);
						break;
					case CONNECTED:
						Log.d(TAG, "Connected to WLAN");
						wifiAddress_ = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
						synchronized (stateAndListenerLock_) {

							switch (state_) {
							case READY_AND_BROWSING:
								// Browsing starts again once stopBrowsing() has finished.
								restartBrowsing_ = true;
								stopBrowsing();
								break;
							case READY_WITHOUT_BROWSING:
								startBrowsing();
								break;
							default:
								break;
							}
						}
					default:
						break;
					}
				}
			}
		};
		IntentFilter wifiChangeFilter = new IntentFilter();
		wifiChangeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(wifiChangeReceiver_, wifiChangeFilter);
	}

	// setdown() stops listening for WLAN changes, releases the
	// multicast lock and drops the delegate.
	public void setdown(Context context) {
		if (wifiChangeReceiver_ != null) {
			context.unregisterReceiver(wifiChangeReceiver_);
			wifiChangeReceiver_ = null;
		}
		if (wifiLock_ != null && wifiLock_.isHeld())
			wifiLock_.release();
		delegate_ = null;
	}

	// Start listening to Bonjour.
	public void startBrowsing() {
		Log.d(TAG, "Start browsing on " + wifiAddress_);
		synchronized (stateAndListenerLock_) {
			if (state_ == State.READY_AND_BROWSING)
				return;
		}

		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			// JmDNS.create does network I/O, so it runs off the main thread. onPostExecute then
			// reports the outcome on the UI thread.
			@Override protected Void doInBackground(Void... args) {
				try {
					// Bind to the WLAN address so multicasting happens on the
					// actual WIFI interface.
					jmdns_ = JmDNS.create(InetAddress.getByName(wifiAddress_));
					jmdns_.addServiceListener(kServiceName, listener_ = new ServiceListener() {
						public void serviceResolved(ServiceEvent ev) {
							ServiceInfo si = ev.getInfo();
							// Only the first IPv4 address is used as the device key.
							// serviceRemoved, however, checks every IPv4 address of the service.
							if (si.getInet4Addresses().length > 0) {
								Log.i(TAG, "Found Bonjour device: " + ev.getName());
								addDevice(new TiziDevice(si.getInet4Addresses()[0], si.getPort(), ev.getName()));
							}
							else {
								Log.e(TAG, "Resolved a tizi but it doesn't have any IPv4 addresses: " + si.toString());
							}
						}

						public void serviceRemoved(ServiceEvent ev) {
							// When a service disappears, remove the corresponding
							// devices.
							ServiceInfo si = ev.getInfo();
							for (Inet4Address address : si.getInet4Addresses()) {
								TiziDevice device;
								synchronized (deviceLock_) {
									device = knownDevices_.get(address);
									if (device != null) {
										removeDevice(device);
									}
								}
							}
						}
						
						public void serviceAdded(ServiceEvent ev) {
							// As soon as a service shows up, request
							// service information.
							jmdns_.requestServiceInfo(ev.getType(), ev.getName(), 1);
						}
					});

					Log.d(TAG, "Bonjour listener added for " + jmdns_.getInetAddress().getHostAddress());
				}
				catch (IOException e) {
					Log.e(TAG, "Couldn't add Bonjour listener: " + e.getLocalizedMessage());
					try {
						if (jmdns_ != null)
							jmdns_.close();
					}
					catch (IOException e2) {
					}
					jmdns_ = null;
				}
				return null;
			}

			@Override protected void onPostExecute(Void ignore) {
				// A null jmdns_ here means creation or listener setup failed in doInBackground.
				if (jmdns_ != null)
					setState(State.READY_AND_BROWSING);
				else
					setState(State.READY_WITHOUT_BROWSING);
			}
		};
		asyncTask.execute();
	}

	// Stop listening to Bonjour.
	public void stopBrowsing() {
		synchronized (stateAndListenerLock_) {
			if (state_ != State.READY_AND_BROWSING)
				return;
		}

		Log.d(TAG, "Stop browsing");
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... args) {
				if (jmdns_ != null) {
					jmdns_.removeServiceListener(kServiceName, listener_);
					try {
						jmdns_.close();
					} catch (IOException e) {
					}
				}
				return null;
			}

			@Override protected void onPostExecute(Void ignore) {
				// Collect first and remove afterwards, because removeDevice changes knownDevices_
				// and removing while iterating its values would throw
				// ConcurrentModificationException. The default device is skipped, so it stays in
				// the map with whatever address and name it last learned.
				synchronized (deviceLock_) {
					List<TiziDevice> devicesToRemove = new ArrayList<TiziDevice>();
					for (TiziDevice device : knownDevices_.values()) {
						if (device == defaultDevice_)
							continue;
						devicesToRemove.add(device);
					}
					for (TiziDevice device : devicesToRemove) {
						removeDevice(device);
					}
				}
				
				setState(State.READY_WITHOUT_BROWSING);
				if (restartBrowsing_) {
					restartBrowsing_ = false;
					startBrowsing();
				}
			}
		};
		asyncTask.execute();
	}

	// Add/remove listeners to tizi events, such as removal or
	// addition of devices, or activation/deactivation of
	// devices.
	public void addListener(ListenerInterface listener) {
		listeners_.add(listener);
	}

	public void removeListener(ListenerInterface listener) {
		listeners_.remove(listener);
	}

	// Getters and setters.
	public TiziDevice getActiveDevice() {
		synchronized (deviceLock_) {
			return activeDevice_;
		}
	}

	/**
	 * This returns the map's live values view. The lock covers only fetching it, not the caller's
	 * iteration.
	 */
	public Collection<TiziDevice> getKnownDevices() {
		synchronized (deviceLock_) {
			return knownDevices_.values();
		}
	}

	public State getState() {
		return state_;
    }

	public void setState(State state) {
		State oldState;
		
		synchronized (stateAndListenerLock_) {
			if (state_ != state) {
				oldState = state_;
				state_ = state;
				// Listeners are called while holding stateAndListenerLock_ and only on a real
				// change. Setting the same state again notifies no one.
				for (ListenerInterface listener : listeners_) {
					listener.onDeviceManagerChangedState(oldState, state);
				}
			}
		}
    }

	// chooseDevice picks a device to activate. A single known device
	// (be it found via discovery, or the fall back, defaultDevice_) is
	// always used. If the default device is still a placeholder and
	// exactly one other device was found, that one is used. Otherwise,
	// when choosing automatically, the most recently used device that
	// is known is tried. If none of this applies, the delegate_ is
	// asked to let the user choose.
	public void chooseDevice(boolean automatic) {
		Log.d(TAG, "Choosing device");

		// In INITIALIZED it only warns and still goes on to choose.
		if (state_ == State.UNITIALIZED) {
			return;
		}
		else if (state_ == State.INITIALIZED) {
			Log.w(TAG, "Asked to choose a device but manager is not yet ready.");
		}

		synchronized (deviceLock_) {
			switch (knownDevices_.size()) {
			case 0:
				return;
			case 1:
				// Since the default device stays in the map, a single entry may be the placeholder
				// itself.
				tryToActivateDevice((TiziDevice)knownDevices_.values().toArray()[0]);
				return;
			// With two devices and a default device that is no longer a placeholder, there is no
			// break: control leaves the switch and goes on to the previously used names and then
			// the delegate.
			case 2:
				// If the default device is still the placeholder, prefer
				// the one other device.
				if (defaultDevice_.isDefaultDevice()) {
					for (TiziDevice device : knownDevices_.values()) {
						if (device.isDefaultDevice())
							continue;
						Log.d(TAG, "Using solitary device found via Bonjour.");
						tryToActivateDevice(device);
						return;
					}
				}
			}

			if (automatic) {
				synchronized (previouslyUsedDeviceNamesLock_) {
					// Names are tried in most-recent-first order. The first one that matches a
					// known device wins, even if its handshake later fails.
					for (String deviceName : previouslyUsedDeviceNames_) {
						for (TiziDevice device : knownDevices_.values()) {
							if (deviceName.equals(device.getName())) {
								Log.d(TAG, "Found previously used device " + deviceName + ", trying to use that.");
								tryToActivateDevice(device);
								return;
							}
						}
					}
				}
			}

			if (delegate_ != null) {
				delegate_.showDeviceChooser();
			}
		}
	}

	// tryToActivateDevice lets the TiziDevice perform a handshake,
	// and only activates it if the handshake yields a session;
	// otherwise the listeners are told that activation failed.
	public void tryToActivateDevice(final TiziDevice device) {
		device.handshake(new TiziDevice.HandshakeListener() {
			public void onHandshakeCompleted(final String sessionID) {
				// A null sessionID means the handshake failed. The device is then left inactive,
				// and only onDeviceActivationFailed is sent.
				if (sessionID != null) {
					activateDevice(device);
				}
				else {
					synchronized (stateAndListenerLock_) {
						for (ListenerInterface listener : listeners_)
							listener.onDeviceActivationFailed(device);
					}
				}
			}
		});
	}

	// Save/load some (minimum) of settings to the application's
	// preferences.
	public void saveSettings(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		JSONArray deviceNames = new JSONArray();

		synchronized (previouslyUsedDeviceNamesLock_) {
			for (int i = 0; i < previouslyUsedDeviceNames_.size(); i++) {
				deviceNames.put(previouslyUsedDeviceNames_.get(i));
			}
		}
		// Storing null clears the key, so loadSettings then starts with an empty list.
		if (!previouslyUsedDeviceNames_.isEmpty())
			editor.putString(kPreviouslyUsedDeviceNamesKey, deviceNames.toString());
		else
			editor.putString(kPreviouslyUsedDeviceNamesKey, null);

		editor.commit();
	}

	public void loadSettings(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String deviceNamesString = preferences.getString(kPreviouslyUsedDeviceNamesKey, null);
		// The list is always replaced, even when nothing is stored. Malformed JSON throws before
		// any name is added, which leaves the list empty.
		previouslyUsedDeviceNames_ = new ArrayList<String>();
		if (deviceNamesString != null) {
			synchronized (previouslyUsedDeviceNamesLock_) {
				try {
					JSONArray deviceNames = new JSONArray(deviceNamesString);
					for (int i = 0; i < deviceNames.length(); i++) {
						previouslyUsedDeviceNames_.add(deviceNames.optString(i));
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void addDevice(TiziDevice device) {
		boolean cancelNotify = false;
		synchronized (deviceLock_) {
			// Devices are keyed by address. A known address is ignored unless it matches the
			// default device, which then takes on the reported address, port and name.
			cancelNotify = knownDevices_.containsKey(device.getAddress());
			if (cancelNotify) {
				if (!device.equals(defaultDevice_)) {
					Log.d(TAG, "Ignoring already known device " + device.getAddress().toString() + ":" + device.getPort() + " (" + device.getName() + ")");
					return;
				}

				// The default device gets updated with whatever we hear
				// about, including address, port and name.
				Log.d(TAG, "Updating default device with " + device.getAddress().toString() + ":" + device.getPort() + " (" + device.getName() + ")");
				defaultDevice_.setIsDefaultDevice(false);
				defaultDevice_.setAddress(device.getAddress());
				defaultDevice_.setPort(device.getPort());
				defaultDevice_.setName(device.getName());

				// The placeholder was not recorded when it was activated, so once it has a real
				// name, that name is moved to the front here.
				if (defaultDevice_ == activeDevice_) {
					synchronized (previouslyUsedDeviceNamesLock_) {
						previouslyUsedDeviceNames_.remove(activeDevice_.getName());
						previouslyUsedDeviceNames_.add(0, activeDevice_.getName());
					}
				}
			}
			else {
				Log.d(TAG, "Adding device " + device.getAddress().toString() + ":" + device.getPort() + " (" + device.getName() + ")");
				knownDevices_.put(device.getAddress(), device);
			}
		}
		if (!cancelNotify) {
			for (ListenerInterface listener : listeners_)
				listener.onDeviceAdded(device);
		}
	}

	private void removeDevice(TiziDevice device) {
		boolean cancelNotify = false;
		synchronized (deviceLock_) {
			// Deactivating first means listeners see onDeviceDeactivated before onDeviceRemoved.
			// Java monitors are reentrant, so calling deactivateDevice while holding deviceLock_
			// is allowed.
			if (device == activeDevice_)
				deactivateDevice(device);

			// The default device is never dropped from knownDevices_. It only gets its placeholder
			// flag back, and listeners get no onDeviceRemoved for it.
			cancelNotify = device.equals(defaultDevice_);
			if (cancelNotify) {
				// The default device is never removed; it is reset
				// to its placeholder state instead.
				Log.d(TAG, "Removed default device " + device.getAddress().toString() + ":" + device.getPort() + " (" + device.getName() + "), restoring default");
				defaultDevice_.setIsDefaultDevice(true);
			}
			else {
				Log.d(TAG, "Removed device " + device.getAddress().toString() + ":" + device.getPort() + " (" + device.getName() + ")");
				knownDevices_.remove(device.getAddress());
			}
		}

		if (!cancelNotify) {
			// Notify the listeners of the removal of a device.
			for (ListenerInterface listener : listeners_)
				listener.onDeviceRemoved(device);
		}
	}

	private void activateDevice(TiziDevice device) {
		synchronized (deviceLock_) {
			// Only one device is active at a time. Activating the device that is already active
			// returns without notifying anyone.
			if (activeDevice_ != null) {
				if (activeDevice_ == device)
					return;
				deactivateDevice(activeDevice_);
			}

			activeDevice_ = device;
			activeDevice_.activate();

			if (!activeDevice_.isDefaultDevice()) {
				// Move the device's name to the front of the
				// previously used devices.
				synchronized (previouslyUsedDeviceNamesLock_) {
					// previouslyUsedDeviceNames_ is kept most recent first with no duplicates. For
					// example, activating "c" turns ["a", "b", "c"] into ["c", "a", "b"]. A
					// placeholder default device is never recorded.
					previouslyUsedDeviceNames_.remove(activeDevice_.getName());
					previouslyUsedDeviceNames_.add(0, activeDevice_.getName());
				}
			}
		}

		// Notify the listeners of the activation.
		for (ListenerInterface listener : listeners_)
			listener.onDeviceActivated(device);
	}

	private void deactivateDevice(TiziDevice device) {
		synchronized (deviceLock_) {
			// This is a no-op unless the device is the active one, so calling it twice notifies
			// only once.
			if (device != activeDevice_)
				return;
			device.deactivate();
			activeDevice_ = null;
		}

		// Notify the listeners of the deactivation.
		for (ListenerInterface listener : listeners_)
			listener.onDeviceDeactivated(device);
	}
}
