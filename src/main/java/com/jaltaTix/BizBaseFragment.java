/*
 * Abstract base for the app's content screens: it holds the arguments a screen was opened with,
 * drives the host activity's shared chrome (header and app bar, side menu, search bar, right-hand
 * category drawer, bottom save bar) and builds the argument bundles that open the next screen
 * through the host activity. A screen calls readArguments first to copy its Bundle into public
 * fields, and later calls such as openModule, searchProducts, setupHeartButton and openMap read
 * those fields back. Most methods look views up in the activity by id, and every cast to
 * BizBaseActivity assumes that is the host. Category loading runs on a background thread and hands
 * its result back through a weak-reference Handler so the views are built on the main thread.
 * Booking and order JSON replies are turned into a BookingDetails plus the matching popup or
 * toast.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import com.jaltaTix.Globals.AnimationConfig;
import com.data.model.AppData;
import com.data.model.BookingDetails;
import com.data.model.BookingItem;
import com.data.model.Element;
import com.data.model.Module;
import com.data.model.ModuleInfo;
import com.global.FragmentFactory;
import com.selmedor.AppSettings;
import com.selmedor.BookingApi;
import com.selmedor.CartHelper;
import com.selmedor.ConnectionHelper;
import com.selmedor.EmptyViewFactory;
import com.selmedor.EmptyViewFactory.ResultCallback;
import com.helpers.FavoritesHelper;
import com.paptap.R;

import devTools.ApiClient;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonLoader.JsonCallback;
import devTools.Utils;

/**
 * Implements OnClickListener with an empty onClick so that showSaveBar can register the fragment
 * itself on the save button and a subclass can override onClick to receive that tap;
 * JsonCallback's getJSON gives every screen the same loader-failure handling.
 */
public abstract class BizBaseFragment extends Fragment implements OnClickListener, JsonCallback {

    /**
     * Written by the category-loading thread just before it posts message 0, and read by both
     * handlers when they show the error toast, so it must be set before the message is sent.
     */
    public String errorMessage;
    public String bizId;
    public String viewType;
    public String bizNumMod;
    public String modId;
    public String parentId;
    public String levelNo;
    public String modName;
    public String fromMenu;
    public String fromPush;
    public String custId;
    public DatabaseHelper bizHelper;
    public boolean inSearch;
    public String address;
    /**
     * Filled from the "instance_id" argument, where Bundle.getInt gives 0 if the key is absent.
     */
    public int instanceId;
    public String url;
    /**
     * Nothing in this class assigns inflater, activity or imageLoader before use, so a subclass
     * must set them before calling addUserHeader, setupRightDrawer, populateCategories or any
     * method that reads the activity field.
     */
    public LayoutInflater inflater;
    public ViewGroup container;
    public ImageLoader imageLoader;
    public Activity activity;
    public WebView webView;
    public WebView secondWebView;
    /**
     * Each Handler keeps only a WeakReference to the fragment, so a message still queued after the
     * screen is gone cannot keep the fragment alive. Because they are built in field initializers,
     * they bind to the looper of the thread that constructs the fragment.
     */
    private final BizBaseFragment.ErrorHandler errorHandler = new BizBaseFragment.ErrorHandler(this);
    public String label = "";
    public int itemCount;
    public String mapAddress;
    public View rootView;
    final int defaultLimit = 1;
    final int retryCount = 3;
    LinearLayout rightDrawer;
    LinearLayout rightDrawerContent;
    /**
     * Starts empty; setupRightDrawer fetches it only while it is still empty, so a filled list is
     * reused and not requested again.
     */
    ArrayList<Element> categories = new ArrayList<>();
    LinearLayout categoryList;
    LinearLayout categoriesList;
    /**
     * Set to true only when the open animation ends, but set to false as soon as closeRightDrawer
     * starts, so during a close animation the drawer already counts as shut.
     */
    boolean rightDrawerOpen = false;
    boolean animating = false;
    LinearLayout crumbsLayout;
    ImageView heartButton;
    int selectedIndex = 1;
    String title = "";
    String subtitle = "";
    String customerName;
    final int defaultColumn = 1;
    /**
     * Takes what==1 to build the category rows and what==0 to report a failed fetch; both are
     * posted from the thread started in setupRightDrawer.
     */
    private final BizBaseFragment.CategoryHandler categoryHandler = new BizBaseFragment.CategoryHandler(this);
    LinearLayout categoryContainer;
    /**
     * When null, a granted location permission starts FragmentFactory; when set, openMap reads its
     * module id and title, so a subclass must assign it before asking for that permission to open
     * a map.
     */
    Element currentItem;
    View categoriesHeader;
    String extraText;
    RelativeLayout headerLayout;
    /**
     * Holds the app bar height captured by the last collapseHeader call, so that expandHeader(-1)
     * can restore it. It is 0 until the first collapse.
     */
    private int savedAppBarHeight;

    /**
     * Undoes what addHeaderView did for the previous screen: if headerWrapper holds more than its
     * own first child, the extra view at index 1 is removed, the inner header is shown again, the
     * settings button is hidden and the scrolling overlap goes back to the activity's
     * appBarOverlap. The base Fragment.onCreateView returns null, so a subclass supplies the real
     * view.
     */
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout header = getActivity().findViewById(R.id.headerWrapper);
        crumbsLayout = getActivity().findViewById(R.id.crumbs);

        if (header != null) {
            // Only the view at index 1 is removed, so a single added header is assumed; a second
            // one would stay in place.
            if (header.getChildCount() > 1) {
                getActivity().findViewById(R.id.headerInnerWrapper).setVisibility(View.VISIBLE);
                header.removeViewAt(1);

                getActivity().findViewById(R.id.imgButtonSettings).setVisibility(View.GONE);

                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) getActivity().findViewById(R.id.mainLayout).getLayoutParams();
                if (layoutParams != null) {
                    AppBarLayout.ScrollingViewBehavior behavior = (AppBarLayout.ScrollingViewBehavior) layoutParams.getBehavior();
                    // The cast assumes mainLayout's behavior is an
                    // AppBarLayout.ScrollingViewBehavior; setOverlayTop sets how far the content
                    // slides up under the app bar.
                    behavior.setOverlayTop(((BizBaseActivity) getActivity()).appBarOverlap);
                }
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * A null text leaves the header as it is. An empty text is replaced by the trimmed name of the
     * session's current module, or stays empty if no module is found. After the text is set,
     * adjustSpace resizes the spacer under the header.
     */
    public void setHeaderText(String text) {
        if (text == null)
            return;

        if (text.equals("")) {
            Module mod = AppData.Session.getModule(AppData.Session.getCurrentModuleId());
            if (mod != null)
                text = mod.getName().trim();
        }
        TextView headerText = activity.findViewById(R.id.textAboutUsHeader);
        headerText.setText(text);
        adjustSpace();
    }

    /**
     * Puts the toolbar into back-navigation mode by hiding the list button and its placeholder,
     * the notification count, and the right-hand buttons, then showing the back arrow and hiding
     * the side menu; showListNav reverses each step.
     */
    public void showBackNav() {
        ImageView imgButtonSearch = activity.findViewById(R.id.imgButtonList);
        if (imgButtonSearch != null)
            imgButtonSearch.setVisibility(View.GONE);

        RelativeLayout imgButtonListDummy = activity.findViewById(R.id.topLayoutList);
        if (imgButtonListDummy != null)
            imgButtonListDummy.setVisibility(View.GONE);

        TextView box = activity.findViewById(R.id.notification_text);
        if (box != null)
            box.setVisibility(View.INVISIBLE);

        ImageView imgButtonSTP = activity.findViewById(R.id.imgButtonBack);
        if (imgButtonSTP != null)
            imgButtonSTP.setVisibility(View.VISIBLE);

        LinearLayout rightButtons = activity.findViewById(R.id.rightButtons);
        if (rightButtons != null)
            rightButtons.setVisibility(View.GONE);

        hideMenu();
    }

    public void showListNav() {
        ImageView imgButtonSearch = activity.findViewById(R.id.imgButtonList);
        if (imgButtonSearch != null)
            imgButtonSearch.setVisibility(View.VISIBLE);

        RelativeLayout imgButtonListDummy = activity.findViewById(R.id.topLayoutList);
        if (imgButtonListDummy != null)
            imgButtonListDummy.setVisibility(View.VISIBLE);

        TextView box = activity.findViewById(R.id.notification_text);
        // The count box is only made visible here and never hidden, so after showBackNav has made
        // it INVISIBLE, a zero unread count leaves it invisible.
        if (box != null) {
            int notiCount = AppSettings.getUnreadCount();
            if (notiCount > 0) {
                box.setVisibility(View.VISIBLE);
                box.setText(notiCount + "");
            }
        }

        ImageView imgButtonSTP = activity.findViewById(R.id.imgButtonBack);
        if (imgButtonSTP != null)
            imgButtonSTP.setVisibility(View.GONE);

        LinearLayout rightButtons = activity.findViewById(R.id.rightButtons);
        if (rightButtons != null)
            rightButtons.setVisibility(View.VISIBLE);

        showMenu();
    }

    /**
     * Hides the shade before the menu, while showMenu shows them in the opposite order; each view
     * is skipped if the current layout does not contain it.
     */
    public void hideMenu() {
        RelativeLayout menuLayoutShade = activity.findViewById(R.id.menuLayoutShade);
        if (menuLayoutShade != null)
            menuLayoutShade.setVisibility(View.GONE);

        FrameLayout menuLayout = activity.findViewById(R.id.menuLayout);
        if (menuLayout != null)
            menuLayout.setVisibility(View.GONE);
    }

    public void showMenu() {
        FrameLayout menuLayout = activity.findViewById(R.id.menuLayout);
        if (menuLayout != null)
            menuLayout.setVisibility(View.VISIBLE);

        RelativeLayout menuLayoutShade = activity.findViewById(R.id.menuLayoutShade);
        if (menuLayoutShade != null)
            menuLayoutShade.setVisibility(View.VISIBLE);
    }

    /**
     * Gives the full-screen background mode: the main container becomes transparent, the gradient
     * and backdrop are hidden and the full background is shown. The animated version is used only
     * when the theme has a GIF background and the device is online, otherwise the still image.
     */
    public void resetBackground() {
        RelativeLayout container_main = getActivity().findViewById(R.id.container_main);
        if (container_main != null)
            container_main.setBackgroundColor(Color.TRANSPARENT);


        RelativeLayout gradientView = getActivity().findViewById(R.id.gradiantWrapper);
        if (gradientView != null)
            gradientView.setVisibility(View.INVISIBLE);

        ImageView backdrop = getActivity().findViewById(R.id.backdrop);
        GifImageView backdropGif = getActivity().findViewById(R.id.backdropGif);
        // Only the still backdrop is null-checked; the GIF view is assumed to exist whenever the
        // still one does, and the same holds for the full background pair below.
        if (backdrop != null) {
            backdrop.setVisibility(View.INVISIBLE);
            backdropGif.setVisibility(View.INVISIBLE);
        }

        ImageView fullBackground = getActivity().findViewById(R.id.fullBackground);
        GifImageView fullBackgroundGif = getActivity().findViewById(R.id.fullBackgroundGif);
        if (fullBackground != null) {
            if (AppData.Session.theme.hasGifBackground() && Utils.isOnline(activity)) {
                fullBackgroundGif.setVisibility(View.VISIBLE);
                fullBackground.setVisibility(View.INVISIBLE);
            } else {
                fullBackground.setVisibility(View.VISIBLE);
                fullBackgroundGif.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opposite of resetBackground: expands the app bar, paints the main container with the theme's
     * main or second background color, shows the gradient and backdrop (GIF if the theme has one
     * and the device is online) and hides the full background.
     */
    public void applyTheme(boolean secondBackground) {
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
        if (appBarLayout != null)
            appBarLayout.setExpanded(true);

        RelativeLayout container_main = getActivity().findViewById(R.id.container_main);
        // A palette that is missing is skipped; a color string that cannot be parsed makes
        // Color.parseColor throw, which is caught here so the rest of the theming still runs.
        try {
            if (AppData.Session.theme.getPalette() != null) {
                if (container_main != null) {
                    if (secondBackground)
                        container_main.setBackgroundColor(Color.parseColor(AppData.Session.theme.getSecondBackgroundColor()));
                    else
                        container_main.setBackgroundColor(Color.parseColor(AppData.Session.theme.getBackgroundColor()));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        RelativeLayout gradientView = getActivity().findViewById(R.id.gradiantWrapper);
        if (gradientView != null)
            gradientView.setVisibility(View.VISIBLE);

        ImageView backdrop = getActivity().findViewById(R.id.backdrop);
        GifImageView backdropGif = getActivity().findViewById(R.id.backdropGif);
        if (backdrop != null) {
            if (AppData.Session.theme.hasGifBackground() && Utils.isOnline(activity)) {
                backdropGif.setVisibility(View.VISIBLE);
                backdrop.setVisibility(View.INVISIBLE);
            } else {
                backdrop.setVisibility(View.VISIBLE);
                backdropGif.setVisibility(View.INVISIBLE);
            }
        }

        ImageView fullBackground = getActivity().findViewById(R.id.fullBackground);
        ImageView fullBackgroundGif = getActivity().findViewById(R.id.fullBackgroundGif);
        if (fullBackground != null) {
            fullBackground.setVisibility(View.INVISIBLE);
            fullBackgroundGif.setVisibility(View.INVISIBLE);
        }

        // The top gradient goes from fully transparent (0x00000000) at the top to the chosen
        // background color at the bottom, which blends the header image into the page behind it.
        View gradientViewTop = getActivity().findViewById(R.id.gradientView);
        if (gradientViewTop != null) {
            GradientDrawable gd;
            if (secondBackground)
                gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, Color.parseColor(AppData.Session.theme.getSecondBackgroundColor())});
            else
                gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, Color.parseColor(AppData.Session.theme.getBackgroundColor())});

            gd.setCornerRadius(0f);
            Utils.setBackground(gradientViewTop, gd);
        }
    }

    /**
     * Passing -1 makes collapseHeader use the topbar_height_closed dimension instead of an
     * explicit pixel height.
     */
    public void collapseHeaderDefault() {
        collapseHeader(-1);
    }

    /**
     * Collapses the app bar and makes it a fixed bar: scrolling stops collapsing it, the
     * collapsing toolbar is hidden and the top bar gets the theme's main color. The current height
     * is stored first so that expandHeader(-1) can restore it. Pair every collapse with one
     * expand, because a second collapse in a row would store the already collapsed height.
     */
    public void collapseHeader(int height) {
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
        if (appBarLayout != null) {

            appBarLayout.setExpanded(false);

            CollapsingToolbarLayout c = getActivity().findViewById(R.id.collapsing_toolbar);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) c.getLayoutParams();
            // Flags 0 take the collapsing toolbar out of scroll handling; setLayoutParams is then
            // called so the change is applied.
            params.setScrollFlags(0);
            c.setLayoutParams(params);
            c.setVisibility(View.GONE);
            getActivity().findViewById(R.id.topNavigationBar).setBackgroundColor(Color.parseColor(AppData.Session.theme.getMainColor()));

            CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            savedAppBarHeight = params1.height;

            // The new height is written into the AppBarLayout's own LayoutParams object, which is
            // the object the layout reads on its next pass.
            if (height == -1)
                params1.height = (int) getResources().getDimension(R.dimen.topbar_height_closed);
            else
                params1.height = height;
        }
    }

    public void expandHeaderDefault() {
        expandHeader(-1);
    }

    /**
     * Reverses collapseHeader: expands the app bar, puts the collapsing toolbar back into scroll
     * handling, shows it, sets the height and makes the top bar transparent again so the header
     * image shows through.
     */
    public void expandHeader(int height) {
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true);

            CollapsingToolbarLayout c = getActivity().findViewById(R.id.collapsing_toolbar);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) c.getLayoutParams();
            params.setScrollFlags(3);
            c.setLayoutParams(params);
            c.setVisibility(View.VISIBLE);

            CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            // With -1, the height stored by the last collapseHeader is used; if no collapse has
            // happened yet, that stored value is still 0.
            if (height == -1)
                params1.height = savedAppBarHeight;
            else
                params1.height = height;

            getActivity().findViewById(R.id.topNavigationBar).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Puts a screen-specific header into headerWrapper after its existing first child and hides
     * the default inner header. The scrollFlag value is passed to setOverlayTop, so it sets the
     * overlap in pixels and is not a scroll flag. onCreateView of the next screen removes this
     * view again.
     */
    public void addHeaderView(View view, int scrollFlag) {
        RelativeLayout headerInnerWrapper = getActivity().findViewById(R.id.headerInnerWrapper);
        headerInnerWrapper.setVisibility(View.INVISIBLE);

        RelativeLayout rl = getActivity().findViewById(R.id.headerWrapper);
        rl.addView(view);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) getActivity().findViewById(R.id.mainLayout).getLayoutParams();
        AppBarLayout.ScrollingViewBehavior behavior = (AppBarLayout.ScrollingViewBehavior) layoutParams.getBehavior();
        behavior.setOverlayTop(scrollFlag);
    }

    /**
     * Copies the opening Bundle into the public fields that the later calls read. Missing level
     * and parent default to "1" and "0", a missing instance id to 0, and a missing isInSearch to
     * false. Any other missing key leaves its field null, and a null Bundle makes this throw. The
     * method then refreshes the cart badge, and under menu style "1" it shows or hides the menu
     * for this view type.
     */
    public void readArguments() {
        Bundle mArgs = getArguments();
        bizId = mArgs.getString("biz_id");
        viewType = mArgs.getString("ms_view_type");
        bizNumMod = mArgs.getString("biz_num_mod");
        modId = mArgs.getString("modID");
        modName = mArgs.getString("biz_mod_mod_name");
        levelNo = mArgs.getString("ms_level_no") == null ? "1" : mArgs.getString("ms_level_no");
        parentId = mArgs.getString("md_parent") == null ? "0" : mArgs.getString("md_parent");
        fromMenu = mArgs.getString("fromMenu");
        fromPush = mArgs.getString("frompush");
        custId = mArgs.getString("cust_id");
        inSearch = mArgs.getBoolean("isInSearch");
        url = mArgs.getString("url");
        address = mArgs.getString("address");
        instanceId = mArgs.getInt("instance_id");

        refreshCart();

        if (AppData.Session.getMenuStyle().equals("1"))
            updateMenuVisibility();
    }

    /**
     * The menu is hidden only for the "Chat" and "WelcomeX" view types and shown for every other
     * type; viewType must already be set by readArguments.
     */
    public void updateMenuVisibility() {
        if (activity != null) {
            FrameLayout menuLayout = activity.findViewById(R.id.menuLayout);
            if (menuLayout != null)
                if (viewType.equals("Chat") || viewType.equals("WelcomeX"))
                    menuLayout.setVisibility(View.GONE);
                else
                    menuLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns 1 when online, and 2 when offline with the session's offline mode "1". It returns 0,
     * after showing a no-internet toast, when offline without offline mode, so callers branch on
     * three values.
     */
    public int checkInternet() {
        if (!Utils.isOnline(activity)) {
            if (AppData.Session.getOfflineMode().equals("1"))
                return 2;
            else {
                Utils.showToast(activity, activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                return 0;
            }
        } else
            return 1;
    }

    /**
     * For module id "7" during a preview session only a snackbar is shown; any other case goes on
     * to openModule with isInSearch false.
     */
    public void openSection(String moduleId) {
        if (moduleId.equals("7") && AppData.Session.isPreview()) {
            Utils.showSnackbar(getActivity().findViewById(R.id.container_main), getResources().getString(R.string.real_customers), R.color.white, Color.BLUE);
        } else {
            openModule(moduleId, false);
        }
    }

    public void openModule(String modId, boolean isInSearch) {
        openModule(modId, isInSearch, null);
    }

    /**
     * Builds the Bundle for the module screen and hands it to the activity's openScreenDefault.
     * Module "7" is opened only when ConnectionHelper reports the business as registered;
     * otherwise the activity's credential screen starts instead. The extra object changes the
     * result: a HashMap chooses the module by its "externalId" and can override the title, a
     * Module supplies the row or instance for ids "32" and "35", and a String becomes the tab, row
     * id or instance id.
     */
    public void openModule(String modId, boolean isInSearch, Object object) {
        if (ConnectionHelper.isRegistered(AppData.Session.biz.getBizId()) || !modId.equals("7")) {

            Module mod;
            // The HashMap's "externalId" must be a numeric String, because Integer.valueOf parses
            // it; a missing key or a non-numeric value throws, the catch below only logs it, and
            // no screen opens.
            if(object instanceof HashMap)
                mod = AppData.Session.getModuleByExternalId(modId ,Integer.valueOf((String)((HashMap)object).get("externalId")));
            else
                mod = AppData.Session.getModule(modId);

            // Level number and view type come from this lookup by plain module id, even when mod
            // was chosen by external id above.
            ModuleInfo modInfo = AppData.Session.getModule(modId);

            // When offline, the listed module ids stop here with an error toast; other modules
            // still open and have to cope with being offline themselves.
            if (!Utils.isOnline(activity)) {
                if (modId.equals("3") || modId.equals("4") || modId.equals("7") || modId.equals("17") || modId.equals("24") || modId.equals("19") || modId.equals("9") || modId.equals("26") || modId.equals("6") || modId.equals("32") || modId.equals("18") || modId.equals("35")) {
                    Utils.showToast(activity, activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                    return;
                }
            }

            try {
                int instanceId = 0;
                String rowId = "";
                String heading = "";
                Bundle mBundle = new Bundle();

                // Opening module "7" with a non-"0" "chat" badge resets the stored badge on a
                // background thread and sets the session's count to "0" straight away. A badge map
                // with no "chat" entry makes equals throw, and the catch then stops the module
                // from opening.
                if (modId.equals("7")) {
                    String numberOfNew = AppData.Session.badges.get("chat");
                    if (!numberOfNew.equals("0")) {
                        Thread thread = new Thread(BizBaseFragment::clearChatCache);
                        thread.start();
                        AppData.Session.badges.remove("chat");
                        AppData.Session.badges.put("chat", "0");
                    }
                }

                // Module "29" uses fixed arguments: a first-level "Push" view under parent "0"
                // with a title from resources, and instance 0 if no module is found.
                if (modId.equals("29")) {
                    mBundle.putString("biz_id", AppData.Session.biz.getBizId());
                    mBundle.putString("biz_num_mod", AppData.Session.getBizNumMod());
                    mBundle.putString("modID", modId);
                    mBundle.putString("biz_mod_mod_name", getResources().getString(R.string.menu_label_302));
                    mBundle.putString("ms_level_no", "1");
                    mBundle.putString("md_parent", "0");
                    mBundle.putString("ms_view_type", "Push");
                    mBundle.putString("fromMenu", "1");
                    mBundle.putInt("instance_id", mod != null ? mod.getInstanceId() : 0);
                } else if (modId.equals("9") && !parentId.equals("0")) {
                    mBundle.putString("biz_id", AppData.Session.biz.getBizId());
                    mBundle.putString("biz_num_mod", AppData.Session.getBizNumMod());
                    mBundle.putString("modID", modId);
                    mBundle.putString("biz_mod_mod_name", modName);
                    mBundle.putString("ms_level_no", levelNo);
                    mBundle.putString("md_parent", parentId);
                    mBundle.putString("ms_view_type", viewType);
                    mBundle.putString("fromMenu", "1");
                    mBundle.putInt("instance_id", mod.getInstanceId());
                    mBundle.putString("row_id", String.valueOf(mod.getRowId()));
                } else if (isInSearch && modId.equals("17")) {
                    mBundle.putString("biz_id", bizId);
                    mBundle.putString("biz_num_mod", bizNumMod);
                    mBundle.putString("modID", modId);
                    mBundle.putString("biz_mod_mod_name", mod.getName().trim());
                    mBundle.putString("ms_level_no", modInfo.getLevelNo().trim());
                    mBundle.putString("md_parent", parentId);
                    mBundle.putString("ms_view_type", "My_Calendar");
                    mBundle.putString("fromMenu", "1");
                    mBundle.putInt("instance_id", mod.getInstanceId());
                    mBundle.putString("row_id", String.valueOf(mod.getRowId()));
                } else {
                    // Default case: row id and title come from the session module. If the lookup
                    // returned null, this line throws and the catch drops the navigation.
                    rowId = String.valueOf(mod.getRowId());
                    heading = mod.getName().trim();

                    String openTab = "";

                    // Example: openModule("35", false, someModule) sends that module's instance
                    // id. openModule("35", false, "12") sets open_tab to "12" and, in the switch
                    // below, instance_id to 12. For "32" a String becomes row_id instead.
                    if (object != null) {
                        if (object instanceof Module) {
                            if (modId.equals("32")) {
                                rowId = String.valueOf(((Module) object).getRowId());
                                heading = String.valueOf(((Module) object).getName().trim());
                            }
                            if (modId.equals("35"))
                                instanceId = ((Module) object).getInstanceId();
                        }

                        if (object instanceof String) {
                            String str = (String) object;
                            if (!str.isEmpty())
                                openTab = (String) object;
                        }
                    }

                    mBundle.putString("biz_id", bizId);
                    mBundle.putString("biz_num_mod", bizNumMod);
                    mBundle.putString("modID", modId);
                    mBundle.putString("biz_mod_mod_name", heading);
                    mBundle.putString("ms_level_no", modInfo.getLevelNo().trim());
                    mBundle.putString("md_parent", parentId);
                    mBundle.putString("ms_view_type", modInfo.getViewType().trim());
                    mBundle.putString("fromMenu", "1");
                    mBundle.putString("row_id", rowId);
                    mBundle.putInt("instance_id", instanceId);

                    // These overrides run after the defaults above, so a String or HashMap
                    // argument wins over the Module-derived values; a String for "35" that is not
                    // an integer throws and no screen opens.
                    if(object instanceof String)
                    {
                        switch (modId)
                        {
                            case "35":
                                mBundle.putInt("instance_id", Integer.valueOf((String)object));
                                break;
                            case "32":
                                mBundle.putString("row_id", (String)object);
                                break;
                        }
                    }else if(object instanceof HashMap)
                    {
                        mBundle.putInt("instance_id", Integer.valueOf((String)((HashMap)object).get("externalId")));
                        if((String)((HashMap)object).get("title") != null)
                            mBundle.putString("biz_mod_mod_name", (String)((HashMap)object).get("title"));
                    }

                    // Empty unless a non-empty String was passed, in which case it names the tab
                    // the new screen opens on, for whichever module id this is.
                    mBundle.putString("open_tab", openTab);
                }

                ((BizBaseActivity) getActivity()).openScreenDefault(mBundle);
            } catch (Exception e) {
                // Failures are only logged (and only when they carry a message), so a failed
                // lookup or parse leaves the user on the current screen with no feedback.
                if (e.getMessage() != null)
                    Log.e("error", e.getMessage());
            }
        } else
            ((BizBaseActivity) getActivity()).startCredentials(false);
    }

    /**
     * Runs off the main thread (started from openModule) to reset the stored "chat" badge.
     */
    private static void clearChatCache() {
        AppSettings.resetBadge("chat");
    }

    /** A screen calls it once its view is made; the base has nothing left to do then. */
    public void afterViewCreated() {
    }

    /**
     * Requires rootView to be set. A layout type other than "1" squeezes the spacer to 1px; in
     * every case the spacer is made visible.
     */
    public void adjustSpace() {
        LinearLayout spacer = rootView.findViewById(R.id.space);
        if (spacer != null) {
            if (!((BizBaseActivity) getActivity()).layoutType.equals("1")) {
                spacer.getLayoutParams().height = 1;
                spacer.requestLayout();
            }
            spacer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the product list as a second-level "Products" screen whose parent is the category id.
     * An id of "-1" with a blank name does nothing. Search passes "-1" and the typed text, and the
     * category drawer's first row passes "-1" with its label, so "-1" stands for no category
     * filter. The host is taken from rightDrawerContent's context, so setupRightDrawer must have
     * run first.
     */
    public void searchProducts(EditText searchBar, String categoryId, String categoryName) {
        if (categoryId.equals("-1") && categoryName.trim().equals(""))
            return;

        Bundle mBundle = new Bundle();
        mBundle.putString("biz_id", bizId);
        mBundle.putString("biz_num_mod", bizNumMod);
        mBundle.putString("modID", modId);
        mBundle.putString("biz_mod_mod_name", categoryName);
        mBundle.putString("ms_level_no", "2");
        mBundle.putString("md_parent", categoryId);
        mBundle.putString("ms_view_type", "Products");
        mBundle.putString("fromMenu", "0");
        // The search flag is set only for non-empty typed text. The keyboard is closed and the
        // field cleared before the new screen opens, so the query does not remain when the user
        // comes back.
        if (searchBar != null) {
            if (!searchBar.getText().toString().isEmpty())
                mBundle.putBoolean("isInSearch", true);

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);

            searchBar.setText("");
        }

        ((BizBaseActivity) rightDrawerContent.getContext()).openScreenFull(mBundle, true, 0, 0, true);
    }

    /**
     * Every child of parent must be a LinearLayout holding a colorLayout whose background is a
     * GradientDrawable and a txtColor label; the underline is cleared and the swatch gets a 2px
     * border in the theme text color.
     */
    public void styleColorItems(LinearLayout parent) {
        int count = parent.getChildCount();
        for (int a = 0; a < count; a++) {
            LinearLayout inner = (LinearLayout) parent.getChildAt(a);
            LinearLayout color = inner.findViewById(R.id.colorLayout);
            TextView colorName = inner.findViewById(R.id.txtColor);
            colorName.setPaintFlags(colorName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            GradientDrawable backgroundBox = (GradientDrawable) color.getBackground();
            backgroundBox.setStroke(2, Utils.toColor(AppData.Session.theme.getTextColor()));
        }
    }

    /**
     * Walks LinearLayouts depth-first. Each TextView gets the theme text color, normal weight, a
     * 2px border in that color and a transparent fill, so its background must be a
     * GradientDrawable. Other children are passed back in, but only LinearLayouts are descended
     * into; other containers are skipped.
     */
    public void styleTextViews(Object item) {
        if (item instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) item;
            int childs = parent.getChildCount();
            for (int a = 0; a < childs; a++) {
                View child = parent.getChildAt(a);
                if (child instanceof TextView) {
                    TextView label = (TextView) child;
                    label.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));
                    label.setTypeface(null, Typeface.NORMAL);
                    GradientDrawable background = (GradientDrawable) label.getBackground();
                    background.setStroke(2, Utils.toColor(AppData.Session.theme.getTextColor()));
                    background.setColor(Color.TRANSPARENT);
                } else
                    styleTextViews(child);
            }
        }
    }

    /**
     * Recounts the normal cart table for the activity's badge; readArguments calls it, so a fresh
     * screen shows the current count.
     */
    public void refreshCart() {
        ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart");
    }

    public void showHeaderView(View button, String numberInCart) {
        ((BizBaseActivity) getActivity()).animateCartBadge(button, numberInCart);
    }

    /**
     * Opens a "Map" screen for mapAddress with currentItem's module id and title. Before the title
     * is sent, escaped quotes are turned back into plain ones, so \' becomes ' and \" becomes ".
     * currentItem must be set.
     */
    public void openMap() {
        Bundle mBundle = new Bundle();
        mBundle.putString("biz_id", bizId);
        mBundle.putString("biz_num_mod", bizNumMod);
        mBundle.putString("ms_view_type", "Map");
        mBundle.putString("fromMenu", "0");
        mBundle.putString("address", mapAddress);
        mBundle.putString("modID", String.valueOf(currentItem.getModId()));
        mBundle.putString("biz_mod_mod_name", currentItem.getTitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));

        ((BizBaseActivity) getActivity()).openScreenDefault(mBundle);
    }

    /**
     * Draws a 600x600 bitmap in three layers and wraps it in a drawable. The first layer is a disc
     * of the theme main color. The second is an oval with a vertical gradient. The third is a soft
     * circle in the button color placed lower down.
     */
    public Drawable createHeaderGradient() {

        // Stops pair with positions: solid main color from the centre to 85% of the radius (255px
        // of 300), then Utils.shadeColor with 0.85 at 90% and 0.60 at the rim. CLAMP keeps the rim
        // color past the radius.
        int[] colors = new int[4];
        colors[0] = Color.parseColor(AppData.Session.theme.getMainColor());
        colors[1] = Color.parseColor(AppData.Session.theme.getMainColor());
        colors[2] = Utils.shadeColor(Color.parseColor(AppData.Session.theme.getMainColor()), .85f);
        colors[3] = Utils.shadeColor(Color.parseColor(AppData.Session.theme.getMainColor()), .60f);
        float[] positions = {0f, .85f, .90f, 1f};

        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        RadialGradient radialGradient = new RadialGradient(300, 300, 300, colors, positions, Shader.TileMode.CLAMP);
        Paint radialPaint = new Paint();

        radialPaint.setAntiAlias(true);
        radialPaint.setShader(radialGradient);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(300, 300, 300, radialPaint);
        // The oval spans x 80..520 and y 15..315. Its gradient runs from the fixed color literal
        // at y=0 to the main color at y=220; CLAMP keeps the main color for the part of the oval
        // below 220.
        RectF elipseRect = new RectF(80f, 15f, 520f, 315f);
        int[] elipseColors = new int[2];
        elipseColors[0] = Color.parseColor("#CCFFFFFF");
        elipseColors[1] = Color.parseColor(AppData.Session.theme.getMainColor());
        LinearGradient elipseGradient = new LinearGradient(0f, 0f, 0f, 220f, elipseColors, null, Shader.TileMode.CLAMP);
        Paint elipsePaint = new Paint();
        elipsePaint.setAntiAlias(true);
        elipsePaint.setShader(elipseGradient);
        canvas.drawOval(elipseRect, elipsePaint);

        // Prefixing alpha digits assumes a six-digit "#RRGGBB" button color: "#3366FF" gives
        // "#003366FF", fully transparent, and "#993366FF", partly opaque. A color already carrying
        // alpha would produce a string that parseColor rejects.
        String colorbackground = AppData.Session.theme.getButtonColor().replace("#", "#00");
        String colorbackground2 = AppData.Session.theme.getButtonColor().replace("#", "#99");
        int[] backgroundColors = new int[2];
        backgroundColors[0] = Color.parseColor(colorbackground2);
        backgroundColors[1] = Color.parseColor(colorbackground);
        // Centred at (280,370) with radius 220, this layer fades from the partly opaque button
        // color in the middle to transparent at the edge; it reaches the bitmap's bottom edge at
        // y=590.
        RadialGradient shadowRadial = new RadialGradient(280, 370, 220, backgroundColors, null, Shader.TileMode.CLAMP);
        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setShader(shadowRadial);
        canvas.drawCircle(280, 370, 220, shadowPaint);

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Adds the user header through addHeaderView with no overlap and fills in the greeting. Guests
     * are greeted with a fixed label. Signed-in users get the first name and, if one is stored, a
     * 200x200 avatar loaded from the customer record for AnimationConfig.customerId. Requires the
     * inflater field.
     */
    public void addUserHeader(boolean isGuest) {
        View header = inflater.inflate(R.layout.header_user, null, false);
        addHeaderView(header, 0);

        TextView welcome = header.findViewById(R.id.textLabel);
        welcome.setTextColor(Color.parseColor(Utils.getContrastColor(AppData.Session.theme.getBackgroundColor())));

        ImageView avatar = header.findViewById(R.id.imgCustBox);

        if (isGuest)
            customerName = getResources().getString(R.string.menu_label_233);
        else {
            // The cursor is read without a move call, so this relies on getCustomer returning it
            // already on its row; it is closed once the read is done.
            Cursor cursor = ConnectionHelper.getCustomer(AppData.Session.biz.getBizId(), AnimationConfig.customerId);
            if (cursor.getCount() > 0) {
                customerName = cursor.getString(cursor.getColumnIndex("cust_first_name"));

                if (!Utils.isEmpty(cursor.getString(cursor.getColumnIndex("cust_pic")))) {
                    try {
                        imageLoader = new ImageLoader(activity);
                        // The avatar URL is built from the "themeUrl" preference, the business id
                        // and the stored picture path with its thumbnail folder segment swapped as
                        // shown. The image is cached under customers/<bizId>, and the default
                        // avatar drawable is used while loading or on failure.
                        imageLoader.loadImage(Utils.resolveUrl(String.format("%s/%s/%s", Utils.getPref("themeUrl", activity), AppData.Session.biz.getBizId(), cursor.getString(cursor.getColumnIndex("cust_pic")).replace("paptap-thumbs", "paptap")), cursor.getString(cursor.getColumnIndex("cust_pic")).replace("paptap-thumbs", "paptap")), activity, avatar, String.format("customers/%s", AppData.Session.biz.getBizId()), 200, 200, R.drawable.avatar);
                    } catch (Exception ex) {
                        if (ex.getMessage() != null)
                            Log.e("error", ex.getMessage());
                    }
                }

            }
            cursor.close();
        }

        // customerName keeps whatever value it had if no customer row is found.
        welcome.setText(String.format("%s %s", getResources().getString(R.string.menu_label_232), customerName));

        View headerContainer = header.findViewById(R.id.container_header_user);
        headerContainer.setBackgroundColor(Color.parseColor(AppData.Session.theme.getMainColor()));
    }

    /**
     * Wires up the right-hand category drawer. categoriesHeader and imageLoader must be set
     * beforehand. The category layout is inflated into the drawer only once. If no categories are
     * cached, they are fetched in the background; otherwise the rows are built at once. The filter
     * icon slides the drawer in, and the drawer's own arrow icon closes it.
     */
    public void setupRightDrawer() {
        rightDrawerContent = getActivity().findViewById(R.id.rightDrawerContent);
        rightDrawerContent.setBackgroundColor(Color.parseColor(AppData.Session.theme.getBackgroundColor()));

        rightDrawer = getActivity().findViewById(R.id.rightDrawer);

        ImageView categoriesIcon = categoriesHeader.findViewById(R.id.categoriesIcon);
        imageLoader.loadSvg(String.format("%s/templates/%s/filter.svg", Utils.getPref("themeUrl", activity), AppData.Session.theme.getTemplateName()), "filter.svg", categoriesIcon, String.format("theme/%s", AppData.Session.theme.getTemplateName()), AppData.Session.theme.getMainColor(), 50, 50);

        categoryList = getActivity().findViewById(R.id.categoryListMain);
        // A non-null categoryListMain means an earlier screen already inflated and filled the
        // drawer, so nothing is fetched or repopulated.
        if (categoryList == null) {
            inflater.inflate(R.layout.category_layout, rightDrawerContent, true);
            categoryList = getActivity().findViewById(R.id.categoryListMain);

            if (categories.size() == 0)
                new Thread(new Runnable() {
                    @Override
                    @SuppressLint("FloatMath")
                    public void run() {
                        try {
                            // Runs on the worker thread. The list is fetched for this screen's
                            // level and parent; the "999" argument is passed through as is.
                            categories = ApiClient.getCategories(bizId, "999", levelNo, parentId, true, activity);
                            Element parent = new Element();
                            parent.setId(-1);
                            parent.setName(getResources().getString(R.string.menu_label_329));
                            // A synthetic first entry with id -1 and a resource label is put in
                            // front; tapping it searches with "-1", which searchProducts treats as
                            // no category filter.
                            categories.add(0, parent);

                            // Views may not be touched from this thread, so the rows are built by
                            // CategoryHandler on the thread that owns it.
                            categoryHandler.sendEmptyMessage(1);
                        } catch (Exception ex) {
                            // Any failure, including a detached fragment making getResources
                            // throw, sends message 0 instead. The fetched list may already be
                            // assigned by then.
                            errorMessage = activity.getResources().getString(R.string.comunication_error);
                            categoryHandler.sendEmptyMessage(0);
                        }
                    }
                }).start();
            else
                populateCategories();
        }

        // This runs after a possible background fetch has started, so the arrow icon and label are
        // set up while the rows may still be loading.
        ImageView imageViewTheme = categoryList.findViewById(R.id.categoriesListIcon);
        imageLoader.loadSvg(String.format("%s/templates/%s/right.svg", Utils.getPref("themeUrl", activity), AppData.Session.theme.getTemplateName()), "right.svg", imageViewTheme, String.format("theme/%s", AppData.Session.theme.getTemplateName()), AppData.Session.theme.getMainColor(), 50, 50);

        // The drawer is made visible before the slide-in starts; openAnimationListener marks it
        // open and darkens the shade only when the animation finishes.
        categoriesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightDrawer.setVisibility(View.VISIBLE);

                Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_animation);
                a.setAnimationListener(openAnimationListener);

                rightDrawer.startAnimation(a);
            }
        });

        TextView textViewCategories = categoryList.findViewById(R.id.categoriesListLabel);
        textViewCategories.setText(getResources().getString(R.string.menu_label_141));
        textViewCategories.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));

        imageViewTheme.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeRightDrawer();
            }
        });
    }

    /**
     * Connects the toolbar search. The search icon swaps the logo for the search bar and opens the
     * keyboard. The back icon closes the search, and the clear icon empties the field and hides
     * itself. A text watcher shows the clear icon only while there is text, and the keyboard's
     * search action sends the text to searchProducts with category "-1".
     */
    public void setupSearch() {
        ImageView imgButtonSearch = getActivity().findViewById(R.id.imgButtonSearch);
        ImageView btnClose = getActivity().findViewById(R.id.imgButtonSearchBack);
        ImageView clearButton = getActivity().findViewById(R.id.imgButtonSearchClear);
        EditText searchField = getActivity().findViewById(R.id.editTextSearch);

        imgButtonSearch.setVisibility(View.VISIBLE);
        imgButtonSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().findViewById(R.id.img_logo).setVisibility(View.GONE);
                getActivity().findViewById(R.id.shopSearchLayout).setVisibility(View.VISIBLE);
                searchField.requestFocus();

                InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.setText("");
                view.setVisibility(View.GONE);
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Reads the field instead of the Editable, which holds the same text, so the clear
            // icon is visible exactly while the field is non-empty.
            @Override
            public void afterTextChanged(Editable editable) {
                if (searchField.getText().toString().isEmpty())
                    clearButton.setVisibility(View.GONE);
                else
                    clearButton.setVisibility(View.VISIBLE);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text reaches searchProducts with "-1" and a blank name and is ignored
                // there; returning true stops the default action in either case.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchProducts(searchField, "-1", searchField.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Hides the keyboard, empties the field and brings the logo back in place of the search bar;
     * the search icon itself stays visible.
     */
    public void closeSearch() {
        EditText searchField = getActivity().findViewById(R.id.editTextSearch);

        Utils.hideKeyboard(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE), searchField.getWindowToken());
        searchField.setText("");

        getActivity().findViewById(R.id.img_logo).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.shopSearchLayout).setVisibility(View.GONE);
    }

    /**
     * Also hides the search icon, so a screen without search can use this to leave no search
     * chrome behind.
     */
    public void hideSearch() {
        ImageView imgButtonSearch = getActivity().findViewById(R.id.imgButtonSearch);
        imgButtonSearch.setVisibility(View.GONE);

        closeSearch();
    }

    /**
     * Appends one row per category under categoryContainer without clearing what is there, so
     * calling it twice lists the categories twice. Each row searches by its category's id and
     * name.
     */
    private void populateCategories() {
        categoryContainer = categoryList.findViewById(R.id.categoryContainer);
        for (int a = 0; a < categories.size(); a++) {
            View categoryInner = inflater.inflate(R.layout.category_inner_layout, null, false);
            TextView categoryName = categoryInner.findViewById(R.id.categorInnerName);
            categoryName.setText(categories.get(a).getName());
            categoryName.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));

            // Copied into a final local so each click listener uses its own index, not the loop
            // variable.
            final int position = a;
            categoryInner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchProducts(null, String.valueOf(categories.get(position).getId()), categories.get(position).getName());
                }
            });

            categoryContainer.addView(categoryInner);
        }
    }

    /**
     * Opening the drawer counts as done only at the end of the slide-in: the flag is set and the
     * shade is turned into a 60% black overlay.
     */
    private Animation.AnimationListener openAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            rightDrawerOpen = true;
            LinearLayout shade = getActivity().findViewById(R.id.rightDrawerShade);
            shade.setAlpha(0.6f);
            shade.setBackgroundColor(Color.BLACK);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * The drawer is hidden only after the slide-out finishes, so it stays visible while it moves.
     */
    private Animation.AnimationListener closeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            rightDrawerOpen = false;
            rightDrawer.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Clears the flag and the shade at once, before the slide-out starts; the drawer view itself
     * goes GONE when closeAnimationListener runs.
     */
    public void closeRightDrawer() {
        rightDrawerOpen = false;

        LinearLayout shade = getActivity().findViewById(R.id.rightDrawerShade);
        shade.setAlpha(1f);
        shade.setBackgroundColor(Color.TRANSPARENT);

        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_animation);
        a.setAnimationListener(closeAnimationListener);

        rightDrawer.startAnimation(a);
    }

    /**
     * Loads the business logo into imageMainLogo, at most 300x150 and cached under
     * bizImages/<bizId>; a failed load is only logged. It then resizes the logo and its shadow
     * once the first layout gives it a width.
     */
    public void loadBizLogo() {
        final ImageView logoView = rootView.findViewById(R.id.imageMainLogo);
        imageLoader = new ImageLoader(activity);
        try {
            String logo = AppData.Session.biz.getLogo();
            imageLoader.loadImage(Utils.resolveUrl(String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", activity), logo), logo), activity, logoView, String.format("bizImages/%s", bizId), 300, 150, false);
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.e("error", e.getMessage());
        }

        // A pre-draw listener is used because width and height are 0 until the view has been
        // measured; it returns true every time so drawing never pauses.
        ViewTreeObserver vto = logoView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (logoView.getWidth() > 0) {
                    ImageView logoShadowView = rootView.findViewById(R.id.imageShadowLogo);
                    // The width/height test is integer division: 400x100 gives 4 and 399x200 gives
                    // 1. On a 1080x1920 screen a wide logo becomes 810px wide. A 300x200 logo
                    // instead gets height 384 (20% of 1920) and width 300/(200/384f) = 576, which
                    // keeps its shape, and its shadow gets the same width.
                    int screenWidth = AnimationConfig.screenWidth;
                    int screenHeight = AnimationConfig.screenHeight;

                    // wide logos take a share of the screen width, others a share of its height
                    if (logoView.getWidth() / logoView.getHeight() >= 2) {
                        logoView.getLayoutParams().width = (int) (screenWidth * .75);
                        logoView.requestLayout();
                        logoShadowView.getLayoutParams().width = (int) (screenWidth * .75);
                        logoShadowView.requestLayout();
                    } else {
                        logoView.getLayoutParams().height = (int) (screenHeight * .20);
                        int scaledWidth = (int) (logoView.getWidth() / ((float) logoView.getHeight() / logoView.getLayoutParams().height));
                        logoView.getLayoutParams().width = scaledWidth;
                        logoView.requestLayout();
                        logoShadowView.getLayoutParams().width = scaledWidth;
                        logoShadowView.requestLayout();
                    }

                    // Removed only after a real measurement, so the resize runs once and a
                    // zero-width pass simply waits for the next frame.
                    logoView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
    }

    /**
     * Module ids "1", "29" and "12" get no heart. Otherwise the inner heart is used if the layout
     * has one, else the outer one. Favorites are keyed by business id, module id and parent id, so
     * modId, parentId and levelNo must be numeric strings.
     */
    public void setupHeartButton() {
        if (!modId.equals("1") && !modId.equals("29") && !modId.equals("12")) {
            heartButton = rootView.findViewById(R.id.heartButtonInner);
            if (heartButton == null)
                heartButton = rootView.findViewById(R.id.heartButton);

            heartButton.setVisibility(View.VISIBLE);

            // A favorite is tinted with the main color; any other item gets the text color with
            // alpha "33" applied by Utils.colorWithAlpha.
            int faded = Utils.colorWithAlpha(AppData.Session.theme.getTextColor(), "33");
            int color = FavoritesHelper.isFavorite(AppData.Session.biz.getBizId(), Integer.parseInt(modId), Integer.parseInt(parentId)) ? Color.parseColor(AppData.Session.theme.getMainColor()) : faded;
            Utils.tintImage(heartButton, color);
            heartButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored state is checked again on each tap instead of being cached, so
                    // the toggle follows changes made elsewhere while the screen is open.
                    if (FavoritesHelper.isFavorite(AppData.Session.biz.getBizId(), Integer.parseInt(modId), Integer.parseInt(parentId))) {
                        FavoritesHelper.removeFavorite(AppData.Session.biz.getBizId(), Integer.parseInt(modId), Integer.parseInt(parentId));

                        Utils.tintImage(heartButton, Utils.colorWithAlpha(AppData.Session.theme.getTextColor(), "33"));
                    } else {
                        FavoritesHelper.addFavorite(AppData.Session.biz.getBizId(), Integer.parseInt(modId), Integer.parseInt(parentId), Integer.parseInt(levelNo));

                        Utils.tintImage(heartButton, Color.parseColor(AppData.Session.theme.getMainColor()));
                    }
                }
            });
        }
    }

    /**
     * crumbsLayout is set in onCreateView, which must have run first.
     */
    public void clearCrumbs() {
        if (crumbsLayout.getChildCount() > 0)
            crumbsLayout.removeAllViews();
    }

    /**
     * Empty in the base; showSaveBar sets this fragment as the save button's listener, so a
     * subclass overrides this to handle the save tap.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Keeps navigation inside the WebView only for hosts that contain the app's own domain string.
     * Hosts containing "youtube" are handed to an external ACTION_VIEW intent. Every other link,
     * including one with no host, is neither loaded nor opened, because the method returns true
     * for all URLs.
     */
    class BizWebViewClient extends WebViewClient {
        /**
         * When set, a script is run on each finished page to start its first video element.
         */
        public boolean autoPlayVideo = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (Uri.parse(url).getHost() != null && Uri.parse(url).getHost().toLowerCase().contains(getString(R.string.paptap_domain))) {
                try {
                    view.loadUrl(url);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            } else {
                if (Uri.parse(url).getHost() != null && Uri.parse(url).getHost().toLowerCase().contains("youtube")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // If the page has no video element, the script throws inside the page and nothing else
            // happens.
            if (autoPlayVideo) {
                String playVideoString = "javascript:(function() { document.getElementsByTagName('video')[0].play(); })()";
                view.loadUrl(playVideoString);
            }
        }
    }

    private static class CategoryHandler extends Handler {
        /**
         * The holder may be gone once the fragment is collected; a message then does nothing.
         */
        private final WeakReference<BizBaseFragment> activityRef;

        public CategoryHandler(BizBaseFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            BizBaseFragment activity = activityRef.get();
            if (activity != null) {
                // The error path runs only while the fragment is attached. It shows the stored
                // errorMessage, dismisses the progress view and starts the credentials screen with
                // true.
                if (message.what == 0 && activity.getActivity() != null) {
                    Utils.showToast(activity.activity, activity.activity.findViewById(R.id.custom_toast_layout_id), activity
                            .errorMessage, "error");
                    ((BizBaseActivity) activity.getActivity()).dismissProgress();
                    ((BizBaseActivity) activity.getActivity()).startCredentials(true);
                }
                // Building the rows may fail if the drawer views are gone; such errors are printed
                // and do not reach the looper.
                if (message.what == 1) {
                    try {
                        activity.populateCategories();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached only while the fragment is still referenced; messages for a collected
                // fragment are dropped.
                super.handleMessage(message);
            }
        }
    }

    //error handler
    private static class ErrorHandler extends Handler {
        /**
         * Same weak-reference pattern as CategoryHandler. Unlike it, what==0 here does not check
         * getActivity() for null and does not dismiss a progress view.
         */
        private final WeakReference<BizBaseFragment> activityRef;

        public ErrorHandler(BizBaseFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            BizBaseFragment activity = activityRef.get();
            if (activity != null) {
                if (message.what == 0) {
                    Utils.showToast(activity.activity, activity.activity.findViewById(R.id.custom_toast_layout_id), activity
                            .errorMessage, "error");
                    ((BizBaseActivity) activity.getActivity()).startCredentials(true);
                }
                super.handleMessage(message);
            }
        }
    }

    /**
     * Request code 1 proceeds only if the first result was granted: with no currentItem, a
     * FragmentFactory is started for this fragment, otherwise the map opens. A denial or an empty
     * result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (currentItem == null) {
                        new FragmentFactory(activity, this).start();
                    } else
                        openMap();
                }
                return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loader callback: the progress view is always dismissed, and only errorCode 0 shows the
     * communication-error toast.
     */
    @Override
    public void getJSON(int errorCode, String errorString) {
        ((BizBaseActivity) getActivity()).dismissProgress();
        if (errorCode == 0)
            Utils.showToast(getActivity(), rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
    }

    /**
     * Shows the bottom save bar with its shade, paints it with the second background color and
     * gives the button the button color, a text color contrasting with the background, and the
     * given label. Taps go to this fragment's onClick.
     */
    public void showSaveBar(String buttonText) {
        getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.bottom_shade).setVisibility(View.VISIBLE);

        LinearLayout saveMainLayout = getActivity().findViewById(R.id.saveMainLayout);
        saveMainLayout.setBackgroundColor(Color.parseColor(AppData.Session.theme.getSecondBackgroundColor()));

        TextView btnSaveMainLayout = getActivity().findViewById(R.id.btnSaveMainLayout);
        GradientDrawable btnSaveMainLayoutDrawable = (GradientDrawable) btnSaveMainLayout.getBackground();
        btnSaveMainLayoutDrawable.setColor(Color.parseColor(AppData.Session.theme.getButtonColor()));
        btnSaveMainLayout.setTextColor(Color.parseColor(Utils.getContrastColor(AppData.Session.theme.getBackgroundColor())));
        btnSaveMainLayout.setText(buttonText);
        btnSaveMainLayout.setOnClickListener(this);

        // Under layout type "1" the side menu is hidden while the save bar shows.
        if (((BizBaseActivity) getActivity()).layoutType.equals("1"))
            hideMenu();
    }

    /**
     * details is created from item before the reply is read, so it is returned whether the booking
     * succeeded, failed or had malformed JSON.
     */
    public BookingDetails handleBookingResponse(JSONObject json, BookingItem item) {
        BookingDetails details = BookingApi.createDetails(item);

        try {
            // On code "1" the booking cart table is emptied before the new booking goes in, so it
            // holds only this booking, and the badge is recounted from that table.
            if (json.getString("code").equals("1")) {
                CartHelper.clearCart("tbl_cart_booking", "");
                CartHelper.addBooking(details);
                ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart_booking");
                ((BizBaseActivity) getActivity()).refreshOnResume = false;
                Intent intent = new Intent(getContext(), ActionPopUp.class);
                Bundle droidBundle = new Bundle();
                droidBundle.putString("Label", getResources().getString(R.string.menu_label_240));
                droidBundle.putString("Layout", "purchase");
                droidBundle.putBoolean("isMeeting", true);
                intent.putExtras(droidBundle);
                // The popup's result arrives in onActivityResult under 620; the transition slides
                // the popup up and keeps the current screen still.
                startActivityForResult(intent, 620);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            } else {
                // Only the "no_place" and "already_exist" errors get a toast; any other error code
                // passes silently.
                if (json.getString("error").equals("no_place"))
                    Utils.showToast(getActivity(), getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                if (json.getString("error").equals("already_exist"))
                    Utils.showToast(getActivity(), getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
            }
        } catch (JSONException e) {
            // A reply without "code", or a failed reply without "error", lands here and is only
            // printed.
            e.printStackTrace();
        }

        return details;
    }


    /**
     * Hides the keyboard for this screen's window and then asks the activity to hide its popup, so
     * rootView must exist.
     */
    public void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        ((BizBaseActivity) getActivity()).hidePopup();
    }

    /**
     * Same reply handling as handleBookingResponse, but a success leaves the cart alone. It opens
     * the activity popup and shows the result view for details, and the result goes to callback.
     * details is returned either way.
     */
    public BookingDetails handleOrderResponse(JSONObject json, BookingItem item, ResultCallback callback) {
        BookingDetails details = BookingApi.createDetails(item);

        try {
            if (json.getString("code").equals("1")) {
                ((BizBaseActivity) getActivity()).showPopup("");
                EmptyViewFactory.show(activity, details, callback);
            } else {
                if (json.getString("error").equals("no_place"))
                    Utils.showToast(getActivity(), getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                if (json.getString("error").equals("already_exist"))
                    Utils.showToast(getActivity(), getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return details;
    }
}
