package devTools;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Styles the toolbars in a screen's view tree: apply() (style() alike) keeps them clear of the
 * status bar when the window draws behind it; applyFade() (enable()) darkens them while a popup
 * covers the screen, removeFade() (disable()) takes that away. The state lives in the views, so
 * a new styler may undo what another did.
 */
public class ToolbarStyler {

	private static final int FADE = 0x99000000;

	private final Activity activity;
	private final View root;

	public ToolbarStyler(Activity activity, View root) {
		this.activity = activity;
		this.root = root;
	}

	public void apply() {
		if (root == null)
			return;
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		if ((flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0)
			return;
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusBar = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
		for (Toolbar toolbar : toolbars()) {
			if (toolbar.getPaddingTop() < statusBar) {
				toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBar,
						toolbar.getPaddingRight(), toolbar.getPaddingBottom());
				ViewGroup.LayoutParams params = toolbar.getLayoutParams();
				if (params != null && params.height > 0)
					params.height += statusBar;
			}
		}
	}

	public void applyFade() {
		for (Toolbar toolbar : toolbars())
			toolbar.setForeground(new ColorDrawable(FADE));
	}

	public void removeFade() {
		for (Toolbar toolbar : toolbars())
			toolbar.setForeground(null);
	}

	private List<Toolbar> toolbars() {
		List<Toolbar> found = new ArrayList<>();
		collect(root, found);
		return found;
	}

	private static void collect(View view, List<Toolbar> found) {
		if (view instanceof Toolbar)
			found.add((Toolbar) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), found);
	}
}
