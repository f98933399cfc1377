package com.data.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The opening hours of one day: start and end (null while not set) and whether the day is active
 * ("1" or "0"). The hour form reads start and end also as start hour and end hour.
 */
public class DayHours implements Serializable {
	private int dayNo;
	private String start;
	private String end;
	private String active = "0";

	/** Reads {day_no, day_start_hour, day_end_hour, day_is_active ("1" or true, as the hour form posts it)}. */
	public static DayHours parse(JSONObject json) {
		DayHours day = new DayHours();
		day.dayNo = json.optInt("day_no");
		day.start = json.optString("day_start_hour", null);
		day.end = json.optString("day_end_hour", null);
		day.active = json.optString("day_is_active", "0").matches("1|true") ? "1" : "0";
		return day;
	}

	public int getDayNo() { return dayNo; }
	public String getStart() { return start; }
	public String getStartHour() { return start; }
	public void setStartHour(String start) { this.start = start; }
	public String getEnd() { return end; }
	public String getEndHour() { return end; }
	public void setEndHour(String end) { this.end = end; }
	public String getActive() { return active; }
	public boolean isActive() { return active.equals("1"); }
	public void setActive(String active) { this.active = active; }
}
