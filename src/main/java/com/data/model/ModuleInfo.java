package com.data.model;

import java.io.Serializable;

/** What a screen needs to open a module: the level it opens on and its view type. */
public class ModuleInfo implements Serializable {
	private String levelNo = "";
	private String viewType = "";

	public String getLevelNo() { return levelNo; }
	public String getViewType() { return viewType; }
}
