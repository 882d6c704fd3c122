/*
 * Stores the selected channel index and the audio mute flag in the app's default shared
 * preferences. passPlaybackPropertiesToNative combines those preferences with device and channel
 * details into two ordered arrays and passes them to native code through TiziJNI.updateSettings.
 * It reads the same mute key that setMuted writes.
 */
package com.galvirix.tizi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsController
{
	private final static String KEY_CURRENT_CHANNEL = "key_current_channel";

	public static int getCurrentChannelIndex(Context context)
	{
		// Returns -1 when no channel index has been stored yet.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_CURRENT_CHANNEL, -1);
	}

	public static void setCurrentChannelIndex(Context context, int channelIndex)
	{
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor ed = sp.edit();
		ed.putInt(KEY_CURRENT_CHANNEL, channelIndex);
		// commit writes synchronously, so an immediate read sees the new index.
		ed.commit();
	}

	/**
	 * Puts the active audio PID first, then the other PIDs in array order, skipping any equal to
	 * the active one, each prefixed by a comma. For example, PIDs {101,102} with 102 active give
	 * ",102,101". An empty array gives "".
	 */
	private static String pidString(EQTVDVBChannel channel)
	{
		int[] audioPIDs = channel.getAudioPIDs();
		int activePID = channel.getActiveAudioPID();
		String result;
		if (audioPIDs.length == 0)
			result = "";

		else
		{
			result = ","+Integer.toString(activePID);
			for(int pid:audioPIDs)
				if(pid!=activePID)
					result = result + "," + Integer.toString(pid);
		}
		return result;
	}

	public static void passPlaybackPropertiesToNative(Context context, TiziDevice device, EQTVDVBChannel channel)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		final boolean fileInput = sp.getBoolean("use_simulator_device", false);
		final String fileName = sp.getString("simulator_bundle", "");
		final String ip, port, sessionID;

		// A null device or channel gives empty strings for its fields, but the native update still
		// happens.
		if(device!=null)
		{
			ip = device.getAddress().getHostAddress();
			port = Integer.toString(device.getPort());
			sessionID = device.getSessionID();
		}
		else
			ip = port = sessionID = "";
		
		final String pids, bandwidth, frequency;

		if(channel!=null)
		{
			// The video PID leads the list, so video 100 with the example audio PIDs gives
			// "100,102,101".
			pids = channel.getVideoPID() + pidString(channel);
			bandwidth = "" + channel.getBandwidth();
			frequency = "" + channel.getFrequency();
		}
		else
			pids = bandwidth = frequency = "";

		final boolean audioMuted = sp.getBoolean(KEY_MUTED, false);


		final String TAG = "SETTINGS";
		Log.i(TAG, "Overview:");
		Log.i(TAG, " pids: " + pids);
		Log.i(TAG, " fileInput: " + fileInput);
		Log.i(TAG, "  fileName: " + fileName);
		Log.i(TAG, " streamInput: " + !fileInput);
		Log.i(TAG, "  ip: " + ip);
		Log.i(TAG, "  port: " + port);
		Log.i(TAG, "  session ID: " + sessionID);
		Log.i(TAG, "  bandwidth: " + bandwidth);
		Log.i(TAG, "  frequency: " + frequency);
		Log.i(TAG, " audioMuted: " + audioMuted);


		// The position of each value in these arrays is what gives it its meaning. Reordering or
		// inserting entries changes which setting each value is read as.
		final boolean[] boolSettings = new boolean[]{fileInput, audioMuted};
		final String[] stringSettings = new String[]{pids, fileName, ip, port, sessionID, bandwidth, frequency};
		TiziJNI.updateSettings(boolSettings, stringSettings);
	}

	private final static String KEY_MUTED = "audio_muted";
	public static boolean isMuted(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_MUTED, false);
	}
	public static void setMuted(final Context context, final boolean muted)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_MUTED, muted);
		editor.commit();
	}
}
