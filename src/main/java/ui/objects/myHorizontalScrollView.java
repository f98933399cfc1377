package ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal strip of a business's modules on its info page.
 */
public class myHorizontalScrollView extends HorizontalScrollView {

	public myHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
