/*
 * Serializable holder for attribute groups, each a set of picks with its price.
 */
package com.data.model;

import java.io.Serializable;
import java.util.ArrayList;

public class AttributeList implements Serializable {
	private ArrayList<AttributeGroup> groups = new ArrayList<>();

	public ArrayList<AttributeGroup> getGroups() { return groups; }
}
