package com.selmedor;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.ScratchCard;
import com.google.gson.Gson;
import com.paptap.R;

import org.json.JSONObject;

import devTools.JsonTask;
import devTools.Utils;

/**
 * The prizes a business app shows over its screen (the activity's prize layout): points received, a new
 * membership level, a scratch card. The prize stays until its Close button is tapped.
 */
public class PrizeHelper {

	/** A scratch card as the backend sends it: {type ("color" or a picture), imageUrl}. */
	public static ScratchCard parseCard(JSONObject card) {
		return new Gson().fromJson(card.toString(), ScratchCard.class);
	}

	/** Asks for the scratch card of a push (external id); the reply comes to the screen as 639 {data: card}. */
	public static void requestScratchCard(Activity activity, String externalId) {
		new JsonTask(639, (JsonTask.JsonCallback) activity, activity).execute(String.format("%s/api/user_api.php?action=getScratchCard&bizid=%s&id=%s",
				Utils.getPref("paptapUrl", activity), AppData.Session.biz.getBizId(), externalId), AppData.Session.biz.getBizId());
	}

	public static void showPoints(RelativeLayout layout, int points, boolean animated, String text) {
		View prize = show(layout, String.format("+%d", points), text);
		if (animated) prize.startAnimation(AnimationUtils.loadAnimation(layout.getContext(), R.anim.bottom_up));
	}

	/** The card: its picture, or the theme's accent colour for a colour card. */
	public static void showCard(RelativeLayout layout, ScratchCard card) {
		ImageView image = show(layout, "", "").findViewById(R.id.prizeImage);
		image.setVisibility(View.VISIBLE);
		if (card.getImage() != null) image.setImageBitmap(card.getImage());
		else image.setBackgroundColor(Color.parseColor(AppData.Session.theme.getAccentColor().isEmpty() ? "#FF7043" : AppData.Session.theme.getAccentColor()));
	}

	public static void showCardAnimated(RelativeLayout layout, ScratchCard card, boolean fromPush) {
		showCard(layout, card);
		layout.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(layout.getContext(), R.anim.bottom_up));
	}

	public static View show(final RelativeLayout layout, String title, String text) {
		layout.removeAllViews();
		View prize = LayoutInflater.from(layout.getContext()).inflate(R.layout.prize_overlay, layout, false);
		((TextView) prize.findViewById(R.id.prizeTitle)).setText(title);
		((TextView) prize.findViewById(R.id.prizeText)).setText(text);
		prize.findViewById(R.id.prizeClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layout.removeAllViews();
				layout.setVisibility(View.GONE);
			}
		});
		layout.addView(prize);
		layout.setVisibility(View.VISIBLE);
		return prize;
	}
}
