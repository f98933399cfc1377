/*
 * Turns form definitions into Android admin form rows and the filled rows back into a request
 * payload, and also parses business, plan, invoice, theme, menu and module JSON. openForm and
 * renderElement clear the static fields list and refill it through createField, and
 * createFieldView then binds one row per field according to its type. Listeners reach other rows
 * through the static formContainer, pendingValue and defaultServiceView, and binders queue rows in
 * fieldNames for hideFormFields to hide. buildPayload finds each input by tag, validates it and
 * writes its value back into the field for applyBusinessField, then returns encoded JSON or an
 * error code. JsonTask replies reach getJSON, which passes them to the FormCallback.
 */
package com.selmedor;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.CategorySpinnerAdapter;
import com.lormeDex.BaseActivity;
import com.lormeDex.MyApp;
import com.data.model.AppData;
import com.data.model.Theme;
import com.data.model.FormOption;
import com.data.model.FormField;
import com.data.model.PricingPlan;
import com.data.model.Invoice;
import com.data.model.BusinessInfo;
import com.data.model.Business;
import com.data.model.CardData;
import com.data.model.Category;
import com.data.model.ChartPoint;
import com.data.model.ChartValue;
import com.data.model.ColoredSlice;
import com.data.model.Coupon;
import com.data.model.DayHours;
import com.data.model.Element;
import com.data.model.Employee;
import com.data.model.Group;
import com.data.model.Loyalty;
import com.data.model.MenuItem2;
import com.data.model.Module;
import com.data.model.PageStructure;
import com.data.model.PieSlice;
import com.data.model.Product;
import com.data.model.Service;
import com.data.model.TitledItem;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.global.PaptapApplication;
import com.global.burhanrashid52.imageeditor.EditImageActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.paptap.R;
import com.rarepebble.colorpicker.ColorPickerView;
import com.squareup.picasso.Picasso;
import config.AC;
import config.AnimationConfig;
import devTools.Base64;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.Utils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Binds form field values to their views and parses business, plan, invoice and theme data.
// Builds form views from field definitions, among them time pickers, color fields,
// radio groups, discount fields and discount type selectors.
/**
 * Binds FormField data into inflated row views. fields, mode, formContainer, map and the other
 * static members are shared by every instance.
 * Binds form row views and their listeners. The static members are shared by every instance and
 * used by the static map and address methods.
 * One shared static state backs every form, so building a new form replaces what the previous one
 * left in fields.
 * Form definitions live in static state, so every instance reads and writes the same fields list
 * and the same saved values. The instance adds only a title and a status view.
 */
public class FormBuilder implements DatePickerDialog.OnDateSetListener, JsonTask.JsonCallback {

    /*****************************/
    /*****___CONSTANTS___*********/
    /*****************************/
    public final String title = "datepicker";

    /**
     * Receives every JsonTask reply in getJSON before the class's own handling. It is null when
     * the no-argument constructor is used, as createFieldView does, and then replies are handled
     * only inside this class.
     */
    private FormCallback callback;
    /**
     * Starts true, so the first onItemSelected call on a combo, which the spinner makes for the
     * selection set during binding, only flips it to false. Later selections of the employees
     * combo then send request 309. createFieldView makes a new builder for each row, so on that
     * path each combo has its own flag.
     */
    private boolean dirty = true;
    /**
     * The date box tapped last. bindDateField and bindDateField2 set it in their click handlers
     * before the picker opens, and updateDateText writes the chosen date into it, so it must be
     * set before onDateSet runs.
     */
    public TextView statusText = null;
    public TextView labelView;

    /**
     * Different binders cast it to MyApp, BaseActivity and FragmentActivity, so the activity
     * passed in must be all three for popups, image results and the date picker to work.
     */
    public Activity activity;

    /*****************************/
    /*****___ATTRIBUTES___********/
    /*****************************/
    private BusinessInfo business;
    
    /**
     * Passed to MapView.onCreate when a map row is bound; while nothing has set it, null is
     * passed.
     */
    public static Bundle savedState;
    /**
     * The ViewGroup that holds the bound rows. The toggle, radio, discount and hide helpers cast
     * it and search it with findViewWithTag, so it must be assigned before those listeners fire
     * and before hideFormFields or showAddressOnMap runs.
     */
    public static Object formContainer;
    /**
     * Set in onMapReady of the map row bound last. showAddressOnMap returns early while this or
     * mapMarker is still null.
     */
    public static GoogleMap map;
    /**
     * The width in pixels that image boxes scale from. A box is mode × widthRatio wide and that
     * width, truncated, × heightRatio tall: mode 600 with ratios 1 and 0.5 gives 600 × 300, and
     * with ratios 0.5 and 1 gives 300 × 300.
     */
    public static int mode;
    /**
     * Static, so it is shared by every builder and every form shown in the process.
     * Shared by all callers. Its order fixes the order fields are checked in, which error code
     * wins, and which field's value is kept when two write the same key. Each call overwrites the
     * fields' stored values.
     * This list is shared by every builder, and each builder clears it first, so it only ever
     * holds the fields of the last form built. The order of add calls is the order of the fields,
     * not the order in which they were created.
     * Static, so every FormBuilder and the static helpers share one fields list and one fieldNames
     * list.
     */
    public static ArrayList<FormField> fields = new ArrayList<>();
    // Names of the fields that start out hidden
    public static ArrayList<String> fieldNames = new ArrayList<>();
    /**
     * The row of the last bound combo tagged default_service or service. On request 309, getJSON
     * replaces the adapter of its spinnerBox with the chosen employee's services.
     */
    public static Object defaultServiceView;
    /**
     * The row of the last bound state combo (biz_addr_state_id or cust_state). The country combo's
     * listener shows it when the chosen option's value is "1" and hides it otherwise.
     */
    public static Object pendingValue;

    /**
     * The country id of the form filled last (settings, address or customer). bindCombo shows the
     * state row at bind time only when this is "1", before any country is chosen.
     */
    private static String defaultFlag = "0";

    /*****************************/
    /*****___UTILITY___**********/
    /*****************************/
    public static Marker mapMarker;
    public static Marker marker;
    public static View currentView;
    /**
     * The name of the form last opened through openForm.
     */
    private static String currentAction;

    /*****************************/
    /*****___METHODS___**********/
    /*****************************/

    public FormBuilder() {}

    /**
     * Keeps the callback, activity and business. The business supplies the biz id for
     * fetchStructures, fetchHomeLayout, updateModuleVisibility and saveModulesOrder, so those need
     * this constructor.
     */
    public FormBuilder(Activity activity, BusinessInfo business, FormCallback cb) {
        callback = cb;
        this.activity = activity;
        this.business = business;
    }

    /**
     * getJSON calls this with the request code (307 to 311 in this class) and the raw reply text,
     * for every reply including 309.
     */
    public interface FormCallback {
        void onResult(int code, Object data);
    }

    /**
     * Copies the server's business JSON into the given object and returns that same object.
     * Required keys are read with getString, so the first missing key throws; the catch swallows
     * it, so every setter after that point is skipped while the fields set before it stay changed.
     */
    public static BusinessInfo parseBusiness(BusinessInfo business, JSONObject json) {
        try {
            // Every string read here goes through Utils.sanitize except the theme colours; the
            // on-sale flag and the JSON arrays are stored as read.
            business.setLayout(Utils.sanitize(json.getString("biz_layout")));
            business.setIcon(Utils.sanitize(json.getString("biz_icon")));
            business.setCurrentPlanName(Utils.sanitize(json.getString("current_plan_name")));
            business.setCurrentPlanPrice(Utils.sanitize(json.getString("current_plan_price")));
            business.setCurrentPlanId(Utils.sanitize(json.getString("current_plan_id")));
            business.setCurrentPlanGroup(Utils.sanitize(json.getString("current_plan_group")));
            business.setLogo(Utils.sanitize(json.getString("biz_logo")));
            business.setSplash(Utils.sanitize(json.getString("biz_splash")));
            business.setCopyright(Utils.sanitize(json.getString("biz_copyright")));
            business.setTheme(Utils.sanitize(json.getString("biz_theme")));
            business.setPhone1(Utils.sanitize(json.getString("biz_phone1")));
            business.setPhone2(Utils.sanitize(json.getString("biz_phone2")));
            business.setEmail(Utils.sanitize(json.getString("biz_email")));
            business.setWebsite(Utils.sanitize(json.getString("biz_website")));
            business.setFacebookPage(Utils.sanitize(json.getString("biz_facebook_page")));
            business.setTwitter(Utils.sanitize(json.getString("biz_twitter")));
            business.setGooglePlus(Utils.sanitize(json.getString("biz_google_plus")));
            business.setInstagram(Utils.sanitize(json.getString("biz_instagram")));
            business.setYelp(Utils.sanitize(json.getString("biz_yelp")));
            business.setCountry(Utils.sanitize(json.getString("biz_country")));
            business.setState(Utils.sanitize(json.getString("biz_state")));
            business.setCity(Utils.sanitize(json.getString("biz_city")));
            business.setStreet(Utils.sanitize(json.getString("biz_street")));
            business.setStreetNumber(Utils.sanitize(json.getString("biz_street_number")));
            business.setZip(Utils.sanitize(json.getString("biz_zip")));
            business.setPaymentMethodToken(Utils.sanitize(json.getString("biz_paymentMethodToken")));
            business.setPaymentMethodType(Utils.sanitize(json.getString("biz_paymentMethodType")));
            business.setCvv(Utils.sanitize(json.getString("biz_cvv")));
            business.setCcLastDigits(Utils.sanitize(json.getString("biz_cc_last_digits")));
            business.setPaymentName(Utils.sanitize(json.getString("biz_payment_name")));
            business.setPaymentEmail(Utils.sanitize(json.getString("biz_payment_email")));
            business.setApplStatus(Utils.sanitize(json.getString("appl_status")));
            business.setGoogleStatus(Utils.sanitize(json.getString("google_status")));
            business.setAmazonStatus(Utils.sanitize(json.getString("amazon_status")));
            // Optional keys are checked with has(), so when one is absent the object keeps the
            // value it had before.
            if (json.has("biz_status"))
                business.setStatus(Utils.sanitize(json.getString("biz_status")));
            if (json.has("biz_trial_days"))
                business.setTrialDays(Utils.sanitize(json.getString("biz_trial_days")));
            // Read as an int, so a value that is not numeric throws and skips the remaining lines,
            // the work hours and stats arrays among them.
            if (json.has("biz_on_sale"))
                business.setOnSale(json.getInt("biz_on_sale"));
            if (json.has("biz_theme_color1"))
                business.setThemeColor1(json.getString("biz_theme_color1"));
            if (json.has("biz_theme_color2"))
                business.setThemeColor2(json.getString("biz_theme_color2"));
            if (json.has("biz_theme_color3"))
                business.setThemeColor3(json.getString("biz_theme_color3"));
            if (json.has("biz_theme_color4"))
                business.setThemeColor4(json.getString("biz_theme_color4"));
            if (json.has("biz_theme_color5"))
                business.setThemeColor5(json.getString("biz_theme_color5"));
            // The arrays are stored as the JSON objects themselves; a missing key here also ends
            // parsing through the catch.
            business.setWorkHours(json.getJSONArray("work_hours"));
            business.setStatsInstalls(json.getJSONArray("stats_installs"));
            business.setStatsEntries(json.getJSONArray("stats_entries"));
            business.setStatsTopPages(json.getJSONArray("stats_top_pages"));
            business.setStatsInstallLocation(json.getJSONArray("stats_install_location"));
            business.setModules(json.getJSONArray("modules"));
        } catch (JSONException e) {e.printStackTrace();}

        return business;
    }

    /**
     * The business a business app opens (BizBaseActivity): as the device last synced it (AppData.loadBusiness);
     * before any sync, its id and, for an app installed from the marketplace (its tbl_favorites row), its name,
     * icon, layout and menu view type.
     */
    public static BusinessInfo loadBiz(String bizId) {
        // A synced copy is returned as soon as one exists; only when there is none is a fresh
        // object built.
        BusinessInfo synced = AppData.loadBusiness(bizId);
        if (synced != null) return synced;
        BusinessInfo business = new BusinessInfo();
        business.setBizId(bizId);
        // The id is bound as a query argument rather than formatted into the SQL.
        Cursor cursor = new DatabaseHelper(PaptapApplication.getAppContext()).getReadableDatabase().rawQuery(
                "SELECT biz_short_name, biz_icon, biz_layout, biz_mainmenu_view_type FROM tbl_favorites WHERE biz_id = ?",
                new String[] {bizId});
        // With no favorites row, the returned business carries only its id.
        if (cursor.moveToFirst()) {
            business.setShortName(cursor.getString(0));
            business.setIcon(cursor.getString(1));
            business.setLayout(cursor.getString(2));
            business.setViewType(cursor.getString(3));
        }
        cursor.close();
        return business;
    }

    /**
     * Builds PricingPlan objects from the plans array. With isAnnual true only plans flagged
     * annual are kept; with false every plan is kept.
     */
    public static ArrayList<PricingPlan> parsePlans(JSONArray json, boolean isAnnual) {
        ArrayList<PricingPlan> plans = new ArrayList<>();

        // Each index has its own try, so an entry that lacks any key is skipped on its own and the
        // list can end up shorter than the array.
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonPlan = json.getJSONObject(i);

                PricingPlan plan = new PricingPlan();
                plan.setPlanId(jsonPlan.getString("plan_id"));
                plan.setPlanGroup(jsonPlan.getString("plan_group"));
                plan.setPlanName(jsonPlan.getString("plan_name"));
                plan.setPlanPrice(jsonPlan.getString("plan_price"));
                plan.setPlanColor(jsonPlan.getString("plan_color"));
                // Only the string "1" counts as true; "0", "" and "true" all give false.
                plan.setAnnual( jsonPlan.getString("is_annual").equals("1") ? true : false );
                plan.setSelected( jsonPlan.getString("is_selected").equals("1") ? true : false );

                if (isAnnual) {
                    if (plan.isAnnual()) plans.add(plan);
                } else {
                    plans.add(plan);
                }
            } catch (JSONException e) {e.printStackTrace();}
        }

        return plans;
    }

    /**
     * Each array entry becomes one Invoice. An entry missing any of the five keys is skipped, and
     * the other entries are still read.
     */
    public static ArrayList<Invoice> parseInvoices(JSONArray json) {
        ArrayList<Invoice> invoices = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonInvoice = json.getJSONObject(i);

                Invoice invoice = new Invoice();
                invoice.setInvoiceRef(jsonInvoice.getString("invoice_ref"));
                invoice.setChargeDate(jsonInvoice.getString("charge_date"));
                invoice.setPaymentMethod(jsonInvoice.getString("payment_method"));
                invoice.setPaymentStatus(jsonInvoice.getString("payment_status"));
                invoice.setTotalPrice(jsonInvoice.getString("total_price"));

                invoices.add(invoice);
            } catch (JSONException e) {e.printStackTrace();}
        }

        return invoices;
    }

    /**
     * Builds themes from the array but keeps only those with at least three preview images, so an
     * entry with two previews is parsed and then dropped. Any exception, not only a JSON one,
     * skips that entry alone.
     */
    public static ArrayList<Theme> parseThemes(JSONArray json) {
        ArrayList<Theme> themes = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonTheme = json.getJSONObject(i);
                ArrayList<String> previewImages = new ArrayList<>();

                // A theme without preview_images throws here and is skipped.
                JSONArray jsonPreviews = jsonTheme.getJSONArray("preview_images");
                for (int j = 0; j < jsonPreviews.length(); j++) {
                    previewImages.add(jsonPreviews.getString(j));
                }

                Theme theme = new Theme();
                theme.setThemeId(jsonTheme.getString("theme_id"));
                theme.setThemeName(jsonTheme.getString("theme_name"));
                theme.setPreviewImages(previewImages);

                // The preview list is complete before this check, so a theme that passes keeps all
                // its previews.
                if (previewImages.size() >= 3) themes.add(theme);
            } catch (Exception e) {e.printStackTrace();}
        }

        return themes;
    }

    /**
     * Binds one row: a fresh builder gets the activity and dispatches on the field's type. An
     * unknown type returns null. If a binder throws, the exception is printed and the view is
     * returned as it was passed in, possibly only partly bound.
     */
    public static View createFieldView(View view, FormField field, Activity act) {
        try {
            FormBuilder builder = new FormBuilder();
            builder.activity = act;
            // The builder's callback and business stay null, so when a listener set up here leads
            // to getJSON, the callback step is skipped.
            view = builder.bindFieldByType(field.getType(), view, field);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Maps a type name to its binder. Several names differ from the binder's name: "readonly" uses
     * the plain text row, "hour" the two-spinner day row, "duration" the three-spinner row and
     * "smallButton" the tag-only button row.
     */
    private View bindFieldByType(String type, View view, FormField field) throws Exception {

        Class<?>[] params = new Class<?>[] { View.class, FormField.class };

        switch (type) {
            case "readonly": return bindTextBox(view, field);
            case "text": return bindText(view, field);
            case "label": return bindLabel(view, field);
            case "checkbox": return bindToggleField(view, field);
            case "bigtext": return bindBigText(view, field);
            case "combo": return bindCombo(view, field);
            case "image": return bindImageField(view, field);
            case "image_readonly": return bindReadOnlyImage(view, field);
            case "map": return bindMapField(view, field);
            case "hour": return bindSpinnerField(view, field);
            case "date": return bindDateField(view, field);
            case "duration": return bindTimeField(view, field);
            case "color": return bindColorField(view, field);
            case "radio": return bindRadioField(view, field);
            case "product_discount": return bindDiscountField(view, field);
            case "coupon_type": return bindDiscountTypeField(view, field);
            case "valid_field": return bindDateField2(view, field);
            case "limit_field": return bindTextPairRow(view, field);
            case "coupon_price": return bindTextField(view, field);
            case "XLbutton": return bindPlaceholder(view, field);
            case "smallButton": return bindSpinnerField2(view, field);
            case "pdf": return bindPdfField(view, field);
            // Fields of type "value" land here and get no view. buildPayload still sends them,
            // because it does not skip that type when no view is found.
            default: return null;
        }
    }

    /**
     * Shows a section heading. A non-empty value is a top margin in dp, so "50" pushes the label
     * down by 50dp.
     */
    public View bindLabel(View view, FormField field) {
        // The row tag "v_<tag>" is what hideFormFields and the toggle and radio listeners search
        // for.
        view.setTag(String.format("v_%s", field.getTag()));
        TextView lbl = (TextView) view.findViewById(R.id.fldLabel);
        lbl.setText(field.getLabel());

        // A non-numeric value makes parseInt throw; createFieldView then returns the row with its
        // label text but without the margin.
        if(!field.getValue().equals("")) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, Utils.dpToPx(Integer.parseInt(field.getValue()) ),0, 0);
            lbl.setLayoutParams(params);
        }

        return view;
    }

    /**
     * Binds an editable text row and sets up focus highlighting plus an action hook that runs
     * while typing.
     */
    public View bindText(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getTag()));

        if (field.isRequired()) view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        TextView txtLabel = (TextView) view.findViewById(R.id.textLabel);
        txtLabel.setText(field.getLabel());
        // The text watcher below climbs from the EditText to this label to read the field, so the
        // tag must be the FormField itself.
        txtLabel.setTag(field);

        final EditText text = (EditText) view.findViewById(R.id.textBox);

        // TYPE_NULL counts as "not set" and leaves the layout's own input type.
        if (field.getInputType() != InputType.TYPE_NULL) text.setInputType(field.getInputType());

        // buildPayload finds the input by this tag, so it must equal the tag the field uses there.
        text.setTag(field.getTag());
        text.setText(field.getValue());

        // A length of 0 or less adds no filter.
        if (field.getMaxLength() > 0)
            text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(field.getMaxLength()) });

        final LinearLayout border = ((LinearLayout) view.findViewById(R.id.border));

        // Highlights the field's border while it has focus
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused) {

                    // preselect border text field blue to catch user's attention
                    border.setBackgroundResource(R.drawable.rounded_blue_background); // load blue background
                    // The blue background must be a LayerDrawable with an itemBorder layer that
                    // holds a GradientDrawable, or the casts throw inside the listener.
                    GradientDrawable border2 = (GradientDrawable) ((LayerDrawable) border.getBackground()).findDrawableByLayerId(R.id.itemBorder); // set item border
                    // The stroke is 4 pixels wide, and its colour comes from the appManagerColor
                    // preference, which Color.parseColor must accept, e.g. "#3366CC".
                    border2.setStroke(4, Color.parseColor(Utils.getPref("appManagerColor"))); // set the manager color as border-color
                } else {

                    boolean hasData = false;

                    // buildPayload tags the border of a failed row "1"; such a border keeps its
                    // current background on blur instead of turning gray.
                    if (border.getTag() != null && border.getTag().equals("1"))
                        hasData = true;

                    // unless the border is flagged, show the text field in gray when focus is lost
                    if (!hasData) {
                        // Setting the tag back to "0" marks the border as no longer flagged.
                        border.setTag("0");
                        border.setBackgroundResource(R.drawable.rounded_gray_background);
                    }
                }
            }
        });

        // if listener detects a change on the text
        text.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence singer, int start, int count, int after) {
                /* INTENTIONALLY EMPTY */
            }

            public void onTextChanged(CharSequence singer, int start, int before, int count) {
                /* RUNS THE ACTION SET ON THE FIELD'S FIRST OPTION */

                View crrntView = (View) text.getParent().getParent();

                TextView label = (TextView) crrntView.findViewById(R.id.textLabel);
                FormField crrntField = (FormField) label.getTag();

                // Only the first option's action is read; a field without options does nothing
                // while typing.
                if(crrntField.getOptions() != null && crrntField.getOptions().size() > 0) {
                    FormOption crrntOption = crrntField.getOptions().get(0);

                    // An empty action skips the switch; only setOriginalPriceSession is handled,
                    // and any other name does nothing.
                    if (!crrntOption.getAction().isEmpty()) {
                        try {

                            String methodName = crrntOption.getAction();
                            switch (methodName) {
                                // Each keystroke in the product price box reruns the discount
                                // sync, so the percent and the final price follow the new price.
                                case "setOriginalPriceSession":
                                    refreshDiscountFields();
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            public void afterTextChanged(Editable singer) {
                /* INTENTIONALLY EMPTY */
            }
        });

        return view;
    }

    /**
     * Shows a read-only value. The TextView is tagged with the field's tag so that buildPayload's
     * "readonly" case copies its text back into the field.
     */
    public View bindTextBox(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getTag()));

        if (field.isRequired()) view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        TextView txtLabel = (TextView) view.findViewById(R.id.textLabel);
        txtLabel.setText(field.getLabel());

        TextView text = (TextView) view.findViewById(R.id.textBox);

        text.setTag(field.getTag());
        text.setText(field.getValue());
        return view;
    }

    /**
     * Binds a multi-line text row with a pencil button that opens a larger editor popup. The popup
     * writes back into the same EditText, so buildPayload reads the edited text from the row as
     * usual.
     */
    public View bindBigText(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getTag()));

        if (field.isRequired()) view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        TextView txtLabel = (TextView) view.findViewById(R.id.textLabel);
        txtLabel.setText(field.getLabel());

        EditText text = (EditText) view.findViewById(R.id.textBox);

        text.setTag(field.getTag());
        text.setText(field.getValue());

        // As in bindText, only a positive length adds a filter; the popup editor has no filter.
        if (field.getMaxLength() > 0) {
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.getMaxLength())});
        }

        ImageView editBigTextBtn = (ImageView) view.findViewById(R.id.editBigTextImg);
        // The list holds the row's EditText at index 0 and the FormField at index 1, and the click
        // handler reads them back in that order.
        ArrayList<Object> elementsTag = new ArrayList<>();
        elementsTag.add(text);
        elementsTag.add(field);

        editBigTextBtn.setTag(elementsTag);
        editBigTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApp) activity).showBlurredPopupSimple("");
                
                ArrayList<Object> elements = (ArrayList<Object>) view.getTag();
                final EditText crrntText = (EditText) elements.get(0);
                FormField crrntField = (FormField) elements.get(1);

                LinearLayout popupContent = (LinearLayout) activity.findViewById(R.id.popupData);
                // The popup layout is attached to the activity's popupData container, so that
                // container must exist in the current activity layout.
                LinearLayout popupData = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.admin_popup_big_text, popupContent, true);
                final EditText bigTextField = (EditText) popupData.findViewById(R.id.textBox);
                // The popup starts with the row's current text and takes focus.
                bigTextField.setText(crrntText.getText().toString());
                bigTextField.requestFocus();

                TextView txtLabel = (TextView) popupData.findViewById(R.id.textLabel);
                txtLabel.setText(crrntField.getLabel());

                // The OK button belongs to the activity, so each time the popup opens its listener
                // is replaced with one bound to this row's EditText.
                ImageView okButton = (ImageView) activity.findViewById(R.id.btnOkPopUp);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the popup's text is copied back; buildPayload sets the FormField's
                        // value later.
                        crrntText.setText(bigTextField.getText().toString());
                        ((MyApp) activity).hidePopup();
                    }
                });
            }
        });

        // Tinted with adminBlueDark from the activity's resources.
        Utils.tintImage(editBigTextBtn, ContextCompat.getColor(activity, R.color.adminBlueDark));
        return view;
    }

    /**
     * Binds a dropdown row from the field's options. State rows stay hidden unless the country id
     * from the last form fill is "1", country rows show or hide them, and an employees row asks
     * the server for that employee's services each time the choice changes after binding.
     */
    public View bindCombo(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getTag()));
        Spinner spinner = (Spinner) view.findViewById(R.id.spinnerBox);

        // Address and customer state rows both follow this rule.
        if(field.getTag().equals("biz_addr_state_id") || field.getTag().equals("cust_state")) {

            // Remembered so that the country listener can show or hide this row later; the next
            // state combo bound replaces it.
            pendingValue = view;
            if (defaultFlag.equals("1")) {
                view.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }
        }

        // the service choices that choosing an employee reloads (309): a structure's default service, a class's service
        if(field.getTag().equals("default_service") || field.getTag().equals("service")) defaultServiceView = view;
        // Shows the required marker; the validation itself happens in buildPayload.
        if (field.isRequired()) view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        TextView txtLabel = (TextView) view.findViewById(R.id.textLabel);
        txtLabel.setText(field.getLabel());

        // buildPayload's "combo" case finds the spinner by this tag.
        spinner.setTag(field.getTag());

        final LinearLayout border = ((LinearLayout) view.findViewById(R.id.border));

        // Being focusable in touch mode lets the spinner take focus for the border highlight, but
        // then the first tap only focuses it.
        spinner.setFocusableInTouchMode(true);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // When a tap is released while the spinner is not focused, performClick opens the
                // dropdown, so one tap both focuses and opens. Returning false leaves the event to
                // the spinner.
                if(event.getAction() == MotionEvent.ACTION_UP) {

                    if(!v.hasFocus()) {
                        v.performClick();
                    }
                }

                return false;
            }
        });

        spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused) {

                    // preselect border text field blue to catch user's attention
                    border.setBackgroundResource(R.drawable.rounded_blue_background); // load blue background
                    GradientDrawable border2 = (GradientDrawable) ((LayerDrawable) border.getBackground()).findDrawableByLayerId(R.id.itemBorder); // set item border
                    border2.setStroke(4, Color.parseColor(Utils.getPref("appManagerColor"))); // set the manager color as border-color
                } else {

                    boolean hasData = false;

                    // Same rule as bindText: a border that buildPayload flagged "1" keeps its
                    // background on blur.
                    if (border.getTag() != null && border.getTag().equals("1"))
                        hasData = true;

                    // unless the border is flagged, show the field in gray when focus is lost
                    if (!hasData) {
                        border.setTag("0");
                        border.setBackgroundResource(R.drawable.rounded_gray_background);
                    }
                }
            }
        });

        try {
            // Reaches the spinner's private popup through reflection to cap the dropdown height.
            // If the field is missing or of another type, the failure is ignored and the dropdown
            // keeps its default height.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
            // 400 × 2 = 800 pixels, the same cap the other spinners use.
            popupWindow.setHeight(400 * 2);
        } catch (NoClassDefFoundError e) {
        } catch (ClassCastException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // Tints the spinner's own background with the manager colour; the dropdown gets a separate
        // white-tinted drawable below.
        spinner.getBackground().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")), PorterDuff.Mode.SRC_ATOP);
        // Loaded through the application context and tinted white for the dropdown background.
        Drawable spinnerDrawable = ContextCompat.getDrawable(PaptapApplication.getAppContext(), R.drawable.spinner_background);
        spinnerDrawable.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        spinner.setPopupBackgroundDrawable(spinnerDrawable);

        // Selects the option whose value equals the field's value; with no match, or with a null
        // value, the first option stays selected.
        int selectedIndex = 0;
        if (field.getValue() != null) {
            for (int i = 0; i < field.getOptions().size(); i++)
                if (field.getOptions().get(i).getValue().equals(field.getValue())) {
                    selectedIndex = i;
                    break;
                }
        }

        final CategorySpinnerAdapter adapter;
        // Only the employees combo uses the adapter's four-argument form, with true as the last
        // argument.
        if (field.getTag().equals("employees")) adapter = new CategorySpinnerAdapter(activity, field.getOptions(), selectedIndex, true);
        else adapter = new CategorySpinnerAdapter(activity, field.getOptions(), selectedIndex);

        spinner.setAdapter(adapter);
        // This setSelection makes the spinner report a selection once it lays out, and that is the
        // call the dirty flag swallows.
        spinner.setSelection(selectedIndex);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the adapter's own record of the chosen row in step with the spinner.
                adapter.selectedPosition = position;

                // Country combos control the state row held in pendingValue: option value "1"
                // shows it and any other value hides it. pendingValue must already hold a state
                // row when this runs, which is the case when the same form binds a state combo.
                if (parent.getTag().equals("biz_addr_country_id") || parent.getTag().equals("cust_country")){

                    if (((FormOption)parent.getItemAtPosition(position)).getValue().equals("1")) {
                        ((View) pendingValue).setVisibility(View.VISIBLE);
                        ((View) pendingValue).findViewById(R.id.spinnerBox).setVisibility(View.VISIBLE);
                    }

                    else {
                        ((View) pendingValue).setVisibility(View.GONE);
                        ((View) pendingValue).findViewById(R.id.spinnerBox).setVisibility(View.GONE);
                    }

                }

                // The first call only clears dirty. After that, each change on the employees combo
                // requests that employee's services.
                if(!dirty) {
                    if(parent.getTag().equals("employees")) {
                        if(Utils.isOnline(PaptapApplication.getAppContext())) {
                            ((MyApp) activity).showProgressDialog("");
                            // Request 309 carries the business id from the activity's session and
                            // the selected option's value as the employee id. getJSON refills
                            // defaultServiceView with the reply.
                            new JsonTask(309, FormBuilder.this, activity).execute(
                                    String.format("%s/api/app_admin.php?action=%s&bizid=%s&employeeid=%s",
                                            Utils.getPref("paptapUrl", PaptapApplication.getAppContext()),
                                            "getEmployeeServices",
                                            ((MyApp) activity).session.getBizId(),
                                            ((FormOption)(parent.getItemAtPosition(position))).getValue()),
                                    null);
                        } else {
                            // When offline, only a toast is shown and the service list stays as it
                            // was.
                            Utils.showToast(activity,
                                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                                    activity.getResources().getString(R.string.no_internet),
                                    "error");
                        }
                    }
                } else {
                    dirty = false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* INTENTIONALLY EMPTY */
            }
        });

        return view;
    }

    /**
     * Binds an editable image row: a preview sized from mode, an edit button that opens the image
     * editor with request code 60, and a change button that opens a camera or gallery chooser with
     * request code 200.
     */
    public View bindImageField(View itemView, final FormField field) {

        // Image rows build the row tag from the field id, not from the field's tag.
        itemView.setTag(String.format("v_%s", field.getFieldId()));

        if (field.isRequired()) {
            itemView.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        }

        TextView textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());

        ImageView imageBox = (ImageView) itemView.findViewById(R.id.imageBox);
        // The width is mode × widthRatio and the height is that truncated width × heightRatio,
        // e.g. mode 800 with ratios 1 and 0.55 gives 800 × 440.
        imageBox.getLayoutParams().width = (int) (mode * field.getWidthRatio());
        imageBox.getLayoutParams().height = (int) (((int) (mode * field.getWidthRatio())) * field.getHeightRatio());
        // buildPayload finds this ImageView by the field's tag, so the field's id and tag must
        // match for the image to be read back.
        imageBox.setTag(field.getFieldId());

        // Picasso loads the stored URL asynchronously. An empty value leaves the box empty, and an
        // empty box fails the required check in buildPayload.
        if (!field.getValue().isEmpty()) {
            Picasso.with(PaptapApplication.getAppContext()).load(field.getValue()).into(imageBox);
        }

        ImageView editButton = (ImageView) itemView.findViewById(R.id.editImage);
        // The edit handler reads the target ImageView back from this tag.
        editButton.setTag(imageBox);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor receives the stored image location and the target size.
                Intent intent = new Intent(activity, EditImageActivity.class);
                // Both sizes stay -1 when the field's type is "md_pic".
                int width = -1;
                int height = -1;

                // When the activity holds a freshly cropped image, its URI is passed as well.
                if (((BaseActivity) activity).imageFromCrop)
                    intent.putExtra("locationUri",((BaseActivity) activity).imageUri);


                // The stored value is passed as the location even when a crop URI is also present.
                intent.putExtra("location", field.getValue());

                if (!field.getType().equals("md_pic")) {
                    width = field.getImageWidth();
                    height = field.getImageHeight();
                }

                intent.putExtra("width", width);
                intent.putExtra("height", height);
                // The field is marked changed before the editor returns, so a cancelled edit still
                // counts as a change.
                field.setChanged(true);
                ImageView imageView = (ImageView) v.getTag();
                ((BaseActivity) activity).photoPreview = imageView;
                // Request code 60 identifies the editor's result to the activity.
                activity.startActivityForResult(intent, 60);
            }
        });

        final ImageView changeButton = (ImageView) itemView.findViewById(R.id.changeImage);
        ArrayList<Object> objects = new ArrayList<>();
        objects.add(imageBox);
        objects.add(field);
        changeButton.setTag(objects);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // As with edit, the field is marked changed as soon as the chooser opens.
                field.setChanged(true);
                ImageLoader imageLoader = new ImageLoader(activity);
                final Uri destination = Uri.parse(String.format("%s/temp.png", new File(imageLoader.baseDir, "aviary")));
                // The tag list holds the preview at index 0 and the field at index 1.
                ArrayList<Object> objects = (ArrayList<Object>) v.getTag();
                ImageView imageBox = (ImageView) objects.get(0);
                final FormField formField = (FormField) objects.get(1);
                ((BaseActivity) activity).photoPreview = imageBox;
                ((BaseActivity) activity).cropHeight = formField.getImageHeight();
                ((BaseActivity) activity).cropWidth = formField.getImageWidth();
                // Request code 200 keeps the chooser's result apart from the editor's 60 and the
                // PDF picker's 61.
                activity.startActivityForResult(createImageChooserIntent(), 200);
            }
        });

        Utils.tintImage(editButton, ContextCompat.getColor(activity, R.color.adminBlueDark));
        Utils.tintImage(changeButton, ContextCompat.getColor(activity, R.color.adminBlueDark));

        return itemView;
    }

    /**
     * Shows an image at the same size bindImageField would compute but hides both buttons.
     * buildPayload has no case for this type, so the image is never read back from this row.
     */
    public View bindReadOnlyImage(View itemView, final FormField field) {

        itemView.setTag(String.format("v_%s", field.getFieldId()));
        if (field.isRequired()) {
            itemView.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        }
        TextView textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());
        ImageView imageBox = (ImageView) itemView.findViewById(R.id.imageBox);
        imageBox.getLayoutParams().width = (int) (mode * field.getWidthRatio());
        imageBox.getLayoutParams().height = (int) (((int) (mode * field.getWidthRatio())) * field.getHeightRatio());
        imageBox.setTag(field.getFieldId());

        if (!field.getValue().isEmpty()) {
            Picasso.with(PaptapApplication.getAppContext()).load(field.getValue()).into(imageBox);
        }

        ImageView editButton = (ImageView) itemView.findViewById(R.id.editImage);
        editButton.setVisibility(View.GONE);
        ImageView changeButton = (ImageView) itemView.findViewById(R.id.changeImage);
        changeButton.setVisibility(View.GONE);
        return itemView;
    }

    /**
     * Binds a map row: a MapView is created in code and centred on the geocoded field value, and a
     * refresh link geocodes the address currently typed into the form's address fields.
     */
    public View bindMapField(View itemView, final FormField field) {

        itemView.setTag(String.format("v_%s", field.getFieldId()));
        LinearLayout linearMap = (LinearLayout) itemView.findViewById(R.id.mapWrapper);

        // Zoom controls are requested both in the options and again on the ready map.
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.zoomControlsEnabled(true);
        final MapView mapView = new MapView(PaptapApplication.getAppContext(), mapOptions);
        // A MapView needs onCreate before getMapAsync and onResume in order to render.
        mapView.onCreate(savedState);
        linearMap.addView(mapView);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // The static map and mapMarker let showAddressOnMap move the marker later, from
                // any instance.
                map = googleMap;
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                // My-location is enabled only when both fine and coarse location are granted; 0 is
                // PackageManager.PERMISSION_GRANTED.
                if (ContextCompat.checkSelfPermission(PaptapApplication.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") == 0 &&
                        ContextCompat.checkSelfPermission(PaptapApplication.getAppContext(), "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    googleMap.setMyLocationEnabled(true);
                }

                try {
                    // An initialisation failure is only printed, and the marker and camera steps
                    // still run.
                    MapsInitializer.initialize(PaptapApplication.getAppContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Geocoder coder = new Geocoder(PaptapApplication.getAppContext(), Locale.getDefault());
                List<Address> address;
                // 0, 0 is the fallback position when geocoding fails.
                double lat = 0.00, lng = 0.00;

                try {
                    // Geocodes the stored address string and asks for one result; no result or an
                    // exception leaves the position at 0, 0.
                    address = coder.getFromLocationName(field.getValue(), 1);
                    if (address.size() > 0) {
                        lat = address.get(0).getLatitude();
                        lng = address.get(0).getLongitude();
                    }

                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("error", ex.getMessage());
                    }
                }
                LatLng position = new LatLng(lat, lng);

                // The marker's title is the field's label and its snippet is the address text.
                mapMarker = googleMap.addMarker(new MarkerOptions().position(position).title(field.getLabel()).snippet(field.getValue()));
                // Zoom level 14 is applied here and again in showAddressOnMap.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14.0F));
                // The map view is resumed once the map is ready, so it draws without lifecycle
                // calls from the host.
                mapView.onResume();
            }
        });

        TextView refreshMap = (TextView) itemView.findViewById(R.id.refreshMap);
        refreshMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current inputs, not the value the map was bound with, so the marker
                // follows the user's edits.
                showAddressOnMap();
            }
        });
        return itemView;
    }

    /**
     * Binds a working-hours row for one day: a start spinner, an end spinner and an active switch,
     * tagged so that buildPayload's "hour" case can find all three from the field's tag.
     */
    public View bindSpinnerField(View itemView, final FormField field) {

        itemView.setTag(String.format("v_%s", field.getFieldId()));
        final Spinner spinner = (Spinner) itemView.findViewById(R.id.spinnerBox);

        if (field.isRequired()) {
            itemView.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        }
        TextView textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());
        // The end spinner and the switch are tagged from this id with the suffixes "_1" and
        // "_isActive_1".
        spinner.setTag(field.getFieldId());

        final LinearLayout border = (LinearLayout) itemView.findViewById(R.id.border);
        spinner.setFocusableInTouchMode(true);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.performClick();
                    }
                }
                return false;
            }
        });
        spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike text rows, this border turns gray on blur even after buildPayload has
                // flagged it.
                if (hasFocus) {
                    border.setBackgroundResource(R.drawable.rounded_blue_background);
                    GradientDrawable drawable = (GradientDrawable)
                            ((LayerDrawable) border.getBackground()).findDrawableByLayerId(R.id.itemBorder);
                    drawable.setStroke(4, Color.parseColor(Utils.getPref("appManagerColor")));
                }else{
                    border.setBackgroundResource(R.drawable.rounded_gray_background);
                }
            }
        });

        // The same 800-pixel cap through reflection as in bindCombo, with failures ignored.
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
            popupWindow.setHeight(800);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }

        spinner.getBackground().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")), PorterDuff.Mode.SRC_ATOP);

        Drawable drawable = ContextCompat.getDrawable(PaptapApplication.getAppContext(), R.drawable.spinner_background);
        drawable.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        spinner.setPopupBackgroundDrawable(drawable);

        int selection = 0;

        // The start and end values are matched against option values; with no match the first
        // option is shown.
        if (field.getSchedule().getStart() != null) {
            for (int i = 0; i < field.getOptions().size(); i++) {
                if (field.getOptions().get(i).getValue().equals(field.getSchedule().getStart())) {
                    selection = i;
                    break;
                }
            }
        }
        // Both spinners use the same option list but get separate adapters with their own starting
        // rows.
        CategorySpinnerAdapter spinnerAdapter = new CategorySpinnerAdapter(activity, field.getOptions(), selection);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(selection);

        final Spinner spinner1 = (Spinner) itemView.findViewById(R.id.spinnerBox1);
        // buildPayload looks up "<tag>_1" for the end hour.
        spinner1.setTag(String.format("%s_1", field.getFieldId()));

        final LinearLayout border1 = (LinearLayout) itemView.findViewById(R.id.border1);
        spinner1.setFocusableInTouchMode(true);
        spinner1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.performClick();
                    }
                }
                return false;
            }
        });
        spinner1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    border1.setBackgroundResource(R.drawable.rounded_blue_background);
                    GradientDrawable drawable = (GradientDrawable)
                            ((LayerDrawable) border1.getBackground()).findDrawableByLayerId(R.id.itemBorder);
                    drawable.setStroke(4, Color.parseColor(Utils.getPref("appManagerColor")));
                }else{
                    border1.setBackgroundResource(R.drawable.rounded_gray_background);
                }
            }
        });

        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner1);
            popupWindow.setHeight(800);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }

        spinner1.getBackground().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")), PorterDuff.Mode.SRC_ATOP);
        // The start spinner's white dropdown drawable instance is reused here.
        spinner1.setPopupBackgroundDrawable(drawable);
        int selection1 = 0;
        if (field.getSchedule().getEnd() != null) {
            for (int i = 0; i < field.getOptions().size(); i++) {
                if (field.getOptions().get(i).getValue().equals(field.getSchedule().getEnd())) {
                    selection1 = i;
                    break;
                }
            }
        }

        CategorySpinnerAdapter spinnerAdapter1 = new CategorySpinnerAdapter(activity, field.getOptions(), selection1);
        spinner1.setAdapter(spinnerAdapter1);
        spinner1.setSelection(selection1);

        // buildPayload looks this switch up as "<tag>_isActive_1" and sends "1" or "0" from its
        // state.
        final SwitchCompat compat = (SwitchCompat) itemView.findViewById(R.id.isActive);
        compat.setTag(String.format("%s_isActive_1", field.getFieldId()));
        // Starts checked only when the day's active value is the string "1".
        compat.setChecked(field.getSchedule().getActive().equals("1"));

        // The starting colours are set by hand because the listener is attached afterwards and
        // does not run for the state set by setChecked.
        if (field.getSchedule().getActive().equals("1")) {
            // When active, the thumb is the manager colour shaded by 0.1 and the track is the
            // plain manager colour; when inactive, both use fixed light and mid grays.
            compat.getThumbDrawable().setColorFilter(Utils.shadeColor(Color.parseColor(Utils.getPref("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
            compat.getTrackDrawable().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")), PorterDuff.Mode.MULTIPLY);

        } else {
            compat.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
            compat.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
        }

        // Only recolours the switch; buildPayload reads the checked state directly from the
        // switch.
        compat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    compat.getThumbDrawable().setColorFilter(Utils.shadeColor(Color.parseColor(Utils.getPref("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
                    compat.getTrackDrawable().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")), PorterDuff.Mode.MULTIPLY);
                } else {

                    compat.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
                    compat.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
                }
            }
        });

        return itemView;
    }

    /**
     * Binds an on/off row. Its listener recolours the switch and, when the field's first option
     * names a linked field, shows or hides that field's row with a height animation.
     */
    public View bindToggleField(View itemView, final FormField field) {
        itemView.setTag(String.format("v_%s", field.getFieldId()));

        TextView textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());
        // The listener reaches the field again through this label tag, starting from the switch's
        // parent.
        textLabel.setTag(field);
        final SwitchCompat toggle = (SwitchCompat) itemView.findViewById(R.id.isActive);

        toggle.setTag(field.getFieldId());
        // Only "1" starts checked; buildPayload later writes "1" or "0" back from the switch.
        toggle.setChecked(field.getValue().equals("1"));
        // Built here and then called from the single listener set further down.
        final CompoundButton.OnCheckedChangeListener showLinkedField = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View parent = (View) buttonView.getParent();
                View textLabel = parent.findViewById(R.id.textLabel);
                FormField form = (FormField) textLabel.getTag();
                // A field without options only recolours.
                if (form.getOptions() != null && form.getOptions().size() > 0) {
                    FormOption formOption = form.getOptions().get(0);

                    if (!formOption.getLinkedFieldId().isEmpty()) {
                        // The linked row is looked up in the shared formContainer as "v_<linked
                        // id>"; if it is not there, nothing changes.
                        ViewGroup container = (ViewGroup) formContainer;

                        View subForm = container.findViewWithTag(String.format("v_%s", formOption.getLinkedFieldId()));
                        if (subForm != null) {

                            if (isChecked) {
                                subForm.setVisibility(View.VISIBLE);
                                // The linked input tagged with the plain id is shown as well,
                                // since hideFormFields may have hidden it.
                                View formView = subForm.findViewWithTag(formOption.getLinkedFieldId());

                                if (formView != null) {
                                    formView.setVisibility(View.VISIBLE);
                                }
                                // The option's text gives the open height: a product discount
                                // option with text "1250" animates the row from 0 to 1250 over 400
                                // ms. A non-numeric text makes parseInt throw inside the listener.
                                Utils.animateHeight(0, Integer.parseInt(formOption.getText()), 400, subForm);
                            } else {
                                View v = subForm.findViewWithTag(formOption.getLinkedFieldId());
                                if (v != null) {
                                    v.setVisibility(View.GONE);
                                }
                                // Closing animates back from that height to 0; the row itself is
                                // not set to GONE here.
                                Utils.animateHeight(Integer.parseInt(formOption.getText()), 0, 400, subForm);
                            }
                        }
                    }
                }
            }
        };
        // The starting colours are set here because the listener below does not fire for the
        // initial setChecked.
        if (field.getValue().equals("1")) {
            toggle.getThumbDrawable().setColorFilter(Utils.shadeColor(Color.parseColor(Utils.getPref("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
            toggle.getTrackDrawable().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")), PorterDuff.Mode.MULTIPLY);
        } else {
            toggle.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
            toggle.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
        }

        // A CompoundButton keeps only one checked-change listener: this one recolours the thumb and
        // track, then shows or hides the linked field.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs the linked-field logic first and then recolours, both from this one
                // listener.
                showLinkedField.onCheckedChanged(buttonView, isChecked);
                if (isChecked) {
                    toggle.getThumbDrawable().setColorFilter(Utils.shadeColor(Color.parseColor(Utils.getPref("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
                    toggle.getTrackDrawable().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")), PorterDuff.Mode.MULTIPLY);
                } else {
                    toggle.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
                    toggle.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
                }

            }
        });

        // Only the value 1 disables the switch, which is also faded to 30% opacity.
        if (field.getDisabled() == 1) {
            toggle.setEnabled(false);
            toggle.setAlpha(0.3f);
        }
        return itemView;
    }

    /**
     * Binds a date row whose text box opens a date picker. The stored value is read as
     * year-month-day, optionally followed by a space and a time, and shown with slashes in the
     * order the monthFirst setting selects.
     */
    public View bindDateField(View itemView, final FormField field) {

        // Date rows build the row tag from the field id.
        itemView.setTag(String.format("v_%s", field.getFieldId()));

        if (field.isRequired()) {
            itemView.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        }

        TextView textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());

        TextView textBox = (TextView) itemView.findViewById(R.id.textBox);
        // This TextView, not an EditText, carries the field id; buildPayload's "date" case reads
        // its text.
        textBox.setTag(field.getFieldId());
        String index = "";
        if (!field.getValue().isEmpty()) {
            // A value "Y-M-D hh:mm:ss" is cut at the space and split on "-", then shown as "M/D/Y"
            // when monthFirst is "1" and as "D/M/Y" otherwise. A value with fewer than three parts
            // throws and leaves the row partly bound.
            index = field.getValue().split(" ")[0];
            String[] date = index.split("-");
            index = AnimationConfig.monthFirst.equals("1") ? String.format("%s/%s/%s", date[1], date[2], date[0]) : String.format("%s/%s/%s", date[2], date[1], date[0]);
        }

        textBox.setText(index);

        final LinearLayout border = (LinearLayout) itemView.findViewById(R.id.border);
        textBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    border.setBackgroundResource(R.drawable.rounded_blue_background);
                    GradientDrawable drawable = (GradientDrawable)
                            ((LayerDrawable) border.getBackground()).findDrawableByLayerId(R.id.itemBorder);
                    drawable.setStroke(4, Color.parseColor(Utils.getPref("appManagerColor")));
                }else{
                    boolean flag = false;
                    if (border.getTag() != null && border.getTag().equals("1"))
                        flag = true;
                    if(!flag) {
                        border.setTag("0");
                        border.setBackgroundResource(R.drawable.rounded_gray_background);
                    }
                }
            }
        });

        // The same tap handling as the spinners, so one tap both focuses the box and opens the
        // picker.
        textBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.performClick();
                    }
                }
                return false;
            }
        });

        textBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before the picker opens; onDateSet writes into whichever box set it last.
                statusText = (TextView) v;
                String statusTextString;
                // Text without a "/" starts the picker from today's date, as formatted by
                // Utils.formatDate from the current time in seconds.
                if (statusText.getText().toString().contains("/")) {
                    statusTextString = statusText.getText().toString();
                } else {
                    statusTextString = Utils.formatDate(System.currentTimeMillis() / 1000);
                }

                Calendar now = Calendar.getInstance();
                int year = now.get(Calendar.YEAR);
                int month = now.get(Calendar.MONTH);
                int day = now.get(Calendar.DAY_OF_MONTH);

                // The text is split back into parts using monthFirst. updateDateText writes with
                // dateFormatMode and buildPayload reads with AC.dateOrder, so a picked date
                // round-trips only when the three settings agree.
                if (!Utils.isEmpty(statusTextString)) {
                    String[] statusText = statusTextString.split("/");
                    if(AnimationConfig.monthFirst.equals("1")){
                        year = Integer.parseInt(statusText[2]);
                        // Calendar and the picker count months from 0, so one is subtracted from
                        // the shown month.
                        month = Integer.parseInt(statusText[0]) - 1;
                        day = Integer.parseInt(statusText[1]);
                    }else{
                        year = Integer.parseInt(statusText[2]);
                        month = Integer.parseInt(statusText[1]) - 1;
                        day = Integer.parseInt(statusText[0]);
                    }

                }

                // FormBuilder.this is the listener, so this builder's onDateSet receives the
                // chosen date.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(FormBuilder.this, year, month, day, true);
                // The picker vibrates on selection and offers a fixed range of years.
                datePickerDialog.setVibrate(true);
                datePickerDialog.setYearRange(1930, 2028);
                datePickerDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "datepicker");
            }
        });
        return itemView;
    }

    /**
     * Binds a duration row of three spinners filled from fixed lists. The stored value is split on
     * ":" and each part selects the option whose value has the same text; a value with fewer than
     * three parts makes the later lookups throw and leaves the row partly bound.
     */
    public View bindTimeField(View view, final FormField field){
        // The row and spinners are tagged from the field's name, while buildPayload's "duration"
        // case looks up "<tag>_1" and "<tag>_2", so name and tag must match.
        view.setTag(String.format("v_%s", field.getName()));

        String value = field.getValue();
        String[] time = value.split(":");

        ArrayList<FormOption> hours = new ArrayList<>();
        // The first list holds values 0 to 7.
        for (int i = 0;i<=7;i++){
            FormOption option = new FormOption();
            option.setValue(String.valueOf(i));
            option.setText(String.valueOf(i));
            hours.add(option);
        }
        ArrayList<FormOption> minutes = new ArrayList<>();
        // The second list holds values 0 to 23.
        for (int i = 0;i<=23;i++){
            FormOption option = new FormOption();
            option.setValue(String.valueOf(i));
            option.setText(String.valueOf(i));
            minutes.add(option);
        }
        ArrayList<FormOption> seconds = new ArrayList<>();
        // The third list steps by 5 from 0 to 55, twelve options; a stored part such as "7"
        // matches none of them and shows 0.
        for (int i = 0;i<=55;i+=5){
            FormOption option = new FormOption();
            option.setValue(String.valueOf(i));
            option.setText(String.valueOf(i));
            seconds.add(option);
        }
        // Reused for each spinner and reset to 0 before each search.
        int selected = 0;

        final Spinner spinner = (Spinner) view.findViewById(R.id.spinnerBox);
        if(field.isRequired())
            view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.textLabel)).setText(field.getLabel());
        spinner.setTag(field.getName());
        final LinearLayout border = view.findViewById(R.id.border);
        spinner.setFocusableInTouchMode(true);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(!v.hasFocus())
                        v.performClick();
                }

                return false;
            }
        });
        spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    border.setBackgroundResource(R.drawable.rounded_blue_background);
                    final Drawable borderGray = border.getBackground();
                    GradientDrawable shape = (GradientDrawable)
                            ((LayerDrawable) borderGray).findDrawableByLayerId(R.id.itemBorder);

                    shape.setStroke(4,Color.parseColor(Utils.getPref("appManagerColor")));
                }else{
                    border.setBackgroundResource(R.drawable.rounded_gray_background);
                }
            }
        });
        // Limit the height of the spinner's dropdown through its private popup field
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
            popupWindow.setHeight(800);
        } catch (NoClassDefFoundError | ClassCastException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        spinner.getBackground().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")),
                PorterDuff.Mode.SRC_ATOP);
        Drawable drawable =  ContextCompat.getDrawable(PaptapApplication.getAppContext(),
                R.drawable.spinner_background);
        drawable.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        spinner.setPopupBackgroundDrawable(drawable);
        // E.g. the value "2:15:10" selects "2" here, "15" in the second list and "10" (index 2) in
        // the third; a part with no match leaves index 0.
        for(int i=0;i<hours.size();i++){
            if(hours.get(i).getValue().equals(time[0])) {
                selected = i;
                break;
            }
        }


        // The adapter is given the starting row as well as the spinner.
        spinner.setAdapter(new CategorySpinnerAdapter(activity, hours,selected));
        spinner.setSelection(selected);


        final Spinner spinner1 = (Spinner) view.findViewById(R.id.spinnerBox1);
        spinner1.setTag(String.format("%s_1", field.getName()));
        final LinearLayout border1 = view.findViewById(R.id.border1);
        spinner1.setFocusableInTouchMode(true);
        spinner1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(!v.hasFocus())
                        v.performClick();
                }

                return false;
            }
        });
        spinner1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    border1.setBackgroundResource(R.drawable.rounded_blue_background);
                    final Drawable borderGray = border1.getBackground();
                    GradientDrawable shape = (GradientDrawable)
                            ((LayerDrawable) borderGray).findDrawableByLayerId(R.id.itemBorder);

                    shape.setStroke(4,Color.parseColor(Utils.getPref("appManagerColor")));
                }else{
                    border1.setBackgroundResource(R.drawable.rounded_gray_background);
                }
            }
        });
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner1);
            popupWindow.setHeight(800);
        } catch (NoClassDefFoundError | ClassCastException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        spinner1.getBackground().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")),
                PorterDuff.Mode.SRC_ATOP);

        // All three spinners share one dropdown drawable.
        spinner1.setPopupBackgroundDrawable(drawable);
        // Reset so that a failed search selects the first option instead of keeping the hour's
        // index.
        selected = 0;
        for(int i=0;i<minutes.size();i++){
            if(minutes.get(i).getValue().equals(time[1])) {
                selected = i;
                break;
            }
        }
        spinner1.setAdapter(new CategorySpinnerAdapter(activity, minutes,selected));
        spinner1.setSelection(selected);
        final Spinner spinner2 = (Spinner) view.findViewById(R.id.spinnerBox2);
        spinner2.setTag(String.format("%s_2", field.getName()));
        final LinearLayout border2 = view.findViewById(R.id.border2);
        spinner2.setFocusableInTouchMode(true);
        spinner2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(!v.hasFocus())
                        v.performClick();
                }

                return false;
            }
        });
        spinner2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    border2.setBackgroundResource(R.drawable.rounded_blue_background);
                    final Drawable borderGray = border2.getBackground();
                    GradientDrawable shape = (GradientDrawable)
                            ((LayerDrawable) borderGray).findDrawableByLayerId(R.id.itemBorder);

                    shape.setStroke(4,Color.parseColor(Utils.getPref("appManagerColor")));
                }else{
                    border2.setBackgroundResource(R.drawable.rounded_gray_background);
                }
            }
        });
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner2);
            popupWindow.setHeight(800);
        } catch (NoClassDefFoundError | ClassCastException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        spinner2.getBackground().setColorFilter(Color.parseColor(Utils.getPref("appManagerColor")),
                PorterDuff.Mode.SRC_ATOP);
        spinner2.setPopupBackgroundDrawable(drawable);
        selected = 0;
        for(int i=0;i<seconds.size();i++){
            if(seconds.get(i).getValue().equals(time[2])) {
                selected = i;
                break;
            }
        }

        spinner2.setAdapter(new CategorySpinnerAdapter(activity, seconds,selected));
        spinner2.setSelection(selected);
        return view;
    }


    /**
     * Binds a colour swatch that opens a colour picker popup when clicked. OK writes the new
     * colour straight into the FormField, and buildPayload sends that stored value without reading
     * any view.
     */
    public View bindColorField(View view, final FormField field) {
        view.setTag(String.format("v_%s", field.getName()));
        ((TextView) view.findViewById(R.id.textLabel)).setText(field.getLabel());
        // Tagged with the field's name, though buildPayload's "color" case uses the stored value
        // and does not read this view.
        final LinearLayout colorView = (LinearLayout) view.findViewById(R.id.color);
        colorView.setTag(field.getName());
        // Color.parseColor needs a form like "#RRGGBB"; anything else throws and createFieldView
        // returns the row unbound.
        colorView.setBackgroundColor(Color.parseColor(field.getValue()));

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApp)activity).showBlurredPopupSimple("");

                // The picker layout is inflated into the activity's popupData container.
                LinearLayout popupData = (LinearLayout) activity.findViewById(R.id.popupData);
                LinearLayout popupContent = (LinearLayout)
                        LayoutInflater.from(activity).inflate(R.layout.admin_popup_color,(ViewGroup) popupData, true);

                final ColorPickerView picker = popupContent.findViewById(R.id.colorPicker);

                // The picker starts from the field's current value, so opening it again shows the
                // last colour confirmed with OK.
                picker.setColor(Color.parseColor(field.getValue()));
                // The OK button belongs to the activity, so each open replaces its listener with
                // one for this field.
                ImageView popupOK = activity.findViewById(R.id.btnOkPopUp);
                popupOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        colorView.setBackgroundColor(picker.getColor());
                        String stringColor;
                        // Masking with 0xFFFFFF drops the alpha, so opaque red (0xFFFF0000) is
                        // stored as "#FF0000".
                        stringColor = String.format( "#%06X", ( 0xFFFFFF & picker.getColor() ) );


                        field.setValue(stringColor);
                        ((MyApp)activity).hidePopup();
                    }
                });


            }
        });
        return view;
    }

    /**
     * Binds a two-choice radio row. A choice that starts checked and has a hide target is queued
     * in fieldNames, so hideFormFields hides that target at start; checking a choice later hides
     * its hide target and shows its show target.
     */
    public View bindRadioField(final View view, final FormField field) {

        // The row tag comes from the field's name; the group is tagged with the name, and
        // buildPayload's "radio" case looks it up by the field's tag.
        view.setTag(String.format("v_%s", field.getName()));
        TextView textView = (TextView) view.findViewById(R.id.textLabel);
        textView.setText(field.getLabel());
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroupBox);
        radioGroup.setTag(field.getName());

        // The layout's RadioGroup must hold the two buttons as its first two children, and the
        // field must have at least two options.
        RadioButton radioButton0 = (RadioButton) radioGroup.getChildAt(0);
        // Each button's tag is its FormOption, which the change listener reads for the targets.
        radioButton0.setTag(field.getOptions().get(0));

        radioButton0.setText(field.getOptions().get(0).getText());
        // An option whose value is "1" starts checked.
        radioButton0.setChecked(field.getOptions().get(0).getValue().equals("1") ? true : false);
        if(!field.getOptions().get(0).getHideTarget().isEmpty() && field.getOptions().get(0).getValue().equals("1")){
            fieldNames.add(field.getOptions().get(0).getHideTarget());
        }
        // setButtonTintList needs API 21, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT >= 21) {
            radioButton0.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
        }
        RadioButton radioButton1 = (RadioButton) radioGroup.getChildAt(1);
        radioButton1.setTag(field.getOptions().get(1));

        radioButton1.setText(field.getOptions().get(1).getText());
        radioButton1.setChecked(field.getOptions().get(1).getValue().equals("1") ? true : false);
        if(!field.getOptions().get(1).getHideTarget().isEmpty() && field.getOptions().get(1).getValue().equals("1")){
            fieldNames.add(field.getOptions().get(1).getHideTarget());
        }
        if (Build.VERSION.SDK_INT >= 21) {
            radioButton1.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                if (radioButton.isChecked()) {
                    FormOption option = (FormOption) radioButton.getTag();
                    // Choosing an option without a hide target changes nothing.
                    if (option.getHideTarget().isEmpty()) {
                        return;
                    }
                    // Hide the option's target field and show its counterpart
                    View v = ((ViewGroup) formContainer).findViewWithTag(String.format("v_%s", option.getHideTarget()));
                    if (v != null)
                        v.setVisibility(View.GONE);
                    v = ((ViewGroup) formContainer).findViewWithTag(String.format("%s", option.getHideTarget()));
                    if (v != null)
                        v.setVisibility(View.GONE);
                    v = ((ViewGroup) formContainer).findViewWithTag(String.format("v_%s", option.getShowTarget()));
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    v = ((ViewGroup) formContainer).findViewWithTag(String.format("%s", option.getShowTarget()));
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    /**
     * Binds the product discount row: a radio pair for percent or currency, a discount box and a
     * final-price box. Only the box that belongs to the checked choice is editable, and typing in
     * it updates the other box through syncDiscountFields.
     */
    public View bindDiscountField(final View view, final  FormField field) {
        view.setTag(String.format("v_%s", field.getName()));

        // Option 5 holds "1" or "0" for whether the product has a discount; "0" queues this row
        // for hideFormFields, so it starts hidden.
        if(field.getOptions().get(5).getText().equals("0")){
            fieldNames.add(field.getName());
        }
        // refreshDiscountFields and buildPayload read the discount box (textDiscount) and the
        // final-price box (textAdjust) as well.
        final EditText editText = (EditText) view.findViewById(R.id.textDiscount);
        final EditText adjustEt = (EditText) view.findViewById(R.id.textAdjust);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroupDiscount);
        // Option 3 fills the discount box and option 4 the final-price box; option 2 is not read
        // here.
        editText.setText(field.getOptions().get(3).getText());
        adjustEt.setText(field.getOptions().get(4).getText());
        // buildPayload and refreshDiscountFields find the radio group by this name tag.
        radioGroup.setTag(field.getName());
        RadioButton radioButton0 = (RadioButton) radioGroup.getChildAt(0);
        radioButton0.setTag(field.getOptions().get(0));

        radioButton0.setText( field.getOptions().get(0).getText());
        radioButton0.setChecked(field.getOptions().get(0).getValue().equals("1") ? true : false);
        // With percent checked, the discount box is editable in black and the final price is
        // locked in the border colour.
        if(field.getOptions().get(0).getValue().equals("1")){
            adjustEt.setEnabled(false);
            editText.setEnabled(true);
            adjustEt.setTextColor(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.adminFormBorder));
            editText.setTextColor(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.adminBlack));

        }
        RadioButton radioButton1 = (RadioButton) radioGroup.getChildAt(1);
        radioButton1.setTag(field.getOptions().get(1));

        radioButton1.setText(field.getOptions().get(1).getText());
        radioButton1.setChecked(field.getOptions().get(1).getValue().equals("1") ? true : false);
        // With currency checked it is the reverse: the final price is editable and the discount
        // box is locked.
        if(field.getOptions().get(1).getValue().equals("1")){
            adjustEt.setEnabled(true);
            editText.setEnabled(false);
            editText.setTextColor(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.adminFormBorder));
            adjustEt.setTextColor(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.adminBlack));

        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                if (radioButton.isChecked()) {
                    FormOption option = (FormOption) radioButton.getTag();
                    // The hide target names the box to lock: "adjust" locks the final price and
                    // "discount" locks the discount box.
                    if(option.getHideTarget().equals("adjust")){

                        adjustEt.setEnabled(false);
                        editText.setEnabled(true);
                        adjustEt.setTextColor(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.adminFormBorder));
                        editText.setTextColor(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.adminBlack));

                    }
                    if(option.getHideTarget().equals("discount")){

                        adjustEt.setEnabled(true);
                        editText.setEnabled(false);
                        editText.setTextColor(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.adminFormBorder));
                        adjustEt.setTextColor(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.adminBlack));

                    }
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(0);
                // The discount box syncs only while percent is checked. syncDiscountFields sets
                // the final-price box, whose watcher then finds currency unchecked and stops, so
                // the two watchers do not loop.
                if(radioButton.isChecked()){
                    // Within this branch percent is checked, so the type is always "percent".
                    String type = ((RadioButton) radioGroup.getChildAt(0)).isChecked() ? "percent" : "amount";
                    syncDiscountFields(editText,adjustEt,type);
                }
            }
        });

        adjustEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(1);
                // The final-price box syncs only while currency is checked, and the type then
                // resolves to "amount".
                if(radioButton.isChecked()){
                    String type = ((RadioButton) radioGroup.getChildAt(0)).isChecked() ? "percent" : "amount";
                    syncDiscountFields(editText,adjustEt,type);
                }


            }
        });
        return view;

    }

    /**
     * Binds the coupon type selector: three radio buttons for buy-and-get, single value and none,
     * the buy and get boxes and a discount kind spinner. The row is tagged with the plain name
     * because buildPayload's "coupon_type" case looks it up that way.
     */
    public View bindDiscountTypeField(final View container, FormField field) {

        container.setTag(field.getName());

        final RadioButton radio0 = container.findViewById(R.id.radio0);
        final RadioButton radio1 = container.findViewById(R.id.radio1);
        // Only the second button gets a tag, "1_<name>".
        radio1.setTag(String.format("1_%s", field.getName()));

        final RadioButton radio2 = container.findViewById(R.id.radio2);

        if (Build.VERSION.SDK_INT >= 21) {
            radio0.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
            radio1.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
            radio2.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
        }
        // Options 0 to 2 hold "1" for the type that starts selected, and applyDiscountType fills
        // the labels and boxes for it.
        if(field.getOptions().get(0).getValue().equals("1")){
            applyDiscountType(radio0, 1, container, field.getOptions());
        }
        if(field.getOptions().get(1).getValue().equals("1")){
            applyDiscountType(radio1, 2, container, field.getOptions());
        }
        if(field.getOptions().get(2).getValue().equals("1")){
            applyDiscountType(radio2, 3, container, field.getOptions());
        }




        // The spinner first offers "%" with value "116", then the kind taken from options 7
        // (value) and 8 (text).
        ArrayList<FormOption> discountTypeArray = new ArrayList<>();
        FormOption option0 = new FormOption();
        option0.setValue("116");
        option0.setText("%");
        discountTypeArray.add(option0);
        FormOption option1 = new FormOption();
        option1.setValue( field.getOptions().get(7).getText());
        option1.setText( field.getOptions().get(8).getText());
        discountTypeArray.add(option1);

        // Option 6 holds the stored kind; "116" starts at position 0 and anything else at position
        // 1.
        Boolean isPercent = field.getOptions().get(6).getText().equals("116") ? true : false;
        final int initPos = !isPercent ? 1 : 0;

        CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(activity, discountTypeArray, initPos);
        final Spinner spinner = (Spinner) container.findViewById(R.id.discountType);
        // The adapter and starting position are set after the applyDiscountType calls above, so
        // their reset to position 0 does not override the stored kind.
        spinner.setAdapter(adapter);
        spinner.setSelection(initPos);
        radio0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three buttons are cleared first because each click handler checks only its
                // own button.
                radio0.setChecked(false);
                radio1.setChecked(false);
                radio2.setChecked(false);
                // Switching type refills the boxes from the stored options, which drops anything
                // typed but not saved.
                applyDiscountType(radio0,1, container, field.getOptions());
            }
        });
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radio0.setChecked(false);
                radio1.setChecked(false);
                radio2.setChecked(false);
                applyDiscountType(radio1, 2, container, field.getOptions());
            }
        });
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radio0.setChecked(false);
                radio1.setChecked(false);
                radio2.setChecked(false);
                applyDiscountType(radio2, 3, container, field.getOptions());
            }
        });

        return container;
    }

    /**
     * Binds a from/to date pair. The row carries the plain tag and the boxes carry "1_<tag>" and
     * "2_<tag>", which buildPayload's "valid_field" case looks up to send md_date1 and md_date2.
     */
    public View bindDateField2(View view, final FormField field) {
        view.setTag(field.getTag());
        final TextView textBox1 = (TextView) view.findViewById(R.id.textBox);
        final TextView textBox2 = (TextView) view.findViewById(R.id.textBox2);
        // Options 0 and 1 hold the already formatted from and to dates.
        textBox1.setText(field.getOptions().get(0).getText());
        textBox1.setTag(String.format("1_%s", field.getTag()));
        textBox2.setText(field.getOptions().get(1).getText());
        textBox2.setTag(String.format("2_%s", field.getTag()));
        // Each date box has its own border layout.
        final LinearLayout border = (LinearLayout) view.findViewById(R.id.border);
        textBox1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    border.setBackgroundResource(R.drawable.rounded_blue_background);
                    LayerDrawable layerDrawable = (LayerDrawable) border.getBackground();
                    GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itemBorder);
                    gradientDrawable.setStroke(4, Color.parseColor(Utils.getPref("appManagerColor")));
                } else {
                    boolean flagSet = (border.getTag() != null && border.getTag().equals("1")) ? true : false;
                    if (flagSet == false) {
                        border.setTag("0");
                        border.setBackgroundResource(R.drawable.rounded_gray_background);
                    }
                }
            }
        });
        textBox1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!view.hasFocus()) {
                        view.performClick();
                    }
                }
                return false;
            }
        });
        textBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either box can be the target; the box tapped last receives the chosen date.
                statusText = (TextView) v;
                String initialDate = "";
                if (statusText.getText().toString().contains("/"))
                    initialDate = statusText.getText().toString();
                else {
                    initialDate = Utils.formatDate(System.currentTimeMillis() / 1000);
                }
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                if (!Utils.isEmpty(initialDate)) {
                    String[] dates = initialDate.split("/");
                    // This binder reads the day order from AnimationConfig.dateFormat, while
                    // bindDateField uses monthFirst.
                    if (AnimationConfig.dateFormat.equals("1")) {
                        year = Integer.parseInt(dates[2]);
                        month = Integer.parseInt(dates[0]) - 1;
                        day = Integer.parseInt(dates[1]);
                    } else {
                        year = Integer.parseInt(dates[2]);
                        month = Integer.parseInt(dates[1]) - 1;
                        day = Integer.parseInt(dates[0]);
                    }
                }
                DatePickerDialog dpd = DatePickerDialog.newInstance(FormBuilder.this,
                        year, month, day, true);
                dpd.setVibrate(true);
                dpd.setYearRange(1930, 2028);
                dpd.show(((FragmentActivity) activity).getSupportFragmentManager(), "datepicker");
            }
        });
        final LinearLayout border2 = (LinearLayout) view.findViewById(R.id.border2);
        textBox2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    border2.setBackgroundResource(R.drawable.rounded_blue_background);
                    LayerDrawable layerDrawable = (LayerDrawable) border2.getBackground();
                    GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itemBorder);
                    gradientDrawable.setStroke(4, Color.parseColor(Utils.getPref("appManagerColor")));
                } else {
                    boolean flagSet = (border2.getTag() != null && border2.getTag().equals("1")) ? true : false;
                    if (flagSet == false) {
                        border2.setTag("0");
                        border2.setBackgroundResource(R.drawable.rounded_gray_background);
                    }
                }
            }
        });
        textBox2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!view.hasFocus()) {
                        view.performClick();
                    }
                }
                return false;
            }
        });
        textBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusText = (TextView) v;
                String initialDate = "";
                if (statusText.getText().toString().contains("/"))
                    initialDate = statusText.getText().toString();
                else {
                    initialDate = Utils.formatDate(System.currentTimeMillis() / 1000);
                }
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                if (!Utils.isEmpty(initialDate)) {
                    String[] dates = initialDate.split("/");
                    if (AnimationConfig.dateFormat.equals("1")) {
                        year = Integer.parseInt(dates[2]);
                        month = Integer.parseInt(dates[0]) - 1;
                        day = Integer.parseInt(dates[1]);
                    } else {
                        year = Integer.parseInt(dates[2]);
                        month = Integer.parseInt(dates[1]) - 1;
                        day = Integer.parseInt(dates[0]);
                    }
                }
                DatePickerDialog dpd = DatePickerDialog.newInstance(FormBuilder.this,
                        year, month, day, true);
                dpd.setVibrate(true);
                dpd.setYearRange(1930, 2028);
                dpd.show(((FragmentActivity) activity).getSupportFragmentManager(), "datepicker");
            }
        });
        return view;
    }

    /**
     * Binds two number boxes side by side. buildPayload's "limit_field" case finds them as
     * "1_<tag>" and "2_<tag>" and always sends them as md_info3 and md_info4.
     */
    public View bindTextPairRow(View view, final FormField field) {
        view.setTag(field.getTag());
        final EditText textBox1 = (EditText) view.findViewById(R.id.textBox);
        EditText textBox2 = (EditText) view.findViewById(R.id.textBox2);
        // Options 0 and 1 hold the two starting values.
        textBox1.setText(field.getOptions().get(0).getText());
        textBox1.setTag(String.format("1_%s", field.getTag()));
        textBox2.setText(field.getOptions().get(1).getText());
        textBox2.setTag(String.format("2_%s", field.getTag()));
        final LinearLayout border = (LinearLayout) view.findViewById(R.id.border);
        textBox1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    border.setBackgroundResource(R.drawable.rounded_blue_background);
                    LayerDrawable layerDrawable = (LayerDrawable) border.getBackground();
                    GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itemBorder);
                    gradientDrawable.setStroke(4, Color.parseColor(Utils.getPref("appManagerColor")));
                } else {
                    boolean flagSet = (border.getTag() != null && border.getTag().equals("1")) ? true : false;
                    if (flagSet == false) {
                        border.setTag("0");
                        border.setBackgroundResource(R.drawable.rounded_gray_background);
                    }
                }
            }
        });
        // The same tap handling as the date boxes, though these boxes have no click handler of
        // their own.
        textBox1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!view.hasFocus()) {
                        view.performClick();
                    }
                }
                return false;
            }
        });

        final LinearLayout border2 = (LinearLayout) view.findViewById(R.id.border2);
        textBox2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    border2.setBackgroundResource(R.drawable.rounded_blue_background);
                    LayerDrawable layerDrawable = (LayerDrawable) border2.getBackground();
                    GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itemBorder);
                    gradientDrawable.setStroke(4, Color.parseColor(Utils.getPref("appManagerColor")));
                } else {
                    boolean flagSet = (border2.getTag() != null && border2.getTag().equals("1")) ? true : false;
                    if (flagSet == false) {
                        border2.setTag("0");
                        border2.setBackgroundResource(R.drawable.rounded_gray_background);
                    }
                }
            }
        });
        textBox2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!view.hasFocus()) {
                        view.performClick();
                    }
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Binds the coupon price row. When option 0's text is "0" or empty the row is queued in
     * fieldNames and starts hidden; the coupon form puts its item id there, so a coupon with item
     * id "0" opens with the price hidden.
     */
    public View bindTextField(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getTag()));
        if (field.getOptions().get(0).getText().equals("0") || field.getOptions().get(0).getText().equals(""))
            fieldNames.add(field.getTag());

        TextView textLabel = (TextView) view.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());
        // As in other text rows, the label carries the field.
        textLabel.setTag(field);

        EditText textBox = (EditText) view.findViewById(R.id.textBox);
        textBox.setTag(field.getTag());
        // buildPayload's "coupon_price" case reads this box by its tag.
        textBox.setText(field.getValue());
        return view;
    }

    /**
     * Binds a PDF attachment row: an empty value shows the add layout and a stored file shows its
     * name. The file's value is kept on the name view's tag, which buildPayload's "pdf" case reads
     * back.
     */
    public View bindPdfField(View view, final FormField field) {
        view.setTag(String.format("v_%s", field.getTag()));
        if (field.isRequired()) {
            view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.textLabel)).setText(field.getLabel());
        ImageView addImage = (ImageView) view.findViewById(R.id.addImage);
        Utils.tintImage(addImage, ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.adminBlueDark));
        // This panel, tagged with the field's tag, is the view that buildPayload's "pdf" case
        // finds and paints.
        LinearLayout filePanel = (LinearLayout) view.findViewById(R.id.pdfWrapper);
        filePanel.setTag(field.getTag());
        ((BaseActivity) activity).filePanel = filePanel;
        TextView pdfName = (TextView) filePanel.findViewById(R.id.pdfFileName);
        // An empty value shows the add prompt; otherwise the file layout with its name is shown.
        if (field.getValue().isEmpty()) {
            filePanel.findViewById(R.id.addNewLayout).setVisibility(View.VISIBLE);
            filePanel.findViewById(R.id.fileLayout).setVisibility(View.GONE);
        } else {
            filePanel.findViewById(R.id.addNewLayout).setVisibility(View.GONE);
            filePanel.findViewById(R.id.fileLayout).setVisibility(View.VISIBLE);
            // Option 0 holds the file name shown; the value itself is kept on the tag, not in the
            // text.
            pdfName.setText(field.getOptions().get(0).getText());
            pdfName.setTag(field.getValue());
        }

        // The add area and the change button open the same picker.
        view.findViewById(R.id.addNewInnerLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is marked selected before the picker opens, whatever the result turns
                // out to be.
                field.setSelected(true);
                openFilePicker();
            }
        });

        view.findViewById(R.id.changePdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setSelected(true);
                openFilePicker();
            }
        });
        return view;
    }

    /**
     * Keeps the row of an XLbutton field findable by tag; it has no input.
     */
    public View bindPlaceholder(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getTag()));
        return view;
    }

    /**
     * Tags the small button row's parts from the field's value, so the value "L" gives
     * button_spinner_L, button_req_L and button_icon_L.
     */
    public View bindSpinnerField2(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getTag()));
        view.findViewById(R.id.spinnerBox).setTag(String.format("button_spinner_%s", field.getValue()));
        view.findViewById(R.id.textReq).setTag(String.format("button_req_%s", field.getValue()));
        view.findViewById(R.id.buttonImage).setTag(String.format("button_icon_%s", field.getValue()));
        return view;
    }

    /**
     * Opens a chooser for PDF files with request code 61 when external storage can be read.
     */
    private void openFilePicker() {
        if (ContextCompat.checkSelfPermission(PaptapApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/pdf");

            Intent destIntent = Intent.createChooser(intent, PaptapApplication.getAppContext().getResources().getString(R.string.choose_file));
            activity.startActivityForResult(destIntent, 61);
        } else {
            // Without the permission the picker does not open and only a toast is shown.
            Toast.makeText(PaptapApplication.getAppContext(), PaptapApplication.getAppContext().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Moves the bound map's marker to the address typed into the form; it does nothing until a map
     * row has finished loading.
     */
    public static void showAddressOnMap() {
        if (map == null || mapMarker == null) return;
        // Built from the current inputs, e.g. country "C", town "T" and street "S" join as "C, T,
        // S".
        String addr = buildAddressString();
        Geocoder geocoder = new Geocoder(PaptapApplication.getAppContext(), Locale.getDefault());
        List<Address> listAddresses = null;
        double latitude = 0.0, longitude = 0.0;
        try {
            // A failed or empty geocode leaves latitude and longitude at 0, so the marker moves to
            // 0, 0.
            listAddresses = geocoder.getFromLocationName(addr, 1);
            if (listAddresses.size() > 0) {
                Address address = listAddresses.get(0);
                latitude = address.getLatitude();
                longitude = address.getLongitude();
            }
        } catch (Exception ex) {
            if(ex.getMessage() != null)
                Log.e("error", ex.getMessage());
        }

        LatLng point = new LatLng(latitude, longitude);
        // The marker keeps its title and snippet; only its position and the camera change.
        mapMarker.setPosition(point);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(point, 14.0f);
        map.moveCamera(update);
    }

    //keeps the percentage and the discounted price fields in sync with the original price
    private void syncDiscountFields(EditText percentText, EditText amountText, String field) {
        // Percent mode clamps the percent to 0..100 and sets the final price to price −
        // percent/100 × price, e.g. price 80 at 25% gives "60.00". Amount mode clamps the final
        // price to 0..price and sets the percent to 100 − amount/price × 100, e.g. 60 out of 80
        // gives "25.00".
        Float percentage = 0f, amount = 0f;
        // The price comes from the md_original_price preference, which buildProductForm and
        // refreshDiscountFields write; it must parse as a float.
        Float mainPrice = Float.valueOf(Utils.getPref("md_original_price", PaptapApplication.getAppContext()));
        if(field.equals("percent")) {
            String percentageStr = percentText.getText().toString();
            // An empty box counts as 0.
            percentage = Float.parseFloat(percentageStr.isEmpty() ? "0" : percentageStr);
            if(percentage < 0) {
                percentage = 0f;
                // Writing the clamped value back fires that box's watcher again, and this time it
                // carries an in-range value.
                percentText.setText(String.format(Locale.ENGLISH, "%.0f", percentage));
            }
            if(percentage > 100) {
                percentage = 100f;
                percentText.setText(String.format(Locale.ENGLISH, "%.0f", percentage));
            }
            amount = mainPrice - percentage/100 * mainPrice;
            amountText.setText(String.format(Locale.ENGLISH, "%.2f", amount));
        }
        if(field.equals("amount")) {
            String amountStr = amountText.getText().toString();
            amount = Float.parseFloat(amountStr.isEmpty() ? "0" : amountStr);
            if(amount < 0) {
                amount = 0f;
                amountText.setText(String.format(Locale.ENGLISH, "%.2f", amount));
            }
            // A final price above the price is cut down to the price, which gives 0%.
            if(amount > mainPrice) {
                amount = mainPrice;
                amountText.setText(String.format(Locale.ENGLISH, "%.2f", amount));
            }
            // A zero price gives 0% instead of dividing by zero.
            if(mainPrice != 0)
                percentage = 100-(amount/mainPrice * 100);
            else
                percentage = 0f;
            //set decimals to 0 if percentage is 0% or 100%
            if(percentage == 0 || percentage == 100) {
                // Exactly 0 or 100 prints without decimals, e.g. "100"; any other value prints
                // with two, e.g. "37.50".
                percentText.setText(String.format(Locale.ENGLISH, "%.0f", percentage));
            }
            else
                percentText.setText(String.format(Locale.ENGLISH, "%.2f", percentage));
        }
    }
    /**
     * Sets up the coupon type panel for one type. It checks the button, clears the buy and get
     * boxes and resets the kind spinner to "%", then fills the labels and boxes from the stored
     * options (3 and 4 for buy-and-get, 5 for a single value) and shows the matching parts.
     */
    private void applyDiscountType(RadioButton radio, int id, View fields, ArrayList<FormOption> options) {
        radio.setChecked(true);
        ((TextView) fields.findViewById(R.id.textBuy)).setText("");
        ((TextView) fields.findViewById(R.id.textGet)).setText("");
        ((Spinner) fields.findViewById(R.id.discountType)).setSelection(0);
        switch(id) {
            //buy and get quantities
            case 1:
                ((TextView) fields.findViewById(R.id.label1)).setText(activity.getResources().getString(R.string.buy));
                ((TextView) fields.findViewById(R.id.label2)).setText(activity.getResources().getString(R.string.get));
                ((TextView) fields.findViewById(R.id.textBuy)).setText(options.get(3).getText());
                ((TextView) fields.findViewById(R.id.textGet)).setText(options.get(4).getText());
                // Buy-and-get shows both boxes and hides the kind spinner.
                fields.findViewById(R.id.getWrapper).setVisibility(View.VISIBLE);
                fields.findViewById(R.id.spinnerWrapper).setVisibility(View.GONE);
                fields.findViewById(R.id.discountValuesWrapper).setVisibility(View.VISIBLE);
                break;
            //single value with a discount type
            case 2:
                ((TextView) fields.findViewById(R.id.label1)).setText(activity.getResources().getString(R.string.value));
                ((TextView) fields.findViewById(R.id.label2)).setText("");
                ((TextView) fields.findViewById(R.id.textBuy)).setText(options.get(5).getText());
                // Single value hides the get box and shows the kind spinner.
                fields.findViewById(R.id.getWrapper).setVisibility(View.GONE);
                fields.findViewById(R.id.spinnerWrapper).setVisibility(View.VISIBLE);
                fields.findViewById(R.id.discountValuesWrapper).setVisibility(View.VISIBLE);
                break;
            //no discount values
            case 3:
                // Type 3 hides all value inputs, and the boxes stay cleared.
                fields.findViewById(R.id.discountValuesWrapper).setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Joins the form's current address inputs into one line for geocoding. Fields are read in list
     * order, so the state is added only if the country field came earlier with a selected option
     * id of "1", and only when the state text is not empty.
     */
    private static String buildAddressString() {
        ArrayList<String> address = new ArrayList<String>();
        String country = "";
        for(FormField field : fields) {
            // The input is found by the field's tag inside formContainer; for the tags listed
            // below it must be a Spinner or an EditText, as the casts require.
            View view = ((ViewGroup)formContainer).findViewWithTag(field.getTag());
            switch(field.getTag()) {
                case "biz_addr_country_id":
                    // The country adds its shown text, and its id decides whether the state is
                    // added.
                    address.add(((FormOption) ((Spinner)view).getSelectedItem()).getText());
                    country = ((FormOption) ((Spinner)view).getSelectedItem()).getId();
                    break;
                case "biz_addr_state_id":
                    String selectedState = ((FormOption) ((Spinner)view).getSelectedItem()).getText();
                    if(!selectedState.equals("") && country.equals("1"))
                        address.add(selectedState);
                    break;
                case "biz_addr_street":
                case "biz_addr_no":
                case "biz_addr_town":
                case "biz_postal_code":
                case "md_country":
                case "md_info1":
                case "md_info2":
                case "md_info3":
                case "md_info4":
                case "md_info5":
                    // Empty text boxes are skipped, so the result has no empty parts.
                    if(!((EditText) view).getText().toString().equals(""))
                        address.add(((EditText) view).getText().toString());
                    break;

            }
        }
        // Joined with ", "; with no parts the result is "".
        return TextUtils.join(", ", address);
    }

    /**
     * Walks the shared field list, validates each field's view, paints each view's container red
     * when invalid and gray (or transparent) when valid, and collects values into one JSON object.
     * Most values are passed through Uri.encode first. If every field passes, it returns
     * AC.encodePayload(json, true); otherwise it returns the error code as a string.
     */
    public static String buildPayload(View container, String token) {
        JSONObject jsonObject = new JSONObject();
        boolean isValid = true;
        // Stays -1 unless a format check fails.
        int returnVal = -1;
        try {
            for (FormField field : fields) {
                // Declared for each field; buyText and gftype start as "" and "1", and only the
                // "coupon_type" case uses them.
                String buyText="",getText,discountRsText;
                String gftype = "1";
                // Inputs are looked up by tag inside the container passed in, not inside
                // formContainer.
                View v = container.findViewWithTag(field.getTag());
                // Rows that were never bound are skipped, except "value" fields, which need no
                // view.
                if (v == null && !field.getType().equals("value"))
                    continue;
                switch (field.getType()) {
                    // text and bigtext share the same validation.
                    case "text":
                    case "bigtext":
                        // A required text counts as blank only while visible, so hidden rows pass.
                        // A blank one gets a red border tagged "1", so losing focus does not turn
                        // it gray.
                        if (field.isRequired() && ((EditText) v).getVisibility() == View.VISIBLE && Utils.isBlank(((EditText) v).getText().toString().trim())) {
                            isValid = false;
                            ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                            ((LinearLayout) ((EditText) v).getParent()).setTag("1");
                        } else {
                            // The trimmed text is used only for the checks; the untrimmed text is
                            // what gets stored below.
                            String t = ((EditText) v).getText().toString().trim();

                            // The format checks run only when the stored input type equals the
                            // constant exactly, and an empty optional box passes them.
                            if (field.getInputType() == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {

                                if (!t.isEmpty() && !Utils.isValidEmail(t)) {

                                    isValid = false;
                                    ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                                    ((LinearLayout) ((EditText) v).getParent()).setTag("1");
                                    // Each format failure sets its own code: -2 for email, -3 for
                                    // phone, -4 for URL. A later failure overwrites an earlier
                                    // one, and required-value failures do not change the code.
                                    returnVal = -2;
                                } else {
                                    ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                                }

                            } else if (field.getInputType() == InputType.TYPE_CLASS_PHONE) {

                                if (!t.isEmpty() && !Utils.isValidPhone(t)) {

                                    isValid = false;
                                    ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                                    ((LinearLayout) ((EditText) v).getParent()).setTag("1");
                                    returnVal = -3;
                                } else {
                                    ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                                }

                            } else if (field.getInputType() == InputType.TYPE_TEXT_VARIATION_URI) {

                                if (!t.isEmpty() && !Utils.isValidFormat16(t)) {

                                    isValid = false;
                                    ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                                    ((LinearLayout) ((EditText) v).getParent()).setTag("1");
                                    returnVal = -4;
                                } else {
                                    ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                                }

                            } else {
                                ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                            }
                        }
                        // The value is written back even when invalid, so applyBusinessField sees
                        // what was typed.
                        field.setValue(((EditText) v).getText().toString());
                        // Values are Uri-encoded before they go into the JSON.
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    // Read-only rows are never validated.
                    case "readonly":
                        field.setValue(((TextView) v).getText().toString());
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "date":
                        if (field.isRequired() && ((TextView) v).getVisibility() == View.VISIBLE && Utils.isBlank(((TextView) v).getText().toString().trim())) {
                            isValid = false;
                            ((LinearLayout) ((TextView) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                            ((LinearLayout) ((EditText) v).getParent()).setTag("1");
                        } else {

                            ((LinearLayout) ((TextView) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                        }
                        // the displayed date is sent as year-month-day
                        String date = ((TextView) v).getText().toString();
                        // The shown "M/D/Y" becomes "Y-M-D" when AC.dateOrder is "1", and "D/M/Y"
                        // becomes "Y-M-D" otherwise; an empty box sends "".
                        if (!date.isEmpty()) {
                            String[] selectedDate = date.split(" ")[0].split("/");
                            if(AC.dateOrder.equals("1")) {
                                date = String.format("%s-%s-%s", selectedDate[2], selectedDate[0], selectedDate[1]);
                            }else{
                                date = String.format("%s-%s-%s", selectedDate[2], selectedDate[1], selectedDate[0]);

                            }
                        }

                        // The converted date is also written back into the field.
                        field.setValue(date);
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "combo":
                        // A required, visible combo fails when the spinner has no children or the
                        // selected option's label is blank.
                        if (field.isRequired() && ((Spinner) v).getVisibility() == View.VISIBLE && (((Spinner) v).getChildCount() == 0 || Utils.isBlank(((FormOption) ((Spinner) v).getItemAtPosition(((Spinner) v).getSelectedItemPosition())).getLabel().trim()))) {
                            isValid = false;
                            ((LinearLayout) ((Spinner) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                            ((LinearLayout) ((Spinner) v).getParent()).setTag("1");
                        } else {
                            ((LinearLayout) ((Spinner) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                        }
                        // The selected option's value, not its label, is sent.
                        field.setValue(((FormOption) ((Spinner) v).getItemAtPosition(((Spinner) v).getSelectedItemPosition())).getValue());
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "image":
                        // A required image fails while its ImageView has no drawable.
                        if (field.isRequired() && ((ImageView) v).getDrawable() == null) {
                            isValid = false;
                            ((LinearLayout) ((ImageView) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                            ((LinearLayout) ((ImageView) v).getParent()).setTag("1");
                        } else {
                            ((LinearLayout) ((ImageView) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                        }
                        // Only fields flagged as having an image are encoded; the bitmap is
                        // compressed to PNG and Base64-encoded into the value.
                        if (field.hasImage()) {
                            Bitmap bitmap = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            if (bitmap != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
                                byte[] byteArrayImage = baos.toByteArray();
                                String encodedImage = Base64.encode(byteArrayImage);
                                field.setValue(encodedImage);
                            } else {
                                field.setValue("");
                            }
                            // The field keeps a reference to the ImageView.
                            field.setImageView((ImageView) v);
                            jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        }
                        break;
                    case "pdf":
                        // The pdf panel is what the field's tag finds, so the file name view is
                        // searched inside it.
                        TextView t = (TextView) v.findViewById(R.id.pdfFileName);
                        // A required PDF fails only when no file name is shown.
                        if (field.isRequired() && t.getText().toString().isEmpty()) {
                            isValid = false;
                            v.setBackgroundResource(R.drawable.rounded_red_background);
                        } else {
                            // A valid or optional panel gets a transparent background rather than
                            // gray.
                            v.setBackgroundColor(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.transparent));
                        }
                        if (field.hasImage()) {
                            // The field's options are replaced by a single option whose label is
                            // the file name shown.
                            ArrayList<FormOption> options = new ArrayList<>();
                            FormOption option = new FormOption();
                            option.setValue("1");
                            option.setLabel(t.getText().toString());
                            options.add(option);
                            field.setOptions(options);
                            // The value comes from the name view's tag.
                            field.setValue(t.getTag().toString());
                            jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        }
                        break;
                    case "checkbox":
                        // Switches send "1" or "0".
                        field.setValue(((SwitchCompat) v).isChecked() ? "1" : "0");
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "radio":
                        int radioButtonId = ((RadioGroup) v).getCheckedRadioButtonId();
                        View radioButton = ((RadioGroup) v).findViewById(radioButtonId);
                        int indexIfBtnSelected = ((RadioGroup) v).indexOfChild(radioButton);
                        // The value is the index of the checked child: the second button gives
                        // "1", and with none checked the index is -1.
                        field.setValue(String.valueOf(indexIfBtnSelected));
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "hour":
                        // The end spinner and the switch are found by the suffixes
                        // bindSpinnerField added to the tag.
                        Spinner endHour = (Spinner) container.findViewWithTag(String.format("%s_1", field.getTag()));
                        SwitchCompat isActive = (SwitchCompat) container.findViewWithTag(String.format("%s_isActive_1", field.getTag()));

                        // Only a blank start or end label fails; an end earlier than the start is
                        // not checked here.
                        if (field.isRequired() && Utils.isBlank(((FormOption) ((Spinner) v).getItemAtPosition(((Spinner) v).getSelectedItemPosition())).getLabel().trim())) {
                            isValid = false;
                            ((LinearLayout) ((Spinner) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        } else {
                            ((LinearLayout) ((Spinner) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                        }
                        // The end hour gets the same check, against its own border.
                        if (field.isRequired() && Utils.isBlank(((FormOption) endHour.getItemAtPosition(endHour.getSelectedItemPosition())).getLabel().trim())) {
                            isValid = false;
                            ((LinearLayout) endHour.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        } else {
                            ((LinearLayout) endHour.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                        }

                        // The labels, not the option values, are stored as the day's hours.
                        field.getTime().setStartHour((((FormOption) ((Spinner) v).getItemAtPosition(((Spinner) v).getSelectedItemPosition())).getLabel()));
                        field.getTime().setEndHour((((FormOption) endHour.getItemAtPosition(endHour.getSelectedItemPosition())).getLabel()));
                        // The switch gives the active flag as "1" or "0".
                        field.getTime().setActive(isActive.isChecked() ? "1" : "0");
                        org.json.simple.JSONObject hourValues = new org.json.simple.JSONObject();
                        String hourValue1 = field.getTime().getStartHour(), hourValue2 = field.getTime().getEndHour();
                        // With AC.dateOrder "1" the labels are parsed as 12-hour text, e.g. "02:30
                        // PM" becomes "14:30". A label in any other form throws ParseException,
                        // and the outer catch then fails the whole payload.
                        if(AC.dateOrder.equals("1")){
                            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);
                            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");

                            hourValue1= outputFormat.format(sdf.parse(hourValue1));
                            hourValue2= outputFormat.format(sdf.parse(hourValue2));
                        }
                        hourValues.put("day_start_hour", hourValue1);
                        hourValues.put("day_end_hour", hourValue2);
                        hourValues.put("day_is_active", field.getTime().isActive());
                        hourValues.put("day_no", field.getTime().getDayNo());

                        // The day's start, end, active flag and day number are nested as one JSON
                        // string under the field's key.
                        jsonObject.put(field.getKey(), Uri.encode(hourValues.toString()));
                        break;
                    case "duration":
                        // The first spinner is the one the field's tag finds.
                        Spinner hourO = ((Spinner) v);
                        Spinner minutesO = (Spinner) container.findViewWithTag(String.format("%s_1", field.getTag()));
                        Spinner secondsO = (Spinner) container.findViewWithTag(String.format("%s_2", field.getTag()));
                        // A required duration fails only when all three parts are "0" and the hour
                        // spinner is visible; all three borders are painted alike.
                        if (field.isRequired() && ((FormOption)hourO.getSelectedItem()).getValue().equals("0") && ((FormOption)minutesO.getSelectedItem()).getValue().equals("0") && ((FormOption)secondsO.getSelectedItem()).getValue().equals("0") && hourO.getVisibility() == View.VISIBLE) {
                            isValid = false;
                            ((LinearLayout) hourO.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                            ((LinearLayout) minutesO.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                            ((LinearLayout) secondsO.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        } else {
                            ((LinearLayout) hourO.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                            ((LinearLayout) minutesO.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                            ((LinearLayout) secondsO.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                        }
                        // Sent as "h:m:s" from the option values, e.g. "2:15:10".
                        field.setValue(String.format("%s:%s:%s", ((FormOption)hourO.getSelectedItem()).getValue(), ((FormOption)minutesO.getSelectedItem()).getValue(), ((FormOption)secondsO.getSelectedItem()).getValue()));
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "color":
                    // Colour and value fields send the stored value as it is, without reading any
                    // view.
                    case "value":
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "limit_field":
                        // The pair row is found by the plain tag, as bindTextPairRow set it.
                        View parent = container.findViewWithTag(String.format("%s", field.getTag()));
                        EditText text1Field = (EditText) parent.findViewWithTag(String.format("1_%s", field.getTag()));
                        EditText text2Field = (EditText) parent.findViewWithTag(String.format("2_%s", field.getTag()));
                        String text1 = text1Field.getText().toString();
                        String text2 = text2Field.getText().toString();
                        // Both keys are fixed, whatever the field's own key is.
                        jsonObject.put("md_info3", Uri.encode(text1));
                        jsonObject.put("md_info4", Uri.encode(text2));
                        break;
                    case "product_discount":
                        radioButtonId = ((RadioGroup) v).getCheckedRadioButtonId();
                        radioButton = ((RadioGroup) v).findViewById(radioButtonId);
                        indexIfBtnSelected = ((RadioGroup) v).indexOfChild(radioButton);
                        // The index of the checked radio: 0 for percent, 1 for currency.
                        field.setValue(String.valueOf(indexIfBtnSelected));
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        // The whole discount row is found as "v_<tag>" to reach both boxes.
                        View discountView = container.findViewWithTag(String.format("v_%s", field.getTag()));
                        String discountTypeRs = ((EditText) discountView.findViewById(R.id.textDiscount)).getText().toString().trim();
                        String discountPrice = ((EditText) discountView.findViewById(R.id.textAdjust)).getText().toString().trim();
                        // Empty boxes count as 0, and both are rewritten with two decimals, so
                        // "12.5" becomes "12.50"; a non-number throws and fails the whole form.
                        if (discountTypeRs.isEmpty()) discountTypeRs = "0";
                        if (discountPrice.isEmpty()) discountPrice = "0";
                        ((EditText) discountView.findViewById(R.id.textDiscount)).setText(String.format(Locale.ENGLISH, "%.2f", Float.valueOf(discountTypeRs)));
                        ((EditText) discountView.findViewById(R.id.textAdjust)).setText(String.format(Locale.ENGLISH, "%.2f", Float.valueOf(discountPrice)));
                        // The discount box is sent as md_discount_amount and the final-price box
                        // as md_price.
                        jsonObject.put("md_discount_amount", Uri.encode(((EditText)discountView.findViewById(R.id.textDiscount)).getText().toString()));
                        jsonObject.put("md_price", Uri.encode(((EditText)discountView.findViewById(R.id.textAdjust)).getText().toString()));
                        break;
                    case "valid_field":
                        // The valid_field row carries the plain tag.
                        View parentView = container.findViewWithTag(String.format("%s", field.getTag()));
                        TextView dateFrom = (TextView) parentView.findViewWithTag(String.format("1_%s", field.getTag()));
                        TextView dateTo = (TextView) parentView.findViewWithTag(String.format("2_%s", field.getTag()));
                        // On a required field, a blank date paints its box red; a date that is
                        // present is converted as in the "date" case.
                        if(Utils.isBlank(dateFrom.getText().toString().trim()) && field.isRequired()) {
                            isValid = false;
                            ((LinearLayout) dateFrom.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        }  else {
                            ((LinearLayout) dateFrom.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                            String dateF = dateFrom.getText().toString();
                            if (!dateF.isEmpty()) {
                                String[] selectedDate = dateF.split(" ")[0].split("/");
                                if(AC.dateOrder.equals("1")) {
                                    dateF = String.format("%s-%s-%s", selectedDate[2], selectedDate[0], selectedDate[1]);
                                }else{
                                    dateF = String.format("%s-%s-%s", selectedDate[2], selectedDate[1], selectedDate[0]);
                                }

                            }
                            // These dates are sent without Uri.encode.
                            jsonObject.put("md_date1", dateF);
                        }
                        if(Utils.isBlank(dateTo.getText().toString().trim()) && field.isRequired()) {
                            isValid = false;
                            ((LinearLayout) dateTo.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        }  else {
                            ((LinearLayout) dateTo.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                            String dateT = dateTo.getText().toString();
                            if (!dateT.isEmpty()) {
                                String[] selectedDate = dateT.split(" ")[0].split("/");
                                if(AC.dateOrder.equals("1")) {
                                    dateT = String.format("%s-%s-%s", selectedDate[2], selectedDate[0], selectedDate[1]);
                                }else{
                                    dateT = String.format("%s-%s-%s", selectedDate[2], selectedDate[1], selectedDate[0]);
                                }

                            }
                            jsonObject.put("md_date2", dateT);
                        }
                        break;
                    case "coupon_price":
                        String toShow = ((EditText) v).getText().toString().trim();
                        // A required, visible price also fails when it is exactly "0".
                        if(field.isRequired() && ((EditText) v).getVisibility() == View.VISIBLE && (Utils.isBlank(toShow) || toShow.equals("0"))) {
                            isValid = false;
                            ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        }  else {
                            ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                        }
                        field.setValue(((EditText) v).getText().toString());
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "coupon_type":
                        // The coupon type row is also found by its plain tag.
                        parentView = container.findViewWithTag(String.format("%s", field.getTag()));
                        RadioButton radio1 = (RadioButton) parentView.findViewById(R.id.radio0);
                        RadioButton radio2 = (RadioButton) parentView.findViewById(R.id.radio1);
                        RadioButton radio3 = (RadioButton) parentView.findViewById(R.id.radio2);
                        EditText textBuy = (EditText) parentView.findViewById(R.id.textBuy);
                        EditText getText1 = (EditText) parentView.findViewById(R.id.textGet);
                        Spinner discountType = (Spinner) parentView.findViewById(R.id.discountType);

                        // The first button (buy-and-get) maps to "2", the second (value) to "1"
                        // and the third (none) to "3"; with none checked, "1" stays.
                        if(radio1.isChecked()) gftype = "2";
                        if(radio2.isChecked()) gftype = "1";
                        if(radio3.isChecked()) gftype = "3";

                          // A blank box is sent as "0".
                          buyText=textBuy.getText().toString().trim().equals("")?"0":textBuy.getText().toString();
                          getText=getText1.getText().toString().trim().equals("")?"0":getText1.getText().toString();
                           // md_price stays "0" unless value mode moves the amount into it.
                           discountRsText = "0";

                        if(radio1.isChecked()){
                            // Buy-and-get fails when either quantity is "0". Only the zero box is
                            // painted red, and a box that is fine is painted gray.
                            if (getText.equals("0") || buyText.equals("0")) {
                                if (buyText.equals("0")) {
                                    ((LinearLayout) textBuy.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                                    isValid = false;

                                } else {
                                    ((LinearLayout) textBuy.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                                }

                                if (getText.equals("0")) {
                                    ((LinearLayout) getText1.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                                    isValid = false;
                                } else {
                                    ((LinearLayout) getText1.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                                }
                            }
                        }


                        // In value mode the buy box holds the amount: "15" is sent as md_price
                        // "15" with md_int2 "0", while md_int3 still carries the get box.
                        if(radio2.isChecked()){
                            if(buyText.equals("0")){
                                ((LinearLayout) textBuy.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                                isValid = false;
                            }else{
                                ((LinearLayout) textBuy.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                                discountRsText = buyText ;
                                buyText="0";
                            }
                        }
                        jsonObject.put("md_info5", gftype);
                        jsonObject.put("md_int2", buyText);
                        jsonObject.put("md_int3", getText);
                        jsonObject.put("md_price", discountRsText);
                        // md_int1 carries the kind spinner's value, e.g. "116" for "%".
                        jsonObject.put("md_int1", ((FormOption) discountType.getSelectedItem()).getValue());

                        break;
                }
            }
        } catch (Exception e) {
            // a failing field stops processing of the remaining fields
            isValid = false;
        }
        // Only a fully valid form is encoded. Otherwise the code is returned as text, e.g. "-2"
        // after a bad email, or "-1" after a missing required value or an exception when no format
        // check failed.
        if (isValid) {
            return AC.encodePayload(jsonObject, true);
        } else {
            return String.valueOf(returnVal);
        }
    }

	/**
	 * The shortest form: no options, image sizes -1, no timing and 0 for the char and line counts.
	 */
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, null, -1, -1, -1, -1,null,0,0);
	}
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired,int charCount) {
		// Passes charCount on with 0 lines.
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, null, -1, -1, -1, -1,null,charCount,0);
	}
	// Only the lines count is passed on; the char count is not used.
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired,int charCount,int lines) {
		// Callers put an InputType constant in the lines slot, e.g. TYPE_CLASS_PHONE for phone
		// fields, and it is stored with setLinesCount.
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, null, -1, -1, -1, -1,null,0,lines);
	}

	// Only the lines count is passed on; the char count is not used.
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired,int charCount,int linesCount,ArrayList<FormOption> options) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, options, -1, -1, -1, -1,null,0,linesCount);
	}

	/**
	 * Used for combos, radios and option-driven fields; the options list is stored as given.
	 */
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired, ArrayList<FormOption> options) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, fieldValue, isRequired, options, -1, -1, -1, -1,null,0,0);
	}

	/**
	 * For working-hour rows: the value is "" and the day's DayHours is stored as the timing.
	 */
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,DayHours timing, boolean isRequired, ArrayList<FormOption> options) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass, "", isRequired, options, -1, -1, -1, -1,timing,0,0);
	}
	/**
	 * For image rows: the pixel size the picture should have, plus the width and height ratios
	 * that bindImageField scales the preview with.
	 */
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired,int imageWidth,int imageHeight, float imageWRatio,float imageHRatio) {
		return createField(fieldTitle, fieldId, fieldKey, fieldType, fieldClass,
				fieldValue, isRequired, null, imageWidth, imageHeight, imageWRatio,imageHRatio,null,0,0);
	}
	private static FormField createField(String fieldTitle, String fieldId, String fieldKey, String fieldType,
										 String fieldClass,String fieldValue, boolean isRequired, ArrayList<FormOption> options,
										 int imageWidth,int imageHeight, float imageWRatio,float imageHRatio,DayHours timing,int charCount,int linesCount) {
		// Every string argument passes through Utils.sanitize; the options and timing are set as
		// given.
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
				// Each row is ",['label',first,second]" with a leading comma so it can follow a
				// header row; for points A, B and C only B and C are written.
				builder.append(String.format(",['%s',%s,%s]",point.getLabel(),point.getFirstValue(),point.getSecondValue()));
			}
			pointIndex++;
		}
		return builder.toString();
	}
	/**
	 * Writes ",['label',value]" for every slice, including the first.
	 */
	public static String buildSliceRows(ArrayList<PieSlice>slices) {
		StringBuilder builder = new StringBuilder();
		for(PieSlice slice : slices) {
			builder.append(String.format(",['%s',%s]",slice.getLabel(),slice.getValue()));
		}
		return builder.toString();
	}
	/**
	 * The same row form as buildPointRows, but written for every value, including the first.
	 */
	public static String buildValueRows(ArrayList<ChartValue>values) {
		StringBuilder builder = new StringBuilder();
		for(ChartValue value : values) {
			builder.append(String.format(",['%s',%s,%s]",value.getLabel(),value.getFirstValue(),value.getSecondValue()));
		}
		return builder.toString();
	}
	/**
	 * Each row gets a colour by its position from a fixed list of five, written as
	 * ",['label',value,'colour']".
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
	 * Refills the shared field list for the named form; data must be the type its case casts to.
	 * An unknown name still records currentAction but leaves the list as it was.
	 */
	public static void openForm(String formName, Object data) {
		currentAction=formName;
		switch (formName) {
			case "storeListing":
				fillAppInfo((JSONObject) data, PaptapApplication.getAppContext());
				break;
			case "getSettings":
				fillSettingsForm((JSONObject) data, PaptapApplication.getAppContext());
				break;
			case "contactInfo":
				fillContactForm((Business) data, PaptapApplication.getAppContext());
				break;
			case "brand":
				fillBrandForm((Business) data, PaptapApplication.getAppContext());
				break;
			case "address":
				fillAddressForm((Business) data, PaptapApplication.getAppContext());
				break;
			case "workingHours":
				fillHoursForm((Business) data, PaptapApplication.getAppContext());
				break;
			case "customerDetails":
				buildCustomerForm((JSONObject) data, PaptapApplication.getAppContext());
				break;
			case "editGroup":
				buildCategoryGroupForm((com.data.model.CategoryGroup) data, PaptapApplication.getAppContext());
				break;
			case "editEmployee":
				buildEmployeeForm((Employee) data, PaptapApplication.getAppContext());
				break;
			case "editService":
				buildServiceForm((Service) data, PaptapApplication.getAppContext());
				break;
			case "classDetails":
				buildClassForm((CardData) data, PaptapApplication.getAppContext());
				break;
			case "productDetails":
				buildProductForm((Product) data, PaptapApplication.getAppContext());
				break;
			case "editCategory":
				buildCategoryForm((Category) data, PaptapApplication.getAppContext());
				break;
			case "editCoupon":
				buildCouponForm((Coupon) data, PaptapApplication.getAppContext());
				break;
			case "loyaltyDetails":
				addCardFields((Loyalty) data, PaptapApplication.getAppContext());
				break;
			case "editElement":
				addModuleFields((Element) data, PaptapApplication.getAppContext());
				break;
			case "editVideoElement":
				addPreviewFields((Element) data, PaptapApplication.getAppContext());
				break;
			case "simpleStructure":
				addBusinessHeaderFields((Business) data, PaptapApplication.getAppContext());
				break;
			case "bookingStructure":
				addBusinessStaffFields((Business) data, PaptapApplication.getAppContext());
				break;
			case "buttonsStructure":
				addBusinessButtonFields((Business) data, PaptapApplication.getAppContext());
				break;
			case "bublesStructure":
				addBusinessSizeFields((Business) data, PaptapApplication.getAppContext());
				break;
			case "moduleDetails":
				addPageFields((Module) data, PaptapApplication.getAppContext());
				break;
		}
	}
	/**
	 * Refills the field list for an element according to its type. "Image" and "Image_Free" share
	 * one form, and an unknown type leaves the list as it was.
	 */
	public static void renderElement(Element element) {
		switch (element.getType()) {
			case "Slider":
				loadImageForms(element, PaptapApplication.getAppContext());
				break;
			case "Video":
				addVideoFields(element, PaptapApplication.getAppContext());
				break;
			case "Image":
			case "Image_Free":
				addImageFields(element, PaptapApplication.getAppContext());
				break;
			case "Paragraph":
				addParagraphFields(element, PaptapApplication.getAppContext());
				break;
			case "large_text":
				addLargeTextFields(element, PaptapApplication.getAppContext());
				break;
			case "quote":
				addQuoteFields(element, PaptapApplication.getAppContext());
				break;
			case "Phone":
				addPhoneFields(element, PaptapApplication.getAppContext());
				break;
			case "Web_Link":
				addLinkFields(element, PaptapApplication.getAppContext());
				break;
			case "Audio":
				addAudioFields(element, PaptapApplication.getAppContext());
				break;
			case "Map":
				addLocationFields(element, PaptapApplication.getAppContext());
				break;
			case "PDF":
				addPdfFields(element, PaptapApplication.getAppContext());
				break;
		}
	}
	private static void fillAppInfo(JSONObject data, Context context) {
		fields.clear();
		try {
			// 20 is passed as the app name's char count.
			fields.add( createField(context.getResources().getString(R.string.forms_app_name),"biz_short_name","app_name","text","form_textfieldn",data.getString("app_name"),true,20));
			fields.add( createField(context.getResources().getString(R.string.forms_copyright),"biz_copy_right","copyright","text","form_textfieldn",data.getString("copyright"),true));
			// The icon is 1024 × 1024 pixels, previewed at half width and square; the splash is
			// 1536 × 2048, previewed at full width and 1.3333 times as tall.
			fields.add( createField(context.getResources().getString(R.string.forms_app_icon),"biz_submit_icon","icon","image","form_image",data.getString("app_icon_url"),true,1024,1024,0.5f,1f));
			fields.add( createField(context.getResources().getString(R.string.forms_welcome_screen),"biz_submit_splash","splash","image","form_image",data.getString("app_launch_url"),true,1536,2048,1f,1.3333f));
			fields.add( createField(context.getResources().getString(R.string.forms_description),"biz_submit_desc","app_description","bigtext","form_textbigfield",data.getString("app_description"),true,4000));
			fields.add( createField(context.getResources().getString(R.string.forms_keywords),"biz_submit_keys","keywords","text","form_textfieldn",data.getString("keywords"),false,100));
			fields.add( createField(context.getResources().getString(R.string.forms_support_url),"biz_submit_sprt_url","support_url","text","form_textfieldn",data.getString("support_url"),true));
			fields.add( createField(context.getResources().getString(R.string.forms_marketing_url),"biz_submit_mrkt_url","marketing_url","text","form_textfieldn",data.getString("marketing_url"),false));
			fields.add( createField(context.getResources().getString(R.string.forms_privacy_policy_url),"biz_submit_priv_url","privacy_policy_url","text","form_textfieldn",data.getString("privacy_policy_url"),true));

		}catch (Exception ignore){
		}
	}
	/**
	 * Settings form: a heading, then category, country, state, time zone and text direction combos
	 * filled from local tables. A missing key in data stops the build at that point.
	 */
	private static void fillSettingsForm(JSONObject data, Context context) {
		fields.clear();
		// The heading is added before the try, so it is present even when the rest fails.
		fields.add(createField(context.getResources().getString(R.string.personal_details),"","","label","form_label","",false));
		// One helper serves all four queries.
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		try {
			// The sub-categories come from the local table through loadSubCategories.
			ArrayList<FormOption> subCategories = loadSubCategories();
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
			// Each cursor is closed after use.
			if (qCountries != null) qCountries.close();
			// The country id must be stored before the rows are bound, since bindCombo reads it
			// when binding the state row.
			defaultFlag = data.getString("biz_addr_country_id");
			fields.add(createField(context.getResources().getString(R.string.label_country), "biz_addr_country_id", "country", "combo", "form_combobox", data.getString("biz_addr_country_id"), true, countries));
			// The union adds a blank option with id 0 to the state list when state 1 exists; in
			// the ordering by name, the blank name sorts first.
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
			if (qStates != null) qStates.close();
			fields.add(createField(context.getResources().getString(R.string.label_state), "biz_addr_state_id", "state", "combo", "form_combobox", data.getString("biz_addr_state_id"), true, states));
			// Time zones are ordered by their numeric id.
			Cursor qTimeZone = db.query("SELECT tz_id,tz_name FROM tbl_time_zone order by CAST(tz_id AS INTEGER)");
			ArrayList<FormOption> timeZones = new ArrayList<FormOption>();
			if (qTimeZone != null && qTimeZone.moveToFirst()) {
				do {
					FormOption option = new FormOption();
					option.setId(qTimeZone.getString(0));
					try {
						float zone = Float.parseFloat(qTimeZone.getString(0));
						String prefix = "";
						// Positive offsets get a "+": "2" shows "+2 : name", "-5" shows "-5 :
						// name" and "0" shows "0 : name". A non-numeric id leaves the option
						// without a name, but it is still added.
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
			if (qTimeZone != null) qTimeZone.close();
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
			if (qTextDir != null) qTextDir.close();
			fields.add(createField(context.getResources().getString(R.string.forms_text_direction), "biz_dir", "text_dir", "combo", "form_combobox", data.getString("biz_dir"), true, textDirs));
		}catch (Exception ignore){

		}
	}
	/**
	 * Contact form: a heading; phones, email and website; a second heading; and five social links,
	 * all from the business.
	 */
	private static void fillContactForm(Business business, Context context) {
		fields.clear();
		try {
			fields.add(createField(context.getResources().getString(R.string.general), "", "", "label", "form_label", "", false));
			fields.add(createField(context.getResources().getString(R.string.forms_phone_1), "biz_office_tele", "biz_phone1", "text", "form_textfieldn", business.getOfficePhone(), false));
			fields.add(createField(context.getResources().getString(R.string.forms_phone_2), "biz_mobile_tele", "biz_phone2", "text", "form_textfieldn", business.getMobilePhone(), false));
			fields.add(createField(context.getResources().getString(R.string.forms_email), "biz_e_mail", "biz_email", "text", "form_textfieldn", business.getEmail(), true, 50, 32));
			fields.add(createField(context.getResources().getString(R.string.forms_website), "biz_website", "biz_website", "text", "form_textfieldn", business.getWebsite(), false));
			// The value "50" makes bindLabel put a 50dp top margin above the social heading.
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
			fields.add(createField(context.getResources().getString(R.string.forms_app_icon), "biz_submit_icon", "app_icon_data", "image", "form_image", business.getIcon(), true, 1024, 1024, 0.5f, 1));
			// The logo is 500 × 250 pixels, previewed at full width and half as tall.
			fields.add(createField(context.getResources().getString(R.string.forms_app_logo), "biz_logo", "app_logo_data", "image", "form_image", business.getLogo(), true, 500, 250, 1f, 0.5f));
			fields.add(createField(context.getResources().getString(R.string.forms_welcome_screen), "biz_submit_splash", "app_launch_data", "image", "form_image", business.getSplash(), true, 1536, 2048, 1f, 1.3333f));

		}catch (Exception ignore){

		}
	}
	/**
	 * Address form: country and state combos, city, street, number and postcode, then a map row
	 * whose address is joined from the business's stored data.
	 */
	private static void fillAddressForm(Business business, Context context) {
		fields.clear();
		try {
			DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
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
					// While the countries are listed, the name for the business's country id is
					// remembered for the map address.
					if(qCountries.getString(0).equals(business.getCountryId())){
						curCountryName=qCountries.getString(1);
					}
				} while (qCountries.moveToNext());
			}
			// Stored for bindCombo, so the state row starts shown only for country "1".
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
			addressFields.add(curCountryName);
			// The same rule as buildAddressString: the state joins the address only for country
			// "1" and only when it has a name.
			if(business.getCountryId().equals("1") && !curStateName.equals("")){
				addressFields.add(curStateName);
			}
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
			final String fullAddress = android.text.TextUtils.join(", ", addressFields);
			// The map row uses the business's short name as its label and the joined address as
			// the value to geocode.
			fields.add(createField(business.getShortName(),"","","map","form_map", fullAddress,false));

		}catch (Exception ignore) {}
	}
	/**
	 * Working hours form: one "hour" row for each day, Monday to Sunday, each with the same hour
	 * options and that day's stored DayHours.
	 */
	private static void fillHoursForm(Business business, Context context) {
		fields.clear();
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		try {
			Cursor qHours = db.query("SELECT hour_id,hour_name FROM calendar_hours order by hour_id");
			ArrayList<FormOption> hoursOptions = new ArrayList<FormOption>();
			if (qHours != null && qHours.moveToFirst()) {
				do {
					FormOption option = new FormOption();
					option.setId(qHours.getString(0));
					// With timeFormat "1" each "HH:mm" name is shown in 12-hour form, e.g. "14:30"
					// becomes "02:30 PM".
					if (AnimationConfig.timeFormat.equals("1")) {
						option.setName(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new SimpleDateFormat("HH:mm").parse(qHours.getString(1))));

					} else {
						option.setName(qHours.getString(1));
					}
					hoursOptions.add(option);
				} while (qHours.moveToNext());
			}


			// The working hours list needs at least seven entries; a shorter list throws and only
			// the days added before that are kept.
			fields.add(createField(context.getResources().getString(R.string.monday), "day_0","day_0", "hour", "form_hour",business.getWorkingHours().get(0), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.tuesday), "day_1","day_1", "hour", "form_hour",business.getWorkingHours().get(1), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.wednesday), "day_2","day_2", "hour", "form_hour", business.getWorkingHours().get(2), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.thursday), "day_3","day_3", "hour", "form_hour", business.getWorkingHours().get(3), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.friday), "day_4","day_4", "hour", "form_hour",business.getWorkingHours().get(4), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.saturday), "day_5","day_5", "hour", "form_hour", business.getWorkingHours().get(5), false, hoursOptions));
			fields.add(createField(context.getResources().getString(R.string.sunday), "day_6","day_6", "hour", "form_hour",business.getWorkingHours().get(6), false, hoursOptions));

		}catch (Exception ignore){

		}
	}

	/**
	 * Customer form: personal fields, gender, two dates and comments; then a contact heading,
	 * country, state, address parts, two phones and a hidden customer number.
	 */
	private static void buildCustomerForm(JSONObject custData, Context activity) {
		fields.clear();
		try{

		FormField section, first, email, birth_check, wedding_date, phone_check, notes;
		FormField gender, country , state;


		first = createField(activity.getResources().getString(R.string.personal_details), "", "", "label", "form_label", "",false);
		fields.add(first);

		// The lines slot carries an input type constant here, as it does for the email and phone
		// rows below.
		first = createField(activity.getResources().getString(R.string.menu_label_19), "cust_first_name", "cust_first_name", "readonly", "form_readonly", custData.getString("cust_first_name"),false,0,InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		fields.add(first);

		email = createField(activity.getResources().getString(R.string.label_email), "cust_email", "cust_email", "text", "form_textfieldn", custData.getString("cust_email"),false,0,InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fields.add(email);

		ArrayList<FormOption> viewData = new ArrayList<FormOption>();

		// The first gender option is blank.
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


		// Date fields expect a year-month-day value for bindDateField to show.
		birth_check = createField(String.format("%s:",activity.getResources().getString(R.string.menu_label_95)), "cust_birth_date", "cust_birth_date", "date", "form_datefield", custData.getString("cust_birth_date"),false);
		fields.add(birth_check);

		wedding_date = createField(String.format("%s:",activity.getResources().getString(R.string.menu_label_90)), "cust_wedding_date", "cust_wedding_date", "date", "form_datefield", custData.getString("cust_wedding_date"),false);
		fields.add(wedding_date);

		// 4000 is passed as the char count.
		notes = createField(activity.getResources().getString(R.string.comments), "cust_comments", "cust_comments", "bigtext", "form_textbigfield", custData.getString("cust_comments"),false,4000);
		fields.add(notes);

		// The value "50" gives this heading a 50dp top margin.
		section = createField(activity.getResources().getString(R.string.contact_details), "", "", "label", "form_label", "50", false);
		fields.add(section);

		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor cur = db.query("SELECT country_id ,country_name FROM Country order by country_name");

		ArrayList<FormOption> countryData = new ArrayList<FormOption>();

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
        // Stored for bindCombo, so the customer's state row starts shown only for country "1".
        defaultFlag = custData.getString("cust_country");
		country = createField(activity.getResources().getString(R.string.label_country), "cust_country", "cust_country", "combo", "form_combobox", custData.getString("cust_country"),false,countryData);
		fields.add(country);

		// The same blank-first state list as in the settings form.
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

		// A validated phone is shown read-only; otherwise it is an editable phone box.
		if(custData.getString("valid_phone").equals("1")) {
			phone_check = createField(activity.getResources().getString(R.string.forms_phone_2), "cust_phone1", "cust_phone1", "readonly", "form_readonly", custData.getString("cust_phone1"),false,0);
			fields.add(phone_check);
		} else {
			phone_check = createField(activity.getResources().getString(R.string.forms_phone_2), "cust_phone1", "cust_phone1", "text", "form_textfieldn", custData.getString("cust_phone1"),false,0,InputType.TYPE_CLASS_PHONE);
			fields.add(phone_check);
		}

		// A "value" field has no row; buildPayload sends its stored value under cust_number.
		first = createField("", "cust_number", "cust_number", "value", "", custData.getString("cust_number"), false);
		fields.add(first);

		} catch(Exception ex)
		{

		}
	}
	/**
	 * Group form: name (char count 25), description (250) and the group id as a hidden value.
	 */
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

	/**
	 * Employee form: an active switch, picture, name, email, job and phone, then seven
	 * working-hour rows and the employee id as a hidden value.
	 */
	private static void buildEmployeeForm(Employee employeeData, Context activity) {

		fields.clear();
		FormField active,image, name, mail, pos, phone, workingHours,employeeid;

		// The checkbox value is "1" for an active employee and "0" otherwise.
		active = createField(activity.getResources().getString(R.string.active), "be_active", "be_active", "checkbox", "form_checkbox", employeeData.isActive() ? "1" : "0", true);
		fields.add(active);

		// 200 × 200 pixels, previewed at half width and square.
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
			// If the hours query or a time parse fails, the hour rows are skipped.
			Cursor cur = db.query("SELECT hour_id,hour_name FROM calendar_hours order by hour_id");

			ArrayList<FormOption> timeData = new ArrayList<FormOption>();
			if (cur != null && cur.moveToFirst()) {
				do {
					FormOption time = new FormOption();
					time.setKey(cur.getString(0));
					// "1" selects the 12-hour clock
					if (AnimationConfig.timeFormat.equals("1")) {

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

			workingHours = createField(activity.getResources().getString(R.string.monday), "day_0", "day_0", "hour", "form_hour", employeeData.getWorkingHours().get(0), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.tuesday), "day_1", "day_1", "hour", "form_hour", employeeData.getWorkingHours().get(1), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.wednesday), "day_2", "day_2", "hour", "form_hour", employeeData.getWorkingHours().get(2), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.thursday), "day_3", "day_3", "hour", "form_hour", employeeData.getWorkingHours().get(3), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.friday), "day_4", "day_4", "hour", "form_hour", employeeData.getWorkingHours().get(4), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.saturday), "day_5", "day_5", "hour", "form_hour", employeeData.getWorkingHours().get(5), false, timeData);
			fields.add(workingHours);
			workingHours = createField(activity.getResources().getString(R.string.sunday), "day_6", "day_6", "hour", "form_hour", employeeData.getWorkingHours().get(6), false, timeData);
			fields.add(workingHours);
		} catch (Exception ex)
		{}

		// Added outside the try, so the id is present even when the hours fail.
		employeeid = createField("", "employeeid", "employeeid", "value", "", employeeData.getId(), false);
		fields.add(employeeid);
	}

	/**
	 * Service form: name, description, duration, a mobile switch, a colour and the service id as a
	 * hidden value.
	 */
	private static void buildServiceForm(Service serviceData, Context activity) {

		fields.clear();
		FormField header,desc,duration,active,color,serviceid;

		header = createField(activity.getResources().getString(R.string.menu_label_19), "bmt_name", "serviceName", "text", "form_textfieldn", serviceData.getName(), true,25);
		fields.add(header);

		desc = createField(activity.getResources().getString(R.string.forms_description), "bmt_desc", "serviceDescription", "bigtext", "form_textbigfield", serviceData.getDescription(), false,250);
		fields.add(desc);

		// The duration is stored as "h:m:s" text, which bindTimeField splits.
		duration = createField(String.format("%s",activity.getResources().getString(R.string.duration_mobile)), "bmt_duration", "bmt_duration", "duration", "form_duration", serviceData.getDuration(), true);
		fields.add(duration);

		// A new service (id 0) starts switched on; an existing one follows its stored flag.
		active = createField(activity.getResources().getString(R.string.available_on_mobile), "bmt_mobile_active", "on_mobile", "checkbox", "form_checkbox", (serviceData.getId() == 0 || serviceData.isMobileActive()) ? "1" : "0", false);
		fields.add(active);

		// The colour must parse with Color.parseColor for the row to bind.
		color = createField(String.format("%s:",activity.getResources().getString(R.string.color)), "bmt_color", "color", "color", "form_color", serviceData.getColor(), true);
		fields.add(color);

		// The key serviceID differs from the id serviceid, and the payload uses the key.
		serviceid = createField("", "serviceid", "serviceID", "value", "", String.valueOf(serviceData.getId()), false);
		fields.add(serviceid);
	}

	/**
	 * Class form: name, description, capacity, an employee combo, a radio choosing between service
	 * type and class duration, a service combo, a duration and the class id as a hidden value.
	 */
	private static void buildClassForm(CardData classData, Context activity) {
		fields.clear();
		try{


		FormField className,group,capMax,assign,duration,dur_by_service,classid;

		className = createField(activity.getResources().getString(R.string.menu_label_19), "class_name", "class_name", "text", "form_textfieldn", classData.getName(), true,20);
		fields.add(className);

		group = createField(activity.getResources().getString(R.string.forms_description), "class_desc", "class_desc", "bigtext", "form_textbigfield", classData.getDescription(), true,500);
		fields.add(group);

		// The capacity box takes whole numbers; the input type goes through the lines slot.
		capMax = createField(activity.getResources().getString(R.string.max_participants), "class_cap", "class_cap", "text", "form_textfieldn", String.valueOf(classData.getCapacity()), true,0,InputType.TYPE_CLASS_NUMBER);
		fields.add(capMax);

		ArrayList<FormOption> employeeList = new ArrayList<FormOption>();
		// With no employees the combo has no options.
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


		// The tag "employees" makes bindCombo request that employee's services whenever the choice
		// changes.
		assign = createField(activity.getResources().getString(R.string.assign_employee), "employees", "employees", "combo", "form_combobox", classData.getEmployeeIds(), true,employeeList);
		fields.add(assign);

		ArrayList<FormOption> dur_by_service_field = new ArrayList<FormOption>();
		FormOption duration_service_field = new FormOption();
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


		// The radio field's own value is "1" when the duration follows the service.
		dur_by_service = createField(activity.getResources().getString(R.string.select_service_type), "dur_by_serv", "dur_by_serv", "radio", "form_radio", classData.isDurationByService() ? "1" : "0", false,dur_by_service_field);
		fields.add(dur_by_service);



		ArrayList<FormOption> serviceList = new ArrayList<FormOption>();
		if(classData.getServices().size() > 0)
		{

			// A new class also gets a blank first service.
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

		// The tag "service" makes bindCombo keep this row as defaultServiceView, so its list is
		// replaced when the employee changes.
		dur_by_service = createField(String.format("%s:",activity.getResources().getString(R.string.service_type)), "service", "service", "combo", "form_combobox", classData.getServiceId(), true,serviceList);
		fields.add(dur_by_service);

		duration = createField(activity.getResources().getString(R.string.duration_mobile), "class_duration", "class_duration", "duration", "form_duration", classData.getDuration(), true);
		fields.add(duration);

		classid = createField("", "class_id", "class_id", "value", "", String.valueOf(classData.getId()), false);
		fields.add(classid);
		} catch (Exception ex)
		{}
	}

	/**
	 * Product form: name, picture, price, SKU, weight, a discount switch, the discount panel,
	 * description and the product id.
	 */
	private static void buildProductForm(Product productData, Context activity) {
		fields.clear();
		try{

		FormField icon,name,price,discount,sku,weight,desc,productId;

		name = createField(activity.getResources().getString(R.string.product_name), "md_head", "md_head", "text", "form_textfieldn", productData.getName(), true,255);
		icon = createField(activity.getResources().getString(R.string.picture), "md_icon", "md_icon", "image", "form_image", productData.getIcon(), true,600,400,1f,0.6666f);

		fields.add(name);
		fields.add(icon);

		ArrayList<FormOption> product_price = new ArrayList<FormOption>();

		FormOption price_field = new FormOption();
		price_field.setKey("0");
		price_field.setText("");
		// The price field's first option carries "setOriginalPriceSession"; bindText's watcher
		// runs refreshDiscountFields when the first option's action has that name.
		price_field.setExtra("setOriginalPriceSession");
		product_price.add(price_field);

		// Stored before the form is shown, so syncDiscountFields has a price from the start.
		Utils.putPref("md_original_price", productData.getOriginalPrice(), PaptapApplication.getAppContext());

		// The price box takes decimal numbers.
		price = createField(String.format("%s:", activity.getResources().getString(R.string.menu_label_241)), "md_original_price", "md_original_price", "text", "form_textfieldn", productData.getOriginalPrice(), true, 0, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,product_price);

		sku = createField(activity.getResources().getString(R.string.sku), "md_info1", "md_info1", "text", "form_textfieldn", productData.getSku(),false,50);
		weight = createField(String.format("%s:",activity.getResources().getString(R.string.weight)), "md_weight", "md_weight", "text", "form_textfieldn", productData.getWeight(), false,0,InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		fields.add(price);
		fields.add(sku);
		fields.add(weight);

		ArrayList<FormOption> discount_check = new ArrayList<FormOption>();
		FormOption discount_field = new FormOption();
		discount_field.setKey("1");
		// The switch option's text "1250" is the open height the discount panel animates to.
		discount_field.setText("1250");
		discount_field.setShowField("discount_type");
		discount_check.add(discount_field);


		// The switch starts as "1" when the product has a discount.
		discount = createField(activity.getResources().getString(R.string.add_discount), "md_has_discount", "md_has_discount", "checkbox", "form_checkbox", productData.hasDiscount() ? "1" : "0", true,discount_check);

		fields.add(discount);


		// bindDiscountField reads the panel's options by index: 0 percent, 1 currency, 2 original
		// price, 3 discount value, 4 final price, 5 has-discount flag, so their order must stay.
		ArrayList<FormOption> discount_data = new ArrayList<FormOption>();

		FormOption discountField = new FormOption();


			discountField.setKey(productData.getDiscountType().equals("percent") ? "1" : "0");
            discountField.setText(activity.getResources().getString(R.string.percent));
			discountField.setHideField("adjust");

        discount_data.add(discountField);

			discountField = new FormOption();

			discountField.setKey(productData.getDiscountType().equals("currency") ? "1" : "0");
        discountField.setText(activity.getResources().getString(R.string.currency));
			discountField.setHideField("discount");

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

		// A product without a discount stores "0" here, which starts the panel hidden.
		discountField = new FormOption();
		discountField.setKey("5");
		discountField.setText(productData.hasDiscount() ? "1" : "0");
		discount_data.add(discountField);

		// Tagged discount_type, the name the switch's linked option points at and the one
		// hideFormFields treats specially.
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

	/**
	 * Category form: the category name and the category id as a hidden value.
	 */
	private static void buildCategoryForm(com.data.model.Category categoryData, Context activity) {
		fields.clear();
		try{


		FormField productName,categoryId;


		productName = createField(activity.getResources().getString(R.string.category_name), "md_head", "md_head", "text", "form_textfieldn", categoryData.getName(), true,255);
		categoryId = createField("", "category_id", "category_id", "value", "", String.valueOf(categoryData.getId()), false);

		fields.add(productName);
		fields.add(categoryId);
		}catch (Exception ex)
		{}
	}

	/**
	 * Coupon form: the type selector, a sell switch with its price, the validity dates, general
	 * and content fields, usage limits, terms, and the coupon and item ids.
	 */
	private static void buildCouponForm(Coupon couponData, Context activity) {
		fields.clear();
		try{


		FormField validPeriod,limitation,label,coupon_type,couponid,itemid;

		label  = createField(activity.getResources().getString(R.string.coupon_type), "", "", "label", "form_label", "",false);
		fields.add(label);

		ArrayList<FormOption> couponTypeList = new ArrayList<FormOption>();
		FormOption couponField = new FormOption();
			// The first option's key is "1" for a new coupon (id "0") or for a stored type "2",
			// and "0" otherwise.
			couponField.setKey(!couponData.getCouponType().equals("2") && !couponData.getCouponId().equals("0") ? "0" :"1");
			couponField.setText("1+1");
			couponTypeList.add(couponField);

			couponField = new FormOption();
		// The second option's key is "1" only for a stored type "1".
		couponField.setKey(couponData.getCouponType().equals("1") ? "1" :"0");
            couponField.setText(activity.getResources().getString(R.string.discount));
		couponTypeList.add(couponField);


			couponField = new FormOption();
			// The third option's key is "1" only for type "3".
			couponField.setKey(couponData.getCouponType().equals("3") ? "1" :"0");
            couponField.setText(activity.getResources().getString(R.string.custom));
			couponTypeList.add(couponField);
			// Options 3 to 8 hold the buy amount, free amount, discount value, discount kind,
			// custom value and custom text, which bindDiscountTypeField and applyDiscountType read
			// by index.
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

		// Tagged coupon_type, the name buildPayload uses to look up the selector row.
		coupon_type = createField("", "coupon_type", "coupon_type", "coupon_type", "form_coupon_type", "", false,couponTypeList);
		fields.add(coupon_type);

		ArrayList<FormOption> couponCheckboxList = new ArrayList<FormOption>();
		FormOption couponTypeField = new FormOption();
		couponTypeField.setKey("1");
		// "550" is the height the price row opens to when the switch turns on.
		couponTypeField.setText("550");
		couponTypeField.setShowField("coupon_price");
		couponCheckboxList.add(couponTypeField);
		// The switch starts off when either the item id or the coupon id is "0".
		coupon_type = createField(activity.getResources().getString(R.string.sell_coupon), "sell_coupon", "sell_coupon", "checkbox", "form_checkbox", couponData.getItemId().equals("0") || couponData.getCouponId().equals("0") ? "0" : "1", true,couponCheckboxList);
		fields.add(coupon_type);

		ArrayList<FormOption> couponType1 = new ArrayList<FormOption>();
		FormOption couponField1 = new FormOption();
		couponField1.setKey("0");
		// This item id decides whether bindTextField starts the price row hidden.
		couponField1.setText(couponData.getItemId());
		couponType1.add(couponField1);

		// The price field's first option carries the item id.
		validPeriod = createField(String.format("%s:",activity.getResources().getString(R.string.menu_label_241)), "coupon_price", "coupon_price", "coupon_price", "form_coupon_price", couponData.getPrice(),true,couponType1);
		fields.add(validPeriod);

		ArrayList<FormOption> valid_field = new ArrayList<FormOption>();
		FormOption validity = new FormOption();
		validity.setKey("0");
		// A stored date gets a midnight time and is formatted by Utils.formatDate; an empty one
		// stays "".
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

		// Required, so both dates must be filled in before the form saves.
		validPeriod = createField("", "valid_field", "valid_field", "valid_field", "form_validation", "", true,valid_field);
		fields.add(validPeriod);

		fields.add(createField(activity.getResources().getString(R.string.general), "", "", "label", "form_label", "",false));

		fields.add(createField(activity.getResources().getString(R.string.coupon_title), "md_head", "md_head", "text", "form_textfieldn", couponData.getTitle(), true,255));
		// 640 × 400 pixels, previewed at full width and 0.625 times as tall.
		fields.add(createField(activity.getResources().getString(R.string.coupon_image), "md_icon", "md_icon", "image", "form_image", couponData.getImage(), true,640,400,1f,0.625f));
		fields.add(createField(activity.getResources().getString(R.string.short_description), "md_desc", "md_desc", "bigtext", "form_textbigfield", couponData.getShortDescription(),true,255));

		fields.add(createField(activity.getResources().getString(R.string.content), "", "", "label", "form_label", "",false));

		fields.add(createField(activity.getResources().getString(R.string.forms_description), "md_info", "md_info", "bigtext", "form_textbigfield", couponData.getDescription(), false,4000));
		fields.add(createField(activity.getResources().getString(R.string.disclaimer), "md_info2", "md_info2", "bigtext", "form_textbigfield", couponData.getDisclaimer(), false,4000));

		ArrayList<FormOption> limitList = new ArrayList<FormOption>();
		FormOption limitField = new FormOption();
		limitField.setKey("0");
		limitField.setText(couponData.getUsageLimit());
		limitList.add(limitField);
		limitField = new FormOption();
		limitField.setKey("1");
		limitField.setText(couponData.getUserLimit());
		limitList.add(limitField);

		// The two limit values go out as md_info3 and md_info4 through buildPayload.
		limitation = createField("", "limit_field", "limit_field", "limit_field", "form_limitation", "", false,limitList);

		fields.add(limitation);
		fields.add(createField(activity.getResources().getString(R.string.terms_condition), "md_info1", "md_info1", "text", "form_textfieldn", couponData.getTerms(), false,255));

		couponid = createField("", "coupon_id", "coupon_id", "value", "", String.valueOf(couponData.getCouponId()), false);
		itemid = createField("", "item_id", "item_id", "value", "", String.valueOf(couponData.getItemId()), false);
		fields.add(couponid);
		fields.add(itemid);

		} catch (Exception ex)
		{

		}
	}

    /**
     * Loyalty form: card type, headline, card image, description, validity dates, disclaimer and
     * the loyalty id as a hidden value.
     */
    private static void addCardFields(Loyalty loyalty, Context context) {

        fields.clear();
        try {
            ArrayList<FormOption> options = new ArrayList<>();
            FormOption opt = new FormOption();
            // Three program types, with ids "plus", "discount" and "gift".
            opt.setId("plus");opt.setText("10 + 1");options.add(opt);
            opt = new FormOption();
            opt.setId("discount");opt.setText("10 + %");options.add(opt);
            opt = new FormOption();
            opt.setId("gift");opt.setText(String.format("10 + %s", context.getResources().getString(R.string.gift)));options.add(opt);

            fields.add(createField(context.getResources().getString(R.string.card_type), "md_program_type", "md_program_type", "combo", "form_combobox", loyalty.getProgramType(), false, options));
            fields.add(createField(context.getResources().getString(R.string.headline), "md_head", "md_head", "text", "form_textfieldn", loyalty.getHeadline(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.card_image), "md_pic", "md_pic", "image", "form_image", loyalty.getImage(), true, 640, 400, 1f, .625f));
            fields.add(createField(context.getResources().getString(R.string.forms_description), "md_desc", "md_desc", "bigtext", "form_textbigfield", loyalty.getDescription(), true, 255));
            ArrayList<FormOption> optionsValidFrom = new ArrayList<>();
            FormOption fromOptionYear1 = new FormOption();
            fromOptionYear1.setId("0");fromOptionYear1.setText(loyalty.getValidFrom().isEmpty() ? "" : Utils.formatDate(String.format("%s 00:00:00", loyalty.getValidFrom())));optionsValidFrom.add(fromOptionYear1);
            FormOption toOptionYear1 = new FormOption();
            toOptionYear1.setId("1");toOptionYear1.setText(loyalty.getValidTo().isEmpty() ? "" : Utils.formatDate(String.format("%s 00:00:00", loyalty.getValidTo())));optionsValidFrom.add(toOptionYear1);
            FormOption fromOptionYear2 = new FormOption();
            // The third validity option is always "0" here.
            fromOptionYear2.setId("2");fromOptionYear2.setText("0");optionsValidFrom.add(fromOptionYear2);
            fields.add(createField("", "valid_field", "valid_field", "valid_field", "form_validation", "", false, optionsValidFrom));
            fields.add(createField(context.getResources().getString(R.string.disclaimer), "md_disclaimer", "md_disclaimer", "bigtext", "form_textbigfield", loyalty.getDisclaimer(), false, 4000));
            fields.add(createField("", "loyalty_id", "loyalty_id", "value", "", String.valueOf(loyalty.getId()), false));
        }catch (Exception e) {  }
    }

    /**
     * Module card form whose fields depend on the module id: 3 gets a title and a required image;
     * 4 gets a title and, only when content is "0", an optional image; 24 gets a title, a subtitle
     * only when content is "1", and an image; any other id gets a title, a subtitle and a 200 ×
     * 200 image. Five hidden values follow in every case.
     */
    private static void addModuleFields(Element module, Context context) {

        fields.clear();
        //mode_id, row_id,level_no, md_parent, md_content

        if(module.getModuleId() == 3) {
            fields.add(createField(context.getResources().getString(R.string.title), "md_head", "md_head", "text", "form_textfieldn", module.getHead(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.card_image), "md_icon", "md_icon", "image", "form_image", module.getIcon(), true, 580, 320, 1f, .55f));
        } else if(module.getModuleId() == 4) {
            fields.add(createField(context.getResources().getString(R.string.title), "md_head", "md_head", "text", "form_textfieldn", module.getHead(), true, 50));
            if(module.getContent().equals("0"))fields.add(createField(context.getResources().getString(R.string.card_image), "md_icon", "md_icon", "image", "form_image", module.getIcon(), false, 580, 320, 1f, .55f));
        } else if(module.getModuleId() == 24) {
            fields.add(createField(context.getResources().getString(R.string.title), "md_head", "md_head", "text", "form_textfieldn", module.getHead(), true, 50));
            if(module.getContent().equals("1"))fields.add(createField(context.getResources().getString(R.string.subtitle), "md_desc", "md_desc", "text", "form_textfieldn", module.getDesc(), false, 50));
            fields.add(createField(context.getResources().getString(R.string.card_image), "md_icon", "md_icon", "image", "form_image", module.getIcon(), false, 580, 320, 1f, .55f));
        } else {
            fields.add(createField(context.getResources().getString(R.string.title), "md_head", "md_head", "text", "form_textfieldn", module.getHead(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.subtitle), "md_desc", "md_desc", "text", "form_textfieldn", module.getDesc(), false, 50));
            fields.add(createField(context.getResources().getString(R.string.card_image), "md_icon", "md_icon", "image", "form_image", module.getIcon(), false, 200, 200, .5f, 1f));
        }

        // These values are sent through buildPayload's "value" case in every variant.
        fields.add(createField("", "md_mod_id", "md_mod_id", "value", "", String.valueOf(module.getModuleId()), false));
        fields.add(createField("", "md_row_id", "md_row_id", "value", "", String.valueOf(module.getRowId()), false));
        fields.add(createField("", "md_level_no", "md_level_no", "value", "", String.valueOf(module.getLevelNo()), false));
        fields.add(createField("", "md_parent", "md_parent", "value", "", String.valueOf(module.getParent()), false));
        fields.add(createField("", "md_content", "md_content", "value", "", String.valueOf(module.getContent()), false));

    }

    /**
     * Video element form: a link, a read-only preview only for saved rows (row id not 0), and
     * hidden values that include the picture.
     */
    private static void addPreviewFields(Element module, Context context) {

        fields.clear();
        //mode_id, row_id,level_no, md_parent, md_content

        JSONObject json = module.getPictures(); String pic = "";
        // A missing picture leaves pic as "".
        try { pic = json.getString("1");} catch (Exception e) {  e.printStackTrace(); }

        fields.add(createField(context.getResources().getString(R.string.forms_link), "md_info", "md_info", "text", "form_textfieldn", module.getInfo(), true, 255, 16));
        if(module.getRowId() != 0)fields.add(createField(context.getResources().getString(R.string.preview_thumb), "md_pic", "md_pic", "image_readonly", "form_image", pic, false, 580, 320, 1f, .55f));


        fields.add(createField("", "md_mod_id", "md_mod_id", "value", "", String.valueOf(module.getModuleId()), false));
        fields.add(createField("", "md_row_id", "md_row_id", "value", "", String.valueOf(module.getRowId()), false));
        fields.add(createField("", "md_level_no", "md_level_no", "value", "", String.valueOf(module.getLevelNo()), false));
        fields.add(createField("", "md_parent", "md_parent", "value", "", String.valueOf(module.getParent()), false));
        fields.add(createField("", "md_content", "md_content", "value", "", String.valueOf(module.getContent()), false));
        fields.add(createField("", "md_element", "md_element", "value", "", String.valueOf(module.getElement()), false));
        // buildPayload has no case for the read-only image, so the picture reaches the payload
        // through this hidden value.
        fields.add(createField("", "md_pic", "md_pic", "value", "", pic, false));
    }

    /**
     * Header structure form: title, logo and the structure id as a hidden value.
     */
    private static void addBusinessHeaderFields(Business business, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.title), "biz_mod_mobile_name", "biz_mod_mobile_name", "text", "form_textfieldn", business.getMobileName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.forms_app_logo), "biz_logo", "biz_logo", "image", "form_image", business.getLogo(), true, 500, 250, 1f, .5f));
            // Each structure form carries its structure id as a hidden value.
            fields.add(createField("", "biz_mod_struct", "biz_mod_struct", "value", "", String.valueOf(business.getStruct()), false));
        } catch (Exception e) { }
    }

    /**
     * Booking structure form: title, logo, a default employee combo and a default service combo,
     * each starting with a blank option.
     */
    private static void addBusinessStaffFields(Business business, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.general), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.title), "biz_mod_mobile_name", "biz_mod_mobile_name", "text", "form_textfieldn", business.getMobileName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.forms_app_logo), "biz_logo", "biz_logo", "image", "form_image", business.getLogo(), true, 500, 250, 1f, .5f));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "label", "form_label", "", false));

            ArrayList<FormOption> epmloyees = new ArrayList<>();
            ArrayList<FormOption> services = new ArrayList<>();
            FormOption option = new FormOption();
            // The blank first employee keeps nothing preselected when no default matches.
            option.setId("");option.setText("");option.setDetail("");epmloyees.add(option);
            for(Employee employee : business.getEmployees()) {
                FormOption opt = new FormOption();
                opt.setId(employee.getId());opt.setText(employee.getName());opt.setDetail(employee.getDetail());epmloyees.add(opt);
            }
            // The tag "employees" lets a change on this combo reload the service combo through
            // request 309.
            fields.add(createField(context.getResources().getString(R.string.assign_employee), "employees", "default_employee", "combo", "form_combobox", String.valueOf(business.getDefaultEmployee()), true, epmloyees));

            option = new FormOption();
            option.setId("");option.setText("");option.setDetail("");services.add(option);
            for(Service service : business.getServices()) {
                FormOption opt = new FormOption();
                opt.setId(String.valueOf(service.getId()));opt.setText(service.getName());services.add(opt);
            }
            // The tag "default_service" makes bindCombo keep this row for that reload.
            fields.add(createField(context.getResources().getString(R.string.assign_service), "default_service", "default_service", "combo", "form_combobox", String.valueOf(business.getDefaultService()), true, services));

            fields.add(createField("", "biz_mod_struct", "biz_mod_struct", "value", "", String.valueOf(business.getStruct()), false));
        } catch (Exception e) { }
    }

    /**
     * Buttons structure form: title, logo and one placeholder row for the large button.
     */
    private static void addBusinessButtonFields(Business business, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.general), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.title), "biz_mod_mobile_name", "biz_mod_mobile_name", "text", "form_textfieldn", business.getMobileName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.forms_app_logo), "biz_logo", "biz_logo", "image", "form_image", business.getLogo(), true, 500, 250, 1f, .5f));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "label", "form_label", "", false));
            // The XLbutton row only gets a tag, set by bindPlaceholder.
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "XLbutton", "admin_menu_one_button", "", false));
            fields.add(createField("", "biz_mod_struct", "biz_mod_struct", "value", "", String.valueOf(business.getStruct()), false));
        } catch (Exception e) { }
    }

    /**
     * Size structure form: a large button placeholder and four small button rows whose values L,
     * M, S and XS name their tags.
     */
    private static void addBusinessSizeFields(Business business, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.general), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.title), "biz_mod_mobile_name", "biz_mod_mobile_name", "text", "form_textfieldn", business.getMobileName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "XLbutton", "admin_menu_one_button", "", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "smallButton", "admin_menu_small_button", "L", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "smallButton", "admin_menu_small_button", "M", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "smallButton", "admin_menu_small_button", "S", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "smallButton", "admin_menu_small_button", "XS", false));
            fields.add(createField("", "biz_mod_struct", "biz_mod_struct", "value", "", String.valueOf(business.getStruct()), false));
        } catch (Exception e) { }
    }

    /**
     * Page form: name, mobile name, icon, the module id and whether the icon is a default one.
     */
    private static void addPageFields(Module page, Context context) {
        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.page_name), "mod_name", "mod_name", "text", "form_textfieldn", page.getName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.mobile_page_name), "mod_mobile_name", "mod_mobile_name", "text", "form_textfieldn", page.getMobileName(), true, 15));
            // A square 290 × 290 icon.
            fields.add(createField(context.getResources().getString(R.string.page_icon), "mod_icon", "mod_icon", "image", "form_image", page.getIcon(), true, 290,290,1f,1f));
            fields.add(createField("", "mod_id", "mod_id", "value", "", String.valueOf(page.getModuleId()), false));
            // "1" when the icon path contains "mod", "0" otherwise.
            fields.add(createField("", "default_image", "default_image", "value", "", page.getIcon().contains("mod") ? "1" : "0", false));
        } catch (Exception e) { }
    }

    /**
     * Paragraph element form: a label and a required description shown inline.
     */
    private static void addParagraphFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_paragraph), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false));
            // No char count is given, so none is passed on.
            fields.add(createField(context.getResources().getString(R.string.forms_description), "md_info", "md_info", "bigtext", "form_textbigfieldinline", element.getInfo(), true));
        } catch (Exception e) { }
    }

    /**
     * Large text element form: required text and optional marked text.
     */
    private static void addLargeTextFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_large_text), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_text), "md_info", "md_info", "bigtext", "form_textbigfieldinline", element.getInfo(), true));
            fields.add(createField(context.getResources().getString(R.string.forms_marked_text), "md_desc", "md_desc", "bigtext", "form_textbigfieldinline", element.getDesc(), false, 255));
        } catch (Exception e) { }
    }

    /**
     * Quote element form: the quote, a name and a position.
     */
    private static void addQuoteFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_quote), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_quote), "md_info", "md_info", "bigtext", "form_textbigfieldinline", element.getInfo(), true));
            fields.add(createField(context.getResources().getString(R.string.menu_label_19), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 255));
            fields.add(createField(context.getResources().getString(R.string.forms_position), "md_head", "md_head", "text", "form_textfieldn", element.getHead(), false, 255));
        } catch (Exception e) { }
    }

    /**
     * Phone element form: a label and a required phone number.
     */
    private static void addPhoneFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.menu_label_245), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            // The phone input type goes in the lines slot; buildPayload checks phone format only
            // on fields whose input type is TYPE_CLASS_PHONE.
            fields.add(createField(context.getResources().getString(R.string.phone_number), "md_info", "md_info", "text", "form_textfieldn", element.getInfo(), true, 15, InputType.TYPE_CLASS_PHONE));
        } catch (Exception e) { }
    }

    /**
     * Link element form: a label and a required link.
     */
    private static void addLinkFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_link), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            // The URI input type in the lines slot is what selects buildPayload's URL format
            // check.
            fields.add(createField(context.getResources().getString(R.string.forms_link), "md_info", "md_info", "text", "form_textfieldn", element.getInfo(), true, 255, InputType.TYPE_TEXT_VARIATION_URI));
        } catch (Exception e) { }
    }

    /**
     * Audio element form: a label and a required link.
     */
    private static void addAudioFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_audio), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            fields.add(createField(context.getResources().getString(R.string.forms_link), "md_info", "md_info", "text", "form_textfieldn", element.getInfo(), true, 255, InputType.TYPE_TEXT_VARIATION_URI));
        } catch (Exception e) { }
    }

    /**
     * Image element form: a heading and one required image taken from the pictures entry "1".
     */
    private static void addImageFields(Element element, Context context) {
        fields.clear();
        try {
            JSONObject json = element.getPictures();

            fields.add(createField(context.getResources().getString(R.string.descr_image), "", "", "label", "form_label", "", false));
            // 580 × 320 pixels, previewed at full width and 0.55 times as tall.
            fields.add(createField(context.getResources().getString(R.string.forms_image), "md_pic", "md_pic", "image", "form_image", json.getString("1"), true, 580,320,1f,.55f));
        } catch (Exception e) { }
    }

    /**
     * Video element form: a label and a required link.
     */
    private static void addVideoFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_video), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            fields.add(createField(context.getResources().getString(R.string.forms_link), "md_info", "md_info", "text", "form_textfieldn", element.getInfo(), true, 255, InputType.TYPE_TEXT_VARIATION_URI));
        } catch (Exception e) { }
    }

    /**
     * PDF element form: a required label and a required file, whose shown name comes from the
     * element's description and whose value is the pictures entry "1".
     */
    private static void addPdfFields(Element element, Context context) {

        fields.clear();
        try {
            JSONObject json = element.getPictures();

            fields.add(createField(context.getResources().getString(R.string.element_pdf), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_head", "md_head", "text", "form_textfieldn", element.getHead(), true, 25));
            ArrayList<FormOption> options = new ArrayList<>();
            FormOption opt = new FormOption();
            opt.setId("1");opt.setText(element.getDesc());options.add(opt);
            fields.add(createField(context.getResources().getString(R.string.form_file), "md_pdf", "md_pdf", "pdf", "form_pdf", json.getString("1"), true, options));
        } catch (Exception e) { }
    }

    /**
     * Location element form: label, country, state, city, street, number, postcode and a map row.
     */
    private static void addLocationFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_location), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            // The country row's id is md_country and its key is md_info, so its value is sent
            // under md_info.
            fields.add(createField(context.getResources().getString(R.string.label_country), "md_country", "md_info", "text", "form_textfieldn", element.getCountry(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.label_state), "md_info1", "md_info1", "text", "form_textfieldn", element.getState(), false, 50));
            fields.add(createField(context.getResources().getString(R.string.city), "md_info2", "md_info2", "text", "form_textfieldn", element.getCity(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.street), "md_info3", "md_info3", "text", "form_textfieldn", element.getStreet(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.number), "md_info4", "md_info4", "text", "form_textfieldn", element.getNumber(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.postcode), "md_info5", "md_info5", "text", "form_textfieldn", element.getPostcode(), false, 50));

            // Joins the non-empty address parts into one line for the map field
            ArrayList<String> localization = new ArrayList();
            if(!element.getCountry().equals(""))localization.add(element.getCountry());
            if(!element.getState().equals(""))localization.add(element.getState());
            if(!element.getCity().equals(""))localization.add(element.getCity());
            if(!element.getStreet().equals(""))localization.add(element.getStreet());
            if(!element.getNumber().equals(""))localization.add(element.getNumber());
            if(!element.getPostcode().equals(""))localization.add(element.getPostcode());

            String location = TextUtils.join(", ", localization);

            // The map row is labelled with the element's description and geocodes the joined
            // address.
            fields.add(createField(element.getDesc(), "", "", "map", "form_map", location, false));
        } catch (Exception e) { }
    }

	/**
	 * Slider form: ten image rows, the first two required; image N is read from data key N+1, so
	 * md_pic1 comes from "2" and md_pic10 from "11".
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

			// From the third image on, the fields are optional.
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
	 * Builds a chooser that lists each camera app, with the capture URI as output when there is
	 * one, and each gallery app. The documents UI, when present, becomes the main choice,
	 * otherwise the last intent does, and the rest go in as initial intents.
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
		// Gallery intents ask for openable images.
		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
		galleryIntent.setType("image/*");
		List<ResolveInfo> listGallery = pm.queryIntentActivities(galleryIntent, 0);
		for (ResolveInfo res : listGallery) {
			Intent intent = new Intent(galleryIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(res.activityInfo.packageName);
			intents.add(intent);
		}

		// Needs at least one camera or gallery activity; with none, get(-1) throws.
		Intent mainIntent = intents.get(intents.size() - 1);
		for (Intent i : intents) {
			if (i.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
				mainIntent = i;
				break;
			}
		}
		// The main intent is removed from the list so it is not offered twice.
		intents.remove(mainIntent);
		// The chooser title is a fixed English string.
		Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
		// The remaining intents are passed as initial intents.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
		return chooserIntent;
	}

	/**
	 * Returns a file URI for pickImageResult.png in the external cache, or null when there is no
	 * external cache, in which case the camera intents get no output extra.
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
		// Copies values from the shared fields, as buildPayload last wrote them, into the business
		// for the named form; an unknown name changes nothing.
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

			// The settings form copies only country and state.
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

			case "moduleDetails":
				// the session's module of the form's id takes the names saved (a new icon is the server's upload)
				JSONObject module = null;
				// When several modules share the id, the last match is kept; with no match,
				// nothing is changed.
				for (int i = 0; i < business.getModules().length(); i++)
					for (FormField field : fields)
						if (field.getName().equals("mod_id") && business.getModules().optJSONObject(i).optString("mod_id").equals(field.getValue()))
							module = business.getModules().optJSONObject(i);
				// Only fields whose names start with mod_ are copied, and they are put into the
				// JSON object held in the business's modules array, so the change shows wherever
				// that array is used.
				for (FormField field : fields)
					try {
						if (module != null && field.getName().startsWith("mod_") && !field.getValue().startsWith("iVBORw0KGgo")) module.put(field.getName(), field.getValue());
					} catch (JSONException e) {e.printStackTrace();}
				break;
		}
	}

	/**
	 * Sub-categories from the local table, ordered by English name; an empty or missing result
	 * gives an empty list.
	 */
	public static ArrayList<FormOption> loadSubCategories(){
		DatabaseHelper dbh = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor cursor = dbh.rawQuery("SELECT sub_sub_id,sub_name_eng FROM tbl_sub_categories order by sub_name_eng");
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
		if (cursor != null) cursor.close();
		return array;
	}

	/**
	 * Builds options from ts_id and ts_name; an entry missing either key is skipped while the
	 * others are still read.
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
	 * True when the local admin table has any row for the business. sqlEscapeString quotes the id,
	 * so ba_biz_id is compared with a quoted literal; the cursor and helper are closed on both
	 * paths.
	 */
	public static boolean isBizAdmin(String bizId){
		DatabaseHelper dbh = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor cursor = dbh.rawQuery(String.format("SELECT * FROM tbl_Biz_Admin where ba_biz_id=%s",
				DatabaseUtils.sqlEscapeString(bizId)));
		if(cursor.getCount() > 0){
			cursor.close();
			dbh.close();
			return true;
		}

		cursor.close();
		dbh.close();
		return false;
	}

	/**
	 * Called by the picker that bindDateField or bindDateField2 opened; the date goes into
	 * statusText.
	 */
	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear,
				  int dayOfMonth) {
		updateDateText(dialog,year,monthOfYear,dayOfMonth);
	}

	/**
	 * Writes the date with a two-digit day and month. The picker's month counts from 0, so month 2
	 * and day 7 become "03/07/<year>" when dateFormatMode is "1" and "07/03/<year>" otherwise.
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
	 * Hides every row queued in fieldNames during binding, so it must run after all rows are bound
	 * and attached to formContainer.
	 */
	public static void hideFormFields(){
		for(String name:fieldNames){
			View container=((ViewGroup)formContainer).findViewWithTag(String.format("v_%s",name));
			if(container!=null)
				container.setVisibility(View.GONE);

			// For discount_type only the row is hidden; its inner radio group, tagged with the
			// same name, keeps its visibility.
			if(!name.equals("discount_type")){
				View view=((ViewGroup)formContainer).findViewWithTag(String.format("%s",name));
				if(view!=null)
					view.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Reruns the discount sync after the price changes. It stores the price (empty as "0") in the
	 * md_original_price preference, copies it into the final-price box while the discount switch
	 * is off, and while the switch is on recomputes from whichever radio is checked.
	 */
	public void refreshDiscountFields(){
		String price;
		// The price box is found by its tag md_original_price in formContainer.
		View view=((ViewGroup)formContainer).findViewWithTag("md_original_price");
		if(((EditText)view).getText().toString().isEmpty())
			price="0";
		else
			price=((EditText)view).getText().toString();

		Utils.putPref("md_original_price",price,PaptapApplication.getAppContext());

		// Found by id in formContainer, so the first discount panel in the form is used.
		EditText e1=(EditText)(((ViewGroup)formContainer).findViewById(R.id.
				textDiscount));
		EditText e2=(EditText)((ViewGroup)formContainer).findViewById(R.id.textAdjust);
		// The discount switch is found by the tag md_has_discount.
		SwitchCompat sw=((SwitchCompat)
				((ViewGroup)formContainer).findViewWithTag("md_has_discount"));

		// With no discount, the final price equals the typed price.
		if(!sw.isChecked())
			e2.setText(price);

		if(view!=null && sw.isChecked()){
			RadioGroup group=((RadioGroup)((ViewGroup)formContainer).
					findViewWithTag("discount_type"));
			// With percent checked the final price is recomputed from the percent; otherwise the
			// percent is recomputed from the final price.
			if(((RadioButton)group.getChildAt(0)).isChecked())
				syncDiscountFields(e1,e2,"percent");
			else
				syncDiscountFields(e1,e2,"amount");

		}
	}

	/**
	 * Compares the module id with the number's text, so id 7 matches only "7"; a null list or no
	 * match gives null.
	 */
	public static Module findModuleById(ArrayList<Module>list,int id){
		if(list!=null){
			for(Module mod:list){
				if(mod.getModuleId().equals(String.valueOf(id)))
					return mod;
			}
		}

		return null;
	}

	/**
	 * Asks the server for the business's structures with request 307; the reply reaches the
	 * FormCallback through getJSON. When offline, only a toast is shown.
	 */
	public void fetchStructures() {
		String url="";
		if(Utils.isOnline(PaptapApplication.getAppContext())) {

			((MyApp)activity).showProgressDialog("");
			url=String.format("%s/api/app_admin.php?action=%s&bizid=%s",
					Utils.getPref("paptapUrl", PaptapApplication.getAppContext()), "getStructures",
					business.getBizId());
			new devTools.JsonTask(307,this,activity).execute(new String[]{url,null});
		} else
			Utils.showToast(activity,(ViewGroup)activity.findViewById(R.id.custom_toast_layout_id)
					,activity.getResources().getString(R.string.no_internet),"error");
	}

	/**
	 * Builds menu items from the array. The try wraps the whole loop, so the first bad entry ends
	 * parsing and the list keeps the items before it.
	 */
	public ArrayList<MenuItem2> parseMenus(JSONArray ja){
		ArrayList<MenuItem2>list=new ArrayList<MenuItem2>();
		try {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject obj = ja.getJSONObject(i);
				MenuItem2 item=new MenuItem2();
				item.setId(obj.getInt("menu_id"));
				item.setName(obj.getString("menu_name"));
				// Only "1" means selected or enabled; anything else gives false.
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
	 * Asks the server for the home layout with request 308, in the same way as fetchStructures.
	 */
	public void fetchHomeLayout(){
		String url="";
		if(Utils.isOnline(PaptapApplication.getAppContext())) {

			((MyApp)activity).showProgressDialog("");
			url=String.format("%s/api/app_admin.php?action=%s&bizid=%s",
					Utils.getPref("paptapUrl", PaptapApplication.getAppContext()), "getHomeLayout",
					business.getBizId());
			new devTools.JsonTask(308,this,activity).execute(new String[]{url,null});
		} else
			Utils.showToast(activity,(ViewGroup)activity.findViewById(R.id.custom_toast_layout_id)
					,activity.getResources().getString(R.string.no_internet),"error");
	}

	/**
	 * Fills a Business from one menu object; a missing key stops parsing there, and the returned
	 * object keeps what was set before it.
	 */
	public Business parseMenuItem(JSONObject obj){
		Business mb=new Business();
		JSONArray ja;
		try {
			mb.setMenuId(obj.getInt("menu_id"));
			mb.setMenuTitle(obj.getString("menu_title"));
			mb.setLogo(obj.getString("logo_url"));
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
			mb.setModules(ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mb;
	}

	/**
	 * Returns the first item whose id equals the given id, or null when none does.
	 */
	public TitledItem findMatchingItem(ArrayList<TitledItem>list,String id){
		for(TitledItem item:list){
			if(item.getId().equals(id))
				return item;
		}

		return null;
	}

	/**
	 * Sends the visibility and module id as given in the URL, with request 310.
	 */
	public void updateModuleVisibility(String moduleId,String visible){
		String url="";
		if(Utils.isOnline(PaptapApplication.getAppContext())) {

			((MyApp)activity).showProgressDialog("");
			url=String.format("%s/api/app_admin.php?action=%s&bizid=%s&visible=%s&mod_id=%s",
					Utils.getPref("paptapUrl", PaptapApplication.getAppContext()), "setModuleVisibility",
					business.getBizId(), visible,moduleId);
			new devTools.JsonTask(310,this,activity).execute(new String[]{url,null});
		} else
			Utils.showToast(activity,(ViewGroup)activity.findViewById(R.id.custom_toast_layout_id)
					,activity.getResources().getString(R.string.no_internet),"error");
	}

	/**
	 * Posts the modules in list order under modules_array with request 311. The array goes in as a
	 * string, the object is encoded with AnimationConfig.encodePayload and passed as the third
	 * execute argument, and if encoding fails that argument stays "". It uses the application
	 * context and shows no progress dialog.
	 */
	public void saveModulesOrder(ArrayList<Module> modules){
		JSONArray jsonArray=new JSONArray();
		for(Module module:modules)
			jsonArray.put(moduleToJson(module));

		JSONObject jsonObj=new JSONObject();
		String postData="";
		try {
			jsonObj.put("modules_array", jsonArray.toString());
			postData = AnimationConfig.encodePayload(jsonObj, true);
		}catch(Exception ex){}

		new devTools.JsonTask(311,this,PaptapApplication.getAppContext()).
				execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s",
						Utils.getPref("paptapUrl", PaptapApplication.getAppContext()),"setModulesOrder",
						business.getBizId()),null,postData});
	}

	/**
	 * Five keys per module; a put that fails leaves the remaining keys out.
	 */
	private JSONObject moduleToJson(Module module){
		JSONObject json=new JSONObject();
		try {
			json.put("mod_id", module.getModuleId());
			json.put("mod_name",module.getName());
			json.put("mod_mobile_name", module.getMobileName());
			json.put("default_image",module.getDefaultImage());
			json.put("mod_icon",module.getIcon());
		}catch (Exception ex){ex.printStackTrace();}
		return json;
	}

	/**
	 * Passes every reply to the callback first; request 309 then also hides the progress dialog
	 * and refills the service combo.
	 */
	@Override
	public void getJSON(int requestCode, String output) {
		if(callback!=null)
			callback.onResult(requestCode,output);
		if(requestCode==309){
			((MyApp)activity).hideProgressDialog();
			JSONArray ja;
			try {
				// The reply must be a JSON array of objects with bmt_id and bmt_name.
				ja = new JSONArray(output);
				ArrayList<FormOption> list = new ArrayList<>();
				// A blank first option keeps any service from being preselected.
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
				// defaultServiceView must hold the service row that bindCombo kept, and the new
				// adapter starts at position 0. If parsing fails, the old list stays and the
				// dialog is already hidden.
				Spinner spinner=(Spinner)((View)defaultServiceView).findViewById(R.id.spinnerBox);
				spinner.setAdapter(new CategorySpinnerAdapter(activity,list,0));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
