/*
 * Holds only an id, which starts empty. No member of this class sets it.
 */
package com.data.model;

import java.io.Serializable;

public class TitledItem implements Serializable {
	private String id = "";

	public String getId() { return id; }
}
