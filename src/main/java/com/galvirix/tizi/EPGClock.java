/*
 * Holds the offset between the device clock and the EPG clock and converts times in both
 * directions. The offset is applied only while the clock is set, unless the constructor flag keeps
 * the last offset in use after a reset.
 */
package com.galvirix.tizi;

import java.util.Date;

public class EPGClock
{
	private boolean isClockSet_ = false;
	private boolean useDifferenceEvenIfUnset_ = false;
	private long clockDifference_;

	public EPGClock(boolean useDifferenceEvenIfUnset)
	{
		useDifferenceEvenIfUnset_ = useDifferenceEvenIfUnset;
		clockDifference_ = 0;
	}

	public EPGClock()
	{
		this(false);
	}

	public boolean isClockSet()
	{
		return isClockSet_;
	}

	public void reset()
	{
		isClockSet_ = false;
	}

	public void set(long now)
	{
		// Local time 999 001 500 ms with now = 999 000 s gives a difference of 1 500 ms, so
		// localTimeToEPGTime subtracts 1.5 s.
		long localNow = (new Date()).getTime();
		/*
		 * clock currentTime in seconds -> convert to milliseconds internally
		 * for date calculation
		 */
		clockDifference_ = localNow - (now * 1000L);
		isClockSet_ = true;
	}

	public Date localTimeToEPGTime(Date local)
	{
		return isClockSet_ || useDifferenceEvenIfUnset_ ? new Date(local.getTime() - clockDifference_) : local;
	}

	public Date epgTimeToLocalTime(Date epg)
	{
		return isClockSet_ || useDifferenceEvenIfUnset_ ? new Date(epg.getTime() + clockDifference_) : epg;
	}
}
