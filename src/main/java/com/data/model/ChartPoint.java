/*
 * A chart point: a label and two values kept as strings, with both values defaulting to "0".
 */
package com.data.model;

import java.io.Serializable;

public class ChartPoint implements Serializable {
	private String label = "";
	private String firstValue = "0";
	private String secondValue = "0";

	public String getLabel() { return label; }
	public String getFirstValue() { return firstValue; }
	public String getSecondValue() { return secondValue; }
}
