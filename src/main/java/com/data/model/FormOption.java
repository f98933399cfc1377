package com.data.model;

import java.io.Serializable;

/**
 * One choice of a form field. Its value is also set as id or key, and its text as name or label.
 * The extra is the action a choice runs (a method name) or a picture; the hide and show targets are
 * the fields a choice hides or shows.
 */
public class FormOption implements Serializable {
	private String value = "";
	private String text = "";
	private String extra = "";
	private String detail = "";
	private String hideTarget = "";
	private String showTarget = "";

	public String getValue() { return value; }
	public String getId() { return value; }
	public void setValue(String value) { this.value = value; }
	public void setId(String id) { this.value = id; }
	public void setKey(String key) { this.value = key; }
	public String getText() { return text; }
	public String getLabel() { return text; }
	public void setText(String text) { this.text = text; }
	public void setName(String name) { this.text = name; }
	public void setLabel(String label) { this.text = label; }
	public String getAction() { return extra; }
	public void setExtra(String extra) { this.extra = extra; }
	public void setDetail(String detail) { this.detail = detail; }
	public String getHideTarget() { return hideTarget; }
	public void setHideField(String hideTarget) { this.hideTarget = hideTarget; }
	public String getShowTarget() { return showTarget; }
	public void setShowField(String showTarget) { this.showTarget = showTarget; }
	public String getLinkedFieldId() { return showTarget; }
}
