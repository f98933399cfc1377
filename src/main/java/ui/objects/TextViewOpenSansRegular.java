package ui.objects;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A TextView in Open Sans Regular (assets/fonts/opensansregular.ttf).
 */
public class TextViewOpenSansRegular extends TextView {

	private static Typeface typeface;

	public TextViewOpenSansRegular(Context context) {
		super(context);
		applyFont(context);
	}

	private void applyFont(Context context) {
		try {
			if (typeface == null)
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/opensansregular.ttf");
			setTypeface(typeface);
		} catch (RuntimeException e) {
			// without the font file the default typeface stays
		}
	}
}
