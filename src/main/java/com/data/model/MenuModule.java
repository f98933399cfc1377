package com.data.model;

import java.io.Serializable;

/** A module as the buttons menu lists it: its id and its menu level ("1" = top level). */
public class MenuModule extends ModuleInfo implements Serializable {
	private String moduleId = "";

	public String getModuleId() { return moduleId; }
	public void setModuleId(String moduleId) { this.moduleId = moduleId; }
}
