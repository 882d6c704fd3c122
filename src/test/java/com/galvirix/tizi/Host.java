package com.galvirix.tizi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.TiziBox;

/**
 * Plays the Android system's part around the app inside Robolectric: a new process for the app's
 * singletons, Wi-Fi on loopback, launching the activities the app starts, running the clock and
 * the main looper, and creating and destroying the surfaces of the views the app shows.
 */
public class Host
{
	/** Real time that passes with each 100 ms of the host's clock. */
	public long realMillisPerStep = 25;
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<OpenGLView, ShadowSurfaceView.FakeSurfaceHolder> surfaces_ = new HashMap<OpenGLView, ShadowSurfaceView.FakeSurfaceHolder>();

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * What a new process of the app would start with. Channels or settings stored before this call
	 * are what the new process loads.
	 */
	public static void newProcess(EQTVDVBChannel... storedChannels) throws Exception
	{
		// Background work of the previous process ends and delivers its results before the new one.
		awaitBackgroundWork();

		if (storedChannels.length > 0)
		{
			JSONArray list = new JSONArray();
			for (EQTVDVBChannel channel : storedChannels)
				list.put(channel.serialize());
			app().getSharedPreferences("ChannelList", 0).edit().putString("ChannelList", list.toString()).commit();
		}

		// The system runs AsyncTasks in parallel for apps that target SDK 12 or lower.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		Object deviceManager = TiziDeviceManager.getInstance();
		Object jmdns = field(deviceManager, "jmdns_");
		if (jmdns != null)
			((javax.jmdns.JmDNS) jmdns).close();
		renew(deviceManager);

		Class<?> channelPreferences = Class.forName("com.galvirix.tizi.TVController$ChannelPreferences");
		setStatic(channelPreferences, "channelList_", null);
		setStatic(channelPreferences, "version_", 0);
		renew(TVController.getInstance());
		TVController.getInstance().initialize(app());
		setStatic(EPGController.class, "instance_", create(EPGController.class));
	}

	/** The services of stubs/sample.eqtvdump.bundle, as a scan stores them. */
	public static EQTVDVBChannel[] sampleChannels()
	{
		return new EQTVDVBChannel[] {
				channel("Das Erste", 310, 310, 506000, 2001, 320),
				channel("ZDF HD", 110, 110, 482000, 1001, 120),
				channel("arte", 410, 410, 506000, 2002, 420, 421),
				channel("DLF", -1, 520, 538000, 3001, 520),
				channel("Local TV", 210, 210, 482000, 1002, 220) };
	}

	public static EQTVDVBChannel channel(String name, int videoPID, int pcrPID, int frequency, long epgKey, int... audioPIDs)
	{
		EQTVDVBChannel channel = new EQTVDVBChannel();
		try
		{
			channel.deserialize(new JSONObject().put("name", name).put("videoPID", videoPID).put("pcrPID", pcrPID)
					.put("audioPIDs", new JSONArray(audioPIDs)).put("frequency", frequency).put("bandwidth", 8)
					.put("epgLookupKey", epgKey).toString());
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
		return channel;
	}

	public static TiziBox startBox(String name, String address, boolean bonjour) throws IOException
	{
		TiziBox box = new TiziBox(name, address, 9931, System.getProperty("standin.bundle"));
		box.start(bonjour);
		return box;
	}

	public <T extends Activity> T launch(Class<T> activityClass, Intent intent)
	{
		if (!activities.isEmpty())
			top().pause();
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		if (!activities.isEmpty())
			top().stop();
		activities.add(controller);
		idle(0);
		return controller.get();
	}

	public Activity topActivity()
	{
		return top().get();
	}

	private ActivityController<? extends Activity> top()
	{
		return activities.get(activities.size() - 1);
	}

	/** Runs the clock in steps of 100 ms, doing what the system does after each step. */
	public void run(long millis)
	{
		for (long elapsed = 0; elapsed < millis; elapsed += 100)
			step();
	}

	public void runUntil(BooleanSupplier condition, long millis)
	{
		for (long elapsed = 0; elapsed < millis && !condition.getAsBoolean(); elapsed += 100)
			step();
		if (!condition.getAsBoolean())
			throw new AssertionError("Condition not met within " + millis + " ms");
	}

	/** Waits for the AsyncTasks that run, then delivers their results. */
	public static void awaitBackgroundWork() throws InterruptedException
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int waited = 0; pool.getActiveCount() > 0 && waited < 10000; waited += 50)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs until the pipeline plays the current channel: its events have arrived. */
	public void runUntilPlaying()
	{
		runUntil(() -> EPGController.getInstance().getCurrentEventForChannel(TVController.getInstance().getCurrentChannel()) != null, 10000);
	}

	/** Waits in real time, without moving the clock, for what other processes do (Bonjour). */
	public void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int waited = 0; waited < 20000 && !condition.getAsBoolean(); waited += 50)
		{
			idle(0);
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("Condition not met within 20 s");
	}

	private void step()
	{
		idle(100);
		try
		{
			Thread.sleep(realMillisPerStep);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		idle(0);
	}

	private void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			try
			{
				launch(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException(e);
			}
		}
		for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext();)
		{
			ActivityController<? extends Activity> controller = it.next();
			if (controller.get().isFinishing())
			{
				it.remove();
				controller.pause().stop().destroy();
			}
		}
		updateSurfaces();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates a surface for each shown OpenGLView, destroys those of views no longer shown. */
	private void updateSurfaces()
	{
		List<OpenGLView> shown = new ArrayList<OpenGLView>();
		for (ActivityController<? extends Activity> controller : activities)
			findViews(controller.get().getWindow().getDecorView(), shown);
		for (Iterator<Map.Entry<OpenGLView, ShadowSurfaceView.FakeSurfaceHolder>> it = surfaces_.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<OpenGLView, ShadowSurfaceView.FakeSurfaceHolder> entry = it.next();
			if (!shown.contains(entry.getKey()))
			{
				it.remove();
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(entry.getValue().getCallbacks()))
					callback.surfaceDestroyed(entry.getValue());
			}
		}
		for (OpenGLView view : shown)
		{
			if (!surfaces_.containsKey(view))
			{
				ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
				surfaces_.put(view, holder);
				// The surface the system hands to the callbacks, with its size.
				SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder()
				{
					@Override
					public Rect getSurfaceFrame()
					{
						return new Rect(0, 0, 720, 288);
					}
				};
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				{
					callback.surfaceCreated(surface);
					callback.surfaceChanged(surface, PixelFormat.RGBA_8888, 720, 288);
				}
			}
		}
	}

	private static void findViews(View view, List<OpenGLView> found)
	{
		if (view instanceof OpenGLView && view.isAttachedToWindow())
			found.add((OpenGLView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				findViews(((ViewGroup) view).getChildAt(i), found);
	}

	/** Closes every activity, newest first, which also destroys their surfaces. */
	public void finishAll()
	{
		while (!activities.isEmpty())
		{
			ActivityController<? extends Activity> controller = activities.remove(activities.size() - 1);
			controller.pause().stop().destroy();
			updateSurfaces();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Reflection helpers for the app's singletons.

	public static Object field(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	public static void setField(Object object, String name, Object value) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static <T> T create(Class<T> type) throws Exception
	{
		Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/** A device as TiziDeviceManager adds one that Bonjour has found. */
	public static void addDevice(TiziDevice device) throws Exception
	{
		Method addDevice = TiziDeviceManager.class.getDeclaredMethod("addDevice", TiziDevice.class);
		addDevice.setAccessible(true);
		addDevice.invoke(TiziDeviceManager.getInstance(), device);
	}

	/** Gives a singleton the instance fields of a newly constructed one. */
	private static void renew(Object singleton) throws Exception
	{
		Object fresh = create(singleton.getClass());
		for (Field field : singleton.getClass().getDeclaredFields())
		{
			if (!Modifier.isStatic(field.getModifiers()))
			{
				field.setAccessible(true);
				field.set(singleton, field.get(fresh));
			}
		}
	}
}
