package com.selmedor;

import android.content.Context;
import android.database.Cursor;
import android.text.InputType;
import com.data.model.CardData;
import com.data.model.FormOption;
import com.data.model.Coupon;
import com.data.model.Employee;
import com.data.model.FormField;
import com.data.model.Product;
import com.data.model.Service;
import com.data.model.DayHours;
import com.global.PaptapApplication;
import com.paptap.R;
import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;
import config.AnimationConfig;

public class FormBuilder implements com.fourmob.datetimepicker.date.b_2.b_3, JsonTask.JsonCallback {

	/**
	 * This list is shared by every builder, and each builder clears it first, so it only ever
	 * holds the fields of the last form built. The order of add calls is the order of the fields,
	 * not the order in which they were created.
	 */
	public static ArrayList<FormField> fields = new ArrayList<FormField>();

	private static String defaultFlag = "0";

	public static Object pendingValue;

	public interface FormCallback {
		void onResult(int position, Object value);
	}

	/**
	 * custData.getString throws when a key is absent. The catch below then ends the build, and
	 * only the fields added before that key stay in the list.
	 */
	private static void buildCustomerForm(JSONObject custData, Context activity) {
		fields.clear();
		try{

		FormField section, first, email, birth_check, wedding_date, phone_check, notes;
		FormField gender, country , state;


		first = createField(activity.getResources().getString(R.string.personal_details), "", "", "label", "form_label", "",false);
		fields.add(first);

		first = createField(activity.getResources().getString(R.string.menu_label_19), "cust_first_name", "cust_first_name", "readonly", "form_readonly", custData.getString("cust_first_name"),false,0,InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		fields.add(first);

		email = createField(activity.getResources().getString(R.string.label_email), "cust_email", "cust_email", "text", "form_textfieldn", custData.getString("cust_email"),false,0,InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fields.add(email);

		ArrayList<FormOption> viewData = new ArrayList<FormOption>();

		// The empty first option lets the combo show no gender selected.
		FormOption sex = new FormOption();
			sex.setKey("");
			sex.setText("");
		viewData.add(sex);

		sex = new FormOption();
		sex.setKey("1");
        sex.setText(activity.getResources().getString(R.string.menu_label_104));
		viewData.add(sex);

		sex = new FormOption();
		sex.setKey("2");
        sex.setText(activity.getResources().getString(R.string.menu_label_105));
		viewData.add(sex);

		gender = createField(activity.getResources().getString(R.string.menu_label_89), "cust_gender", "cust_gender", "combo", "form_combobox", custData.getString("cust_gender"),false,viewData);
		fields.add(gender);


		birth_check = createField(String.format("%s:",activity.getResources().getString(R.string.menu_label_95)), "cust_birth_date", "cust_birth_date", "date", "form_datefield", custData.getString("cust_birth_date"),false);
		fields.add(birth_check);

		wedding_date = createField(String.format("%s:",activity.getResources().getString(R.string.menu_label_90)), "cust_wedding_date", "cust_wedding_date", "date", "form_datefield", custData.getString("cust_wedding_date"),false);
		fields.add(wedding_date);

		notes = createField(activity.getResources().getString(R.string.comments), "cust_comments", "cust_comments", "bigtext", "form_textbigfield", custData.getString("cust_comments"),false,4000);
		fields.add(notes);

		section = createField(activity.getResources().getString(R.string.contact_details), "", "", "label", "form_label", "50", false);
		fields.add(section);

		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor cur = db.query("SELECT country_id ,country_name FROM Country order by country_name");

		ArrayList<FormOption> countryData = new ArrayList<FormOption>();

		// A null or empty cursor leaves the option list empty, and the combo is still added.
		if(cur != null && cur.moveToFirst()){

			do{
				FormOption country_data = new FormOption();
				country_data.setKey(cur.getString(0));
				country_data.setText(cur.getString(1));
				countryData.add(country_data);
				if(cur.getString(0).equals(custData.getString("cust_country")))
				{
					cur.getString(1);
				}

			}while(cur.moveToNext());

		}
        // This stores the customer's country in the class-wide defaultFlag.
        defaultFlag = custData.getString("cust_country");
		country = createField(activity.getResources().getString(R.string.label_country), "cust_country", "cust_country", "combo", "form_combobox", custData.getString("cust_country"),false,countryData);
		fields.add(country);

		// The union adds a (0, '') row only when a state with id 1 exists. Sorting by state_name
		// puts that empty name ahead of every other name, so the blank choice comes first. UNION
		// also drops duplicate rows.
		Cursor stateData = db.query("SELECT 0 AS state_id,'' AS state_name FROM state where state_id = 1  union SELECT state_id ,state_name FROM state order by state_name");
		ArrayList<FormOption> stateDatattr = new ArrayList<FormOption>();

        if(stateData != null && stateData.moveToFirst()){

			do{
				FormOption country_data = new FormOption();
				country_data.setKey(stateData.getString(0));
				country_data.setText(stateData.getString(1));
				stateDatattr.add(country_data);
				if(stateData.getString(0).equals(custData.getString("cust_state")))
				{
                    stateData.getString(1);
				}

			}while(stateData.moveToNext());

		}
		state = createField(activity.getResources().getString(R.string.label_state), "cust_state", "cust_state", "combo", "form_combobox", custData.getString("cust_state"),false,stateDatattr);
		fields.add(state);

		first = createField(activity.getResources().getString(R.string.city), "cust_city", "cust_city", "text", "form_textfieldn", custData.getString("cust_city"),false);
		fields.add(first);
		first = createField(activity.getResources().getString(R.string.street), "cust_address", "cust_address", "text", "form_textfieldn", custData.getString("cust_address"),false);
		fields.add(first);
		first = createField(activity.getResources().getString(R.string.postcode), "cust_zip", "cust_zip", "text", "form_textfieldn", custData.getString("cust_zip"),false);
		fields.add(first);

		first = createField(activity.getResources().getString(R.string.forms_phone_1), "cust_phone2", "cust_phone2", "text", "form_textfieldn", custData.getString("cust_phone2"),false,0,InputType.TYPE_CLASS_PHONE);
		fields.add(first);

		// A validated phone ("1") is shown read-only. Any other value leaves it editable as a
		// phone field.
		if(custData.getString("valid_phone").equals("1")) {
			phone_check = createField(activity.getResources().getString(R.string.forms_phone_2), "cust_phone1", "cust_phone1", "readonly", "form_readonly", custData.getString("cust_phone1"),false,0);
			fields.add(phone_check);
		} else {
			phone_check = createField(activity.getResources().getString(R.string.forms_phone_2), "cust_phone1", "cust_phone1", "text", "form_textfieldn", custData.getString("cust_phone1"),false,0,InputType.TYPE_CLASS_PHONE);
			fields.add(phone_check);
		}

		// Fields of type "value" carry hidden data, here the customer number, with no label.
		first = createField("", "cust_number", "cust_number", "value", "", custData.getString("cust_number"), false);
		fields.add(first);

		} catch(Exception ex)
		{

		}
	}
	private static void buildCategoryGroupForm(com.data.model.CategoryGroup groupData, Context activity) {

		fields.clear();
		FormField groupname,group_description,groupId;

		groupname = createField(activity.getResources().getString(R.string.form_group_name), "cg_name", "cg_name", "text", "form_textfieldn",groupData.getName(),true,25);
		fields.add(groupname);

		group_description = createField(activity.getResources().getString(R.string.forms_description), "cg_description", "cg_description", "bigtext", "form_textbigfield", groupData.getDescription(), false,250);
		groupId = createField("", "groupid", "groupid", "value", "", groupData.getId(), false);

		fields.add(group_description);
		fields.add(groupId);
	}

	private static void buildEmployeeForm(Employee employeeData, Context activity) {

		fields.clear();
		FormField active,image, name, mail, pos, phone, workingHours,employeeid;

		active = createField(activity.getResources().getString(R.string.active), "be_active", "be_active", "checkbox", "form_checkbox", employeeData.isActive() ? "1" : "0", true);
		fields.add(active);

		image = createField(String.format("%s:",activity.getResources().getString(R.string.menu_label_94)), "be_pic", "be_pic", "image", "form_image", employeeData.getPicture(), false,200,200,0.5f,1.0f);
		fields.add(image);
		name = createField(activity.getResources().getString(R.string.menu_label_19), "be_name", "be_name", "text", "form_textfieldn", employeeData.getName(), true,0,InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		fields.add(name);
		mail = createField(activity.getResources().getString(R.string.label_email), "be_mail", "be_mail", "text", "form_textfieldn", employeeData.getEmail(), true,0,InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fields.add(mail);
		pos = createField(activity.getResources().getString(R.string.position), "be_job", "be_job", "text", "form_textfieldn", employeeData.getJob(), false);
		fields.add(pos);
		phone = createField(String.format("%s:",activity.getResources().getString(R.string.menu_label_245)), "be_phone", "be_phone", "text", "form_textfieldn", employeeData.getPhone(), false,0,InputType.TYPE_CLASS_PHONE);
		fields.add(phone);

		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		try {
			Cursor cur = db.query("SELECT hour_id,hour_name FROM calendar_hours order by hour_id");

			ArrayList<FormOption> timeData = new ArrayList<FormOption>();
			if (cur != null && cur.moveToFirst()) {
				do {
					FormOption time = new FormOption();
					time.setKey(cur.getString(0));
					// "1" selects the 12-hour clock
					if (AnimationConfig.timeFormat.equals("1")) {

						// Stored hours are parsed as HH:mm and shown on the 12-hour clock, e.g.
						// "14:30" becomes "02:30 PM". Locale.ENGLISH keeps AM/PM in English on any
						// device. A parse failure jumps to the catch, so no day fields are added
						// at all.
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
						Date dt = sdf.parse(cur.getString(1));

						SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
						time.setText(sdfs.format(dt));


					} else {
						time.setText(cur.getString(1));
					}

					timeData.add(time);
				} while (cur.moveToNext());
			}

			// Indexes 0 to 6 map Monday to Sunday. If the list has fewer than seven entries, or an
			// entry is not a DayHours, the catch stops the build at that day, and only the earlier
			// days stay in the form.
			workingHours = createField(activity.getResources().getString(R.string.monday), "day_0", "day_0", "hour", "form_hour", (DayHours) employeeData.getWorkingHours().get(0), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.tuesday), "day_1", "day_1", "hour", "form_hour", (DayHours) employeeData.getWorkingHours().get(1), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.wednesday), "day_2", "day_2", "hour", "form_hour", (DayHours) employeeData.getWorkingHours().get(2), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.thursday), "day_3", "day_3", "hour", "form_hour", (DayHours) employeeData.getWorkingHours().get(3), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.friday), "day_4", "day_4", "hour", "form_hour", (DayHours) employeeData.getWorkingHours().get(4), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.saturday), "day_5", "day_5", "hour", "form_hour", (DayHours) employeeData.getWorkingHours().get(5), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.sunday), "day_6", "day_6", "hour", "form_hour", (DayHours) employeeData.getWorkingHours().get(6), false, timeData);
			fields.add(workingHours);
		} catch (Exception ex)
		{}

		// This sits outside the try, so the hidden id is added even when the hours could not be
		// built.
		employeeid = createField("", "employeeid", "employeeid", "value", "", employeeData.getId(), false);
		fields.add(employeeid);
	}

	/**
	 * Unlike the other builders there is no try here, so an exception from serviceData reaches the
	 * caller. The list is already cleared when that happens.
	 */
	private static void buildServiceForm(Service serviceData, Context activity) {

		fields.clear();
		FormField header,desc,duration,active,color,serviceid;

		header = createField(activity.getResources().getString(R.string.menu_label_19), "bmt_name", "serviceName", "text", "form_textfieldn", serviceData.getName(), true,25);
		fields.add(header);

		desc = createField(activity.getResources().getString(R.string.forms_description), "bmt_desc", "serviceDescription", "bigtext", "form_textbigfield", serviceData.getDescription(), false,250);
		fields.add(desc);

		duration = createField(String.format("%s",activity.getResources().getString(R.string.duration_mobile)), "bmt_duration", "bmt_duration", "duration", "form_duration", serviceData.getDuration(), true);
		fields.add(duration);

		// A new service (id 0) starts as available on mobile, whatever isMobileActive returns.
		active = createField(activity.getResources().getString(R.string.available_on_mobile), "bmt_mobile_active", "on_mobile", "checkbox", "form_checkbox", (serviceData.getId() == 0 || serviceData.isMobileActive()) ? "1" : "0", false);
		fields.add(active);

		color = createField(String.format("%s:",activity.getResources().getString(R.string.color)), "bmt_color", "color", "color", "form_color", serviceData.getColor(), true);
		fields.add(color);

		serviceid = createField("", "serviceid", "serviceID", "value", "", String.valueOf(serviceData.getId()), false);
		fields.add(serviceid);
	}

	private static void buildClassForm(CardData classData, Context activity) {
		fields.clear();
		try{


		FormField className,group,capMax,assign,duration,dur_by_service,classid;

		className = createField(activity.getResources().getString(R.string.menu_label_19), "class_name", "class_name", "text", "form_textfieldn", classData.getName(), true,20);
		fields.add(className);

		group = createField(activity.getResources().getString(R.string.forms_description), "class_desc", "class_desc", "bigtext", "form_textbigfield", classData.getDescription(), true,500);
		fields.add(group);

		capMax = createField(activity.getResources().getString(R.string.max_participants), "class_cap", "class_cap", "text", "form_textfieldn", String.valueOf(classData.getCapacity()), true,0,InputType.TYPE_CLASS_NUMBER);
		fields.add(capMax);

		ArrayList<FormOption> employeeList = new ArrayList<FormOption>();
		// With no employees the list stays empty, and even a new class gets no blank choice.
		if(classData.getEmployees().size() > 0)
		{

			// a new class starts with an empty choice
			if(classData.getId().equals("0")) {
				FormOption employee = new FormOption();
				employee.setKey("");
				employee.setText("");
				employee.setExtra("");
				employeeList.add(employee);
			}
			for(Employee e : classData.getEmployees())
			{
				FormOption employee = new FormOption();
				employee.setKey(e.getId());
				employee.setText(e.getName());
				employee.setExtra(e.getPicture());
				employeeList.add(employee);
			}

		}


		assign = createField(activity.getResources().getString(R.string.assign_employee), "employees", "employees", "combo", "form_combobox", classData.getEmployeeIds(), true,employeeList);
		fields.add(assign);

		ArrayList<FormOption> dur_by_service_field = new ArrayList<FormOption>();
		FormOption duration_service_field = new FormOption();
		// The two keys are always opposite, so exactly one option is keyed "1". It matches the
		// radio value "1"/"0" set below. Each option names the field it shows and the field it
		// hides, so those field keys must not be renamed.
		duration_service_field.setKey( classData.isDurationByService() ? "1" : "0");
        duration_service_field.setText(activity.getResources().getString(R.string.service_type));
		duration_service_field.setShowField("class_duration");
		duration_service_field.setHideField("service");
		dur_by_service_field.add(duration_service_field);
		duration_service_field = new FormOption();
		duration_service_field.setKey(classData.isDurationByService() ? "0" : "1");
        duration_service_field.setText(activity.getResources().getString(R.string.menu_label_444));
		duration_service_field.setShowField("service");
		duration_service_field.setHideField("class_duration");
		dur_by_service_field.add(duration_service_field);


		dur_by_service = createField(activity.getResources().getString(R.string.select_service_type), "dur_by_serv", "dur_by_serv", "radio", "form_radio", classData.isDurationByService() ? "1" : "0", false,dur_by_service_field);
		fields.add(dur_by_service);



		ArrayList<FormOption> serviceList = new ArrayList<FormOption>();
		if(classData.getServices().size() > 0)
		{

			// As with employees, a new class (id "0") gets an empty first choice, but only when
			// services exist.
			if(classData.getId().equals("0")) {
				FormOption service = new FormOption();
				service.setKey("");
				service.setText("");
				service.setExtra("");
				serviceList.add(service);
			}
			for(Service s : classData.getServices())
			{
				FormOption service = new FormOption();
				service.setKey(String.valueOf(s.getId()));
				service.setText(s.getName());
				serviceList.add(service);
			}

		}

		// The radio options above show or hide this field by its key "service". The duration field
		// below is reached the same way by "class_duration".
		dur_by_service = createField(String.format("%s:",activity.getResources().getString(R.string.service_type)), "service", "service", "combo", "form_combobox", classData.getServiceId(), true,serviceList);
		fields.add(dur_by_service);

		duration = createField(activity.getResources().getString(R.string.duration_mobile), "class_duration", "class_duration", "duration", "form_duration", classData.getDuration(), true);
		fields.add(duration);

		classid = createField("", "class_id", "class_id", "value", "", String.valueOf(classData.getId()), false);
		fields.add(classid);
		} catch (Exception ex)
		{}
	}

	private static void buildProductForm(Product productData, Context activity) {
		fields.clear();
		try{

		FormField icon,name,price,discount,sku,weight,desc,productId;

		name = createField(activity.getResources().getString(R.string.product_name), "md_head", "md_head", "text", "form_textfieldn", productData.getName(), true,255);
		// The last float equals height over width here: 400 / 600 ≈ 0.6666.
		icon = createField(activity.getResources().getString(R.string.picture), "md_icon", "md_icon", "image", "form_image", productData.getIcon(), true,600,400,1f,0.6666f);

		fields.add(name);
		fields.add(icon);

		ArrayList<FormOption> product_price = new ArrayList<FormOption>();

		FormOption price_field = new FormOption();
		price_field.setKey("0");
		price_field.setText("");
		price_field.setExtra("setOriginalPriceSession");
		product_price.add(price_field);

		// The original price is saved to preferences before the price field is built.
		Utils.savePreference("md_original_price", productData.getOriginalPrice(), PaptapApplication.getAppContext());

		price = createField(String.format("%s:", activity.getResources().getString(R.string.menu_label_241)), "md_original_price", "md_original_price", "text", "form_textfieldn", productData.getOriginalPrice(), true, 0, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,product_price);

		sku = createField(activity.getResources().getString(R.string.sku), "md_info1", "md_info1", "text", "form_textfieldn", productData.getSku(),false,50);
		weight = createField(String.format("%s:",activity.getResources().getString(R.string.weight)), "md_weight", "md_weight", "text", "form_textfieldn", productData.getWeight(), false,0,InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		fields.add(price);
		fields.add(sku);
		fields.add(weight);

		ArrayList<FormOption> discount_check = new ArrayList<FormOption>();
		FormOption discount_field = new FormOption();
		discount_field.setKey("1");
		discount_field.setText("1250");
		// Checking this box shows the field keyed "discount_type", so that key below must stay in
		// step with it.
		discount_field.setShowField("discount_type");
		discount_check.add(discount_field);


		discount = createField(activity.getResources().getString(R.string.add_discount), "md_has_discount", "md_has_discount", "checkbox", "form_checkbox", productData.hasDiscount() ? "1" : "0", true,discount_check);

		fields.add(discount);


		// The first two options are flags keyed "1"/"0" by discount type, so at most one is "1".
		// Keys "2" to "5" then carry the original price, discount value, final price and the
		// has-discount flag.
		ArrayList<FormOption> discount_data = new ArrayList<FormOption>();

		FormOption discountField = new FormOption();


			discountField.setKey(productData.getDiscountType().equals("percent") ? "1" : "0");
            discountField.setText(activity.getResources().getString(R.string.percent));
			discountField.setShowField("adjust");

        discount_data.add(discountField);

			discountField = new FormOption();

			discountField.setKey(productData.getDiscountType().equals("currency") ? "1" : "0");
        discountField.setText(activity.getResources().getString(R.string.currency));
			discountField.setShowField("discount");

        discount_data.add(discountField);

		discountField = new FormOption();
		discountField.setKey("2");
		discountField.setText(productData.getOriginalPrice());
		discount_data.add(discountField);

		discountField = new FormOption();
		discountField.setKey("3");
		discountField.setText(productData.getDiscountValue());
		discount_data.add(discountField);

		discountField = new FormOption();
		discountField.setKey("4");
		discountField.setText(productData.getFinalPrice());
		discount_data.add(discountField);

		discountField = new FormOption();
		discountField.setKey("5");
		discountField.setText(productData.hasDiscount() ? "1" : "0");
		discount_data.add(discountField);

		discount = createField("", "discount_type", "discount_type", "product_discount", "form_product_discount", "", false,discount_data);

		fields.add(discount);


		desc = createField(activity.getResources().getString(R.string.forms_description), "description", "description", "bigtext", "form_textbigfield", productData.getDescription(),true,4000);

		fields.add(desc);

		productId = createField("", "product_id", "product_id", "value", "", String.valueOf(productData.getId()), false);
		fields.add(productId);
		} catch(Exception ex)
		{

		}
	}

	private static void buildCategoryForm(com.data.model.Category categoryData, Context activity) {
		fields.clear();
		try{


		FormField productName,categoryId;


		// The product builder uses the same key "md_head" for the product name.
		productName = createField(activity.getResources().getString(R.string.category_name), "md_head", "md_head", "text", "form_textfieldn", categoryData.getName(), true,255);
		categoryId = createField("", "category_id", "category_id", "value", "", String.valueOf(categoryData.getId()), false);

		fields.add(productName);
		fields.add(categoryId);
		}catch (Exception ex)
		{}
	}

	private static void buildCouponForm(Coupon couponData, Context activity) {
		fields.clear();
		try{


		FormField validPeriod,limitation,label,coupon_type,couponid,itemid;

		label  = createField(activity.getResources().getString(R.string.coupon_type), "", "", "label", "form_label", "",false);
		fields.add(label);

		ArrayList<FormOption> couponTypeList = new ArrayList<FormOption>();
		FormOption couponField = new FormOption();
			// For a new coupon (id "0") the "1+1" option is always keyed "1". For a saved coupon
			// it is keyed "1" only when the type is "2". The next two options are keyed "1" only
			// for types "1" and "3".
			couponField.setKey(!couponData.getCouponType().equals("2") && !couponData.getCouponId().equals("0") ? "0" :"1");
			couponField.setText("1+1");
			couponTypeList.add(couponField);

			couponField = new FormOption();
		couponField.setKey(couponData.getCouponType().equals("1") ? "1" :"0");
            couponField.setText(activity.getResources().getString(R.string.discount));
		couponTypeList.add(couponField);


			couponField = new FormOption();
			couponField.setKey(couponData.getCouponType().equals("3") ? "1" :"0");
            couponField.setText(activity.getResources().getString(R.string.custom));
			couponTypeList.add(couponField);
			// From here the options carry values rather than choices. Keys "3" to "8" hold the buy
			// amount, free amount, discount value, discount kind, custom value and custom text, in
			// that order.
			couponField = new FormOption();
			couponField.setKey("3");
			couponField.setText(couponData.getBuyAmount());
			couponTypeList.add(couponField);
		couponField = new FormOption();
		couponField.setKey("4");
		couponField.setText(couponData.getFreeAmount());
		couponTypeList.add(couponField);
		couponField = new FormOption();
		couponField.setKey("5");
		couponField.setText(couponData.getDiscountValue());
		couponTypeList.add(couponField);
		couponField = new FormOption();
		couponField.setKey("6");
		couponField.setText(couponData.getDiscountKind());
		couponTypeList.add(couponField);
		couponField = new FormOption();
		couponField.setKey("7");
		couponField.setText(couponData.getCustomValue());
		couponTypeList.add(couponField);
		couponField = new FormOption();
		couponField.setKey("8");
		couponField.setText(couponData.getCustomText());
		couponTypeList.add(couponField);

		coupon_type = createField("", "coupon_type", "coupon_type", "coupon_type", "form_coupon_type", "", false,couponTypeList);
		fields.add(coupon_type);

		ArrayList<FormOption> couponCheckboxList = new ArrayList<FormOption>();
		FormOption couponTypeField = new FormOption();
		couponTypeField.setKey("1");
		couponTypeField.setText("550");
		// The checkbox shows the field keyed "coupon_price", which is added next.
		couponTypeField.setShowField("coupon_price");
		couponCheckboxList.add(couponTypeField);
		// This is checked only when both the item id and the coupon id differ from "0", so a new
		// coupon always starts unchecked.
		coupon_type = createField(activity.getResources().getString(R.string.sell_coupon), "sell_coupon", "sell_coupon", "checkbox", "form_checkbox", couponData.getItemId().equals("0") || couponData.getCouponId().equals("0") ? "0" : "1", true,couponCheckboxList);
		fields.add(coupon_type);

		ArrayList<FormOption> couponType1 = new ArrayList<FormOption>();
		FormOption couponField1 = new FormOption();
		couponField1.setKey("0");
		couponField1.setText(couponData.getItemId());
		couponType1.add(couponField1);

		// Option "0" carries the item id along with the price.
		validPeriod = createField(String.format("%s:",activity.getResources().getString(R.string.menu_label_241)), "coupon_price", "coupon_price", "coupon_price", "form_coupon_price", couponData.getPrice(),true,couponType1);
		fields.add(validPeriod);

		ArrayList<FormOption> valid_field = new ArrayList<FormOption>();
		FormOption validity = new FormOption();
		validity.setKey("0");
		// An empty date stays empty. Otherwise midnight is appended before formatting, so a date D
		// is passed on as "D 00:00:00".
		validity.setText(couponData.getValidFrom().isEmpty() ? "" : Utils.formatDate(String.format("%s 00:00:00",couponData.getValidFrom())));
		valid_field.add(validity);
		validity = new FormOption();
		validity.setKey("1");
		validity.setText(couponData.getValidTo().isEmpty() ? "" : Utils.formatDate(String.format("%s 00:00:00",couponData.getValidTo())));
		valid_field.add(validity);
		validity = new FormOption();
		validity.setKey("2");
		validity.setText(couponData.isAlwaysValid() ? "1" : "0");
		valid_field.add(validity);

		validPeriod = createField("", "valid_field", "valid_field", "valid_field", "form_validation", "", true,valid_field);
		fields.add(validPeriod);

		fields.add(createField(activity.getResources().getString(R.string.general), "", "", "label", "form_label", "",false));

		fields.add(createField(activity.getResources().getString(R.string.coupon_title), "md_head", "md_head", "text", "form_textfieldn", couponData.getTitle(), true,255));
		// As in the product form, the last float is height over width: 400 / 640 = 0.625.
		fields.add(createField(activity.getResources().getString(R.string.coupon_image), "md_icon", "md_icon", "image", "form_image", couponData.getImage(), true,640,400,1f,0.625f));
		fields.add(createField(activity.getResources().getString(R.string.short_description), "md_desc", "md_desc", "bigtext", "form_textbigfield", couponData.getShortDescription(),true,255));

		fields.add(createField(activity.getResources().getString(R.string.content), "", "", "label", "form_label", "",false));

		fields.add(createField(activity.getResources().getString(R.string.forms_description), "md_info", "md_info", "bigtext", "form_textbigfield", couponData.getDescription(), false,4000));
		fields.add(createField(activity.getResources().getString(R.string.disclaimer), "md_info2", "md_info2", "bigtext", "form_textbigfield", couponData.getDisclaimer(), false,4000));

		ArrayList<FormOption> limitList = new ArrayList<FormOption>();
		// Option "0" holds the usage limit and option "1" the per-user limit.
		FormOption limitField = new FormOption();
		limitField.setKey("0");
		limitField.setText(couponData.getUsageLimit());
		limitList.add(limitField);
		limitField = new FormOption();
		limitField.setKey("1");
		limitField.setText(couponData.getUserLimit());
		limitList.add(limitField);

		limitation = createField("", "limit_field", "limit_field", "limit_field", "form_limitation", "", false,limitList);

		fields.add(limitation);
		fields.add(createField(activity.getResources().getString(R.string.terms_condition), "md_info1", "md_info1", "text", "form_textfieldn", couponData.getTerms(), false,255));

		// The coupon id and item id travel as hidden values at the end of the list.
		couponid = createField("", "coupon_id", "coupon_id", "value", "", String.valueOf(couponData.getCouponId()), false);
		itemid = createField("", "item_id", "item_id", "value", "", String.valueOf(couponData.getItemId()), false);
		fields.add(couponid);
		fields.add(itemid);

		} catch (Exception ex)
		{

		}
	}

}
