/*
 * Shows a push as a pop-up over the app: the launching intent's extras give the title and the
 * message, and the button closes the screen.
 */
package com.jaltaTix;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.data.model.AppData;
import com.paptap.R;

/**
 * A push shown as a pop-up over the business app: its title (biz_mod_mod_name) and message, closed by its button.
 */
public class PopUp extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_popup);
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.popupTitle)).setText(extras.getString("biz_mod_mod_name", ""));
		((TextView) findViewById(R.id.popupMessage)).setText(extras.getString("message", ""));
		TextView close = findViewById(R.id.popupClose);
		// An empty main color leaves the button's color from the layout, because Color.parseColor
		// would throw on an empty string.
		if (!AppData.Session.theme.getMainColor().isEmpty()) close.setTextColor(Color.parseColor(AppData.Session.theme.getMainColor()));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				// Called right after finish so that the screen leaves with these animations rather
				// than the default ones.
				overridePendingTransition(R.anim.stay, R.anim.bottom_down);
			}
		});
	}
}
