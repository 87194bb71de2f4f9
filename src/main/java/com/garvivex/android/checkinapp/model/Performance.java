/*
 * One showing with UTC start and end strings and a timezone, which Event.setPerformances fills in
 * from its event. Helpers parse the strings to Dates or format them through DateFormatter. Each
 * formatter returns an empty string for an empty source time, using timezone for the local forms
 * and an empty zone for the UTC forms.
 */
package com.garvivex.android.checkinapp.model;

import com.garvivex.android.common.util.DateFormatter;

import java.util.Date;

public class Performance {
	public String id;
	
	public String start_utc;

	public String end_utc;
	
	public String timezone;

	/**
	 * Past only once the end time is before the current time, so a performance in progress is not
	 * yet past.
	 */
	public Boolean isPast() {
		return DateFormatter.fromJSONDateString(end_utc).before(new Date());
	}

	/**
	 * Parses on every call; nothing is cached.
	 */
	public Date startUtcDate() {
		return DateFormatter.fromJSONDateString(this.start_utc);
	}

	public Date endUtcDate() {
		return DateFormatter.fromJSONDateString(this.end_utc);
	}

	public String formattedStartUtc() {
		if (this.start_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatFullDate(start_utc, "");
	}

	public String formattedEndUtc() {
		if (this.end_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatFullDate(this.end_utc, "");
	}

	/**
	 * Depends on timezone having been set, as Event.setPerformances does when the list is
	 * assigned.
	 */
	public String formattedStartLocal() {
		if (this.start_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatFullDate(start_utc, timezone);
	}

	public String formattedEndLocal() {
		if (this.end_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatFullDate(this.end_utc, timezone);
	}

	public String formattedLongStartDateLocal() {
		if (this.start_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatLongJustDate(start_utc, timezone);
	}

	public String formattedLongEndDateLocal() {
		if (this.end_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatLongJustDate(end_utc, timezone);
	}

	public String formattedShortStartDateLocal() {
		if (this.start_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatShortJustDate(start_utc, timezone);
	}

	public String formattedShortEndDateLocal() {
		if (end_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatShortJustDate(end_utc, timezone);
	}

	public String formattedStartTimeLocal() {
		if (this.start_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatJustTime(start_utc, timezone);
	}

	public String formattedEndTimeLocal() {
		if (end_utc.isEmpty())
			return "";
		else
			return DateFormatter.formatJustTime(end_utc, timezone);
	}

	/**
	 * Needs both times; if either is empty the range is empty, otherwise the two local times are
	 * joined by " - ".
	 */
	public String formattedTimeRangeLocal() {
		if (this.start_utc.isEmpty() || end_utc.isEmpty())
			return "";
		else
			return formattedStartTimeLocal() + " - "
					+ formattedEndTimeLocal();
	}
}
