/*
 * Turns a shared list of coupons into rows built from market_coupon_item. A recycled row is reused
 * when one is given. Each row gets its header, description and redeem code through setText, then
 * its picture through Main's imageLoader. getView reads filter on every bind, so a change to
 * filter shows from the next redraw on.
 */
package com.market;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.model.Coupon;
import com.paptap.R;

import devTools.Utils;

import java.util.ArrayList;

/**
 * The market's coupons. filter is Main's couponFilter: 0 all coupons, 1 my claimed coupons,
 * which also show their redeem code.
 */
public class CouponAdapter extends BaseAdapter {

	/**
	 * Only the value 1 shows the redeem code; every other value hides it.
	 */
	public int filter = 0;
	private final Main main;
	/**
	 * The caller's list is kept by reference, so getCount and getView always read its current
	 * contents.
	 */
	private final ArrayList<Coupon> coupons;

	public CouponAdapter(Main main, ArrayList<Coupon> coupons) {
		this.main = main;
		this.coupons = coupons;
	}

	@Override
	public int getCount() {
		return coupons.size();
	}

	@Override
	public Object getItem(int position) {
		return coupons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the coupon.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows the last coupon it held, so every view in it is set again
		// below.
		View row = convertView != null ? convertView : main.getLayoutInflater().inflate(R.layout.market_coupon_item, parent, false);
		Coupon coupon = coupons.get(position);
		setText(row, R.id.cuponHeader, coupon.getHeader());
		setText(row, R.id.cuponShortDescription, coupon.getDescription());
		TextView code = setText(row, R.id.cuponCodeNumber, coupon.getRedeemCode());
		// Visibility is set both ways on each bind, because a recycled row may come from the other
		// filter state.
		code.setVisibility(filter == 1 ? View.VISIBLE : View.GONE);
		ImageView image = (ImageView) row.findViewById(R.id.cuponImage);
		// The image name goes under "{paptapUrl}/bizImages/" before resolveUrl; for example
		// "a.png" becomes "{paptapUrl}/bizImages/a.png".
		String cachedImage = Utils.resolveUrl(String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", main), coupon.getImage()), coupon.getImage());
		image.setTag(cachedImage);
		main.imageLoader.loadImage(cachedImage, main, image, 320, 200);
		return row;
	}

	private TextView setText(View row, int id, String value) {
		TextView text = (TextView) row.findViewById(id);
		// Null shows as empty; otherwise the text is trimmed and the escaped quotes \' and \"
		// become plain quotes, so It\'s shows as It's.
		text.setText(value == null ? "" : value.trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		text.setTypeface(main.fontRegular);
		return text;
	}
}
