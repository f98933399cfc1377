// Stand-in for MPAndroidChart's AxisBase (MPAndroidChart is not served by the registry): an axis and which of its parts are drawn.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

	protected boolean drawGridLines = true;
	protected boolean drawAxisLine = true;
	protected boolean drawLabels = true;
	protected boolean drawGridLinesBehindData = true;

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public void setDrawAxisLine(boolean enabled) {
		drawAxisLine = enabled;
	}

	public void setDrawLabels(boolean enabled) {
		drawLabels = enabled;
	}

	public void setDrawGridLinesBehindData(boolean enabled) {
		drawGridLinesBehindData = enabled;
	}
}
