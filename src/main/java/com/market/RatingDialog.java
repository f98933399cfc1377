/*
 * Inflates rating_dialog with the business icon, a star bar and a review box. On confirm it sends
 * a request through JsonTask with code 2 and itself as callback. getJSON then writes the reply's
 * average into the bar that rate stored in pageRating. That field is shared, so if rate is called
 * again before a reply arrives, the reply lands on the newer bar.
 */
package com.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.paptap.R;

import config.AnimationConfig;

import devTools.JsonTask;
import devTools.JsonTask.JsonCallback;
import devTools.Utils;

import org.json.JSONObject;

import ui.objects.RoundedImageView;

/**
 * The bizinfo page's "rate it": stars and a review for one business, sent under the user's name
 * (pref usr_name) with the market's setRating request; none is sent without a star. The reply's average ("avarage") is shown on the
 * page's rating bar.
 */
public class RatingDialog implements JsonCallback {

	private final Main main;
	private RatingBar pageRating;

	public RatingDialog(Main main) {
		this.main = main;
	}

	public void rate(final String bizId, String icon, RatingBar ratingBar) {
		// getJSON runs later with only the reply, so it can reach the page's bar only through this
		// field.
		this.pageRating = ratingBar;
		View view = main.getLayoutInflater().inflate(R.layout.rating_dialog, null);
		RoundedImageView iconView = (RoundedImageView) view.findViewById(R.id.ratingIcon);
		// The icon name goes under "{paptapUrl}/icon/", the same path the featured grid uses.
		String cachedImage = Utils.resolveUrl(String.format("%s/icon/%s", Utils.getPref("paptapUrl", main), icon), icon);
		iconView.setTag(cachedImage);
		main.imageLoader.loadImage(cachedImage, main, iconView, 80, 80);
		final RatingBar stars = (RatingBar) view.findViewById(R.id.ratingStars);
		final EditText review = (EditText) view.findViewById(R.id.ratingReview);
		new AlertDialog.Builder(main).setView(view)
				.setPositiveButton(main.getString(R.string.menu_label_139), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (stars.getRating() == 0) { // no star picked: refused, as MainApp's rating popup does
							Utils.showToast(main, (ViewGroup) main.findViewById(R.id.custom_toast_layout_id), main.getString(R.string.select_rating), "error", false);
							// AlertDialog closes on any button press, so after this toast the user
							// must open the dialog again.
							return;
						}
						// The business id, user name and review text pass through
						// AnimationConfig.encode; the float rating goes in as formatted, so 4
						// stars sends rating=4.0 and 3.5 stars sends rating=3.5.
						new JsonTask(2, RatingDialog.this, main).execute(new String[] {
								String.format("%s/api/app_market.php?action=%s&bizid=%s&rating=%s&name=%s&review=%s",
										Utils.getPref("paptapUrl", main), "setRating", AnimationConfig.encode(bizId), stars.getRating(),
										AnimationConfig.encode(Utils.getPref("usr_name", main)), AnimationConfig.encode(review.getText().toString())), null });
					}
				})
				.setNegativeButton(main.getString(R.string.menu_label_9), null).show();
	}

	@Override
	public void getJSON(int server, String resp) {
		try {
			// A reply that is not JSON, lacks "avarage" or holds a non-numeric value falls to the
			// catch. The page bar then stays unchanged and an error toast shows.
			pageRating.setRating(Float.parseFloat(new JSONObject(resp).getString("avarage")));
		} catch (Exception e) {
			Utils.showToast(main, (ViewGroup) main.findViewById(R.id.custom_toast_layout_id), main.getString(R.string.comunication_error), "error");
		}
	}
}
