/*
 * Main screen of the app. onCreate initializes the TV and EPG controllers, inflates the layout
 * and, if a tappable view exists, sets up tap and swipe gestures for the drawer and channel
 * changes. The activity registers as listener and delegate of the shared device manager and starts
 * browsing. It releases these in onDestroy in the reverse direction. The device-manager callbacks
 * restore the saved channel when a device activates. They also schedule a device choice two
 * seconds after the manager becomes ready or an activation fails.
 */
package com.galvirix.tizi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TiziMainActivity extends FragmentActivity implements TiziDeviceManager.ListenerInterface, TiziDeviceManager.DelegateInterface
{
	/**
	 * Dialog ID handled by onCreateDialog for the 1.0 channel-list migration prompt.
	 */
	private static final int kMigrationDialogID = 1;
	
  private static final String TAG = "tizi java";

  /**
   * Static, so the manager reference outlives a single activity instance, for example across
   * recreation.
   */
  private static TiziDeviceManager deviceManager_;

  private GestureDetector gestureDetector;

  /**
   * Set when the dialog is built, so later onResume calls in this instance do not show it again.
   */
  private boolean hasShown1_0MigrationDialog_;
  
  @Override
  protected void onCreate(Bundle savedInstance)
  {
    Log.d(TAG, "On create");

    super.onCreate(savedInstance);

    TVController.getInstance().initialize(this);
    EPGController.getInstance();
     
    // The hardware volume keys adjust the music stream that playback uses.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.tizi_main);
    FragmentManager fragmentManager = getSupportFragmentManager();
    AssetLoader.loadAssets(this);
    
    // Gestures are only detected when the layout has a tappable view; otherwise onTouchEvent falls
    // straight through.
    View tappable = this.findViewById(R.id.tappable);
    if (tappable != null) {
    	this.gestureDetector = new GestureDetector(this,new GestureDetector.SimpleOnGestureListener() {
    		private static final int SWIPE_MIN_DISTANCE = 120;
    		private static final int SWIPE_MAX_OFF_PATH = 250;
    		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    		@Override
    		public boolean onSingleTapUp(MotionEvent e) {
    			SlidingDrawer drawer = (SlidingDrawer) TiziMainActivity.this.findViewById(R.id.slidingDrawer);
    			drawer.animateToggle();
    			return true;
    		}

    		@Override
    		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    			// A fling that drifts more than 250 px vertically is not treated as a horizontal
    			// swipe.
    			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) 
    				return false;

    			// right to left swipe
    			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    				// Example: the finger moves from x=400 to x=200 with 50 px of vertical drift
    				// at -800 px/s. The distance is 200 > 120 and the speed is 800 > 200, so the
    				// previous channel is selected.
    				TVController.getInstance().selectPreviousChannel(TiziMainActivity.this);
    			} 

    			// left to right swipe
    			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    				TVController.getInstance().selectNextChannel(TiziMainActivity.this);
    			}

    			return true;
    		}
    	});
    }
    VideoPlaybackFragment videoFragment = (VideoPlaybackFragment) fragmentManager.findFragmentByTag("video");
    if (videoFragment != null)
      Log.d(TAG, "video fragment is okay");
    
    if (deviceManager_ == null)
      deviceManager_ = TiziDeviceManager.getInstance();
    
    // The active device is read before registering. If one exists, the activation handling is run
    // directly for it.
    TiziDevice activeDevice = deviceManager_.getActiveDevice();
    deviceManager_.setup(this, this);
    deviceManager_.addListener(this);

    deviceManager_.startBrowsing();

    if(activeDevice != null)
      onDeviceActivated(activeDevice);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    
    // This prompts the user to rescan after a channel list was migrated from 1.0.
    if (TVController.getInstance().hasMigratedFrom1_0ChannelList() && hasShown1_0MigrationDialog_ == false)
    	this.showDialog(kMigrationDialogID);
  }

  @Override
  protected void onStop()
  {
    // Device settings are saved every time the activity stops, not only when it is destroyed.
    if(deviceManager_ != null)
      deviceManager_.saveSettings(this);
    super.onStop();
  }
  
  @Override
  protected void onDestroy()
  {
    Log.d(TAG, "On destroy");
    if(deviceManager_ != null)
    {
      deviceManager_.removeListener(this);
      deviceManager_.stopBrowsing();
      // Undoes the setup, listener and browsing that onCreate started on the shared manager.
      deviceManager_.setdown(this);
    }
    super.onDestroy();
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) 
  {
	// The gesture detector sees each event first; the default handling runs only when the detector
	// does not consume it.
	if (this.gestureDetector != null)
		return this.gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	else
		return super.onTouchEvent(event);
  } 
  
  @Override 
  protected Dialog onCreateDialog(int id) 
  { 
  	Dialog dialog = null; 
  	if (id == kMigrationDialogID)
		{ 
  		hasShown1_0MigrationDialog_ = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.migration_scan_1_0_message); 
			builder.setNegativeButton(R.string.migration_scan_1_0_negative, null); 
			builder.setPositiveButton(R.string.migration_scan_1_0_positive, new DialogInterface.OnClickListener()
			{ 
				public void onClick(DialogInterface dialog, int which)
				{ 
					Intent scanIntent = new Intent(TiziMainActivity.this, SplashScreenActivity.class);
					// A display length of 0 together with FORCE_SCAN opens the splash screen
					// straight into a channel scan.
					scanIntent.putExtra(SplashScreenActivity.DISPLAY_LENGTH, 0);
					scanIntent.putExtra(SplashScreenActivity.FORCE_SCAN, true);
					startActivity(scanIntent);
				}
			}); 
			dialog = builder.create();
		}

  	return dialog; 
  }


  // TiziDeviceManager interface implementation.
  public void showDeviceChooser()
  {
    // Push the dialog.
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    // Sort the known devices.
    ArrayList<TiziDevice> devices = new ArrayList<TiziDevice>(deviceManager_.getKnownDevices());
    // The manager's collection is copied into a list and sorted by name, ignoring case, so the
    // chooser shows an alphabetical list.
    Collections.sort(devices, new Comparator<TiziDevice>()
    {
      public int compare(TiziDevice lhs, TiziDevice rhs)
      {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
      }
    });
    
    // Show a dialog where we as listener will be notified about the users choice.
    DeviceChooserDialogFragment dialog = DeviceChooserDialogFragment.newInstance(devices,
    	new DeviceChooserDialogFragment.ListenerInterface()
      {
        public void onDeviceSelected(TiziDevice device)
        {
          // The choice only requests activation; success or failure comes back through
          // onDeviceActivated or onDeviceActivationFailed.
          deviceManager_.tryToActivateDevice(device);
        }
        
        public void onDeviceSelectionCancelled()
        {
        }
      }
    );
    dialog.show(fragmentTransaction, null);
  }

  // TiziDeviceManager interface implementation.
  public void onDeviceAdded(TiziDevice device)
  {
  }

  // TiziDeviceManager interface implementation.
  public void onDeviceRemoved(TiziDevice device)
  {
  }

  // TiziDeviceManager interface implementation.
  public void onDeviceActivated(TiziDevice device)
  {	
  	// The saved channel index is applied only when the channel list fragment is present.
  	int currentChannelIndex = SettingsController.getCurrentChannelIndex(this);
	 Log.d(TAG, "Channel: " + currentChannelIndex);
	  ChannelListFragment channelListFragment = (ChannelListFragment)getSupportFragmentManager().findFragmentByTag("channelList");
	  if (channelListFragment != null)
	  	TVController.getInstance().setCurrentChannelIndex(this, currentChannelIndex);
  }

  // TiziDeviceManager interface implementation.
  public void onDeviceActivationFailed(TiziDevice device)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // No retry is scheduled when the simulator device preference is on.
    if(preferences.getBoolean("use_simulator_device", false) == false)
    {
      // Try re-activating the device in 2 seconds.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          Log.d(TAG, "Retrying to activate a device.");
          // The check runs when the delay ends, because a device may have become active during the
          // two seconds.
          if(deviceManager_.getActiveDevice() == null)
            deviceManager_.chooseDevice(true);
        }
      }, 2000);
    }
  }

  // TiziDeviceManager interface implementation.
  public void onDeviceDeactivated(TiziDevice device)
  {
  }

  // TiziDeviceManager interface implementation.
  public void onDeviceManagerChangedState(TiziDeviceManager.State oldState, TiziDeviceManager.State newState)
  {
    Log.d(TAG, "Device manager changed state from " + oldState +" to " + newState);

    // Once ready, try to choose a device after a 2 second delay if none is active.
    if(newState == TiziDeviceManager.State.READY_AND_BROWSING || newState == TiziDeviceManager.State.READY_WITHOUT_BROWSING)
    {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          if(deviceManager_.getActiveDevice() == null)
            deviceManager_.chooseDevice(true);
        }
      }, 2000);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.main_menu, menu);
      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
  	
      if(item.getItemId() == R.id.settings_item)
      {
      	Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
        startActivity(preferencesIntent);
        result = true;
      }
      // Returns false for every item other than settings, which leaves those items to the default
      // handling.
      return result;
  }
  
}
