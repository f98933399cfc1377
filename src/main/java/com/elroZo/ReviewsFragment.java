/*
 * Fetches every review of the hosting MarketSimple's appItem and adds one row per review to a
 * vertical list. onCreateView shows the spinner and starts the request; getJSON, the JsonTask
 * callback, hides the spinner, stores the parsed array on appItem, then builds the rows. When
 * offline only a toast appears and the list stays empty.
 */
package com.elroZo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.data.model.Review;
import com.paptap.R;

import devTools.JsonTask;
import devTools.Utils;

import org.json.JSONObject;

/** Lists every review of the page's app, loaded from the server (MainApp shows only the newest). */
public class ReviewsFragment extends Fragment implements JsonTask.JsonCallback {

	private LinearLayout reviewsWrapper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.market_reviews, container, false);
		reviewsWrapper = (LinearLayout) view.findViewById(R.id.reviewsWrapper);
		MarketSimple activity = (MarketSimple) getActivity();
		if (Utils.isOnline(activity)) {
			activity.showLoading();
			// Request index 1 is handed back to getJSON, which does not check it. The URL combines
			// the paptapUrl setting, action getReviews and the app's id, e.g.
			// <paptapUrl>/api/app_market.php?action=getReviews&bizid=42.
			new JsonTask(1, this, activity).execute(String.format("%s/api/app_market.php?action=%s&bizid=%s", Utils.getPref("paptapUrl", activity), "getReviews", activity.appItem.getId()), null);
		} else
			activity.showNoConnection(false);
		return view;
	}

	@Override
	public void getJSON(int index, String json) {
		MarketSimple activity = (MarketSimple) getActivity();
		// Hidden before parsing, so a bad response cannot leave the spinner covering the screen.
		activity.hideLoading();
		try {
			// Invalid JSON or a missing "reviews" array ends here with the error toast and no
			// rows.
			activity.appItem.setReviews(new JSONObject(json).getJSONArray("reviews"));
		} catch (Exception e) {
			Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getString(R.string.comunication_error), "error");
			return;
		}
		for (Review review : activity.appItem.getReviews()) {
			// Inflated without attaching so the row gets its layout params from reviewsWrapper; it
			// is added explicitly below.
			View reviewView = getLayoutInflater().inflate(R.layout.market_review_layout, reviewsWrapper, false);
			((RatingBar) reviewView.findViewById(R.id.reviewRating)).setRating(Float.parseFloat(review.getRating()));
			((TextView) reviewView.findViewById(R.id.reviewName)).setText(review.getName().isEmpty() ? getString(R.string.menu_label_224) : review.getName());
			((TextView) reviewView.findViewById(R.id.reviewText)).setText(review.getText());
			// A non-empty date is parsed as a long and formatted; an empty one leaves the date
			// view as the layout set it.
			if (!review.getDate().isEmpty())
				((TextView) reviewView.findViewById(R.id.reviewDate)).setText(Utils.formatDate(Long.parseLong(review.getDate())));
			reviewsWrapper.addView(reviewView);
		}
	}
}
