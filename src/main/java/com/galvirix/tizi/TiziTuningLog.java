/*
 * Builds a binary tuning log from a channel scan, the scan location and device details, stores it
 * as a private app file and uploads saved logs to a server. encodeTuningLog must run before
 * writeTuningLogToFile, which writes out the byte list that encodeTuningLog leaves in
 * encodedTuningLog. sendSavedTuningLogs later picks up every .tlog file in the app's files
 * directory and posts each one in its own background task, deleting it once the server answers
 * 200. The append helpers write multi-byte fields big-endian, and strings go into a shared,
 * deduplicated string table that the log references by 16-bit index.
 */
package com.galvirix.tizi;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.Adler32;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class TiziTuningLog {
	private static final String TAG = TiziTuningLog.class.getSimpleName();
	private static final String kTuningLogFileExtension = ".tlog";
	private static final String kTuningLogServer = "https://www.vendor.example/tizitlog.php";
	private static final int TUNINGLOG_VERSION = 1;
	private static final int CHARACTER_CODE_LENGTH = 4;
	private static final int LANGUAGE_CODE_LENGTH = 3 ;

	/**
	 * Upper bounds checked by the append and replace helpers; a value below zero or above its
	 * bound appends nothing, which shifts every later field by that width.
	 */
	private static final int UINT16_MAX = 0x1 << 16;
	private static final long UINT32_MAX = 0x1L << 32;
	private static final int UINT8_MAX = 0x1 << 8;
	private static final double kDoubleAbsoluteTimeIntervalSince1970 = 978307200.0; // seconds from 1970-01-01 to 2001-01-01 (NSTimeInterval reference date)

	private boolean fullyScanned_;
	private List<EQTVDVBChannel> channels_;
	private Location location_;
	private double date_;
	private String scanMode_;

	private String tvDeviceType_;
	private String deviceType_;
	private String appVersion_;
	private String firmwareVersion_;
	private boolean device3GCapable_;
	private boolean isStandaloneTizi_;

	/**
	 * Created lazily by addToStringTable and kept across encodes; an entry's position in the list
	 * is the index written into the log.
	 */
	private ArrayList<String> stringTable_;
	/**
	 * Result of the last encodeTuningLog call, which writeTuningLogToFile writes out; it is null
	 * until the first encode.
	 */
	private ArrayList<Byte> encodedTuningLog;


	public TiziTuningLog(List<EQTVDVBChannel> channels, Location location, String scanMode, boolean fullyScanned) {
		channels_ = channels;
		location_ = location;
		scanMode_ = scanMode;
		fullyScanned_ = fullyScanned;
		// The milliseconds are divided as a long, so date_ holds whole seconds since 1970.
		date_ = System.currentTimeMillis()/1000;

		deviceType_ = "Android";
		appVersion_ = "1.0";
		firmwareVersion_ = "X.X";
		tvDeviceType_ = "Some Tizi Device";
	}

	private void append_uint8_hton(ArrayList<Byte> b, int i) {
		if (i <= UINT8_MAX && i >= 0) {
			b.add(new Byte((byte) (i & 0xff)));
		}
	}

	/**
	 * Big-endian: 258 (0x0102) appends 0x01 and then 0x02.
	 */
	private void append_uint16_hton(ArrayList<Byte> b, int i) {
		if ((i <= UINT16_MAX) && (i >= 0)) {
			b.add(new Byte((byte) ((i >> 8) & 0xff)));
			b.add(new Byte((byte) (i & 0xff)));
		}
	}

	private void append_uint32_hton(ArrayList<Byte> b, long i) {
		if ((i <= UINT32_MAX ) && (0 <= i)) {
			b.add(new Byte((byte) ((i >> 24) & 0xffL)));
			b.add(new Byte((byte) ((i >> 16) & 0xffL)));
			b.add(new Byte((byte) ((i >> 8) & 0xffL)));
			b.add(new Byte((byte) (i & 0xffL)));
		}
	}

	/**
	 * Overwrites two bytes that are already present, so index+1 must be below the list size or set
	 * throws IndexOutOfBoundsException.
	 */
	private void replace_uint16_hton(ArrayList<Byte> b, int index, long i) {
		if ((i <= UINT16_MAX ) && (0 <= i)) {
			b.set(index,new Byte((byte) ((i >> 8) & 0xffL)));
			b.set(index+1,new Byte((byte) (i & 0xffL)));
		}
	}

	private void replace_uint32_hton(ArrayList<Byte> b, int index, long i) {
		if ((i <= UINT32_MAX ) && (0 <= i)) {
			b.set(index,new Byte((byte) ((i >> 24) & 0xffL)));
			b.set(index+1,new Byte((byte) ((i >> 16) & 0xffL)));
			b.set(index+2,new Byte((byte) ((i >> 8) & 0xffL)));
			b.set(index+3,new Byte((byte) (i & 0xffL)));
		}
	}

	private void append_boolean(ArrayList<Byte> b, boolean n) {
		append_uint8_hton(b, n ? 0x01 : 0x00);
	}

	/**
	 * Writes the IEEE-754 bit pattern of d, most significant byte first, always eight bytes with
	 * no range check; for example, 1.0 becomes 3F F0 00 00 00 00 00 00.
	 */
	private void append_double_hton(ArrayList<Byte> b, double d) {
		long l = Double.doubleToRawLongBits(d);

		b.add(new Byte((byte) ((l >> 56) & 0xffL)));
		b.add(new Byte((byte) ((l >> 48) & 0xffL)));
		b.add(new Byte((byte) ((l >> 40) & 0xffL)));
		b.add(new Byte((byte) ((l >> 32) & 0xffL)));
		b.add(new Byte((byte) ((l >> 24) & 0xffL)));
		b.add(new Byte((byte) ((l >> 16) & 0xffL)));
		b.add(new Byte((byte) ((l >> 8) & 0xffL)));
		b.add(new Byte((byte) ((l >> 0) & 0xffL)));
	}

	private void append_string_index(ArrayList<Byte> b, int idx) {
		append_uint16_hton(b, idx);
	}

	/**
	 * The string must have exactly length chars or IllegalArgumentException is thrown; the first
	 * length bytes of its UTF-8 form are then copied.
	 */
	private void append_string(ArrayList<Byte> b, String s, int length) {
		if (s.length() != length) {
			throw new IllegalArgumentException("Codes are exactly "+length+" chars long! (was: "+s.length()+")");
		}
		try {
			byte[] cb = s.getBytes("UTF-8");
			for (int i=0;i<length;i++) {
				b.add(new Byte(cb[i]));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void append_char_code(ArrayList<Byte> b, String s) {
		append_string(b, s, CHARACTER_CODE_LENGTH);
	}

	private void append_lang_code(ArrayList<Byte> b, String s) {
		append_string(b, s, LANGUAGE_CODE_LENGTH);
	}



	/**
	 * Inner task that POSTs one file as the raw request body. The file is deleted only after a 200
	 * response, so a failed upload stays on disk for the next sendSavedTuningLogs call. It always
	 * returns null.
	 */
	public class AsyncTuningLogSender extends AsyncTask<File, Void, String> {
		private final String TAG = AsyncTuningLogSender.class.getSimpleName();
		private String server;
		private File tl;

		public AsyncTuningLogSender(String server) {
			this.server = server;
		}

		@Override
		protected String doInBackground(File... params) {
			// Only the first argument is sent; sendSavedTuningLogs passes exactly one file per
			// task.
			tl = params[0];

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(server);
			FileEntity reqEntity;

			Log.d(TAG, "Sending TuningLog " + tl + " in background");
			try {
				reqEntity = new FileEntity(tl,
						"binary/octet-stream");
				httppost.setEntity(reqEntity);
			    HttpResponse response = httpclient.execute(httppost);
			    int statusCode = response.getStatusLine().getStatusCode();
			    // Because && short-circuits, delete runs only on a 200 reply; the else-if catches
			    // non-200 replies, which leaves the last branch for a 200 with a successful
			    // delete.
			    if ((200 == statusCode) && (!tl.delete())) {
			    	Log.e(TAG, "Failed to delete tuninglog: " + tl.getPath());
			    } else if (200 != statusCode) {
			    	Log.e(TAG, "Failed to send tuninglog: " + response.getStatusLine().toString());
			    } else {
			    	Log.d(TAG, "Successfully sent tuninglog " + tl.toString());
			    }
			} catch (FileNotFoundException e) {
				// Each failure is only logged, and the file is kept for a later attempt.
				Log.e(TAG, "Failed to send tuninglog " + tl + " (FileNotFoundException): " + e.getMessage());
			} catch (HttpResponseException e) {
				Log.e(TAG, "Failed to send tuninglog " + tl + " (HttpResponseException): " + e.getStatusCode());
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Failed to send tuninglog " + tl + " (ClientProtocolException): " 
						+ e.getMessage() + String.valueOf(e.getCause()));
			} catch (IOException e) {
				Log.e(TAG, "Failed to send tuninglog " + tl + " (IOException): " + e.getMessage());
			}
			return null;
		}
	}
	
	/**
	 * Selects files by the .tlog suffix that writeTuningLogToFile gives each name.
	 */
	private class TuningLogFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(kTuningLogFileExtension);
		}
	}


	/**
	 * Returns the index of str, appending it first if it is absent, so equal strings share one
	 * index; for example, "Android", "Some Tizi Device", "X.X" and "1.0" get 0 to 3 on the first
	 * encode and the same indices on later encodes.
	 */
	private int addToStringTable(String str) {
		String s = "EMPTY";

		if (stringTable_ == null) {
			stringTable_ = new ArrayList<String>();
		}

		if (s != null) {
			s = str;
		}

		int idx = stringTable_.indexOf(s);

		if (-1 == idx) {

			stringTable_.add(s);
			idx = stringTable_.size() - 1;
		}
		return idx;
	}

	/**
	 * Concatenates each non-null entry's bytes followed by a 0 terminator, in table order; for
	 * example, "1.0" adds 31 2E 30 00.
	 */
	private ArrayList<Byte> encodeStringTable(ArrayList<String> stringTable) {
		//	0-terminated chars always ending in 0 to encode ""
		ArrayList<Byte> b = new ArrayList<Byte>();

		Iterator<String> it = stringTable.iterator();

		while (it.hasNext()) {
			String s = it.next();
			if (s != null) {
				append_string(b, s, s.length());
				append_uint8_hton(b, 0);
			}
		}

		return b;
	}

	/**
	 * Returns its bytes separately so that encodeTuningLog can place them after the string table
	 * and the channel count.
	 */
	private ArrayList<Byte> encodeChannels(List<EQTVDVBChannel> channels) {
		ArrayList<Byte> b = new ArrayList<Byte>();

		Iterator<EQTVDVBChannel> it = channels.iterator();

		EQTVDVBChannel channel;
		while (it.hasNext()) {


			channel = it.next();

			// Channel fields are read but not encoded yet.
			channel.getActiveAudioPID();
			channel.getAudioPIDs();
			channel.getBandwidth();

			channel.getEPGLookupKey();
			channel.getFrequency();
			channel.getName();
			channel.getPCRPID();
			channel.getVideoPID();
		}


		// Must be exactly three chars, or append_string throws IllegalArgumentException.
		append_lang_code(b, "USA");
		return b;
	}

	/**
	 * Rebuilds encodedTuningLog from scratch and always returns true.
	 */
	public boolean encodeTuningLog() {

		encodedTuningLog = new ArrayList<Byte>();
		// The header holds the version at offset 0, the total length at 2 and the Adler-32
		// checksum at 4, followed by the date at 8; the two zero placeholders are overwritten at
		// the end.
		append_uint16_hton(encodedTuningLog, TUNINGLOG_VERSION);
		append_uint16_hton(encodedTuningLog, 0); // length, filled in below

		append_uint32_hton(encodedTuningLog, 0); // checksum, filled in below
		append_double_hton(encodedTuningLog, date_);
		// Five doubles are written either way, so offsets 16 to 55 always hold location data or
		// zeros and later fields keep fixed positions.
		if (null != location_) {
			append_double_hton(encodedTuningLog, location_.getLatitude());
			append_double_hton(encodedTuningLog, location_.getLongitude());
			append_double_hton(encodedTuningLog, location_.getAccuracy() );
			append_double_hton(encodedTuningLog, location_.getAccuracy() );
			// getTime is in milliseconds since 1970; dividing by 1000 as a long drops the
			// fraction, and subtracting the constant gives seconds since 2001.
			append_double_hton(encodedTuningLog, location_.getTime() / 1000 - kDoubleAbsoluteTimeIntervalSince1970);
		} else {
			append_double_hton(encodedTuningLog, 0);
			append_double_hton(encodedTuningLog, 0);
			append_double_hton(encodedTuningLog, 0);
			append_double_hton(encodedTuningLog, 0);
			append_double_hton(encodedTuningLog, 0);
		}

		// Each string field becomes a two-byte table index; the table itself is encoded only after
		// all four strings have been added.
		append_string_index(encodedTuningLog, addToStringTable(deviceType_));
		append_boolean(encodedTuningLog, device3GCapable_);

		append_string_index(encodedTuningLog, addToStringTable(tvDeviceType_));
		append_boolean(encodedTuningLog, isStandaloneTizi_);
		append_string_index(encodedTuningLog, addToStringTable(firmwareVersion_));
		append_string_index(encodedTuningLog, addToStringTable(appVersion_));
		// scanMode_ must be exactly four chars, or append_string throws.
		append_char_code(encodedTuningLog, scanMode_);

		append_boolean(encodedTuningLog, fullyScanned_);

		ArrayList<Byte> encodedChannels;
		encodedChannels = encodeChannels(channels_);

		ArrayList<Byte> encodedStringTable;
		encodedStringTable = encodeStringTable(stringTable_);
		// Writes the byte size of the string table block and then its entry count, both ahead of
		// the block itself.
		append_uint16_hton(encodedTuningLog, encodedStringTable.size());
		append_uint16_hton(encodedTuningLog, stringTable_.size());

		encodedTuningLog.addAll(encodedStringTable);

		append_uint16_hton(encodedTuningLog, channels_.size());

		encodedTuningLog.addAll(encodedChannels);

		// Writes the total length in bytes, including the header, at offset 2; this must happen
		// before the checksum so the checksum covers it.
		replace_uint16_hton(encodedTuningLog, 2, encodedTuningLog.size());

		// Copy into a byte array for the checksum
		byte[] b = new byte[encodedTuningLog.size()];
		for (int i=0;i<encodedTuningLog.size();i++) {
			b[i] = encodedTuningLog.get(i).byteValue();
		}

		// Adler-32 is computed over the whole log while the checksum field at offset 4 still holds
		// zeros, so those four bytes must be zeroed again to verify it.
		Adler32 adl32 = new Adler32();

		adl32.update(b);

		long crc = adl32.getValue();

		replace_uint32_hton(encodedTuningLog, 4, crc);

		return true;
	}

	/**
	 * Writes the last encoded log to a new, randomly named .tlog file in the app-private files
	 * directory, which is the directory sendSavedTuningLogs scans. encodeTuningLog must have run
	 * first. Returns false if opening or writing fails.
	 */
	public boolean writeTuningLogToFile(Context c){
		String filename = UUID.randomUUID().toString()+kTuningLogFileExtension;

		try (FileOutputStream fos = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
			Iterator<Byte> i = encodedTuningLog.iterator();
			while (i.hasNext()) {
				// Each Byte is unboxed, and write keeps its low eight bits.
				fos.write((byte)i.next());
			}
			return true;
		} catch (FileNotFoundException ex) {
			System.out.println("FileNotFoundException : " + ex);
		} catch (IOException ioe) {
			System.out.println("IOException : " + ioe);
		}

		return false;
	}

	/**
	 * Returns true once the uploads are started, not when they finish; upload results appear only
	 * in the log output.
	 */
	public boolean sendSavedTuningLogs(Context c) {
		boolean success=true;

		File dir = c.getFilesDir();
		if (!dir.isDirectory()) {
			Log.e(TAG, "Could not open tuninglog directory " + dir.getPath());
			success = false;
		}
		else {
			File[] tlFiles = dir.listFiles(new TuningLogFileFilter());
			for (File tl : tlFiles) {
				// AsyncTask requires execute to be called on the main thread.
				new AsyncTuningLogSender(kTuningLogServer).execute(tl);
			}
		}

		return success;
	}
}
