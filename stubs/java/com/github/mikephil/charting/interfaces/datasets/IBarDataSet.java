// Stand-in for MPAndroidChart's IBarDataSet (MPAndroidChart is not served by the registry): a set of bars and their colours.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {
	int getEntryCount();

	BarEntry getEntryForIndex(int index);

	int getColor(int index);
}
