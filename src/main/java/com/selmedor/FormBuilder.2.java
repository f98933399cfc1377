package com.selmedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.adapters.CategorySpinnerAdapter;
import com.lormeDex.BaseActivity;
import com.data.model.FormField;
import com.data.model.FormOption;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.global.PaptapApplication;
import com.global.burhanrashid52.imageeditor.EditImageActivity;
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
import com.squareup.picasso.Picasso;
import config.AnimationConfig;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.Utils;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Binds FormField data into inflated row views. fields, mode, formContainer, map and the other
 * static members are shared by every instance.
 */
public class FormBuilder implements DatePickerDialog.OnDateSetListener, JsonTask.JsonCallback {

    public final String title;
    public static ArrayList<FormField> fields = new ArrayList<>();
    private FormCallback callback;
    private boolean dirty;
    public Activity activity;

    public static Object formContainer;
    private static String defaultFlag = "0";
    public static int mode;
    public static ArrayList<String> fieldNames = new ArrayList<String>();
    public static Object pendingValue;
    public static Bundle savedState;
    public static GoogleMap map;
    public static Marker mapMarker;
    public TextView statusText;
    public static View currentView;

    public interface FormCallback {
        void onResult(int modal, Object value);
    }

    public View bindImageField(View itemView, final FormField field) {

        // The "v_" prefix marks the whole row. bindToggleField finds linked rows with
        // findViewWithTag on formContainer using this pattern, while the inner input views carry
        // the bare field id.
        itemView.setTag(String.format("v_%s", field.getFieldId()));

        if (field.isRequired()) {
            itemView.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        }

        TextView textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());

        ImageView imageBox = (ImageView) itemView.findViewById(R.id.imageBox);
        // Width is mode scaled by the field's width ratio; height is that width, truncated to int,
        // times the height ratio. With mode 1000, width ratio 0.5 and height ratio 0.75, the box
        // is 500 by 375.
        imageBox.getLayoutParams().width = (int) (mode * field.getWidthRatio());
        imageBox.getLayoutParams().height = (int) (((int) (mode * field.getWidthRatio())) * field.getHeightRatio());
        imageBox.setTag(field.getFieldId());

        if (!field.getValue().isEmpty()) {
            Picasso.with(PaptapApplication.getAppContext()).load(field.getValue()).into(imageBox);
        }

        ImageView editButton = (ImageView) itemView.findViewById(R.id.editImage);
        editButton.setTag(imageBox);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EditImageActivity.class);
                int width = -1;
                int height = -1;

                // The crop URI is added only when the activity reports the image came from
                // cropping.
                if (((BaseActivity) activity).imageFromCrop)
                    intent.putExtra("locationUri",((BaseActivity) activity).imageUri);


                intent.putExtra("location", field.getValue());

                // "md_pic" fields pass -1 for both sizes; every other type passes the field's
                // configured image size.
                if (!field.getType().equals("md_pic")) {
                    width = field.getImageWidth();
                    height = field.getImageHeight();
                }

                intent.putExtra("width", width);
                intent.putExtra("height", height);
                field.setChanged(true);
                ImageView imageView = (ImageView) v.getTag();
                ((BaseActivity) activity).photoPreview = imageView;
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

                field.setChanged(true);
                ImageLoader imageLoader = new ImageLoader(activity);
                final Uri destination = Uri.parse(String.format("%s/temp.png", new File(imageLoader.baseDir, "aviary")));
                // The tag list is read back by position, so index 0 must stay the ImageView and
                // index 1 the FormField, as filled at 133.
                ArrayList<Object> objects = (ArrayList<Object>) v.getTag();
                ImageView imageBox = (ImageView) objects.get(0);
                final FormField formField = (FormField) objects.get(1);
                ((BaseActivity) activity).photoPreview = imageBox;
                ((BaseActivity) activity).cropHeight = formField.getImageHeight();
                ((BaseActivity) activity).cropWidth = formField.getImageWidth();
                // The chooser result comes back to the activity under code 200. The crop size is
                // stored on the activity first, for that step.
                activity.startActivityForResult(createImageChooserIntent(), 200);
            }
        });

        Utils.setTint(editButton, ContextCompat.getColor(activity, R.color.adminBlueDark));
        Utils.setTint(changeButton, ContextCompat.getColor(activity, R.color.adminBlueDark));

        return itemView;
    }

    /**
     * Same layout as bindImageField, but the edit and change buttons are hidden, so the image
     * cannot be changed.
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
     * Creates a MapView at run time and geocodes the field's value as an address once the map is
     * ready. The refresh label calls showAddressOnMap.
     */
    public View bindMapField(View itemView, final FormField field) {

        itemView.setTag(String.format("v_%s", field.getFieldId()));
        LinearLayout linearMap = (LinearLayout) itemView.findViewById(R.id.mapWrapper);

        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.c(true);
        final MapView mapView = new MapView(PaptapApplication.getAppContext(), mapOptions);
        mapView.a(savedState);
        linearMap.addView(mapView);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // map and mapMarker are static, so with several map fields only the last one to
                // become ready is kept.
                map = googleMap;
                googleMap.b().a(true);
                // Both location permissions must be granted (0 is
                // PackageManager.PERMISSION_GRANTED) before the next call runs.
                if (ContextCompat.checkSelfPermission(PaptapApplication.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") == 0 &&
                        ContextCompat.checkSelfPermission(PaptapApplication.getAppContext(), "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    googleMap.a(true);
                }

                try {
                    MapsInitializer.initialize(PaptapApplication.getAppContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Geocoder coder = new Geocoder(PaptapApplication.getAppContext(), Locale.getDefault());
                List<Address> address;
                // If geocoding throws or finds no match, the marker and camera fall back to
                // latitude 0, longitude 0.
                double lat = 0.00, lng = 0.00;

                try {
                    // Only the first geocoder match is used.
                    address = coder.getFromLocationName(field.getValue(), 1);
                    if (address.size() > 0) {
                        lat = address.get(0).getLatitude();
                        lng = address.get(0).getLongitude();
                    }

                } catch (Exception ex) {
                    // Log.e rejects a null message, so exceptions without one are not logged.
                    if (ex.getMessage() != null) {
                        Log.e("error", ex.getMessage());
                    }
                }
                LatLng position = new LatLng(lat, lng);

                mapMarker = googleMap.addMarker(new MarkerOptions().position(position).a(field.getLabel()).b(field.getValue()));
                // The camera centres on the marker at zoom 14.
                googleMap.a(CameraUpdateFactory.newLatLngZoom(position, 14.0F));
                mapView.a();
            }
        });

        TextView refreshMap = (TextView) itemView.findViewById(R.id.refreshMap);
        refreshMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddressOnMap();
            }
        });
        return itemView;
    }

    /**
     * Binds a start spinner and an end spinner over the same options, plus an active switch, all
     * from field.getSchedule().
     */
    public View bindSpinnerField(View itemView, final FormField field) {

        itemView.setTag(String.format("v_%s", field.getFieldId()));
        final Spinner spinner = (Spinner) itemView.findViewById(R.id.spinnerBox);

        if (field.isRequired()) {
            itemView.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        }
        TextView textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());
        spinner.setTag(field.getFieldId());

        final LinearLayout border = (LinearLayout) itemView.findViewById(R.id.border);
        spinner.setFocusableInTouchMode(true);
        // The spinner is focusable in touch mode, so a first tap would only take focus. Clicking
        // on ACTION_UP while unfocused opens it at once, and returning false still lets the normal
        // touch handling run.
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
                if (hasFocus) {
                    border.setBackgroundResource(R.drawable.rounded_blue_background);
                    GradientDrawable drawable = (GradientDrawable)
                            ((LayerDrawable) border.getBackground()).findDrawableByLayerId(R.id.itemBorder);
                    // The cast requires the blue background to be a LayerDrawable with a
                    // GradientDrawable under R.id.itemBorder. The stroke is 4 px in the configured
                    // manager colour.
                    drawable.setStroke(4, Color.parseColor(Utils.getConfigValue("appManagerColor")));
                }else{
                    border.setBackgroundResource(R.drawable.rounded_gray_background);
                }
            }
        });

        try {
            // Reads the Spinner's private "mPopup" by reflection to cap the dropdown at 800 px. If
            // the field is missing or is not a ListPopupWindow, the error is swallowed and the
            // platform's default height stays.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
            popupWindow.setHeight(800);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }

        spinner.getBackground().setColorFilter(Color.parseColor(Utils.getConfigValue("appManagerColor")), PorterDuff.Mode.SRC_ATOP);

        // This popup background is shared with the second spinner at 353.
        Drawable drawable = ContextCompat.getDrawable(PaptapApplication.getAppContext(), R.drawable.spinner_background);
        drawable.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        spinner.setPopupBackgroundDrawable(drawable);

        // The selection falls back to the first option when no start value is set or no option
        // value matches it.
        int selection = 0;

        if (field.getSchedule().getStart() != null) {
            for (int i = 0; i < field.getOptions().size(); i++) {
                if (field.getOptions().get(i).getValue().equals(field.getSchedule().getStart())) {
                    selection = i;
                    break;
                }
            }
        }
        CategorySpinnerAdapter spinnerAdapter = new CategorySpinnerAdapter(activity, field.getOptions(), selection);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(selection);

        final Spinner spinner1 = (Spinner) itemView.findViewById(R.id.spinnerBox1);
        // The second spinner and the switch use suffixed tags so they stay distinct from the first
        // spinner's bare field id.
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
                    drawable.setStroke(4, Color.parseColor(Utils.getConfigValue("appManagerColor")));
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

        spinner1.getBackground().setColorFilter(Color.parseColor(Utils.getConfigValue("appManagerColor")), PorterDuff.Mode.SRC_ATOP);
        spinner1.setPopupBackgroundDrawable(drawable);
        // The end spinner also falls back to the first option when no option value matches the end
        // value.
        int selection1 = 0;
        if (field.getSchedule().getStart() != null) {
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

        final SwitchCompat compat = (SwitchCompat) itemView.findViewById(R.id.isActive);
        compat.setTag(String.format("%s_isActive_1", field.getFieldId()));
        // Only the exact string "1" counts as active. getActive() must be non-null here.
        compat.setChecked(field.getSchedule().getActive().equals("1"));

        if (field.getSchedule().getActive().equals("1")) {
            compat.getThumbDrawable().setColorFilter(Utils.shadeColor(Color.parseColor(Utils.getConfigValue("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
            compat.getTrackDrawable().setColorFilter(Color.parseColor(Utils.getConfigValue("appManagerColor")), PorterDuff.Mode.MULTIPLY);

        } else {
            compat.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
            compat.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
        }

        compat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    compat.getThumbDrawable().setColorFilter(Utils.shadeColor(Color.parseColor(Utils.getConfigValue("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
                    compat.getTrackDrawable().setColorFilter(Color.parseColor(Utils.getConfigValue("appManagerColor")), PorterDuff.Mode.MULTIPLY);
                } else {

                    compat.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
                    compat.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
                }
            }
        });

        return itemView;
    }

    public View bindToggleField(View itemView, final FormField field) {
        itemView.setTag(String.format("v_%s", field.getFieldId()));

        TextView textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());
        // The label carries the FormField so a checked-change listener can reach it through the
        // switch's parent. This works only while the label and switch share the same direct
        // parent.
        textLabel.setTag(field);
        final SwitchCompat toggle = (SwitchCompat) itemView.findViewById(R.id.isActive);

        toggle.setTag(field.getFieldId());
        // The switch is checked only when the value is exactly "1".
        toggle.setChecked(field.getValue().equals("1"));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View parent = (View) buttonView.getParent();
                View textLabel = parent.findViewById(R.id.textLabel);
                FormField form = (FormField) textLabel.getTag();
                if (form.getOptions() != null && form.getOptions().size() > 0) {
                    FormOption formOption = form.getOptions().get(0);

                    if (!formOption.getLinkedFieldId().isEmpty()) {
                        ViewGroup container = (ViewGroup) formContainer;

                        View subForm = container.findViewWithTag(String.format("v_%s", formOption.getLinkedFieldId()));
                        if (subForm != null) {

                            if (isChecked) {
                                subForm.setVisibility(View.VISIBLE);
                                View formView = subForm.findViewWithTag(formOption.getLinkedFieldId());

                                if (formView != null) {
                                    formView.setVisibility(View.VISIBLE);
                                }
                                Utils.animateHeight(0, Integer.parseInt(formOption.getValue()), 400, subForm);
                            } else {
                                View v = subForm.findViewWithTag(formOption.getLinkedFieldId());
                                if (v != null) {
                                    v.setVisibility(View.GONE);
                                }
                                Utils.animateHeight(Integer.parseInt(formOption.getValue()), 0, 400, subForm);
                            }
                        }
                    }
                }
            }
        });
        if (field.getValue().equals("1")) {
            toggle.getThumbDrawable().setColorFilter(Utils.shadeColor(Color.parseColor(Utils.getConfigValue("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
            toggle.getTrackDrawable().setColorFilter(Color.parseColor(Utils.getConfigValue("appManagerColor")), PorterDuff.Mode.MULTIPLY);
        } else {
            toggle.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
            toggle.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
        }

        // This second call replaces the listener set at 409, since a CompoundButton keeps only one
        // checked-change listener; from here on, toggling only recolours the thumb and track.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggle.getThumbDrawable().setColorFilter(Utils.shadeColor(Color.parseColor(Utils.getConfigValue("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
                    toggle.getTrackDrawable().setColorFilter(Color.parseColor(Utils.getConfigValue("appManagerColor")), PorterDuff.Mode.MULTIPLY);
                } else {
                    toggle.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
                    toggle.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
                }

            }
        });

        // A disabled value of 1 locks the switch and dims it to 30% opacity.
        if (field.getDisabled() == 1) {
            toggle.setEnabled(false);
            toggle.setAlpha(0.3f);
        }
        return itemView;
    }

    public View bindDateField(View itemView, final FormField field) {

        itemView.setTag(String.format("v_%s", field.getFieldId()));

        if (field.isRequired()) {
            itemView.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        }

        TextView textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textLabel.setText(field.getLabel());

        TextView textBox = (TextView) itemView.findViewById(R.id.textBox);
        textBox.setTag(field.getFieldId());
        String index = "";
        if (!field.getValue().isEmpty()) {
            // Keeps the date part before the first space and splits it on "-" as year, month, day.
            // A value "Y-M-D hh:mm" becomes "M/D/Y" when monthFirst is "1", otherwise "D/M/Y". The
            // value must contain two dashes, or indexing throws.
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
                    drawable.setStroke(4, Color.parseColor(Utils.getConfigValue("appManagerColor")));
                }else{
                    // A border tag of "1" keeps the blue highlight after focus is lost. Any other
                    // tag is reset to "0" and the border goes grey.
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
                // One FormBuilder is the date listener for every date field, so the tapped box is
                // stored here to receive the picked date.
                statusText = (TextView) v;
                String statusTextString;
                // Only text containing "/" is treated as a chosen date. Otherwise today's date
                // from Utils.formatDate, given seconds since the epoch, is used.
                if (statusText.getText().toString().contains("/")) {
                    statusTextString = statusText.getText().toString();
                } else {
                    statusTextString = Utils.formatDate(System.currentTimeMillis() / 1000);
                }

                Calendar now = Calendar.getInstance();
                int year = now.get(Calendar.YEAR);
                int month = now.get(Calendar.MONTH);
                int day = now.get(Calendar.DAY_OF_MONTH);

                if (!Utils.isEmpty(statusTextString)) {
                    // The split assumes the same day/month order used for display at 492 and
                    // exactly three parts, or parsing throws.
                    String[] statusText = statusTextString.split("/");
                    if(AnimationConfig.monthFirst.equals("1")){
                        year = Integer.parseInt(statusText[2]);
                        // Calendar months are zero-based, so the displayed month is reduced by
                        // one.
                        month = Integer.parseInt(statusText[0]) - 1;
                        day = Integer.parseInt(statusText[1]);
                    }else{
                        year = Integer.parseInt(statusText[2]);
                        month = Integer.parseInt(statusText[1]) - 1;
                        day = Integer.parseInt(statusText[0]);
                    }

                }

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(FormBuilder.this, year, month, day, true);
                datePickerDialog.a(true);
                // Limits the selectable years to 1930 through 2028.
                datePickerDialog.setYearRange(1930, 2028);
                datePickerDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "datepicker");
            }
        });
        return itemView;
    }

}
