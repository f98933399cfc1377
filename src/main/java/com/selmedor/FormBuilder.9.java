package com.selmedor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.adapters.CategorySpinnerAdapter;
import com.lormeDex.MyApp;
import com.data.model.Business;
import com.data.model.BusinessInfo;
import com.data.model.Element;
import com.data.model.FormField;
import com.data.model.FormOption;
import com.data.model.MenuItem2;
import com.data.model.Module;
import com.data.model.TitledItem;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.global.PaptapApplication;
import com.paptap.R;
import common.AnimationConfig;
import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormBuilder implements DatePickerDialog.OnDateSetListener,JsonTask.JsonCallback {
	public Activity activity;
	public static int mode = 0;
	public final String title;
	/**
	 * Static, so every FormBuilder and the static helpers share one fields list and one fieldNames
	 * list.
	 */
	public static ArrayList<FormField> fields=new ArrayList<FormField>();
	public static ArrayList<String> fieldNames=new ArrayList<String>();
	public static Object formContainer;
	public static Object pendingValue;
	public static com.google.android.gms.maps.model.c_2 mapMarker;
	public static Object defaultServiceView;
	public TextView statusText;
	private BusinessInfo business;

	public interface FormCallback{
		public void onResult(int requestCode, Object result);
	}
	private FormCallback callback;

	/**
	 * Replaces the shared fields list with ten image fields. Picture n reads data key n+1, so
	 * md_pic1 uses "2" and md_pic10 uses "11". Only the first two get the true flag.
	 */
	private static void loadImageForms(Element element, Context context){
		fields.clear();
		try {
			JSONObject dataObj=element.getData();

			fields.add(createField(String.format("%s 1", context.getResources().
					getString(R.string.forms_image)),"md_pic1","md_pic1",
					"image","form_image",dataObj.getString("2"),true,
					580,320,1f,0.55f));

			fields.add(createField(String.format("%s 2", context.getResources().
					getString(R.string.forms_image)),"md_pic2","md_pic2",
					"image","form_image",dataObj.getString("3"),true,
					580,320,1f,0.55f));

			fields.add(createField(String.format("%s 3", context.getResources().
					getString(R.string.forms_image)),"md_pic3","md_pic3",
					"image","form_image",dataObj.getString("4"),false,
					580,320,1f,0.55f));

			fields.add(createField(String.format("%s 4", context.getResources().
					getString(R.string.forms_image)),"md_pic4","md_pic4",
					"image","form_image",dataObj.getString("5"),false,
					580,320,1f,0.55f));

			fields.add(createField(String.format("%s 5", context.getResources().
					getString(R.string.forms_image)),"md_pic5","md_pic5",
					"image","form_image",dataObj.getString("6"),false,
					580,320,1f,0.55f));

			fields.add(createField(String.format("%s 6", context.getResources().
					getString(R.string.forms_image)),"md_pic6","md_pic6",
					"image","form_image",dataObj.getString("7"),false,
					580,320,1f,0.55f));

			fields.add(createField(String.format("%s 7", context.getResources().
					getString(R.string.forms_image)),"md_pic7","md_pic7",
					"image","form_image",dataObj.getString("8"),false,
					580,320,1f,0.55f));

			fields.add(createField(String.format("%s 8", context.getResources().
					getString(R.string.forms_image)),"md_pic8","md_pic8",
					"image","form_image",dataObj.getString("9"),false,
					580,320,1f,0.55f));

			fields.add(createField(String.format("%s 9", context.getResources().
					getString(R.string.forms_image)),"md_pic9","md_pic9",
					"image","form_image",dataObj.getString("10"),false,
					580,320,1f,0.55f));

			fields.add(createField(String.format("%s 10", context.getResources().
					getString(R.string.forms_image)),"md_pic10","md_pic10",
					"image","form_image",dataObj.getString("11"),false,
					580,320,1f,0.55f));

		} catch (Exception e) {
			// keep the fields added so far
		}
	}

	/**
	 * Builds a chooser with one explicit intent per camera app and per gallery app. Camera intents
	 * carry EXTRA_OUTPUT only when a capture Uri exists.
	 */
	private Intent createImageChooserIntent() {
		Uri capturedUri = getCaptureImageUri();
		List<Intent> intents = new ArrayList<>();

		PackageManager pm = activity.getPackageManager();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> listCam = pm.queryIntentActivities(captureIntent, 0);
		for (ResolveInfo res : listCam) {
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(res.activityInfo.packageName);
			if (capturedUri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedUri);
				intent.putExtra("return-data", true);
			}
			intents.add(intent);
		}

		final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
		galleryIntent.setType("image/*");
		List<ResolveInfo> listGallery = pm.queryIntentActivities(galleryIntent, 0);
		for (ResolveInfo res : listGallery) {
			Intent intent = new Intent(galleryIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(res.activityInfo.packageName);
			intents.add(intent);
		}

		// Defaults to the last entry, which is a gallery app whenever one was found. The
		// DocumentsActivity entry wins if present.
		Intent mainIntent = intents.get(intents.size() - 1);
		for (Intent i : intents) {
			if (i.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
				mainIntent = i;
				break;
			}
		}
		// The main intent is removed so it does not also appear among the extra choices.
		intents.remove(mainIntent);
		Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
		return chooserIntent;
	}

	/**
	 * Returns null when the external cache dir is unavailable. The fixed file name means each
	 * capture overwrites the previous one.
	 */
	private Uri getCaptureImageUri() {
		Uri outputFileUri = null;
		File getImage = activity.getExternalCacheDir();
		if (getImage != null) {
			outputFileUri = Uri.fromFile(new File(getImage.getPath(), "pickImageResult.png"));
		}
		return outputFileUri;
	}

	// the inner switches have no breaks: each case also runs the setters below it
	public static void applyBusinessField(String fieldName,BusinessInfo business){
		// A fieldName not listed here changes nothing. Because of the fallthrough, a
		// "biz_addr_town" field also writes street, number and postal code. The values that remain
		// therefore depend on the order of the fields list.
		switch (fieldName) {
			case "contactInfo":
				for(FormField field: fields){
					switch (field.getName()) {
						case "biz_office_tele":
							business.setOfficePhone(field.getValue());
						case "biz_mobile_tele":
							business.setMobilePhone(field.getValue());
						case "biz_e_mail":
							business.setEmail(field.getValue());
						case "biz_website":
							business.setWebsite(field.getValue());
						case "biz_facebook_id":
							business.setFacebookId(field.getValue());
						case "biz_twit_url":
							business.setTwitterUrl(field.getValue());
						case "biz_ggp_url":
							business.setGooglePlusUrl(field.getValue());
						case "biz_insta_url":
							business.setInstagramUrl(field.getValue());
						case "biz_yelp_id":
							business.setYelpId(field.getValue());
					}
				}

				break;
			case "brand":
				for(FormField field: fields){
					switch (field.getName()) {
						case "biz_short_name":
							business.setShortName(field.getValue());
						case "biz_copy_right":
							business.setCopyright(field.getValue());
					}
				}
				break;

			case "address":
				for(FormField field: fields){
					switch (field.getName()) {
						case "biz_addr_country_id":
							business.setCountryId(field.getValue());
						case "biz_addr_state_id":
							business.setStateId(field.getValue());
						case "biz_addr_town":
							business.setTown(field.getValue());
						case "biz_addr_street":
							business.setStreet(field.getValue());
						case "biz_addr_no":
							business.setStreetNumber(field.getValue());
						case "biz_postal_code":
							business.setPostalCode(field.getValue());
					}
				}
				break;

			case "getSettings":
				for(FormField field: fields){
					switch (field.getName()) {
						case "biz_addr_country_id":
							business.setCountryId(field.getValue());
						case "biz_addr_state_id":
							business.setStateId(field.getValue());
					}
				}
				break;
		}
	}

	/**
	 * Rows come sorted by English name. A null cursor or no rows gives an empty list.
	 */
	public static ArrayList<FormOption> loadSubCategories(){
		DatabaseHelper dbh = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor cursor = dbh.runQuery("SELECT sub_sub_id,sub_name_eng FROM tbl_sub_categories order by sub_name_eng");
		ArrayList<FormOption> array = new ArrayList<>();

		if ((cursor != null) && (cursor.moveToFirst()))
		{

			do
			{
				FormOption category = new FormOption();
				category.setId(cursor.getString(0));
				category.setName(cursor.getString(1));
				array.add(category);
			}while (cursor.moveToNext());

		}
		return array;
	}

	/**
	 * Here the try is per entry, so an entry missing ts_id or ts_name is skipped and the rest are
	 * kept.
	 */
	public static ArrayList<FormOption> parseSubCategories(JSONArray jsonarray){
		ArrayList<FormOption> array = new ArrayList<>();

		for (int i = 0; i < jsonarray.length(); i++) {
			try {
				JSONObject obj = jsonarray.getJSONObject(i);

				FormOption category = new FormOption();
				category.setId(obj.getString("ts_id"));
				category.setName(obj.getString("ts_name"));
				array.add(category);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return array;
	}

	/**
	 * sqlEscapeString quotes bizId, so it is compared as a string literal. Any matching row
	 * counts.
	 */
	public static boolean isBizAdmin(String bizId){
		DatabaseHelper dbh = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor cursor = dbh.runQuery(String.format("SELECT * FROM tbl_Biz_Admin where ba_biz_id=%s",
				DatabaseUtils.sqlEscapeString(bizId)));
		if(cursor.getCount() > 0){
			return true;
		}

		return false;
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear,
				  int dayOfMonth) {
		updateDateText(dialog,year,monthOfYear,dayOfMonth);
	}

	/**
	 * monthOfYear is zero-based, hence the +1. Mode "1" gives month/day/year, anything else gives
	 * day/month/year; month 2, day 7 becomes "03/07/" plus the year in mode "1" and "07/03/"
	 * otherwise. Locale.ENGLISH keeps the digits ASCII.
	 */
	private void updateDateText(DatePickerDialog dialog,int year, int monthOfYear,
								int dayOfMonth){
		if(AnimationConfig.dateFormatMode.equals("1"))
			statusText.setText(String.format(Locale.ENGLISH,"%02d", (monthOfYear + 1))+
					"/"+String.format(Locale.ENGLISH,"%02d",dayOfMonth)+"/"+year);
		else
			statusText.setText(String.format(Locale.ENGLISH,"%02d", (dayOfMonth))+
					"/"+String.format(Locale.ENGLISH,"%02d",(monthOfYear+1))+"/"+year);
	}

	/**
	 * Hides the "v_<name>" wrapper of every listed field. For discount_type only the wrapper is
	 * hidden, not the view tagged with the bare name. formContainer must be a ViewGroup.
	 */
	public static void hideFormFields(){
		for(String name:fieldNames){
			View container=((ViewGroup)formContainer).findViewWithTag(String.format("v_%s",name));
			if(container!=null)
				container.setVisibility(View.GONE);

			if(!name.equals("discount_type")){
				View view=((ViewGroup)formContainer).findViewWithTag(String.format("%s",name));
				if(view!=null)
					view.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * An empty price counts as "0" and is stored before the discount fields are updated. With the
	 * discount switch off, the adjusted field simply mirrors the price.
	 */
	public void refreshDiscountFields(){
		String price;
		View view=((ViewGroup)formContainer).findViewWithTag("md_original_price");
		if(((EditText)view).getText().toString().isEmpty())
			price="0";
		else
			price=((EditText)view).getText().toString();

		Utils.savePreference("md_original_price",price,PaptapApplication.getAppContext());

		EditText e1=(EditText)(((ViewGroup)formContainer).findViewById(R.id.
				textDiscount));
		EditText e2=(EditText)((ViewGroup)formContainer).findViewById(R.id.textAdjust);
		SwitchCompat sw=((SwitchCompat)
				((ViewGroup)formContainer).findViewWithTag("md_has_discount"));

		if(!sw.isChecked())
			e2.setText(price);

		if(view!=null && sw.isChecked()){
			RadioGroup group=((RadioGroup)((ViewGroup)formContainer).
					findViewWithTag("discount_type"));
			// The first radio child means percent; any other choice means amount.
			if(((RadioButton)group.getChildAt(0)).isChecked())
				syncDiscountFields(e1,e2,"percent");
			else
				syncDiscountFields(e1,e2,"amount");

		}
	}

	/**
	 * Ids are compared as strings, so the int is converted first. A null list or no match gives
	 * null.
	 */
	public static Module findModuleById(ArrayList<Module>list,int id){
		if(list!=null){
			for(Module mod:list){
				if(mod.getId().equals(String.valueOf(id)))
					return mod;
			}
		}

		return null;
	}

	/**
	 * Request 307; the answer arrives in getJSON. Without network only a toast is shown and
	 * nothing is sent.
	 */
	public void fetchStructures() {
		String url="";
		if(Utils.isNetworkAvailable(PaptapApplication.getAppContext())) {

			((MyApp)activity).showLoading("");
			url=String.format("%s/api/app_admin.php?action=%s&bizid=%s",
					Utils.getPreference("paptapUrl", PaptapApplication.getAppContext()), "getStructures",
					business.getBizId());
			new devTools.JsonTask(307,this,activity).execute(new String[]{url,null});
		} else
			Utils.showToast(activity,(ViewGroup)activity.findViewById(R.id.custom_toast_layout_id)
					,activity.getResources().getString(R.string.no_internet),"error");
	}

	/**
	 * Flags are true only for the string "1". The try wraps the whole loop, so one bad entry stops
	 * parsing and keeps only the items before it.
	 */
	public ArrayList<MenuItem2> parseMenus(JSONArray ja){
		ArrayList<MenuItem2>list=new ArrayList<MenuItem2>();
		try {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject obj = ja.getJSONObject(i);
				MenuItem2 item=new MenuItem2();
				item.setId(obj.getInt("menu_id"));
				item.setName(obj.getString("menu_name"));
				item.setSelected(obj.getString("menu_selected").equals("1"));
				item.setEnabled(obj.getString("menu_enable").equals("1"));
				item.setAndroidView(obj.getString("menu_view_android"));
				list.add(item);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Request 308; same network rule as fetchStructures.
	 */
	public void fetchHomeLayout(){
		String url="";
		if(Utils.isNetworkAvailable(PaptapApplication.getAppContext())) {

			((MyApp)activity).showLoading("");
			url=String.format("%s/api/app_admin.php?action=%s&bizid=%s",
					Utils.getPreference("paptapUrl", PaptapApplication.getAppContext()), "getHomeLayout",
					business.getBizId());
			new devTools.JsonTask(308,this,activity).execute(new String[]{url,null});
		} else
			Utils.showToast(activity,(ViewGroup)activity.findViewById(R.id.custom_toast_layout_id)
					,activity.getResources().getString(R.string.no_internet),"error");
	}

	/**
	 * Keys are read in order; the first missing key leaves all later fields unset. The Business
	 * object is still returned.
	 */
	public Business parseMenuItem(JSONObject obj){
		Business mb=new Business();
		JSONArray ja;
		try {
			mb.setMenuId(obj.getInt("menu_id"));
			mb.setMenuTitle(obj.getString("menu_title"));
			mb.setLogoUrl(obj.getString("logo_url"));
			mb.setDefaultEmployee(obj.getInt("default_employee"));
			mb.setDefaultService(obj.getInt("default_service"));
			ja=obj.getJSONArray("employee_list");
			mb.setEmployeeList(ja);
			ja=obj.getJSONArray("service_list");
			mb.setServiceList(ja);
			ja=obj.getJSONArray("default_service_list");
			mb.setDefaultServiceList(ja);
			ja=obj.getJSONArray("engagement_data");
			mb.setEngagementData(ja);
			ja=obj.getJSONArray("functions_data");
			mb.setFunctionsData(ja);
			ja=obj.getJSONArray("modules_data");
			mb.setModulesData(ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mb;
	}

	/**
	 * Returns null when no item has the id.
	 */
	public TitledItem findMatchingItem(ArrayList<TitledItem>list,String id){
		for(TitledItem item:list){
			if(item.getId().equals(id))
				return item;
		}

		return null;
	}

	/**
	 * Request 310; visible and moduleId go into the URL unchanged.
	 */
	public void updateModuleVisibility(String moduleId,String visible){
		String url="";
		if(Utils.isNetworkAvailable(PaptapApplication.getAppContext())) {

			((MyApp)activity).showLoading("");
			url=String.format("%s/api/app_admin.php?action=%s&bizid=%s&visible=%s&mod_id=%s",
					Utils.getPreference("paptapUrl", PaptapApplication.getAppContext()), "setModuleVisibility",
					business.getBizId(), visible,moduleId);
			new devTools.JsonTask(310,this,activity).execute(new String[]{url,null});
		} else
			Utils.showToast(activity,(ViewGroup)activity.findViewById(R.id.custom_toast_layout_id)
					,activity.getResources().getString(R.string.no_internet),"error");
	}

	/**
	 * Request 311. The array keeps the list order and is sent as a JSON string under
	 * "modules_array". If building the post data fails, an empty body is sent. This call shows no
	 * loading view.
	 */
	public void saveModulesOrder(ArrayList<Module> modules){
		JSONArray jsonArray=new JSONArray();
		for(Module module:modules)
			jsonArray.put(moduleToJson(module));

		JSONObject jsonObj=new JSONObject();
		String postData="";
		try {
			jsonObj.put("modules_array", jsonArray.toString());
			postData = AnimationConfig.buildPostData(jsonObj, true);
		}catch(Exception ex){}

		new devTools.JsonTask(311,this,PaptapApplication.getAppContext()).
				execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s",
						Utils.getPreference("paptapUrl", PaptapApplication.getAppContext()),"setModulesOrder",
						business.getBizId()),null,postData});
	}

	private JSONObject moduleToJson(Module module){
		JSONObject json=new JSONObject();
		try {
			json.put("mod_id", module.getId());
			json.put("mod_name",module.getName());
			json.put("mod_mobile_name", module.getMobileName());
			json.put("default_image",module.getDefaultImage());
			json.put("mod_icon",module.getIcon());
		}catch (Exception ex){ex.printStackTrace();}
		return json;
	}

	/**
	 * The callback receives every response, including 309. Only 309 is handled here, and only it
	 * hides the loading view here.
	 */
	@Override
	public void getJSON(int requestCode, String output) {
		if(callback!=null)
			callback.onResult(requestCode,output);
		if(requestCode==309){
			((MyApp)activity).hideLoading();
			JSONArray ja;
			try {
				ja = new JSONArray(output);
				ArrayList<FormOption> list = new ArrayList<>();
				// An empty option is put at index 0, so server options start at index 1.
				FormOption option1=new FormOption();
				option1.setId("");
				option1.setName("");
				option1.setExtra("");
				list.add(option1);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject obj = ja.getJSONObject(i);
					FormOption option=new FormOption();
					option.setId(obj.getString("bmt_id"));
					option.setName(obj.getString("bmt_name"));
					list.add(option);

				}
				// defaultServiceView must be a View containing R.id.spinnerBox before a 309
				// response arrives.
				Spinner spinner=(Spinner)((View)defaultServiceView).findViewById(R.id.spinnerBox);
				spinner.setAdapter(new CategorySpinnerAdapter(activity,list,0));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
