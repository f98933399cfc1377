package com.selmedor;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.data.model.CardData;
import com.data.model.FormOption;
import com.data.model.Coupon;
import com.data.model.Employee;
import com.data.model.FormField;
import com.data.model.Loyalty;
import com.data.model.Product;
import com.data.model.Service;
import com.data.model.ChartPoint;
import com.data.model.PieSlice;
import com.data.model.ChartValue;
import com.data.model.ColoredSlice;
import com.data.model.DayHours;
import com.data.model.Module;
import com.data.model.Business;
import com.data.model.Element;
import com.data.model.PageStructure;
import com.data.model.Group;
import com.data.model.Category;
import com.global.PaptapApplication;
import com.paptap.R;
import config.AnimationConfig;
import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONObject;

/**
 * One shared static state backs every form, so building a new form replaces what the previous one
 * left in fields.
 */
public class FormBuilder implements com.fourmob.datetimepicker.date.b_2.b_3 , JsonTask.JsonCallback {

	public static ArrayList<FormField>fields = new ArrayList<FormField>();
	private static String defaultFlag="0";
	public static ArrayList<String>fieldNames=new ArrayList<String>();
	private FormCallback callback;
	public static Object pendingValue;
	public static int mode;
	public static Bundle savedState;
	public static com.google.android.gms.maps.c_2 map;
	public static com.google.android.gms.maps.model.c_2 mapMarker;
	public static View currentView;
	public static Object formContainer;
	final public String title;
	public TextView statusText;
	private static String currentAction;

	public interface FormCallback{
		public void onResult(int mode, Object result);
	}
	/**
	 * The shorter overloads pass -1 for image width, height and both ratios, null for options and
	 * timing, and 0 for char and line counts.
	 */
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, null, -1, -1, -1, -1,null,0,0);
	}
	/**
	 * Passes the char count on and sets the lines count to 0.
	 */
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired,int charCount) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, null, -1, -1, -1, -1,null,charCount,0);
	}
	// Only the lines count is passed on; the char count is not used.
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired,int charCount,int lines) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, null, -1, -1, -1, -1,null,0,lines);
	}

	// Only the lines count is passed on; the char count is not used.
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired,int charCount,int linesCount,ArrayList<FormOption> options) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, options, -1, -1, -1, -1,null,0,linesCount);
	}

	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired, ArrayList<FormOption> options) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, options, -1, -1, -1, -1,null,0,0);
	}

	/**
	 * The value is always "" here; the field's data travels in timing instead.
	 */
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,DayHours timing, boolean isRequired, ArrayList<FormOption> options) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, "", isRequired, options, -1, -1, -1, -1,timing,0,0);
	}
	/**
	 * Example: an app icon passes 1024, 1024, 0.5f and 1f, with no options and no timing.
	 */
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired,int imageWidth,int imageHeight, float imageWRatio,float imageHRatio) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass,
				fieldValue, isRequired, null, imageWidth, imageHeight, imageWRatio,imageHRatio,null,0,0);
	}
	/**
	 * Every string argument goes through Utils.sanitize before it is stored. The numbers, options
	 * and timing are stored exactly as passed.
	 */
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired, ArrayList<FormOption> options,
										 int imageWidth,int imageHeight, float imageWRatio,float imageHRatio,DayHours timing,int charCount,int linesCount) {
		FormField field = new FormField();
		field.setId(Utils.sanitize(fieldId));
		field.setKey(Utils.sanitize(fieldKey));
		field.setType(Utils.sanitize(fieldType));
		field.setStyle(Utils.sanitize(fieldClass));
		field.setValue(Utils.sanitize(fieldValue));
		field.setTitle(Utils.sanitize(fieldTitle));
		field.setRequired(isRequired);
		field.setImageWidth(imageWidth);
		field.setImageHeight(imageHeight);
		field.setWidthRatio(imageWRatio);
		field.setHeightRatio(imageHRatio);
		field.setOptions(options);
		field.setTiming(timing);
		field.setCharCount(charCount);
		field.setLinesCount(linesCount);


		return field;
	}
	// The first point is not written.
	public static String buildPointRows(ArrayList<ChartPoint>points) {
		StringBuilder builder = new StringBuilder();
		int pointIndex = 0;
		for(ChartPoint point : points) {
			if(pointIndex > 0) {
				builder.append(String.format(",['%s',%s,%s]",point.getLabel(),point.getFirstValue(),point.getSecondValue()));
			}
			pointIndex++;
		}
		return builder.toString();
	}
	/**
	 * Each row starts with a comma, so the result can follow an existing row directly. An empty
	 * list gives "".
	 */
	public static String buildSliceRows(ArrayList<PieSlice>slices) {
		StringBuilder builder = new StringBuilder();
		for(PieSlice slice : slices) {
			builder.append(String.format(",['%s',%s]",slice.getLabel(),slice.getValue()));
		}
		return builder.toString();
	}
	/**
	 * Example: a value labelled "Jan" with 3 and 5 gives ",['Jan',3,5]".
	 */
	public static String buildValueRows(ArrayList<ChartValue>values) {
		StringBuilder builder = new StringBuilder();
		for(ChartValue value : values) {
			builder.append(String.format(",['%s',%s,%s]",value.getLabel(),value.getFirstValue(),value.getSecondValue()));
		}
		return builder.toString();
	}
	/**
	 * Colours are handed out by position and there are only five. A sixth slice indexes past the
	 * array and throws ArrayIndexOutOfBoundsException.
	 */
	public static String buildColoredRows(ArrayList<ColoredSlice>slices) {
		StringBuilder builder = new StringBuilder();
		int index = 0;
		String[]colors = {"dc4437","f5b400","1F9D5B","4385f5","92278f"};
		for(ColoredSlice slice : slices) {
			builder.append(String.format(",['%s',%s,'%s']", slice.getLabel(),slice.getValue(),colors[index]));
			index++;
		}
		return builder.toString();
	}
	/**
	 * currentAction is recorded even when formName matches no case. In that case fields keeps
	 * whatever the last form left. A data object of the wrong type throws ClassCastException here,
	 * before any clear.
	 */
	public static void openForm(String formName, Object data) {
		currentAction=formName;
		switch (formName) {
			case "storeListing":
				fillAppInfo((JSONObject) data, PaptapApplication.getContext());
				break;
			case "getSettings":
				fillSettingsForm((JSONObject) data, PaptapApplication.getContext());
				break;
			case "contactInfo":
				fillContactForm((Business) data, PaptapApplication.getContext());
				break;
			case "brand":
				fillBrandForm((Business) data, PaptapApplication.getContext());
				break;
			case "address":
				fillAddressForm((Business) data, PaptapApplication.getContext());
				break;
			case "workingHours":
				fillHoursForm((Business) data, PaptapApplication.getContext());
				break;
			case "customerDetails":
				buildCustomerForm((JSONObject) data, PaptapApplication.getContext());
				break;
			case "editGroup":
				buildCategoryGroupForm((Group) data, PaptapApplication.getContext());
				break;
			case "editEmployee":
				buildEmployeeForm((Employee) data, PaptapApplication.getContext());
				break;
			case "editService":
				buildServiceForm((Service) data, PaptapApplication.getContext());
				break;
			case "classDetails":
				buildClassForm((CardData) data, PaptapApplication.getContext());
				break;
			case "productDetails":
				buildProductForm((Product) data, PaptapApplication.getContext());
				break;
			case "editCategory":
				buildCategoryForm((Category) data, PaptapApplication.getContext());
				break;
			case "editCoupon":
				buildCouponForm((Coupon) data, PaptapApplication.getContext());
				break;
			case "loyaltyDetails":
				addCardFields((Loyalty) data, PaptapApplication.getContext());
				break;
			case "editElement":
				addModuleFields((Element) data, PaptapApplication.getContext());
				break;
			case "editVideoElement":
				addPreviewFields((Element) data, PaptapApplication.getContext());
				break;
			case "simpleStructure":
				addBusinessHeaderFields((PageStructure) data, PaptapApplication.getContext());
				break;
			case "bookingStructure":
				addBusinessStaffFields((PageStructure) data, PaptapApplication.getContext());
				break;
			case "buttonsStructure":
				addBusinessButtonFields((PageStructure) data, PaptapApplication.getContext());
				break;
			case "bublesStructure":
				addBusinessSizeFields((PageStructure) data, PaptapApplication.getContext());
				break;
			case "moduleDetails":
				addPageFields((Module) data, PaptapApplication.getContext());
				break;
		}
	}
	/**
	 * "Image" and "Image_Free" share one builder. Unknown types do nothing. A null type throws
	 * NullPointerException, because a String switch dereferences its argument.
	 */
	public static void renderElement(Element element) {
		switch (element.getType()) {
			case "Slider":
				loadImageForms(element, PaptapApplication.getContext());
				break;
			case "Video":
				addVideoFields(element, PaptapApplication.getContext());
				break;
			case "Image":
			case "Image_Free":
				addImageFields(element, PaptapApplication.getContext());
				break;
			case "Paragraph":
				addParagraphFields(element, PaptapApplication.getContext());
				break;
			case "large_text":
				addLargeTextFields(element, PaptapApplication.getContext());
				break;
			case "quote":
				addQuoteFields(element, PaptapApplication.getContext());
				break;
			case "Phone":
				addPhoneFields(element, PaptapApplication.getContext());
				break;
			case "Web_Link":
				addLinkFields(element, PaptapApplication.getContext());
				break;
			case "Audio":
				addAudioFields(element, PaptapApplication.getContext());
				break;
			case "Map":
				addLocationFields(element, PaptapApplication.getContext());
				break;
			case "PDF":
				addPdfFields(element, PaptapApplication.getContext());
				break;
		}
	}
	private static void fillAppInfo(JSONObject data, Context context) {
		fields.clear();
		try {
			// Each getString throws if its key is missing. The catch then keeps only the fields
			// added before that key, so the order here decides what survives.
			fields.add( createField(context.getResources().getString(R.string.forms_app_name),"biz_short_name","app_name","text","form_textfieldn",data.getString("app_name"),true,20));
			fields.add( createField(context.getResources().getString(R.string.forms_copyright),"biz_copy_right","copyright","text","form_textfieldn",data.getString("copyright"),true));
			// The fifth argument 1024 goes to the image overload as width, the sixth as height.
			fields.add( createField(context.getResources().getString(R.string.forms_app_icon),"biz_submit_icon","icon","image","form_image",data.getString("app_icon_url"),true,1024,1024,0.5f,1f));
			fields.add( createField(context.getResources().getString(R.string.forms_welcome_screen),"biz_submit_splash","splash","image","form_image",data.getString("app_launch_url"),true,1536,2048,1f,1.3333f));
			// 4000 reaches createField as a char count, through the overload that keeps it.
			fields.add( createField(context.getResources().getString(R.string.forms_description),"biz_submit_desc","app_description","bigtext","form_textbigfield",data.getString("app_description"),true,4000));
			fields.add( createField(context.getResources().getString(R.string.forms_keywords),"biz_submit_keys","keywords","text","form_textfieldn",data.getString("keywords"),false,100));
			fields.add( createField(context.getResources().getString(R.string.forms_support_url),"biz_submit_sprt_url","support_url","text","form_textfieldn",data.getString("support_url"),true));
			fields.add( createField(context.getResources().getString(R.string.forms_marketing_url),"biz_submit_mrkt_url","marketing_url","text","form_textfieldn",data.getString("marketing_url"),false));
			fields.add( createField(context.getResources().getString(R.string.forms_privacy_policy_url),"biz_submit_priv_url","privacy_policy_url","text","form_textfieldn",data.getString("privacy_policy_url"),true));

		}catch (Exception ignore){
		}
	}
	private static void fillSettingsForm(JSONObject data, Context context) {
		fields.clear();
		// This label is added outside the try, so the settings form always has at least this one
		// field.
		fields.add(createField(context.getResources().getString(R.string.personal_details),"","","label","form_label","",false));
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
		try {
			ArrayList<FormOption> subCategories = loadSubCategories();
			// The category list is loaded before any country data. If it or its key fails, the
			// form ends with the label alone.
			fields.add(createField(context.getResources().getString(R.string.forms_category), "biz_sub_category_id", "sub_category", "combo", "form_combobox",data.getString("biz_sub_category_id"), true,subCategories));
			Cursor qCountries = db.query("SELECT country_id ,country_name FROM Country order by country_name");
			ArrayList<FormOption> countries = new ArrayList<FormOption>();
			if (qCountries != null && qCountries.moveToFirst()) {
				do {
					FormOption option = new FormOption();
					option.setId(qCountries.getString(0));
					option.setName(qCountries.getString(1));
					countries.add(option);
				} while (qCountries.moveToNext());
			}
			// defaultFlag is set from the stored country id before the country field is added. If
			// that key is missing, defaultFlag keeps its previous value.
			defaultFlag = data.getString("biz_addr_country_id");
			fields.add(createField(context.getResources().getString(R.string.label_country), "biz_addr_country_id", "country", "combo", "form_combobox", data.getString("biz_addr_country_id"), true, countries));
			// The union adds a first row with id 0 and an empty name, but only when a state with
			// id 1 exists. Its empty name sorts ahead of every real state.
			Cursor qStates = db.query("SELECT 0 AS state_id,'' AS state_name FROM state where state_id = 1  union SELECT state_id ,state_name FROM state order by state_name");
			ArrayList<FormOption> states = new ArrayList<FormOption>();
			if (qStates != null && qStates.moveToFirst()) {
				do {
					FormOption option = new FormOption();
					option.setId(qStates.getString(0));
					option.setName(qStates.getString(1));
					states.add(option);
				} while (qStates.moveToNext());
			}
			fields.add(createField(context.getResources().getString(R.string.label_state), "biz_addr_state_id", "state", "combo", "form_combobox", data.getString("biz_addr_state_id"), true, states));
			// Ids are cast to integers for ordering, so "10" follows "9" instead of "1".
			Cursor qTimeZone = db.query("SELECT tz_id,tz_name FROM tbl_time_zone order by CAST(tz_id AS INTEGER)");
			ArrayList<FormOption> timeZones = new ArrayList<FormOption>();
			if (qTimeZone != null && qTimeZone.moveToFirst()) {
				do {
					FormOption option = new FormOption();
					option.setId(qTimeZone.getString(0));
					try {
						// A positive offset gets an explicit "+". Negative ids already carry their
						// sign. Example: id "2" and name "X" give "+2 : X", "-5" gives "-5 : X",
						// and "0" gives "0 : X".
						float zone = Float.parseFloat(qTimeZone.getString(0));
						String prefix = "";
						if (zone > 0) {
							prefix = "+";
						}
						option.setName(String.format("%s%s : %s", prefix, qTimeZone.getString(0), qTimeZone.getString(1)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					timeZones.add(option);
				} while (qTimeZone.moveToNext());
			}
			fields.add(createField(context.getResources().getString(R.string.forms_time_zone), "biz_time_zone", "time_zone", "combo", "form_combobox", data.getString("biz_time_zone"), true, timeZones));
			Cursor qTextDir = db.query("SELECT d_id,d_name FROM tbl_dir order by d_id");
			ArrayList<FormOption> textDirs = new ArrayList<FormOption>();
			if (qTextDir != null && qTextDir.moveToFirst()) {
				do {
					FormOption option = new FormOption();
					option.setId(qTextDir.getString(0));
					option.setName(qTextDir.getString(1));
					textDirs.add(option);
				} while (qTextDir.moveToNext());
			}
			fields.add(createField(context.getResources().getString(R.string.forms_text_direction), "biz_dir", "text_dir", "combo", "form_combobox", data.getString("biz_dir"), true, textDirs));
		}catch (Exception ignore){

		}
	}
	private static void fillContactForm(Business business, Context context) {
		fields.clear();
		try {
			fields.add(createField(context.getResources().getString(R.string.general), "", "", "label", "form_label", "", false));
			fields.add(createField(context.getResources().getString(R.string.forms_phone_1), "biz_office_tele", "biz_phone1", "text", "form_textfieldn", business.getOfficePhone(), false));
			fields.add(createField(context.getResources().getString(R.string.forms_phone_2), "biz_mobile_tele", "biz_phone2", "text", "form_textfieldn", business.getMobilePhone(), false));
			// Through the overload that drops the char count, 50 is lost and only 32 lines are
			// kept.
			fields.add(createField(context.getResources().getString(R.string.forms_email), "biz_e_mail", "biz_email", "text", "form_textfieldn", business.getEmail(), true, 50, 32));
			fields.add(createField(context.getResources().getString(R.string.forms_website), "biz_website", "biz_website", "text", "form_textfieldn", business.getWebsite(), false));
			fields.add(createField(context.getResources().getString(R.string.social), "", "", "label", "form_label", "50", false));
			fields.add(createField(context.getResources().getString(R.string.forms_facebook), "biz_facebook_id", "biz_facebook_page", "text", "form_textfieldn", business.getFacebook(), false));
			fields.add(createField(context.getResources().getString(R.string.forms_twitter), "biz_twit_url", "biz_twitter", "text", "form_textfieldn", business.getTwitter(), false));
			fields.add(createField(context.getResources().getString(R.string.forms_google_plus), "biz_ggp_url", "biz_google_plus", "text", "form_textfieldn", business.getGooglePlus(), false));
			fields.add(createField(context.getResources().getString(R.string.forms_instagram), "biz_insta_url", "biz_instagram", "text", "form_textfieldn", business.getInstagram(), false));
			fields.add(createField(context.getResources().getString(R.string.forms_yelp), "biz_yelp_id", "biz_yelp", "text", "form_textfieldn", business.getYelp(), false));
		}catch (Exception ignore){

		}
	}
	private static void fillBrandForm(Business business, Context context) {
		fields.clear();
		try {
			fields.add(createField(context.getResources().getString(R.string.forms_app_name), "biz_short_name", "app_name", "text", "form_textfieldn", business.getShortName(), true,20));
			fields.add(createField(context.getResources().getString(R.string.forms_copyright), "biz_copy_right", "copyright", "text", "form_textfieldn", business.getCopyright(), false));
			// The final int 1 is widened to the float height ratio 1.0f.
			fields.add(createField(context.getResources().getString(R.string.forms_app_icon), "biz_submit_icon", "app_icon_data", "image", "form_image", business.getAppIcon(), true, 1024, 1024, 0.5f, 1));
			fields.add(createField(context.getResources().getString(R.string.forms_app_logo), "biz_logo", "app_logo_data", "image", "form_image", business.getLogo(), true, 500, 250, 1f, 0.5f));
			fields.add(createField(context.getResources().getString(R.string.forms_welcome_screen), "biz_submit_splash", "app_launch_data", "image", "form_image", business.getSplash(), true, 1536, 2048, 1f, 1.3333f));

		}catch (Exception ignore){

		}
	}
	private static void fillAddressForm(Business business, Context context) {
		fields.clear();
		try {
			DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
			String curCountryName="";
			String curStateName="";
			Cursor qCountries = db.query("SELECT country_id ,country_name FROM Country order by country_name");
			ArrayList<FormOption> countries = new ArrayList<FormOption>();
			if (qCountries != null && qCountries.moveToFirst()) {
				do {
					FormOption option = new FormOption();
					option.setId(qCountries.getString(0));
					option.setName(qCountries.getString(1));
					countries.add(option);
					// Matching uses the country id as a string. If nothing matches, curCountryName
					// stays "".
					if(qCountries.getString(0).equals(business.getCountryId())){
						curCountryName=qCountries.getString(1);
					}
				} while (qCountries.moveToNext());
			}
			// defaultFlag is updated only once the country query has run without throwing.
			defaultFlag = business.getCountryId();
			fields.add(createField(context.getResources().getString(R.string.label_country), "biz_addr_country_id","biz_country", "combo", "form_combobox", business.getCountryId(), true, countries));
			Cursor qStates = db.query("SELECT 0 AS state_id,'' AS state_name FROM state where state_id = 1  union SELECT state_id ,state_name FROM state order by state_name");
			ArrayList<FormOption> states = new ArrayList<FormOption>();
			if (qStates != null && qStates.moveToFirst()) {
				do {
					FormOption option = new FormOption();
					option.setId(qStates.getString(0));
					option.setName(qStates.getString(1));
					states.add(option);
					// Any matching state name is remembered, but it is used further down only when
					// the country id is "1".
					if(qStates.getString(0).equals(business.getStateId())){
						curStateName=qStates.getString(1);
					}
				} while (qStates.moveToNext());
			}
			fields.add(createField(context.getResources().getString(R.string.label_state), "biz_addr_state_id","biz_state", "combo", "form_combobox", business.getStateId(), true, states));
			fields.add(createField(context.getResources().getString(R.string.city), "biz_addr_town","biz_city", "text", "form_textfieldn", business.getCity(), false));
			fields.add(createField(context.getResources().getString(R.string.street), "biz_addr_street", "biz_street", "text", "form_textfieldn", business.getStreet(), false));
			fields.add(createField(context.getResources().getString(R.string.number), "biz_addr_no", "biz_street_number", "text", "form_textfieldn", business.getStreetNumber(), false));
			fields.add(createField(context.getResources().getString(R.string.postcode), "biz_postal_code", "biz_zip", "text", "form_textfieldn", business.getPostalCode(), false));
			ArrayList<String>addressFields=new ArrayList<String>();
			// The country name is always the first entry, even when it is "". An empty name then
			// leaves the address starting with ", ".
			addressFields.add(curCountryName);
			if(business.getCountryId().equals("1") && !curStateName.equals("")){
				addressFields.add(curStateName);
			}
			// A null city, street, number or postcode throws NullPointerException here. The catch
			// then drops the map field, while the text fields above stay.
			if(!business.getCity().equals("")){
				addressFields.add(business.getCity());
			}
			if(!business.getStreet().equals("")){
				addressFields.add(business.getStreet());
			}
			if(!business.getStreetNumber().equals("")){
				addressFields.add(business.getStreetNumber());
			}
			if(!business.getPostalCode().equals("")){
				addressFields.add(business.getPostalCode());
			}
			// Example: "Country, State, Town, Main St, 12, 12345" when every part is present.
			final String fullAddress = android.text.TextUtils.join(", ", addressFields);
			// The map field is titled with the business short name and carries the joined address
			// as its value.
			fields.add(createField(business.getShortName(),"","","map","form_map", fullAddress,false));

		}catch (Exception ignore) {}
	}
	private static void fillHoursForm(Business business, Context context) {
		fields.clear();
		// Built outside the try, so a failure to open the database is not caught here.
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
		try {
			Cursor qHours = db.query("SELECT hour_id,hour_name FROM calendar_hours order by hour_id");
			ArrayList<FormOption> hoursOptions = new ArrayList<FormOption>();
			if (qHours != null && qHours.moveToFirst()) {
				do {
					FormOption option = new FormOption();
					option.setId(qHours.getString(0));
					// Setting "1" turns stored 24-hour "HH:mm" values into 12-hour text with
					// English AM/PM, e.g. "14:30" becomes "02:30 PM". Any other setting shows the
					// stored text.
					if (AnimationConfig.timeFormat.equals("1")) {
						// A value that does not parse as "HH:mm" throws ParseException to the
						// outer catch. The form then has no day fields at all.
						option.setName(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new SimpleDateFormat("HH:mm").parse(qHours.getString(1))));

					} else {
						option.setName(qHours.getString(1));
					}
					hoursOptions.add(option);
				} while (qHours.moveToNext());
			}


			// All seven days share one hoursOptions list. getWorkingHours must hold at least seven
			// DayHours, Monday at index 0 through Sunday at 6. A shorter list keeps only the days
			// added before the failing index.
			fields.add(createField(context.getResources().getString(R.string.monday), "day_0","day_0", "hour", "form_hour",((DayHours)business.getWorkingHours().get(0)), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.tuesday), "day_1","day_1", "hour", "form_hour",((DayHours)business.getWorkingHours().get(1)), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.wednesday), "day_2","day_2", "hour", "form_hour", ((DayHours)business.getWorkingHours().get(2)), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.thursday), "day_3","day_3", "hour", "form_hour", ((DayHours)business.getWorkingHours().get(3)), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.friday), "day_4","day_4", "hour", "form_hour",((DayHours)business.getWorkingHours().get(4)), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.saturday), "day_5","day_5", "hour", "form_hour", ((DayHours)business.getWorkingHours().get(5)), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.sunday), "day_6","day_6", "hour", "form_hour",((DayHours)business.getWorkingHours().get(6)), false, hoursOptions));

		}catch (Exception ignore){

		}
	}
}
