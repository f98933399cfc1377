/*
 * An admin screen for one business that receives it as the "app_data" extra, stores its account,
 * owner flag and permissions, and lays out a toolbar and search view under a fullscreen status
 * bar. When online it asks the server for fresh business data and fetches the device's external
 * address. Both replies come back through getJSON, which then switches the main area to the
 * trial-ended or manage fragment. The screen also runs a customer search popup, a theme chooser
 * popup, a timed trial banner and the options menu. Customer search replies arrive in onResult,
 * and every fragment change goes through the five-argument showFragment.
 */
package com.lormeDex;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedor.ApiUtils;
import com.selmedor.BizSelector;
import com.selmedor.ConnectionHelper;
import com.selmedor.FormBuilder;
import com.data.model.Business;
import com.data.model.Customer;
import com.data.model.Theme;
import com.global.AppResources;
import com.global.BackPressHandler;
import com.global.FragmentFactory;
import com.global.PaptapApplication;
import com.paptap.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.ToolbarStyler;
import devTools.Utils;
import ui.objects.BlurTransformation;

/**
 * Takes three kinds of callback: view clicks, ConnectionHelper replies in onResult, and JsonTask
 * replies in getJSON, each told apart by its request code.
 */
public class MyApp extends BaseActivity implements View.OnClickListener, ConnectionHelper.Callback, JsonTask.JsonCallback {
    /**
     * Position and size of the toolbar's small icon, captured once by the pre-draw listener in
     * onCreate.
     */
    float smallIconY = 0;
    float smallIconX = 0;
    float smallIconWidth = 0;
    float smallIconHeight = 0;
    LinearLayout popupLayout2;
    /**
     * Created in onCreate and used to load both theme previews and customer avatars.
     */
    ImageLoader imageLoader;
    /**
     * Guards showTrialBanner so the slide-in is scheduled only once, and gates hideTrialBanner so
     * it animates only while this flag is true.
     */
    private boolean trialBannerShown = false;
    public boolean isEnabled=true;
    public boolean isLoading=false;
    public boolean isRefreshing=false;
    /**
     * When true, the next back press is swallowed once and the flag is reset.
     */
    public boolean skipBackPress=false;
    private AppResources appResources;
    public static final int THEME_CHANGED = resultThemeChanged;
    /**
     * Status bar height plus toolbar height: the y offset where the main content starts.
     */
    public int contentTop;
    public MenuItem actionMenuItem;
    public View popupView;
    public boolean refreshNeeded = false, popupAutoClose = true;
    /** The theme chosen in the themes popup. */
    private String chosenTheme;

    @Override
    public Resources getResources() {
        // The wrapper is built on the first call and reused afterwards, so every resource lookup
        // through this activity goes through the same AppResources.
        if (appResources == null) {
            appResources = new AppResources(super.getResources());
        }
        return appResources;
    }

    @Override
    @SuppressLint("WrongViewCast")
    protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, so the layout's views already exist while
		// the base setup runs.
		setContentView(R.layout.admin_myapps_list_viewpager);
		super.onCreate(savedInstanceState);
        popupView = popupLayout;
        // draw content behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Styles the toolbar found under the activity's content root.
        ToolbarStyler toolbarStyler = new ToolbarStyler(this, findViewById(android.R.id.content));
        toolbarStyler.apply();

		// image loader for customer avatars
		imageLoader = new ImageLoader(this);
		// get session data
		Bundle extras = getIntent().getExtras();
		if (extras != null){
            // A missing extras bundle leaves session as it was; the extra is cast straight to
            // Business.
            session = (Business) extras.get("app_data");
        }
        // if session exists
        if(session!=null){
            Utils.putPref("accountId",session.getAccountId(),this);
            // inactive account: hide toolbar and fab
            if(session.getActive().equals("0")){
                findViewById(R.id.toolbar).setVisibility(View.GONE);
                findViewById(R.id.fab).setVisibility(View.GONE);
            }
            // save passed data
            JSONArray jArray = new JSONArray();
            // If the permissions string does not parse, the empty array created above is what
            // ApiUtils receives.
            try {
                jArray = new JSONArray(session.getPermissions());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ApiUtils.saveData(jArray);
            // save isOwner
            String isOwner = session.isOwner()?"1":"0";
            Utils.putPref("isOwner",isOwner,this);
        }

		// init search view and own action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchView = (SearchView) findViewById(R.id.searchView);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The window draws behind the status bar, so the toolbar and search view are pushed down
        // by its height; for example a 24 px status bar and a 56 px toolbar give contentTop = 80.
        int statusBar = Utils.getStatusBarHeight(this);
        int toolbarHeight = toolbar.getLayoutParams().height;
        toolbar.setY(statusBar);
        searchView.setY(statusBar);
        contentTop = statusBar + toolbarHeight;

        // tint overflow icon
        Drawable overflowDrawable = toolbar.getOverflowIcon();
        if (overflowDrawable != null){
            // Mutating first keeps the white tint from spreading to other drawables that share
            // this icon's state.
            overflowDrawable = overflowDrawable.mutate();
            overflowDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
            toolbar.setOverflowIcon(overflowDrawable);
        }

		// The main content is moved down to contentTop and the title spacer is given the same
		// height; requestLayout is needed because the layout params were changed in place.
		findViewById(R.id.mainContent).setY(contentTop);
        // main content top padding
        findViewById(R.id.mainFramelayoutTitle).getLayoutParams().height = contentTop;
        findViewById(R.id.mainFramelayoutTitle).requestLayout();
        findViewById(R.id.fab).setOnClickListener(this);

        // set fab button color api 21 or over
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById(R.id.fab).setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.adminBlueDark)
            ));
        }
        // show default background image
        setBackgroundImage(0);

		// add back arrow to toolbar
		navIcon = (ImageView) toolbar.findViewById(R.id.arrowBack);
        navIcon.setOnClickListener(this);
        messageText = (TextView) toolbar.findViewById(R.id.toolbarLabelInner);
        backgroundImage = (ImageView) toolbar.findViewById(R.id.smallIcon);
        // Waits for the first pass where the icon has a width, records its geometry, then
        // unregisters itself; returning true lets that frame draw normally.
        backgroundImage.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if(backgroundImage.getWidth() > 0) {
                            smallIconY = backgroundImage.getY();
                            smallIconX = backgroundImage.getX();
                            smallIconWidth = backgroundImage.getWidth();
                            smallIconHeight = backgroundImage.getHeight();

                            backgroundImage.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                });
        updateToolbarLabel();

		// get search input
		searchInput = (EditText) findViewById(R.id.search_src_text);
        // send line if internet
        if(Utils.isOnline(this)){
            // refresh session data
            String paptapUrl = Utils.getPref("paptapUrl",this);
            new JsonTask(requestLogout,this,this).execute(
                String.format("%s/api/app_admin.php?action=getBizData&bizid=%s",paptapUrl, session.getBizId()),
                session.getBizId()
            );
            // get external ip
            new JsonTask(requestFive, this, this).execute("http://checkip.amazonaws.com?SESS=1",session.getBizId());
        } else {
            // Offline, only a toast is shown, so the fragment switch that getJSON does after the
            // refresh never happens.
            Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }
        // trial banner close
        Utils.tintImage((ImageView) findViewById(R.id.closeIcon), ContextCompat.getColor(this, R.color.white));
        findViewById(R.id.closeIconWrapper).setOnClickListener(this);
        findViewById(R.id.activateButton).setOnClickListener(this);
        // Shows the session's days-left string as is; the activate button is hidden when the
        // activate flag is 0.
        TextView daysLeft = (TextView) findViewById(R.id.backToAppDays);
        daysLeft.setText(session.getDaysLeft());
        if(session.getActivateFlag()==0){
            findViewById(R.id.activateButton).setVisibility(View.GONE);
        }

        // show feature tour
        if(!Utils.getPref("tour_manage",this).equals("1")){
            showTour("file:///android_asset/graphics/main_screen_tour.jpg");
            Utils.putPref("tour_manage","1",this);
        }
	}

    /**
     * Sets the business name and loads its icon into the small toolbar image. The URL is built as
     * paptapUrl + "/icon/" + icon name, then passed with the icon name through Utils.resolveUrl,
     * and Picasso draws it with a 0.25 blur.
     */
    public void updateToolbarLabel(){
        titleText = (TextView) toolbar.findViewById(R.id.toolbarLabel);
        titleText.setText(session.getName());
        String paptapUrl = Utils.getPref("paptapUrl",this);
        String backgroundImageURL = String.format("%s/icon/%s", paptapUrl, session.getIcon());
        String cachedURL = Utils.resolveUrl(backgroundImageURL, session.getIcon());
        // load image
        Picasso.with(this).load(cachedURL).transform(new BlurTransformation(0.25f)).into(backgroundImage);
    }

    // show fragment clear fragment
    public void showFragment(String newFragment, boolean backTrack) {
        // Shorthand for a fragment with no arguments.
        showFragment(newFragment, backTrack, null);
    }
    // send bundle
    public void showFragment(String newFragment, boolean backTrack, Bundle args) {
        // Defaults clearAll and keepExisting to false. For example, showFragment("PlansFragment",
        // true) arrives here and then at the five-argument form with replace and back stack.
        showFragment(newFragment, backTrack, args, false, false);
    }

    // don't clear fragments
    public void showFragment(String newFragment, boolean backTrack, Bundle args, boolean keepExisting) {
        // Like the three-argument form, but lets the caller create a fresh copy even when a
        // fragment with this tag already exists.
        showFragment(newFragment, backTrack, args, false,keepExisting);
    }

    /**
     * Looks fragments up by their tag string. When one with that tag exists and keepExisting is
     * false, the back stack is popped to the entry of the same name (flag 0 keeps that entry).
     * Otherwise FragmentFactory builds a new one, which is added on top when clearAll is true or
     * replaces the current content when it is false, and is pushed under its tag when backTrack is
     * true. Any exception, such as a commit after state is saved, is swallowed and leaves the
     * screen as it was.
     */
    public void showFragment(String newFragment, boolean backTrack, Bundle args, boolean clearAll, boolean keepExisting) {
        // load fragment manager
        fragmentManager = getSupportFragmentManager();
        // don't load again if existing and exchange is enabled
        if(fragmentManager.findFragmentByTag(newFragment) != null && !keepExisting){
            // pop the backstack till the stored state
            getSupportFragmentManager().popBackStack(newFragment, 0);
        } else {
            try{
                // create and show the fragment
                fragmentTransaction= fragmentManager.beginTransaction();
                Fragment newF = FragmentFactory.create(newFragment);
                newF.setArguments(args);
                if(clearAll){
                    fragmentTransaction.add(R.id.mainLayout,newF,newFragment);
                } else {
                    fragmentTransaction.replace(R.id.mainLayout,newF,newFragment);
                }
                // save fragment to back stack
                if(backTrack){
                    fragmentTransaction.addToBackStack(newFragment);
                }
                fragmentTransaction.commit();
            }catch (Exception ignored){}
        }
    }

    /**
     * Opens the blurred popup with an empty title and sets restoreFab so hidePopup brings the fab
     * back.
     */
    public void showCustomerSearchPopup(){
        showBlurredPopup("", false);
        restoreFab = true;

        // load customer search layout
        LinearLayout popupData = (LinearLayout) findViewById(R.id.popupData);
        LayoutInflater inflater = LayoutInflater.from(this);
        // With attachToRoot true, inflate returns the parent popupData, so popupLayout2 points to
        // that container and later lookups search the whole popup.
        popupLayout2 = (LinearLayout) inflater.inflate(R.layout.admin_popup_search_customer, popupData, true);
        // don't show theme popup actions
        popupLayout.findViewById(R.id.btnClosePopUp).setVisibility(View.GONE);
        popupLayout.findViewById(R.id.btnOkPopUp).setVisibility(View.GONE);
        // style inner close button
        ImageView btnCloseInner = (ImageView) popupLayout2.findViewById(R.id.btnClosePopUpInner);
        Utils.tintImage(btnCloseInner, ContextCompat.getColor(this, R.color.white));
        btnCloseInner.setOnClickListener(this);

        customerSearchField = (EditText) popupLayout2.findViewById(R.id.customerQS);

        LinearLayout searchCustomerButton = (LinearLayout) popupLayout2.findViewById(R.id.btn_search_customer);
        searchCustomerButton.setOnClickListener(this);
        searchCustomerButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A click is fired on release only when the touch would give the button focus instead of clicking it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus() && v.isFocusableInTouchMode()) {
                        v.performClick();
                    }
                }
                // don't consume the event
                return false;
            }
        });
        // The search key is always consumed here, but a blank or whitespace-only query starts
        // nothing.
        customerSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { // listen for search action
                    if(!customerSearchField.getText().toString().trim().isEmpty()){
                        Utils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE), customerSearchField.getWindowToken());
                        searchCustomer();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * When the reseller_id string is not "0", the banner background is recolored even if the
     * banner then stays hidden. It shows nothing if already shown or if days left is "0".
     * Otherwise it slides in 3000 ms later from -200 to just below the status bar over 400 ms, and
     * is hidden 5000 ms after that. Errors in either delayed step are swallowed.
     */
    public void showTrialBanner() {
        if(!getResources().getString(R.string.reseller_id).equals("0")){
            findViewById(R.id.daysLeftBackground).setBackgroundColor(ContextCompat.getColor(this, R.color.adminBlueDark));
        }

        if (trialBannerShown || session.getDaysLeft().equals("0")) {
            return;
        }
        trialBannerShown = true;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    final LinearLayout trialBanner = (LinearLayout) findViewById(R.id.trialLeftWrapper);
                    trialBanner.setVisibility(View.VISIBLE);

                    ObjectAnimator anim = ObjectAnimator.ofFloat(trialBanner, "translationY", -200, Utils.getStatusBarHeight(MyApp.this)+Utils.dpToPx(5));
                    anim.setDuration(400);
                    anim.start();
                }catch (Exception ignored){}


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            hideTrialBanner();
                        }catch (Exception ignored){}
                    }
                }, 5000);

            }
        }, 3000);
    }

    /**
     * Reattaches the close listener and slides the banner from its shown offset back to -200; the
     * flag is cleared so another call does nothing.
     */
    public void hideTrialBanner() {
        if (trialBannerShown) {
            final LinearLayout trialBanner = (LinearLayout) findViewById(R.id.trialLeftWrapper);
            trialBanner.findViewById(R.id.closeIconWrapper).setOnClickListener(this);
            ObjectAnimator anim = ObjectAnimator.ofFloat(trialBanner, "translationY", Utils.getStatusBarHeight(this)+Utils.dpToPx(5), -200);
            anim.setDuration(400);
            anim.start();
            trialBannerShown = false;
        }
    }

    // define main search field
    private EditText customerSearchField;
    /**
     * Sends the raw, untrimmed field text with the business id and the values 0 and 1; the reply
     * is handled in onResult, which hides this progress dialog.
     */
    private void searchCustomer(){
        showProgressDialog("");
        new ConnectionHelper(this).searchCustomers(session.getBizId(), 0, 1, customerSearchField.getText().toString());
    }

    @Override
    public void onClick(View view) {
        // The base handler always runs first; then each id is checked on its own, so only the
        // matching branch acts.
        super.onClick(view);
        if(view.getId()==R.id.fab){
            Utils.logEvent("open_customer_actions",session.getBizId(),"User","Click");
            // set popup content
            showCustomerSearchPopup();

        }

        // close search popup
        if (view.getId() == R.id.btnClosePopUpInner) {
            hidePopup();
        }

        if(view.getId()==R.id.closeIconWrapper){
            // Forcing the flag true lets hideTrialBanner animate even when the banner's own state
            // says it is not shown.
            trialBannerShown = true;
            hideTrialBanner();
        }
        if(view.getId()==R.id.activateButton){
            hideTrialBanner();
            Utils.logEvent("activate_account",session.getBizId(),"User","Banner");
            // show plans
            showFragment("PlansFragment",true);
        }

        // search predefined customers
        if (view.getId() == R.id.btn_search_customer) {
            // Same check as the keyboard search action: a blank query does nothing.
            if (!customerSearchField.getText().toString().trim().isEmpty()) {
                Utils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE), customerSearchField.getWindowToken());
                // start search
                searchCustomer();
            }
        }

    }

    @Override
	public void onBackPressed() {
        // see if any fragment wants to trigger something
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // Every fragment that implements BackPressHandler is told first, even when the press then
        // only closes a popup or is skipped.
        if(fragmentList!=null) {
            for (Fragment f : fragmentList) {
                // notify fragments that handle the back press
                if (f instanceof BackPressHandler) {
                    ((BackPressHandler) f).handleBackPress();
                }
            }
        }
		// Order of precedence: an open popup closes first, then a pending skip is used up, and
		// only then does normal back navigation run.
		if(popupVisible){
			hidePopup();
        }else if(skipBackPress){
            skipBackPress = false;
        }else {
			super.onBackPressed();
		}
	}

    // menu push actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item still falls through to the base handler at the end.
        switch (item.getItemId()) {
            case R.id.adminSearch:
                searchView.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                searchView.requestFocus();
                break;
            case R.id.previewApp:
                Utils.logEvent("icon_preview_app",session.getBizId(),"User","Click");
                // BizSelector.select runs off the UI thread; openAppManager is posted back to the
                // UI thread only after it returns.
                new Thread(new Runnable() {
                    public void run() {
                        BizSelector.select(Integer.parseInt(session.getBizId()));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openAppManager();
                            }
                        });
                    }
                }).start();

                break;
            case R.id.generalHelp:
                Utils.openHelp();
                break;
            case R.id.billingSettings:
                showFragment("BillingFragment",true);
                break;
            case R.id.generalSettings:
                showFragment("SettingsFragment",true);
                break;
            case R.id.planSettings:
                showFragment("PlansFragment",true);
                break;
            case R.id.generalLogout:
                // Logout closes this screen with result code 80 and no data.
                setResult(80,null);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // actions on create
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items are kept in the inherited fields for later use, the four admin-list
        // actions start hidden, and the preview item becomes actionMenuItem.
        getMenuInflater().inflate(R.menu.edit_actions, menu);
        menuPrimary = menu.findItem(R.id.previewApp);
        menuSecondary = menu.findItem(R.id.generalSettings);
        menuNew = menu.findItem(R.id.generalLogout);
        menuReseller = menu.findItem(R.id.generalHelp);
        menuBilling = menu.findItem(R.id.billingSettings);
        menuPlan = menu.findItem(R.id.planSettings);

        menuExtraOne = menu.findItem(R.id.adminFilter);
        menuExtraOne.setVisible(false);
        menuExtraTwo = menu.findItem(R.id.adminSearch);
        menuExtraTwo.setVisible(false);
        menuExtraThree = menu.findItem(R.id.adminAdd);
        menuExtraThree.setVisible(false);
        menuExtraFour = menu.findItem(R.id.adminDelete);
        menuExtraFour.setVisible(false);
        actionMenuItem = menuPrimary;

        // Billing and plans are hidden when ApiUtils.hasPermission returns true for their key,
        // when the user is not the owner, or when the ResellerID pref is not "0". For example, an
        // owner with ResellerID "0" and hasPermission false sees both.
        if(ApiUtils.hasPermission("billingSettings") || !session.isOwner() || !Utils.getPref("ResellerID",this).equals("0")){
            menuBilling.setVisible(false);
        }
        if(ApiUtils.hasPermission("planSettings") || !session.isOwner() || !Utils.getPref("ResellerID",this).equals("0")){
            menuPlan.setVisible(false);
        }
        if(ApiUtils.hasPermission("generalSettings")){
            menuSecondary.setVisible(false);
        }
        // Help is hidden when the app-level reseller_id string is not "0".
        if(!PaptapApplication.getAppContext().getResources().getString(R.string.reseller_id).equals("0")){
            menuReseller.setVisible(false);
        }
        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without changes, so the menu built in onCreateOptionsMenu is always shown.
        return true;
	}

    // handle JSON task results
    @Override
    public void getJSON(int request, String value) {
        // The base handler runs and the progress dialog is hidden for every request code before
        // any branch.
        super.getJSON(request, value);
        hideProgressDialog();
        // refresh session
        if (request == requestLogout) {
            // If the reply does not parse, null is what reaches FormBuilder.parseBusiness.
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            session = FormBuilder.parseBusiness(session, jObj);
            // The refreshed active flag picks the screen: "0" hides the toolbar and fab and shows
            // the trial-ended fragment; otherwise the manage fragment is shown. Neither is added
            // to the back stack.
            if(session.getActive().equals("0")){
                findViewById(R.id.toolbar).setVisibility(View.GONE);
                findViewById(R.id.fab).setVisibility(View.GONE);
                showFragment("EndTrialFragment",false);
            } else {
                findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                // The fab is shown only when hasPermission returns false for both keys.
                if(!ApiUtils.hasPermission("userActionsButton") && !ApiUtils.hasPermission("users")){
                    findViewById(R.id.fab).setVisibility(View.VISIBLE);
                }
                showFragment("ManageFragment",false);
            }
        }
        // A theme list that fails to parse, or a save reply whose code is not "1" (turned into a
        // JSONException on purpose), ends in the same communication-error toast.
        try {
            if (request == requestSix) showThemes(value);
            if (request == requestUpdate) {
                if (!new JSONObject(value).getString("code").equals("1")) throw new JSONException(value);
                // The session takes the new theme only after the server confirms it.
                session.setTheme(chosenTheme);
                closePopup("afterChangeTheme");
            }
        } catch (JSONException e) {
            Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
        }
        // update external ip
        if(request == requestFive){
            // The raw reply text is stored as is in the inherited title field.
            title = value;
        }
    }

    /** The app's themes (getThemes) in a popup: the one tapped is chosen, and OK saves it as the app's theme (setTheme). */
    public void showThemesPopup() {
        // The theme list request goes out at once, and its rows are added by showThemes when the
        // reply reaches getJSON.
        showBlurredPopup(getString(R.string.theme), false);
        restoreFab = true;
        showProgressDialog("");
        new JsonTask(requestSix, this, this).execute(String.format("%s/api/app_admin.php?action=getThemes&bizid=%s",
                Utils.getPref("paptapUrl", this), session.getBizId()), session.getBizId());
        Utils.tintImage((ImageView) popupLayout.findViewById(R.id.btnOkPopUp), ContextCompat.getColor(this, R.color.adminBlueDark));
        popupLayout.findViewById(R.id.btnOkPopUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog("");
                // OK sends whatever chosenTheme holds at tap time, so the value comes from the
                // last row tapped or from the session's template set in showThemes; the reply is
                // checked under requestUpdate in getJSON.
                new JsonTask(requestUpdate, MyApp.this, MyApp.this).execute(String.format("%s/api/app_admin.php?action=setTheme&bizid=%s&theme_id=%s",
                        Utils.getPref("paptapUrl", MyApp.this), session.getBizId(), chosenTheme), session.getBizId());
            }
        });
    }

    /** A row per theme, its name and previews (under themeUrl); the app's theme is the one chosen first. */
    private void showThemes(String reply) throws JSONException {
        // Rows are appended to popupData; chosenTheme is reset to the session's template, so the
        // current theme starts selected.
        final LinearLayout popupData = (LinearLayout) findViewById(R.id.popupData);
        chosenTheme = session.getTemplate();
        for (final Theme theme : FormBuilder.parseThemes(new JSONArray(reply))) {
            // Inflated without attaching so layout params come from popupData, then added
            // explicitly at the end of the loop.
            final View row = LayoutInflater.from(this).inflate(R.layout.admin_theme_row, popupData, false);
            ((TextView) row.findViewById(R.id.txtName)).setText(theme.getThemeName());
            for (String image : theme.getPreviewImages()) {
                ImageView preview = new ImageView(this);
                ((LinearLayout) row.findViewById(R.id.themePreviews)).addView(preview, new LinearLayout.LayoutParams(0, Utils.dpToPx(120), 1f));
                // Preview paths are joined to the themeUrl pref with a slash.
                imageLoader.loadImage(String.format("%s/%s", Utils.getPref("themeUrl", this), image), this, preview);
            }
            row.setSelected(theme.getThemeId().equals(chosenTheme));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap deselects every child of popupData and then selects only this row.
                    for (int i = 0; i < popupData.getChildCount(); i++) popupData.getChildAt(i).setSelected(false);
                    row.setSelected(true);
                    chosenTheme = theme.getThemeId();
                }
            });
            popupData.addView(row);
        }
    }

    // show customer search results
    private void showCustomerResults(JSONObject jObj) {
        // Expects rows[0].customer_data. Exactly one customer opens its actions directly. Any
        // other count, zero included, replaces the result list, so zero results hide the help text
        // and leave an empty list. Parse errors are only printed, and the progress dialog is
        // hidden in every case, null included.
        if (jObj != null) {
            try {
                JSONArray data = jObj.getJSONArray("rows").getJSONObject(0).getJSONArray("customer_data");
                ArrayList<Customer> customers = ConnectionHelper.parseCustomers(data);
                // if one show customer details
                if (customers.size() == 1) {
                    openCustomerActions(customers.get(0));
                }
                // several results: list them
                else {
                    // hide help info and show list results
                    popupLayout2.findViewById(R.id.searchHelp).setVisibility(View.GONE);
                    popupLayout2.findViewById(R.id.searchScroll).setVisibility(View.VISIBLE);
                    LinearLayout contentWrapper = (LinearLayout) popupLayout2.findViewById(R.id.searchContent);
                    contentWrapper.removeAllViews();
                    // create customer rows
                    LayoutInflater inflater = LayoutInflater.from(this);
                    for (final Customer c : customers) {
                        // create custom view with listener
                        final View eachItem = inflater.inflate(R.layout.admin_cust_search, contentWrapper, false);
                        // The customer rides on the view's tag, so the click handler reads it back
                        // from the clicked view.
                        eachItem.setTag(c);
                        eachItem.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // open data
                                Customer selectedCustomer = (Customer) v.getTag();
                                openCustomerActions(selectedCustomer);
                            }
                        });
                        // set name
                        String name = c.getName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                        ((TextView) eachItem.findViewById(R.id.txtName)).setText(name);
                        // set email
                        TextView email = (TextView) eachItem.findViewById(R.id.txtEmail);
                        if (!Utils.isBlank(c.getEmail())) {
                            email.setText(c.getEmail().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                        }
                        ImageView cust_pic = (ImageView) eachItem.findViewById(R.id.imgButton);
                        try {
                            String paptapUrl = Utils.getPref("paptapUrl", this);
                            // The avatar path is paptapUrl/cust_pic/<id>/<trimmed picture>, loaded
                            // under the key customers/<id> with R.drawable.avatar; a failure here
                            // leaves that row without a picture but still added.
                            String avatar_url_string = String.format("%s/cust_pic/%s/%s", paptapUrl, c.getId(), c.getPicture().trim());
                            String avatar_url = Utils.resolveUrl(avatar_url_string, c.getPicture().trim());
                            imageLoader.loadImage(avatar_url, this, cust_pic, String.format("customers/%s", c.getId()), 30, 30, R.drawable.avatar);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        contentWrapper.addView(eachItem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        hideProgressDialog();
    }

    /**
     * restoreFab is cleared before hidePopup runs, so closing the search popup for a chosen
     * customer does not bring the fab back.
     */
    private void openCustomerActions(Customer c){
        // remove again
        restoreFab = false;
        // hide visible popup
        hidePopup();
        // show customer action fragment
        Bundle args = new Bundle();
        // The customer goes in as a Serializable under "customer_data", and the fragment is pushed
        // onto the back stack.
        args.putSerializable("customer_data", c);
        showFragment("CustomerActionsFragment", true, args);
    }

    // get required result
    @Override
    public void onResult(int requestType, final Object jsonString) {
        // Code 0 shows the returned string as an error toast; code 602 is a customer search reply.
        // Any other code only hides the dialog.
        hideProgressDialog();
        if(requestType==0){
            Utils.showToast(MyApp.this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), (String)jsonString, "error", false);
        } else if (requestType==602){
            String results = ((String)jsonString);
            // A blank reply or "0" means no match and shows a snackbar; otherwise a reply that
            // fails to parse reaches showCustomerResults as null, which then only hides the
            // dialog.
            if(Utils.isBlank(results)||results.equals("0")){
                Utils.showSnackbar(findViewById(R.id.main_content), getResources().getString(R.string.menu_label_49), R.color.white, Color.BLUE);
            }else{
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(results);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showCustomerResults(jObj);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
