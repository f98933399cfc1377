/*
 * Holds one staff member built by parse from JSON and exposed through getters only. parse reads
 * each text field with optString, so a missing key gives an empty string, and it builds the
 * opening hours with DayHours.parse in array order.
 */
package com.data.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

public class Employee implements Serializable {
	private String id = "";
	private String name = "";
	private String picture = "";
	private String email = "";
	private String phone = "";
	private String job = "";
	/**
	 * detail is not read by parse, so it stays empty on parsed employees.
	 */
	private String detail = "";
	private boolean active;
	private ArrayList<DayHours> workingHours = new ArrayList<>();

	/** Reads {be_id, be_name, be_pic, be_mail, be_phone, be_job, be_active ("1"), work_hours (as DayHours.parse)}. */
	public static Employee parse(JSONObject json) {
		Employee employee = new Employee();
		employee.id = json.optString("be_id");
		employee.name = json.optString("be_name");
		employee.picture = json.optString("be_pic");
		employee.email = json.optString("be_mail");
		employee.phone = json.optString("be_phone");
		employee.job = json.optString("be_job");
		// The employee is active only when be_active reads exactly "1"; "true", "0" or a missing
		// key all give false.
		employee.active = json.optString("be_active").equals("1");
		JSONArray hours = json.optJSONArray("work_hours");
		// A missing work_hours key leaves the list empty, because the null check ends the loop
		// before its first step.
		for (int i = 0; hours != null && i < hours.length(); i++)
			employee.workingHours.add(DayHours.parse(hours.optJSONObject(i)));
		return employee;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getPicture() { return picture; }
	public String getEmail() { return email; }
	public String getPhone() { return phone; }
	public String getJob() { return job; }
	public String getDetail() { return detail; }
	public boolean isActive() { return active; }
	public ArrayList<DayHours> getWorkingHours() { return workingHours; }
}
