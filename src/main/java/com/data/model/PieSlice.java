/*
 * No setters here: a new slice has an empty label and the value "0".
 */
package com.data.model;

import java.io.Serializable;

public class PieSlice implements Serializable {
	private String label = "";
	private String value = "0";

	public String getLabel() { return label; }
	public String getValue() { return value; }
}
