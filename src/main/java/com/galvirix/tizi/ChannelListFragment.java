/*
 * Shows the channel list and tunes to a channel when its row is tapped. Each row shows the channel
 * logo, a radio marker, the titles of the current and next EPG events, and a progress bar for the
 * current event. Row contents are recomputed from EPGController on every getView, so a refresh is
 * just an invalidate. The fragment listens to TVController and EPGController from onResume to
 * onPause, and a timer redraws the rows every minute during the same span. The timer and the
 * listener callbacks post their view work through the list view instead of touching views
 * directly.
 */
package com.galvirix.tizi;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChannelListFragment extends ListFragment implements
		TVController.Listener, EPGController.Listener {

	private static final String TAG = "ChannelListFragment";
	/**
	 * Created in onResume and cancelled in onPause, so it is null while the fragment is paused.
	 */
	private Timer timer_ = null;

	/**
	 * Keeps its own reference to the channel list so that indexOf can map a channel to its row
	 * position.
	 */
	private class ChannelListAdapter extends ArrayAdapter<EQTVDVBChannel> {

		private List<EQTVDVBChannel> channels_;

		public ChannelListAdapter(List<EQTVDVBChannel> channels) {
			super(getActivity(), R.layout.channel_list_item, R.id.current_text,
					channels);

			channels_ = channels;
		}

		public List<EQTVDVBChannel> getChannels() {
			return channels_;
		}

		private String stringFromEvent(EPGEvent event) {
			return event.title();
		}

		/**
		 * Formats the next event's times in the locale's short time style, giving a label such as
		 * "20:15-21:00:".
		 */
		private String stringForNextLabel(EPGEvent event) {
			DateFormat formatter = DateFormat
					.getTimeInstance(DateFormat.SHORT);
			return formatter.format(event.startTime()) + "-"
					+ formatter.format(event.endTime()) + ":";
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			EQTVDVBChannel channel = getItem(position);
			EPGController epg = EPGController.getInstance();
			EPGClock epgClock = epg.getEPGClock();
			EPGEvent currentEvent = epg.getCurrentEventForChannel(channel);
			EPGEvent nextEvent = epg.getNextEventForChannel(channel);
			String channelTitle = channel.getName();

			// The list recycles row views and a new one is inflated only when none is passed in.
			// Every field below must therefore be set on every call, or values from the previous
			// channel would remain.
			if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.channel_list_item, null);

			// Channel Icon
			ImageView logoView = (ImageView) convertView
					.findViewById(R.id.channel_logo);
			logoView.setImageBitmap(ChannelLogoStorage.getInstance()
					.imageForChannelWithName(getActivity(), channelTitle));

			// Radio Channel
			ImageView radioIcon = (ImageView) convertView
					.findViewById(R.id.radio_icon);
			// A channel without a video PID is a radio channel.
			radioIcon.setVisibility(channel.getVideoPID() == EQTVDVBChannel.NoPID ? View.VISIBLE
					: View.INVISIBLE);

			// Labels and Texts
			TextView currentText = (TextView) convertView
					.findViewById(R.id.current_text);
			TextView nextText = (TextView) convertView
					.findViewById(R.id.next_text);
			TextView nextLabel = (TextView) convertView
					.findViewById(R.id.next_label);

			// Progress bar
			View channelProgressA = convertView
					.findViewById(R.id.channel_progress_a);
			View channelProgressB = convertView
					.findViewById(R.id.channel_progress_b);

			float progress;

			if (currentEvent == null) {
				progress = 0;

				convertView.getBackground().setLevel(0);
			} else {

				// The event duration is in seconds and is converted to milliseconds. Elapsed time
				// is the EPG-adjusted current time minus the start time. For example, a 3600 s
				// event that started 900 000 ms ago gives progress 0.25 with 2 700 000 ms left.
				long duration = (currentEvent.duration() * 1000);
				long timeElapsed = epgClock.localTimeToEPGTime(new Date())
						.getTime() - currentEvent.startTime().getTime();
				long timeLeft = (duration - timeElapsed);

				progress = (float) timeElapsed / (float) duration;

				// Background level 1 marks a row whose current event ends in under five minutes
				// (300 000 ms) and that has a known next event. All other rows get level 0.
				if (nextEvent != null) {
					convertView.getBackground().setLevel(
							(timeLeft < 5 * 60 * 1000) ? 1 : 0);
				} else
					convertView.getBackground().setLevel(0);
			}

			if (nextEvent == null)
				nextLabel.setVisibility(View.INVISIBLE);
			else {
				nextLabel.setVisibility(View.VISIBLE);
				nextLabel.setText(stringForNextLabel(nextEvent));
			}

			// The two progress views split the bar by layout weight, with A taking progress and B
			// the remainder. A progress of 0.25 therefore fills a quarter of the bar.
			LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			pa.weight = progress;
			channelProgressA.setLayoutParams(pa);
			// pb copies pa's width, height and weight, and then its own weight is overwritten.
			LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(pa);
			pb.weight = 1.0f - progress;
			channelProgressB.setLayoutParams(pb);

			if (currentEvent == null)
				currentText.setText("");
			else
				currentText.setText(stringFromEvent(currentEvent));

			if (nextEvent == null)
				nextText.setText("");
			else
				nextText.setText(stringFromEvent(nextEvent));

			return convertView;
		}
	}

	public ChannelListFragment() {
		super();
		// Retained across configuration changes, so this instance and its fields survive when the
		// activity is recreated.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Single choice mode is what lets setItemChecked highlight the tuned channel's row.
		super.onViewCreated(view, savedInstanceState);

		// Single channel selection mode
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		TVController tvController = TVController.getInstance();
		EQTVDVBChannel channel = (EQTVDVBChannel) getListAdapter().getItem(
				position);
		tvController.setCurrentChannel(getActivity(), channel);
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");

		// Stops the refresh timer and both listener registrations while paused. onResume creates
		// them again.
		timer_.cancel();
		timer_ = null;

		TVController.getInstance().removeListener(this);
		EPGController.getInstance().removeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {

		Log.d(TAG, "onResume");

		// The adapter is rebuilt from TVController's current list on every resume, which picks up
		// list changes made while paused.
		initAdapter();

		final TVController tvController = TVController.getInstance();
		tvController.addListener(this);
		EPGController.getInstance().addListener(this);

		final ListView l = getListView();
		final EQTVDVBChannel channel = tvController.getCurrentChannel();

		if (channel != null) {
			// Posting defers the selection until the list view processes its queue, after the new
			// adapter is in place. It then checks the tuned channel's row, scrolls to it and shows
			// the channel name.
			l.post(new Runnable() {
				@Override
				public void run() {
					int index = ((ChannelListAdapter) l.getAdapter())
							.getChannels().indexOf(channel);
					l.requestFocusFromTouch();
					l.setItemChecked(index, true);
					l.smoothScrollToPosition(index);

					String channelName = channel.getName();
					Toast.makeText(getActivity(), channelName,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		/*
		 * Periodically invalidate view 60sec to update channel progress
		 * indicators
		 */
		timer_ = new Timer();
		// The first delay and the period are both 60 000 ms. The TimerTask runs on the timer's own
		// thread, so it only posts invalidateViews to the list view.
		timer_.schedule(new TimerTask() {
			@Override
			public void run() {
				l.post(new Runnable() {
					@Override
					public void run() {
						l.invalidateViews();
					}
				});
			}
		}, 60000, 60000);

		super.onResume();
	}

	private void initAdapter() {
		TVController tvController = TVController.getInstance();
		ChannelListAdapter adapter = new ChannelListAdapter(
				tvController.getChannelList());
		setListAdapter(adapter);
	}

	/**
	 * Repeats the selection steps from onResume for the new channel. A null channel leaves the
	 * list unchanged.
	 */
	@Override
	public void currentChannelChanged(final EQTVDVBChannel newChannel) {
		final ListView l = getListView();
		if (newChannel != null) {
			l.post(new Runnable() {
				@Override
				public void run() {
					int index = ((ChannelListAdapter) l.getAdapter())
							.getChannels().indexOf(newChannel);
					l.requestFocusFromTouch();
					l.setItemChecked(index, true);
					l.smoothScrollToPosition(index);

					String channelName = newChannel.getName();
					Toast.makeText(getActivity(), channelName,
							Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	@Override
	public void currentAudioTrackChanged(EQTVDVBChannel channel,
			int newAudioPID, int newAudioIndex) {
		// Do nothing
	}

	@Override
	public void channelListChanged(List<EQTVDVBChannel> newChannelList) {
		// A new adapter is built for the changed list.
		initAdapter();
	}

	/**
	 * Redraws only the row for this channel, and only while that row is on screen. The index is
	 * taken when the callback arrives, and the visible range is checked when the posted runnable
	 * runs. Passing the existing child to getView rebinds it in place: with index 12 and first
	 * visible position 10, child 2 is updated.
	 */
	@Override
	public void epgEventsForChannelDidChange(EQTVDVBChannel channel) {
		final ListView listView = getListView();
		final int index = ((ChannelListAdapter) listView.getAdapter())
				.getChannels().indexOf(channel);

		if (index != -1) {
			listView.post(new Runnable() {
				@Override
				public void run() {

					int start = listView.getFirstVisiblePosition(); // first
																	// visible
					int end = listView.getLastVisiblePosition(); // last

					if (index < start || index > end)
						return;

					View view = listView.getChildAt(index - start);
					listView.getAdapter().getView(index, view, listView);
				}
			});
		}
	}

	@Override
	public void epgClockDidUpdate() {
		// A clock update shifts the progress of every row, so all visible rows are redrawn.
		final ListView listView = getListView();
		listView.post(new Runnable() {

			@Override
			public void run() {
				listView.invalidateViews();
			}
		});
	}
}
