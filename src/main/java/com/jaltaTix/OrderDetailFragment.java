/*
 * Shows the full detail screen for the Order passed in the fragment arguments: header fields,
 * shipping address, one row per product and a price summary, all tinted with the theme colors.
 * onCreateView stores the inflater, container, root view and activity, then reads the arguments,
 * and only then calls populateCategories, which depends on all of them. When a payment_status
 * argument is present and is not "1", the code reveals a purchase button that lives in the host
 * activity's layout and wires it to a purchase pop-up. onDetach reverts that shared layout under
 * the same test. onActivityResult reacts to the pop-up's closing codes.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.data.model.AppData.Session;
import com.data.model.Product;
import com.paptap.R;

import devTools.ImageLoader;
import devTools.Utils;

import java.util.Locale;

public class OrderDetailFragment extends BizBaseFragment {

	/**
	 * The order being displayed, read from the "order_data" argument. populateCategories fills
	 * every field from it, and the purchase button passes it on to the pop-up unchanged.
	 */
	public com.data.model.Order order;
	/**
	 * The raw "payment_status" argument. When the argument is absent it is null, and then neither
	 * populateCategories nor onDetach touches couponLayout.
	 */
	private String paymentStatus;
	/**
	 * True whenever a "payment_request" argument exists, even an empty string. It hides the
	 * comments block and relabels the date and ID rows.
	 */
	private boolean hasPaymentRequest;
	/**
	 * A view found in the host activity, not in rootView, so any change to it outlives this
	 * fragment unless onDetach reverts it. It is assigned only when the purchase button is shown.
	 */
	private RelativeLayout couponLayout;
	/**
	 * The parent passed to onCreateView, kept so that product cells can be inflated with its
	 * layout params.
	 */
	public ViewGroup container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container2, Bundle savedInstanceState) {
		super.onCreateView(inflater, container2, savedInstanceState);
		View view = inflater.inflate(R.layout.order_full, container2, false);

		// These fields must be set before populateCategories runs, because it reads rootView,
		// activity, inflater and container.
		container = container2;
		rootView = view;
		// The inflated view's context is cast to Activity. It is later used for the image loader,
		// the pop-up intent, the screen transition and dialogs.
		activity = (Activity) view.getContext();
		this.inflater = inflater;

		readArguments();
		Bundle bundle = getArguments();
		order = (com.data.model.Order) bundle.getSerializable("order_data");// get
																		// order
																		// info
		paymentStatus = bundle.getString("payment_status");
		hasPaymentRequest = bundle.getString("payment_request") != null;

		setHeaderText(modName);// set menu title
		applyTheme(false);// apply theme colors
		collapseHeaderDefault();
		populateCategories();
		return view;
	}

	private void populateCategories() {

		// Orders of type "request" hide both shipping blocks and show the due-date row instead.
		// The same test later hides each product's image and variations.
		if (order.getOrderType().equals("request")) {
			rootView.findViewById(R.id.shippingWrapper).setVisibility(View.GONE); 
			rootView.findViewById(R.id.shippingPriceWrapper).setVisibility(View.GONE);
			rootView.findViewById(R.id.dueDateWrapper).setVisibility(View.VISIBLE);
		}
		
		// order label
		TextView txtMainLabel = (TextView) rootView.findViewById(R.id.txtMainLabel);
		txtMainLabel.setText(getResources().getString(R.string.menu_label_402));
		txtMainLabel.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

		// Date Label
		TextView txtDateLabel = (TextView) rootView.findViewById(R.id.txtDateLabel);
		txtDateLabel.setText(getResources().getString(R.string.menu_label_358));
		txtDateLabel.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

		// Date Value
		TextView txtDate = (TextView) rootView.findViewById(R.id.txtDate);
		txtDate.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		// The date row stays blank when the order has no date. Otherwise the date part and the
		// time part are formatted separately and joined with a single space.
		if (order.getOrderDate() != null) {
			String strDate = order.getOrderDate().trim();
			String thedate = Utils.formatDate(strDate) + " " + Utils.formatTime(strDate);
			txtDate.setText(thedate);
		}

		// Due Date Label
		txtDate = (TextView) rootView.findViewById(R.id.txtDueDateLabel);
		txtDate.setText(getResources().getString(R.string.due_date));
		txtDate.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

		// Due Date Value
		txtDate = (TextView) rootView.findViewById(R.id.txtDueDate);
		txtDate.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		if (order.getDueDate() != null) {
			// The due date has a midnight time appended before formatting, and only the formatted
			// date part is displayed.
			String strDate = String.format("%s 00:00:00", order.getDueDate().trim());
			String thedate = Utils.formatDate(strDate);
			txtDate.setText(String.format("%s", thedate));
		}

		// Order ID Label
		TextView txtIDLabel = (TextView) rootView.findViewById(R.id.txtIDLabel);
		txtIDLabel.setText(getResources().getString(R.string.menu_label_359));
		txtIDLabel.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

		// Order ID Value
		TextView txtID = (TextView) rootView.findViewById(R.id.txtID);
		txtID.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtID.setText(order.getOrderId());

		// Payment method Label
		TextView txtMethod = (TextView) rootView.findViewById(R.id.txtMethodLabel);
		txtMethod.setText(String.format("%s:", getResources().getString(R.string.menu_label_264)));
		txtMethod.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

		// Payment method Value
		txtMethod = (TextView) rootView.findViewById(R.id.txtMethod);
		txtMethod.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtMethod.setText(order.getPaymentMethod());

		// Payment Status Label
		TextView txtStatus = (TextView) rootView.findViewById(R.id.txtStatusLabel);
		txtStatus.setText(String.format("%s:", getResources().getString(R.string.menu_label_403)));
		txtStatus.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

		// Payment Status Value
		txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);
		txtStatus.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtStatus.setText(order.getPaymentStatus());

		// saparator1
		LinearLayout saparator1 = (LinearLayout) rootView.findViewById(R.id.saparator1);
		saparator1.setBackgroundColor(Utils.colorWithAlpha(Session.ThemeConfig.getTextColor(), "99"));

		// Shipping Label
		TextView txtShipping = (TextView) rootView.findViewById(R.id.txtShippingLabel);
		txtShipping.setText(getResources().getString(R.string.menu_label_405));
		txtShipping.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

		// Name Label
		TextView txtName = (TextView) rootView.findViewById(R.id.txtNameLabel);
		txtName.setText(String.format("%s:", getResources().getString(R.string.menu_label_247)));
		txtName.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

		// Name Value
		txtName = (TextView) rootView.findViewById(R.id.txtName);
		txtName.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtName.setText(order.getName());

		// Comments Value
		txtName = (TextView) rootView.findViewById(R.id.commentText);
		txtName.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtName.setText(order.getComments());

		// ShipTo Label
		TextView txtShip = (TextView) rootView.findViewById(R.id.txtShipLabel);
		txtShip.setText(String.format("%s:", getResources().getString(R.string.menu_label_308)));
		txtShip.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

		// ShipTo Value
		txtShip = (TextView) rootView.findViewById(R.id.txtShip);
		txtShip.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtShip.setText(order.getAddress());
		// Each address line is hidden only when its value is exactly the empty string. Its text
		// and color are still set first, so a hidden row never takes up space.
		if (order.getAddress().equals("")) {
			txtShip.setVisibility(View.GONE);
		}

		// ShipTo2 Value
		txtShip = (TextView) rootView.findViewById(R.id.txtShip2);
		txtShip.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtShip.setText(order.getAddress2());
		if (order.getAddress2().equals("")) {
			txtShip.setVisibility(View.GONE);
		}

		// city Value
		txtShip = (TextView) rootView.findViewById(R.id.txtCity);
		txtShip.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtShip.setText(order.getCity());
		if (order.getCity().equals("")) {
			txtShip.setVisibility(View.GONE);
		}

		// Country Value
		txtShip = (TextView) rootView.findViewById(R.id.txtCountry);
		txtShip.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		// The country code is turned into a display name for the text, but the emptiness test
		// below runs on the raw code.
		txtShip.setText(Utils.getCountryName(order.getCountry(), getContext()));
		if (order.getCountry().equals("")) {
			txtShip.setVisibility(View.GONE);
		}

		// Zip Value
		txtShip = (TextView) rootView.findViewById(R.id.txtzip);
		txtShip.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		// The zip code follows the country on the same line, so a comma goes in front only when a
		// country is present. For example, country "FR" with zip "12345" shows ", 12345", while an
		// empty country shows just "12345".
		String coma = ", ";
		if (order.getCountry().equals("")) {
			coma = "";
		}

		txtShip.setText(String.format("%s%s", coma, order.getZip()));

		if (order.getZip().equals("")) {
			txtShip.setVisibility(View.GONE);
		}

		// Ship Status Label
		TextView txtShippingStatusValue = (TextView) rootView.findViewById(R.id.txtShipStatusLabel);
		txtShippingStatusValue.setText(String.format("%s:", getResources().getString(R.string.menu_label_360)));
		txtShippingStatusValue.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

		// Ship Status Value
		txtShippingStatusValue = (TextView) rootView.findViewById(R.id.txtShipStatus);
		txtShippingStatusValue.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtShippingStatusValue.setText(order.getShippingStatus());

		// space
		LinearLayout saparator2 = (LinearLayout) rootView.findViewById(R.id.saparator2);
		saparator2.setBackgroundColor(Utils.colorWithAlpha(Session.ThemeConfig.getTextColor(), "99"));
		LinearLayout saparator3 = (LinearLayout) rootView.findViewById(R.id.saparator3);
		saparator3.setBackgroundColor(Utils.colorWithAlpha(Session.ThemeConfig.getTextColor(), "99"));

		// Summery Label
		TextView txtSummery = (TextView) rootView.findViewById(R.id.txtSummeryLabel);
		txtSummery.setText(getResources().getString(R.string.menu_label_406));
		txtSummery.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

		// Comment Label
		txtSummery = (TextView) rootView.findViewById(R.id.txtCommentLabel);
		txtSummery.setText(getResources().getString(R.string.comments));
		txtSummery.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

		// order item
		LinearLayout listItemLayout = (LinearLayout) rootView.findViewById(R.id.productsWrapper);
		// A new loader is created on each populate call and shared by every product cell built in
		// the loop below.
		imageLoader = new ImageLoader(activity);

		for (int j = 0; j < order.getProducts().size(); j++) {

			// Each cell is inflated against container only to get layout params, without being
			// attached. It is added to productsWrapper at the end of the loop, so rows appear in
			// product order.
			View cell = inflater.inflate(R.layout.layout_order_product, container, false);

			Product product = order.getProducts().get(j);

			TextView tvCellLabel = (TextView) cell.findViewById(R.id.txtProductName);
			tvCellLabel.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
			tvCellLabel.setText(product.getName());

			TextView txtVariations = (TextView) cell.findViewById(R.id.txtVariations);
			txtVariations.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));
			txtVariations.setText(product.getVariations());

			ImageView catImage = (ImageView) cell.findViewById(R.id.productsImage);
			// Request orders show no image and no variations. All other orders read
			// product.getImage() to choose how the image is loaded.
			if (order.getOrderType().equals("request")) {
				catImage.setVisibility(View.GONE);
				txtVariations.setVisibility(View.GONE);
			} else {
				// An image string starting with "http" is loaded as a URL, and the URL is stored
				// as the view's tag. Any other string is loaded by name from this business's
				// bizImages folder.
				if (product.getImage().startsWith("http")) {
					catImage.setTag(product.getImage());
					imageLoader.loadImage(product.getImage(), activity, catImage);
				} else {
					imageLoader.loadImage(product.getImage(), activity, catImage, String.format("bizImages/%s", Session.bizInfo.getBizId()), 43, 27, true);
				}
			}

			txtVariations = (TextView) cell.findViewById(R.id.txtQuantity);
			txtVariations.setText(String.format("%s:", getResources().getString(R.string.menu_label_307)));
			txtVariations.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

			txtVariations = (TextView) cell.findViewById(R.id.txtQuantityValue);
			txtVariations.setText(product.getQuantity());
			txtVariations.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

			TextView totalUnitLabel = (TextView) cell.findViewById(R.id.totalUnitLabel);
			totalUnitLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));
			totalUnitLabel.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

			txtVariations = (TextView) cell.findViewById(R.id.totalUnitPrice);
			// The row total is quantity times unit price, both parsed from strings, printed with
			// two decimals in the English locale so the separator is always a dot. For example,
			// quantity "3" and price "2.5" give "7.50" followed by the order currency.
			txtVariations.setText(String.format(Locale.ENGLISH, "%.2f %s", (Float.parseFloat(product.getQuantity()) * Float.parseFloat(product.getPrice())), order.getCurrency()));
			txtVariations.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

			// Price and new price are compared as raw strings, so any textual difference shows the
			// new-price row. That row is quantity times the new price: quantity "3" and new price
			// "2" give "6.00". The old total above it is drawn struck through.
			if (!product.getPrice().equals(product.getNewPrice())) {
				cell.findViewById(R.id.newPriceLayout).setVisibility(View.VISIBLE);

				TextView priceLabel = (TextView) cell.findViewById(R.id.newPriceLabel);
				priceLabel.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));

				TextView priceValue = (TextView) cell.findViewById(R.id.newPriceValue);
				priceValue.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
				priceValue.setText(String.format(Locale.ENGLISH, "%.2f %s", (Float.parseFloat(product.getQuantity()) * Float.parseFloat(product.getNewPrice())), order.getCurrency()));

				// strike through the old price
				txtVariations.setPaintFlags(totalUnitLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				totalUnitLabel.setTextColor(Utils.getSecondaryColor(Session.ThemeConfig.getTextColor()));
			}

			LinearLayout saparatorProduct = (LinearLayout) cell.findViewById(R.id.saparatorProduct);
			saparatorProduct.setBackgroundColor(Utils.colorWithAlpha(Session.ThemeConfig.getTextColor(), "99"));

			listItemLayout.addView(cell);
		}

		// Sub-Total Label
		TextView txtSummeryItem = (TextView) rootView.findViewById(R.id.txtSubTotalLabel);
		txtSummeryItem.setText(String.format("%s:", getResources().getString(R.string.menu_label_315)));
		txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

		// Sub-Total Value
		txtSummeryItem = (TextView) rootView.findViewById(R.id.txtSubTotal);
		txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		// Subtotal, VAT, shipping and total each come straight from the order's own string values
		// parsed as floats. Nothing here adds them up, so each string must be numeric.
		txtSummeryItem.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getSubtotal()), order.getCurrency()));

		// Vat Label
		txtSummeryItem = (TextView) rootView.findViewById(R.id.txtVatLabel);
		txtSummeryItem.setText(String.format("%s:", getResources().getString(R.string.menu_label_242)));
		txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

		// Vat Value
		txtSummeryItem = (TextView) rootView.findViewById(R.id.txtVat);
		txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtSummeryItem.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getVat()), order.getCurrency()));

		// Shipping Label
		txtSummeryItem = (TextView) rootView.findViewById(R.id.txtShippingPriceLabel);
		txtSummeryItem.setText(String.format("%s:", getResources().getString(R.string.menu_label_364)));
		txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

		// Shipping Value
		txtSummeryItem = (TextView) rootView.findViewById(R.id.txtShippingPrice);
		txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		txtSummeryItem.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getShippingPrice()), order.getCurrency()));

		// The discount row appears only when the discount is non-null and non-empty, printed with
		// a leading minus: "5" becomes "-5.00" plus the currency. Otherwise the whole discount
		// layout is hidden.
		if (order.getDiscount() != null && !order.getDiscount().equals("")) {
			// Discount Label
			txtSummeryItem = (TextView) rootView.findViewById(R.id.discountText);
			txtSummeryItem.setText(String.format("%s", getResources().getString(R.string.membership_discount)));
			txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

			// Discount Value
			txtSummeryItem = (TextView) rootView.findViewById(R.id.txtDiscountAmount);
			txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
			txtSummeryItem.setText(String.format(Locale.ENGLISH, "-%.2f %s", Float.parseFloat(order.getDiscount()), order.getCurrency()));

		} else {
			// no Discount
			rootView.findViewById(R.id.membershipDiscountLayout).setVisibility(View.GONE);
		}

		// Amount Label
		txtSummeryItem = (TextView) rootView.findViewById(R.id.txtAmountLabel);
		txtSummeryItem.setText(String.format("%s:", getResources().getString(R.string.menu_label_243)));
		txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));

		// Amount Value
		txtSummeryItem = (TextView) rootView.findViewById(R.id.txtAmount);
		// The grand total uses the theme highlight color, while every other summary value uses the
		// text color.
		txtSummeryItem.setTextColor(Color.parseColor(Session.ThemeConfig.getHighlightColor()));
		txtSummeryItem.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getTotal()), order.getCurrency()));

		// Any non-null status other than "1" turns the activity's coupon bar into a purchase bar.
		// The coupon input is hidden, the button is shown, and spaceOrder is made visible in this
		// screen.
		if (paymentStatus != null && !paymentStatus.equals("1")) {// nudge user to pay if not paid yet
			couponLayout = (RelativeLayout) getActivity().findViewById(R.id.cuponCodeLayout);
			couponLayout.setVisibility(View.VISIBLE);

			couponLayout.findViewById(R.id.purchaseBtn).setVisibility(View.VISIBLE);
			couponLayout.findViewById(R.id.couponWrapper).setVisibility(View.GONE);
			rootView.findViewById(R.id.spaceOrder).setVisibility(View.VISIBLE);
			couponLayout.findViewById(R.id.purchaseBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A logged-in user gets the ActionPopUp with the "purchase" layout, express
					// set to "1" and this order. It is started under request code 1, so its result
					// arrives in onActivityResult. Other users get a dialog tagged
					// "askForMerchant".
					if (Session.isLoggedIn()) {// if there is a session, prompt user to buy
						Intent actionIntent = new Intent(activity, ActionPopUp.class);
						Bundle b = new Bundle();
						b.putString("Label", getResources().getString(R.string.menu_label_240));
						b.putString("Layout", "purchase");
						b.putString("express", "1");
						b.putSerializable("orderData", order);
						actionIntent.putExtras(b);
						startActivityForResult(actionIntent, 1);
						activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
					} else {// no session, ask user if merchant
						Utils.showDialog(activity, false, getResources().getString(R.string.menu_label_330), getResources().getString(R.string.menu_label_9), "", "askForMerchant");
					}
				}
			});
		}

		// This runs after the date and ID labels were set above, so its text replaces theirs.
		if (hasPaymentRequest) {// hide comment &  replace date & ID labels
			rootView.findViewById(R.id.commentsWrapper).setVisibility(View.GONE);
			txtDateLabel.setText(getResources().getString(R.string.payment_date));
			txtIDLabel.setText(getResources().getString(R.string.payment_id));
		}
		
		((BizBaseActivity) getActivity()).dismissProgress();
	}

	@Override
	public void onDetach() {
		// Restores the list navigation and the expanded header that this screen changed. It then
		// reverts the activity's coupon bar under the same status test that revealed it.
		showListNav();
		expandHeaderDefault();
		if (paymentStatus != null && !paymentStatus.equals("1")) {
			couponLayout.setVisibility(View.GONE);
			couponLayout.findViewById(R.id.purchaseBtn).setVisibility(View.GONE);
			couponLayout.findViewById(R.id.couponWrapper).setVisibility(View.VISIBLE);
		}
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back navigation is shown every time the screen resumes, and onDetach switches back to
		// list navigation.
		showBackNav();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The payment flow returns 627 when it closes on the paid order and 626 when it is closed
		// (after paying too); requestPayd tells a paid request. Any other result is ignored.
		if (resultCode == 626 || resultCode == 627) {// user paid for the order
			String requestOrderOrigin = Utils.getPref("requestPayd", getActivity());
			if (requestOrderOrigin.equals("1")) {// if the user paid from a payment request update and refresh the request history
				PersonalZoneFragment personalZone = (PersonalZoneFragment) getActivity().getSupportFragmentManager().findFragmentByTag("PersonalZone");
				if (personalZone != null) {
					personalZone.clearChatCache();
				}
				((BizBaseActivity) getActivity()).startCredentials(true);
			}
		}
	}
}
