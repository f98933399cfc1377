package com.selmedor;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.data.model.Business;
import com.data.model.Element;
import com.data.model.Employee;
import com.data.model.FormField;
import com.data.model.FormOption;
import com.data.model.Loyalty;
import com.data.model.Module;
import com.data.model.Service;
import com.paptap.R;
import devTools.JsonTask;
import devTools.Utils;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Form definitions live in static state, so every instance reads and writes the same fields list
 * and the same saved values. The instance adds only a title and a status view.
 */
public class FormBuilder implements com.fourmob.datetimepicker.date.b_2.b_3, JsonTask.JsonCallback {

    public static ArrayList<FormField> fields = new ArrayList<>();
    public static Bundle savedState;

    public static int mode;
    public final String title;

    public static Object pendingValue;


    public static Object formContainer;
    public static View currentView;


    public static com.google.android.gms.maps.c_2 map;
    public static com.google.android.gms.maps.model.c_2 marker;
    public TextView statusText;

    /**
     * The row argument identifies which form row produced the data passed with it.
     */
    public interface FormCallback {
        void onResult(int row, Object data);
    }

    private static void addCardFields(Loyalty loyalty, Context context) {

        // Every builder clears the shared list first, so it holds only the last form built. If a
        // step throws, the empty catch leaves just the fields added before the failure.
        fields.clear();
        try {
            ArrayList<FormOption> options = new ArrayList<>();
            FormOption opt = new FormOption();
            opt.setId("plus");opt.setText("10 + 1");options.add(opt);
            opt = new FormOption();
            // This text is passed to setText directly, not through String.format, so the bare "%"
            // shows as is. Routing it through a format call would need "%%".
            opt.setId("discount");opt.setText("10 + %");options.add(opt);
            opt = new FormOption();
            opt.setId("gift");opt.setText(String.format("10 + %s", context.getResources().getString(R.string.gift)));options.add(opt);

            fields.add(createField(context.getResources().getString(R.string.card_type), "md_program_type", "md_program_type", "combo", "form_combobox", loyalty.getProgramType(), false, options));
            fields.add(createField(context.getResources().getString(R.string.headline), "md_head", "md_head", "text", "form_textfieldn", loyalty.getHeadline(), true, 50));
            // In each image field the last float equals height divided by width, here 400 / 640 =
            // .625. The 580×320 fields use .55 because 320 / 580 ≈ .55, and the 500×250 logo uses
            // .5.
            fields.add(createField(context.getResources().getString(R.string.card_image), "md_pic", "md_pic", "image", "form_image", loyalty.getImage(), true, 640, 400, 1f, .625f));
            fields.add(createField(context.getResources().getString(R.string.forms_description), "md_desc", "md_desc", "bigtext", "form_textbigfield", loyalty.getDescription(), true, 255));
            // The validation field reads these options by position. Id "0" is the start date, "1"
            // is the end date and "2" starts at "0", so their order and ids must stay fixed.
            ArrayList<FormOption> optionsValidFrom = new ArrayList<>();
            FormOption fromOptionYear1 = new FormOption();
            // Only a date is stored, so a midnight time is appended before formatting. For example
            // "2020-01-31" becomes "2020-01-31 00:00:00". An empty date skips formatting and stays
            // empty.
            fromOptionYear1.setId("0");fromOptionYear1.setText(loyalty.getValidFrom().isEmpty() ? "" : Utils.formatDate(String.format("%s 00:00:00", loyalty.getValidFrom())));optionsValidFrom.add(fromOptionYear1);
            FormOption toOptionYear1 = new FormOption();
            toOptionYear1.setId("1");toOptionYear1.setText(loyalty.getValidTo().isEmpty() ? "" : Utils.formatDate(String.format("%s 00:00:00", loyalty.getValidTo())));optionsValidFrom.add(toOptionYear1);
            FormOption fromOptionYear2 = new FormOption();
            fromOptionYear2.setId("2");fromOptionYear2.setText("0");optionsValidFrom.add(fromOptionYear2);
            fields.add(createField("", "valid_field", "valid_field", "valid_field", "form_validation", "", false, optionsValidFrom));
            fields.add(createField(context.getResources().getString(R.string.disclaimer), "md_disclaimer", "md_disclaimer", "bigtext", "form_textbigfield", loyalty.getDisclaimer(), false, 4000));
            // This hidden field sends the loyalty id back with the form values. The user never
            // edits it.
            fields.add(createField("", "loyalty_id", "loyalty_id", "value", "", String.valueOf(loyalty.getId()), false));
        }catch (Exception e) {  }
    }

    private static void addModuleFields(Element module, Context context) {

        fields.clear();
        //mode_id, row_id,level_no, md_parent, md_content

        if(module.getModuleId() == 3) {
            fields.add(createField(context.getResources().getString(R.string.title), "md_head", "md_head", "text", "form_textfieldn", module.getHead(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.card_image), "md_icon", "md_icon", "image", "form_image", module.getIcon(), true, 580, 320, 1f, .55f));
        } else if(module.getModuleId() == 4) {
            fields.add(createField(context.getResources().getString(R.string.title), "md_head", "md_head", "text", "form_textfieldn", module.getHead(), true, 50));
            // Module 4 offers an image only when its content flag is 0.
            if(module.getContent() == 0)fields.add(createField(context.getResources().getString(R.string.card_image), "md_icon", "md_icon", "image", "form_image", module.getIcon(), false, 580, 320, 1f, .55f));
        } else if(module.getModuleId() == 24) {
            fields.add(createField(context.getResources().getString(R.string.title), "md_head", "md_head", "text", "form_textfieldn", module.getHead(), true, 50));
            // Module 24 offers a subtitle only when its content flag is 1, but it always offers an
            // image.
            if(module.getContent() == 1)fields.add(createField(context.getResources().getString(R.string.subtitle), "md_desc", "md_desc", "text", "form_textfieldn", module.getDesc(), false, 50));
            fields.add(createField(context.getResources().getString(R.string.card_image), "md_icon", "md_icon", "image", "form_image", module.getIcon(), false, 580, 320, 1f, .55f));
        } else {
            fields.add(createField(context.getResources().getString(R.string.title), "md_head", "md_head", "text", "form_textfieldn", module.getHead(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.subtitle), "md_desc", "md_desc", "text", "form_textfieldn", module.getDesc(), false, 50));
            // Unlike the other image fields, this 200×200 field passes .5f and 1f, so its last
            // float is not height divided by width. Keep that in mind before copying sizes between
            // fields.
            fields.add(createField(context.getResources().getString(R.string.card_image), "md_icon", "md_icon", "image", "form_image", module.getIcon(), false, 200, 200, .5f, 1f));
        }

        // These hidden value fields are added after every branch, so each module form carries the
        // same identifiers back whatever its visible fields are. This method has no catch, so an
        // exception here reaches the caller.
        fields.add(createField("", "md_mod_id", "md_mod_id", "value", "", String.valueOf(module.getModuleId()), false));
        fields.add(createField("", "md_row_id", "md_row_id", "value", "", String.valueOf(module.getRowId()), false));
        fields.add(createField("", "md_level_no", "md_level_no", "value", "", String.valueOf(module.getLevelNo()), false));
        fields.add(createField("", "md_parent", "md_parent", "value", "", String.valueOf(module.getParent()), false));
        fields.add(createField("", "md_content", "md_content", "value", "", String.valueOf(module.getContent()), false));

    }

    private static void addPreviewFields(Element module, Context context) {

        fields.clear();
        //mode_id, row_id,level_no, md_parent, md_content

        JSONObject json = module.getPictures(); String pic = "";
        // A missing "1" key in the pictures object throws. The catch leaves pic as "", so the form
        // still builds without a picture.
        try { pic = json.getString("1");} catch (Exception e) {  e.printStackTrace(); }

        fields.add(createField(context.getResources().getString(R.string.forms_link), "md_info", "md_info", "text", "form_textfieldn", module.getInfo(), true, 255, 16));
        // Row 0 gets no thumbnail. The hidden md_pic value added at the end still carries the
        // picture key in that case.
        if(module.getRowId() != 0)fields.add(createField(context.getResources().getString(R.string.preview_thumb), "md_pic", "md_pic", "image_readonly", "form_image", pic, false, 580, 320, 1f, .55f));


        fields.add(createField("", "md_mod_id", "md_mod_id", "value", "", String.valueOf(module.getModuleId()), false));
        fields.add(createField("", "md_row_id", "md_row_id", "value", "", String.valueOf(module.getRowId()), false));
        fields.add(createField("", "md_level_no", "md_level_no", "value", "", String.valueOf(module.getLevelNo()), false));
        fields.add(createField("", "md_parent", "md_parent", "value", "", String.valueOf(module.getParent()), false));
        fields.add(createField("", "md_content", "md_content", "value", "", String.valueOf(module.getContent()), false));
        fields.add(createField("", "md_element", "md_element", "value", "", String.valueOf(module.getElement()), false));
        // This reuses the md_pic name of the read-only thumbnail, so both entries exist whenever
        // rowId is not 0.
        fields.add(createField("", "md_pic", "md_pic", "value", "", pic, false));
    }

    private static void addBusinessHeaderFields(Business business, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.title), "biz_mod_mobile_name", "biz_mod_mobile_name", "text", "form_textfieldn", business.getMobileName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.forms_app_logo), "biz_logo", "biz_logo", "image", "form_image", business.getLogo(), true, 500, 250, 1f, .5f));
            // This hidden struct value goes with every business form so the result can be tied
            // back to the same business layout.
            fields.add(createField("", "biz_mod_struct", "biz_mod_struct", "value", "", String.valueOf(business.getStruct()), false));
        } catch (Exception e) { }
    }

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
            // Each list starts with a blank entry with id "". This gives the combo an empty choice
            // and a match when no default is assigned.
            option.setId("");option.setText("");option.setDetail("");epmloyees.add(option);
            for(Employee employee : business.getEmployees()) {
                FormOption opt = new FormOption();
                opt.setId(employee.getId());opt.setText(employee.getName());opt.setDetail(employee.getDetail());epmloyees.add(opt);
            }
            // The field name "employees" differs from its key "default_employee". Code that looks
            // fields up must use the one it expects.
            fields.add(createField(context.getResources().getString(R.string.assign_employee), "employees", "default_employee", "combo", "form_combobox", String.valueOf(business.getDefaultEmployee()), true, epmloyees));

            option = new FormOption();
            option.setId("");option.setText("");option.setDetail("");services.add(option);
            for(Service service : business.getServices()) {
                FormOption opt = new FormOption();
                // Service ids are converted with String.valueOf, while employee ids are passed as
                // they come. Service options also get no detail text.
                opt.setId(String.valueOf(service.getId()));opt.setText(service.getName());services.add(opt);
            }
            fields.add(createField(context.getResources().getString(R.string.assign_service), "default_service", "default_service", "combo", "form_combobox", String.valueOf(business.getDefaultService()), true, services));

            fields.add(createField("", "biz_mod_struct", "biz_mod_struct", "value", "", String.valueOf(business.getStruct()), false));
        } catch (Exception e) { }
    }

    private static void addBusinessButtonFields(Business business, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.general), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.title), "biz_mod_mobile_name", "biz_mod_mobile_name", "text", "form_textfieldn", business.getMobileName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.forms_app_logo), "biz_logo", "biz_logo", "image", "form_image", business.getLogo(), true, 500, 250, 1f, .5f));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "XLbutton", "admin_menu_one_button", "", false));
            fields.add(createField("", "biz_mod_struct", "biz_mod_struct", "value", "", String.valueOf(business.getStruct()), false));
        } catch (Exception e) { }
    }

    private static void addBusinessSizeFields(Business business, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.general), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.title), "biz_mod_mobile_name", "biz_mod_mobile_name", "text", "form_textfieldn", business.getMobileName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "XLbutton", "admin_menu_one_button", "", false));
            // The four size buttons are added in the order L, M, S, XS. Each one carries its size
            // code as its value.
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "smallButton", "admin_menu_small_button", "L", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "smallButton", "admin_menu_small_button", "M", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "smallButton", "admin_menu_small_button", "S", false));
            fields.add(createField(context.getResources().getString(R.string.content), "", "", "smallButton", "admin_menu_small_button", "XS", false));
            fields.add(createField("", "biz_mod_struct", "biz_mod_struct", "value", "", String.valueOf(business.getStruct()), false));
        } catch (Exception e) { }
    }

    private static void addPageFields(Module page, Context context) {
        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.page_name), "mod_name", "mod_name", "text", "form_textfieldn", page.getName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.mobile_page_name), "mod_mobile_name", "mod_mobile_name", "text", "form_textfieldn", page.getMobileName(), true, 15));
            fields.add(createField(context.getResources().getString(R.string.page_icon), "mod_icon", "mod_icon", "image", "form_image", page.getIcon(), true, 290,290,1f,1f));
            fields.add(createField("", "mod_id", "mod_id", "value", "", String.valueOf(page.getId()), false));
            // The flag is "1" when the icon path contains "mod" and "0" otherwise. It is computed
            // from the same icon that is shown above it.
            fields.add(createField("", "default_image", "default_image", "value", "", page.getIcon().contains("mod") ? "1" : "0", false));
        } catch (Exception e) { }
    }

    private static void addParagraphFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_paragraph), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false));
            // The description is the required field here, and the label is optional.
            fields.add(createField(context.getResources().getString(R.string.forms_description), "md_info", "md_info", "bigtext", "form_textbigfieldinline", element.getInfo(), true));
        } catch (Exception e) { }
    }

    private static void addLargeTextFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_large_text), "", "", "label", "form_label", "", false));
            // The plain text is required and the marked text is optional.
            fields.add(createField(context.getResources().getString(R.string.forms_text), "md_info", "md_info", "bigtext", "form_textbigfieldinline", element.getInfo(), true));
            fields.add(createField(context.getResources().getString(R.string.forms_marked_text), "md_desc", "md_desc", "bigtext", "form_textbigfieldinline", element.getDesc(), false, 255));
        } catch (Exception e) { }
    }

    private static void addQuoteFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_quote), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_quote), "md_info", "md_info", "bigtext", "form_textbigfieldinline", element.getInfo(), true));
            fields.add(createField(context.getResources().getString(R.string.menu_label_19), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 255));
            fields.add(createField(context.getResources().getString(R.string.forms_position), "md_head", "md_head", "text", "form_textfieldn", element.getHead(), false, 255));
        } catch (Exception e) { }
    }

    private static void addPhoneFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.menu_label_245), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            // The phone input type sets the keyboard for entering numbers.
            fields.add(createField(context.getResources().getString(R.string.phone_number), "md_info", "md_info", "text", "form_textfieldn", element.getInfo(), true, 15, InputType.TYPE_CLASS_PHONE));
        } catch (Exception e) { }
    }

    private static void addLinkFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_link), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            // The URI variation sets the text input for links.
            fields.add(createField(context.getResources().getString(R.string.forms_link), "md_info", "md_info", "text", "form_textfieldn", element.getInfo(), true, 255, InputType.TYPE_TEXT_VARIATION_URI));
        } catch (Exception e) { }
    }

    private static void addAudioFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_audio), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            fields.add(createField(context.getResources().getString(R.string.forms_link), "md_info", "md_info", "text", "form_textfieldn", element.getInfo(), true, 255, InputType.TYPE_TEXT_VARIATION_URI));
        } catch (Exception e) { }
    }

    private static void addImageFields(Element element, Context context) {
        fields.clear();
        try {
            JSONObject json = element.getPictures();

            fields.add(createField(context.getResources().getString(R.string.descr_image), "", "", "label", "form_label", "", false));
            // A missing "1" key in the pictures object makes getString throw. The form is then
            // left with only the label field.
            fields.add(createField(context.getResources().getString(R.string.forms_image), "md_pic", "md_pic", "image", "form_image", json.getString("1"), true, 580,320,1f,.55f));
        } catch (Exception e) { }
    }

    private static void addVideoFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_video), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            fields.add(createField(context.getResources().getString(R.string.forms_link), "md_info", "md_info", "text", "form_textfieldn", element.getInfo(), true, 255, InputType.TYPE_TEXT_VARIATION_URI));
        } catch (Exception e) { }
    }

    private static void addPdfFields(Element element, Context context) {

        fields.clear();
        try {
            JSONObject json = element.getPictures();

            fields.add(createField(context.getResources().getString(R.string.element_pdf), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_head", "md_head", "text", "form_textfieldn", element.getHead(), true, 25));
            ArrayList<FormOption> options = new ArrayList<>();
            FormOption opt = new FormOption();
            opt.setId("1");opt.setText(element.getDesc());options.add(opt);
            // The PDF file comes from picture key "1", and its display text comes from the
            // description through the single option with id "1". A missing key ends the form after
            // the label field.
            fields.add(createField(context.getResources().getString(R.string.form_file), "md_pdf", "md_pdf", "pdf", "form_pdf", json.getString("1"), true, options));
        } catch (Exception e) { }
    }

    private static void addLocationFields(Element element, Context context) {

        fields.clear();
        try {
            fields.add(createField(context.getResources().getString(R.string.element_location), "", "", "label", "form_label", "", false));
            fields.add(createField(context.getResources().getString(R.string.forms_label), "md_desc", "md_desc", "text", "form_textfieldn", element.getDesc(), false, 25));
            // The country field has the name "md_country" but the key "md_info", unlike the other
            // address parts, where name and key match.
            fields.add(createField(context.getResources().getString(R.string.label_country), "md_country", "md_info", "text", "form_textfieldn", element.getCountry(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.label_state), "md_info1", "md_info1", "text", "form_textfieldn", element.getState(), false, 50));
            fields.add(createField(context.getResources().getString(R.string.city), "md_info2", "md_info2", "text", "form_textfieldn", element.getCity(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.street), "md_info3", "md_info3", "text", "form_textfieldn", element.getStreet(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.number), "md_info4", "md_info4", "text", "form_textfieldn", element.getNumber(), true, 50));
            fields.add(createField(context.getResources().getString(R.string.postcode), "md_info5", "md_info5", "text", "form_textfieldn", element.getPostcode(), false, 50));

            // Joins the non-empty address parts into one line for the map field
            ArrayList<String> localization = new ArrayList();
            // Each part is compared to "". A null part throws here, and the form then ends without
            // the map field.
            if(!element.getCountry().equals(""))localization.add(element.getCountry());
            if(!element.getState().equals(""))localization.add(element.getState());
            if(!element.getCity().equals(""))localization.add(element.getCity());
            if(!element.getStreet().equals(""))localization.add(element.getStreet());
            if(!element.getNumber().equals(""))localization.add(element.getNumber());
            if(!element.getPostcode().equals(""))localization.add(element.getPostcode());

            // Empty parts were skipped above, so no doubled separators appear. A country "X",
            // empty state and city "Y" give "X, Y", and all-empty parts give "".
            String location = TextUtils.join(", ", localization);

            // The map field takes the element's own description as its label rather than a
            // resource string.
            fields.add(createField(element.getDesc(), "", "", "map", "form_map", location, false));
        } catch (Exception e) { }
    }


}
