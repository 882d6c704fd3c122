/*
 * Shows a splash screen and then either opens the main activity right away or first runs a channel
 * scan. onCreate decides whether to scan and, after a delay, calls doMainTask, which either calls
 * proceed or starts a ScanTask. The ScanTask shows a progress dialog and starts device browsing.
 * Its background thread then waits on a lock condition until a device is active, the simulator
 * preference is set, or the user cancels, and only then runs the native scan. During the scan,
 * update and setChannelList are the activity's public entry points for progress and results.
 * Results are sorted by an ordering asset and handed to TVController.
 */
package com.galvirix.tizi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SplashScreenActivity extends FragmentActivity {

    /**
     * Delay in milliseconds before doMainTask runs. Callers can override it with an int extra
     * under the DISPLAY_LENGTH key, so they must use the constant rather than retyping the key
     * string.
     */
    private static final int DEFAULT_DISPLAY_LENGTH = 1000;
    public static final String DISPLAY_LENGTH = "display_lenght";

    private static final boolean DEFAULT_FORCE_SCAN = false;
    public static final String FORCE_SCAN = "force_scan";

    static final int DIALOG_PROGRESS = 0;

    private static final String TAG = "Splash/Scan Activity";

    /**
     * While true, setChannelList ignores scan results entirely.
     */
    private boolean mExited = false;

    /**
     * Set once in onCreate and read later by doMainTask after the splash delay.
     */
    private boolean mWillScan = false;

    /**
     * Runs one scan. The UI-thread setup in onPreExecute creates the dialog and starts device
     * browsing. doInBackground blocks until a device can be used, then scans. The device manager's
     * listener and delegate callbacks wake that wait or re-open the device chooser.
     */
    private class ScanTask extends AsyncTask<Void, Void, Void>
            implements TiziDeviceManager.ListenerInterface,
            TiziDeviceManager.DelegateInterface {

        ProgressDialog pd_;
        TiziDeviceManager deviceManager_;
        /**
         * Guarded by lock_. It is set by the dialog's cancel listener and checked by the waiting
         * loop in doInBackground.
         */
        boolean isCancelled_;
        ReentrantLock lock_;
        Condition waitForDevice_;

        /**
         * Called through SplashScreenActivity.update. It posts to the UI thread because the dialog
         * may only be touched there. The message changes only once at least one channel is found;
         * with zero found, the previous text stays.
         */
        public void updateChannelProgress(final int count,
                                               final int outOf,
                                               final int channelsFound) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd_.setProgress(count);
                    pd_.setMax(outOf);
                    if (channelsFound > 0) {
                        pd_.setMessage(getResources().getQuantityString
                                (R.plurals.found_n_channels_so_far,
                                        channelsFound, channelsFound));
                    }
                }
            });
        }

        /**
         * Goes through the dialog so that its cancel listener stops the native scan and wakes the
         * waiting thread. It does nothing if onPreExecute has not yet created the dialog.
         */
        public void cancel() {
            if (pd_ != null) {
                pd_.cancel();
            }
        }

        @Override
        protected void onPreExecute() {
            isCancelled_ = false;

            pd_ = new ProgressDialog(SplashScreenActivity.this);
            pd_.setCancelable(true);
            // Stops the scanner, then sets the flag and signals under the lock. This ensures a
            // thread blocked in awaitUninterruptibly wakes up and sees the cancellation.
            pd_.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i(TAG, "Cancel!");
                    TiziJNI.stopScanning();

                    lock_.lock();
                    isCancelled_ = true;
                    waitForDevice_.signal();
                    lock_.unlock();
                }
            });

            // The button calls cancel rather than dismiss, so it reaches the same cancel listener
            // as the back key.
            pd_.setButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pd_.cancel();
                }
            });

            pd_.setTitle(R.string.channel_scanning);
            pd_.setMessage(getString(R.string.looking_for_tizi_long));
            pd_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd_.show();

            // Created after show() but still on the UI thread, so the cancel listener cannot run
            // before the lock exists. Creating the lock before startBrowsing also lets
            // onDeviceActivated signal safely.
            lock_ = new ReentrantLock();
            waitForDevice_ = lock_.newCondition();

            deviceManager_ = TiziDeviceManager.getInstance();
            deviceManager_.setup(SplashScreenActivity.this, this);
            deviceManager_.addListener(this);
            deviceManager_.startBrowsing();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            TiziDevice device = null;
            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this);

            // The loop re-checks after every wake-up, including spurious ones. It exits when an
            // active device appears, the simulator preference is true (device may then be null),
            // or the task is cancelled.
            lock_.lock();
            try {
                // Wait for a device to be activated
                while (!isCancelled_) {
                    device = deviceManager_.getActiveDevice();
                    if (device == null && !sp.getBoolean("use_simulator_device", false)) {
                        waitForDevice_.awaitUninterruptibly();
                    } else {
                        break;
                    }
                }
            } finally {
                lock_.unlock();
            }

            // If cancelled, no scan runs, but onPostExecute still proceeds to the main activity.
            if (!isCancelled_) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd_.setMessage(getString(R.string.scan_in_progress));
                    }
                });

                // Playback properties and the UI object are registered before startScanning.
                // startScanning runs on this background thread, and the task completes only after
                // it returns.
                SettingsController.passPlaybackPropertiesToNative(SplashScreenActivity.this, device, null);
                TiziJNI.setUIObject(SplashScreenActivity.this);

                Log.i(TAG, "Before scanning");
                TiziJNI.startScanning();
                Log.i(TAG, "After scanning");
            }
            return null;
        }

        /**
         * Runs after a finished or cancelled scan. It unregisters the listener and tears down the
         * manager, dismisses the dialog if it is still up, and always opens the main activity.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            deviceManager_.removeListener(this);
            deviceManager_.setdown(SplashScreenActivity.this);

            if (pd_.isShowing()) {
                pd_.dismiss();
            }

            proceed();
        }

        /**
         * Delegate callback that lists the known devices sorted by name, ignoring case. A
         * selection asks the manager to activate the device, and the outcome arrives in
         * onDeviceActivated or onDeviceActivationFailed.
         */
        @Override
        public void showDeviceChooser() {
            // Put up device chooser
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            final ArrayList<TiziDevice> devices = new ArrayList<TiziDevice>(deviceManager_.getKnownDevices());
            Collections.sort(devices, new Comparator<TiziDevice>() {
                @Override
                public int compare(TiziDevice lhs, TiziDevice rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
            DeviceChooserDialogFragment fragment =
                    DeviceChooserDialogFragment.newInstance(devices, new DeviceChooserDialogFragment.ListenerInterface() {
                        @Override
                        public void onDeviceSelected(TiziDevice device) {
                            deviceManager_.tryToActivateDevice(device);
                        }

                        @Override
                        public void onDeviceSelectionCancelled() {
                            // If no device has been activated within two seconds, bring up the device chooser again
                            Handler handler = new Handler();
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    if (deviceManager_.getActiveDevice() == null) {
                                        deviceManager_.chooseDevice(true);
                                    }
                                }
                            };
                            handler.postDelayed(task, 2000);
                        }
                    });

            fragment.show(ft, null);
        }

        @Override
        public void onDeviceAdded(TiziDevice device) {
        }

        @Override
        public void onDeviceRemoved(TiziDevice device) {
        }

        /**
         * Wakes the background thread, which reads getActiveDevice again rather than using this
         * argument.
         */
        @Override
        public void onDeviceActivated(TiziDevice device) {
            lock_.lock();
            waitForDevice_.signal();
            lock_.unlock();
        }

        @Override
        public void onDeviceActivationFailed(TiziDevice device) {
            // If device activation has failed, bring up the device
            // chooser again after a short delay
            Handler handler = new Handler();
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Retrying to activate a device.");
                    if (deviceManager_.getActiveDevice() == null) {
                        deviceManager_.chooseDevice(true);
                    }
                }
            };
            handler.postDelayed(task, 2000);
        }

        @Override
        public void onDeviceDeactivated(TiziDevice device) {
        }

        @Override
        public void onDeviceManagerChangedState(TiziDeviceManager.State prevState,
                                                TiziDeviceManager.State currState) {
            Log.d(TAG, "Device manager changed state from " + prevState + " to " + currState);
            // Once the manager is ready, with or without browsing, the user is offered a device
            // choice after 2000 ms if none is active yet.
            if (currState == TiziDeviceManager.State.READY_AND_BROWSING
                    || currState == TiziDeviceManager.State.READY_WITHOUT_BROWSING) {
                Handler handler = new Handler();
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (deviceManager_.getActiveDevice() == null) {
                            deviceManager_.chooseDevice(true);
                        }
                    }
                };
                handler.postDelayed(task, 2000);
            }
        }

    }

    /**
     * Stays null unless doMainTask chose to scan; update dereferences it without a check.
     */
    private ScanTask mTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TVController tvController = TVController.getInstance();
        tvController.initialize(this);

        setContentView(R.layout.splash);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int displayLength =
            getIntent().getIntExtra(DISPLAY_LENGTH, DEFAULT_DISPLAY_LENGTH);
        boolean forceScan = getIntent().getBooleanExtra(FORCE_SCAN,
                                                        DEFAULT_FORCE_SCAN);

        // An empty channel list forces a scan. With, for example, 12 stored channels and no
        // FORCE_SCAN extra, the scan is skipped.
        mWillScan = tvController.getChannelList().size() == 0 || forceScan;

        Log.i(TAG, "[Will scan: " + mWillScan +
                "] [Display length: " + displayLength + "]");

        Runnable doMainTask = new Runnable() {
            @Override
            public void run() {
                doMainTask();
            }
        };

        Handler shortWaitTask = new Handler();
        // The Handler belongs to the main looper, so doMainTask runs on the UI thread after
        // displayLength ms, for example 1000.
        shortWaitTask.postDelayed(doMainTask, displayLength);
    }


    @Override
    protected void onPause() {
        super.onPause();

        Log.i(TAG, "Pause");

        // Cancelling stops the scan and wakes the waiting thread. onPostExecute then still runs
        // and starts the main activity.
        if (mTask != null) {
            mTask.cancel();
        }
    }


    protected void doMainTask() {
        if (mWillScan) {
            SettingsController.passPlaybackPropertiesToNative(SplashScreenActivity.this,
                    TiziDeviceManager.getInstance().getActiveDevice(), null);
            mTask = new ScanTask();
            mTask.execute();
        }
        else {
            proceed();
        }
    }

    /**
     * Reads the ordering plist as flat XML. Each key element's text becomes the pending key, and
     * the next integer element's text is stored under it; for example, a key "abc" followed by
     * integer 3 gives "abc"→3. IO and parse errors are swallowed, so whatever was read so far,
     * possibly nothing, is returned.
     */
    private Map<String, Integer> loadChannelOrderDict() {
        Map<String, Integer> channelsOrder = new HashMap<String, Integer>();

        String key = null;
        try (InputStream plistStream = this.getAssets().open("ChannelOrdering.plist")) {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(plistStream, "UTF-8");
            for (int eventType = parser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // Keys are stored exactly as written. sortChannelList looks them up with
                        // lowercased names, so only lowercase keys can match.
                        if (tag.equalsIgnoreCase("key")) {
                            key = parser.nextText();
                        } else if (tag.equalsIgnoreCase("integer")) {
                            channelsOrder.put(key, Integer.valueOf(parser.nextText()));
                        }
                        break;
                }
            }
        } catch (IOException e) {
        } catch (XmlPullParserException e) {
        }
        return channelsOrder;
    }

    /**
     * Tries ever shorter prefixes of the lowercased key, from its full length down to 2
     * characters. It returns the first value in list order whose start equals that prefix. For
     * example, with key "zdf neo" and values ["zdf", "zdf neo hd"], length 7 already matches "zdf
     * neo hd". Keys shorter than 2 characters give null. The returned value is lowercased.
     */
    private String bestSubstringMatch(String key, List<String> values) {
        key = key.toLowerCase();
        for (int comparisonLength = key.length();
             comparisonLength >= 2;
             comparisonLength--) {
            for (String value : values) {
                value = value.toLowerCase();
                if (value.regionMatches(0, key, 0, comparisonLength)) {
                    return value;
                }
            }
        }
        return null;
    }

    private void sortChannelList(final EQTVDVBChannel[] channels) {
        final boolean isGermany = Locale.getDefault().getISO3Country().equals("DEU");
        boolean allowSubstringMatch = true;

        // When the asset is missing or empty, the array is left in its original order.
        final Map<String, Integer> channelsOrder = loadChannelOrderDict();

        if (channelsOrder.size() != 0) {
            final List<String> allChannelNames =
                    new ArrayList<String>(channelsOrder.keySet());
            // Sorting makes substring matching deterministic: among equal-length prefix matches,
            // the alphabetically first name wins.
            Collections.sort(allChannelNames);

            final Map<EQTVDVBChannel, Integer> channelIndices =
                    new HashMap<EQTVDVBChannel, Integer>();

            // Unmatched channels get 10000, 10001 and so on in input order. They keep their
            // relative order and sort after any listed index below 10000.
            int fallbackIdx = 10000;
            for (EQTVDVBChannel c: channels) {
                String channelName = c.getName();
                channelName = channelName.toLowerCase();
                Integer vindex = channelsOrder.get(channelName);
                if (vindex != null) {
                    Log.d(TAG, "Found direct match for " + channelName + " (= " + vindex + ")");
                }
                if (vindex == null && allowSubstringMatch) {
                    channelName = bestSubstringMatch(channelName, allChannelNames);
                    if (channelName != null) {
                        Log.d(TAG, "Found channel by substring match: " + channelName +
                                " (" + c.getName() + ")");
                        // This can still be null when the lowercased match is not itself a key,
                        // and the fallback below then applies.
                        vindex = channelsOrder.get(channelName);
                    }
                }
                if (vindex == null) {
                    Log.d(TAG, "Channel not found: " + c.getName());
                    vindex = fallbackIdx++;
                }
                channelIndices.put(c, vindex);
            }

            // Sorts in place in ascending order of the indices assigned above, so the caller's
            // array is reordered.
            Arrays.sort(channels, new Comparator<EQTVDVBChannel>() {
                @Override
                public int compare(EQTVDVBChannel lhs, EQTVDVBChannel rhs) {
                    return channelIndices.get(lhs) - channelIndices.get(rhs);
                }
            });
        }
    }

    /**
     * Receives the scan results. It sorts them in place and posts a toast with the count to the UI
     * thread. The list is replaced in TVController only when at least one channel was found, so an
     * empty scan keeps the existing list.
     */
    public void setChannelList(EQTVDVBChannel[] channels) {
        if (!mExited) {
            Log.i(TAG, "Channel scan yielded " + channels.length + " channels.");

            sortChannelList(channels);

            final int channelCount = channels.length;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String toastText =
                            getResources().getQuantityString(R.plurals.found_n_channels,
                                    channelCount, channelCount);
                    Toast.makeText(SplashScreenActivity.this, toastText,
                            Toast.LENGTH_SHORT).show();
                }
            });

            if (channels.length > 0) {
                TVController.getInstance().setChannelList(SplashScreenActivity.this,
                        Arrays.asList(channels));
            }
        }
    }


    /**
     * Forwards scan progress to the running task; it is valid only after doMainTask has created
     * mTask.
     */
    public void update(int count, int outOf, int channelsFound) {
        mTask.updateChannelProgress(count, outOf, channelsFound);
    }


    /**
     * Starts the main activity without finishing this one.
     */
    private void proceed() {
        Intent intent = new Intent(this, TiziMainActivity.class);
        startActivity(intent);
    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
