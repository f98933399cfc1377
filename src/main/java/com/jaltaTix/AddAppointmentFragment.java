/*
 * Lets the user choose an employee, a meeting type or both from wrapped rows of chip cells, then
 * opens a set-meeting screen with the choice. onCreateView themes the views and calls
 * BookingApi.getEmployees with an empty id. The code 618 reply in getJSON fills employees and
 * calls clearChatCache, which builds the employee rows and then requests meeting types. The code
 * 619 reply builds the meeting type rows in populateCategories, which also replays any preselected
 * cell. Choosing one side snapshots the other list into savedMeetingTypes or savedEmployees and
 * refetches it filtered by the choice. Clearing the choice restores the snapshot and rebuilds the
 * rows.
 */
package com.jaltaTix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paptap.R;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.squareup.picasso.Picasso;

import com.data.model.AppData;
import com.data.model.Employee;
import com.selmedor.BookingApi;
import com.selmedor.EmptyViewFactory;
import config.AnimationConfig;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.RoundedImageView;

/**
 * Gets network replies through two callbacks: getJSON for parsed data and onRequestError for
 * failures. onTimeSet is implemented but has an empty body.
 */
public class AddAppointmentFragment extends BizBaseFragment implements com.selmedor.BookingApi.BookingListener, TimePickerDialog.OnTimeSetListener, JsonTask.JsonCallback {

	/**
	 * scheduleWithLayout receives the employee rows and serviceTypeLayout the meeting type rows.
	 * withLayout and serviceTypeContainer are the sections that collapse to 45dp while a choice is
	 * shown.
	 */
	private LinearLayout scheduleWithLayout, serviceTypeLayout, withLayout;
	private LinearLayout serviceTypeContainer;
	private RelativeLayout mainLayout;
	/**
	 * employees and meetingTypes are the lists currently rendered as rows. A filtered reply
	 * replaces them wholesale.
	 */
	private ArrayList<com.data.model.Employee> employees = new ArrayList<>();
	/**
	 * Copy of employees taken just before a fetch filtered by meeting type. It is restored when
	 * that choice is cleared or the set-meeting screen opens, and null means no copy is waiting.
	 */
	private ArrayList<com.data.model.Employee> savedEmployees;
	private ArrayList<com.data.model.MeetingType> meetingTypes = new ArrayList<>();
	/**
	 * Copy of meetingTypes taken just before a fetch filtered by employee. It follows the same
	 * restore and null rules as savedEmployees.
	 */
	private ArrayList<com.data.model.MeetingType> savedMeetingTypes;
    private RelativeLayout employeeContainer;
    private RelativeLayout serviceContainer;
	/**
	 * openSetMeetingScreen proceeds only when at least one of selectedEmployee and
	 * selectedMeetingType is non-null.
	 */
	private Employee selectedEmployee;
	private com.data.model.MeetingType selectedMeetingType;
	/**
	 * "-1" means no preselection. Each id goes back to "-1" once its cell has been clicked
	 * programmatically, so the replay happens once.
	 */
	private String preSelectedEmployeeId, preSelectedMeetingTypeId;
	private View.OnClickListener employeeClickListener, meetingTypeClickListener;
	private Button searchButton;
	private String searchQuery = "";
	/**
	 * Set while rows are built to the cell whose id matches a preselected id. When both are still
	 * set after a meeting type animation ends, the set-meeting screen opens automatically.
	 */
	private View selectedEmployeeView, selectedMeetingTypeView;
	
	private boolean isLoading = false, isRefreshing = false;
	private ArrayList<HashMap<String , String >> employeeRecords = new ArrayList<>();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		activity = getActivity();
        Bundle args = getArguments();

		// A missing argument becomes "-1", the sentinel that the row builders and the replay logic
		// compare against.
		preSelectedEmployeeId = (args.getString("preSelectedEmployeeId") == null) ? "-1" : args.getString("preSelectedEmployeeId");
		preSelectedMeetingTypeId = (args.getString("preSelectedMeetingTypeId") == null) ? "-1" : args.getString("preSelectedMeetingTypeId");
		
        readArguments();
        // When modId is "0", the fragment falls back to a fixed module id, to the session's module
        // name and preselected ids, and sets animating, which later shows the logo shade.
        if(modId.equals("0")) {
			modId =  "17";
			modName = AppData.Session.getModName();
			preSelectedEmployeeId = AppData.Session.getPreSelectedEmployeeId();
			preSelectedMeetingTypeId = AppData.Session.getPreSelectedMeetingTypeId();
			animating = true;
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.addappointment, container, false);
		this.rootView = rootView;
		this.inflater = inflater;
		this.container = container;

        bizHelper = new DatabaseHelper(activity);
        imageLoader = new ImageLoader(activity);
		extraText = AnimationConfig.extraText;

		applyTheme(false);

		headerLayout = (RelativeLayout) rootView.findViewById(R.id.container_main);
		mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainRelativeLayout);

		if (animating) {
			LinearLayout mainLogoShadeLayout = (LinearLayout) this.rootView.findViewById(R.id.imageMainLogoShade);
			mainLogoShadeLayout.setVisibility(View.VISIBLE);
			loadBizLogo();
		}

		// Only the animating launch replaces the info area with an empty no-internet view. Other
		// offline launches still build the screen and show a toast further down.
		if (animating && !Utils.isOnline((Context) activity)) {
			RelativeLayout infoWrapper = (RelativeLayout) rootView.findViewById(R.id.infoWrapper);
			infoWrapper.setVisibility(View.GONE);
			View noInternetView = EmptyViewFactory.createEmptyView(activity, activity.getResources().getString(R.string.no_internet));
			headerLayout.addView(noInternetView);
		} else {
			getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);

			serviceTypeContainer = (LinearLayout) rootView.findViewById(R.id.serviceTypeLinearLayout);
			withLayout = (LinearLayout) rootView.findViewById(R.id.withLinearLayout);
			employeeContainer = (RelativeLayout) rootView.findViewById(R.id.employeeContainer);
			serviceContainer = (RelativeLayout) rootView.findViewById(R.id.serviceContainer);
			scheduleWithLayout = (LinearLayout) rootView.findViewById(R.id.scheduleWithMainLayout);
			serviceTypeLayout = (LinearLayout) rootView.findViewById(R.id.serviceTypeMainLayout);
			searchButton = (Button) rootView.findViewById(R.id.searchButton);

			// Layout type "1" gets 17dp side margins and a 50dp bottom margin on the search
			// button.
			if (((BizBaseActivity)activity).layoutType.equals("1")) {
				int margin = Utils.dpToPx(17);
				int bottommargin = Utils.dpToPx(50);
				RelativeLayout.LayoutParams searchButtonParams = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
				searchButtonParams.setMargins(margin, 0, margin, bottommargin);
			}

			TextView newAppointmentText = (TextView) rootView.findViewById(R.id.newAppointmentText);
			TextView withText = (TextView) rootView.findViewById(R.id.withText);
			TextView meetingTypeText = (TextView) rootView.findViewById(R.id.meetingTypeText);
			TextView serviceTypeText = (TextView) rootView.findViewById(R.id.serviceTypeText);
			TextView scheduleWithText = (TextView) rootView.findViewById(R.id.scheduleWithText);

			// Color.parseColor throws IllegalArgumentException on a colour string it cannot parse,
			// so every theme value read here must be a valid colour.
			employeeContainer.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));
			serviceContainer.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));
			scheduleWithLayout.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));
			serviceTypeLayout.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));

			searchButton.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getButtonTextColor()));
			((GradientDrawable)searchButton.getBackground()).setColor(Color.parseColor(AppData.Session.ThemeConfig.getButtonColor()));
			searchButton.setOnClickListener(v -> {
				// Launch book an appointment
				openSetMeetingScreen();
			});

			if(Utils.isEmpty(modName))
				modName = AppData.Session.getModName();

			setHeaderText(modName);
			newAppointmentText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
			withText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
			meetingTypeText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
			serviceTypeText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
			scheduleWithText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

			// The listeners must exist before any rows are built, because clearChatCache and
			// populateCategories attach them to every cell.
			employeeClickListener = createEmployeeClickListener();
			meetingTypeClickListener = createMeetingTypeClickListener();

			// Asks for both calendar permissions together when either one is missing.
			if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}, 501);
			}
			// Both lists are empty on the first creation, so data is fetched. When the view is
			// recreated on a fragment that kept its lists, the rows are rebuilt from memory with
			// no request. clearChatCache then only dismisses progress, because meetingTypes is
			// non-empty.
			if (employees.size() == 0 && meetingTypes.size() == 0) {
				if (Utils.isOnline((Context) activity)) {
					// Starts the chain getEmployees, then getJSON 618, then clearChatCache, then
					// getMeetingTypes, then getJSON 619, then populateCategories.
					BookingApi.getEmployees("", this);
				} else {
					Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
					try {
						((BizBaseActivity) getActivity()).dismissProgress();
					} catch (Exception e) { }
				}
			} else {
				clearChatCache();
				populateCategories();
			}
		}

		return rootView;
    }

    /**
     * Checks connectivity and requires at least one choice, then builds the bundle for the
     * set-meeting screen. A side that was not chosen is sent as empty strings: with only a meeting
     * type chosen, emp_id, emp_name and emp_pic are all "".
     */
    private void openSetMeetingScreen() {

        try {
            ((BizBaseActivity) getActivity()).dismissProgress();
        } catch (Exception e) { }

		if (!Utils.isOnline((Context) getActivity())) {
			Utils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        } else if (selectedEmployee != null || selectedMeetingType != null){

            fromPush = "0";
            Bundle bundle = new Bundle();
            bundle.putString("Label", "");
            bundle.putString("Layout", "class");
            bundle.putString("ms_view_type", "Class_Set_Meeting");
            bundle.putString("modID", modId);
            bundle.putString("biz_id", bizId);
            bundle.putString("biz_num_mod", bizNumMod);
            bundle.putString("biz_mod_mod_name", "");
            bundle.putString("emp_id", selectedEmployee != null ? selectedEmployee.getId() : "");
            bundle.putString("meet_id", selectedMeetingType != null ? selectedMeetingType.getId() : "");
            bundle.putString("emp_name", selectedEmployee != null ? selectedEmployee.getName() : "");
			bundle.putString("meet_name", selectedMeetingType != null ? selectedMeetingType.getName() : "");
			bundle.putString("emp_pic", selectedEmployee != null ? selectedEmployee.getPicture() : "");
			bundle.putString("selected_dates", "");

			// Puts back the unfiltered lists, so a recreated view, which skips fetching when the
			// lists are non-empty, shows every employee and meeting type rather than a filtered
			// subset.
			if (savedEmployees != null) {
				this.employees = savedEmployees;
			}

			if (savedMeetingTypes != null) {
				this.meetingTypes = savedMeetingTypes;
			}

			// Clears both choices before navigating, so a return to this screen starts with
			// nothing selected.
			selectedMeetingType = null;
			selectedEmployee = null;
            ((BizBaseActivity)getActivity()).openScreenWithAnim(bundle, R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
			Utils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_328), "error");
        }
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Pauses whichever of the two web views exists before the superclass pause.
        if (webView != null) {
            webView.onPause();
        }

        if (secondWebView != null) {
            secondWebView.onPause();
        }

        super.onPause();
    }

	@Override
	public void onRequestError(int code, Object obj) {
		// Code 610 (a failed request) hides the soft keyboard and dismisses the progress dialog.
		if (code == 610) {
			// Hide keyboard in case it is already opened
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			((BizBaseActivity) getActivity()).dismissProgress();
		}
	}

	@Override
	public void getJSON(int code, String json) {
		// Employees were fetched
		if (code == 618) {
			try {
				employees = BookingApi.parseEmployees(new JSONObject(json));
			} catch (JSONException e) { }
			// Rebuilding the employee rows also requests meeting types when that list is empty,
			// which continues the initial load.
			clearChatCache();
		}
		// Meeting Types were fetched
		if (code == 619) {
			try {
				meetingTypes = BookingApi.parseMeetingTypes(new JSONObject(json));
			} catch (JSONException e) { }
			populateCategories();
		}
	}

	/**
	 * Rebuilds the meeting type rows with greedy wrapping, then dismisses progress and replays a
	 * preselection. For example, with availableWidth 1000px and cells 400, 400 and 300 wide, the
	 * running widths 400 and 800 fit in row one. 1100 does not, so a new row starts and the
	 * running width resets to 300.
	 */
	public void populateCategories() {

		serviceTypeLayout.removeAllViews();

		// The width budget is the screen width less 18dp. The employee rows use 17dp.
		int availableWidth = AnimationConfig.screenWidth - Utils.dpToPx(18);

		LinearLayout tempLayout = new LinearLayout(getActivity());
		tempLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		tempLayout.setLayoutParams(rowLayout);
		serviceTypeLayout.addView(tempLayout);

		int carouselWidth = 0;

		// A first cell wider than the budget goes straight to the else branch. The initial row
		// then stays empty, and the cell starts a second row.
		for (int i = 0, n = meetingTypes.size(); i < n; ++i) {
			final com.data.model.MeetingType meetingType = meetingTypes.get(i);
			final View view = inflater.inflate(R.layout.booking_appointment_cell, tempLayout, false);

			view.findViewById(R.id.personRoundImageView).setVisibility(View.GONE);
			TextView name = (TextView) view.findViewById(R.id.nameTextView);
			name.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

			View drawableContainer = view.findViewById(R.id.drawableContainer);
			GradientDrawable drawable = (GradientDrawable) drawableContainer.getBackground();
			drawable.setColor(Color.parseColor(AppData.Session.ThemeConfig.getButtonTextColor()));
			drawable.setStroke(1, Utils.getStrokeColor(AppData.Session.ThemeConfig.getTextColor()));
			name.setText(meetingType.getName());
			view.setTag(meetingType);

			// measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth gives the cell's natural
			// width before it is attached.
			view.measure(0, 0);
			carouselWidth += view.getMeasuredWidth();

			// Start a new row once the cells no longer fit the available width
			if (carouselWidth <= availableWidth) {
				tempLayout.addView(view);
			} else {
				tempLayout = new LinearLayout(activity);
				tempLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				tempLayout.setLayoutParams(rowLayout);
				serviceTypeLayout.addView(tempLayout);
				tempLayout.addView(view);
				carouselWidth = view.getMeasuredWidth();
			}
			view.setOnClickListener(meetingTypeClickListener);

			// If several meeting types share the preselected id, the last matching cell is kept.
			if (preSelectedMeetingTypeId.equals(meetingType.getId())) {
				selectedMeetingTypeView = view;
			}
		}

		try {
			((BizBaseActivity) getActivity()).dismissProgress();
		} catch (Exception e) { }

		// A pending employee preselection is replayed first. The employee's animation then replays
		// the meeting type preselection in restoreSelection. A meeting type alone is replayed here
		// only when no employee is pending or chosen. Resetting the id to "-1" stops the next
		// rebuild from clicking again.
		if (!preSelectedEmployeeId.equals("-1") && selectedEmployeeView != null) {
			employeeClickListener.onClick(selectedEmployeeView);
			preSelectedEmployeeId = "-1";
		} else if (preSelectedEmployeeId.equals("-1") && !preSelectedMeetingTypeId.equals("-1") && selectedEmployee == null && selectedMeetingTypeView != null) {
			meetingTypeClickListener.onClick(selectedMeetingTypeView);
			preSelectedMeetingTypeId = "-1";
		}
	}

	/**
	 * Rebuilds the employee rows with the same greedy wrapping as populateCategories. Each cell
	 * also shows the employee's picture, which Picasso loads and resizes to an 18dp square.
	 */
	public void clearChatCache() {
		scheduleWithLayout.removeAllViews();

		int availableWidth = AnimationConfig.screenWidth - Utils.dpToPx(17);

		LinearLayout tempLayout = new LinearLayout(getActivity());
		tempLayout.setPadding(0, 0, 0, 0);
		tempLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		rowLayout.setMargins(0, 0, 0, 0);
		tempLayout.setLayoutParams(rowLayout);
		scheduleWithLayout.addView(tempLayout);

		int carouselWidth = 0;

		for (int i = 0, n = employees.size(); i < n; ++i) {
			final com.data.model.Employee employee = employees.get(i);

			final View view = inflater.inflate(R.layout.booking_appointment_cell, tempLayout, false);

			RoundedImageView imageView = (RoundedImageView) view.findViewById(R.id.personRoundImageView);
			TextView name = (TextView) view.findViewById(R.id.nameTextView);
			name.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
			int picSize = Utils.dpToPx(18);
			Picasso.with(activity).load(employee.getPicture()).resize(picSize, picSize).into(imageView);

			View drawableContainer = view.findViewById(R.id.drawableContainer);
			GradientDrawable drawable = (GradientDrawable) drawableContainer.getBackground();
			drawable.setColor(Color.parseColor(AppData.Session.ThemeConfig.getButtonTextColor()));
			drawable.setStroke(1, Utils.getStrokeColor(AppData.Session.ThemeConfig.getTextColor()));
			name.setText(employee.getName());
			view.setTag(employee);

			view.measure(0, 0);
			carouselWidth += view.getMeasuredWidth();

			// Start a new row once the cells no longer fit the available width
			if (carouselWidth <= availableWidth) {
				tempLayout.addView(view);
			} else {
				tempLayout = new LinearLayout(activity);
				tempLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				tempLayout.setLayoutParams(rowLayout);
				scheduleWithLayout.addView(tempLayout);
				tempLayout.addView(view);
				carouselWidth = view.getMeasuredWidth();
			}
			view.setOnClickListener(employeeClickListener);

			// Remembers the cell matching the preselected employee id, so populateCategories can
			// click it after both lists are on screen.
			if (preSelectedEmployeeId.equals(employee.getId())) {
				selectedEmployeeView = view;
			}
		}

		// When meeting types are missing, their request continues the load and populateCategories
		// dismisses progress later. Otherwise progress is dismissed here.
		if (meetingTypes.size() == 0) {
			BookingApi.getMeetingTypes("", this);
		} else {
			try {
				((BizBaseActivity) getActivity()).dismissProgress();
			} catch (Exception e) {}
		}
	}

	public View.OnClickListener createEmployeeClickListener() {
		return view -> onEmployeeSelected(view);
	}

	/**
	 * Records the tapped employee and starts a background fetch of meeting types filtered by that
	 * employee. It then builds a chip with a close button and collapses withLayout to 45dp. After
	 * the collapse, the chip is slid from the tapped cell into the employeeLocation slot.
	 */
	private void onEmployeeSelected(View v) {
		final View view = v;
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) withLayout.getLayoutParams();
		// setMargins takes raw pixels, so these margins do not scale with density as the dp values
		// elsewhere do.
		param.setMargins(0, 37, 0, 20);

		// The button fades in only from fully transparent, so a second choice does not restart the
		// fade.
		if (searchButton.getAlpha() == 0f) {
			searchButton.setVisibility(View.VISIBLE);;
			searchButton.animate().alpha(1f).setDuration(200);
		}

		selectedEmployee = (Employee) view.getTag();

		if (Utils.isOnline((Context) activity)) {
			// While selectedEmployeeView is set because a preselected cell was found, no progress
			// dialog is shown.
			if (selectedEmployeeView == null) {
				((BizBaseActivity) getActivity()).showProgress("");
			}
			// The fetch runs on a new thread. fetchMeetingTypesForEmployee snapshots meetingTypes
			// before the request goes out, and the reply comes back through getJSON 619.
			new Thread(() -> fetchMeetingTypesForEmployee()).start();
		} else {
			Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
		}

		final View cellView = inflater.inflate(R.layout.booking_appointment_cell, mainLayout, false);
		RoundedImageView imageView = (RoundedImageView) cellView.findViewById(R.id.personRoundImageView);
		int picSize = Utils.dpToPx(18);
		Picasso.with(activity).load(selectedEmployee.getPicture()).resize(picSize, picSize).into(imageView);
		TextView name = (TextView) cellView.findViewById(R.id.nameTextView);
		name.setText(selectedEmployee.getName());
		name.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
		View drawableContainer = cellView.findViewById(R.id.drawableContainer);
		GradientDrawable drawable = (GradientDrawable) drawableContainer.getBackground();
		drawable.setColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));
		drawable.setStroke(1, Utils.getStrokeColor(AppData.Session.ThemeConfig.getTextColor()));

		View closeView = cellView.findViewById(R.id.changeView);
		closeView.setVisibility(View.VISIBLE);
		Utils.tintImage((ImageView) cellView.findViewById(R.id.closeImageView), Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));

		GradientDrawable closeViewDrawable = (GradientDrawable) closeView.getBackground();
		closeViewDrawable.setColor(Color.parseColor(AppData.Session.ThemeConfig.getButtonColor()));
		closeViewDrawable.setStroke(1, Utils.getStrokeColor(AppData.Session.ThemeConfig.getButtonColor()));

		withLayout.bringToFront();
		withLayout.getParent().requestLayout();
		cellView.bringToFront();
		final LinearLayout location = (LinearLayout) rootView.findViewById(R.id.employeeLocation);

		// With a meeting type already chosen, withLayout gets a negative bottom margin instead of
		// 20.
		if (selectedMeetingType != null) {
			RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) withLayout.getLayoutParams();
			param2.setMargins(0, 37, 0, -21);
		}

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
					}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The chip is added only after the collapse ends, so its position is read from the
				// collapsed layout.
				location.addView(cellView);
				int[] firstLocation = new int[2];
				view.getLocationOnScreen(firstLocation);

				int[] secondLocation = new int[2];
				location.getLocationInWindow(secondLocation);

				int[] currentLocation = new int[2];
				cellView.getLocationOnScreen(currentLocation);

				// Move the selected cell from the tapped item to its slot
				TranslateAnimation animate = new TranslateAnimation(
						firstLocation[0] - currentLocation[0] - view.getWidth() + cellView.getWidth(),
						secondLocation[0] - currentLocation[0],
						firstLocation[1] - currentLocation[1],
						secondLocation[1] - currentLocation[1]
				);

				// Translation values are offsets from the chip's laid-out position. With the
				// tapped cell at screen x 300 and 200 wide, and the chip at x 20 and 150 wide,
				// fromX is 300 - 20 - 200 + 150 = 230, so the chip starts drawn at x 250.
				animate.setDuration(500);

				location.bringToFront();
				cellView.startAnimation(animate);
				animate.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					// Expands employeeContainer and fades the search button in when it finishes.
					// If a meeting type preselection is still pending, it resets the margin and
					// clicks that cell once.
					private void restoreSelection() {
						Utils.expand(employeeContainer, fadeInSearchButtonListener());
						if (!preSelectedMeetingTypeId.equals("-1") && selectedMeetingTypeView != null) {
							RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) withLayout.getLayoutParams();
							param.setMargins(0, 37, 0, 20);
							meetingTypeClickListener.onClick(selectedMeetingTypeView);
							preSelectedMeetingTypeId = "-1";
						}
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// runOnUiThread calls the Thread's run method as a Runnable on the UI
						// thread. The Thread itself is never started.
						activity.runOnUiThread(new Thread(() -> restoreSelection()));
					}
				});
			}
		};

		// The collapse to 45dp drives the whole sequence: the chip slide starts only in this
		// listener's onAnimationEnd.
		Utils.collapseTo(withLayout, Utils.dpToPx(45), listener);

		closeView.setOnClickListener(v1 -> {
			clearEmployeeSelection(location, cellView, v1);
		});
	}

	/**
	 * Called on a background thread. The copy keeps the unfiltered list for clearEmployeeSelection
	 * and openSetMeetingScreen to restore, because the 619 reply replaces meetingTypes.
	 */
	private void fetchMeetingTypesForEmployee() {
		savedMeetingTypes = new ArrayList<>(meetingTypes);
		// Reads selectedEmployee when the thread runs, so a quick second tap can change which id
		// is sent.
		BookingApi.getMeetingTypes(selectedEmployee.getId(), this);
	}

	/**
	 * Drops the employee choice and its chip, then expands withLayout. When the expansion ends, it
	 * collapses employeeContainer to zero, restores the snapshot and redraws the meeting type
	 * rows.
	 */
	private void clearEmployeeSelection(LinearLayout location, View cellView, View v1) {
		selectedEmployee = null;
		location.removeView(cellView);

		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			private void hideEmployeeContainer() {
				Utils.collapseTo(employeeContainer, 0, null);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				activity.runOnUiThread(new Thread(() -> hideEmployeeContainer()));

				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) serviceTypeContainer.getLayoutParams();
				param.setMargins(0, 34, 0, 20);
				if (savedMeetingTypes != null) {
					meetingTypes = savedMeetingTypes;
				}
				// Null marks that no restore is pending, so openSetMeetingScreen leaves
				// meetingTypes alone.
				savedMeetingTypes = null;
				populateCategories();
				// The search button fades out only when no meeting type is still chosen.
				if (selectedMeetingType == null) {
					searchButton.animate().alpha(0f).setDuration(200);
				}
			}
		};

		Utils.expand(withLayout, listener);
	}

	public View.OnClickListener createMeetingTypeClickListener() {
		return view -> onMeetingTypeSelected(view);
	}

	/**
	 * Mirrors onEmployeeSelected for meeting types, collapsing serviceTypeContainer and sliding
	 * the chip into serviceTypeLocation. Unlike the employee path, it always shows the progress
	 * dialog before fetching employees filtered by this meeting type.
	 */
	private void onMeetingTypeSelected(View v) {
		final View view = v;

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) serviceTypeContainer.getLayoutParams();
		param.setMargins(0, 34, 0, 20);

		selectedMeetingType = (com.data.model.MeetingType) view.getTag();

		final View cellView = inflater.inflate(R.layout.booking_appointment_cell, mainLayout, false);
		cellView.findViewById(R.id.personRoundImageView).setVisibility(View.GONE);
		TextView name = (TextView) cellView.findViewById(R.id.nameTextView);
		name.setText(selectedMeetingType.getName());
		name.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
		View drawableContainer = cellView.findViewById(R.id.drawableContainer);
		GradientDrawable drawable = (GradientDrawable) drawableContainer.getBackground();
		drawable.setColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));
		drawable.setStroke(1, Utils.getStrokeColor(AppData.Session.ThemeConfig.getTextColor()));

		View closeView = cellView.findViewById(R.id.changeView);
		closeView.setVisibility(View.VISIBLE);
		Utils.tintImage((ImageView) cellView.findViewById(R.id.closeImageView), Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));

		GradientDrawable closeViewDrawable = (GradientDrawable) closeView.getBackground();
		closeViewDrawable.setColor(Color.parseColor(AppData.Session.ThemeConfig.getButtonColor()));
		closeViewDrawable.setStroke(1, Utils.getStrokeColor(AppData.Session.ThemeConfig.getButtonColor()));

		cellView.bringToFront();
		final LinearLayout location = (LinearLayout) rootView.findViewById(R.id.serviceTypeLocation);

		// With an employee already chosen, the section is pulled up by a -10px top margin.
		if (selectedEmployee != null) {
			RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) serviceTypeContainer.getLayoutParams();
			param2.setMargins(0, -10, 0, 20);
		}

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				location.addView(cellView);

				int[] firstLocation = new int[2];
				view.getLocationOnScreen(firstLocation);

				int[] secondLocation = new int[2];
				location.getLocationInWindow(secondLocation);

				int[] currentLocation = new int[2];
				cellView.getLocationOnScreen(currentLocation);

				// Move the selected cell from the tapped item to its slot
				TranslateAnimation animate = new TranslateAnimation(
						firstLocation[0] - currentLocation[0] - view.getWidth() + cellView.getWidth(),
						secondLocation[0] - currentLocation[0],
						firstLocation[1] - currentLocation[1],
						secondLocation[1] - currentLocation[1]
				);
				// Uses the same offset arithmetic as the employee chip, from the tapped cell to
				// the slot.
				animate.setDuration(500);
				cellView.startAnimation(animate);

				animate.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					private void openSetMeetingScreenLater() {
						openSetMeetingScreen();
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Both preselected views still being set means a full preselection was
						// replayed. Clearing them first ensures the screen opens only once. The
						// 550 ms delay on the Handler gives the 500 ms slide time to end before
						// navigating.
						Utils.expand(serviceContainer, fadeInSearchButtonListener());
						if (selectedEmployeeView != null && selectedMeetingTypeView != null) {
							selectedEmployeeView = null;
							selectedMeetingTypeView = null;
							new Handler().postDelayed(() -> openSetMeetingScreenLater(), 550);
						}
					}
				});
			}
		};

		Utils.collapseTo(serviceTypeContainer, Utils.dpToPx(45), listener);

		closeView.setOnClickListener(v1 -> {
			clearMeetingTypeSelection(location, cellView, v1);
		});

		if (Utils.isOnline((Context) activity)) {
			((BizBaseActivity) getActivity()).showProgress("");
			// The reply arrives through getJSON 618 and rebuilds the employee rows, which leaves
			// the now non-empty meeting types untouched.
			new Thread(() -> fetchEmployeesForMeetingType()).start();
		} else {
			Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
		}
	}

	/**
	 * Drops the meeting type choice and its chip, then expands serviceTypeContainer. When the
	 * expansion ends, it hides that section and collapses serviceContainer to zero. It then
	 * restores the employee snapshot and redraws the employee rows.
	 */
	private void clearMeetingTypeSelection(LinearLayout location, View cellView, View v1) {
		selectedMeetingType = null;
		location.removeView(cellView);

		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			private void hideServiceContainer() {
				Utils.collapseTo(serviceContainer, 0, null);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				serviceTypeContainer.setVisibility(View.GONE);
				activity.runOnUiThread(new Thread(() -> hideServiceContainer()));

				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) withLayout.getLayoutParams();
				param.setMargins(0, 37, 0, 20);
				if (savedEmployees != null) {
					employees = savedEmployees;
				}
				savedEmployees = null;
				// Rebuilding from the restored list skips the meeting type request, because
				// meetingTypes is non-empty, and dismisses progress.
				clearChatCache();
				if (selectedEmployee == null) {
					searchButton.animate().alpha(0f).setDuration(200);
				}
			}
		};

		Utils.expand(serviceTypeContainer, listener);
	}

	/**
	 * Used after a chosen-item container expands. It fades the button in over 350 ms, only from
	 * fully transparent, so it never restarts a fade already under way.
	 */
	public Animation.AnimationListener fadeInSearchButtonListener() {
		return new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (searchButton.getAlpha() == 0f) {
					searchButton.setVisibility(View.VISIBLE);
					searchButton.animate().alpha(1f).setDuration(350);
				}
			}
		};
	}

	/**
	 * Called on a background thread. The copy keeps the unfiltered employees for
	 * clearMeetingTypeSelection and openSetMeetingScreen, because the 618 reply replaces
	 * employees.
	 */
	private void fetchEmployeesForMeetingType() {
		savedEmployees = new ArrayList<>(employees);
		BookingApi.getEmployees(selectedMeetingType.getId(), this);
	}

	@Override
	public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
	}
}
