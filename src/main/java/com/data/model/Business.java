package com.data.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A business as the owner's app edits it (its app info, its home screen and its staff); the owner's
 * screens pass it on as a BusinessInfo. The logo URL is the logo; the modules data are the modules.
 */
public class Business extends BusinessInfo {
	private String mobileName = "";
	private int struct;
	private int menuId;
	private String menuTitle = "";
	private int defaultEmployee;
	private int defaultService;
	private ArrayList<Employee> employees = new ArrayList<>();
	private ArrayList<Service> services = new ArrayList<>();
	private transient JSONArray defaultServiceList = new JSONArray();
	private transient JSONArray engagementData = new JSONArray();
	private transient JSONArray functionsData = new JSONArray();

	public String getMobileName() { return mobileName; }
	public int getStruct() { return struct; }
	public void setMenuId(int menuId) { this.menuId = menuId; }
	public void setMenuTitle(String menuTitle) { this.menuTitle = menuTitle; }
	public int getDefaultEmployee() { return defaultEmployee; }
	public void setDefaultEmployee(int defaultEmployee) { this.defaultEmployee = defaultEmployee; }
	public int getDefaultService() { return defaultService; }
	public void setDefaultService(int defaultService) { this.defaultService = defaultService; }
	public ArrayList<Employee> getEmployees() { return employees; }
	public ArrayList<Service> getServices() { return services; }

	/** Employees as [{be_id, be_name, be_pic, be_mail, be_phone, be_job, be_active}]. */
	public void setEmployeeList(JSONArray json) {
		employees = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject employee = json.optJSONObject(i);
			if (employee != null) employees.add(Employee.parse(employee));
		}
	}

	/** Services as [{bmt_id, bmt_name, bmt_desc, bmt_duration, bmt_color, bmt_mobile_active}]. */
	public void setServiceList(JSONArray json) {
		services = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject service = json.optJSONObject(i);
			if (service != null) services.add(Service.parse(service));
		}
	}

	public void setDefaultServiceList(JSONArray defaultServiceList) { this.defaultServiceList = defaultServiceList; }
	public void setEngagementData(JSONArray engagementData) { this.engagementData = engagementData; }
	public void setFunctionsData(JSONArray functionsData) { this.functionsData = functionsData; }
}
