/*
 * Stores a menu entry's id, name, selected and enabled flags and view string through setters; a
 * new entry has id 0 and both flags false.
 */
package com.data.model;

import java.io.Serializable;

public class MenuItem2 implements Serializable {
	private int id;
	private String name = "";
	private boolean selected;
	private boolean enabled;
	private String androidView = "";

	public void setId(int id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public void setAndroidView(String androidView) { this.androidView = androidView; }
}
