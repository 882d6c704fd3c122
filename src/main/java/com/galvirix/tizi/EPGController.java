/*
 * A singleton that stores EPG event lists per channel and answers queries for the current and next
 * events. On creation it registers with TVController and TiziJNI. updateCurrentNext replaces a
 * channel's list and notifies listeners. updateCurrentEPGTime sets the clock once per reset, and
 * the clock is reset on each channel change. Events are found by a recursive binary search, which
 * needs each list sorted by start time and free of overlaps.
 */
package com.galvirix.tizi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EPGController implements TVController.Listener {

	private static final String TAG = "TVController";

	public interface Listener {
		void epgEventsForChannelDidChange(EQTVDVBChannel channel);

		void epgClockDidUpdate();
	}

	/**
	 * Created eagerly, so loading this class already calls TVController.getInstance() and
	 * TiziJNI.setEPGController.
	 */
	private static EPGController instance_ = new EPGController();

	private List<Listener> listeners_;
	private Map<EQTVDVBChannel, List<EPGEvent> > events_;
	private EPGClock clock_;

	private EPGController() {
		listeners_ = new ArrayList<Listener>();
		events_ = new HashMap<EQTVDVBChannel, List<EPGEvent> >();
		// The flag keeps the last offset in use after a channel-change reset, until a new EPG time
		// arrives.
		clock_ = new EPGClock(true);
		TVController.getInstance().addListener(this);
		TiziJNI.setEPGController(this);
	}

	public static EPGController getInstance() {
		return instance_;
	}

	public void addListener(Listener listener) {
		synchronized (listeners_) {
			listeners_.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		synchronized (listeners_) {
			listeners_.remove(listener);
		}
	}

	public List<EPGEvent> getEventsForChannel(EQTVDVBChannel channel) {
		synchronized (events_) {
			return events_.get(channel);
		}
	}

	/**
	 * Returns the index of the event whose start and end both bound the time, inclusively, or -1
	 * if none does. Ranges of one or two events are checked directly. Example with five events and
	 * the time inside event 3: the middle event, 2, ends before the time, so the search moves to
	 * 3..4, where the two-element case finds 3.
	 */
	private int binarySearchEventForTime(List<EPGEvent> events, Date time,
			int indexLow, int indexHigh) {
		int search;

		if (indexHigh - indexLow == 0) {
			EPGEvent event = events.get(indexLow);

			if (event.startTime().after(time) || event.endTime().before(time))
				search = -1;
			else
				search = indexLow;
		} else if (indexHigh - indexLow == 1) {
			search = binarySearchEventForTime(events, time, indexLow, indexLow);
			if (search == -1) {
				search = binarySearchEventForTime(events, time, indexHigh,
						indexHigh);
			}
		} else {
			int middle = (indexLow + indexHigh) / 2;
			EPGEvent event = events.get(middle);

			if (event.startTime().after(time))
				search = binarySearchEventForTime(events, time, indexLow,
						middle - 1);
			else if (event.endTime().before(time))
				search = binarySearchEventForTime(events, time, middle + 1,
						indexHigh);
			else
				search = middle;
		}

		return search;
	}

	private int binarySearchEventForTime(List<EPGEvent> events, Date time) {
		// An empty list would give a high bound of -1, so callers check the size first.
		return binarySearchEventForTime(events, time, 0, events.size() - 1);
	}

	public EPGEvent getCurrentEventForChannel(EQTVDVBChannel channel) {
		synchronized (events_) {
			List<EPGEvent> events = events_.get(channel);
			EPGEvent currentEvent = null;

			if (events != null && events.size() != 0) {

				Date currentTime = clock_.localTimeToEPGTime(new Date());
				int index = binarySearchEventForTime(events, currentTime);

				if (index != -1)
					currentEvent = events.get(index);
			}

			return currentEvent;
		}
	}

	public EPGEvent getNextEventForChannel(EQTVDVBChannel channel) {
		synchronized (events_) {
			List<EPGEvent> events = events_.get(channel);
			EPGEvent nextEvent = null;

			if (events != null && events.size() != 0) {

				Date currentTime = clock_.localTimeToEPGTime(new Date());
				int index = binarySearchEventForTime(events, currentTime);

				if (index != -1) {
					if (index + 1 < events.size())
						nextEvent = events.get(index + 1);
				} else {
					// When no event covers now, the first event counts as next only if it has not
					// started yet. A gap between two later events gives null.
					if (events.get(0).startTime().after(currentTime))
						nextEvent = events.get(0);
				}
			}

			return nextEvent;
		}
	}

	public EPGClock getEPGClock() {
		return clock_;
	}

	/**
	 * Replaces the channel's list rather than merging into it. Arrays.asList returns a fixed-size
	 * list backed by the array. Events for an unknown lookup key are logged and dropped, and
	 * listeners are called while the listeners_ lock is held.
	 */
	public void updateCurrentNext(long lookupKey, EPGEvent[] eventList) {
		/* find the associated channel */
		EQTVDVBChannel channel = TVController.getInstance()
				.getChannelByEPGLookupKey(lookupKey);

		if (channel == null) {
			Log.w(TAG,
					"Got " + eventList.length + " events for unknown lookup key " + lookupKey);
			return;
		}

		synchronized (events_) {
			events_.put(channel, Arrays.asList(eventList));
		}

		synchronized (listeners_) {
			Iterator<Listener> iterator = listeners_.iterator();
			while (iterator.hasNext())
				iterator.next().epgEventsForChannelDidChange(channel);
		}
	}

	/**
	 * Only the first time received after each reset takes effect. Later calls are ignored until
	 * currentChannelChanged resets the clock.
	 */
	public void updateCurrentEPGTime(long timeInSeconds) {
		// Do not update once the clock difference is set
		if (clock_.isClockSet())
			return;

		clock_.set(timeInSeconds);

		synchronized (listeners_) {
			for (Listener listener : listeners_)
				listener.epgClockDidUpdate();
		}
	}

	@Override
	public void currentChannelChanged(EQTVDVBChannel newChannel) {
		clock_.reset();
	}

	@Override
	public void currentAudioTrackChanged(EQTVDVBChannel channel,
			int newAudioPID, int newAudioIndex) {
		// Do nothing
	}

	@Override
	public void channelListChanged(List<EQTVDVBChannel> newChannelList) 
	{
		synchronized (events_) 
		{
			// Drops every cached event list. They are filled again only by later updateCurrentNext
			// calls.
			events_.clear();
		}
	}

}
