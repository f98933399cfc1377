package com.selmedor;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.adapters.CategorySpinnerAdapter;
import com.lormeDex.MyApp;
import com.data.model.BusinessInfo;
import com.data.model.FormOption;
import com.data.model.FormField;
import com.global.PaptapApplication;
import com.paptap.R;
import com.rarepebble.colorpicker.ColorPickerView;
import devTools.JsonTask;
import devTools.Utils;
import java.lang.reflect.Field;
import java.util.ArrayList;

// Builds form views from field definitions, among them time pickers, color fields,
// radio groups, discount fields and discount type selectors.
public class FormBuilder implements com.fourmob.datetimepicker.date.b_2.b_3, JsonTask.JsonCallback {

    /**
     * Static, so it is shared by every builder and every form shown in the process.
     */
    public static ArrayList<FormField>  fields = new ArrayList<>();
    public Activity activity;
    private FormCallback callback;
    private static String defaultFlag ="0";
    private BusinessInfo business;

    // Names of the fields that start out hidden
    public static ArrayList<String> fieldNames = new ArrayList<>();

    public static com.google.android.gms.maps.model.c_2 mapMarker;
    public static Object formContainer;

    public static Object pendingValue;
    public static Bundle savedState;
    public final String title;
    private boolean dirty;
    public TextView labelView;

    /**
     * Receives an action code with its payload.
     */
    public interface FormCallback {
        void onAction(int code, Object data);
    }

    /**
     * Binds three spinners that show the colon-separated parts of the field value, and tags them
     * for later lookup.
     */
    public View bindTimeField(View view, final FormField field){
        // The wrapper is tagged "v_<name>" and the spinners "<name>", "<name>_1" and "<name>_2".
        // Radio listeners look views up by exactly these tag forms.
        view.setTag(String.format("v_%s", field.getName()));

        String value = field.getValue();
        // The value must split on ":" into at least three parts, for example "2:15:30". Each part
        // is matched as an exact string against the option values, so "05" never matches "5". An
        // unmatched part leaves that spinner at index 0.
        String[] time = value.split(":");

        ArrayList<FormOption> hours = new ArrayList<>();
        // The first spinner offers 0 to 7, which is 8 entries.
        for (int i = 0;i<=7;i++){
            FormOption option = new FormOption();
            option.setValue(String.valueOf(i));
            option.setText(String.valueOf(i));
            hours.add(option);
        }
        ArrayList<FormOption> minutes = new ArrayList<>();
        // The second spinner offers 0 to 23, which is 24 entries.
        for (int i = 0;i<=23;i++){
            FormOption option = new FormOption();
            option.setValue(String.valueOf(i));
            option.setText(String.valueOf(i));
            minutes.add(option);
        }
        ArrayList<FormOption> seconds = new ArrayList<>();
        // Steps of 5 give 12 entries (0, 5, … 55). A stored third part that is not a multiple of 5
        // finds no match and shows 0.
        for (int i = 0;i<=55;i+=5){
            FormOption option = new FormOption();
            option.setValue(String.valueOf(i));
            option.setText(String.valueOf(i));
            seconds.add(option);
        }
        int selected = 0;

        final Spinner spinner = (Spinner) view.findViewById(R.id.spinnerBox);
        if(field.isRequired())
            view.findViewById(R.id.textReq).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.textLabel)).setText(field.getLabel());
        spinner.setTag(field.getName());
        final LinearLayout border = view.findViewById(R.id.border);
        spinner.setFocusableInTouchMode(true);
        // With focusableInTouchMode on, the first tap would only move focus. Clicking on ACTION_UP
        // while unfocused makes one tap open the dropdown. Returning false keeps the default touch
        // handling.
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
                    // The blue background must be a LayerDrawable whose itemBorder layer is a
                    // GradientDrawable, or these casts throw. Only the stroke is recoloured, 4 px
                    // wide, in the app manager colour.
                    final Drawable borderGray = border.getBackground();
                    GradientDrawable shape = (GradientDrawable)
                            ((LayerDrawable) borderGray).findDrawableByLayerId(R.id.itemBorder);

                    shape.setStroke(4,Color.parseColor(Utils.getSetting("appManagerColor")));
                }else{
                    border.setBackgroundResource(R.drawable.rounded_gray_background);
                }
            }
        });
        // Limit the height of the spinner's dropdown through its private popup field
        try {
            // This depends on the platform Spinner keeping a private mPopup field. Every failure
            // is swallowed, so the dropdown then keeps its default height. setHeight takes pixels.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
            popupWindow.setHeight(800);
        } catch (NoClassDefFoundError | ClassCastException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        spinner.getBackground().setColorFilter(Color.parseColor(Utils.getSetting("appManagerColor")),
                PorterDuff.Mode.SRC_ATOP);
        Drawable drawable =  ContextCompat.getDrawable(PaptapApplication.getAppContext(),
                R.drawable.spinner_background);
        drawable.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(),R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        // The same Drawable instance becomes the popup background of all three spinners, so its
        // white filter is set only once here.
        spinner.setPopupBackgroundDrawable(drawable);
        for(int i=0;i<hours.size();i++){
            if(hours.get(i).getValue().equals(time[0])) {
                selected = i;
                break;
            }
        }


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

                    shape.setStroke(4,Color.parseColor(Utils.getSetting("appManagerColor")));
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
        spinner1.getBackground().setColorFilter(Color.parseColor(Utils.getSetting("appManagerColor")),
                PorterDuff.Mode.SRC_ATOP);

        spinner1.setPopupBackgroundDrawable(drawable);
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

                    shape.setStroke(4,Color.parseColor(Utils.getSetting("appManagerColor")));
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

        spinner2.getBackground().setColorFilter(Color.parseColor(Utils.getSetting("appManagerColor")),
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
     * Shows the field's colour as a swatch; tapping it opens a picker popup whose OK button stores
     * the chosen colour as "#RRGGBB".
     */
    public View bindColorField(View view, final FormField field) {
        view.setTag(String.format("v_%s", field.getName()));
        ((TextView) view.findViewById(R.id.textLabel)).setText(field.getLabel());
        final LinearLayout colorView = (LinearLayout) view.findViewById(R.id.color);
        colorView.setTag(field.getName());
        // The field value must be a string Color.parseColor accepts, such as "#1A2B3C". It is
        // parsed again each time the picker opens.
        colorView.setBackgroundColor(Color.parseColor(field.getValue()));

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApp)activity).showBlurredPopupSimple("");

                LinearLayout popupData = (LinearLayout) activity.findViewById(R.id.popupData);
                // With attachToRoot true, inflate returns popupData itself rather than the
                // inflated child. That is why the result is cast to LinearLayout and then searched
                // for the picker.
                LinearLayout popupContent = (LinearLayout)
                        LayoutInflater.from(activity).inflate(R.layout.admin_popup_color,(ViewGroup) popupData, true);

                final ColorPickerView picker = popupContent.findViewById(R.id.colorPicker);

                picker.setColor(Color.parseColor(field.getValue()));
                ImageView popupOK = activity.findViewById(R.id.btnOkPopUp);
                // A new OK listener replaces the previous one on every open. Only the latest
                // picker's colour is written to the field.
                popupOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        colorView.setBackgroundColor(picker.getColor());
                        String stringColor;
                        // Masking with 0xFFFFFF drops alpha before formatting. For example
                        // 0x80FF0000 is stored as "#FF0000", so a translucent pick is saved
                        // opaque.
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
     * Binds a two-choice group whose options can hide one field and show another when chosen.
     */
    public View bindRadioField(final View view, final FormField field) {

        view.setTag(String.format("v_%s", field.getName()));
        TextView textView = (TextView) view.findViewById(R.id.textLabel);
        textView.setText(field.getLabel());
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroupBox);
        radioGroup.setTag(field.getName());

        RadioButton radioButton0 = (RadioButton) radioGroup.getChildAt(0);
        // The option object is kept as the button's tag so the change listener can read its hide
        // and show targets. The field needs at least two options, and only the first two group
        // children are used.
        radioButton0.setTag(field.getOptions().get(0));

        radioButton0.setText(field.getOptions().get(0).getText());
        radioButton0.setChecked(field.getOptions().get(0).getValue().equals("1") ? true : false);
        // fieldNames is static and shared by every builder. Each bind appends here without
        // clearing, so binding twice adds the same name twice.
        if(!field.getOptions().get(0).getHideTarget().isEmpty() && field.getOptions().get(0).getValue().equals("1")){
            fieldNames.add(field.getOptions().get(0).getHideTarget());
        }
        if (Build.VERSION.SDK_INT >= 21) {
            radioButton0.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getSetting("appManagerColor"))));
        }
        RadioButton radioButton1 = (RadioButton) radioGroup.getChildAt(1);
        radioButton1.setTag(field.getOptions().get(1));

        radioButton1.setText(field.getOptions().get(1).getText());
        radioButton1.setChecked(field.getOptions().get(1).getValue().equals("1") ? true : false);
        if(!field.getOptions().get(1).getHideTarget().isEmpty() && field.getOptions().get(1).getValue().equals("1")){
            fieldNames.add(field.getOptions().get(1).getHideTarget());
        }
        if (Build.VERSION.SDK_INT >= 21) {
            radioButton1.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getSetting("appManagerColor"))));
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                if (radioButton.isChecked()) {
                    FormOption option = (FormOption) radioButton.getTag();
                    // An option with an empty hide target changes nothing, and its show target is
                    // ignored too.
                    if (option.getHideTarget().isEmpty()) {
                        return;
                    }
                    // Hide the option's target field and show its counterpart
                    View v = ((ViewGroup) formContainer).findViewWithTag(String.format("v_%s", option.getHideTarget()));
                    if (v != null)
                        ((View)v).setVisibility(View.GONE);
                    v = ((ViewGroup) formContainer).findViewWithTag(String.format("%s", option.getHideTarget()));
                    if (v != null)
                        ((View)v).setVisibility(View.GONE);
                    v = ((ViewGroup) formContainer).findViewWithTag(String.format("v_%s", option.getShowTarget()));
                    if (v != null)
                        ((View)v).setVisibility(View.VISIBLE);
                    v = ((ViewGroup) formContainer).findViewWithTag(String.format("%s", option.getShowTarget()));
                    if (v != null)
                        ((View)v).setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    /**
     * Binds two inputs, a discount and an adjust amount, where the checked choice decides which
     * one is editable.
     */
    public View bindDiscountField(final View view, final  FormField field) {
        view.setTag(String.format("v_%s", field.getName()));

        // Option layout: 0 and 1 are the radio choices, 3 and 4 the initial texts of the two
        // inputs, and text "0" in option 5 starts the field hidden. At least six options are
        // required.
        if(field.getOptions().get(5).getText().equals("0")){
            fieldNames.add(field.getName());
        }
        final EditText editText = (EditText) view.findViewById(R.id.textDiscount);
        final EditText adjustEt = (EditText) view.findViewById(R.id.textAdjust);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroupDiscount);
        editText.setText(field.getOptions().get(3).getText());
        adjustEt.setText(field.getOptions().get(4).getText());
        radioGroup.setTag(field.getName());
        RadioButton radioButton0 = (RadioButton) radioGroup.getChildAt(0);
        radioButton0.setTag(field.getOptions().get(0));

        radioButton0.setText( field.getOptions().get(0).getText());
        radioButton0.setChecked(field.getOptions().get(0).getValue().equals("1") ? true : false);
        // Only the input belonging to the checked choice is enabled and drawn black; the other is
        // drawn in the border colour. If neither option value is "1", both inputs keep their
        // layout state.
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
                    // The checked option's hide target names the input to disable. "adjust"
                    // disables the adjust input, "discount" disables the discount input, and any
                    // other value leaves both as they are.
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
                // Only the enabled input's edits run the sync. A write the sync makes to the other
                // input reaches a watcher whose radio is unchecked, so it does not sync back.
                // Inside this branch child 0 is checked, so type is always "percent".
                if(radioButton.isChecked()){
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
                if(radioButton.isChecked()){
                    // Here child 1 is checked, so type is "amount" unless child 0 is also checked.
                    String type = ((RadioButton) radioGroup.getChildAt(0)).isChecked() ? "percent" : "amount";
                    syncDiscountFields(editText,adjustEt,type);
                }


            }
        });
        return view;

    }

    /**
     * Binds three choice buttons and a type spinner for a discount.
     */
    public View bindDiscountTypeField(final View container, FormField field) {

        // The container takes the bare name as its tag, and radio1 gets "1_<name>". Lookups by tag
        // depend on these forms.
        container.setTag(field.getName());

        final RadioButton radio0 = container.findViewById(R.id.radio0);
        final RadioButton radio1 = container.findViewById(R.id.radio1);
        radio1.setTag(String.format("1_%s", field.getName()));

        final RadioButton radio2 = container.findViewById(R.id.radio2);

        if (Build.VERSION.SDK_INT >= 21) {
            radio0.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getSetting("appManagerColor"))));
            radio1.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getSetting("appManagerColor"))));
            radio2.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getSetting("appManagerColor"))));
        }
        // Every option 0 to 2 with value "1" is applied in order 0, 1, 2. Option texts 6, 7 and 8
        // are read below, so at least nine options are required.
        if(field.getOptions().get(0).getValue().equals("1")){
            applyDiscountType(radio0, 1, container, field.getOptions());
        }
        if(field.getOptions().get(1).getValue().equals("1")){
            applyDiscountType(radio1, 2, container, field.getOptions());
        }
        if(field.getOptions().get(2).getValue().equals("1")){
            applyDiscountType(radio2, 3, container, field.getOptions());
        }




        ArrayList<FormOption> discountTypeArray = new ArrayList<>();
        FormOption option0 = new FormOption();
        // The first entry always carries value "116" with text "%". The second takes its value
        // from option 7 and its text from option 8.
        option0.setValue("116");
        option0.setText("%");
        discountTypeArray.add(option0);
        FormOption option1 = new FormOption();
        option1.setValue( field.getOptions().get(7).getText());
        option1.setText( field.getOptions().get(8).getText());
        discountTypeArray.add(option1);

        // The spinner starts at 0 only when option 6 text equals "116" exactly; any other text,
        // including empty, selects 1.
        Boolean isPercent = field.getOptions().get(6).getText().equals("116") ? true : false;
        final int initPos = !isPercent ? 1 : 0;

        CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(activity, discountTypeArray, initPos);
        final Spinner spinner = (Spinner) container.findViewById(R.id.discountType);
        spinner.setAdapter(adapter);
        spinner.setSelection(initPos);
        radio0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three buttons are cleared by hand before the clicked one is passed on with
                // its code 1, 2 or 3.
                radio0.setChecked(false);
                radio1.setChecked(false);
                radio2.setChecked(false);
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
}
