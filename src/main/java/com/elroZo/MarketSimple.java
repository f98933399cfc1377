package com.elroZo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.data.model.AppItem;
import com.data.model.MarketData;
import com.paptap.R;

/**
 * A plain marketplace page under a title bar, showing the fragment the "fragment" extra names:
 * "Reviews_Fragment" (all reviews of the "app_data" app) or "Profile_Fragment" (the user's name).
 */
public class MarketSimple extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.market_simple);
		Bundle bundle = getIntent().getExtras();
		appItem = (AppItem) bundle.get("app_data");
		marketData = (MarketData) bundle.get("market_data");
		super.onCreate(savedInstanceState);
		findViewById(R.id.mainFramelayoutTitle).setBackgroundColor(Color.parseColor(marketData.getMainColor()));
		((TextView) findViewById(R.id.mainLabel)).setText(bundle.getString("label"));
		findViewById(R.id.arrowBack).setOnClickListener(this);
		if (savedInstanceState == null) {
			Fragment fragment = bundle.getString("fragment").equals("Reviews_Fragment") ? new ReviewsFragment() : new ProfileFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.arrowBack)
			finish();
	}
}
