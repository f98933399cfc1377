package ui.objects;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills itself with its picture like centerCrop, but keeps a chosen point of
 * the picture (in its pixels) as near the middle as the picture's edges allow; (0, 0) shows the
 * top-left part.
 */
public class CropImageView extends ImageView {

	private int focusX = -1;
	private int focusY = -1;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setFocusPoint(int x, int y) {
		focusX = x;
		focusY = y;
		updateMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		updateMatrix();
		return changed;
	}

	private void updateMatrix() {
		Drawable drawable = getDrawable();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || vw <= 0 || vh <= 0)
			return;
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0)
			return;
		float scale = Math.max(vw / (float) dw, vh / (float) dh);
		float fx = focusX < 0 ? dw / 2f : focusX;
		float fy = focusY < 0 ? dh / 2f : focusY;
		float dx = clamp(vw / 2f - fx * scale, vw - dw * scale);
		float dy = clamp(vh / 2f - fy * scale, vh - dh * scale);
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	/** The offset kept between min (picture's far edge at the view's edge) and 0. */
	private static float clamp(float offset, float min) {
		return Math.max(min, Math.min(0, offset));
	}
}
