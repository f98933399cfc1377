/*
 * Shows a web page inside a WebView in one of two modes chosen by fragment arguments: a module
 * page whose URL is the first element returned by ApiClient.getElements, or the stored
 * privacy-policy URL. onCreateView sets up the host activity's bar with either
 * back/forward/home/refresh icons or a Done button. It then resolves the URL on a worker thread
 * and hands off to populateCategories on the UI thread, which configures and loads the WebView. A
 * global layout listener keeps keyboardVisible current for the WebView's touch listener, and
 * onDetach restores the host chrome the fragment changed.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.data.model.AppData;
import com.data.model.Element;
import com.paptap.R;
import devTools.ApiClient;
import devTools.ToolbarStyler;
import devTools.Utils;

public class BrowserFragment extends BizBaseFragment implements View.OnClickListener {
    WebView webView2;
    ImageView leftButton;
    ImageView rightButton;
    ImageView homeButton;
    ImageView refreshButton;
    String url2;
    /**
     * Set by the home button so that the next finished load wipes the WebView history;
     * onPageFinished clears the history once and resets the flag to false.
     */
    boolean clearHistoryOnLoad=false;
    private LinearLayout doneLayout;
    /**
     * Written by the global layout listener and read on every WebView touch; true while the
     * visible window frame is more than 200dp shorter than the root view.
     */
    private boolean keyboardVisible;
    /**
     * From the privacyPolicy argument; switches the bar to a Done button, reads the URL from
     * preferences instead of the API, and skips the back/forward tint refresh.
     */
    private boolean privacyPolicy = false;
    /**
     * When true, Done pops the back stack instead of closing the privacy policy, and onDetach
     * shows the credentials screen again.
     */
    private boolean fromCredentials= false;
    /**
     * When true, onDetach leaves the menu hidden in layout type "1".
     */
    private boolean fromRegistration = false;
    /**
     * Kept so onDestroyView can remove the same listener instance from the view tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.wbrowser, container, false);

        this.rootView = view;
        this.activity = (Activity) view.getContext();
        this.inflater = inflater;

        readArguments();


        // getArguments() must be non-null here; each flag defaults to false when its key is
        // absent.
        privacyPolicy = getArguments().getBoolean("privacyPolicy",false);
        fromRegistration = getArguments().getBoolean("fromReg",false);
        fromCredentials = getArguments().getBoolean("fromCredentials", false);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        applyTheme(false);
        collapseHeaderDefault();

        getActivity().findViewById(R.id.navigationWrapper).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.navigationWrapper).setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getNavigationColor()));
        getActivity().findViewById(R.id.navigationSeperator).setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getSeparatorColor()));

        webView2 = (WebView) rootView.findViewById(R.id.webview);
        // Stops the parent from stealing the WebView's touches from the start; the touch listener
        // then refreshes this on every event.
        webView2.getParent().requestDisallowInterceptTouchEvent(true);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                // heightDiff is the root view height minus the visible frame height; e.g. a 1920px
                // root with a 1100px frame gives 820px, and at 3x density 200dp is 600px, so the
                // keyboard counts as open.
                int heightDiff = rootView.getRootView().getHeight() - (visible.bottom - visible.top);
                if (heightDiff > Utils.dpToPx(200)) { // a large height difference means the soft keyboard is open
                  keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);



        new ToolbarStyler(getActivity(), webView2).apply();

        // Normal mode wires the four icons to onClick; back and forward start faded, and
        // clearChatCache re-tints them after each page load.
        if(!privacyPolicy) {
            leftButton = (ImageView) getActivity().findViewById(R.id.wb_left);
            rightButton = (ImageView) getActivity().findViewById(R.id.wb_right);
            homeButton = (ImageView) getActivity().findViewById(R.id.wb_home);
            refreshButton = (ImageView) getActivity().findViewById(R.id.wb_refresh);

            getActivity().findViewById(R.id.doneLayout).setVisibility(View.GONE);
            getActivity().findViewById(R.id.icon_navigation).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.icon_wrapper).setVisibility(View.VISIBLE);

            leftButton.setOnClickListener(this);
            rightButton.setOnClickListener(this);
            homeButton.setOnClickListener(this);
            refreshButton.setOnClickListener(this);

            Utils.tintImage(leftButton, Utils.getFadedColor(AppData.Session.ThemeConfig.getNavigationIconColor()));
            Utils.tintImage(rightButton, Utils.getFadedColor(AppData.Session.ThemeConfig.getNavigationIconColor()));

            Utils.tintImage(homeButton, Color.parseColor(AppData.Session.ThemeConfig.getNavigationIconColor()));
            Utils.tintImage(refreshButton, Color.parseColor(AppData.Session.ThemeConfig.getNavigationIconColor()));
        } else{

            // Privacy-policy mode hides the list and chart headers when they exist and replaces
            // the icon bar with a Done button themed from the navigation and button colors.
            View topLayoutList =  getActivity().findViewById(R.id.topLayoutList);
            if(topLayoutList!= null){
                topLayoutList.setVisibility(View.GONE);
            }
            View imgChart =  getActivity().findViewById(R.id.layoutImgChart);
            if(imgChart!= null){
                imgChart.setVisibility(View.GONE);
            }

            doneLayout = (LinearLayout) getActivity().findViewById(R.id.doneLayout);
            doneLayout.setVisibility(View.VISIBLE);
            doneLayout.setOnClickListener(this);

            TextView done = (TextView) doneLayout.findViewById(R.id.doneBtn);
            done.setTextColor(Color.parseColor(Utils.getContrastColor(AppData.Session.ThemeConfig.getNavigationColor())));

            getActivity().findViewById(R.id.icon_navigation).setVisibility(View.GONE);
            getActivity().findViewById(R.id.icon_wrapper).setVisibility(View.GONE);

            // The cast requires the Done button's background to be a GradientDrawable, otherwise
            // onCreateView throws.
            GradientDrawable background = (GradientDrawable) doneLayout.findViewById(R.id.doneBtn).getBackground();
            background.setColor(Color.parseColor(AppData.Session.ThemeConfig.getButtonColor()));
        }

        // The URL is resolved on a worker thread; the WebView is touched only afterwards, on the
        // UI thread, through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            @SuppressLint("FloatMath")
            public void run() {
                try {
                    if(!privacyPolicy) {
                        ArrayList<Element> pages = ApiClient.getElements(BrowserFragment.this.bizId, BrowserFragment.this.modId, BrowserFragment.this.levelNo, BrowserFragment.this.parentId, String.valueOf(BrowserFragment.this.instanceId), BrowserFragment.this.activity);
                        // An empty list leaves url2 unchanged, which is null on a first load, and
                        // populateCategories still runs.
                        if (pages.size() > 0) {
                            BrowserFragment.this.url2 = pages.get(0).getUrl();
                        }
                    } else{
                        BrowserFragment.this.url2 = Utils.getPref("bizPrivacyUrl");
                        // A stored URL that contains the marker string gets "/1" appended, e.g.
                        // ".../policy" becomes ".../policy/1".
                        if(BrowserFragment.this.url2.contains("legal.example")){
                            BrowserFragment.this.url2 = BrowserFragment.this.url2+"/1";
                        }
                    }
                    // The fragment may have been detached while the fetch ran; with no host
                    // activity the result is dropped, and isAdded is checked again on the UI
                    // thread before any view is touched.
                    Activity host = BrowserFragment.this.getActivity();
                    if (host == null) {
                        return;
                    }
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (BrowserFragment.this.isAdded()) {
                                BrowserFragment.this.populateCategories();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception only records errorMessage; populateCategories is not called,
                    // so the WebView stays empty.
                    BrowserFragment.this.errorMessage = BrowserFragment.this.activity.getResources().getString(R.string.comunication_error);
                }
            }
        }).start();
        // Layout type "1" hides the menu while the browser is shown; onDetach shows it again
        // unless the fragment was opened from registration.
        if(((BizBaseActivity)getActivity()).layoutType.equals("1")){
            hideMenu();
        }
        ((BizBaseActivity) getActivity()).dismissProgress();
        return view;
    }

    /**
     * Runs on the UI thread once url2 is set: applies the WebView settings, loads url2, places the
     * WebView under the app bar, and installs the touch, page and chrome clients. Caching is off,
     * so every load fetches fresh content.
     */
    private void populateCategories() {
        setHeaderText(BrowserFragment.this.modName);
        this.webView2.setHorizontalScrollBarEnabled(false);

        this.webView2.setVerticalScrollBarEnabled(true);
        this.webView2.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView2.setScrollbarFadingEnabled(false);
        WebSettings webSettings = this.webView2.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);


        this.webView2.loadUrl(this.url2);

        // A 1 percent initial scale, together with wide viewport and overview mode, makes the page
        // open zoomed out to fit its width.
        this.webView2.setInitialScale(1);
        // Falls back to 52dp when the activity has no app bar.
        int marginDefault = Utils.dpToPx(52);
        AppBarLayout appbar = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        if(appbar != null){
            marginDefault =((CoordinatorLayout.LayoutParams) appbar.getLayoutParams()).height;
        }

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) webView2.getLayoutParams();
        // Top margin is the app bar height minus the status bar height minus 10dp; e.g. a 168px
        // bar, a 72px status bar and 30px for 10dp at 3x give 66px.
        marginParams.topMargin = (marginDefault - Utils.getStatusBarHeight((Context)getActivity())-Utils.dpToPx(10));
        webView2.setLayoutParams(marginParams);

        this.webView2.setOnTouchListener(new View.OnTouchListener() {
            // Keeps touches in the WebView unless the soft keyboard is open
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event to the WebView; while the keyboard is open the
                // parent is allowed to intercept it.
                v.getParent().requestDisallowInterceptTouchEvent(!keyboardVisible);
                return false;
            }
        });

        this.webView2.setWebViewClient(new WebViewClient() {


            // Both overloads route through handleUrl, which returns false, so the WebView loads
            // every link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUrl(uri);
            }

            private boolean handleUrl(Uri uri) {
                uri.getHost();
                uri.getScheme();
                return false;
            }

            // Each page start shows the host activity's progress indicator, and onPageFinished
            // dismisses it.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ((BizBaseActivity) getActivity()).showProgress("");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ((BizBaseActivity) getActivity()).dismissProgress();
                // Clearing only after the home page has finished loading leaves that page as the
                // sole history entry.
                if (BrowserFragment.this.clearHistoryOnLoad) {
                    BrowserFragment.this.webView2.clearHistory();
                    BrowserFragment.this.clearHistoryOnLoad = false;
                }
                // Only normal mode assigns leftButton and rightButton, so their tint refresh is
                // skipped for the privacy policy.
                if(!privacyPolicy) {
                    clearChatCache();
                }
            }
        });

        this.webView2.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    /**
     * Tints back and forward in the full navigation-icon color when the WebView can move that way,
     * and in the faded color otherwise.
     */
    private void clearChatCache() {
        if (webView2.canGoBack()) {
            Utils.tintImage(leftButton, Color.parseColor(AppData.Session.ThemeConfig.getNavigationIconColor()));
        }else {
            Utils.tintImage(leftButton, Utils.getFadedColor(AppData.Session.ThemeConfig.getNavigationIconColor()));
        }
        if (webView2.canGoForward()) {
            Utils.tintImage(rightButton, Color.parseColor(AppData.Session.ThemeConfig.getNavigationIconColor()));
        }else {
            Utils.tintImage(rightButton, Utils.getFadedColor(AppData.Session.ThemeConfig.getNavigationIconColor()));

        }

    }


    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroyView() {
        // Removes the layout listener so it stops firing on rootView once the view is gone;
        // setting it to null makes a second call a no-op.
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            layoutListener = null;
        }
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the navigation wrapper shown in onCreateView. The rest of the restore runs only
        // while welcomeDismissed is false; WelcomeFragment sets it to true.
        getActivity().findViewById(R.id.navigationWrapper).setVisibility(View.GONE);

        if(!((BizBaseActivity)activity).welcomeDismissed){
            if(((BizBaseActivity)getActivity()).layoutType.equals("1") && !fromRegistration){
                  showMenu();
            }

            View topLayoutList =  getActivity().findViewById(R.id.topLayoutList);
            if(topLayoutList!= null){
                topLayoutList.setVisibility(View.VISIBLE);
            }
            View imgChart =  getActivity().findViewById(R.id.layoutImgChart);
            if(imgChart!= null){
                imgChart.setVisibility(View.VISIBLE);
            }

            expandHeaderDefault();
            // When opened from the credentials flow, the credentials screen is shown again once
            // the browser closes.
            if(fromCredentials){
                ((BizBaseActivity) activity).showCredentialsScreen(false,false,false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch tests the clicked id; back and forward do nothing at either end of the
        // history.
        if (v.getId() == R.id.wb_left) {
            if (webView2.canGoBack()) {
                webView2.goBack();
            }
        }
        if (v.getId() == R.id.wb_right) {
            if (webView2.canGoForward()) {
                webView2.goForward();
            }
        }
        if (v.getId() == R.id.wb_home) {
            // Home loads the original url2 and flags the history to be cleared once that load
            // finishes.
            this.clearHistoryOnLoad =true;
            webView2.loadUrl(url2);
        }
        if (v.getId() == R.id.wb_refresh) {
            webView2.reload();
        }
        // Done closes through the activity's privacy-policy handler, or pops the back stack when
        // the fragment was opened from credentials.
        if (v.getId() == R.id.doneLayout) {
            if(!fromCredentials){
                ((BizBaseActivity) activity).closePrivacyPolicy(false);
            }else{
                getFragmentManager().popBackStack();
            }
        }
    }

}
