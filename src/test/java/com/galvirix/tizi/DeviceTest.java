/*
 * Checks TiziDeviceManager against TiziBox instances that Host starts on loopback addresses and,
 * in one test, against a plain HttpServer. Each test begins and ends with Host.newProcess, so the
 * manager singleton starts with fresh fields. The tests call setup, then browse, choose or
 * activate. Work driven by the looper advances with host.run or runUntil, and Bonjour results
 * arrive through host.waitFor. They check the manager state, the known devices, session IDs, the
 * status values and the preference that holds the recently used device names.
 */
package com.galvirix.tizi;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.TiziBox;

/** Box discovery, activation, status queries and the rules of TiziDeviceManager. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	private final Host host = new Host();
	private final List<TiziBox> boxes = new ArrayList<TiziBox>();
	private final TiziDeviceManager manager = TiziDeviceManager.getInstance();
	/**
	 * Counts calls of the delegate passed to setup, that is, how often the manager asked for a
	 * chooser instead of picking a device itself.
	 */
	private int choosersShown;

	@Before
	public void setUp() throws Exception
	{
		Host.newProcess();
	}

	@After
	public void tearDown() throws Exception
	{
		// Every box this test started is stopped before the singletons are reset, so the next test
		// finds none of them answering.
		for (TiziBox box : boxes)
			box.stop();
		Host.newProcess();
	}

	/**
	 * Broadcasts a Wi-Fi state change whose coarse State is the enum constant named like the
	 * detailed state. Only states named in both enums, such as CONNECTED and DISCONNECTED, can be
	 * passed; any other name makes valueOf throw.
	 */
	private static void wifi(NetworkInfo.DetailedState state)
	{
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.valueOf(state.name())));
		Host.app().sendBroadcast(intent);
	}

	@Test
	public void bonjourBoxIsFoundActivatedAndQueriedAndDroppedWhileWifiIsAway() throws Exception
	{
		boxes.add(Host.startBox("Living room", "127.0.0.1", true));
		manager.setup(Host.app(), null);
		manager.startBrowsing();
		// Two devices are expected: the Bonjour box plus the manager's own device, which stays
		// known without browsing, as the count of one after Wi-Fi drops shows.
		host.waitFor(() -> manager.getKnownDevices().size() == 2);
		// The run waits for an active device and also for a status answer, seen as a nonzero
		// signal strength.
		manager.chooseDevice(true);
		host.runUntil(() -> manager.getActiveDevice() != null
				&& manager.getActiveDevice().getStatus().getSignalStrength() != 0, 5000);

		TiziDevice device = manager.getActiveDevice();
		TiziDeviceStatus status = device.getStatus();
		assertEquals("Living room", device.getName());
		assertEquals("2.1.0", status.getFirmwareVersion());
		// The expected ID is TZ followed by the name's Java hashCode as eight upper-case hex
		// digits, which the box started under that name reports.
		assertEquals(String.format("TZ%08X", "Living room".hashCode()), status.getDeviceID());
		assertFalse(status.getInfrastructureMode());
		assertEquals(9999, status.getAutoshutdownTimeout());
		assertEquals(80, status.getBatteryLevel());
		assertEquals(1, status.getChargingStatus());
		assertEquals(70, status.getSignalStrength());
		// Records which callback fires. After querySettings only the settings callback may fire,
		// not the basic-information or levels ones.
		List<String> updates = new ArrayList<String>();
		status.addListener(new TiziDeviceStatus.Listener()
		{
			public void onBasicInformationUpdated() { updates.add("basic"); }
			public void onLevelsUpdated() { updates.add("levels"); }
			public void onSettingsUpdated() { updates.add("settings"); }
		});
		status.querySettings();
		host.runUntil(() -> !updates.isEmpty(), 5000);
		assertEquals(Arrays.asList("settings"), updates);

		// Losing Wi-Fi must stop browsing, drop the active device and its session, and forget the
		// Bonjour box, while the manager stays ready.
		wifi(NetworkInfo.DetailedState.DISCONNECTED);
		host.waitFor(() -> manager.getState() == TiziDeviceManager.State.READY_WITHOUT_BROWSING);
		assertNull(manager.getActiveDevice());
		assertNull(device.getSessionID());
		assertEquals(1, manager.getKnownDevices().size());

		wifi(NetworkInfo.DetailedState.CONNECTED);
		host.waitFor(() -> manager.getKnownDevices().size() == 2);
		assertEquals(TiziDeviceManager.State.READY_AND_BROWSING, manager.getState());

		// Connected again while browsing: browsing stops, then starts again and finds the box.
		wifi(NetworkInfo.DetailedState.CONNECTED);
		host.waitFor(() -> manager.getKnownDevices().size() == 1);
		host.waitFor(() -> manager.getKnownDevices().size() == 2);
		assertEquals(TiziDeviceManager.State.READY_AND_BROWSING, manager.getState());
	}

	/**
	 * Starts a box without Bonjour and registers a matching device by hand on port 9931, the port
	 * startBox uses, so no discovery is needed.
	 */
	private TiziDevice add(String name, String address) throws Exception
	{
		boxes.add(Host.startBox(name, address, false));
		TiziDevice device = new TiziDevice(InetAddress.getByName(address), 9931, name);
		Host.addDevice(device);
		return device;
	}

	private void activate(TiziDevice device)
	{
		manager.tryToActivateDevice(device);
		// Activation is asynchronous. The clock runs until this exact device is active, or the
		// test fails after 5 s.
		host.runUntil(() -> manager.getActiveDevice() == device, 5000);
	}

	@Test
	public void choosingTakesTheMostRecentlyUsedKnownNameElseAsksTheDelegateAndTheNamesAreSaved() throws Exception
	{
		// A JSON array of names, most recent first. Nowhere matches no box, so attic is the first
		// saved name that is known.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putString("DeviceManager_PreviouslyUsedDevices", "[\"Nowhere\",\"attic\"]").commit();
		manager.setup(Host.app(), () -> choosersShown++);
		TiziDevice kitchen = add("Kitchen", "127.0.0.1");
		TiziDevice attic = add("attic", "127.0.0.2");

		// With false the delegate is asked even though a saved name matches, and nothing is
		// activated.
		manager.chooseDevice(false);
		host.run(500);
		assertEquals(1, choosersShown);
		assertNull(manager.getActiveDevice());

		manager.chooseDevice(true);
		host.runUntil(() -> manager.getActiveDevice() == attic, 5000);
		// Each activation moves the device's name to the front, so kitchen, attic, kitchen leaves
		// Kitchen, attic, then the unknown Nowhere, which is kept.
		activate(kitchen);
		activate(attic);
		activate(kitchen);
		// Activating another device ends the session of the one it replaces.
		assertNull(attic.getSessionID());
		manager.saveSettings(Host.app());
		assertEquals("[\"Kitchen\",\"attic\",\"Nowhere\"]", PreferenceManager.getDefaultSharedPreferences(Host.app())
				.getString("DeviceManager_PreviouslyUsedDevices", null));

		for (TiziBox box : boxes)
			box.stop();
		boxes.clear();
		Host.newProcess();
		manager.setup(Host.app(), () -> choosersShown++);
		// After the restart the boxes are added in the reverse order, so the pick must follow the
		// saved order, not the order they were added. The chooser count stays at 1.
		add("attic", "127.0.0.2");
		kitchen = add("Kitchen", "127.0.0.1");
		manager.chooseDevice(true);
		TiziDevice mostRecent = kitchen;
		host.runUntil(() -> manager.getActiveDevice() == mostRecent, 5000);
		assertEquals(1, choosersShown);
	}

	@Test
	public void malformedSavedNamesLeaveTheChoiceToTheDelegate() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putString("DeviceManager_PreviouslyUsedDevices", "[\"attic\"").commit();
		manager.setup(Host.app(), () -> choosersShown++);
		add("Kitchen", "127.0.0.1");
		add("attic", "127.0.0.2");
		manager.chooseDevice(true);
		host.run(500);
		assertEquals(1, choosersShown);
		assertNull(manager.getActiveDevice());
	}

	@Test
	public void handshakeFailsWithoutResultHeaderOrWithNonzeroResult() throws Exception
	{
		AtomicReference<String> result = new AtomicReference<String>();
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// device is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every /tvnb request with 200 and no body, adding the result header only while
		// result holds a value.
		server.createContext("/tvnb", exchange -> {
			if (result.get() != null)
				exchange.getResponseHeaders().set("X-1seg-Result", result.get());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		List<TiziDevice> failed = new ArrayList<TiziDevice>();
		manager.setup(Host.app(), null);
		manager.addListener(new TiziDeviceManager.Listener()
		{
			@Override
			public void onDeviceActivationFailed(TiziDevice device)
			{
				failed.add(device);
			}
		});
		TiziDevice device = new TiziDevice(InetAddress.getByName("127.0.0.1"), server.getAddress().getPort(), "box");
		try
		{
			// First no header at all, then the value 7. Each attempt must fire
			// onDeviceActivationFailed once and leave no active device and no session.
			for (String answer : new String[] {null, "7"})
			{
				result.set(answer);
				// The count is taken before each attempt, so runUntil waits for this attempt's
				// failure and not for an earlier one.
				int failures = failed.size();
				manager.tryToActivateDevice(device);
				host.runUntil(() -> failed.size() == failures + 1, 5000);
				assertNull(manager.getActiveDevice());
				assertNull(device.getSessionID());
			}
			// With header value s-1f activation succeeds, and that value becomes the session ID.
			result.set("s-1f");
			activate(device);
			assertEquals("s-1f", device.getSessionID());
		}
		finally
		{
			// Stops the server even when an assertion above fails, so its port does not stay
			// bound.
			server.stop(0);
		}
	}
}
