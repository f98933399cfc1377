// Stand-in for MPAndroidChart's ComponentBase (MPAndroidChart is not served by the registry): a chart part that is shown or hidden.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

	protected boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
