// Stand-in for MPAndroidChart's BarDataSet (MPAndroidChart is not served by the registry): its bars, their colours (used in turn) and label.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.List;

public class BarDataSet implements IBarDataSet {

	private final List<BarEntry> entries;
	private final String label;
	private int[] colors = {0xFF8CEAFF};
	private boolean drawValues = true;

	public BarDataSet(List<BarEntry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setColors(int... colors) {
		this.colors = colors;
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	@Override
	public int getEntryCount() {
		return entries.size();
	}

	@Override
	public BarEntry getEntryForIndex(int index) {
		return entries.get(index);
	}

	@Override
	public int getColor(int index) {
		return colors[index % colors.length];
	}
}
