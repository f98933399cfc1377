/*
 * Holds one theme choice as plain fields with getters and setters and no parsing. The fields start
 * empty rather than null.
 */
package com.data.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A theme the owner can pick for an app. */
public class Theme implements Serializable {
	private String themeId = "";
	private String themeName = "";
	private ArrayList<String> previewImages = new ArrayList<>();

	public String getThemeId() { return themeId; }
	public String getThemeName() { return themeName; }
	/**
	 * Returns the theme's own list, not a copy. A caller that edits it changes this theme's
	 * previews.
	 */
	public ArrayList<String> getPreviewImages() { return previewImages; }
	public void setThemeId(String themeId) { this.themeId = themeId; }
	public void setThemeName(String themeName) { this.themeName = themeName; }
	public void setPreviewImages(ArrayList<String> previewImages) { this.previewImages = previewImages; }
}
