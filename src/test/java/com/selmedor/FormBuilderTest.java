/*
 * Robolectric tests that build FormBuilder forms in a bare Activity and check FormBuilder's static
 * helpers. open() drives FormBuilder's static state: it sets formContainer, calls openForm, then
 * inflates one row for each entry of FormBuilder.fields, so a test must call open before it reads
 * any view. buildPayload's refusals are checked as the codes "-1" to "-4", and its accepted output
 * as a query-style string. The plan, invoice and theme parsers and isBizAdmin are called directly,
 * isBizAdmin against a row written through DatabaseHelper.
 */
package com.selmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.data.model.Business;
import com.data.model.Element;
import com.data.model.FormField;
import com.data.model.Product;
import com.paptap.R;

import config.AnimationConfig;
import devTools.DatabaseHelper;
import devTools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FormBuilder's rules: buildPayload's checks, the parsers, isBizAdmin, the discount fields' sync, the date order. */
@RunWith(RobolectricTestRunner.class)
public class FormBuilderTest {

	/**
	 * Both fields are set again for each test. form is replaced on every open call, so view() only
	 * searches the form opened last.
	 */
	private Activity activity;
	private LinearLayout form;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.putPref("appManagerColor", "#1F4E8C", activity);
	}

	/** Opens a form as the owner's form host does: a row per field, inflated from the layout its style names. */
	private void open(String formName, Object data) {
		form = new LinearLayout(activity);
		// The container is set before openForm. openForm fills FormBuilder.fields, which the loop
		// below reads.
		FormBuilder.formContainer = form;
		FormBuilder.openForm(formName, data);
		for (FormField field : FormBuilder.fields) {
			// getIdentifier gives 0 when the style names no layout resource, and a field like that
			// gets no row.
			int layout = activity.getResources().getIdentifier(field.getStyle(), "layout", activity.getPackageName());
			if (layout == 0) continue;
			// createFieldView binds the field to the inflated row. When it returns null, no row is
			// added.
			View row = FormBuilder.createFieldView(LayoutInflater.from(activity).inflate(layout, form, false), field, activity);
			if (row != null) form.addView(row);
		}
	}

	/**
	 * Finds a field by its tag. A tag that is missing gives null, so a setText call on the result
	 * then throws NullPointerException.
	 */
	private TextView view(String tag) {
		return (TextView) form.findViewWithTag(tag);
	}

	/**
	 * A customer JSON object in which each listed key is present with an empty string value.
	 */
	private static JSONObject customer() throws Exception {
		JSONObject json = new JSONObject();
		for (String key : "cust_first_name cust_email cust_gender cust_birth_date cust_wedding_date cust_comments cust_country cust_state cust_city cust_address cust_zip cust_phone2 valid_phone cust_phone1 cust_number".split(" "))
			json.put(key, "");
		return json;
	}

	@Test
	public void buildPayloadRefusesMissingRequiredFieldsAndBadEmailsPhonesAndLinks() throws Exception {
		open("contactInfo", new Business());
		// An empty Business leaves required fields blank, which gives -1. The later checks give -2
		// for an email without a domain, -3 for a phone number with letters and -4 for a video
		// link that is not a URL.
		assertEquals("-1", FormBuilder.buildPayload(form, ""));
		view("biz_e_mail").setText("dana@");
		assertEquals("-2", FormBuilder.buildPayload(form, ""));
		view("biz_e_mail").setText("dana@example.com");
		view("biz_office_tele").setText("555 0100");
		String payload = FormBuilder.buildPayload(form, "");
		// Values come out encoded twice. "@" becomes %40 and then %2540, and the space in "555
		// 0100" becomes %20 and then %2520.
		assertTrue(payload, payload.contains("biz_email=dana%2540example.com") && payload.contains("biz_phone1=555%2520"));

		open("customerDetails", customer());
		view("cust_phone2").setText("call me");
		assertEquals("-3", FormBuilder.buildPayload(form, ""));

		open("editVideoElement", new Element());
		view("md_info").setText("not a link");
		assertEquals("-4", FormBuilder.buildPayload(form, ""));
	}

	@Test
	public void datesAreShownInTheDateOrderAndSentAsYearMonthDay() throws Exception {
		open("customerDetails", customer());
		FormBuilder builder = new FormBuilder();
		// onDateSet writes into whatever view statusText holds, so it is pointed at the birth date
		// field first.
		builder.statusText = view("cust_birth_date");
		AnimationConfig.setDateFormat("1");
		// The month is zero-based, so 2024, 2, 7 means March 7. Format "1" shows the month first
		// (03/07/2024) and "0" shows the day first (07/03/2024). The payload carries 2024-03-07 in
		// both cases.
		builder.onDateSet(null, 2024, 2, 7);
		assertEquals("03/07/2024", builder.statusText.getText().toString());
		assertTrue(FormBuilder.buildPayload(form, "").contains("cust_birth_date=2024-03-07"));
		AnimationConfig.setDateFormat("0");
		builder.onDateSet(null, 2024, 2, 7);
		assertEquals("07/03/2024", builder.statusText.getText().toString());
		assertTrue(FormBuilder.buildPayload(form, "").contains("cust_birth_date=2024-03-07"));
	}

	@Test
	public void discountPercentAndDiscountedPriceFollowEachOther() {
		open("productDetails", new Product());
		view("md_original_price").setText("80");
		EditText percent = (EditText) form.findViewById(R.id.textDiscount);
		EditText price = (EditText) form.findViewById(R.id.textAdjust);
		// With no discount entered, the discounted price shows the original 80.
		assertEquals("80", price.getText().toString());
		RadioGroup type = (RadioGroup) form.findViewWithTag("discount_type");
		((RadioButton) type.getChildAt(0)).setChecked(true);
		assertFalse(price.isEnabled());
		percent.setText("25");
		assertEquals("60.00", price.getText().toString());
		((RadioButton) type.getChildAt(1)).setChecked(true);
		price.setText("20");
		assertEquals("75.00", percent.getText().toString());
		((RadioButton) type.getChildAt(0)).setChecked(true);
		// A percent over 100 is cut to 100, which brings the price to 0.00.
		percent.setText("150");
		assertEquals("100", percent.getText().toString());
		assertEquals("0.00", price.getText().toString());
	}

	@Test
	public void parsersKeepTheWellFormedEntries() throws Exception {
		JSONArray plans = new JSONArray("[{plan_id:1,plan_group:g,plan_name:Basic,plan_price:9,plan_color:'#fff',is_annual:'0',is_selected:'1'},"
				+ "{plan_id:2,plan_group:g,plan_name:Pro,plan_price:90,plan_color:'#000',is_annual:'1',is_selected:'0'},{plan_id:3}]");
		// The third plan has only plan_id and is dropped, which leaves two plans. With true, only
		// the annual Pro plan is kept.
		assertEquals(2, FormBuilder.parsePlans(plans, false).size());
		assertTrue(FormBuilder.parsePlans(plans, true).get(0).isAnnual() && FormBuilder.parsePlans(plans, true).size() == 1);
		JSONArray invoices = new JSONArray("[{invoice_ref:A1,charge_date:'2024-01-01',payment_method:card,payment_status:paid,total_price:'9'},{invoice_ref:A2}]");
		// The second invoice has only invoice_ref and is dropped.
		assertEquals(1, FormBuilder.parseInvoices(invoices).size());
		JSONArray themes = new JSONArray("[{theme_id:1,theme_name:Sea,preview_images:[a,b,c]},{theme_id:2,theme_name:Sky,preview_images:[a,b]}]");
		// Sky, which has two preview images, is dropped, and Sea, which has three, is kept.
		assertEquals(1, FormBuilder.parseThemes(themes).size());
	}

	@Test
	public void isBizAdminWhenTheBusinessHasAnAdminRow() {
		// Only business id 7 gets a tbl_Biz_Admin row, so only 7 counts as an admin.
		new DatabaseHelper(activity).execute("INSERT INTO tbl_Biz_Admin (ba_biz_id) VALUES ('7')");
		assertTrue(FormBuilder.isBizAdmin("7"));
		assertFalse(FormBuilder.isBizAdmin("8"));
	}
}
