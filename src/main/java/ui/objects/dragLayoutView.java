package ui.objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.paptap.R;

/**
 * The editor's vertical list of element views, reordered by dragging: a long press on an element
 * picks it up (its body shows the accent colour), moving the finger moves it between the others
 * and scrolls the container near its edges, lifting it drops it; dropped on the screen's trash
 * (R.id.deleteWrapper, shown while an element is dragged) it is removed. Child 0 is the list's head
 * and stays first.
 */
public class dragLayoutView extends LinearLayout {

	public String mainColor;
	public String accentColor;

	private ScrollView containerScrollView;
	private View dragged;
	private View draggedBody;
	private Drawable bodyBackground;

	public dragLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setContainerScrollView(ScrollView containerScrollView) {
		this.containerScrollView = containerScrollView;
	}

	public void addElementView(View elementView, View body) {
		addElementView(elementView, body, getChildCount());
	}

	public void addElementView(final View elementView, final View body, int index) {
		addView(elementView, Math.max(1, Math.min(index, getChildCount())));
		elementView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startDrag(elementView, body != null ? body : elementView);
				return true;
			}
		});
	}

	private void startDrag(View elementView, View body) {
		dragged = elementView;
		draggedBody = body;
		bodyBackground = body.getBackground();
		body.setBackgroundColor(parse(accentColor, Color.LTGRAY));
		elementView.setAlpha(0.8f);
		getParent().requestDisallowInterceptTouchEvent(true);
		View trash = getRootView().findViewById(R.id.deleteWrapper);
		if (trash != null) trash.setVisibility(VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragged != null || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragged == null)
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveTo(ev.getY());
			autoScroll(ev.getRawY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			draggedBody.setBackground(bodyBackground);
			dragged.setAlpha(1f);
			View trash = getRootView().findViewById(R.id.deleteWrapper);
			if (trash != null) {
				Rect bounds = new Rect();
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && trash.getGlobalVisibleRect(bounds)
						&& bounds.contains((int) ev.getRawX(), (int) ev.getRawY()))
					removeView(dragged);
				trash.setVisibility(GONE);
			}
			dragged = null;
			draggedBody = null;
			break;
		}
		return true;
	}

	/** Puts the dragged view in the place of the element under y. */
	private void moveTo(float y) {
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != dragged && y >= child.getTop() && y < child.getBottom()) {
				removeView(dragged);
				addView(dragged, i);
				return;
			}
		}
	}

	private void autoScroll(float rawY) {
		if (containerScrollView == null)
			return;
		Rect bounds = new Rect();
		containerScrollView.getGlobalVisibleRect(bounds);
		int edge = bounds.height() / 8;
		if (rawY < bounds.top + edge)
			containerScrollView.smoothScrollBy(0, -edge / 2);
		else if (rawY > bounds.bottom - edge)
			containerScrollView.smoothScrollBy(0, edge / 2);
	}

	private static int parse(String color, int fallback) {
		try {
			return Color.parseColor(color);
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
