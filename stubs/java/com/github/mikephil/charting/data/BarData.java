// Stand-in for MPAndroidChart's BarData (MPAndroidChart is not served by the registry): the sets of bars a chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.List;

public class BarData {

	private final List<IBarDataSet> dataSets;

	public BarData(List<IBarDataSet> dataSets) {
		this.dataSets = dataSets;
	}

	public List<IBarDataSet> getDataSets() {
		return dataSets;
	}
}
