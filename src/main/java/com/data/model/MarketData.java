package com.data.model;

import java.io.Serializable;

/**
 * The marketplace's look: one theme colour (read as getColor, getThemeColor and getMainColor) and the
 * header text. A new one has the plain defaults.
 */
public class MarketData implements Serializable {
	private String color = "#2E7D32";
	private String headerText = "About us";

	public String getColor() { return color; }
	public String getThemeColor() { return color; }
	public String getMainColor() { return color; }
	public String getHeaderText() { return headerText; }
}
