package com.galvirix.tizi;

import java.util.Date;

public class EPGEvent
{
	private int eventID_;			///< ID of the event
	private String title_;			///< A title of the event (e.g., "Star Trek")
	private String description_;	///< A description of the event
	/**
	 * Seconds are held as int. Callers widen them to long before converting to milliseconds.
	 */
	private int startTime_;			///< Event time & date (seconds since 1970/01/01)
	private int duration_;			///< Event duration (seconds)
	
	private void setTitle(char[] charArray) {
		try {
			title_ = new String(charArray);
		} catch (Exception e) {
			
		}
	}
	
	private void setDescription(char[] charArray) {
		try {
			description_ = new String(charArray);
		} catch (Exception e) {
			
		}
	}
	
	public int eventID() {
		return eventID_;
	}
	
	public String title() {
		return title_;
	}
	
	public String description() {
		return description_;
	}
	
	public int startTimeUTC() {
		return startTime_;
	}
	
	public Date startTime() {
		// Casting to long first keeps seconds × 1000 from overflowing int: 1500000000 s becomes
		// 1500000000000 ms.
		return new Date((long)startTime_*1000);
	}
	
	public int duration() {
		return duration_;
	}
	
	public Date endTime() {
		// The end is the start plus the duration in seconds. A start of 100 s and a duration of 60
		// s gives 160000 ms.
		return new Date(((long)startTime_+duration_)*1000);
	}
}
