/*
 * Holds one bookable class or meeting through getters only. Its defaults mean unset text reads as
 * "", an unset duration as "0:0:0", and price and capacity as zero.
 */
package com.data.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A class (or meeting card): its name (also read as title), price, capacity and duration ("h:m:s"). */
public class CardData implements Serializable {
	private String id = "";
	private String name = "";
	private String description = "";
	/**
	 * Three colon-separated parts with no zero padding. An unset card therefore reads as zero
	 * hours, minutes and seconds.
	 */
	private String duration = "0:0:0";
	private float price;
	private int capacity;
	private boolean durationByService;
	private String serviceId = "";
	/**
	 * The employees are held twice, as one string of ids and as the employees list. Nothing in the
	 * class ties the two together.
	 */
	private String employeeIds = "";
	private ArrayList<Employee> employees = new ArrayList<>();
	private ArrayList<Service> services = new ArrayList<>();

	public String getId() { return id; }
	public String getName() { return name; }
	public String getTitle() { return name; }
	public String getDescription() { return description; }
	public String getDuration() { return duration; }
	public float getPrice() { return price; }
	public int getCapacity() { return capacity; }
	public boolean isDurationByService() { return durationByService; }
	public String getServiceId() { return serviceId; }
	public String getEmployeeIds() { return employeeIds; }
	public ArrayList<Employee> getEmployees() { return employees; }
	public ArrayList<Service> getServices() { return services; }
}
