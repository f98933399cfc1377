// Stand-in for rarepebble's ColorPickerView (not served by the registry): a hue strip to pick from and a swatch of the
// colour it keeps; a touch on the strip picks the full-strength colour of that hue.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

	private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
	private final Paint paint = new Paint();
	private int color = Color.GRAY;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float strip = getHeight() * 0.6f;
		paint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), strip, paint);
		paint.setShader(null);
		paint.setColor(color);
		canvas.drawRect(0, strip, getWidth(), getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getY() > getHeight() * 0.6f) return false;
		float hue = Math.max(0f, Math.min(1f, event.getX() / getWidth())) * 360f;
		setColor(Color.HSVToColor(new float[] {hue % 360f, 1f, 1f}));
		return true;
	}
}
