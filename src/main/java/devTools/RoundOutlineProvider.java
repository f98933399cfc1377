package devTools;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A rounded-rectangle outline for clipping and elevation shadows: corner radius, shadow alpha,
 * and the left, top and right insets (dp) that keep the shadow off those sides.
 */
public class RoundOutlineProvider extends ViewOutlineProvider {

	private final int radius;
	private final float alpha;
	private final int left;
	private final int top;
	private final int right;

	public RoundOutlineProvider(int radius, float alpha, int left, int top, int right) {
		this.radius = radius;
		this.alpha = alpha;
		this.left = left;
		this.top = top;
		this.right = right;
	}

	@Override
	public void getOutline(View view, Outline outline) {
		float density = view.getResources().getDisplayMetrics().density;
		outline.setRoundRect(Math.round(left * density), Math.round(top * density),
				view.getWidth() - Math.round(right * density), view.getHeight(), radius * density);
		outline.setAlpha(alpha);
	}
}
