package com.selmedor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.app.model.BusinessInfo;
import com.app.model.FormField;
import com.app.model.FormOption;
import com.lormeDex.BaseActivity;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.global.PaptapApplication;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.paptap.R;
import devTools.JsonTask;
import devTools.Utils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Binds form row views and their listeners. The static members are shared by every instance and
 * used by the static map and address methods.
 */
public class FormBuilder implements DatePickerDialog.OnDateSetListener, JsonTask.JsonCallback {
    public Activity activity;
    /**
     * Must be a ViewGroup holding the field views, because buildAddressString casts it.
     */
    public static Object formContainer;
    public static Object pendingValue;
    public static ArrayList<FormField> fields = new ArrayList<>();
    public static ArrayList<String> fieldNames = new ArrayList<>();
    /**
     * map and mapMarker must both be set before showAddressOnMap runs.
     */
    public static GoogleMap map;
    public static Marker mapMarker;
    public static Bundle savedState;
    private BusinessInfo business;
    private boolean dirty = false;
    private static String currentAction;
    public TextView statusText;

    public interface ResultListener {
        void onResult(int type, Object data);
    }

    /**
     * Needs at least two options: option 0 fills the first box and option 1 the second. The boxes
     * are tagged "1_key" and "2_key" so each can be looked up apart from the row, which is tagged
     * with the bare key.
     */
    public View bindDateField2(View view, final FormField field) {
        view.setTag(field.getKey());
        final TextView textBox1 = (TextView) view.findViewById(R.id.textBox);
        final TextView textBox2 = (TextView) view.findViewById(R.id.textBox2);
        textBox1.setText(((FormOption) field.getOptions().get(0)).getValue());
        textBox1.setTag(String.format("1_%s", field.getKey()));
        textBox2.setText(((FormOption) field.getOptions().get(1)).getValue());
        textBox2.setTag(String.format("2_%s", field.getKey()));
        final LinearLayout border = (LinearLayout) view.findViewById(R.id.border);
        textBox1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    border.setBackgroundResource(R.drawable.rounded_blue_background);
                    LayerDrawable layerDrawable = (LayerDrawable) border.getBackground();
                    GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itemBorder);
                    gradientDrawable.setStroke(4, Color.parseColor(Utils.getSetting("appManagerColor")));
                } else {
                    // Only a border tag of "1" keeps the highlight after focus leaves. Any other
                    // tag is reset to "0" and the border goes gray.
                    boolean flagSet = (border.getTag() != null && border.getTag().equals("1")) ? true : false;
                    if (flagSet == false) {
                        border.setTag("0");
                        border.setBackgroundResource(R.drawable.rounded_gray_background);
                    }
                }
            }
        });
        // A tap on an unfocused box fires the click handler directly. Returning false lets normal
        // touch handling go on, so the same tap also moves focus.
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
                // The tapped box is kept because the dialog reports back to this instance as its
                // OnDateSetListener, not to the box. Both boxes share this field, so the last one
                // tapped receives the date.
                statusText = (TextView) v;
                String initialDate = "";
                if (statusText.getText().toString().contains("/"))
                    initialDate = statusText.getText().toString();
                else {
                    // Unparsable text falls back to today. The current time is passed in seconds,
                    // not milliseconds.
                    initialDate = Utils.formatDate(System.currentTimeMillis() / 1000);
                }
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // The text must split on "/" into three numeric parts, or indexing or parseInt
                // throws. dateFormat "1" reads month/day/year and anything else reads
                // day/month/year. Calendar months are zero-based, so "03/14/2024" in format "1"
                // gives year 2024, month 2, day 14.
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
                dpd.a(true);
                // Years outside 1930 to 2028 cannot be picked.
                dpd.setYearRange(1930, 2028);
                // Requires the activity to be a FragmentActivity, or the cast throws.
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
                    gradientDrawable.setStroke(4, Color.parseColor(Utils.getSetting("appManagerColor")));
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
        // Same behavior as the first box, for the second option value.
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
                dpd.a(true);
                dpd.setYearRange(1930, 2028);
                dpd.show(((FragmentActivity) activity).getSupportFragmentManager(), "datepicker");
            }
        });
        return view;
    }

    /**
     * Same layout and tagging as the date row, but both boxes are free text and no click handler
     * is set.
     */
    public View bindTextPairRow(View view, final FormField field) {
        view.setTag(field.getKey());
        final EditText textBox1 = (EditText) view.findViewById(R.id.textBox);
        EditText textBox2 = (EditText) view.findViewById(R.id.textBox2);
        textBox1.setText(((FormOption) field.getOptions().get(0)).getValue());
        textBox1.setTag(String.format("1_%s", field.getKey()));
        textBox2.setText(((FormOption) field.getOptions().get(1)).getValue());
        textBox2.setTag(String.format("2_%s", field.getKey()));
        final LinearLayout border = (LinearLayout) view.findViewById(R.id.border);
        textBox1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    border.setBackgroundResource(R.drawable.rounded_blue_background);
                    LayerDrawable layerDrawable = (LayerDrawable) border.getBackground();
                    GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itemBorder);
                    gradientDrawable.setStroke(4, Color.parseColor(Utils.getSetting("appManagerColor")));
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

        final LinearLayout border2 = (LinearLayout) view.findViewById(R.id.border2);
        textBox2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    border2.setBackgroundResource(R.drawable.rounded_blue_background);
                    LayerDrawable layerDrawable = (LayerDrawable) border2.getBackground();
                    GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itemBorder);
                    gradientDrawable.setStroke(4, Color.parseColor(Utils.getSetting("appManagerColor")));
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
     * The row is tagged "v_key" and the EditText is tagged with the bare key, which is the tag
     * buildAddressString looks up.
     */
    public View bindTextField(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getKey()));
        // Only a first option value of "0" or empty adds the key to the shared fieldNames list.
        // Entries are only ever appended.
        if (((FormOption) field.getOptions().get(0)).getValue().equals("0") || ((FormOption) field.getOptions().get(0)).getValue().equals(""))
            fieldNames.add(field.getKey());

        TextView textLabel = (TextView) view.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());
        // The label carries the whole FormField, not just its key.
        textLabel.setTag(field);

        EditText textBox = (EditText) view.findViewById(R.id.textBox);
        textBox.setTag(field.getKey());
        textBox.setText(field.getValue());
        return view;
    }

    public View bindPdfField(View view, final FormField field) {
        view.setTag(String.format("v_%s", field.getKey()));
        if (field.isRequired()) {
            view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.textLabel)).setText(field.getLabel());
        ImageView addImage = (ImageView) view.findViewById(R.id.addImage);
        Utils.tintImage(addImage, ContextCompat.c(PaptapApplication.getAppContext(), R.color.adminBlueDark));
        LinearLayout filePanel = (LinearLayout) view.findViewById(R.id.pdfWrapper);
        filePanel.setTag(field.getKey());
        ((BaseActivity) activity).filePanel = filePanel;
        TextView pdfName = (TextView) filePanel.findViewById(R.id.pdfFileName);
        // An empty value shows the add-file layout. Otherwise option 0 holds the display name and
        // the value is kept in the name's tag.
        if (field.getValue().isEmpty()) {
            filePanel.findViewById(R.id.addNewLayout).setVisibility(View.VISIBLE);
            filePanel.findViewById(R.id.fileLayout).setVisibility(View.GONE);
        } else {
            filePanel.findViewById(R.id.addNewLayout).setVisibility(View.GONE);
            filePanel.findViewById(R.id.fileLayout).setVisibility(View.VISIBLE);
            pdfName.setText(((FormOption) field.getOptions().get(0)).getValue());
            pdfName.setTag(field.getValue());
        }

        view.findViewById(R.id.addNewInnerLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this field as the one that asked for a file before the picker opens.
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

    public View bindPlaceholder(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getKey()));
        return view;
    }

    public View bindSpinnerField2(View view, FormField field) {
        view.setTag(String.format("v_%s", field.getKey()));
        // These tags are built from the field value, not its key.
        view.findViewById(R.id.spinnerBox).setTag(String.format("button_spinner_%s", field.getValue()));
        view.findViewById(R.id.textReq).setTag(String.format("button_req_%s", field.getValue()));
        view.findViewById(R.id.buttonImage).setTag(String.format("button_icon_%s", field.getValue()));
        return view;
    }

    private void openFilePicker() {
        // The picker opens only if read permission is already granted; it is never requested here.
        // Request code 61 must match the code the activity handles in its result.
        if (ContextCompat.checkSelfPermission(PaptapApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/pdf");

            Intent destIntent = Intent.createChooser(intent, PaptapApplication.getAppContext().getResources().getString(R.string.choose_file));
            activity.startActivityForResult(destIntent, 61);
        } else {
            Toast.makeText(PaptapApplication.getAppContext(), PaptapApplication.getAppContext().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
        }

    }

    public static void showAddressOnMap() {
        String addr = buildAddressString();
        Geocoder geocoder = new Geocoder(PaptapApplication.getAppContext(), Locale.getDefault());
        List<Address> listAddresses = null;
        double latitude = 0.0, longitude = 0.0;
        try {
            // A null list throws on size() inside the try and is caught like any other failure.
            // Only the first match is used.
            listAddresses = geocoder.getFromLocationName(addr, 1);
            if (listAddresses.size() > 0) {
                Address address = listAddresses.get(0);
                latitude = address.getLatitude();
                longitude = address.getLongitude();
            }
        } catch (Exception ex) {
            // Log.e throws on a null message, so exceptions without a message are not logged.
            if(ex.getMessage() != null)
                Log.e("error", ex.getMessage());
        }

        // If there is no match or the lookup throws, the marker and camera still move, to 0,0.
        LatLng point = new LatLng(latitude, longitude);
        mapMarker.setPosition(point);
        // Zoom level 14 around the geocoded point.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(point, 14.0f);
        map.a(update);
    }

    //keeps the percentage and the discounted price fields in sync with the original price
    private void syncDiscountFields(EditText percentText, EditText amountText, String field) {
        Float percentage = 0f, amount = 0f;
        // Throws if the "md_original_price" preference is missing or is not a number.
        Float mainPrice = Float.valueOf(Utils.getPreference("md_original_price", PaptapApplication.getAppContext()));
        if(field.equals("percent")) {
            String percentageStr = percentText.getText().toString();
            percentage = Float.parseFloat(percentageStr.isEmpty() ? "0" : percentageStr);
            // Empty input counts as 0, and text that is not a number throws. The box is rewritten
            // only when the value is clamped to 0..100, so input inside the range stays as typed.
            if(percentage < 0) {
                percentage = 0f;
                percentText.setText(String.format(Locale.ENGLISH, "%.0f", percentage));
            }
            if(percentage > 100) {
                percentage = 100f;
                percentText.setText(String.format(Locale.ENGLISH, "%.0f", percentage));
            }
            // Percent drives amount: price 80 at 25% gives 80 - 0.25 * 80 = 60.00.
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
            if(amount > mainPrice) {
                amount = mainPrice;
                amountText.setText(String.format(Locale.ENGLISH, "%.2f", amount));
            }
            // Amount drives percent: price 80 and amount 60 give 100 - 75 = 25.00. A zero price
            // would divide by zero, so it maps to 0%.
            if(mainPrice != 0)
                percentage = 100-(amount/mainPrice * 100);
            else
                percentage = 0f;
            //set decimals to 0 if percentage is 0% or 100%
            if(percentage == 0 || percentage == 100) {
                percentText.setText(String.format(Locale.ENGLISH, "%.0f", percentage));
            }
            else
                percentText.setText(String.format(Locale.ENGLISH, "%.2f", percentage));
        }
    }
    private void applyDiscountType(RadioButton radio, int id, View fields, ArrayList<FormOption> options) {
        // Inputs and spinner are cleared before each type fills in its own values, so values from
        // the previous type never remain.
        radio.setChecked(true);
        ((TextView) fields.findViewById(R.id.textBuy)).setText("");
        ((TextView) fields.findViewById(R.id.textGet)).setText("");
        ((Spinner) fields.findViewById(R.id.discountType)).setSelection(0);
        // Any id other than 1, 2 or 3 only checks the radio and clears the inputs.
        switch(id) {
            //buy and get quantities
            case 1:
                ((TextView) fields.findViewById(R.id.label1)).setText(activity.getResources().getString(R.string.buy));
                ((TextView) fields.findViewById(R.id.label2)).setText(activity.getResources().getString(R.string.get));
                ((TextView) fields.findViewById(R.id.textBuy)).setText(options.get(3).getValue());
                ((TextView) fields.findViewById(R.id.textGet)).setText(options.get(4).getValue());
                fields.findViewById(R.id.getWrapper).setVisibility(View.VISIBLE);
                fields.findViewById(R.id.spinnerWrapper).setVisibility(View.GONE);
                fields.findViewById(R.id.discountValuesWrapper).setVisibility(View.VISIBLE);
                break;
            //single value with a discount type
            case 2:
                ((TextView) fields.findViewById(R.id.label1)).setText(activity.getResources().getString(R.string.value));
                ((TextView) fields.findViewById(R.id.label2)).setText("");
                ((TextView) fields.findViewById(R.id.textBuy)).setText(options.get(5).getValue());
                fields.findViewById(R.id.getWrapper).setVisibility(View.GONE);
                fields.findViewById(R.id.spinnerWrapper).setVisibility(View.VISIBLE);
                fields.findViewById(R.id.discountValuesWrapper).setVisibility(View.VISIBLE);
                break;
            //no discount values
            case 3:
                fields.findViewById(R.id.discountValuesWrapper).setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Joins the non-empty address parts with ", " in the order of fields, e.g. "Main St, 5,
     * Springfield". Each key listed below must have a view tagged with that key in formContainer.
     * Country and state must be Spinners, and the other keys EditTexts.
     */
    private static String buildAddressString() {
        ArrayList<String> address = new ArrayList<String>();
        String country = "";
        for(FormField field : fields) {
            View view = ((ViewGroup)formContainer).findViewWithTag(field.getKey());
            switch(field.getKey()) {
                case "biz_addr_country_id":
                    address.add(((FormOption) ((Spinner)view).getSelectedItem()).getValue());
                    country = ((FormOption) ((Spinner)view).getSelectedItem()).getId();
                    break;
                case "biz_addr_state_id":
                    String selectedState = ((FormOption) ((Spinner)view).getSelectedItem()).getValue();
                    // Country must come before state in fields; otherwise country is still empty
                    // here and the state is always left out. The state is added only when the
                    // selected country id is "1" and the state value is not empty.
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
                    if(!((EditText) view).getText().toString().equals(""))
                        address.add(((EditText) view).getText().toString());
                    break;

            }
        }
        String result = TextUtils.join(", ", address);
        return result;
    }


}
