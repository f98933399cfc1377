package com.selmedor;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.data.model.BusinessInfo;
import com.data.model.Element;
import com.data.model.FormField;
import com.lormeDex.BaseActivity;
import com.lormeDex.BaseFragment2;
import com.paptap.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;

import devTools.JsonTask;
import devTools.Utils;

/**
 * The Composer's work on a module page's elements: loads them (301) and saves them (304) on
 * app_admin.php, builds an element's row, edits an element in the popup with FormBuilder's form of its
 * type and writes the confirmed form back into the element. The element travels as its row's tag.
 */
public class ComposerPresenter implements JsonTask.JsonCallback {

	public interface Listener {
		void onResult(int requestCode, Object responseData);
	}

	public BusinessInfo businessInfo;
	private final Activity activity;
	private final Listener listener;

	public ComposerPresenter(Activity activity, BusinessInfo businessInfo, Listener listener) {
		this.activity = activity;
		this.businessInfo = businessInfo;
		this.listener = listener;
	}

	/** The elements of the page: {code:"1", data:[elements]} (BizSelector.parseElements reads them). */
	public void loadForm(int modId, int parentId) {
		new JsonTask(301, this, activity).execute(String.format("%s/api/app_admin.php?action=getElements&bizid=%s&mod_id=%s&parent=%s",
				Utils.getPref("paptapUrl", activity), businessInfo.getBizId(), modId, parentId), businessInfo.getBizId());
	}

	/** Saves the page: the form body holds mod_id, level, parent and the elements (a JSON string). */
	public void submitForm(int modId, String config) {
		((BaseActivity) activity).showProgressDialog("");
		new JsonTask(304, this, activity).execute(String.format("%s/api/app_admin.php?action=setElements&bizid=%s&mod_id=%s",
				Utils.getPref("paptapUrl", activity), businessInfo.getBizId(), modId), businessInfo.getBizId(), config);
	}

	@Override
	public void getJSON(int code, String output) {
		listener.onResult(code, code == 0 ? activity.getResources().getString(R.string.comunication_error) : output);
	}

	/** A new element of the Composer: its name is its type. */
	public View createElementView(Element element) {
		element.setType(element.getName());
		element.setPictures(BizSelector.pictureSlots(element.getPictures()));
		element.setJsonData(element.getPictures());
		return buildElementView(element, true);
	}

	/** The element's row: its kind and its text or picture; the row's tag is the element. */
	public View buildElementView(Element element, boolean editable) {
		View view = LayoutInflater.from(activity).inflate(R.layout.admin_composer_element, null, false);
		view.setTag(element);
		view.setClickable(editable);
		bindElement(view, element);
		return view;
	}

	private void bindElement(View view, Element element) {
		((TextView) view.findViewById(R.id.elementType)).setText(element.getType().replace('_', ' '));
		String text = !element.getInfo().isEmpty() ? element.getInfo() : !element.getHead().isEmpty() ? element.getHead() : element.getDesc();
		((TextView) view.findViewById(R.id.elementText)).setText(element.getType().equals("Map")
				? String.format("%s %s, %s", element.getStreet(), element.getNumber(), element.getCity()) : text);
		ImageView image = (ImageView) view.findViewById(R.id.elementImage);
		String picture = element.getPictures().optString(element.getType().equals("Slider") ? "2" : "1");
		image.setVisibility(picture.startsWith("http") && !element.getType().equals("PDF") ? View.VISIBLE : View.GONE);
		if (image.getVisibility() == View.VISIBLE)
			Picasso.with(activity).load(picture).into(image);
	}

	/**
	 * The element as the business app's page shows it, in the theme's colours: its title and text (the
	 * content of a link, map address or phone; a PDF's title), its picture (data "1"; a slider's first is
	 * "2"), a video's thumbnail and share button, an audio's play, pause and progress.
	 */
	public View createView(Element element) {
		View view = LayoutInflater.from(activity).inflate(R.layout.element_content, null, false);
		String type = element.getType();
		TextView header = (TextView) view.findViewById(R.id.headerText);
		TextView text = (TextView) view.findViewById(R.id.descriptionText);
		boolean action = type.equals("Web_Link") || type.equals("Map") || type.equals("Phone");
		header.setText(type.equals("PDF") ? "" : element.getTitle());
		text.setText(action ? element.getContent() : type.equals("PDF") ? element.getTitle() : element.getDescription());
		header.setVisibility(header.getText().length() == 0 ? View.GONE : View.VISIBLE);
		text.setVisibility(text.getText().length() == 0 ? View.GONE : View.VISIBLE);
		header.setTextColor(Utils.toColor(businessInfo.getTextColor()));
		text.setTextColor(Utils.toColor(action || type.equals("PDF") ? businessInfo.getAccentColor() : businessInfo.getTextColor()));
		if (type.equals("large_text")) text.setTextSize(22);
		if (type.equals("quote")) text.setTypeface(null, android.graphics.Typeface.ITALIC);
		String picture = element.getJsonData().optString(type.equals("Slider") ? "2" : "1");
		if (type.startsWith("Image") || type.equals("Slider") || type.equals("Video")) {
			ImageView image = (ImageView) view.findViewById(type.equals("Video") ? R.id.thumbImg : R.id.elementImage);
			view.findViewById(type.equals("Video") ? R.id.videoWrapper : R.id.elementImage).setVisibility(View.VISIBLE);
			if (!picture.isEmpty())
				new devTools.ImageLoader(activity).loadImage(Utils.resolveUrl(String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", activity), picture), picture), activity, image);
		}
		view.findViewById(R.id.audioWrapper).setVisibility(type.equals("Audio") ? View.VISIBLE : View.GONE);
		return view;
	}

	/** The form of the element's type in the popup. */
	public void editElement(Element element) {
		FormBuilder.renderElement(element);
		BaseFragment2.addFields(activity, (LinearLayout) activity.findViewById(R.id.popupData));
	}

	/**
	 * Checks the popup's form (a missing required value, a bad link or phone is shown and keeps the
	 * popup open) and writes its values into the row's element. Pictures are the uploaded files' URLs
	 * that the Composer put on the image's frame (the PDF name's tag).
	 */
	public boolean confirmElement(View view) {
		LinearLayout form = (LinearLayout) activity.findViewById(R.id.popupData);
		String payload = FormBuilder.buildPayload(form, "");
		if (payload.startsWith("-")) {
			Utils.showToast(activity, form, activity.getResources().getString(BaseFragment2.refusal(payload)), "error", false);
			return false;
		}
		HashMap<String, String> values = new HashMap<>();
		try {
			for (String pair : payload.split("&")) {
				String[] parts = pair.split("=", 2);
				if (parts.length == 2)
					values.put(URLDecoder.decode(parts[0], "UTF-8"), Uri.decode(URLDecoder.decode(parts[1], "UTF-8")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Element element = (Element) view.getTag();
		if (values.containsKey("md_head")) element.setHead(values.get("md_head"));
		if (values.containsKey("md_desc")) element.setDesc(values.get("md_desc"));
		if (values.containsKey("md_info")) element.setInfo(values.get("md_info"));
		if (element.getType().equals("Map"))
			element.setAddress(values.get("md_info"), values.get("md_info1"), values.get("md_info2"), values.get("md_info3"),
					values.get("md_info4"), values.get("md_info5"));
		try {
			for (FormField field : FormBuilder.fields) {
				View input = form.findViewWithTag(field.getTag());
				if (input == null) continue;
				if (field.getType().equals("image")) {
					Object url = ((View) input.getParent()).getTag();
					String picture = url instanceof String && ((String) url).startsWith("http") ? (String) url : field.getValue();
					// md_pic is the picture (slot 1), md_pic1..md_pic10 a slider's (slots 2..11)
					String key = field.getKey();
					element.getPictures().put(key.equals("md_pic") ? "1" : String.valueOf(Integer.parseInt(key.substring(6)) + 1), picture);
				}
				if (field.getType().equals("pdf")) {
					TextView name = (TextView) input.findViewById(R.id.pdfFileName);
					element.getPictures().put("1", String.valueOf(name.getTag()));
					element.setDesc(name.getText().toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bindElement(view, element);
		return true;
	}

	/** The element as the backend keeps it (the keys BizSelector.parseElements reads). */
	public JSONObject serializeElement(Element element) {
		JSONObject json = new JSONObject();
		try {
			json.put("md_row_id", element.getId());
			json.put("md_element", element.getKind());
			json.put("md_type", element.getType());
			json.put("md_head", element.getHead());
			json.put("md_desc", element.getDesc());
			json.put("md_info", element.getType().equals("Map") ? element.getCountry() : element.getInfo());
			json.put("md_info1", element.getState());
			json.put("md_info2", element.getCity());
			json.put("md_info3", element.getStreet());
			json.put("md_info4", element.getNumber());
			json.put("md_info5", element.getPostcode());
			json.put("md_pictures", element.getPictures());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
