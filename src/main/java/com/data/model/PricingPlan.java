/*
 * Holds a pricing plan's id, group, name, price and colour as strings, along with annual and
 * selected flags. A new plan has empty strings and both flags false. The price stays the text it
 * was set to, with no number or currency parsing, so comparing or adding prices is left to the
 * caller.
 */
package com.data.model;

import java.io.Serializable;

public class PricingPlan implements Serializable {
	private String planId = "";
	private String planGroup = "";
	private String planName = "";
	private String planPrice = "";
	private String planColor = "";
	private boolean annual;
	private boolean selected;

	public String getPlanId() { return planId; }
	public String getPlanName() { return planName; }
	public String getPlanPrice() { return planPrice; }
	public void setPlanId(String planId) { this.planId = planId; }
	public void setPlanGroup(String planGroup) { this.planGroup = planGroup; }
	public void setPlanName(String planName) { this.planName = planName; }
	public void setPlanPrice(String planPrice) { this.planPrice = planPrice; }
	public void setPlanColor(String planColor) { this.planColor = planColor; }
	public boolean isAnnual() { return annual; }
	public void setAnnual(boolean annual) { this.annual = annual; }
	public void setSelected(boolean selected) { this.selected = selected; }
}
