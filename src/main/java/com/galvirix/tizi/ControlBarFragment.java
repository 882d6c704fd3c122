/*
 * Builds the control bar, with power-off, mute, settings and audio-track buttons and a label
 * showing the active device's status. The mute state is read from SettingsController on creation;
 * a click sends it to TiziJNI and then saves it. The audio-track button shows "current/total" and
 * is hidden when the channel has fewer than two audio PIDs. A device-manager listener refreshes
 * the label from onActivityCreated until onDestroyView. The TVController listener lives only from
 * onResume to onPause.
 */
package com.galvirix.tizi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

public class ControlBarFragment extends Fragment implements
		TVController.Listener {
	private TiziDeviceManager.ListenerInterface deviceListener_;

	public ControlBarFragment() {
		super();
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.control_bar, null);

		// Configure button actions
		Button powerOffButton = (Button) view
				.findViewById(R.id.poweroff_button);
		final ToggleButton muteButton = (ToggleButton) view
				.findViewById(R.id.mute_button);
		Button settingsButton = (Button) view
				.findViewById(R.id.settings_button);
		Button audioTrackButton = (Button) view
				.findViewById(R.id.audio_channel_button);

		// Each button is wired only if the inflated layout contains it.
		if (powerOffButton != null) {
			powerOffButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().finish();
				}

			});
		}

		if (muteButton != null) {
			boolean muted = SettingsController.isMuted(getActivity());
			muteButton.setChecked(muted);
			muteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the native call reports failure, the toggle is flipped back, so the saved
					// value is the state from before the click.
					boolean operationOK = TiziJNI
							.updateMute(muteButton.isChecked());

					if (!operationOK)
						muteButton.toggle();

					// Persist the mute state
					SettingsController.setMuted(getActivity(),
							muteButton.isChecked());
				}
			});
		}

		if (settingsButton != null) {
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(),
							PreferencesActivity.class));
				}
			});
		}

		if (audioTrackButton != null) {
			audioTrackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TVController.getInstance().selectNextAudioTrack(
							getActivity());
				}
			});
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		updateStatusLabel();

		// Activation, deactivation and state changes all re-read the manager's state through
		// updateStatusLabel.
		deviceListener_ = new TiziDeviceManager.Listener() {

			@Override
			public void onDeviceActivated(TiziDevice device) {
				updateStatusLabel();
			}

			@Override
			public void onDeviceDeactivated(TiziDevice device) {
				updateStatusLabel();
			}

			@Override
			public void onDeviceManagerChangedState(
					TiziDeviceManager.State oldState,
					TiziDeviceManager.State newState) {
				updateStatusLabel();
			}
		};

		TiziDeviceManager.getInstance().addListener(deviceListener_);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Removed together with the view, because updateStatusLabel reads from getView().
		TiziDeviceManager.getInstance().removeListener(deviceListener_);
		deviceListener_ = null;
	}

	/**
	 * Calling currentChannelChanged directly brings the audio-track button up to date with any
	 * channel change made while paused.
	 */
	@Override
	public void onResume() {
		// Install the listener
		TVController.getInstance().addListener(this);

		// Configure us for the first time
		currentChannelChanged(TVController.getInstance().getCurrentChannel());

		super.onResume();
	}

	@Override
	public void onPause() {
		// Remove the listener
		TVController.getInstance().removeListener(this);

		super.onPause();
	}

	/**
	 * Three cases. An uninitialized manager shows the initializing text. An active device shows
	 * its name, and the label is hidden only for a default device named "tizi". With no active
	 * device, the label shows the looking-for-device text.
	 */
	protected void updateStatusLabel() 
	{
		TextView tiziStatusLabel = (TextView) getView().findViewById(R.id.tizi_status_label);
		TiziDeviceManager manager = TiziDeviceManager.getInstance();
		TiziDeviceManager.State state = manager.getState();
		TiziDevice device = manager.getActiveDevice();

		if (state == TiziDeviceManager.State.UNITIALIZED) 
		{		
			tiziStatusLabel.setText(R.string.initializing_device_manager);
			tiziStatusLabel.setVisibility(View.VISIBLE);
		}
		else 
		{
			if (device != null) 
			{
				tiziStatusLabel.setText(device.getName());
				
				if(device.isDefaultDevice() && device.getName().equals("tizi")) 
				{
					tiziStatusLabel.setVisibility(View.GONE);
				} else 
				{
					tiziStatusLabel.setVisibility(View.VISIBLE);
				}
			} else 
			{
				tiziStatusLabel.setText(R.string.looking_for_tizi);
				tiziStatusLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void currentChannelChanged(EQTVDVBChannel newChannel) {
		// A null channel is treated as having no audio PIDs, which hides the button.
		int[] allAudioPIDs = (newChannel != null) ? newChannel.getAudioPIDs() : new int[0];
		Button audioTrackButton = (Button) getView().findViewById(R.id.audio_channel_button);

		if (allAudioPIDs.length <= 1)
			audioTrackButton.setVisibility(View.INVISIBLE);
		else 
		{
			List<Integer> list = Utils.asList(allAudioPIDs);
			// The index is made 1-based for display. Audio PIDs {101, 102, 103} with 102 active
			// show "2/3". An active PID that is not in the array gives 0.
			int currentAudioPIDIndex = list.indexOf(newChannel.getActiveAudioPID()) + 1;
			audioTrackButton.setText("" + currentAudioPIDIndex + "/" + allAudioPIDs.length);
			audioTrackButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void currentAudioTrackChanged(EQTVDVBChannel channel, int newAudioPID, int newAudioIndex) 
	{
		int[] allAudioPIDs = channel.getAudioPIDs();
		Button audioTrackButton = (Button) getView().findViewById(R.id.audio_channel_button);

		if (allAudioPIDs.length <= 1)
			audioTrackButton.setVisibility(View.INVISIBLE);
		else 
		{
			// Uses the index passed to the callback instead of looking up the PID, so index 0 of
			// two tracks shows "1/2".
			audioTrackButton.setText("" + (newAudioIndex + 1) + "/" + allAudioPIDs.length);
			audioTrackButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void channelListChanged(List<EQTVDVBChannel> newChannelList) 
	{
		// Do nothing
	}
}
