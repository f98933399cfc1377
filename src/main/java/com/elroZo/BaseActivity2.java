package com.elroZo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.AppItem;
import com.data.model.MarketData;
import com.paptap.R;

import devTools.Utils;

/**
 * Base of the marketplace's own screens (MainApp, MarketSimple). The subclass sets its content view
 * and the appItem and marketData extras before calling onCreate, which lays the popup over the
 * content: a loading spinner and a card (title, popupData) that showPopup fills.
 */
public abstract class BaseActivity2 extends AppCompatActivity implements View.OnClickListener {

	public AppItem appItem;
	public MarketData marketData;
	/** True while the popup or the loading spinner covers the screen. */
	public boolean loading = false;

	private View popupLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		popupLayout = getLayoutInflater().inflate(R.layout.market_popup, (ViewGroup) findViewById(android.R.id.content), false);
		addContentView(popupLayout, popupLayout.getLayoutParams());
		((TextView) popupLayout.findViewById(R.id.popupLabel)).setTextColor(Color.parseColor(marketData.getMainColor()));
		popupLayout.findViewById(R.id.btnClosePopUp).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnClosePopUp)
			closePopup();
		if (v.getId() == R.id.offline_reload)
			recreate();
	}

	public void showLoading() {
		loading = true;
		popupLayout.setVisibility(View.VISIBLE);
		popupLayout.findViewById(R.id.mainProgressBarLoading).setVisibility(View.VISIBLE);
	}

	/** The popup stays open when it holds a card; otherwise the cover goes. */
	public void hideLoading() {
		popupLayout.findViewById(R.id.mainProgressBarLoading).setVisibility(View.GONE);
		if (popupLayout.findViewById(R.id.roundedLayout).getVisibility() != View.VISIBLE)
			closePopup();
	}

	/** Opens the card with the title; the caller inflates its content into R.id.popupData. */
	public void showPopup(String title) {
		loading = true;
		((TextView) popupLayout.findViewById(R.id.popupLabel)).setText(title);
		popupLayout.findViewById(R.id.roundedLayout).setVisibility(View.VISIBLE);
		popupLayout.setVisibility(View.VISIBLE);
	}

	public void closePopup() {
		loading = false;
		Utils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE), popupLayout.getWindowToken());
		popupLayout.setVisibility(View.GONE);
		popupLayout.findViewById(R.id.roundedLayout).setVisibility(View.GONE);
		((LinearLayout) popupLayout.findViewById(R.id.popupData)).removeAllViews();
	}

	/**
	 * Without a connection: the whole screen gives way to the offline view with its reload (true, when
	 * there is nothing to show yet), or a toast (false, when an action needs the network).
	 */
	public void showNoConnection(boolean wholeScreen) {
		if (!wholeScreen) {
			Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.no_internet), "error");
			return;
		}
		View offline = getLayoutInflater().inflate(R.layout.offline, null);
		((TextView) offline.findViewById(R.id.offline_message)).setText(getString(R.string.no_internet));
		TextView reload = (TextView) offline.findViewById(R.id.offline_reload);
		reload.setText(getString(R.string.menu_label_129));
		reload.setOnClickListener(this);
		setContentView(offline);
	}

	/**
	 * An app is installed when it has its row of the installed apps (tbl_favorites), however it was
	 * installed (Main's info page or MainApp); this reads it into the session's status.
	 */
	public boolean isFavorite(String appId) {
		new AppData(appId, this);
		return AppData.Session.getStatus().equals("1");
	}

	public void onAppInstalled(String appId) {
		Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.menu_label_44), "ok");
	}

	/**
	 * Opens the app itself as the marketplace's business pages do: com.jaltaTix.Layout<preview info>
	 * on its first screen (view type = preview extra). A missing class is logged.
	 */
	public void openApp(AppItem item) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("biz_id", item.getId());
			bundle.putString("ms_view_type", item.getPreviewExtra());
			bundle.putString("modID", "0");
			bundle.putString("ms_level_no", "1");
			bundle.putString("md_parent", "0");
			bundle.putString("fromMenu", "0");
			Intent intent = new Intent(this, Class.forName(String.format("com.jaltaTix.Layout%s", item.getPreviewInfo())));
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
			Log.w("error", e.getMessage());
		}
	}
}
