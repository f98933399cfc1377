/*
 * Shows a custom form described by JSON and sends the user's answers to the server. onCreateView
 * reads row_id and the optional form_data_id, themes the save button that sits in the activity's
 * layout, and asks CustomForm to load the form. The form JSON is expected back through onDataEvent
 * with type 1, and showForm then adds one view per field to mainScroll. Tapping save collects the
 * answers through CustomForm and posts them with a JsonTask of id 2, whose reply arrives in
 * getJSON. A formDataId of "0" means a new, editable submission; any other value locks every
 * field, and onResume shows the save bar only in the "0" case.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.AttributeGroup;
import com.data.model.Element;
import com.data.model.FormField;
import com.selmedor.CustomForm;
import com.paptap.R;

import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.ToolbarStyler;
import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FormFragment extends BizBaseFragment implements View.OnClickListener, CustomForm.DataListener{
	
	String rowId;
	/**
	 * Stays "0" unless the arguments carry form_data_id, and that value decides both field locking
	 * and whether the save bar is shown.
	 */
	String formDataId = "0";
	ViewGroup container3;
	/**
	 * Replaced by showForm with the parsed field list, then handed to collectAnswers so the
	 * answers can be matched to their fields.
	 */
	ArrayList<FormField> fields = new ArrayList<FormField>();
	ArrayList<Element> visibleFields = new ArrayList<Element>();
	ArrayList<Element> hiddenFields = new ArrayList<Element>();
	LinearLayout mainScroll; 
	boolean editable=true;
	String defaultColor="FFFFFF";
	AttributeGroup answers = new AttributeGroup();

	HashMap<String, String> answerMap = new HashMap<String, String>();

	Element currentItem2 = new Element();
	float startX = 0;
	float startY = 0;
	int mode = 1;
	int state = 0;

	boolean loaded = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.frame_form, container, false);

		container3 = container;
		rootView = view;
		activity = (Activity) view.getContext();
		this.inflater= inflater;
		bizHelper  =  new DatabaseHelper(activity);
		applyTheme(false);
		 
		
		//carrega parametros
		Bundle args = getArguments();
		rowId = args.getString("row_id");
		// form_data_id is optional; without it the fragment treats the form as a fresh submission.
		if(args.containsKey("form_data_id"))
		{
			formDataId = args.getString("form_data_id");
		}

		// The save bar belongs to the activity's layout, not to this fragment's view, so it is
		// looked up through getActivity().
		LinearLayout rv=  ((LinearLayout)getActivity().findViewById(R.id.saveMainLayout));
		
		rv.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));	
		
		mainScroll = (LinearLayout)rootView.findViewById(R.id.main_scroll);
		
		// ADJUST_RESIZE shrinks the window while the keyboard is open, so the lower fields can
		// still be scrolled into view.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		new ToolbarStyler(getActivity(), mainScroll).apply();

		TextView saveButton =  ((TextView)getActivity().findViewById(R.id.btnSaveMainLayout));
		
		// The cast requires the button's background to be a GradientDrawable; any other drawable
		// would throw a ClassCastException here.
		GradientDrawable savebackDraw=(GradientDrawable)saveButton.getBackground();
		savebackDraw.setColor(Color.parseColor(AppData.Session.ThemeConfig.getButtonColor()));
		saveButton.setTextColor(Color.parseColor(Utils.formatColor(AppData.Session.ThemeConfig.getTextColor())));
		saveButton.setText(getResources().getString(R.string.menu_label_226));
		saveButton.setOnClickListener(this);

		// readArguments runs before populateCategories, and rowId and formDataId are already set
		// at this point because loadForm needs them.
		readArguments();
		populateCategories();

		return view;
	}


	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if(id == R.id.btnSaveMainLayout)
		{
			// Disabled at once to block double submissions; every path that does not start a
			// request turns it back on, and getJSON turns it on again after the reply.
			v.setClickable(false);
			// If nothing has been filled in, no request is made and only a toast is shown.
			if(CustomForm.hasAnswers(mainScroll))//verifica se há valores preenchidos
			{
				if(Utils.isOnline(getContext()))
				{
					((BizBaseActivity)getActivity()).showProgress("");
					Utils.hideKeyboard(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE),v.getWindowToken());
					
					CustomForm cf = new CustomForm(getActivity(), this);
					
					String fieldsStringJSON = cf.collectAnswers(mainScroll, fields);
					
					// "-1": required fields missing, "-2": no question answered
					if(fieldsStringJSON.equals("-1") || fieldsStringJSON.equals("-2"))
					{
						v.setClickable(true);
						((BizBaseActivity)getActivity()).dismissProgress();
						if(fieldsStringJSON.equals("-1")){
							Utils.showToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.fill_required_fields), "error", false);
						}					
						if(fieldsStringJSON.equals("-2")){
							Utils.showToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.answer_one_question), "error", false);
						}
					}
					else
					{
						// The URL is built from the stored paptapUrl preference, with action
						// saveCustomForm, formid set to rowId and bizid set to the user id. The
						// task also receives the user id and the answers JSON, and its id 2 routes
						// the reply to getJSON.
						new JsonTask(2, this, getContext()).execute(new String[]{String.format("%s/api/user_forms.php?action=%s&formid=%s&bizid=%s", Utils.getPref("paptapUrl",getContext()),"saveCustomForm", rowId, AppData.Session.user.getId()),AppData.Session.user.getId(), fieldsStringJSON});
					}
				}
				else
				{
					v.setClickable(true);
					Utils.showToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet),"error");
				}
			}
			else
			{
				v.setClickable(true);	
				Utils.showToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getString(R.string.answer_one_question),"error");
			}
		}
	}
	
	
	private void populateCategories()
	{
		// Loading is delegated to CustomForm; the fields are built only later, when the form JSON
		// comes back through onDataEvent.
		setHeaderText(modName);
		CustomForm cf = new CustomForm(getActivity(), this);
		cf.loadForm(rowId,formDataId);

	}

	private void showForm(JSONObject jsonForm)
	{
		TextView header = (TextView)rootView.findViewById(R.id.headerText);
		// setBreakStrategy exists only from API 23 (M) on, so older devices keep their default
		// line breaking.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) header.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
		header.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getHeaderColor()));
		
		TextView descText = (TextView)rootView.findViewById(R.id.descriptionText);
		descText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getHeaderColor()));
		
		try
		{
			// If parsing throws, fields keeps its earlier contents, which is an empty list on
			// first load, and the loop below builds from that list.
			fields = CustomForm.parseFields(jsonForm.getJSONArray("fields"));//carrega os campos da lista
			header.setText(jsonForm.getString("header"));
			descText.setText(jsonForm.getString("description"));

			// An empty header or description is hidden so it takes no space above the fields.
			if(jsonForm.getString("header").isEmpty())
			{
				header.setVisibility(View.GONE);
			}
			if(jsonForm.getString("description").isEmpty())
			{
				descText.setVisibility(View.GONE);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}


		CustomForm cf = new CustomForm(getActivity(), this);
		for(FormField f : fields)
		{
			// Any stored submission, meaning any id other than "0", locks every field before its
			// view is created.
			if(!formDataId.equals("0"))
			{
				f.setLocked(true);
			}
			
			// A type other than these five gets no view at all.
			switch(f.getType())
			{
				case "TEXT":
					mainScroll.addView(cf.createTextField(f));
					break;
				case "PARAGRAPH":
					mainScroll.addView(cf.createParagraphField(f));
					break;
				case "DATE":
					mainScroll.addView(cf.createDateField(f,this));
					break;
				case "CHECKBOX":
					mainScroll.addView(cf.createCheckboxField(f));
					break;
				case "COMBO":
					mainScroll.addView(cf.createComboField(f));
					break;
			}

		}
		((BizBaseActivity)getActivity()).dismissProgress();
	}

	@Override
	public void onDataEvent(int type, Object jsonText)
	{
		// Only type 1, the loaded form, is handled; every other event type is ignored.
		if(type == 1)
		{
			// popula o array
			try
			{
				JSONObject json = new JSONObject(jsonText.toString());
				showForm(json);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	@Override
	public void getJSON(int id, String result) {
		super.getJSON(id, result);
		((BizBaseActivity)getActivity()).dismissProgress();
		
		// Id 2 is the save request started in onClick.
		if(id == 2)
		{
			getActivity().findViewById(R.id.btnSaveMainLayout).setClickable(true);
			((BizBaseActivity)getActivity()).dismissProgress();
			// Only a reply of code "1" saved the answers; any other is shown as a communication error.
			int message = R.string.comunication_error;
			try
			{
				if(new JSONObject(result).getString("code").equals("1"))
					message = R.string.thank_you_filling_form;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			Utils.showToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getActivity().getString(message), "error", false);
			
			((BizBaseActivity) getActivity()).setNavEnabled(true);
		}
	}
	
	@Override
	public void onPause()
	{
		
		// Hides the save bar when leaving, and for layoutType "1" brings back the menu that
		// onResume hid.
		getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.GONE);

		if(((BizBaseActivity) getActivity()).layoutType.equals("1")){
			showMenu();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// The save bar and the hidden menu apply only to new submissions; a stored form is shown
		// without a save option.
		if(formDataId.equals("0"))
		{
			getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.VISIBLE);

			if(((BizBaseActivity) getActivity()).layoutType.equals("1")){
				hideMenu();
			}
		}
		super.onResume();

	}
	
}
