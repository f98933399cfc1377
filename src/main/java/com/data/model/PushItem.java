/*
 * Every field has a getter but no setter in this class, so a new item has item id 0 and empty
 * title, type, module, level, parent and view values.
 */
package com.data.model;

import java.io.Serializable;

/** A received push message and the screen it opens. */
public class PushItem implements Serializable {
	private int itemId;
	private String title = "";
	private String type = "";
	private String moduleId = "";
	private String levelNo = "";
	private String parentId = "";
	private String viewType = "";

	public int getItemId() { return itemId; }
	public String getTitle() { return title; }
	public String getType() { return type; }
	public String getModuleId() { return moduleId; }
	public String getLevelNo() { return levelNo; }
	public String getParentId() { return parentId; }
	public String getViewType() { return viewType; }
}
