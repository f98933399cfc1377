/*
 * Binds each Review to a row: name and text in the theme's text colour, the date, the star rating,
 * and the reviewer's picture or the default avatar. The two review listeners are adapted to
 * RowAdapter's interfaces through method references.
 */
package com.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.Review;
import com.paptap.R;

import devTools.Utils;

import java.util.ArrayList;

/** An item's reviews: the reviewer's picture and name, the stars, the date and the text. */
public class ReviewAdapter extends RowAdapter<Review> {

	public interface OnReviewClickListener {
		void onReviewClick(Review review);
	}

	/** A long press on a review. */
	public interface OnReviewActionListener {
		void onReviewAction(Review review);
	}

	public ReviewAdapter(Activity activity, ArrayList<Review> reviews, int layout, OnReviewClickListener clickListener, OnReviewActionListener actionListener) {
		// The method references are evaluated here, so a null listener fails at construction and
		// not at the first tap.
		super(activity, reviews, layout, clickListener::onReviewClick, actionListener::onReviewAction);
	}

	@Override
	void bind(View row, Review review) {
		// The date and the rating strings below are parsed as numbers, so text that isn't a number
		// throws during bind.
		int textColor = Color.parseColor(AppData.Session.theme.getTextColor());
		((TextView) row.findViewById(R.id.reviewName)).setText(review.getName());
		((TextView) row.findViewById(R.id.reviewName)).setTextColor(textColor);
		((TextView) row.findViewById(R.id.reviewText)).setText(review.getText());
		((TextView) row.findViewById(R.id.reviewText)).setTextColor(textColor);
		// the date is in epoch seconds, "" when unknown
		((TextView) row.findViewById(R.id.reviewDate)).setText(review.getDate().isEmpty() ? "" : Utils.formatDate(Long.parseLong(review.getDate())));
		((RatingBar) row.findViewById(R.id.reviewRating)).setRating(Float.parseFloat(review.getRating()));
		ImageView picture = (ImageView) row.findViewById(R.id.reviewPic);
		// A review without a picture sets the avatar explicitly, so a recycled row never shows the
		// previous reviewer's picture.
		if (review.getPicture().isEmpty())
			picture.setImageResource(R.drawable.avatar);
		else
			imageLoader.loadImage(review.getPicture(), activity, picture);
	}
}
