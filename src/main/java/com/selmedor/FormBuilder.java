package com.selmedor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.adapters.CategorySpinnerAdapter;
import com.lormeDex.MyApp;
import com.data.model.Theme;
import com.data.model.FormOption;
import com.data.model.FormField;
import com.data.model.PricingPlan;
import com.data.model.Invoice;
import com.data.model.BusinessInfo;
import com.global.PaptapApplication;
import com.paptap.R;
import devTools.JsonTask;
import devTools.Utils;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Binds form field values to their views and parses business, plan, invoice and theme data.
public class FormBuilder implements com.fourmob.datetimepicker.date.b_2.b_3, JsonTask.JsonCallback {

    /*****************************/
    /*****___CONSTANTS___*********/
    /*****************************/
    public final String title = "datepicker";

    private FormCallback callback;
    /**
     * Starts true so the selection event fired during binding is skipped.
     */
    private boolean dirty = true;
    public TextView statusText = null;

    public Activity activity;

    /*****************************/
    /*****___ATTRIBUTES___********/
    /*****************************/
    private BusinessInfo business;
    
    /**
     * These statics are shared by every builder and every form. A value set while binding one form
     * stays visible to the next.
     */
    public static Bundle savedState;
    public static Object formContainer;
    public static com.google.android.gms.maps.c_2 map;
    public static int mode;
    public static ArrayList<FormField> fields = new ArrayList<>();
    public static ArrayList<String> fieldNames = new ArrayList<>();
    public static Object defaultServiceView;
    public static Object pendingValue;

    /**
     * Only the value "1" makes the state combo visible when it is bound.
     */
    private static String defaultFlag = "0";

    /*****************************/
    /*****___UTILITY___**********/
    /*****************************/
    public static com.google.android.gms.maps.model.c_2 mapMarker;
    public static View currentView;
    private static String currentAction;

    /*****************************/
    /*****___METHODS___**********/
    /*****************************/

    public FormBuilder() {}

    public FormBuilder(Activity activity, BusinessInfo business, FormCallback cb) {
        callback = cb;
        this.activity = activity;
        this.business = business;
    }

    /**
     * Receives a result code together with its payload.
     */
    public interface FormCallback {
        void onResult(int code, Object data);
    }

    public static BusinessInfo parseBusiness(BusinessInfo business, JSONObject json) {
        // Keys read with getString/getJSONArray are required. The first missing one throws, and
        // the remaining setters are skipped. Setters already applied stay applied, and the object
        // is returned anyway. Only the has()-guarded keys are optional.
        try {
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
            if (json.has("biz_status"))
                business.setStatus(Utils.sanitize(json.getString("biz_status")));
            if (json.has("biz_trial_days"))
                business.setTrialDays(Utils.sanitize(json.getString("biz_trial_days")));
            // Read as an int, so a non-numeric value also ends parsing at this point.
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
     * With isAnnual true, only plans whose is_annual is exactly "1" are kept. With false, every
     * plan is kept, annual or not. A malformed entry is skipped and the rest still parse.
     */
    public static ArrayList<PricingPlan> parsePlans(JSONArray json, boolean isAnnual) {
        ArrayList<PricingPlan> plans = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonPlan = json.getJSONObject(i);

                PricingPlan plan = new PricingPlan();
                plan.setPlanId(jsonPlan.getString("plan_id"));
                plan.setPlanGroup(jsonPlan.getString("plan_group"));
                plan.setPlanName(jsonPlan.getString("plan_name"));
                plan.setPlanPrice(jsonPlan.getString("plan_price"));
                plan.setPlanColor(jsonPlan.getString("plan_color"));
                // Only the string "1" counts as true. "true", "yes" or 1.0 all give false.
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

    public static ArrayList<Invoice> parseInvoices(JSONArray json) {
        ArrayList<Invoice> invoices = new ArrayList<>();

        // A bad invoice entry is skipped, and the rest are still returned.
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

    public static ArrayList<Theme> parseThemes(JSONArray json) {
        ArrayList<Theme> themes = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonTheme = json.getJSONObject(i);
                ArrayList<String> previewImages = new ArrayList<>();

                JSONArray jsonPreviews = jsonTheme.getJSONArray("preview_images");
                for (int j = 0; j < jsonPreviews.length(); j++) {
                    previewImages.add(jsonPreviews.getString(j));
                }

                Theme theme = new Theme();
                theme.setThemeId(jsonTheme.getString("theme_id"));
                theme.setThemeName(jsonTheme.getString("theme_name"));
                theme.setPreviewImages(previewImages);

                // Themes with fewer than three preview images are dropped. Any error in an entry
                // skips just that entry.
                if (previewImages.size() >= 3) themes.add(theme);
            } catch (Exception e) {e.printStackTrace();}
        }

        return themes;
    }

    /**
     * A fresh builder with no callback or business is made for each field. If binding throws, the
     * passed view is returned unchanged. An unknown type returns null.
     */
    public static View createFieldView(View view, FormField field, Activity act) {
        try {
            FormBuilder builder = new FormBuilder();
            builder.activity = act;
            view = builder.bindFieldByType(field.getType(), view, field);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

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
            // Unknown field types produce null rather than a view.
            default: return null;
        }
    }

    public View bindLabel(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getKey()));
        TextView lbl = (TextView) view.findViewById(R.id.fldLabel);
        lbl.setText(field.getLabel());

        // A non-empty value is a top margin in dp. For example, "12" gives a margin of
        // Utils.dpToPx(12) pixels. A non-numeric value throws NumberFormatException. An empty
        // value keeps the layout's margins.
        if(!field.getValue().equals("")) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, Utils.dpToPx(Integer.parseInt(field.getValue()) ),0, 0);
            lbl.setLayoutParams(params);
        }

        return view;
    }

    public View bindText(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getKey()));

        if (field.isRequired()) view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        TextView txtLabel = (TextView) view.findViewById(R.id.textLabel);
        txtLabel.setText(field.getLabel());
        txtLabel.setTag(field);

        final EditText text = (EditText) view.findViewById(R.id.textBox);

        // TYPE_NULL means the layout's own input type is kept.
        if (field.getInputType() != InputType.TYPE_NULL) text.setInputType(field.getInputType());

        text.setTag(field.getKey());
        text.setText(field.getValue());

        // A max length of zero or less leaves input unlimited. setFilters replaces any filters set
        // in the layout.
        if (field.getMaxLength() > 0)
            text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(field.getMaxLength()) });

        final LinearLayout border = ((LinearLayout) view.findViewById(R.id.border));

        // Highlights the field's border while it has focus
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused) {

                    // preselect border text field blue to catch user's attention
                    border.setBackgroundResource(R.drawable.rounded_blue_background); // load blue background
                    GradientDrawable border2 = (GradientDrawable) ((LayerDrawable) border.getBackground()).findDrawableByLayerId(R.id.itemBorder); // set item border
                    // The stroke is 4 px in the configured manager colour. The layer list from
                    // rounded_blue_background must contain an itemBorder layer that is a
                    // GradientDrawable.
                    border2.setStroke(4, Color.parseColor(Utils.getConfig("appManagerColor"))); // set the manager color as border-color
                } else {

                    boolean hasData = false;

                    // A border tagged "1" keeps its highlighted look after focus leaves. Otherwise
                    // the tag is reset to "0" and the border turns gray.
                    if (border.getTag() != null && border.getTag().equals("1"))
                        hasData = true;

                    // unless the border is flagged, show the text field in gray when focus is lost
                    if (!hasData) {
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

                // Only the first option's action is read, and only "setOriginalPriceSession" does
                // anything. Any other action name is ignored. It runs on every keystroke.
                if(crrntField.getOptions() != null && crrntField.getOptions().size() > 0) {
                    FormOption crrntOption = crrntField.getOptions().get(0);

                    if (!crrntOption.getAction().isEmpty()) {
                        try {

                            String methodName = crrntOption.getAction();
                            switch (methodName) {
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
     * The read-only variant takes a plain TextView. It has no length filter, focus styling or
     * change listener.
     */
    public View bindTextBox(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getKey()));

        if (field.isRequired()) view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        TextView txtLabel = (TextView) view.findViewById(R.id.textLabel);
        txtLabel.setText(field.getLabel());

        TextView text = (TextView) view.findViewById(R.id.textBox);

        text.setTag(field.getKey());
        text.setText(field.getValue());
        return view;
    }

    public View bindBigText(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getKey()));

        if (field.isRequired()) view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        TextView txtLabel = (TextView) view.findViewById(R.id.textLabel);
        txtLabel.setText(field.getLabel());

        EditText text = (EditText) view.findViewById(R.id.textBox);

        text.setTag(field.getKey());
        text.setText(field.getValue());

        if (field.getMaxLength() > 0) {
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.getMaxLength())});
        }

        ImageView editBigTextBtn = (ImageView) view.findViewById(R.id.editBigTextImg);
        // The click listener reads these by position. The EditText is at 0 and the FormField at 1.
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
                // The popup is inflated directly into popupData, attached on inflate. It edits a
                // copy of the text, and the row only changes when OK is pressed.
                LinearLayout popupData = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.admin_popup_big_text, popupContent, true);
                final EditText bigTextField = (EditText) popupData.findViewById(R.id.textBox);
                bigTextField.setText(crrntText.getText().toString());
                bigTextField.requestFocus();

                TextView txtLabel = (TextView) popupData.findViewById(R.id.textLabel);
                txtLabel.setText(crrntField.getLabel());

                ImageView okButton = (ImageView) activity.findViewById(R.id.btnOkPopUp);
                // The shared OK button gets a new listener on each open, so it writes back to the
                // row that was opened last.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        crrntText.setText(bigTextField.getText().toString());
                        ((MyApp) activity).hidePopup();
                    }
                });
            }
        });

        Utils.setTint(editBigTextBtn, ContextCompat.getColor(activity, R.color.adminBlueDark));
        return view;
    }

    public View bindCombo(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getKey()));
        Spinner spinner = (Spinner) view.findViewById(R.id.spinnerBox);

        if(field.getKey().equals("biz_addr_state_id") || field.getKey().equals("cust_state")) {

            // Kept in a static so the country combo's listener can toggle this view later. Only
            // the last bound state combo is remembered.
            pendingValue = view;
            // The state combo starts hidden unless defaultFlag is "1". The country selection then
            // decides whether it appears.
            if (defaultFlag.equals("1")) {
                view.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }
        }

        if(field.getKey().equals("default_service")) defaultServiceView = view;
        if (field.isRequired()) view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        TextView txtLabel = (TextView) view.findViewById(R.id.textLabel);
        txtLabel.setText(field.getLabel());

        spinner.setTag(field.getKey());

        final LinearLayout border = ((LinearLayout) view.findViewById(R.id.border));

        spinner.setFocusableInTouchMode(true);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // With focusableInTouchMode on, the first tap would only take focus. Clicking on
                // ACTION_UP when unfocused opens the dropdown on that same tap. Returning false
                // leaves the normal touch handling in place.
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
                    border2.setStroke(4, Color.parseColor(Utils.getConfig("appManagerColor"))); // set the manager color as border-color
                } else {

                    boolean hasData = false;

                    // Same rule as in bindText: only a border tagged "1" stays highlighted after
                    // focus leaves.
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
            // Reaches the spinner's private dropdown popup by reflection to cap its height at 800
            // px. Every failure is swallowed so the combo still works at its default height. That
            // covers a missing field, a popup that is not a ListPopupWindow (as in dialog mode),
            // or blocked access.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
            popupWindow.setHeight(400 * 2);
        } catch (NoClassDefFoundError e) {
        } catch (ClassCastException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // Tints the spinner arrow with the manager colour. The dropdown gets a spinner_background
        // tinted white.
        spinner.getBackground().setColorFilter(Color.parseColor(Utils.getConfig("appManagerColor")), PorterDuff.Mode.SRC_ATOP);
        Drawable spinnerDrawable = ContextCompat.getDrawable(PaptapApplication.getAppContext(), R.drawable.spinner_background);
        spinnerDrawable.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        spinner.setPopupBackgroundDrawable(spinnerDrawable);

        // The first option whose value equals the field's value is preselected. With no match or a
        // null value, option 0 is preselected.
        int selectedIndex = 0;
        if (field.getValue() != null) {
            for (int i = 0; i < field.getOptions().size(); i++)
                if (field.getOptions().get(i).getValue().equals(field.getValue())) {
                    selectedIndex = i;
                    break;
                }
        }

        final CategorySpinnerAdapter adapter;
        // The employees combo gets the adapter variant built with the extra true flag.
        if (field.getKey().equals("employees")) adapter = new CategorySpinnerAdapter(activity, field.getOptions(), selectedIndex, true);
        else adapter = new CategorySpinnerAdapter(activity, field.getOptions(), selectedIndex);

        spinner.setAdapter(adapter);
        spinner.setSelection(selectedIndex);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position is mirrored into the adapter, which was created knowing
                // only the initial index.
                adapter.selectedPosition = position;

                // The country combo shows or hides the state combo stored in pendingValue. Option
                // value "1" shows it, and any other value hides it. This runs even on the skipped
                // first event, so the initial country decides the state combo's visibility. The
                // state combo must have been bound before then.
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

                if(!dirty) {
                    if(parent.getTag().equals("employees")) {
                        if(Utils.isNetworkAvailable(PaptapApplication.getAppContext())) {
                            ((MyApp) activity).showProgressDialog("");
                            // Request code 309 identifies this reply in the JsonCallback. The URL
                            // asks for getEmployeeServices with the session's biz id and the
                            // chosen option's value as employeeid.
                            new JsonTask(309, FormBuilder.this, activity).execute(
                                    String.format("%s/api/app_admin.php?action=%s&bizid=%s&employeeid=%s",
                                            Utils.getConfig("paptapUrl", PaptapApplication.getAppContext()),
                                            "getEmployeeServices",
                                            ((MyApp) activity).session.getBizId(),
                                            ((FormOption)(parent.getItemAtPosition(position))).getValue()),
                                    null);
                        } else {
                            // Without a network, only a toast is shown. The spinner keeps the new
                            // selection anyway.
                            Utils.showToast(activity,
                                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                                    activity.getResources().getString(R.string.no_internet),
                                    "error");
                        }
                    }
                } else {
                    // Only the first selection event is skipped. setAdapter/setSelection fire it
                    // during binding, so loading the form does not request employee services. Each
                    // later pick by the user does. The flag belongs to this builder, and
                    // createFieldView makes one builder per field.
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

}
