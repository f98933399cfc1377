package com.data.model;

import com.global.PaptapApplication;
import com.paptap.R;

import java.io.Serializable;

/**
 * The marketplace's look: one theme colour (read as getColor, getThemeColor and getMainColor) and the
 * header text. A new one has the plain defaults: the header is the app's name.
 */
public class MarketData implements Serializable {
	private String color = "#2E7D32";
	private String headerText = PaptapApplication.getAppContext().getString(R.string.app_name);

	public String getColor() { return color; }
	public String getThemeColor() { return color; }
	public String getMainColor() { return color; }
	public String getHeaderText() { return headerText; }
}
