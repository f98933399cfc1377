package com.selmedor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.data.model.FormOption;
import com.data.model.FormField;
import com.global.PaptapApplication;
import com.paptap.R;

import config.AC;
import devTools.Base64;
import devTools.JsonTask;
import devTools.Utils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONObject;

public class FormBuilder implements com.fourmob.datetimepicker.date.b_2.b_3, JsonTask.JsonCallback {
    /**
     * Shared by all callers. Its order fixes the order fields are checked in, which error code
     * wins, and which field's value is kept when two write the same key. Each call overwrites the
     * fields' stored values.
     */
    public static ArrayList<FormField> fields = new ArrayList<>();

    public interface FormCallback {
        void onResult(int code, Object result);
    }

    /**
     * Walks the shared field list, validates each field's view, paints each view's container red
     * when invalid and gray (or transparent) when valid, and collects values into one JSON object.
     * Most values are passed through Uri.encode first. If every field passes, it returns
     * AC.buildQuery(json, true); otherwise it returns the error code as a string.
     */
    public static String buildPayload(View container, String token) {
        JSONObject jsonObject = new JSONObject();
        boolean isValid = true;
        // Stays -1 unless an email (-2), phone (-3) or URI (-4) format check fails. A later
        // failing format check overwrites an earlier one. A missing required value alone keeps -1.
        int returnVal = -1;
        try {
            for (FormField field : fields) {
                String buyText="",getText,discountRsText;
                String gftype = "1";
                // Views are matched by the field's tag. "value" fields have no view and are sent
                // from their stored value.
                View v = container.findViewWithTag(field.getTag());
                if (v == null && !field.getType().equals("value"))
                    continue;
                switch (field.getType()) {
                    case "text":
                    case "bigtext":
                        // Required text is enforced only while the box is visible. Format checks
                        // run only when this required check passes.
                        if (field.isRequired() && ((EditText) v).getVisibility() == View.VISIBLE && Utils.isBlank(((EditText) v).getText().toString().trim())) {
                            isValid = false;
                            ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                            ((LinearLayout) ((EditText) v).getParent()).setTag("1");
                        } else {
                            String t = ((EditText) v).getText().toString().trim();

                            // Input types are compared exactly. A stored type that also sets a
                            // class flag matches none of these branches and gets no format check.
                            if (field.getInputType() == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {

                                // An empty optional value skips the format check.
                                if (!t.isEmpty() && !Utils.isValidFormat32(t)) {

                                    isValid = false;
                                    ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                                    ((LinearLayout) ((EditText) v).getParent()).setTag("1");
                                    returnVal = -2;
                                } else {
                                    ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                                }

                            } else if (field.getInputType() == InputType.TYPE_CLASS_PHONE) {

                                if (!t.isEmpty() && !Utils.isValidFormat3(t)) {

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
                        // The value is sent untrimmed even though the checks above use trimmed
                        // text.
                        field.setValue(((EditText) v).getText().toString());
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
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
                        if (!date.isEmpty()) {
                            // Keeps the text before the first space and splits it on "/". It needs
                            // three parts; fewer throws, which ends the loop through the outer
                            // catch.
                            String[] selectedDate = date.split(" ")[0].split("/");
                            if(AC.dateOrder.equals("1")) {
                                // With dateOrder "1" the shown date is read as a/b/c and sent as
                                // c-a-b. Otherwise it is sent as c-b-a.
                                date = String.format("%s-%s-%s", selectedDate[2], selectedDate[0], selectedDate[1]);
                            }else{
                                date = String.format("%s-%s-%s", selectedDate[2], selectedDate[1], selectedDate[0]);

                            }
                        }

                        // An empty date is sent as an empty string.
                        field.setValue(date);
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "combo":
                        // An empty spinner counts as missing. Otherwise the selected option's
                        // label is checked, while the option's value is what gets sent.
                        if (field.isRequired() && ((Spinner) v).getVisibility() == View.VISIBLE && (((Spinner) v).getChildCount() == 0 || Utils.isBlank(((FormOption) ((Spinner) v).getItemAtPosition(((Spinner) v).getSelectedItemPosition())).getLabel().trim()))) {
                            isValid = false;
                            ((LinearLayout) ((Spinner) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                            ((LinearLayout) ((Spinner) v).getParent()).setTag("1");
                        } else {
                            ((LinearLayout) ((Spinner) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                        }
                        field.setValue(((FormOption) ((Spinner) v).getItemAtPosition(((Spinner) v).getSelectedItemPosition())).getValue());
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "image":
                        if (field.isRequired() && ((ImageView) v).getDrawable() == null) {
                            isValid = false;
                            ((LinearLayout) ((ImageView) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                            ((LinearLayout) ((ImageView) v).getParent()).setTag("1");
                        } else {
                            ((LinearLayout) ((ImageView) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                        }
                        // Image fields without an image put no key at all. Validity still comes
                        // from the drawable check above.
                        if (field.hasImage()) {
                            // Assumes the drawable is a BitmapDrawable. Any other drawable throws
                            // ClassCastException into the outer catch.
                            Bitmap bitmap = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            if (bitmap != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // PNG is lossless, so Android ignores the quality argument.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
                                byte[] byteArrayImage = baos.toByteArray();
                                // Base64 characters such as '+', '/' and '=' are percent-escaped
                                // again by Uri.encode when the value is put.
                                String encodedImage = Base64.encode(byteArrayImage);
                                field.setValue(encodedImage);
                            } else {
                                field.setValue("");
                            }
                            field.setImageView((ImageView) v);
                            jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        }
                        break;
                    case "pdf":
                        // Validation uses the shown file name, but the sent value is that view's
                        // tag.
                        TextView t = (TextView) v.findViewById(R.id.pdfFileName);
                        if (field.isRequired() && t.getText().toString().isEmpty()) {
                            isValid = false;
                            // Marks the pdf view itself rather than its parent. A valid pdf is
                            // reset to transparent instead of gray.
                            v.setBackgroundResource(R.drawable.rounded_red_background);
                        } else {
                            v.setBackgroundColor(ContextCompat.getColor(PaptapApplication.getContext(), R.color.transparent));
                        }
                        // The field's options are replaced by one option, with value "1" and the
                        // shown file name as its label.
                        if (field.hasImage()) {
                            ArrayList<FormOption> options = new ArrayList<>();
                            FormOption option = new FormOption();
                            option.setValue("1");
                            option.setLabel(t.getText().toString());
                            options.add(option);
                            field.setOptions(options);
                            field.setValue(t.getTag().toString());
                            jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        }
                        break;
                    case "checkbox":
                        field.setValue(((SwitchCompat) v).isChecked() ? "1" : "0");
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "radio":
                        // With nothing checked the id is -1, findViewById returns null and
                        // indexOfChild gives -1, so "-1" is sent. The index counts every child of
                        // the group, not only radio buttons.
                        int radioButtonId = ((RadioGroup) v).getCheckedRadioButtonId();
                        View radioButton = ((RadioGroup) v).findViewById(radioButtonId);
                        int indexIfBtnSelected = ((RadioGroup) v).indexOfChild(radioButton);
                        field.setValue(String.valueOf(indexIfBtnSelected));
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "hour":
                        // Companion views are found by tag suffix: "<tag>_1" is the end-hour
                        // spinner and "<tag>_isActive_1" is the active switch.
                        Spinner endHour = (Spinner) container.findViewWithTag(String.format("%s_1", field.getTag()));
                        SwitchCompat isActive = (SwitchCompat) container.findViewWithTag(String.format("%s_isActive_1", field.getTag()));

                        // Unlike the other required checks, this one does not depend on
                        // visibility.
                        if (field.isRequired() && Utils.isBlank(((FormOption) ((Spinner) v).getItemAtPosition(((Spinner) v).getSelectedItemPosition())).getLabel().trim())) {
                            isValid = false;
                            ((LinearLayout) ((Spinner) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        } else {
                            ((LinearLayout) ((Spinner) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);

                        }
                        if (field.isRequired() && Utils.isBlank(((FormOption) endHour.getItemAtPosition(endHour.getSelectedItemPosition())).getLabel().trim())) {
                            isValid = false;
                            ((LinearLayout) endHour.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        } else {
                            ((LinearLayout) endHour.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                        }

                        field.getTime().setStartHour((((FormOption) ((Spinner) v).getItemAtPosition(((Spinner) v).getSelectedItemPosition())).getLabel()));
                        field.getTime().setEndHour((((FormOption) endHour.getItemAtPosition(endHour.getSelectedItemPosition())).getLabel()));
                        field.getTime().setActive(isActive.isChecked() ? "1" : "0");
                        // The day's values are nested as a json-simple object. It is serialized to
                        // a string and encoded as one value under the field key.
                        org.json.simple.JSONObject hourValues = new org.json.simple.JSONObject();
                        // The stored start and end keep the displayed labels. Only the JSON copy
                        // is converted.
                        String hourValue1 = field.getTime().getStartHour(), hourValue2 = field.getTime().getEndHour();
                        // With dateOrder "1" the labels are 12-hour with English AM/PM and are
                        // converted to 24-hour, e.g. "02:30 PM" becomes "14:30". A label that does
                        // not parse throws into the outer catch. Otherwise the labels are sent
                        // unchanged.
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

                        jsonObject.put(field.getKey(), Uri.encode(hourValues.toString()));
                        break;
                    case "duration":
                        Spinner hourO = ((Spinner) v);
                        // Minutes are tagged "<tag>_1" and seconds "<tag>_2". A required duration
                        // fails only when all three values are "0" and the hour spinner is
                        // visible, so 0/0/5 passes.
                        Spinner minutesO = (Spinner) container.findViewWithTag(String.format("%s_1", field.getTag()));
                        Spinner secondsO = (Spinner) container.findViewWithTag(String.format("%s_2", field.getTag()));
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
                        // Joins the three option values with colons, in hour:minute:second order.
                        field.setValue(String.format("%s:%s:%s", ((FormOption)hourO.getSelectedItem()).getValue(), ((FormOption)minutesO.getSelectedItem()).getValue(), ((FormOption)secondsO.getSelectedItem()).getValue()));
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    case "color":
                    // Sent from the stored value without reading any view.
                    case "value":
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    // Writes fixed keys md_info3 and md_info4 instead of the field key, with no
                    // validation. A second field of this type would overwrite them.
                    case "limit_field":
                        View parent = container.findViewWithTag(String.format("%s", field.getTag()));
                        EditText text1Field = (EditText) parent.findViewWithTag(String.format("1_%s", field.getTag()));
                        EditText text2Field = (EditText) parent.findViewWithTag(String.format("2_%s", field.getTag()));
                        String text1 = text1Field.getText().toString();
                        String text2 = text2Field.getText().toString();
                        jsonObject.put("md_info3", Uri.encode(text1));
                        jsonObject.put("md_info4", Uri.encode(text2));
                        break;
                    // Sends the radio index under the field key, plus the discount amount and
                    // price under fixed keys. Empty boxes count as "0". Both are rewritten in the
                    // view with two decimals and an English dot, e.g. "5" becomes "5.00".
                    // Non-numeric text throws into the outer catch.
                    case "product_discount":
                        radioButtonId = ((RadioGroup) v).getCheckedRadioButtonId();
                        radioButton = ((RadioGroup) v).findViewById(radioButtonId);
                        indexIfBtnSelected = ((RadioGroup) v).indexOfChild(radioButton);
                        field.setValue(String.valueOf(indexIfBtnSelected));
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        View discountView = container.findViewWithTag(String.format("v_%s", field.getTag()));
                        String discountTypeRs = ((EditText) discountView.findViewById(R.id.textDiscount)).getText().toString().trim();
                        String discountPrice = ((EditText) discountView.findViewById(R.id.textAdjust)).getText().toString().trim();
                        if (discountTypeRs.isEmpty()) discountTypeRs = "0";
                        if (discountPrice.isEmpty()) discountPrice = "0";
                        ((EditText) discountView.findViewById(R.id.textDiscount)).setText(String.format(Locale.ENGLISH, "%.2f", Float.valueOf(discountTypeRs)));
                        ((EditText) discountView.findViewById(R.id.textAdjust)).setText(String.format(Locale.ENGLISH, "%.2f", Float.valueOf(discountPrice)));
                        // The sent amount is read back from the box after reformatting.
                        jsonObject.put("md_discount_amount", Uri.encode(((EditText)discountView.findViewById(R.id.textDiscount)).getText().toString()));
                        // md_price is also written by "coupon_type". JSONObject.put replaces an
                        // existing key, so whichever of those fields comes later in the list
                        // decides the sent price.
                        jsonObject.put("md_price", Uri.encode(((EditText)discountView.findViewById(R.id.textAdjust)).getText().toString()));
                        break;
                    // A date is put only when it is not both blank and required. A blank optional
                    // date is sent as an empty string.
                    case "valid_field":
                        View parentView = container.findViewWithTag(String.format("%s", field.getTag()));
                        TextView dateFrom = (TextView) parentView.findViewWithTag(String.format("1_%s", field.getTag()));
                        TextView dateTo = (TextView) parentView.findViewWithTag(String.format("2_%s", field.getTag()));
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
                            // These dates skip Uri.encode, unlike most other values.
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
                        // When required, "0" counts as missing, but "0.0" or "00" do not. The sent
                        // value is the untrimmed text.
                        String toShow = ((EditText) v).getText().toString().trim();
                        if(field.isRequired() && ((EditText) v).getVisibility() == View.VISIBLE && (Utils.isBlank(toShow) || toShow.equals("0"))) {
                            isValid = false;
                            ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        }  else {
                            ((LinearLayout) ((EditText) v).getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                        }
                        field.setValue(((EditText) v).getText().toString());
                        jsonObject.put(field.getKey(), Uri.encode(field.getValue()));
                        break;
                    // Maps radio0 to type "2", radio1 to "1" and radio2 to "3". With none checked,
                    // the type stays at the default "1".
                    case "coupon_type":
                        parentView = container.findViewWithTag(String.format("%s", field.getTag()));
                        RadioButton radio1 = (RadioButton) parentView.findViewById(R.id.radio0);
                        RadioButton radio2 = (RadioButton) parentView.findViewById(R.id.radio1);
                        RadioButton radio3 = (RadioButton) parentView.findViewById(R.id.radio2);
                        EditText textBuy = (EditText) parentView.findViewById(R.id.textBuy);
                        EditText getText1 = (EditText) parentView.findViewById(R.id.textGet);
                        Spinner discountType = (Spinner) parentView.findViewById(R.id.discountType);

                        if(radio1.isChecked()) gftype = "2";
                        if(radio2.isChecked()) gftype = "1";
                        if(radio3.isChecked()) gftype = "3";

                          // A blank box becomes "0". Otherwise the untrimmed text is kept, and the
                          // checks below compare it with "0" literally.
                          buyText=textBuy.getText().toString().trim().equals("")?"0":textBuy.getText().toString();
                          getText=getText1.getText().toString().trim().equals("")?"0":getText1.getText().toString();
                           discountRsText = "0";

                        // This mode needs both buy and get to be non-"0". Backgrounds change only
                        // when at least one of them is "0".
                        if(radio1.isChecked()){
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


                        // In this mode the buy box holds a discount amount. It is sent as md_price
                        // and md_int2 becomes "0"; for example, buy "15" gives md_price "15" and
                        // md_int2 "0".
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
                        // Coupon values go in under fixed keys and, unlike most values, without
                        // Uri.encode.
                        jsonObject.put("md_info5", gftype);
                        jsonObject.put("md_int2", buyText);
                        jsonObject.put("md_int3", getText);
                        jsonObject.put("md_price", discountRsText);
                        jsonObject.put("md_int1", ((FormOption) discountType.getSelectedItem()).getValue());

                        break;
                }
            }
        } catch (Exception e) {
            // a failing field stops processing of the remaining fields
        }
        if (isValid) {
            return AC.buildQuery(jsonObject, true);
        } else {
            return String.valueOf(returnVal);
        }
    }

}
