// Stand-in for MPAndroidChart's HorizontalBarChart (MPAndroidChart is not served by the registry): keeps its data and draws it plainly,
// one bar a row, the first at the bottom, each as long as its value against the largest; axes, legend and animation are not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * This class extends View directly, unlike MPAndroidChart, where HorizontalBarChart extends
 * BarChart.
 */
public class HorizontalBarChart extends View {

	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Description description = new Description();
	private final Legend legend = new Legend();
	private final Paint paint = new Paint();
	private BarData data;
	private float[] offsets = new float[4];

	public HorizontalBarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(BarData data) {
		this.data = data;
	}

	public BarData getData() {
		return data;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public Description getDescription() {
		return description;
	}

	public Legend getLegend() {
		return legend;
	}

	/**
	 * This method, setDrawGridBackground and setTouchEnabled do nothing here. In MPAndroidChart
	 * they switch borders, the grid background and touch handling.
	 */
	public void setDrawBorders(boolean enabled) {
	}

	public void setDrawGridBackground(boolean enabled) {
	}

	public void setTouchEnabled(boolean enabled) {
	}

	public void setViewPortOffsets(float left, float top, float right, float bottom) {
		offsets = new float[] {left, top, right, bottom};
	}

	/**
	 * This redraws at once and ignores the duration, whereas MPAndroidChart animates the bars over
	 * that time.
	 */
	public void animateY(int durationMillis) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null) return;
		float max = 0;
		int rows = 0;
		for (IBarDataSet set : data.getDataSets()) {
			for (int i = 0; i < set.getEntryCount(); i++) {
				max = Math.max(max, set.getEntryForIndex(i).getY());
				rows = Math.max(rows, (int) set.getEntryForIndex(i).getX() + 1);
			}
		}
		float width = getWidth() - offsets[0] - offsets[2];
		float rowHeight = (getHeight() - offsets[1] - offsets[3]) / Math.max(rows, 1);
		for (IBarDataSet set : data.getDataSets()) {
			for (int i = 0; i < set.getEntryCount(); i++) {
				paint.setColor(set.getColor(i));
				float top = offsets[1] + (rows - 1 - set.getEntryForIndex(i).getX()) * rowHeight;
				float length = max > 0 ? set.getEntryForIndex(i).getY() / max * width : 0;
				canvas.drawRect(offsets[0], top + rowHeight * 0.1f, offsets[0] + length, top + rowHeight * 0.9f, paint);
			}
		}
	}
}
