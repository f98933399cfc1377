package com.data.model;

import java.io.Serializable;

/**
 * The marketplace's look: one theme colour (read as getColor, getThemeColor and getMainColor) and the
 * header text.
 */
public class MarketData implements Serializable {
	private String color = "";
	private String headerText = "";

	public String getColor() { return color; }
	public String getThemeColor() { return color; }
	public String getMainColor() { return color; }
	public String getHeaderText() { return headerText; }
}
