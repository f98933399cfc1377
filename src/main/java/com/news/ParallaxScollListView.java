package com.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list whose header picture stretches when the list is pulled down at its top, up to the
 * ratio given to setViewsBounds, and springs back when the finger lifts. The header's icon,
 * title and shade fade out as the header scrolls away.
 */
public class ParallaxScollListView extends ListView {

	private ImageView imageView;
	private View[] headerViews = new View[0];
	private int imageHeight = -1;
	private int maxHeight;

	public ParallaxScollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParallaxImageView(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public void setHeaderViews(ImageView icon, TextView title, LinearLayout shade) {
		headerViews = new View[] { icon, title, shade };
	}

	/** Takes the picture's laid-out height as its resting height, once. */
	public void setViewsBounds(double zoomRatio) {
		if (imageHeight == -1 && imageView != null && imageView.getHeight() > 0) {
			imageHeight = imageView.getHeight();
			maxHeight = (int) (imageHeight * zoomRatio);
		}
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (imageHeight > 0 && isTouchEvent && deltaY < 0) {
			imageView.getLayoutParams().height = Math.min(maxHeight, imageView.getHeight() - deltaY);
			imageView.requestLayout();
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && imageHeight > 0 && imageView.getHeight() > imageHeight) {
			imageView.getLayoutParams().height = imageHeight;
			imageView.requestLayout();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (imageView == null || !(imageView.getParent() instanceof View)) {
			return;
		}
		View header = (View) imageView.getParent();
		float alpha = header.getHeight() == 0 ? 1 : Math.max(0, Math.min(1, 1 + (float) header.getTop() / header.getHeight()));
		for (View view : headerViews) {
			view.setAlpha(alpha);
		}
	}
}
