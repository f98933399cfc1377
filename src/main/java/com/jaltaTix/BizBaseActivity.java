/*
 * Base activity for the business app's screens, built from fragments. startApp reads the intent
 * extras and syncs the business data on a worker thread. Back on the UI thread it sets the layout,
 * shows the menu fragment and the intent's screen in mainLayout, checks for business updates,
 * syncs pushes and may open the phone credentials screen. Later navigation goes through
 * openScreenFull and handleBack, which keep the fragment back stack and the backStack list of menu
 * indexes in step so the layout's menu fragment highlights the right item. The credentials screen
 * moves through stages 1 to 3, driven by ConnectionHelper replies that arrive in onResult with
 * codes 600 and 601.
 */
package com.jaltaTix;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.agimind.widget.SlideHolder;
import com.data.model.AppData;
import com.data.model.Coupon;
import com.data.model.Order;
import com.data.model.ScratchCard;
import com.selmedor.AppSettings;
import com.selmedor.CartHelper;
import com.selmedor.ChatRequests;
import com.selmedor.ConnectionHelper;
import com.selmedor.FormBuilder;
import com.selmedor.PrizeHelper;
import com.selmedor.PushHelper;
import com.global.ActivityEventListener;
import com.global.FragmentFactory;
import com.global.LocationService;
import com.global.MyFirebaseMessagingService;
import com.global.SmsReceiver;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.lamudi.phonefield.Country;
import com.lamudi.phonefield.PhoneEditText;
import com.paptap.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.storage.PushStorage;

import config.AnimationConfig;
import devTools.FixAppBarLayoutBehavior;
import io.intercom.com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Abstract base for the layout activities: when layoutType is "2" or "3", openScreenFull and
 * handleBack cast this to Layout2 or Layout3, so those layouts must be run by those subclasses. It
 * receives view clicks from the welcome buttons and the popup, ConnectionHelper and CartHelper
 * results, pushes, EventNotifier messages and JSON task replies.
 */
public abstract class BizBaseActivity extends AppCompatActivity implements View.OnClickListener, ConnectionHelper.Callback, CartHelper.Callback, MyFirebaseMessagingService.Listener, devTools.EventNotifier.Listener, devTools.JsonTask.JsonCallback {

    /**
     * Shared by showProgress, dismissProgress, openScreenFull and handleBack; the last two assign
     * a new dialog directly, while showProgress only creates one when none is showing.
     */
    public ProgressDialog progressDialog;
    /**
     * One of "1" to "4", set by loadIntentExtras; it picks the ButtonsMenuN fragment and its
     * container id, and "4" skips the backStack bookkeeping entirely.
     */
    public String layoutType;
    /**
     * Read from the ms_view_type extra; checkWelcomeScreen can overwrite it with "WelcomeX", and
     * showFragment uses it both to build the first screen and as that screen's back-stack name.
     */
    public String viewType;

    devTools.ImageLoader imageLoader;
    /**
     * Rebuilt in startApp, in every setContentView call and after a successful phone verification,
     * so it reflects the current bizId at each of those points.
     */
    public AppData bizSession;

    /**
     * Filled by fetchBizData in syncData and handed to bizSession.saveData in the same step.
     */
    ArrayList<HashMap<String, Object>> cartItems;

    HashMap<String, String> paramMap;
    /**
     * Stays null unless syncData fails with an exception; startApp shows it as a toast before
     * finishing.
     */
    public String errorMessage;

    //biz params
    public String bizId;
    /**
     * These defaults hold only until loadIntentExtras, which overwrites each of them with the
     * extra's value, null when the extra is missing.
     */
    public String bizNumMod = "";
    public String fromMenu = null;
    public String pushId = "0";
    public String fromPush = "0";
    public String fromChat = "0";
    public String chatId = "";
    /**
     * Set by showCredentialsScreen and reused by closePrivacyPolicy so the credentials screen
     * reopens in the same mode after the privacy policy page.
     */
    boolean isNewCustomerFlow, isVerifyOnly;
    public final String datePickerTag = "datepicker";
    public int screenHeight;

    /**
     * Set just before leaving for an image picker or the dialer.
     */
    public boolean externalActionPending = false;

    /**
     * Replaced on each setContentView and on each popup show or hide, each time wrapping the
     * activity's content view to add or remove the toolbar fade.
     */
    devTools.ToolbarStyler overlayHelper;

    public RelativeLayout webContainer;

    /**
     * Becomes true when the launching intent carries a "fromCreator" extra; it then shows the
     * admin controls and keeps the credentials screen from opening automatically.
     */
    public boolean fromCreator = false;

    public WebView webView;
    /**
     * While true, onBackPressed hides webContainer and blanks the page instead of navigating back.
     */
    public boolean webViewOpen = false;
    /**
     * Holds the last reply of fetchPushData; its "push" string, when not empty, is itself JSON
     * with a "featured" array.
     */
    private JSONObject pushData = null;
    /**
     * Inflated once, in the first setContentView whose layout has container_main; showPopup,
     * showRatingPopup and hidePopupAnimated use it without a null check.
     */
    public RelativeLayout popupLayout;

    public String action;
    public String actionId;
    public String actionModId;
    public String actionDealView;

    public SlideHolder slideHolder;
    public RelativeLayout containerMain;
    public devTools.DatabaseHelper dbHelper;
    private LinearLayout fadeLayout;
    String tableName;

    /**
     * Must run after loadIntentExtras, because it writes into extras, and before showFragment,
     * which reads the modID and viewType it sets.
     */
    protected void checkWelcomeScreen() {

        //Open the welcome screen on first launch
        if (devTools.Utils.getPref("openWelcome").equals("") && devTools.Utils.getPref("biz_x").equals("1")
                && !AppData.Session.isAdminMode() && !devTools.Utils.getPref("isAppetize", this).equals("1")) {

            // Setting showCredentials to "0" here keeps showCredentialsIfNeeded from stacking the
            // sign-up screen on top of the welcome screen; startApp calls this after
            // setContentView, which had just set it to "1".
            devTools.Utils.putPref("showCredentials", "0");
            // A modID of "-1" makes showFragment keep the welcome screen out of the back stack, so
            // pressing back cannot return to it.
            extras.putString("modID", "-1");
            viewType = "WelcomeX";
        }
    }

    /**
     * Runs on every layout set, before any fragment is shown: update prompt, toolbar fade, session
     * business data, theme backgrounds, the shared popup, imageLoader and bizSession. applyTheme
     * relies on imageLoader, so showFragment must come after this call.
     */
    @Override
    public void setContentView(int resId) {

        super.setContentView(resId);

        //Check for app updates
        if (!devTools.Utils.getPref("apkUpdateType").equals("no_update_needed")) {

            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(BizBaseActivity.this);

            alertDialogBuilder.setMessage(R.string.update_availble_version)
                    .setTitle(R.string.update_title)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.forms_update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // With apkUpdateLocation "google_play" the store listing opens; any
                            // other value downloads the APK from apkUpdateUrl, which first needs
                            // write access to external storage.
                            if (devTools.Utils.getPref("apkUpdateLocation").equals("google_play")) {

                                //Open google play
                                Intent appStore = new Intent(Intent.ACTION_VIEW);

                                // The market: scheme is tried first; if no app handles it the
                                // exception falls back to the store's web page, and if that also
                                // finds no activity the tap does nothing.
                                try {
                                    appStore.setData(Uri.parse(String.format("market://details?id=" + getPackageName())));
                                    startActivity(appStore);
                                } catch (Exception e) {
                                    appStore.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                    try {
                                        startActivity(appStore);
                                    } catch (ActivityNotFoundException ignored) {
                                        //No app can open the store page
                                    }
                                }
                            } else {

                                if (ContextCompat.checkSelfPermission(BizBaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                    downloadApkUpdate();

                                } else {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Request code 503 is answered in
                                        // onRequestPermissionsResult, which starts
                                        // downloadApkUpdate only when every requested permission
                                        // was granted; before API 23 no runtime request is made.
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 503);
                                    }
                                }
                            }
                        }
                    });

            //have update...can continue anyway
            if (devTools.Utils.getPref("apkUpdateType").equals("have_update")) {
                // With "have_update" the update is optional, so declining only closes the dialog
                // and the screen stays usable.
                alertDialogBuilder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

            } else {
                // For any other update type declining finishes the activity, so the screen cannot
                // be used without updating.
                alertDialogBuilder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BizBaseActivity.this.finish();
                    }
                });
            }

            android.support.v7.app.AlertDialog ad = alertDialogBuilder.create();
            ad.show();
        }

        //Don't create fade-overlay for the billing screen
        if (resId != R.layout.billing_page) {
            // The ToolbarStyler wraps the activity's content view and applies the fade overlay;
            // the billing layout is left without it.
            overlayHelper = new devTools.ToolbarStyler(this, findViewById(android.R.id.content));
            overlayHelper.applyFade();
        }

        // Re-arms the automatic credentials screen each time a layout is set; checkWelcomeScreen
        // and a finished verification are the places that change it again.
        devTools.Utils.putPref("showCredentials", "1");

        //Add biz to session if set
        if (!devTools.Utils.isEmpty(bizId)) {
            // Skipped when bizId is null or empty, so the session keeps whatever business it
            // already held.
            AppData.Session.setBizData(FormBuilder.loadBiz(bizId));
        }

        //Load full background if available
        if (!devTools.Utils.getPref("biz_theme").equals("")) {

            new devTools.ImageLoader(this);
            // Both backgrounds come from the theme server under templates/<biz_theme>/, as a JPG
            // still, a full-size GIF and a small GIF for the backdrop.
            final String imageUrl = String.format("%s/templates/%s/new_background.jpg", devTools.Utils.getPref("themeUrl", this), devTools.Utils.getPref("biz_theme"));
            final String backgroundUrl = String.format("%s/templates/%s/new_background.gif", devTools.Utils.getPref("themeUrl", this), devTools.Utils.getPref("biz_theme"));
            final String smallBackgroundUrl = String.format("%s/templates/%s/new_background_small.gif", devTools.Utils.getPref("themeUrl", this), devTools.Utils.getPref("biz_theme"));

            if (findViewById(R.id.fullBackground) != null) {

                //Live background only when online
                if (devTools.Utils.isOnline(this) && devTools.Utils.getPref("biz_theme_live_background").equals("1")) {

                    Glide.with(this).load(backgroundUrl).into((GifImageView) findViewById(R.id.fullBackgroundGif));
                    Picasso.with(this).load(backgroundUrl).into((ImageView) findViewById(R.id.fullBackground));

                    //Display the gif background
                    findViewById(R.id.fullBackgroundGif).setVisibility(View.VISIBLE);
                    findViewById(R.id.fullBackground).setVisibility(View.INVISIBLE);

                } else {

                    // In the static case the same JPG goes into both views, but only the ImageView
                    // is left visible.
                    Glide.with(this).load(imageUrl).into((GifImageView) findViewById(R.id.fullBackgroundGif));
                    Picasso.with(this).load(imageUrl).into((ImageView) findViewById(R.id.fullBackground));

                    findViewById(R.id.fullBackgroundGif).setVisibility(View.INVISIBLE);
                    findViewById(R.id.fullBackground).setVisibility(View.VISIBLE);
                }
            }

            //Load backdrop if available
            if (findViewById(R.id.backdrop) != null) {

                //Live background only when online
                if (devTools.Utils.isOnline(this) && devTools.Utils.getPref("biz_theme_live_background").equals("1")) {

                    Glide.with(this).load(smallBackgroundUrl).into((GifImageView) findViewById(R.id.backdropGif));
                    Picasso.with(this).load(smallBackgroundUrl).into((ImageView) findViewById(R.id.backdrop));

                    //Display the gif background
                    findViewById(R.id.backdropGif).setVisibility(View.VISIBLE);
                    findViewById(R.id.backdrop).setVisibility(View.INVISIBLE);

                } else {

                    Glide.with(this).load(imageUrl).into((GifImageView) findViewById(R.id.backdropGif));
                    Picasso.with(this).load(imageUrl).into((ImageView) findViewById(R.id.backdrop));

                    findViewById(R.id.backdropGif).setVisibility(View.INVISIBLE);
                    findViewById(R.id.backdrop).setVisibility(View.VISIBLE);
                }
            }
        }

        //Setup popup
        mainContainer = (ViewGroup) findViewById(R.id.container_main);
        if (popupLayout == null && mainContainer != null) {

            popupLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.admin_popup, mainContainer, false);
            popupLayout.setVisibility(View.INVISIBLE);
            ImageView imgBtn = (ImageView) popupLayout.findViewById(R.id.btnClosePopUp);
            // Taps on the close icon go to this activity's onClick.
            imgBtn.setOnClickListener(this);
            devTools.Utils.tintImage(imgBtn, ContextCompat.getColor(this, R.color.adminFormBorder));

            mainContainer.addView(popupLayout);
        }

        //Don't clear fullscreen flag for Appetize
        if (!devTools.Utils.getPref("isAppetize", this).equals("1")) {
            // Leaving fullscreen shows the status bar; this is skipped when the isAppetize pref is
            // "1".
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        imageLoader = new devTools.ImageLoader(this);
        // Recreated here so the session object matches the bizId loaded from the extras for the
        // new layout.
        bizSession = new AppData(bizId, this);

        AppData.Session.setActive(true);

        if (findViewById(R.id.mainLayout) != null) {
            // The cast assumes mainLayout uses AppBarLayout.ScrollingViewBehavior; its overlay-top
            // value is kept in appBarOverlap for other screens to read.
            AppBarLayout.ScrollingViewBehavior b = (AppBarLayout.ScrollingViewBehavior) ((CoordinatorLayout.LayoutParams) findViewById(R.id.mainLayout).getLayoutParams()).getBehavior();
            appBarOverlap = b.getOverlayTop();
        }

        if (fromCreator) {
            // For screens opened from the creator, admin controls are shown even when the session
            // is not in admin mode.
            showAdminControls();
        }
    }

    /**
     * Shows the back-to-admin bar and the admin spacer views when the session is in admin mode or
     * the screen came from the creator; otherwise nothing changes.
     */
    public void showAdminControls() {

        if (AppData.Session.isAdminMode() || fromCreator) {

            LinearLayout backButtonWrapper = (LinearLayout) findViewById(R.id.backToAdminLayout);

            //Apply custom color for toolbar
            if (!devTools.Utils.getPref("appManagerColor").isEmpty()) {
                backButtonWrapper.setBackgroundColor(Color.parseColor(devTools.Utils.getPref("appManagerColor")));
            }

            backButtonWrapper.setVisibility(View.VISIBLE);

            // In layout "1" the main content gets a 45dp bottom margin so the back-to-admin bar
            // does not cover it.
            if (layoutType.equals("1")) {
                CoordinatorLayout cl = (CoordinatorLayout) findViewById(R.id.main_content);
                if (cl != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cl.getLayoutParams();
                    params.bottomMargin = devTools.Utils.dpToPx(45);
                    cl.setLayoutParams(params);
                }
            }

            LinearLayout floatingspaceAdmin = (LinearLayout) findViewById(R.id.floatingspaceAdmin);
            if (floatingspaceAdmin != null) {
                floatingspaceAdmin.setVisibility(View.VISIBLE);
            }

            LinearLayout saveButtonSpaceAdmin = (LinearLayout) findViewById(R.id.saveButtonSpaceAdmin);
            if (saveButtonSpaceAdmin != null) {
                saveButtonSpaceAdmin.setVisibility(View.VISIBLE);
            }

            LinearLayout chatSpaceAdmin = (LinearLayout) findViewById(R.id.chatSpaceAdmin);
            if (chatSpaceAdmin != null) {
                chatSpaceAdmin.setVisibility(View.VISIBLE);
            }

            if (fromCreator) {
                TextView backText = (TextView) backButtonWrapper.findViewById(R.id.backToAppText);
                backText.setText(getString(R.string.continue_registration));
            }

            // Finishing returns to the caller; for creator launches loadIntentExtras already set
            // result code 26, which the caller receives.
            backButtonWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    devTools.Utils.logEvent("continue_registration", bizId, "User", "Click");

                    BizBaseActivity.this.finish();
                }
            });
        }
    }

    /**
     * Queues the APK at apkUpdateUrl with DownloadManager and, when the download completes, opens
     * the file with the package installer's MIME type and finishes the activity. The progress
     * dialog stays up for the whole download.
     */
    public void downloadApkUpdate() {

        showProgress(getString(R.string.downloading));

        String downloadUrl = devTools.Utils.getPref("apkUpdateUrl");
        final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // The file name is everything after the last slash, so a URL ending in "/files/app.apk"
        // saves as "app.apk" in the public Downloads folder.
        int fileNameStart = downloadUrl.lastIndexOf("/");
        request.setMimeType("application/vnd.android.package-archive");

        try {
            // When external storage is not available the destination is left unset, and
            // DownloadManager keeps the file in its default location.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadUrl.substring(fileNameStart + 1));
        } catch (IllegalStateException e) {
            //External storage not available
        }

        // The id returned here is what the completion receiver filters its query by.
        final long downloadId = downloadManager.enqueue(request);
        BroadcastReceiver onComplete = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctxt, Intent intent) {

                String action = intent.getAction();
                // The same block unregisters the receiver, dismisses the progress and finishes the
                // activity whether or not the download succeeded.
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {

                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                            Uri uri;
                            String it = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            uri = Uri.parse(it);

                            //File URIs can't be shared from Android 7.0 on, so use the FileProvider
                            if (Build.VERSION.SDK_INT >= 24) {

                                int fileNameStart = it.lastIndexOf("/");
                                File downloadedFile = new File(String.format("%s/%s", devTools.Utils.getDownloadDir(), it.substring(fileNameStart + 1)));
                                uri = FileProvider.getUriForFile(BizBaseActivity.this, BizBaseActivity.this.getApplicationContext().getPackageName() + ".provider", downloadedFile);
                            }

                            //Open the downloaded file
                            Intent intent1 = new Intent(Intent.ACTION_VIEW);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The read-URI grant lets the installer open the content URI, and
                            // NEW_TASK is set because the activity is about to finish.
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent1.setDataAndType(uri, downloadManager.getMimeTypeForDownloadedFile(downloadId));

                            startActivity(intent1);
                        }
                    }
                    c.close();

                    BizBaseActivity.this.unregisterReceiver(this);
                    BizBaseActivity.this.dismissProgress();
                    BizBaseActivity.this.finish();
                }
            }
        };

        //Register receiver for when .apk download is complete
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Copies the launching intent's extras into fields and keeps the Bundle itself in extras for
     * showFragment and onClick to reuse. The intent must carry extras, because getExtras() is
     * dereferenced straight away.
     */
    public void loadIntentExtras(String layoutType) {

        //Get intent extras
        extras = getIntent().getExtras();
        bizId = extras.getString("biz_id");
        viewType = extras.getString("ms_view_type");
        bizNumMod = extras.getString("biz_num_mod");
        fromMenu = extras.getString("fromMenu");
        fromPush = extras.getString("frompush");
        fromChat = extras.getString("fromchat");
        pushId = extras.getString("pushID");
        chatId = extras.getString("chat_id");

        customerId = extras.getString("cust_id");
        // pushType defaults to "" rather than null, so showFragment treats a missing push_type as
        // "no push to handle".
        pushType = extras.getString("push_type") == null ? "" : extras.getString("push_type");
        externalId = extras.getString("external_id");
        modId = extras.getString("mod_id");
        level = extras.getString("level");
        fragmentToOpen = extras.getString("fragment_to_open");
        message = extras.getString("message");

        action = extras.getString("action");
        actionId = extras.getString("action_id");
        actionModId = extras.getString("action_mod_id");
        actionDealView = extras.getString("action_deal_view");

        extraParams = extras.getString("extra_params");

        //Coming from admin
        String back_to_admin = extras.getString("fromCreator");
        // A creator launch sets result code 26 at once, so the caller receives it however this
        // activity ends.
        if (back_to_admin != null) {
            setResult(26, null);
            fromCreator = true;
        }

        this.layoutType = layoutType;
    }

    /**
     * Opens the business app in its layout: the app's data synced first (a worker thread), then the screen with
     * the modules' menu (menu, in menuId) and the screen of the intent's view type, the update check, the pushes
     * and, once a session, the sign-up.
     */
    public void startApp(String layoutType, final int layoutId, final Fragment menu, final int menuId) {

        // Extras must be loaded first: bizId, viewType and layoutType all come from them, and the
        // rest of startApp reads those fields.
        loadIntentExtras(layoutType);
        bizSession = new AppData(bizId, this);
        showProgress("");

        // syncData does network and database work, so it runs on a worker thread and only the
        // layout work is posted back to the UI thread.
        new Thread(() -> {

            final int synced = syncData();

            runOnUiThread(() -> {

                // A failed sync closes the activity, showing errorMessage only when syncData set
                // it from an exception; an offline failure has already shown its own toast.
                if (synced == 0) {
                    dismissProgress();
                    if (errorMessage != null) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    finish();
                    return;
                }

                // The order matters: setContentView creates imageLoader and the views,
                // checkWelcomeScreen can change viewType and modID, and showFragment then reads
                // both to build the first screen.
                setContentView(layoutId);
                checkWelcomeScreen();
                showFragment(menu, menuId);
                // bizId must be a decimal integer string here, or parseInt throws on the UI
                // thread.
                checkBizUpdates(Integer.parseInt(bizId));

                // Push data is fetched on its own worker thread so the first screen is not
                // delayed; the badges are refreshed on the UI thread once it finishes.
                new Thread(() -> {
                    syncPushData();
                    runOnUiThread(this::updateNotificationBadges);
                }).start();

                showCredentialsIfNeeded();
            });
        }).start();
    }

    /**
     * While true, handleBack ignores back presses and openPrivacyPolicy marks the page as opened
     * from the credentials screen.
     */
    public boolean credentialsShowing = false;
    public boolean welcomeDismissed = false;

    /**
     * Opens the sign-up screen only when every one of these holds: the customer is not registered
     * for the current business, showCredentials is "1", the session is not in admin mode, the
     * screen was not opened from the creator and the isAppetize pref is not "1".
     */
    public void showCredentialsIfNeeded() {

        //Take user to registration screen, but only if they are not registered for this app already
        if (!ConnectionHelper.isRegistered(AppData.Session.currentBiz.getBizId()) && devTools.Utils.getPref("showCredentials").equals("1") && !AppData.Session.isAdminMode() && !fromCreator && !devTools.Utils.getPref("isAppetize", this).equals("1")) {

            startCredentials(false);

            //Make sure credentials screen isn't shown again during same session
            devTools.Utils.putPref("showCredentials", "0");
        }
    }

    /**
     * Returns 1 when business data is ready and 0 when it is not. Offline, data is usable only for
     * a signed-in user, whose cached categories and data are loaded. Online, fresh data is fetched
     * and saved. Any exception returns 0 with errorMessage set and isUpdating cleared.
     */
    public int syncData() {

        try {

            if (!devTools.Utils.isOnline(this)) {

                //use cached data if user is signed in
                if (AppData.Session.getLoginState().equals("1")) {

                    devTools.ApiClient.loadOfflineCategories(bizId, this);
                    bizSession.loadCached(bizId, this);

                    return 1;

                } else {

                    devTools.Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.no_internet), "error");

                    return 0;
                }

            } else {

                cartItems = devTools.ApiClient.fetchBizData(bizId, this);
                bizSession.saveData(cartItems, this);

                return 1;
            }

        } catch (Exception e) {
            isUpdating = false;
            errorMessage = getResources().getString(R.string.comunication_error);
            return 0;
        }
    }

    /**
     * Adds the menu fragment to containerId and then the screen for viewType to mainLayout in two
     * separate transactions, handles a launching push and starts or stops location tracking.
     * applyTheme runs first so the views are colored before the fragments appear.
     */
    public void showFragment(Fragment fragment, int containerId) {

        applyTheme();

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(containerId, fragment);
        fragmentTransaction.commit();

        try {

            // An unknown viewType raises ClassNotFoundException, which is shown as a load error
            // instead of a screen.
            Fragment loadedFragment = FragmentFactory.createFragment(viewType);

            //call toolbar fade
            setupAppBar(viewType);

            String backStackName = viewType;

            //Show cart image button
            FrameLayout imgView = (FrameLayout) findViewById(R.id.layoutImgChart);
            // The cart indicator is set to "1" whenever the session holds any cart item;
            // updateCartBadge later replaces it with the real count.
            if (imgView != null && AppData.Session.hasCartItem()) {
                TextView numView = (TextView) findViewById(R.id.num_txt);
                numView.setText("1");
                imgView.setVisibility(View.VISIBLE);
            }

            loadedFragment.setArguments(extras);

            fragmentTransaction = fragmentManager.beginTransaction();

            // modID "0" names the entry "Menu", which openScreenFull, btn_menu_click and the menu
            // pop later look up; "-1", used for the welcome screen, keeps the entry off the back
            // stack altogether.
            String menuType = extras.getString("modID");
            if (menuType.equals("0")) {
                backStackName = "Menu";
            }

            if (!menuType.equals("-1")) {
                fragmentTransaction.addToBackStack(backStackName);
            }

            fragmentTransaction.add(R.id.mainLayout, loadedFragment, backStackName);
            fragmentTransaction.commit();

            //Launch based on pushtype
            if (!(pushType == null || pushType.equals(""))) {

                // A non-numeric push_type makes Integer.valueOf throw NumberFormatException, which
                // falls into the general catch, so no push screen opens.
                int intPushType;
                intPushType = Integer.valueOf(pushType);
                handlePushPayload(extraParams, intPushType);
            }

        } catch (ClassNotFoundException ex) {

            dismissProgress();
            devTools.Utils.showLoadError(this, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Dismisses the progress shown by startApp, whichever branch above was taken.
            dismissProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        manageLocationService();
    }

    /**
     * Checks on a background thread whether the business data should be downloaded again: the
     * server is asked only when the user is signed in and online. A refresh runs when firstRun is
     * "1" or the server answered "1". isUpdating is held true for the whole download, which blocks
     * back navigation.
     */
    public void checkBizUpdates(final int bizIdValue) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String hasUpdate = "0";

                if (AppData.Session.getLoginState().equals("1") && devTools.Utils.isOnline(BizBaseActivity.this)) {
                    try {
                        hasUpdate = devTools.ApiClient.checkBizUpdate(String.valueOf(bizIdValue), AnimationConfig.getDeviceId(), BizBaseActivity.this);
                    } catch (Exception e) {
                        //Keep the cached data
                    }
                }

                // On a first run the refresh happens even offline or signed out, because hasUpdate
                // keeps its "0" default and only the firstRun pref decides.
                if (devTools.Utils.getPref("firstRun").equals("1") || hasUpdate.equals("1")) {

                    isUpdating = true;

                    if (devTools.Utils.getPref("firstRun").equals("1")) {
                        // A first run resets the stored category and subcategory ids to "0" before
                        // the data is downloaded.
                        devTools.Utils.putPref("CAT_ID", "0", BizBaseActivity.this);
                        devTools.Utils.putPref("SUB_CAT_ID", "0", BizBaseActivity.this);
                    }

                    AppData updatedData = new AppData(String.valueOf(bizIdValue), BizBaseActivity.this);
                    AppData.Session.currentBiz.setBizId(String.valueOf(bizIdValue));

                    try {
                        // Both login states refresh the guest data first; guests then download
                        // business data, while signed-in users download member data tied to the
                        // device id.
                        if (AppData.Session.getLoginState().equals("0")) {
                            updatedData.refreshGuest(BizBaseActivity.this, true);
                            devTools.ApiClient.downloadBizData(String.valueOf(bizIdValue), BizBaseActivity.this);
                        } else {
                            updatedData.refreshGuest(BizBaseActivity.this, true);
                            devTools.ApiClient.downloadMemberData(String.valueOf(bizIdValue), AnimationConfig.getDeviceId(), BizBaseActivity.this);
                        }

                        // firstRun is cleared only after a successful download, so a failed first
                        // update runs again on the next launch.
                        devTools.Utils.putPref("firstRun", "0");

                    } catch (Exception e) {
                        //Update failed, try again next time
                    }

                    isUpdating = false;
                }
            }
        }).start();
    }

    /**
     * Colors and decorates whatever themed views the current layout contains, each block skipped
     * when its view is missing. It also loads the theme backgrounds, whose source depends on
     * isUpdating and on the live-background pref, and ends with the header colors. showFragment
     * calls it before committing any fragment.
     */
    public void applyTheme() {

        String themeName = AppData.Session.ThemeConfig.getThemeName();

        String themeFolder = AppData.Session.ThemeConfig.getThemeFolder();

        // Creates the local theme folders that loadSvg and loadBackground use as cache locations
        // below.
        imageLoader.ensureFolder("theme");
        imageLoader.ensureFolder(String.format("theme/%s", themeName));

        slideHolder = (SlideHolder) findViewById(R.id.slideHolder);
        if (slideHolder != null) {
            // The slide-out menu does not intercept touches, so swipes reach the content, and it
            // slides at speed 4.
            slideHolder.setAllowInterceptTouch(false);
            slideHolder.setSpeed(4f);
        }

        //Apply theme background color if any
        containerMain = (RelativeLayout) findViewById(R.id.container_main);
        if (AppData.Session.ThemeConfig.getBackgroundValue() != null && containerMain != null) {
            containerMain.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));
        }

        //Store screen height for floating button
        screenHeight = getScreenHeight(this);

        //###Apply floating action button accent color

        LinearLayout shape = (LinearLayout) findViewById(R.id.floatingButtonColor);
        if (shape != null) {

            int accent_color = Color.parseColor(AppData.Session.ThemeConfig.getAccentColor());

            // Assumes the floating button's background is a GradientDrawable so its fill can be
            // recolored in place.
            GradientDrawable accent = (GradientDrawable) shape.getBackground();
            accent.setColor(accent_color);

        }
        // Only layout "1" shows the floating space.
        if (layoutType.equals("1")) {
            LinearLayout floatingspace = (LinearLayout) findViewById(R.id.floatingspace);
            floatingspace.setVisibility(View.VISIBLE);
        }


        //###Apply custom color for coupons

        RelativeLayout cupon = (RelativeLayout) findViewById(R.id.cuponCodeLayout);
        if (cupon != null) {

            int accent_color = Color.parseColor(AppData.Session.ThemeConfig.getSecondaryColor());
            cupon.setBackgroundColor(accent_color);

            TextView cupCodeLabel = (TextView) findViewById(R.id.cuponCodeLabel);
            cupCodeLabel.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            TextView cupCodeLabelNumber = (TextView) findViewById(R.id.cuponCodeNumber);
            cupCodeLabelNumber.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

            //Unclaim button
            TextView unclaim = (TextView) findViewById(R.id.unclaimBtn);
            unclaim.setTextColor(Color.parseColor(devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor())));
            GradientDrawable unclaimDrawable = (GradientDrawable) unclaim.getBackground();

            int accent_color2 = Color.parseColor(AppData.Session.ThemeConfig.getAccentColor());
            unclaimDrawable.setColor(accent_color2);
            unclaimDrawable.setStroke(1, accent_color2);
            unclaim.setText(getResources().getString(R.string.menu_label_113));


            //Pay button
            TextView pay = (TextView) findViewById(R.id.purchaseBtn);
            pay.setTextColor(Color.parseColor(devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor())));
            GradientDrawable payDrawable = (GradientDrawable) pay.getBackground();
            payDrawable.setColor(accent_color2);
            payDrawable.setStroke(1, accent_color2);
            pay.setText(getResources().getString(R.string.pay_now));

            GradientDrawable naturalColor = (GradientDrawable) ((LinearLayout) findViewById(R.id.cuponCut)).getBackground();
            naturalColor.setStroke(3, Color.parseColor(AppData.Session.ThemeConfig.getTextColor()), 25, 25);
            // The claim action is delegated to the fragment tagged "Coupons_Info".
            unclaim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CouponFragment fragment = (CouponFragment) getSupportFragmentManager().findFragmentByTag("Coupons_Info");
                    fragment.claimCoupon(view);
                }
            });
        }

        //# Apply custom color for message thread

        LinearLayout messageType = (LinearLayout) findViewById(R.id.messagetype);

        if (messageType != null) {

            int accent_color = Color.parseColor(AppData.Session.ThemeConfig.getSecondaryColor());
            messageType.setBackgroundColor(accent_color);

            //message box
            EditText textBox = (EditText) findViewById(R.id.textBox);
            textBox.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            GradientDrawable messageBorder = (GradientDrawable) textBox.getBackground();
            messageBorder.setStroke(1, devTools.Utils.getFadedColor(AppData.Session.ThemeConfig.getTextColor()));

            ImageView bt_send = (ImageView) findViewById(R.id.bt_send);
            imageLoader.loadSvg(String.format("%s/templates/%s/send.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "send.svg", bt_send, String.format("theme/%s", themeName), AppData.Session.ThemeConfig.getMainColor(), 24, 24);

            // Send is delegated to the fragment tagged "Chat", the tag openScreenFull gives that
            // screen, and the keyboard is hidden after sending.
            bt_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ChatFragment fragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("Chat");
                    fragment.btn_send_chat();

                    devTools.Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), view.getWindowToken());
                }
            });
        }

        //Apply backdrop
        ImageView blurBg = (ImageView) findViewById(R.id.backdrop);
        GifImageView blurBgGif = (GifImageView) findViewById(R.id.backdropGif);

        ImageView fullBg = (ImageView) findViewById(R.id.fullBackground);
        GifImageView fullBgGif = (GifImageView) findViewById(R.id.fullBackgroundGif);

        View gradientView = findViewById(R.id.gradientView);
        View gradientShade = findViewById(R.id.gradientShade);

        if (gradientView != null) {

            // The gradient fades from fully transparent (0) at the top to the theme background
            // color at the bottom, blending content into the background.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor())});
            gradient.setCornerRadius(0f);

            devTools.Utils.setBackground(gradientView, gradient);
        }

        if (gradientShade != null) {

            // The shade runs from black at the top to transparent, darkening the top edge.
            GradientDrawable gradient2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.BLACK, 0});
            gradient2.setCornerRadius(0f);

            devTools.Utils.setBackground(gradientShade, gradient2);
        }


        try {
            // While an update is running, backgrounds load through the loadBackground overload
            // without the local theme folder; otherwise the overload with "theme/<name>" is used.
            // Both branches pick a GIF or the JPG by the same online-and-live rule.
            if (isUpdating) {

                if (blurBg != null) {

                    final String imageUrl = String.format("%s/templates/%s/new_background.jpg", devTools.Utils.getPref("themeUrl", this), themeFolder);
                    final String backgroundUrl = String.format("%s/templates/%s/new_background_small.gif", devTools.Utils.getPref("themeUrl", this), themeFolder);

                    if (devTools.Utils.isOnline(this) && devTools.Utils.getPref("biz_theme_live_background").equals("1")) {

                        Glide.with(this).load(backgroundUrl).into(blurBgGif);
                        imageLoader.loadBackground(backgroundUrl, BizBaseActivity.this, blurBg, 320, 568);
                    } else {

                        Glide.with(this).load(imageUrl).into(blurBgGif);
                        imageLoader.loadBackground(imageUrl, BizBaseActivity.this, blurBg, 320, 568);
                    }
                }

                if (fullBg != null) {

                    final String imageUrl = String.format("%s/templates/%s/new_background.jpg", devTools.Utils.getPref("themeUrl", this), themeFolder);
                    final String backgroundUrl = String.format("%s/templates/%s/new_background.gif", devTools.Utils.getPref("themeUrl", this), themeFolder);

                    if (devTools.Utils.isOnline(this) && devTools.Utils.getPref("biz_theme_live_background").equals("1")) {

                        imageLoader.loadBackground(backgroundUrl, BizBaseActivity.this, fullBg, 320, 568);
                        Glide.with(this).load(backgroundUrl).into(fullBgGif);
                    } else {

                        imageLoader.loadBackground(imageUrl, BizBaseActivity.this, fullBg, 320, 568);
                        Glide.with(this).load(imageUrl).into(fullBgGif);
                    }
                }

            } else {

                if (blurBg != null) {

                    final String imageUrl = String.format("%s/templates/%s/new_background.jpg", devTools.Utils.getPref("themeUrl", this), themeFolder);
                    final String backgroundUrl = String.format("%s/templates/%s/new_background_small.gif", devTools.Utils.getPref("themeUrl", this), themeFolder);

                    if (devTools.Utils.isOnline(this) && devTools.Utils.getPref("biz_theme_live_background").equals("1")) {

                        Glide.with(this).load(backgroundUrl).into(blurBgGif);
                        imageLoader.loadBackground(backgroundUrl, this, blurBg, String.format("theme/%s", themeName), 320, 568);
                    } else {

                        Glide.with(this).load(imageUrl).into(blurBgGif);
                        imageLoader.loadBackground(imageUrl, this, blurBg, String.format("theme/%s", themeName), 320, 568);
                    }
                }

                if (fullBg != null) {

                    final String imageUrl = String.format("%s/templates/%s/new_background.jpg", devTools.Utils.getPref("themeUrl", this), themeFolder);
                    final String backgroundUrl = String.format("%s/templates/%s/new_background.gif", devTools.Utils.getPref("themeUrl", this), themeFolder);

                    if (devTools.Utils.isOnline(this) && devTools.Utils.getPref("biz_theme_live_background").equals("1")) {

                        imageLoader.loadBackground(backgroundUrl, this, fullBg, String.format("theme/%s", themeName), 320, 568);
                        Glide.with(this).load(backgroundUrl).into(fullBgGif);
                    } else {

                        imageLoader.loadBackground(imageUrl, this, fullBg, String.format("theme/%s", themeName), 320, 568);
                        Glide.with(this).load(imageUrl).into(fullBgGif);
                    }
                }
            }
        } catch (java.lang.IllegalArgumentException e) {
            //Ignore failed background loads
        }

        //Apply custom colors to the navigation bar
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbarLayout != null) {
            // The status bar scrim is the theme's main color at 90% alpha.
            collapsingToolbarLayout.setStatusBarScrimColor(devTools.Utils.applyAlpha(Color.parseColor(AppData.Session.ThemeConfig.getMainColor()), 0.9f));
        }

        //Apply custom color for overlay fade
        LinearLayout fadeLayout = (LinearLayout) findViewById(R.id.fade_layout);
        if (fadeLayout != null) {
            fadeLayout.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getMainColor()));
        }

        //Apply custom color for search bar
        RelativeLayout shopSearchLayout = (RelativeLayout) findViewById(R.id.shopSearchLayout);
        ImageView imgNavChart = (ImageView) findViewById(R.id.imgButtonChart);
        ImageView imgNavSettings = (ImageView) findViewById(R.id.imgButtonSettings);
        ImageView imgNavAttach = (ImageView) findViewById(R.id.imgButtonAttach);
        ImageView imgNavSearch = (ImageView) findViewById(R.id.imgButtonSearch);
        RelativeLayout searchWrapper = (RelativeLayout) findViewById(R.id.searchWrapper);
        ImageView imgNavList = (ImageView) findViewById(R.id.imgButtonList);
        ImageView imgNavBack = (ImageView) findViewById(R.id.imgButtonBack);
        ImageView imgNavClose = (ImageView) findViewById(R.id.imgButtonClose);
        TextView notificationText = (TextView) findViewById(R.id.notification_text);
        ImageView imgSearchBack = (ImageView) findViewById(R.id.imgButtonSearchBack);
        ImageView imgSearchClose = (ImageView) findViewById(R.id.imgButtonSearchClear);
        EditText editTextSearch = (EditText) findViewById(R.id.editTextSearch);

        if (imgSearchBack != null) {
            imageLoader.loadSvg(String.format("%s/templates/%s/left.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "left.svg", imgSearchBack, String.format("theme/%s", themeName), devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 16, 16);
        }

        if (imgSearchClose != null) {
            imageLoader.loadSvg(String.format("%s/templates/%s/close.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "close.svg", imgSearchClose, String.format("theme/%s", themeName), devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 16, 16);
        }

        if (editTextSearch != null) {
            // The search field uses the background color for its text and a faded copy for the
            // hint, and its underline is tinted transparent so it disappears.
            editTextSearch.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));
            editTextSearch.setHint(getResources().getString(R.string.menu_label_303));
            editTextSearch.setHintTextColor(devTools.Utils.getFadedColor(AppData.Session.ThemeConfig.getBackgroundColor()));
            editTextSearch.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
        }

        if (searchWrapper != null) {
            searchWrapper.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getMainColor()));
        }

        if (imgNavChart != null) {

            imageLoader.loadSvg(String.format("%s/templates/%s/cart.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "cart.svg", imgNavChart, String.format("theme/%s", themeName), devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 16, 16);
        }

        if (imgNavSettings != null) {

            imageLoader.loadSvg(String.format("%s/templates/%s/settings.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "settings.svg", imgNavSettings, String.format("theme/%s", themeName), devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 16, 16);
        }

        if (imgNavAttach != null) {

            imageLoader.loadSvg(String.format("%s/templates/%s/attach.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "attach.svg", imgNavAttach, String.format("theme/%s", themeName), devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 16, 16);
        }

        if (imgNavSearch != null) {

            imageLoader.loadSvg(String.format("%s/templates/%s/search.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "search.svg", imgNavSearch, String.format("theme/%s", themeName), devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 16, 16);
        }

        if (imgNavList != null) {

            imageLoader.loadSvg(String.format("%s/templates/%s/list.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "list.svg", imgNavList, String.format("theme/%s", themeName), devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 16, 16);

            if (notificationText != null) {

                // This only shows the unread count when positive; hiding the badge at zero is left
                // to updateNotificationBadges.
                int badgeCount = AppSettings.getUnreadCount();
                if (badgeCount > 0) {
                    notificationText.setVisibility(View.VISIBLE);
                    notificationText.setText("" + badgeCount);
                }
            }
        }

        if (imgNavBack != null) {

            imageLoader.loadSvg(String.format("%s/templates/%s/left.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "left.svg", imgNavBack, String.format("theme/%s", themeName), devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 16, 16);
        }

        if (imgNavClose != null) {

            imageLoader.loadSvg(String.format("%s/templates/%s/close.svg", devTools.Utils.getPref("themeUrl", this), themeName),
                    "close.svg", imgNavClose, String.format("theme/%s", themeName), devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 16, 16);
        }


        //Apply custom color for separator line
        LinearLayout seperator = (LinearLayout) findViewById(R.id.seperator);
        if (seperator != null) {
            int accent_color = Color.parseColor(AppData.Session.ThemeConfig.getSecondaryColor());
            seperator.setBackgroundColor(accent_color);
        }

        //Apply custom color for header button
        TextView headerButton = (TextView) findViewById(R.id.btn_ok);
        if (headerButton != null) {

            headerButton.setBackgroundResource(R.drawable.rounded_transparent);
            GradientDrawable buttonDrawable = (GradientDrawable) headerButton.getBackground();

            int accent_color = Color.parseColor(AppData.Session.ThemeConfig.getMainColor());
            buttonDrawable.setColor(accent_color);

            int accent_color2 = Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor());
            headerButton.setTextColor(accent_color2);
        }

        //Apply custom background for magic menu
        RelativeLayout magicBackground = (RelativeLayout) findViewById(R.id.magicSlideHolder);
        if (magicBackground != null) {

            if (isUpdating) {

                // Used only in the updating branch, where the JPG is loaded through Picasso into
                // this Target and set as the menu's background.
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        magicBackground.setBackground(new BitmapDrawable(bitmap));
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                // A live menu background (GIF) is used only when the theme has one and the device
                // is online; otherwise the JPG is shown and the GIF view hidden.
                if (AppData.Session.ThemeConfig.hasLiveMenu() && devTools.Utils.isOnline(this)) {

                    final String imageUrl = String.format("%s/templates/%s/magicmenu_background.gif", devTools.Utils.getPref("themeUrl", this), themeFolder);

                    Glide.with(this).load(imageUrl).into((GifImageView) findViewById(R.id.magicSlideHolderGif));
                    findViewById(R.id.magicSlideHolderGif).setVisibility(View.VISIBLE);

                } else {

                    final String imageUrl = String.format("%s/templates/%s/magicmenu_background.jpg", devTools.Utils.getPref("themeUrl", this), themeFolder);

                    Picasso.with(this).load(imageUrl).into(target);
                    //Keep a strong reference to the target
                    magicBackground.setTag(target);
                    findViewById(R.id.magicSlideHolderGif).setVisibility(View.INVISIBLE);
                }

            } else if (AppData.Session.ThemeConfig.hasLiveMenu() && devTools.Utils.isOnline(this)) {

                final String imageUrl = String.format("%s/templates/%s/magicmenu_background.gif", devTools.Utils.getPref("themeUrl", this), themeFolder);

                Glide.with(this).load(imageUrl).into((GifImageView) findViewById(R.id.magicSlideHolderGif));
                findViewById(R.id.magicSlideHolderGif).setVisibility(View.VISIBLE);

            } else {

                final String imageUrl = String.format("%s/templates/%s/magicmenu_background.jpg", devTools.Utils.getPref("themeUrl", this), themeFolder);

                imageLoader.loadBackground(imageUrl, this, magicBackground, String.format("theme/%s", themeName), 320, 568);
                findViewById(R.id.magicSlideHolderGif).setVisibility(View.INVISIBLE);
            }
        }

        applyHeaderTheme();
    }

    /**
     * Returns the display height in pixels; from API 13 it comes from Display.getSize, on older
     * versions from Display.getHeight.
     */
    private int getScreenHeight(Context context) {

        Point size = new Point();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenHeight;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            w.getDefaultDisplay().getSize(size);
            screenHeight = size.y;
        } else {
            screenHeight = w.getDefaultDisplay().getHeight();
        }

        return screenHeight;
    }

    /**
     * Only the About Us header is themed here, with the contrast color of the theme background.
     */
    private void applyHeaderTheme() {

        TextView textAboutUsHeader = (TextView) findViewById(R.id.textAboutUsHeader);
        if (textAboutUsHeader != null) {
            textAboutUsHeader.setTextColor(Color.parseColor(devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor())));
        }

    }

    /**
     * Builds the arguments openSettings needs to show the Registration screen (modID "16") for the
     * current business; the local extras is a new Bundle and leaves the field untouched.
     */
    public Bundle buildRegistrationBundle() {

        Bundle extras = new Bundle();
        extras.putString("biz_id", bizId);
        extras.putString("biz_num_mod", bizNumMod);
        extras.putString("ms_view_type", "Registration");
        extras.putString("fromMenu", "0");
        extras.putString("modID", "16");
        extras.putString("biz_mod_mod_name", getResources().getString(R.string.menu_label_389));

        return extras;
    }

    /**
     * Tapping empty screen space hides the soft keyboard.
     */
    public void screen_Click(View v) {
        devTools.Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
    }

    /**
     * Remembers the tapped ImageView so the picked image can be placed in it later, then opens a
     * picker unless the session is in admin mode. Below API 19 it uses a GET_CONTENT chooser with
     * request code 3; from 19 on an OPEN_DOCUMENT picker with request code 7.
     */
    public void btn_imgBox_Click(View v) {

        pickedImageView = (ImageView) v;
        externalActionPending = true;

        if (!AppData.Session.isAdminMode()) {

            if (Build.VERSION.SDK_INT < 19) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select File"), requestPickImage);
            } else {

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                startActivityForResult(intent, requestOpenDocument);
            }
        }
    }

    /**
     * Works only in admin mode and only when the view's tag holds an address; the tag's toString
     * becomes the single recipient.
     */
    public void btn_email_Customer_Click(View v) {

        if (AppData.Session.isAdminMode()) {

            Object emailObj = v.getTag();
            if (emailObj != null) {

                try {

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailObj.toString()});
                    i.putExtra(Intent.EXTRA_SUBJECT, "App Contact Us");
                    i.setType("plain/text");

                    i.putExtra(Intent.EXTRA_TEXT, "");

                    startActivity(i);

                } catch (ActivityNotFoundException anfe) {
                    devTools.Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_30), "error");
                }
            }
        }
    }

    /**
     * Works only in admin mode; the tag's text becomes a tel: URI, which opens the dialer instead
     * of placing the call.
     */
    public void btn_phone_Customer_Click(View v) {

        Object phoneObj = v.getTag();
        if (phoneObj != null) {

            if (AppData.Session.isAdminMode()) {

                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(String.format("tel:%s", phoneObj.toString())));

                    startActivity(intent);
                    externalActionPending = true;

                } catch (ActivityNotFoundException anfe) {
                    devTools.Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_39), "error");
                }
            }
        }
    }

    public void btn_close_click(View v) {
        // Result code 626 makes a caller built on this class refresh its cart badge in
        // onActivityResult.
        setResult(626, null);
        finish();
    }

    public int appBarOverlap = 0;
    /**
     * The previous listener is kept so setupAppBar can remove it before adding a new one; without
     * this each screen change would add one more listener to the app bar.
     */
    private AppBarLayout.OnOffsetChangedListener fadeOffsetListener;

    /**
     * Makes the app bar transparent and fades fade_layout in as it collapses; the argument is not
     * read.
     */
    public void setupAppBar(String viewToCheck) {

        AppBarLayout fadeAppBar = (AppBarLayout) findViewById(R.id.appbar);

        if (fadeAppBar != null) {

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fadeAppBar.getLayoutParams();
            params.setBehavior(new FixAppBarLayoutBehavior());

            fadeAppBar.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            fadeLayout = (LinearLayout) findViewById(R.id.fade_layout);

            if (fadeOffsetListener != null) {
                fadeAppBar.removeOnOffsetChangedListener(fadeOffsetListener);
            }

            fadeOffsetListener = new AppBarLayout.OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The alpha is the collapsed fraction: an offset of -150 with a total scroll
                    // range of 300 gives 0.5, and a fully collapsed bar gives 1.
                    float alpha = (float) Math.abs(verticalOffset) / (float) appBarLayout.getTotalScrollRange();
                    fadeLayout.setAlpha(alpha);
                }
            };
            fadeAppBar.addOnOffsetChangedListener(fadeOffsetListener);
        }
    }

    /**
     * The intent's own Bundle from loadIntentExtras; showFragment passes it as the first screen's
     * arguments and onClick edits it in place.
     */
    Bundle extras;
    /**
     * Cleared by openPurchase and set back to true by any activity result.
     */
    public boolean refreshOnResume = true;

    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    final int requestPickImage = 3;
    /**
     * Menu index to highlight with the next openScreenFull; -1 means none, and openScreenFull
     * resets it to -1 after use.
     */
    public int selectedMenuItem = -1;
    /**
     * When the next screen's modID equals previousModule, openScreenFull highlights previousId
     * instead of selectedMenuItem.
     */
    public String previousModule = "";
    public int previousId = -1;
    /**
     * Menu indexes as strings, pushed once per screen opened; handleBack moves the highlight from
     * the last entry to the one before and drops the last.
     */
    public ArrayList<String> backStack = new ArrayList<>();
    /**
     * A false value makes the next back press skip the menu highlight move; handleBack sets it
     * back to true afterwards.
     */
    public boolean canPopFragment = true;
    private ViewGroup mainContainer;

    /**
     * Adds the screen to the back stack with custom enter and exit animations.
     */
    @SuppressLint("CommitTransaction")
    public void openScreenWithAnim(Bundle extras, int in, int out) {
        openScreenFull(extras, true, in, out, false);
    }

    /**
     * Adds the screen to the back stack with the default animations.
     */
    public void openScreenDefault(Bundle extras) {
        openScreenFull(extras, true, 0, 0, false);
    }

    /**
     * The boolean is passed as openScreenFull's add flag, so it decides whether the screen joins
     * the back stack; replace stays false.
     */
    public void openScreenAnimated(Bundle extras, boolean replace) {
        openScreenFull(extras, replace, 0, 0, false);
    }

    /**
     * Passes both flags; replace true reopens a screen even when the same module is already
     * visible.
     */
    public void openScreenForced(Bundle extras, boolean add, boolean replace) {
        openScreenFull(extras, add, 0, 0, replace);
    }

    final int menuTypeZero = 0;
    final int menuTypeOne = 1;
    final int menuTypeTwo = 2;

    /**
     * Opens the screen described by extras in mainLayout. A menu request with the menu already
     * present pops back to it and returns; otherwise duplicates are ignored and the menu highlight
     * and backStack list are updated. Chat for an unregistered customer goes to the sign-up popup,
     * and singleton screens are reached by popping the back stack. Anything else replaces
     * mainLayout's content.
     */
    @SuppressLint("CommitTransaction")
    public void openScreenFull(Bundle extras, boolean add, int in, int out, boolean replace) {


        if (layoutType.equals("2")) {
            ((Layout2) this).resetLayout();
        }
        if (layoutType.equals("3")) {
            ((Layout3) this).resetLayout();
        }

        Fragment frag = getSupportFragmentManager().findFragmentByTag("Menu");

        FragmentManager fm = getSupportFragmentManager();
        String modId = extras.getString("modID") == null ? "" : extras.getString("modID");

        //event on selected item
        if (frag != null && modId.equals("0")) {

            getSupportFragmentManager().popBackStack("Menu", 0);
            setupAppBar("Menu");
            backStack.clear();
            backStack.add(String.valueOf(selectedMenuItem));

            switch (layoutType) {

                case "1":

                    ButtonsMenu1Fragment btMenu1 = (ButtonsMenu1Fragment) fm.findFragmentById(R.id.menuLayout);

                    if (btMenu1 != null) {
                        btMenu1.selectItem(selectedMenuItem);
                    }

                    break;
                case "2":

                    ButtonsMenu2Fragment btMenu2 = (ButtonsMenu2Fragment) fm.findFragmentById(R.id.menuLayout2);
                    if (btMenu2 != null) {
                        btMenu2.selectItem(selectedMenuItem);
                    }

                    break;
                case "3":

                    ButtonsMenu3Fragment btMenu3 = (ButtonsMenu3Fragment) fm.findFragmentById(R.id.menuLayout3);
                    if (btMenu3 != null) {
                        btMenu3.selectItem(selectedMenuItem);
                    }

                    break;
            }

            return;
        }

        showNoConnection(false);

        String viewType = extras.getString("ms_view_type");

        // MenuGrid shares the "Menu" tag so back-stack lookups find either variant;
        // FragmentFactory still receives the original ms_view_type and builds the matching class.
        if (viewType.equals("Menu") || viewType.equals("MenuGrid")) {
            viewType = "Menu";
        }

        fragmentTransaction = fm.beginTransaction();

        //Check if fragment is shown to prevent opening it again
        Fragment currentFrag = fm.findFragmentByTag(viewType);

        //if the fragment is visible (the same module) we do nothing
        if (currentFrag != null) {
            // Tapping the module already on screen does nothing: same tag, visible, same modID and
            // replace false. Without replace the screen is not rebuilt.
            if (currentFrag.isVisible() && !replace && modId.equals(currentFrag.getArguments().getString("modID"))) {
                return;
            }
        }

        // Layout "4" keeps no menu selection, so its screens skip the highlight and backStack
        // bookkeeping.
        if (!this.layoutType.equals("4")) {

            //reset selected fragment if new id is the same as previous
            if (modId.equals(previousModule)) {
                selectedMenuItem = previousId;
            }

            //add to backstack menu when it changes
            backStack.add(String.valueOf(selectedMenuItem));

            switch (layoutType) {

                case "1":

                    ButtonsMenu1Fragment btMenu1 = (ButtonsMenu1Fragment) fm.findFragmentById(R.id.menuLayout);

                    if (btMenu1 != null) {
                        btMenu1.selectItem(selectedMenuItem);
                    }

                    break;
                case "2":

                    ButtonsMenu2Fragment btMenu2 = (ButtonsMenu2Fragment) fm.findFragmentById(R.id.menuLayout2);
                    if (btMenu2 != null) {
                        btMenu2.selectItem(selectedMenuItem);
                    }

                    break;
                case "3":

                    ButtonsMenu3Fragment btMenu3 = (ButtonsMenu3Fragment) fm.findFragmentById(R.id.menuLayout3);
                    if (btMenu3 != null) {
                        btMenu3.selectItem(selectedMenuItem);
                    }

                    break;
            }

            selectedMenuItem = -1;
        }

        setupAppBar(viewType);

        try {

            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.menu_label_26), true, false);

            //if viewType is chat and not signed in, show sign in screen
            if ((viewType.equals("Chat") && !ConnectionHelper.isRegistered(AppData.Session.currentBiz.getBizId()) && !AppData.Session.isAdminMode())) {

                dismissProgress();

                Intent intent = new Intent(this, ActionPopUp.class);
                Bundle bundle = new Bundle();
                bundle.putString("Label", getResources().getString(R.string.menu_label_108));
                bundle.putString("Layout", "customers");

                intent.putExtras(bundle);
                startActivityForResult(intent, 0);

                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

                return;
            }

            Fragment loadedFragment = FragmentFactory.createFragment(extras.getString("ms_view_type"));

            loadedFragment.setArguments(extras);

            Fragment activeFragment = fm.findFragmentByTag(viewType);

            //Use custom animations instead of default
            if (in > 0) {
                fragmentTransaction.setCustomAnimations(in, out, R.anim.slide_in_left, R.anim.slide_out_right);
            }

            //fragment is already added to mainLayout so just pop backstack to it
            if (activeFragment != null && (viewType.equals("Actions") || viewType.equals("Modules") || viewType.equals("Menu"))) {

                fm.popBackStack(viewType, 0);
                setupAppBar(viewType);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            } else {

                if (add) {
                    fragmentTransaction.addToBackStack(viewType);
                }

                // replace() removes whatever mainLayout showed; with add true the old screen comes
                // back on back press, because the transaction is on the back stack under viewType.
                fragmentTransaction.replace(R.id.mainLayout, loadedFragment, viewType);
                fragmentTransaction.commit();
            }

        } catch (ClassNotFoundException ex) {
            dismissProgress();
            devTools.Utils.showLoadError(this, false);
        } catch (Exception ex) {
            dismissProgress();
            ex.printStackTrace();
        }
    }

    /**
     * Shows the unread count on the layout's menu badge and on the top icon's notification_text,
     * hiding both when the count is 0; any exception is printed and leaves the badges unchanged.
     */
    public void updateNotificationBadges() {

        try {
            //Update badge for menu system
            FragmentManager fm = getSupportFragmentManager();
            TextView msgCountTxt = null;

            switch (layoutType) {

                case "1":

                    ButtonsMenu1Fragment btMenu1 = (ButtonsMenu1Fragment) fm.findFragmentById(R.id.menuLayout);

                    if (btMenu1 != null) {
                        msgCountTxt = btMenu1.notificationBadge;
                    }

                    break;
                case "2":

                    ButtonsMenu2Fragment btMenu2 = (ButtonsMenu2Fragment) fm.findFragmentById(R.id.menuLayout2);
                    if (btMenu2 != null) {
                        msgCountTxt = btMenu2.notificationBadge;
                    }

                    break;
                case "3":

                    ButtonsMenu3Fragment btMenu3 = (ButtonsMenu3Fragment) fm.findFragmentById(R.id.menuLayout3);
                    if (btMenu3 != null) {
                        msgCountTxt = btMenu3.notificationBadge;
                    }

                    break;
                case "4":

                    ButtonsMenu4Fragment btMenu4 = (ButtonsMenu4Fragment) fm.findFragmentById(R.id.menuLayout4);
                    if (btMenu4 != null) {
                        msgCountTxt = btMenu4.notificationBadge;
                    }

                    break;
            }

            int badgeCount = AppSettings.getUnreadCount();

            if (msgCountTxt != null) {

                if (badgeCount > 0) {
                    msgCountTxt.setText("" + badgeCount);
                    msgCountTxt.setVisibility(View.VISIBLE);

                } else {
                    msgCountTxt.setVisibility(View.INVISIBLE);
                }
            }

            //Update indicator on top menu icon
            TextView notificationText = (TextView) findViewById(R.id.notification_text);
            if (notificationText != null) {
                if (badgeCount > 0) {
                    notificationText.setText("" + badgeCount);
                    notificationText.setVisibility(View.VISIBLE);
                } else {
                    notificationText.setVisibility(View.INVISIBLE);
                }

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Each cast succeeds only in its own layout; in any other layout the ClassCastException is
     * caught and printed, so both resets can be attempted unconditionally.
     */
    public void btn_menu_click(View v) {

        try {
            ((Layout2) this).resetLayout();
        } catch (Exception e) {

            e.printStackTrace();
        }

        try {
            ((Layout3) this).resetLayout();
        } catch (Exception e) {

            e.printStackTrace();
        }

        // An existing menu is reached by popping the back stack; otherwise the whole back stack is
        // cleared and a fresh menu opens with modID "0" and the session's menu view type.
        if (getSupportFragmentManager().findFragmentByTag("Menu") != null) {
            getSupportFragmentManager().popBackStack("Menu", 0);
            setupAppBar("Menu");
        } else {
            Bundle extras = new Bundle();
            extras.putString("biz_id", bizId);
            extras.putString("biz_num_mod", bizNumMod);
            extras.putString("modID", "0");
            extras.putString("biz_mod_mod_name", "");
            extras.putString("ms_level_no", "0");
            extras.putString("md_parent", "0");
            extras.putString("ms_view_type", AppData.Session.getMenuViewType());
            extras.putString("fromMenu", "0");
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            openScreenAnimated(extras, true);
        }

    }

    public void btn_chart_click(View v) {

        openPurchase();
    }

    public void btn_settings_click(View v) {

        openSettings();
    }

    public void openSettings() {

        Bundle extras = buildRegistrationBundle();

        openScreenDefault(extras);
    }

    /**
     * The on-screen back button passes rootDialog true, so at the root it may ask before leaving.
     */
    public void btn_back_click(View v) {
        handleBack(true);
    }

    /**
     * Set when the popup starts sliding in and cleared when its slide-out ends, so back first
     * closes an open popup.
     */
    boolean popupOpen = false;

    /**
     * Back handling in priority order: a visible prize view swallows the press, an open popup
     * closes, the credentials screen blocks back. Otherwise it moves the menu highlight back, pops
     * one screen, or at the root shows a toast while updating, an exit dialog or the default back
     * action. The chat customer pref is cleared at the end of the main branch.
     */
    public void handleBack(boolean rootDialog) {

        //Ignore if prize bobile is open
        if (findViewById(R.id.prizeBobileX) != null && findViewById(R.id.prizeBobileX).getVisibility() == View.VISIBLE) {
            return;
        }

        //close popup
        if (popupOpen) {

            hidePopup();

        } else if (credentialsShowing) {

            //Back does nothing while the credentials screen is shown

        } else {

            showNoConnection(false);

            if (layoutType.equals("2")) {
                ((Layout2) this).resetLayout();
            }

            if (layoutType.equals("3")) {
                ((Layout3) this).resetLayout();
            }

            // Any sound playing on the current screen is released before leaving it, and an
            // exception from an already released player is ignored.
            if (mediaPlayer != null) {

                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    //Player already released
                }
            }

            FragmentManager fm = getSupportFragmentManager();
            if (!layoutType.equals("4")) {

                if (canPopFragment) {

                    // With backStack ["-1","2","5"], the menu moves its highlight from item 5 to
                    // item 2 and the list becomes ["-1","2"]; with a single entry nothing moves.
                    if (backStack.size() > 1) {

                        switch (layoutType) {

                            case "1":

                                ButtonsMenu1Fragment btMenu1 = (ButtonsMenu1Fragment) fm.findFragmentById(R.id.menuLayout);
                                btMenu1.moveSelection(Integer.parseInt(backStack.get(backStack.size() - 1)), Integer.parseInt(backStack.get(backStack.size() - 2)));
                                break;
                            case "2":

                                ButtonsMenu2Fragment btMenu2 = (ButtonsMenu2Fragment) fm.findFragmentById(R.id.menuLayout2);
                                btMenu2.moveSelection(Integer.parseInt(backStack.get(backStack.size() - 1)), Integer.parseInt(backStack.get(backStack.size() - 2)));
                                break;
                            case "3":

                                ButtonsMenu3Fragment btMenu3 = (ButtonsMenu3Fragment) fm.findFragmentById(R.id.menuLayout3);
                                btMenu3.moveSelection(Integer.parseInt(backStack.get(backStack.size() - 1)), Integer.parseInt(backStack.get(backStack.size() - 2)));
                                break;
                        }

                        backStack.remove(backStack.size() - 1);

                    }
                }
            }

            canPopFragment = true;

            //if there is another view, go back to that, else exit the app
            if (fm.getBackStackEntryCount() > 1) {
                try {

                    progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.menu_label_26), true, false);

                } catch (Exception err) {
                    err.printStackTrace();
                }
                try {
                    fm.popBackStack();
                } catch (Exception e) {
                    dismissProgress();
                    e.printStackTrace();
                }

            } else if (isUpdating) {

                //the app is updating data so make user wait
                Toast.makeText(this, getResources().getString(R.string.updating_data), Toast.LENGTH_LONG).show();

            } else {

                //Show only this AlertDialog when on root fragment
                if (rootDialog && AppData.Session.getLoginState().equals("1") || devTools.Utils.getPref("isAppetize", this).equals("1")) {

                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(BizBaseActivity.this);

                    alertDialogBuilder.setMessage(String.format("%s %s?", getResources().getString(R.string.menu_label_387), AppData.Session.currentBiz.getBizName()))
                            .setTitle(getString(R.string.menu_label_151))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.menu_label_40), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BizBaseActivity.this.finish();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.menu_label_41), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    android.support.v7.app.AlertDialog ad = alertDialogBuilder.create();
                    ad.show();

                } else {
                    // AppCompatActivity's default pops the remaining fragment back-stack entry if
                    // there is one and otherwise finishes the activity.
                    super.onBackPressed();
                }
            }

            //reset chat data
            devTools.Utils.putPref("chat_cust_id", "", this);
        }
    }

    /**
     * Counts the current business's rows in the given cart table whose cart_order_id is 0, meaning
     * items not yet placed in an order.
     */
    public int countCartItems(String tableName) {

        dbHelper = new devTools.DatabaseHelper(this);

        return dbHelper.queryCount(String.format("select count(cart_id) from %s where cart_biz_id=%s and cart_order_id=0", tableName, AppData.Session.currentBiz.getBizId()));
    }

    /**
     * An open web page closes first; while isUpdating is true the press is ignored entirely, so
     * the user cannot leave during a data refresh.
     */
    @Override
    public void onBackPressed() {

        if (webViewOpen) {

            webContainer.setVisibility(View.GONE);
            webViewOpen = false;

            if (webView.canGoBack()) {
                webView.goBack();
            }

            // Loading about:blank stops the page so nothing keeps playing or loading behind the
            // hidden container.
            webView.loadUrl("about:blank");

        } else if (!isUpdating) {

            handleBack(false);
        }
    }

    /**
     * Restarts the app in the layout activity named by the session's layout number, for example 2
     * starting com.jaltaTix.Layout2, and finishes this one; if that class does not exist the error
     * is printed and this activity stays.
     */
    public void openLayoutActivity(Bundle extras) {

        Bundle bundle = new Bundle();
        bundle.putString("biz_id", extras.getString("biz_id"));
        bundle.putString("biz_num_mod", extras.getString("biz_num_mod"));
        bundle.putString("modID", extras.getString("modID"));
        bundle.putString("biz_mod_mod_name", extras.getString("biz_mod_mod_name"));
        bundle.putString("ms_level_no", "1");
        bundle.putString("md_parent", "0");
        bundle.putString("ms_view_type", extras.getString("ms_view_type"));
        bundle.putString("fromMenu", "0");
        bundle.putString("frompush", extras.getString("frompush"));
        bundle.putString("pushID", extras.getString("pushID"));

        try {

            Class c = Class.forName(String.format("com.jaltaTix.Layout%s", AppData.Session.getLayoutNumber()));
            Intent intent = new Intent(this, c);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * These are filled from the launching intent by loadIntentExtras; showFragment and
     * handlePushPayload read pushType, extraParams and message, and onResult uses externalId.
     */
    public String pushType = "";
    public String externalId = "";
    public String modId = "";
    public String level = "";
    public String fragmentToOpen = "";
    public String message = "";
    public String extraParams = "";
    public String customerId = "";

    /**
     * Called on a worker thread by startApp: sends the stored push state, metadata and validated
     * phone to the server and stores the returned featured items for the current business. Any
     * failure is printed and leaves the stored pushes as they were.
     */
    public void syncPushData() {

        try {

            String where = ChatRequests.buildWhere(AppData.Session.currentBiz.getBizId(), AnimationConfig.customerTable);
            String pushState = PushHelper.getPushState(AppData.Session.currentBiz.getBizId());
            String pushMeta = PushHelper.getPushMeta(AppData.Session.currentBiz.getBizId());
            String customerPhone = devTools.Utils.getPref("validPhoneNumber", this);

            pushData = devTools.ApiClient.fetchPushData(AppData.Session.currentBiz.getBizId(), "push", where, pushMeta, pushState, customerPhone, this);

            //update static content
            try {
                // An empty "push" string means there is no new content and nothing is saved.
                if (!pushData.getString("push").equals("")) {

                    JSONObject content;
                    content = new JSONObject(pushData.getString("push"));

                    JSONArray featured = content.getJSONArray("featured");
                    PushStorage.save(AppData.Session.currentBiz.getBizId(), featured);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Acts on a push opened from a notification: payload is the extra_params JSON and pushType its
     * numeric type. Types 1 to 4, 7 and 11 to 16 open screens; 5 opens a popup activity; 6 and 28
     * show the intent's message as a toast; 8, 10, 31 and 32 show prize views; 9 requests a
     * scratch card. Unlisted types do nothing, and bad JSON is printed without opening anything.
     */
    public void handlePushPayload(String payload, int pushType) {

        try {

            JSONObject object = new JSONObject(payload);

            switch (pushType) {

                case 1:
                case 2:
                case 3:
                case 4:
                    openScreenDefault(PushHelper.buildPushBundle(object, pushType));
                    break;

                case 5:

                    Intent intent = new Intent(this, PopUp.class);
                    intent.putExtras(PushHelper.buildPopupBundle(object));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    break;

                case 6:
                case 28:

                    // The toast text is the message extra from the intent, not a field of the
                    // payload; the push is marked read only when the payload has push_id.
                    devTools.Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                            message, "error", false);

                    if (object.has("push_id")) {
                        PushStorage.markAsRead(object.getString("push_id"));
                    }
                    break;

                case 7:
                    openScreenDefault(PushHelper.buildLinkBundle(object));
                    break;

                case 8:

                    // received_points must be a decimal integer string; points_reason_text from
                    // the same payload is shown with it.
                    PrizeHelper.showPoints((RelativeLayout) findViewById(R.id.prizeBobileX), Integer.parseInt(object.getString("received_points")), false, object.getString("points_reason_text"));
                    break;

                case 9:
                    // The progress stays up while the scratch card is fetched; getJSON dismisses
                    // it when a reply with code 639 arrives.
                    showProgress("");
                    PrizeHelper.requestScratchCard(this, object.getString("external_id"));
                    break;

                case 10:

                    PrizeHelper.show((RelativeLayout) findViewById(R.id.prizeBobileX), "", message);
                    break;

                case 11:
                    openScreenDefault(PushHelper.buildModuleBundle(object, "calendar"));
                    break;

                case 12:
                    openScreenDefault(PushHelper.buildModuleBundle(object, "friends"));
                    break;

                case 13:
                    openScreenDefault(PushHelper.buildModuleBundle(object, "benefits"));
                    break;

                case 14:
                    openScreenDefault(PushHelper.buildModuleBundle(object, "orders"));
                    break;

                case 15:
                    openScreenDefault(PushHelper.buildModuleBundle(object, "requests"));
                    break;

                case 16:
                    openScreenDefault(PushHelper.buildModuleBundle(object, "documents"));
                    break;

                case 31:
                    PrizeHelper.showPoints((RelativeLayout) findViewById(R.id.prizeBobileX), Integer.parseInt(object.getString("received_points")), false, getString(R.string.scratch_empty_text));
                    break;

                case 32:
                    PrizeHelper.showPoints((RelativeLayout) findViewById(R.id.prizeBobileX), Integer.parseInt(object.getString("received_points")), false, getString(R.string.points_from_friend_text));
                    break;

                default:
                    break;
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With 3 open items the badge reads "3" and is visible; with none it is reset to "0" and
     * removed from the layout with GONE.
     */
    public void updateCartBadge(String str_tableName) {

        TextView numTxt = (TextView) findViewById(R.id.num_txt);
        if (numTxt != null) {

            int cartCount = countCartItems(str_tableName);
            if (cartCount > 0) {

                numTxt.setText(String.valueOf(cartCount));
                numTxt.setVisibility(View.VISIBLE);
            } else {

                numTxt.setText("0");
                numTxt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flies animText from the centre of the tapped view to the cart badge over 900ms, then updates
     * the badge from tableName and opens the purchase popup. Coordinates are window positions made
     * relative to animText: a view at x=100 with width 40, animText at x=20 and the badge at x=300
     * animate from 100 to 280.
     */
    public void animateCartBadge(final View v, final String tableName) {

        TextView animText = (TextView) findViewById(R.id.animText);
        TextView numTxt = (TextView) findViewById(R.id.num_txt);

        if (numTxt != null && animText != null) {

            int startCoords[] = new int[2];
            v.getLocationInWindow(startCoords);

            int imgCoords[] = new int[2];
            animText.getLocationInWindow(imgCoords);

            int endCoords[] = new int[2];
            numTxt.getLocationInWindow(endCoords);

            TranslateAnimation anim = new TranslateAnimation(startCoords[0] - imgCoords[0] + (v.getWidth() / 2), endCoords[0] - imgCoords[0], startCoords[1] - imgCoords[1] + (v.getHeight() / 2), endCoords[1] - imgCoords[1]);
            anim.setDuration(900L);

            animText.bringToFront();
            animText.startAnimation(anim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    animText.setVisibility(View.INVISIBLE);
                    updateCartBadge(tableName);

                    openPurchase();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Delegates to loadCoupons with "DESC".
     */
    public ArrayList<Coupon> getCouponsList(String biz_id) {
        return loadCoupons(biz_id, "DESC");
    }

    /**
     * Refills AppData.Session.coupons from tbl_coupons for one business and returns that same
     * shared list, so a later call clears lists returned earlier. With no matching rows the
     * emptied list is returned; every loaded coupon gets kind 1.
     */
    public ArrayList<Coupon> loadCoupons(String biz_id, String order) {
        AppData.Session.coupons.clear();

        dbHelper = new devTools.DatabaseHelper(this);

        String selectQuery = String.format("SELECT * FROM tbl_coupons where cou_biz_id=%s ", biz_id);
        Cursor cursor = dbHelper.rawQuery(selectQuery);
        if (cursor.getCount() == 0) {
            cursor.close();
            return AppData.Session.coupons;
        }
        cursor.moveToFirst();
        do {
            Coupon ev = new Coupon();
            ev.setId(cursor.getString(cursor.getColumnIndex("cou_id")));
            ev.setBizId(cursor.getString(cursor.getColumnIndex("cou_biz_id")));
            ev.setType(cursor.getString(cursor.getColumnIndex("cou_type")));
            ev.setClaimed(cursor.getString(cursor.getColumnIndex("cou_laimed")));
            ev.setHeader(cursor.getString(cursor.getColumnIndex("cou_header")));
            ev.setImage(cursor.getString(cursor.getColumnIndex("cou_image")));
            ev.setDescription(cursor.getString(cursor.getColumnIndex("cou_description")));
            ev.setTimeLeft(cursor.getString(cursor.getColumnIndex("cou_timeLeft")));
            ev.setHours(cursor.getString(cursor.getColumnIndex("cou_hours")));
            ev.setDisclaimer(cursor.getString(cursor.getColumnIndex("cou_disclaimer")));
            ev.setFullDescription(cursor.getString(cursor.getColumnIndex("cou_fulldescription")));
            ev.setTerms(cursor.getString(cursor.getColumnIndex("cou_terms")));
            ev.setEndDate(cursor.getString(cursor.getColumnIndex("cou_enddate")));
            ev.setBizIcon(cursor.getString(cursor.getColumnIndex("cou_bizIcon")));
            ev.setCategoryName(cursor.getString(cursor.getColumnIndex("cou_cat_name")));
            ev.setPrice(cursor.getString(cursor.getColumnIndex("price")));
            ev.setVat(cursor.getString(cursor.getColumnIndex("vat")));
            ev.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
            ev.setKind(1);
            ev.setRedeemCode(cursor.getString(cursor.getColumnIndex("redeem_code")));
            AppData.Session.coupons.add(ev);
        } while (cursor.moveToNext());
        cursor.close();
        return AppData.Session.coupons;

    }

    public ViewGroup getContainerMain() {
        return (ViewGroup) findViewById(R.id.container_main);
    }

    /**
     * Applies only to registered customers and not when isAppetize is "1": with tracking on it
     * asks for both location permissions unless the check is skipped or already granted, else
     * starts the service; with tracking off it stops the service.
     */
    public void manageLocationService() {

        if (ConnectionHelper.isRegistered(AppData.Session.currentBiz.getBizId()) && !devTools.Utils.getPref("isAppetize", this).equals("1")) {

            if (AppData.Session.isLocationTracking()) {

                if (!devTools.Utils.skipLocationCheck()
                        && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                    // Request code 1 is answered in onRequestPermissionsResult, which starts the
                    // service once fine location is granted.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else {
                    startService(new Intent(this, LocationService.class));
                }

            } else {

                try {
                    stopService(new Intent(this, LocationService.class));
                } catch (Exception e) {
                    //Service not running
                }
            }
        }
    }

    public TextView headerText = null;
    public ImageView pickedImageView = null;
    public TextView subtitleView = null;

    public Uri soundUri;
    /**
     * Released by handleBack before leaving a screen, so a screen that plays sound should keep its
     * player here.
     */
    public MediaPlayer mediaPlayer;

    final int resultCodeOne = 1;

    public Bitmap cachedBitmap = null;

    /**
     * Written by the checkBizUpdates worker thread and by syncData, and read on the UI thread by
     * onBackPressed, handleBack and applyTheme.
     */
    public boolean isUpdating = false;
    final int requestOpenDocument = 7;

    /**
     * Any returning activity sets refreshOnResume again; result code 626, sent by btn_close_click,
     * also recounts the cart.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        refreshOnResume = true;

        if (resultCode == 626) {
            updateCartBadge("tbl_cart");
        }
    }

    /**
     * Opens the purchase popup with request code 1; refreshOnResume stays false until that popup
     * returns.
     */
    public void openPurchase() {

        refreshOnResume = false;

        Intent intent = new Intent(this, ActionPopUp.class);
        Bundle bundle = new Bundle();
        bundle.putString("Label", getResources().getString(R.string.menu_label_240));
        bundle.putString("Layout", "purchase");

        intent.putExtras(bundle);
        startActivityForResult(intent, 1);

        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    public int pendingCountA = 0;
    public int pendingCountB = 0;

    /**
     * Prepares the shared popup as a transparent sheet over a blurred snapshot of container_main,
     * without OK or close buttons, then slides it in. The header's original top margin is saved
     * and replaced by 30, and popupIdle is set false so showPopupAnimated keeps that saved value
     * instead of reading the 30.
     */
    public void showPopup(String title) {

        if (mainContainer != null) {

            ImageView blurImage = (ImageView) popupLayout.findViewById(R.id.blurImage);
            // The blur works on a downsampled copy (radius 25, sampling 2) built asynchronously,
            // and the result is set on blurImage.
            jp.wasabeef.blurry.Blurry.with(this).radius(25).async().sampling(2).capture(mainContainer).into(blurImage);
        }

        popupLayout.findViewById(R.id.roundedLayout).setBackgroundColor(Color.TRANSPARENT);

        ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) ((RelativeLayout) popupLayout.findViewById(R.id.popupHeader)).getLayoutParams();

        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        savedTopMargin = buttonParams.topMargin;

        mLayoutParams.setMargins(buttonParams.leftMargin, 30, buttonParams.rightMargin, buttonParams.bottomMargin);

        popupLayout.findViewById(R.id.popupHeader).setLayoutParams(mLayoutParams);

        popupLayout.findViewById(R.id.btnOkPopUp).setVisibility(View.GONE);
        popupLayout.findViewById(R.id.btnClosePopUp).setVisibility(View.GONE);

        //Mark popup as non-idle
        popupIdle = false;

        showPopupAnimated(title);
    }

    /**
     * Slides the popup up with the given title and darkens the toolbar. When called directly while
     * idle it first saves the header's current top margin, so hidePopupAnimated can restore it.
     */
    public void showPopupAnimated(String title) {

        if (popupIdle) {
            savedTopMargin = ((ViewGroup.MarginLayoutParams) ((RelativeLayout) popupLayout.findViewById(R.id.popupHeader)).getLayoutParams()).topMargin;
        }

        // ADJUST_RESIZE lets the keyboard shrink the window so popup fields stay visible;
        // hidePopupAnimated switches back to ADJUST_NOTHING.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        //set toolbar fading to darkness
        overlayHelper = new devTools.ToolbarStyler(this, findViewById(android.R.id.content));
        overlayHelper.applyFade();

        //show popup
        Animation slideInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_up);

        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

                popupOpen = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        popupLayout.setVisibility(View.VISIBLE);
        ((TextView) popupLayout.findViewById(R.id.popupLabel)).setText(title);

        popupLayout.startAnimation(slideInAnim);
    }

    /**
     * Every hide goes through hidePopupAnimated, whose argument is not read.
     */
    public void hidePopup() {
        hidePopupAnimated("");
    }

    private int savedTopMargin = 0;
    private boolean popupIdle = true;

    public void hidePopupAnimated(final String title) {

        // Ignored when the popup is already gone or a slide-out is running, so repeated back
        // presses do not start overlapping animations.
        if (popupLayout.getVisibility() != View.GONE && !popupAnimating) {

            devTools.Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), popupLayout.getWindowToken());

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            //remove toolbar fading effect style
            overlayHelper = new devTools.ToolbarStyler(this, findViewById(android.R.id.content));
            overlayHelper.removeFade();

            final Animation slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_down);

            slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    popupAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The cleanup undoes showPopup: white card background, original header margin,
                    // hidden OK button, empty title and no content views, so the next popup starts
                    // from the same state.
                    popupOpen = false;
                    popupAnimating = false;

                    popupLayout.setVisibility(View.GONE);

                    //Restore the white background
                    devTools.Utils.setBackground(popupLayout.findViewById(R.id.roundedLayout),
                            ContextCompat.getDrawable(BizBaseActivity.this, R.drawable.rounded_white_card));

                    LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) ((RelativeLayout) popupLayout.findViewById(R.id.popupHeader)).getLayoutParams();
                    mLayoutParams.setMargins(buttonParams.leftMargin, savedTopMargin, buttonParams.rightMargin, buttonParams.bottomMargin);
                    popupLayout.findViewById(R.id.popupHeader).setLayoutParams(mLayoutParams);

                    popupLayout.findViewById(R.id.btnOkPopUp).setVisibility(View.GONE);
                    ((TextView) popupLayout.findViewById(R.id.popupLabel)).setText("");
                    ((LinearLayout) popupLayout.findViewById(R.id.popupData)).removeAllViews();

                    //Return popup to idle after de-activation
                    if (!popupIdle) {
                        popupIdle = true;
                    }
                }
            });

            popupLayout.startAnimation(slideOutAnim);
        }
    }

    private boolean popupAnimating = false;
    /**
     * 1 is phone entry, 2 is code entry and 3 is the done page; onVerifyClick and the resend link
     * act by this value.
     */
    int credentialsStage = 1;
    String phoneNumber = "";
    String customerName = "";
    public boolean verifyInProgress = false;
    public boolean alreadyMemberFlow = false;
    private String pendingPhone = "";
    private String pendingName = "";

    /**
     * The positive button's listener is attached after show() because AlertDialog creates its
     * buttons only when shown; the negative button just dismisses.
     */
    public void promptSignup() {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton(getResources().getString(R.string.menu_label_109), null)
                .setNegativeButton(getResources().getString(R.string.menu_label_60), null)
                .create();

        dialog.setMessage(getResources().getString(R.string.required_signup));
        dialog.show();

        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startCredentials(false);
                dialog.dismiss();
            }
        });
    }

    /**
     * The argument is passed on as newCustomerFlow, so true shows the phone-only form, with no
     * name field and the already-a-member text.
     */
    public void startCredentials(boolean fromSettings) {

        startCredentialsFlow(fromSettings, false);
    }

    public void startCredentialsFlow(boolean newCustomerFlow, boolean isVerifyOnly) {

        showCredentialsScreen(newCustomerFlow, isVerifyOnly, false);
    }

    /**
     * rootLayout is container_main, which the credentials view is added to and removed from;
     * credentialsView is inflated fresh on each showCredentialsScreen call.
     */
    RelativeLayout rootLayout;
    View credentialsView;
    /**
     * Set by the new-visitor link; verifyCode receives it, or fromWelcome, as its last argument.
     */
    public boolean isNewVisitor = false;

    /**
     * Builds a new credentials view, themes it and slides it into container_main. With
     * newCustomerFlow true the name field is hidden and only a phone is asked; with false name and
     * phone are asked and verify stays disabled until the terms box is checked. isVerifyOnly also
     * hides the new-customer option. Values saved before the privacy policy page are restored
     * here.
     */
    public void showCredentialsScreen(boolean newCustomerFlow, boolean isVerifyOnly, boolean fromWelcome) {

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.isNewCustomerFlow = newCustomerFlow;
        this.isVerifyOnly = isVerifyOnly;
        credentialsStage = 1;
        rootLayout = (RelativeLayout) findViewById(R.id.container_main);

        RelativeLayout welcomeScreen = (RelativeLayout) findViewById(R.id.welcomeBobileX);

        //Load theme colors from partial data if the theme is missing
        if (!devTools.Utils.getPref("biz_partial_data").isEmpty() && AppData.Session.ThemeConfig.getBackgroundColor().isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(devTools.Utils.getPref("biz_partial_data"));
                //Biz theme
                AppData.Session.ThemeConfig.setColor1(jsonObj.getString("biz_theme_color1"));
                AppData.Session.ThemeConfig.setColor2(jsonObj.getString("biz_theme_color2"));
                AppData.Session.ThemeConfig.setColor3(jsonObj.getString("biz_theme_color3"));
                AppData.Session.ThemeConfig.setColor4(jsonObj.getString("biz_theme_color4"));
                AppData.Session.ThemeConfig.setColor5(jsonObj.getString("biz_theme_color5"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (rootLayout != null) {

            credentialsView = getLayoutInflater().inflate(R.layout.credentials, rootLayout, false);

            credentialsShowing = true;
            TextView viewPrivacyPolicy = (TextView) credentialsView.findViewById(R.id.privacyPolicyBtn);

            viewPrivacyPolicy.setPaintFlags(viewPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            final CheckBox checkBox = (CheckBox) credentialsView.findViewById(R.id.agreeCheckBox);

            final TextView textDetails = (TextView) credentialsView.findViewById(R.id.textDetailsEvents);

            if (newCustomerFlow) {

                if (this.isVerifyOnly) {
                    textDetails.setText(getResources().getString(R.string.verify_phone_number));
                    //Hide new customer option for verify requests
                    credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.GONE);

                } else {
                    textDetails.setText(getResources().getString(R.string.already_a_member));
                }

                //Hide name field for returning customers
                credentialsView.findViewById(R.id.fullNameTitle).setVisibility(View.GONE);
                credentialsView.findViewById(R.id.fullName).setVisibility(View.GONE);

                TextView textLabel = ((TextView) credentialsView.findViewById(R.id.texTypePhoneLabel));
                textLabel.setText(getResources().getString(R.string.type_your_phone));
            } else {

                textDetails.setText(getResources().getString(R.string.menu_label_109));
                credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.GONE);
            }

            TextView textLabel4 = ((TextView) credentialsView.findViewById(R.id.textSentLabel));
            textLabel4.setText(getResources().getString(R.string.menu_label_413));

            final TextView fullName = ((TextView) credentialsView.findViewById(R.id.fullName));
            fullName.getBackground().setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getMainColor()), PorterDuff.Mode.SRC_IN);
            fullName.setPadding(0, 0, 0, 30);

            final TextView sentToPhone = ((TextView) credentialsView.findViewById(R.id.textSentToPhone));
            final EditText validationCode = ((EditText) credentialsView.findViewById(R.id.validationCode));
            validationCode.getBackground().setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getMainColor()), PorterDuff.Mode.SRC_IN);
            validationCode.setHintTextColor(devTools.Utils.colorWithAlpha("#000000", "33"));

            final PhoneEditText phoneEdit = (PhoneEditText) credentialsView.findViewById(R.id.phone_edit_text);

            // PhoneEditText's first child is the country Spinner and the second the number
            // EditText; restyling relies on this order.
            final Spinner sItem = (Spinner) phoneEdit.getChildAt(0);
            final EditText phoneText = (EditText) phoneEdit.getChildAt(1);
            phoneEdit.setPadding(0, 0, 0, 0);

            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {

                // The default country comes from the network's ISO country code; without a
                // TelephonyManager the widget's own default stays.
                String countryCode = tm.getNetworkCountryIso();
                phoneEdit.setDefaultCountry(countryCode);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            phoneText.setLayoutParams(params);
            phoneText.getBackground().setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getMainColor()), PorterDuff.Mode.SRC_IN);
            phoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            phoneText.setHint(R.string.phone_number);
            phoneText.setHintTextColor(devTools.Utils.colorWithAlpha("#000000", "33"));

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(devTools.Utils.dpToPx(82), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            sItem.setLayoutParams(params2);

            TextView notNowBtn = (TextView) credentialsView.findViewById(R.id.btn_not_now);
            notNowBtn.setText(getResources().getString(R.string.menu_label_409));
            notNowBtn.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getMainColor()));

            final GradientDrawable drawable = (GradientDrawable) notNowBtn.getBackground();
            drawable.setColor(Color.parseColor(AppData.Session.ThemeConfig.getSecondaryColor()));

            // "Not now" slides the screen away, clears the verification flags and tells fragments
            // with FROM_SIGNUP and a null phone that sign-up ended.
            notNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    devTools.Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), phoneText.getWindowToken());

                    Slide slide = new Slide(Gravity.BOTTOM);
                    TransitionManager.beginDelayedTransition(rootLayout, slide);
                    rootLayout.removeView(credentialsView);

                    alreadyMemberFlow = false;
                    verifyInProgress = false;
                    credentialsShowing = false;

                    notifyFragments(FROM_SIGNUP, null);
                }
            });

            TextView verifyButton = (TextView) credentialsView.findViewById(R.id.verifyButton);
            verifyButton.setTextColor(Color.parseColor(devTools.Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor())));
            verifyButton.setText(getResources().getString(R.string.menu_label_410));

            //Restore values entered before opening the privacy policy
            if (!pendingPhone.equals("") && pendingPhone != null) {
                phoneText.setText(pendingPhone);
                pendingPhone = "";
            }
            if (!pendingName.equals("") && pendingName != null) {
                fullName.setText(pendingName);
                pendingName = "";
            }

            //Show privacy policy
            viewPrivacyPolicy.setOnClickListener(v -> closeForPrivacyPolicy(phoneText, fullName, v));

            // Kept in a field so the terms checkbox can attach and detach it and the SMS autofill
            // can trigger it as if tapped.
            verifyClickListener = clickedView -> onVerifyClick(newCustomerFlow, fullName, phoneText, sentToPhone, sItem, validationCode, fromWelcome, clickedView);

            final GradientDrawable drawable2 = (GradientDrawable) verifyButton.getBackground();

            // Returning customers (newCustomerFlow without verify-only) get the box pre-checked
            // and the terms hidden, so verify works at once.
            if (this.isNewCustomerFlow && !isVerifyOnly) {

                checkBox.setChecked(true);

                verifyButton.setOnClickListener(verifyClickListener);
                credentialsView.findViewById(R.id.privacyWrapper).setVisibility(View.GONE);
                drawable2.setColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));

            } else if (!checkBox.isChecked()) {

                //Disabled until terms are accepted
                drawable2.setColor(devTools.Utils.getFadedColor(AppData.Session.ThemeConfig.getAccentColor()));

            } else {

                drawable2.setColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
                verifyButton.setOnClickListener(verifyClickListener);
            }

            //Update button color and click listener to reflect agreed terms
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        drawable2.setColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
                        verifyButton.setOnClickListener(verifyClickListener);
                    } else {
                        drawable2.setColor(devTools.Utils.getFadedColor(AppData.Session.ThemeConfig.getAccentColor()));
                        verifyButton.setOnClickListener(null);
                    }
                }
            });

            TextView textNewVisitorLabel = (TextView) credentialsView.findViewById(R.id.texNewVisitorLabel);
            textNewVisitorLabel.setText(getResources().getString(R.string.menu_label_411));
            textNewVisitorLabel.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

            //new visitor
            TextView newVisitor = (TextView) credentialsView.findViewById(R.id.texNewVisitor);
            newVisitor.setText(getResources().getString(R.string.menu_label_412));
            newVisitor.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getMainColor()));

            // Switches an open returning-customer form to the sign-up form: the name field and
            // terms appear and the new-customer option hides, and isNewVisitor is set.
            newVisitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //switch to the sign up flow
                    isNewVisitor = true;

                    isNewCustomerFlow = false;
                    textDetails.setText(getResources().getString(R.string.menu_label_109));

                    credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.GONE);
                    credentialsView.findViewById(R.id.fullNameTitle).setVisibility(View.VISIBLE);
                    credentialsView.findViewById(R.id.fullName).setVisibility(View.VISIBLE);
                    //Show terms for new visitors
                    credentialsView.findViewById(R.id.privacyWrapper).setVisibility(View.VISIBLE);

                    TextView textLabel = ((TextView) credentialsView.findViewById(R.id.texTypePhoneLabel));
                    textLabel.setText(getResources().getString(R.string.number_use_info));
                }
            });

            TextView textResend = (TextView) credentialsView.findViewById(R.id.texResend);
            textResend.setText(getResources().getString(R.string.menu_label_415));
            textResend.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getMainColor()));

            final RelativeLayout prizeLayout = welcomeScreen;

            // The resend link is a back link in stage 2, returning to phone entry, and in stage 3
            // a continue link, whose text finishVerification sets.
            textResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Back to the phone number stage
                    if (credentialsStage == 2) {

                        credentialsStage = 1;

                        credentialsView.findViewById(R.id.textDetailsEvents).setVisibility(View.VISIBLE);

                        if (isNewCustomerFlow) {
                            credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.VISIBLE);
                        }

                        credentialsView.findViewById(R.id.stageTwoWrapper).setVisibility(View.GONE);
                        credentialsView.findViewById(R.id.texResend).setVisibility(View.GONE);
                        credentialsView.findViewById(R.id.validationCode).setVisibility(View.GONE);

                        credentialsView.findViewById(R.id.fullName).setVisibility(View.VISIBLE);
                        credentialsView.findViewById(R.id.fullNameTitle).setVisibility(View.VISIBLE);

                        credentialsView.findViewById(R.id.phone_edit_textTitle).setVisibility(View.VISIBLE);
                        ((TextView) credentialsView.findViewById(R.id.texTypePhoneLabel)).setText(getResources().getString(R.string.customer_enter_phone_label));
                        credentialsView.findViewById(R.id.phone_edit_text).setVisibility(View.VISIBLE);

                        credentialsView.findViewById(R.id.privacyWrapper).setVisibility(View.VISIBLE);

                    }

                    if (credentialsStage == 3) {

                        //Close credentials screen
                        rootLayout.removeView(credentialsView);
                        credentialsShowing = false;

                        // When the welcome screen is still visible it slides off to the left over
                        // 500ms, then the same action as the welcome "not now" tap runs, opening
                        // the home screen; otherwise fragments are told that sign-up finished.
                        if (prizeLayout != null && (prizeLayout.getVisibility() == View.VISIBLE)) {

                            prizeLayout.animate().translationX(-prizeLayout.getWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    BizBaseActivity.this.onClick(findViewById(R.id.welcomeNoText2));
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                        } else {
                            notifyFragments(FROM_SIGNUP, null);
                        }
                    }
                }
            });

            Slide slide = new Slide(Gravity.BOTTOM);
            TransitionManager.beginDelayedTransition(rootLayout, slide);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) credentialsView.getLayoutParams();
            // The credentials view is centered in container_main and enters with a slide from the
            // bottom.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            credentialsView.setLayoutParams(layoutParams);
            rootLayout.addView(credentialsView);
        }
    }

    /**
     * Saves the typed phone and name into the pending fields, slides the credentials view away and
     * opens the privacy policy only when that transition ends. credentialsShowing stays true, so
     * openPrivacyPolicy marks the page as coming from the credentials screen and
     * closePrivacyPolicy(true) can reopen it.
     */
    private void closeForPrivacyPolicy(EditText phoneText, TextView fullName, View clickedView) {

        //Keep entered values for when the credentials screen is shown again
        pendingPhone = phoneText.getText().toString().trim();
        pendingName = fullName.getText().toString().trim();
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionEnd(Transition transition) {
                openPrivacyPolicy(clickedView);
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });

        TransitionManager.beginDelayedTransition(rootLayout, transition);
        rootLayout.removeView(credentialsView);
    }

    /**
     * Verify tap for either stage, doing nothing but a toast when offline. Stage 1 checks the name
     * (not needed for newCustomerFlow) and the phone, then sends a code with a reply in onResult
     * 600. Stage 2 submits the typed code on a worker thread with a reply in onResult 601. Only
     * showValidationStage moves the stage from 1 to 2, after a reply, so one tap never runs both
     * branches.
     */
    private void onVerifyClick(boolean newCustomerFlow, TextView fullName, EditText phoneText, TextView sentToPhone, Spinner sItem, EditText validationCode, boolean fromWelcome, View clickedView) {

        if (devTools.Utils.isOnline(this)) {

            if (credentialsStage == 1) {

                if (!newCustomerFlow && fullName.getText().toString().trim().isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.menu_label_22), Toast.LENGTH_LONG).show();
                    return;
                }

                phoneNumber = phoneText.getText().toString().trim();
                customerName = fullName.getText().toString().trim();

                // The typed number is kept in the tempPhoneNumber pref even before it is
                // validated.
                devTools.Utils.putPref("tempPhoneNumber", phoneNumber, this);

                sentToPhone.setText(phoneNumber);

                //Check the phone number against validator. If valid, continue
                if (!phoneNumber.isEmpty() && Patterns.PHONE.matcher(phoneText.getText()).matches()) {

                    credentialsView.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            devTools.Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), phoneText.getWindowToken());
                            // newCustomerSend is 1 only in the returning-customer flow without
                            // verify-only, and 0 for sign-ups and verify requests.
                            final int newCustomerSend = isNewCustomerFlow && !isVerifyOnly ? 1 : 0;
                            credentialsView.findViewById(R.id.privacyWrapper).setVisibility(View.GONE);

                            ConnectionHelper ch = new ConnectionHelper(BizBaseActivity.this);
                            // The SMS listener starts before the code is requested, so the reply
                            // SMS can fill the field automatically.
                            startSmsRetriever();
                            ch.sendVerificationCode(AppData.Session.currentBiz.getBizId(), fullName.getText().toString().trim(), phoneNumber,
                                    ((Country) sItem.getItemAtPosition(sItem.getSelectedItemPosition())).getCode(), newCustomerSend);

                            showProgress("");
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } else {
                    Toast.makeText(this, getResources().getString(R.string.menu_label_254), Toast.LENGTH_LONG).show();
                }
            }

            if (credentialsStage == 2) {

                credentialsView.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        new Thread(() -> submitValidation(validationCode, fromWelcome)).start();
                        devTools.Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), phoneText.getWindowToken());
                        showProgress("");
                    }

                    private void submitValidation(EditText validationCode, boolean fromWelcome) {

                        String tempPassword = validationCode.getText().toString();
                        // The last argument is true for a sign-up started from the welcome screen
                        // or via the new-visitor link.
                        new ConnectionHelper(BizBaseActivity.this).verifyCode(AppData.Session.currentBiz.getBizId(), tempPassword, fromWelcome || isNewVisitor);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }

        } else {

            devTools.Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Called when the code was sent (onResult 600 with "1"): hides the phone and name inputs,
     * shows an empty six-character code field and fades the view back in. At the end it focuses
     * the field, forces the keyboard open and dismisses the progress shown in stage 1.
     */
    public void showValidationStage() {

        credentialsStage = 2;

        credentialsView.findViewById(R.id.textDetailsEvents).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.GONE);

        credentialsView.findViewById(R.id.phone_edit_text).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.fullNameTitle).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.phone_edit_textTitle).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.fullName).setVisibility(View.GONE);

        credentialsView.findViewById(R.id.stageTwoWrapper).setVisibility(View.VISIBLE);

        credentialsView.findViewById(R.id.texResend).setVisibility(View.VISIBLE);
        ((TextView) credentialsView.findViewById(R.id.texTypePhoneLabel)).setText(getResources().getString(R.string.menu_label_414));
        final EditText validationCodeView = (EditText) credentialsView.findViewById(R.id.validationCode);
        validationCodeView.setVisibility(View.VISIBLE);

        validationCodeView.setText("");
        validationCodeView.setHint("######");

        credentialsView.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                //focus on the edit field
                validationCodeView.setFocusableInTouchMode(true);
                validationCodeView.requestFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }

                dismissProgress();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private View.OnClickListener verifyClickListener;

    /**
     * Only a reply with code "1" counts as verified: the phone from the reply replaces the typed
     * one, the server customer id and customer data are stored and bizSession is rebuilt. Any
     * other code or unparsable JSON sets responseCode to "0"; both paths then call
     * finishVerification.
     */
    private void handleVerifyResponse(String resultMsg) {

        responseCode = "0";

        try {

            JSONObject jObject = new JSONObject(resultMsg);
            responseCode = jObject.getString("code");

            if (responseCode.equals("1")) {

                //validation passed
                phoneNumber = jObject.getString("phone");
                devTools.Utils.putPref("customer_server_id", jObject.getString("customer_server_id"));

                //Set sender details
                bizSession = new AppData(AppData.Session.currentBiz.getBizId(), this);
                ConnectionHelper.saveCustomerData(jObject.getJSONObject("cust_data"));

                finishVerification();

            } else {
                responseCode = "0";
                finishVerification();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            responseCode = "0";
            finishVerification();
        }
    }

    String responseCode = "";

    /**
     * On "0" the view fades back in with an error toast and the user can retry stage 2. Otherwise
     * the verified phone is saved to prefs and the customer table, the name too when one was
     * typed. A sign-up then shows the done page (stage 3); a verify-only request closes the screen
     * and hands the phone to fragments.
     */
    public void finishVerification() {

        if (responseCode.equals("0")) {

            //Validation failed
            credentialsView.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    Toast.makeText(getBaseContext(), getResources().getString(R.string.menu_label_420), Toast.LENGTH_LONG).show();
                    dismissProgress();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        } else {

            // showCredentials is set back to "1" and validPhoneNumber is stored; syncPushData
            // sends that number with its requests.
            devTools.Utils.putPref("showCredentials", "1", this);
            devTools.Utils.putPref("validPhoneNumber", phoneNumber, this);

            if (tableName == null) {
                tableName = AnimationConfig.customerTable;
            }

            //Record the validated phone number
            ConnectionHelper.updateCustomer(AppData.Session.currentBiz.getBizId(), tableName, String.format("cust_phone1='%s'", devTools.Utils.escapeQuotes(phoneNumber)));

            if (!customerName.isEmpty()) {
                ConnectionHelper.updateCustomer(AppData.Session.currentBiz.getBizId(), tableName, String.format("cust_first_name='%s'", devTools.Utils.escapeQuotes(customerName)));
            }

            if (!isVerifyOnly) {

                String name = ConnectionHelper.getCustomerName(AppData.Session.currentBiz.getBizId(), AnimationConfig.customerTable);

                credentialsStage = 3;
                ((TextView) credentialsView.findViewById(R.id.texResend)).setText(getResources().getString(R.string.menu_label_175));
                credentialsView.findViewById(R.id.mainWrapper).setVisibility(View.GONE);
                credentialsView.findViewById(R.id.doneWrapper).setVisibility(View.VISIBLE);

                // The greeting takes menu_label_318 with its "!" replaced by ", ", or
                // menu_label_416 in the returning-customer flow, followed by the stored customer
                // name.
                String welcomeMsg1 = getResources().getString(R.string.menu_label_318).replace("!", ", ");

                if (isNewCustomerFlow) {
                    welcomeMsg1 = getResources().getString(R.string.menu_label_416);
                }

                ((TextView) credentialsView.findViewById(R.id.textDoneName)).setText(String.format("%s %s!", welcomeMsg1, name));
                ((TextView) credentialsView.findViewById(R.id.textDoneDetails)).setText(getResources().getString(R.string.menu_label_417));

                credentialsView.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        alreadyMemberFlow = false;
                        verifyInProgress = false;

                        dismissProgress();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            } else {

                //Remove credentials screen and notify fragments
                rootLayout.removeView(credentialsView);
                credentialsShowing = false;
                notifyFragments(FROM_SIGNUP, phoneNumber);

                // Alpha and animation listener are reset so the stored view is left fully visible,
                // with no listener from this fade.
                credentialsView.setAlpha(1);
                credentialsView.animate().setListener(null);

                dismissProgress();
            }
        }
    }

    /**
     * Event code fragments receive through onActivityEvent when the credentials screen closes,
     * whether skipped or verified.
     */
    private static final int FROM_SIGNUP = 83;

    /**
     * Sends the event to each attached fragment implementing ActivityEventListener; fragments that
     * do not implement it are skipped.
     */
    private void notifyFragments(final int where, final Object obj) {

        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ActivityEventListener) {

                    ActivityEventListener listener = (ActivityEventListener) fragment;
                    listener.onActivityEvent(where, obj);
                }
            }
        }
    }


    /**
     * Handles the welcome screen buttons; any click here also clears the openWelcome pref, so the
     * welcome screen does not open again on launch.
     */
    @Override
    public void onClick(View v) {

        devTools.Utils.putPref("openWelcome", "0");

        switch (v.getId()) {

            case R.id.btn_ok_register:

                verifyInProgress = true;
                // Registration from the welcome screen shows the name-and-phone form, with
                // fromWelcome true for the verify request.
                showCredentialsScreen(false, false, true);

                break;

            case R.id.welcomeAlreadyMember:

                alreadyMemberFlow = true;
                startCredentials(true);

                break;

            case R.id.welcomeNoText2:

                welcomeDismissed = false;

                // The extras are reloaded from the intent and modID set to "-1", so the home
                // screen opens without a back-stack entry leading back to the welcome screen.
                loadIntentExtras(layoutType);
                extras.putString("modID", "-1");

                //Return back to home screen
                openScreenWithAnim(extras, R.anim.slide_in_right, R.anim.slide_out_left);

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // Location (code 1): only the first result, fine location, is checked; from API 26 the
            // service starts as a foreground service. If tracking was turned off meanwhile, the
            // service is stopped instead.
            case 1: {

                if (AppData.Session.isLocationTracking()) {

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        if (Build.VERSION.SDK_INT < 26) {
                            startService(new Intent(this, LocationService.class));
                        } else {
                            startForegroundService(new Intent(this, LocationService.class));
                        }
                    }

                } else {

                    try {
                        stopService(new Intent(this, LocationService.class));
                    } catch (Exception e) {
                        //Service not running
                    }
                }

                break;
            }
            // Storage (code 503) was asked for by the update prompt; the download starts only when
            // every result is granted.
            case 503: {

                if (allPermissionsGranted(grantResults)) {
                    downloadApkUpdate();
                }

                break;
            }
        }
    }

    @Override
    public void onResult(int from, Object result) {

        // Code 17 carries orders JSON: an empty string or "0" is ignored. Otherwise the orders are
        // saved and the first order for externalId opens in the Order_info screen (modID 31) as a
        // payment request; any failure, an empty order list included, is printed and nothing
        // opens.
        if (from == 17) {

            String json = (String) result;
            Order newItem;

            if (!devTools.Utils.isEmpty(json) && !json.equals("0")) {

                try {
                    JSONArray jArr = new JSONArray(json);
                    CartHelper.saveOrders(jArr, false);

                    newItem = CartHelper.getOrders(externalId).get(0);

                    Bundle extras = new Bundle();
                    extras.putString("Label", "");
                    extras.putString("Layout", "order");
                    extras.putString("ms_view_type", "Order_info");
                    extras.putString("modID", "31");
                    extras.putString("biz_id", bizId);
                    extras.putString("biz_num_mod", bizNumMod);
                    extras.putString("biz_mod_mod_name", newItem.getTitle());

                    extras.putSerializable("order_data", newItem);
                    extras.putString("payment_status", newItem.getPaymentStatus());
                    extras.putString("payment_request", "1");

                    openScreenAnimated(extras, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // Code 600 answers the send-code request: "1" moves to the code stage, anything else shows
        // an error and fades the phone form back in for another try.
        if (from == 600) {

            if (result.toString().equals("1")) {

                showValidationStage();

            } else {

                devTools.Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                        getString(R.string.menu_label_441), "error", false);

                dismissProgress();
                credentialsView.animate().alpha(1f).setDuration(500).setListener(null);
            }
        }

        if (from == 601) {
            handleVerifyResponse((String) result);
        }
    }

    /**
     * Routes a received push by its "type": scratch, point, scratch_empty, membership and
     * points_from_friend each show a prize view, and unknown types do nothing. UI work is posted
     * with runOnUiThread, and image cards download their picture on a worker thread first.
     */
    @Override
    public void onPushReceived(JSONObject jObject) {

        try {

            String notificationType = jObject.getString("type");
            final JSONObject cachedObj = jObject;

            //## Show scratch and win
            if (notificationType.equals("scratch")) {

                JSONObject data = jObject.getJSONObject("data");
                final ScratchCard card = PrizeHelper.parseCard(data.getJSONObject("card"));

                // A "color" card needs no image and is shown at once; other cards download their
                // image, scaled to 654 by 490, into bizImages/temp before showing.
                if (card.getType().equals("color")) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            PrizeHelper.showCard((RelativeLayout) findViewById(R.id.prizeBobileX), card);
                        }
                    });

                } else {

                    devTools.ImageLoader imgLoader = new devTools.ImageLoader(this);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Bitmap imgBmp = imgLoader.downloadBitmap(card.getImageUrl(), "bizImages/temp", 654, 490);
                            card.setImage(imgBmp);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    PrizeHelper.showCard((RelativeLayout) findViewById(R.id.prizeBobileX), card);
                                }
                            });
                        }
                    }).start();
                }
            }

            //## Show points display
            if (notificationType.equals("point")) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String text = "";
                        int points = 0;

                        try {
                            // "data" is read as a string and parsed again, so it may arrive either
                            // as nested JSON or as JSON text; a missing field leaves 0 points and
                            // empty text.
                            JSONObject data = new JSONObject(cachedObj.getString("data"));
                            points = data.getInt("amount");
                            text = data.getString("text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PrizeHelper.showPoints((RelativeLayout) findViewById(R.id.prizeBobileX), points, false, text);
                    }
                });
            }

            //## Show empty scratch display
            if (notificationType.equals("scratch_empty")) {

                runOnUiThread(() -> showScratchEmpty(cachedObj));
            }

            //## Show membership display
            if (notificationType.equals("membership")) {

                runOnUiThread(() -> showMembershipPrize(cachedObj));
            }

            //## Show points from friend display
            if (notificationType.equals("points_from_friend")) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        int points;

                        try {
                            points = new JSONObject(cachedObj.getString("data")).getInt("amount");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            points = 0;
                        }

                        PrizeHelper.showPoints((RelativeLayout) findViewById(R.id.prizeBobileX), points, false, getString(R.string.points_from_friend_text));
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the points from the push's data.amount with the fixed scratch-empty text, using 0
     * points if the data cannot be read.
     */
    private void showScratchEmpty(JSONObject jObject) {

        int points;

        try {
            points = new JSONObject(jObject.getString("data")).getInt("amount");
        } catch (JSONException e) {
            e.printStackTrace();
            points = 0;
        }

        PrizeHelper.showPoints((RelativeLayout) findViewById(R.id.prizeBobileX), points, false, getString(R.string.scratch_empty_text));
    }

    /**
     * Shows the membership prize with the push's data.text, or empty text if the data cannot be
     * read.
     */
    private void showMembershipPrize(JSONObject jObject) {

        String text;

        try {
            text = new JSONObject(jObject.getString("data")).getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
            text = "";
        }

        PrizeHelper.show((RelativeLayout) findViewById(R.id.prizeBobileX), "", text);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Listeners are removed while paused so pushes and messages do not reach a hidden
        // activity; onResume registers them again.
        devTools.EventNotifier.reset();
        MyFirebaseMessagingService.unregister();
    }

    @Override
    protected void onResume() {

        super.onResume();

        registerMessaging();

        // Resetting before registering leaves this activity as the notifier's listener.
        devTools.EventNotifier.reset();
        devTools.EventNotifier.register(this);
    }

    public void registerMessaging() {

        //Turn on message notifications
        MyFirebaseMessagingService.register(this);
    }

    /**
     * Shows a blocking, non-cancelable progress dialog, reusing one already on screen. An empty
     * message turns it into a bare spinner on a transparent window, and exceptions, for example
     * from a finishing activity, are printed and ignored.
     */
    public void showProgress(String message) {

        try {

            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, "", message, true, false);
            }

            if (message.isEmpty() && getWindow() != null) {

                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.setContentView(R.layout.progress_bar);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden; errors from dismissing are
     * logged.
     */
    public void dismissProgress() {

        try {

            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } catch (final Exception e) {

            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
    }

    /**
     * True when no result is PERMISSION_DENIED, so an empty results array also returns true.
     */
    public boolean allPermissionsGranted(int[] results) {
        for (int result : results) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the Play services SMS Retriever, which waits a limited time for a matching SMS; on
     * success a listener is set on SmsReceiver, and a failure is only logged.
     */
    public void startSmsRetriever() {

        final EditText validationCode = ((EditText) credentialsView.findViewById(R.id.validationCode));
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener((OnSuccessListener<Void>) v -> onSmsRetrieverReady(validationCode, v));

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("fail", "onFailure: ", e);
            }
        });
    }

    /**
     * When an SMS arrives the listener removes itself, so it fires once, then fills the code field
     * after 1.8 seconds.
     */
    private void onSmsRetrieverReady(EditText validationCode, Void v) {

        SmsReceiver.setListener(new SmsReceiver.Listener() {
            @Override
            public void onSmsReceived(String message) {

                SmsReceiver.removeListener();

                new Handler().postDelayed(() -> fillCode(message, validationCode), 1800);
            }

            private void fillCode(String message, EditText validationCode) {

                //The code is the six characters after the last ": "
                int start = message.lastIndexOf(": ");
                validationCode.setText(message.substring(start + 2, start + 8));

                final TextView buttonView = (TextView) credentialsView.findViewById(R.id.verifyButton);

                // Half a second after filling, the stored verify listener runs as if the button
                // were tapped, submitting stage 2.
                new Handler().postDelayed(() -> clickVerify(buttonView), 500);
            }

            private void clickVerify(TextView buttonView) {
                verifyClickListener.onClick(buttonView);
            }
        });
    }

    /**
     * Code 639 carries a scratch card: its image downloads on a worker thread and the card is
     * shown animated, with the progress dismissed after. The return skips the dismiss below while
     * the download runs, and a parse failure falls through to it.
     */
    @Override
    public void getJSON(int from, String json) {

        if (from == 639) {

            try {

                JSONObject jSon = new JSONObject(json);
                final ScratchCard card = PrizeHelper.parseCard(jSon.getJSONObject("data"));

                new Thread(() -> {
                    Bitmap imgBmp = imageLoader.downloadBitmap(card.getImageUrl(), "bizImages/temp", 654, 490);
                    card.setImage(imgBmp);

                    runOnUiThread(() -> {
                        PrizeHelper.showCardAnimated((RelativeLayout) findViewById(R.id.prizeBobileX), card, false);
                        dismissProgress();
                    });
                }).start();
                return;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            dismissProgress();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private TextView chatBadgeView;

    /**
     * A fragment hands in its chat badge view so showChatBadge can update it.
     */
    public void setChatBadgeView(final TextView badgeView) {
        this.chatBadgeView = badgeView;
    }

    private void showErrorToast(String message) {
        devTools.Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                message, "error", false);
    }

    /**
     * Messages 6 and 28 show their text as an error toast and 7 shows the chat badge; every
     * message, these included, also refreshes the unread badges. Each step is posted with
     * runOnUiThread.
     */
    @Override
    public void onMessage(int what, final String message) {

        switch (what) {

            case 6:
            case 28:

                runOnUiThread(() -> showErrorToast(message));

                break;

            case 7:

                runOnUiThread(() -> showChatBadge());

                break;
        }

        runOnUiThread(() -> refreshBadges());
    }

    private void showChatBadge() {

        // The text is the session's "chat" badge entry; nothing happens until a fragment has
        // registered its badge view.
        if (chatBadgeView != null) {
            chatBadgeView.setVisibility(View.VISIBLE);
            chatBadgeView.setText(AppData.Session.badges.get("chat"));
        }
    }

    private void refreshBadges() {
        updateNotificationBadges();
    }

    /**
     * Opens the privacy policy in the WebBrowser screen; fromCredentials is added while the
     * credentials screen is marked showing, so the page can return to it through
     * closePrivacyPolicy.
     */
    public void openPrivacyPolicy(View v) {

        Bundle bundle = new Bundle();

        if (credentialsShowing) {
            bundle.putBoolean("fromCredentials", true);
        }

        bundle.putBoolean("privacyPolicy", true);
        bundle.putString("biz_id", bizId);
        bundle.putString("biz_mod_mod_name", getString(R.string.privacy_policy));
        bundle.putString("ms_view_type", "WebBrowser");
        bundle.putString("row_id", "");
        bundle.putInt("instance_id", -1);
        bundle.putString("fromMenu", "1");
        bundle.putString("md_parent", "");
        // An empty modID keeps openScreenFull off its menu branch, which needs "0".
        bundle.putString("modID", "");

        openScreenWithAnim(bundle, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private View offlineView;

    //The pop-up for writing a review, closed by its close button
    public void showRatingPopup(String title) {
        showPopup(title);
        // showPopup hides the close button, so it is made visible again here and bound to
        // hidePopup.
        View close = popupLayout.findViewById(R.id.btnClosePopUp);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(v -> hidePopup());
    }

    //Back from the privacy policy page, to the credentials screen when it was opened from there
    public void closePrivacyPolicy(boolean toCredentials) {

        // Pops the privacy page off the back stack before the credentials screen is rebuilt over
        // the screen underneath.
        getSupportFragmentManager().popBackStack();

        if (toCredentials) {
            // Reopens with the saved flags; showCredentialsScreen restores the pending phone and
            // name.
            showCredentialsScreen(isNewCustomerFlow, isVerifyOnly, false);
        }
    }

    //The offline message over the screens, with its reload button (btn_reload_Click)
    public void showNoConnection(boolean show) {

        RelativeLayout container = (RelativeLayout) findViewById(R.id.container_main);

        // Only one offline view exists at a time: showing while one is up, or hiding when none is,
        // does nothing.
        if (show && offlineView == null && container != null) {

            dismissProgress();

            offlineView = getLayoutInflater().inflate(R.layout.offline, container, false);
            offlineView.setBackgroundColor(Color.WHITE);
            // Clickable so taps do not reach the screen underneath; the progress is dismissed
            // first so it does not cover the reload button.
            offlineView.setClickable(true);
            ((TextView) offlineView.findViewById(R.id.offline_message)).setText(getResources().getString(R.string.no_internet));
            ((TextView) offlineView.findViewById(R.id.offline_reload)).setText(getResources().getString(R.string.menu_label_129));
            container.addView(offlineView);

        } else if (!show && offlineView != null) {

            ((ViewGroup) offlineView.getParent()).removeView(offlineView);
            offlineView = null;
        }
    }

    public void btn_reload_Click(View v) {
        reloadScreen(false);
    }

    //The screen shown is built again, with the same arguments
    public void reloadScreen(boolean animated) {

        showNoConnection(false);

        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        if (screen != null) {
            getSupportFragmentManager().beginTransaction().detach(screen).attach(screen).commit();
        }
    }

    //The menu and the back button take taps only when enabled
    public void setNavEnabled(boolean enabled) {

        // Covers all four menu containers plus the back and list buttons; ids missing from the
        // current layout are skipped.
        for (int id : new int[]{R.id.menuLayout, R.id.menuLayout2, R.id.menuLayout3, R.id.menuLayout4, R.id.imgButtonBack, R.id.imgButtonList}) {
            View view = findViewById(id);
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }
}
