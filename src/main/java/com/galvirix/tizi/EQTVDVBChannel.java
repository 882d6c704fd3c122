package com.galvirix.tizi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class which represents a DVB channel.
 *
 */
public class EQTVDVBChannel
{
	/**
	 * -1 is outside the 13-bit MPEG PID range 0..8191, so it cannot collide with a real PID.
	 */
	public static final int NoPID = -1;

	private static final String kSeparator1_0 = "#&";
	private static final String kTagName = "name";
	private static final String kTagVideoPID = "videoPID";
	private static final String kTagPCRPID = "pcrPID";
	private static final String kTagAudioPIDs = "audioPIDs";
	private static final String kTagFrequency = "frequency";
	private static final String kTagBandwidth = "bandwidth";
    private static final String kTagEPGLookupKey = "epgLookupKey";

	private String name_;
	private int videoPID_;
	private int pcrPID_;
	private int[] audioPIDs_;
	private int activeAudioPID_ = NoPID;
	private int frequency_;
	private int bandwidth_;
	private long epgLookupKey_;

	private void setName(char[] name)
	{
		try
		{
			name_ = new String(name);
		}
		catch(Exception e)
		{
			/* Ignore exceptions */
		}
	}

	/**
	 * Returns the channel's name.
	 *
	 * @return The channel's name.
	 */
	public String getName()
	{
		return name_;
	}

	/**
	 * Returns the MPEG pid of the video stream.
	 *
	 * @return The MPEG pid of the video stream.
	 */
	public int getVideoPID()
	{
		return videoPID_;
	}

	/**
	 * Returns the MPEG pid of the PCR (program clock reference) stream.
	 *
	 * @return The MPEG pid of the PCR stream.
	 */
	public int getPCRPID()
	{
		return pcrPID_;
	}

	/**
	 * Returns a list of MPEG pids of the audio stream. If this list contains
	 * more than one element, the "active audio PID" must be selected.
	 *
	 * @return The MPEG pids of the audio stream.
	 */
	public int[] getAudioPIDs()
	{
		return audioPIDs_;
	}

	/**
	 * Returns the MPEG pid of the active audio stream, or
	 * {@link #NoPID}.
	 *
	 * If no audio PID has been selected yet, the first one of
	 * <code>getAudioPIDs()</code> becomes the active one.
	 *
	 * @return The MPEG pid of the active audio stream, or {@link #NoPID}.
	 */
	public int getActiveAudioPID()
	{
		// With an empty list the result stays NoPID. The first call with a non-empty list fixes
		// the choice to element 0.
		if (activeAudioPID_ == NoPID && audioPIDs_.length > 0)
		{
			activeAudioPID_ = audioPIDs_[0];
		}
		return activeAudioPID_;
	}

	/**
	 * Sets the active audio PID.
	 *
	 * @param newActiveAudioPID The new "active audio PID".
	 */
	public void setActiveAudioPID(int newActiveAudioPID)
	{
		// Check if this pid is contained within our list.
		if (Utils.asList(audioPIDs_).contains(newActiveAudioPID))
		{
			// A PID not in the list is ignored and the previous choice stays.
			activeAudioPID_ = newActiveAudioPID;
		}
	}

	/**
	 * Returns the frequency of this channel.
	 *
	 * @return The frequency.
	 */
	public int getFrequency()
	{
		return frequency_;
	}

	/**
	 * Returns the bandwidth of this channel.
	 *
	 * @return The bandwidth.
	 */
	public int getBandwidth()
	{
		return bandwidth_;
	}

	/**
	 * Returns the key under which the EPG data for this channel can be found
	 * inside the local EPG database.
	 *
	 * @return The key for the local EPG database, or <code>0</code> if none
	 *         was stored for this channel.
	 */
	public long getEPGLookupKey()
	{
		return epgLookupKey_;
	}

	/**
	 * Returns null if encoding fails. The keys must match those read by deserialize().
	 */
	public JSONObject serialize()
	{
		JSONObject encoded = null;

		try
		{
			encoded = new JSONObject();
			encoded.put(kTagName, name_);
			encoded.put(kTagVideoPID, videoPID_);
			encoded.put(kTagPCRPID, pcrPID_);

			JSONArray audioPIDs = new JSONArray();
			for (int index = 0; index < audioPIDs_.length; ++index)
			{
				audioPIDs.put(audioPIDs_[index]);
			}
			encoded.put(kTagAudioPIDs, audioPIDs);
			encoded.put(kTagFrequency, frequency_);
			encoded.put(kTagBandwidth, bandwidth_);
            encoded.put(kTagEPGLookupKey, epgLookupKey_);

		}
		catch (Exception e)
		{
			Log.e("EQTVDVBChannel",
			      "Exception while serializing channel \""+name_+"\": "+e);
			encoded = null;
		}

		return encoded;
	}

	/**
	 * Fields are assigned one by one, so a failure part-way leaves the earlier ones overwritten
	 * while returning false.
	 */
	public boolean deserialize(String from)
	{
		boolean succeeded = true;

		try
		{
			JSONObject decoded = new JSONObject(from);
			this.name_       = decoded.getString(kTagName);
			this.videoPID_   = decoded.getInt(kTagVideoPID);
			this.pcrPID_     = decoded.getInt(kTagPCRPID);
			JSONArray audio = decoded.getJSONArray(kTagAudioPIDs);
			this.audioPIDs_  = new int[audio.length()];
			for (int i = 0; i < audio.length(); ++i)
			{
				audioPIDs_[i] = audio.getInt(i);
			}
			this.frequency_  = decoded.getInt(kTagFrequency);
			this.bandwidth_  = decoded.getInt(kTagBandwidth);
            // Optional so that data saved without this key still loads, with 0 meaning no EPG key.
            this.epgLookupKey_ = decoded.optLong(kTagEPGLookupKey, 0);
		}
		catch (Exception e)
		{
			Log.e("EQTVDVBChannel",
			      "Exception while deserializing \""+from+"\": "+e);
			succeeded = false;
		}

		return succeeded;
	}

	/**
	 * Parses the old "#&"-separated format with exactly seven fields: 0 is ignored, then
	 * bandwidth, frequency, PCR PID, video PID, audio PID and name, e.g.
	 * "0#&8#&562000#&101#&101#&102#&News". String.split drops trailing empty fields, so an empty
	 * name yields six fields and returns false. A non-numeric field throws NumberFormatException
	 * to the caller instead of returning false.
	 */
	public boolean deserializeOldFormat1_0(String from)
	{
		boolean succeeded = false;

		String[] fields = from.split(kSeparator1_0);
		if (fields.length == 7)
		{
			this.bandwidth_ = Integer.parseInt(fields[1]);
			this.frequency_ = Integer.parseInt(fields[2]);
			this.pcrPID_    = Integer.parseInt(fields[3]);
			this.videoPID_  = Integer.parseInt(fields[4]);

			/* 5: audio PID */
			if (fields[5].length() == 0 ||
			    fields[5].equals("-1"))
			{
				this.audioPIDs_ = new int[0];
			}
			else
			{
				this.audioPIDs_ = new int[1];
				this.audioPIDs_[0] = Integer.parseInt(fields[5]);
			}

			this.name_ = fields[6];

			succeeded = true;
		}

		return succeeded;
	}
}
