/*
 * Abstract base activity for the admin screens. It bundles toolbar and header styling, a progress
 * dialog, a slide-up popup that can sit over a blurred copy of the screen, a tour overlay, an
 * image pick, permission and crop flow, a PDF file pick, logout, and launching a layout screen
 * from a server reply. onCreate builds the popup that every popup method relies on. showPopup and
 * closePopup pass the header margin through savedTopMargin. The image URI is carried from
 * onActivityResult into onRequestPermissionsResult. session, toolbar and the header views are
 * public fields that this class never assigns, so a subclass sets them before calling the methods
 * that use them.
 */
package com.lormeDex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.system.ErrnoException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.data.model.BusinessInfo;
import com.data.model.Session;
import com.global.GlobalData;
import com.global.PaptapApplication;
import com.selmedor.ConnectionHelper;
import com.selmedor.PdfHelper;
import com.selmedor.ApiUtils;
import com.paptap.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.ToolbarStyler;
import devTools.Utils;

/**
 * Routes clicks from the popup close icon, the tour close icon and the back arrow through onClick.
 * Routes JsonTask replies through getJSON, where the task id passed to JsonTask selects the
 * handling.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, JsonTask.JsonCallback {
    public Toolbar toolbar;
    /**
     * Toolbar menu items that hideMenuItems and showMenuItems toggle together; the subclass
     * assigns them once its menu exists.
     */
    public MenuItem menuPrimary, menuSecondary, menuNew,
            menuReseller, menuBilling, menuPlan,
            menuExtraOne, menuExtraTwo, menuExtraThree, menuExtraFour;
    public EditText searchInput;
    public BusinessInfo session;
    public ProgressDialog progressDialog;
    public TextView titleText, messageText;
    public ImageView navIcon, backgroundImage;
    public String title;
    public Typeface titleFont, lightFont, boldFont, semiboldFont, regularFont;
    public RelativeLayout popupLayout;
    public ViewGroup mainContent;

    // fragmentManager
    public FragmentManager fragmentManager;
    public android.support.v4.app.FragmentTransaction fragmentTransaction;
    /**
     * JsonTask task ids: getJSON shows a communication error for task 0, and logout tags its
     * request with task 1, which getJSON does not handle.
     */
    public static int requestError = 0;
    public static int requestLogout = 1;
    /**
     * requestLayout is the request code used when openLayoutActivity starts a layout screen, and
     * resultLoggedOut is the result code logout hands back to the caller.
     */
    static int requestLayout = 3,
            resultLoggedOut = 2,
            requestUpdate = 4,
            requestFive = 5,
            requestSix = 6;

    /**
     * Runtime-permission request code for the storage read in the image flow. It shares the value
     * 1 with requestLogout, but the two never meet because one is a permission request code and
     * the other a JsonTask id.
     */
    static int requestStoragePermission = 1,
            requestTwo = 2;
    static int resultThemeChanged = 14;
    public int pageIndex = 0;
    /**
     * Set to true when the popup's slide-up animation starts and back to false when the slide-down
     * animation ends.
     */
    boolean popupVisible = false;
    public SearchView searchView;
    /**
     * While true, onBackPressed closes the tour instead of leaving the screen.
     */
    boolean tourVisible = false;
    public ImageView photoPreview, thumbnail;
    /**
     * Crop aspect ratio and output size; startCrop uses both values as the ratio, the minimum
     * result size and the requested size.
     */
    public int cropWidth, cropHeight;
    /**
     * Holds the source URI string while cropping and the resulting path once an image comes back.
     */
    public String pickedImagePath = "";
    /**
     * imageUri is kept in a field so the permission callback can resume cropping the same image;
     * fileUri holds the last picked document.
     */
    public Uri imageUri, fileUri;
    public boolean fileSelected = false, imageFromCrop = false;
    /**
     * Filled by the file pick as {real path, extension, display name}, the order that showPdfFile
     * reads.
     */
    public String[] pdfInfo;
    public View filePanel;
    /**
     * Top margin of the popup header before a popup opened, restored by closePopup when the popup
     * slides away.
     */
    private int savedTopMargin = 0;
    /**
     * showBlurredPopup sets this to false so the next closePopup leaves the floating button
     * hidden, and closePopup then resets it to true.
     */
    public boolean restoreFab = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts two analytics SDKs with the application before any fonts or views are set up.
        super.onCreate(savedInstanceState);

        // startup Analytics
        com.pyze.android.Pyze.initialize(getApplication());
        com.uxcam.UXCam.startWithKey("YOUR_UXCAM_APP_KEY");

        try {
            // Each font loads in its own try block, so one missing asset leaves only that Typeface
            // null and the remaining fonts still load.
            titleFont = Typeface.createFromAsset(this.getAssets(), "fonts/avantgargotitctregular.ttf");
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }

        try {
            lightFont = Typeface.createFromAsset(this.getAssets(), "fonts/opensanslight.ttf");
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }

        try {
            boldFont = Typeface.createFromAsset(this.getAssets(), "fonts/opensansbold.ttf");
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }

        try {
            semiboldFont = Typeface.createFromAsset(this.getAssets(), "fonts/opensanssemibold.ttf");
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }

        try {
            regularFont = Typeface.createFromAsset(this.getAssets(), "fonts/opensansregular.ttf");
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }

        // the owner's app colour (radio and switch tints) unless the host set another
        if (Utils.getPref("appManagerColor", this).isEmpty()) {
            // The mask drops the alpha byte before formatting, so a colour of 0xFF1A2B3C is stored
            // as "#1A2B3C".
            Utils.putPref("appManagerColor", String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(this, R.color.adminBlueDark)), this);
        }

        // initiate variables
        mainContent = (ViewGroup) findViewById(R.id.main_content);
        // The popup is built only if main_content is already in the view hierarchy at this point;
        // otherwise mainContent and popupLayout stay null. Every show and close popup method
        // dereferences popupLayout, so they need this to have run.
        if (popupLayout == null && mainContent != null) {
            // Inflated against mainContent for its layout params but not attached by inflate; the
            // explicit addView below attaches it while it is still invisible.
            popupLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.admin_popup, mainContent, false);
            popupLayout.setVisibility(View.INVISIBLE);
            ImageView closeIcon = (ImageView) popupLayout.findViewById(R.id.btnClosePopUp);
            // The close icon routes to onClick, which calls hidePopup.
            closeIcon.setOnClickListener(this);
            Utils.tintImage(closeIcon, ContextCompat.getColor(this, R.color.adminFormBorder));
            mainContent.addView(popupLayout);
        }
    }

    /**
     * Tells the server about the logout only when online, but always wipes the stored admin
     * credentials and ids, clears the global data, returns resultLoggedOut and finishes. An
     * offline logout therefore still signs out locally.
     */
    public void logout() {
        if (Utils.isOnline(BaseActivity.this)) {
            String email = Utils.getPref("AdminEmail", BaseActivity.this);
            JsonTask jsonTask = new JsonTask(BaseActivity.this.requestLogout, this, this);
            // The email is URI-encoded so characters such as '+' or '@' survive as a single query
            // parameter.
            String url = String.format("%s/api/app_admin.php?action=logout&username=%s", Utils.getPref("paptapUrl", BaseActivity.this), Uri.encode(email));
            // The reply arrives in getJSON under task 1, which getJSON ignores, so the outcome of
            // the server call has no effect.
            jsonTask.execute(new String[]{url, null});
        }

        Utils.putPref("AdminPassword", "", this);
        Utils.putPref("AdminID", "", this);
        Utils.putPref("AdminEmail", "", this);
        Utils.putPref("AdminLoginType", "", this);
        Utils.putPref("AdminName", "", this);
        Utils.putPref("ResellerID", "", this);
        Utils.putPref("ClientID", "", this);
        Utils.putPref("ResellerBiled", "", this);
        Utils.putPref("DisplayDomain", "", this);
        GlobalData.instance.clear();
        setResult(BaseActivity.this.resultLoggedOut, null);
        finish();
    }


    public void openAppManager() {
        // Builds the event from session.getBizId(), so session must already be set before this is
        // called.
        ConnectionHelper.send(String.valueOf(session.getBizId()), "App Manager", "");
        try {
            // The session state is reset and the shortcut flag cleared before Session.open, so the
            // manager opens fresh rather than in a resumed state.
            Session.State.instance.setValue("");
            Session.State.setActive(false);
            Utils.putPref("fromShortcut", "0", this);
            Session.open(this, session.getBizId());
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null to Log.w.
            Log.w("error", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Reuses a dialog that is already showing and only changes its content; it creates a new
     * indeterminate, non-cancelable dialog otherwise. An empty message switches the dialog to a
     * transparent window holding only the progress_bar layout, showing a bare spinner.
     */
    public void showProgressDialog(String msg) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, "", msg, true, false);
            }

            if (msg.equals("") && progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setContentView(R.layout.progress_bar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // The null check keeps a null exception message from being passed to Log.e.
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
    }

    /**
     * Pops the top fragment if the back stack has any entries and closes the activity when it is
     * empty. Any exception from the pop is swallowed, leaving the screen as it was.
     */
    public void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            try {
                fm.popBackStack();
            } catch (Exception ex) {

            }
        } else {
            finish();
        }
    }

    /**
     * With false, the header image and title fade in only when the image is not already fully
     * opaque, so repeated calls do not replay the animation. With true, the title is made opaque
     * at once and the header image is left untouched.
     */
    public void fadeInHeader(boolean changeOpacity) {
        if (changeOpacity == false) {
            if (backgroundImage.getAlpha() != 1f) {
                Animation fadein = AnimationUtils.loadAnimation(this, R.anim.fadein);
                backgroundImage.startAnimation(fadein);
                titleText.startAnimation(fadein);
                // Alpha is set right after starting the animation so the views stay visible once
                // it finishes.
                backgroundImage.setAlpha(1f);
                titleText.setAlpha(1f);
            }
        } else {
            titleText.setAlpha(1f);
        }
    }

    /**
     * Skipped when the header image is already transparent. Otherwise the animation runs first and
     * alpha becomes 0 only when it ends, so the views do not vanish before the fade has played.
     */
    public void fadeOutHeader() {
        if (backgroundImage.getAlpha() != 0f) {
            final Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            backgroundImage.startAnimation(fadeout);
            titleText.startAnimation(fadeout);
            fadeout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    backgroundImage.setAlpha(0f);
                    titleText.setAlpha(0f);
                }
            });
        }
    }

    /**
     * All ten items are hidden in order inside one try block, so if any item is still null the
     * items after it keep their visibility and the trace is printed.
     */
    public void hideMenuItems() {
        try {
            menuPrimary.setVisible(false);
            menuSecondary.setVisible(false);
            menuNew.setVisible(false);
            menuReseller.setVisible(false);
            menuBilling.setVisible(false);
            menuPlan.setVisible(false);
            menuExtraOne.setVisible(false);
            menuExtraTwo.setVisible(false);
            menuExtraThree.setVisible(false);
            menuExtraFour.setVisible(false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the core items, then hides billing and plan again per permission and reseller. For
     * example, a stored ResellerID of "12" hides both. The reseller item appears only when the
     * build's reseller_id string is "0". As in hideMenuItems, a null item stops the remaining
     * steps.
     */
    public void showMenuItems() {
        try {
            menuPrimary.setVisible(true);
            menuSecondary.setVisible(true);
            menuNew.setVisible(true);
            if (PaptapApplication.getAppContext().getResources().getString(R.string.reseller_id).equals("0")) {
                menuReseller.setVisible(true);
            }
            menuBilling.setVisible(true);
            menuPlan.setVisible(true);

            // for reseller's clients
            if (ApiUtils.hasPermission("billingSettings") || !Utils.getPref("ResellerID", BaseActivity.this).equals("0")) {
                menuBilling.setVisible(false);
            }
            if (ApiUtils.hasPermission("planSettings") || !Utils.getPref("ResellerID", BaseActivity.this).equals("0")) {
                menuPlan.setVisible(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches the toolbar to its plain look: the header image and overlay are hidden, and the
     * nav, overflow and search icons plus the title take the adminFormBorder colour. showMenus
     * only affects the primary item, and only when that item has an icon. keepHeader true skips
     * the header fade-in.
     */
    public void applyToolbarTheme(boolean showMenus, boolean keepHeader) {
        findViewById(R.id.imgBack).setVisibility(View.GONE);
        findViewById(R.id.semiTransparent).setVisibility(View.GONE);

        Utils.tintImage(navIcon, ContextCompat.getColor(this, R.color.adminFormBorder));

        Drawable ovIcon = toolbar.getOverflowIcon();
        if (ovIcon != null) {
            // mutate gives this icon its own drawable state, so the colour filter does not spread
            // to other users of the same drawable.
            ovIcon = ovIcon.mutate();
            ovIcon.setColorFilter(ContextCompat.getColor(this, R.color.adminFormBorder), PorterDuff.Mode.MULTIPLY);
            toolbar.setOverflowIcon(ovIcon);
        }

        if (menuPrimary != null) {
            Drawable iconSearch = menuPrimary.getIcon();
            if (iconSearch != null) {
                if (showMenus == false) {
                    menuPrimary.setVisible(false);
                } else {
                    iconSearch = iconSearch.mutate();
                    iconSearch.setColorFilter(ContextCompat.getColor(this, R.color.adminFormBorder), PorterDuff.Mode.MULTIPLY);
                    menuPrimary.setIcon(iconSearch);
                    menuPrimary.setVisible(true);
                }
            }
        }

        titleText.setTextColor(ContextCompat.getColor(this, R.color.adminFormBorder));

        // fade-in background
        if (keepHeader == false) {
            this.fadeInHeader(false);
        }
    }

    /**
     * color is a colour resource id, not an ARGB value, since it is resolved through
     * ContextCompat.getColor; a null item or iconless item is ignored.
     */
    public void tintMenuIcon(MenuItem menuItem, int color) {
        if (menuItem != null) {
            Drawable icon = menuItem.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                icon.setColorFilter(ContextCompat.getColor(this, color), PorterDuff.Mode.MULTIPLY);
                menuItem.setIcon(icon);
            }
        }
    }

    public void hideFab() {
        View fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * The button is made visible only when hasPermission returns false for both
     * "userActionsButton" and "users"; otherwise its current visibility is left as is.
     */
    public void showFab() {
        View fab = findViewById(R.id.fab);
        if (fab != null) {
            if (!ApiUtils.hasPermission("userActionsButton") && !ApiUtils.hasPermission("users")) {
                fab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Swaps the header for a message line: title and header image are hidden, the nav icon turns
     * dark blue and the floating button is hidden. showTitleView reverses this.
     */
    public void showMessage(String message) {
        this.messageText.setText(message);

        Utils.tintImage(navIcon, ContextCompat.getColor(this, R.color.adminBlueDark));
        titleText.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        // hide fab
        findViewById(R.id.fab).setVisibility(View.GONE);
    }

    public void showTitleView() {
        Utils.tintImage(navIcon, ContextCompat.getColor(this, R.color.adminFormBorder));
        titleText.setVisibility(View.VISIBLE);
        backgroundImage.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        // show primary menu
        menuPrimary.setVisible(true);
        // show fab
        if (!ApiUtils.hasPermission("userActionsButton") && !ApiUtils.hasPermission("users")) {
            findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-zero drawable resource is shown directly; 0 loads the template background remotely
     * from the "themeUrl" preference and the session template, so session must be set in that
     * case.
     */
    public void setBackgroundImage(int resource) {
        ImageLoader imageLoader = new ImageLoader(this);
        ImageView header = (ImageView) findViewById(R.id.imgBack);

        if (resource != 0) {
            header.setImageResource(resource);
        } else {
            imageLoader.loadImage(String.format("%s/templates/%s/magicmenu_background.jpg", Utils.getPref("themeUrl", this),
                    session.getTemplate()), this, header);
        }
    }

    /**
     * Shows the header image with its semi-transparent overlay and turns icons and title white,
     * then fades out the header background and title through fadeOutHeader.
     */
    public void showWhiteHeader() {
        findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
        findViewById(R.id.semiTransparent).setVisibility(View.VISIBLE);
        Utils.tintImage(navIcon, ContextCompat.getColor(this, R.color.white));
        if (menuPrimary != null) {
            Drawable iconSearch = menuPrimary.getIcon();
            if (iconSearch != null) {
                iconSearch = iconSearch.mutate();
                iconSearch.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
                menuPrimary.setIcon(iconSearch);
            }
        }
        titleText.setTextColor(ContextCompat.getColor(this, R.color.white));
        fadeOutHeader();
    }

    /**
     * Resets the header without animation: alpha is forced to 0, the menu items and floating
     * button are hidden and the message text is emptied, ready for the next screen to style it.
     */
    public void resetHeader() {
        findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
        findViewById(R.id.semiTransparent).setVisibility(View.GONE);

        Utils.tintImage(navIcon, ContextCompat.getColor(this, R.color.white));
        this.hideMenuItems();
        findViewById(R.id.fab).setVisibility(View.GONE);
        messageText.setText("");
        backgroundImage.setAlpha(0);
        titleText.setAlpha(0);
    }

    public void showBlurredPopupSimple(String popupContent) {
        this.showBlurredPopup(popupContent, false);
    }

    /**
     * Captures mainContent at radius 25 with sampling 2 into the popup's blur image
     * asynchronously, clears the card background so the blur shows through, and keeps both buttons
     * visible. Margin trace: with an original top margin of 0, this sets 30, showPopup saves 30
     * and sets 40, then the line after showPopup puts 0 back into savedTopMargin.
     */
    public void showBlurredPopup(String popupContent, boolean keyboard) {
        if (mainContent != null) {
            ImageView blurImage = (ImageView) popupLayout.findViewById(R.id.blurImage);
            jp.wasabeef.blurry.Blurry.with(this).radius(25).async().sampling(2).capture(mainContent).into(blurImage);
        }

        popupLayout.findViewById(R.id.roundedLayout).setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout popupHeader = (RelativeLayout) popupLayout.findViewById(R.id.popupHeader);
        ViewGroup.MarginLayoutParams popupParams = (ViewGroup.MarginLayoutParams) popupHeader.getLayoutParams();
        LinearLayout.LayoutParams updatedParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // showPopup runs next and saves the margin again, after it has been set to 30 here, so
        // the original margin is saved once more afterwards for closePopup to restore.
        int originalTopMargin = popupParams.topMargin;
        updatedParams.setMargins(popupParams.leftMargin, 30, popupParams.rightMargin, popupParams.bottomMargin);
        popupLayout.findViewById(R.id.popupHeader).setLayoutParams(updatedParams);
        popupLayout.findViewById(R.id.btnOkPopUp).setVisibility(View.VISIBLE);
        popupLayout.findViewById(R.id.btnClosePopUp).setVisibility(View.VISIBLE);
        this.restoreFab = false;

        this.showPopup(popupContent, keyboard);
        savedTopMargin = originalTopMargin;
    }

    public void showPopupSimple(String popupContent) {
        this.showPopup(popupContent, false);
    }

    /**
     * keyboard true sets the window to adjust nothing, so an opened keyboard does not resize the
     * content under the popup, and applies the ToolbarStyler fade. closePopup undoes both
     * whichever flag was used. The header top margin is saved and replaced with 40, and the
     * floating button is hidden while the popup is up.
     */
    public void showPopup(String popupContent, boolean keyboard) {
        if (keyboard == true) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            ToolbarStyler popup = new ToolbarStyler(BaseActivity.this, findViewById(android.R.id.content));
            popup.applyFade();
        }

        Animation animationUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        animationUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                popupVisible = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        popupLayout.setVisibility(View.VISIBLE);

        // save current margin
        RelativeLayout popupHeader = (RelativeLayout) popupLayout.findViewById(R.id.popupHeader);
        ViewGroup.MarginLayoutParams popupParams = (ViewGroup.MarginLayoutParams) popupHeader.getLayoutParams();
        // Fresh LinearLayout params replace the header's own, keeping only its side and bottom
        // margins, so after the first popup the header always carries LinearLayout params.
        LinearLayout.LayoutParams updatedParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        savedTopMargin = popupParams.topMargin;
        updatedParams.setMargins(popupParams.leftMargin, 40, popupParams.rightMargin, popupParams.bottomMargin);
        popupLayout.findViewById(R.id.popupHeader).setLayoutParams(updatedParams);

        // hide fab
        findViewById(R.id.fab).setVisibility(View.GONE);

        ((TextView) popupLayout.findViewById(R.id.popupLabel)).setText(popupContent);

        popupLayout.startAnimation(animationUp);
    }

    public void hidePopup() {
        this.closePopup("");
    }

    /**
     * Restores resize mode, removes the fade and hides the keyboard at once. The rest runs when
     * the slide-down animation ends: the popup is hidden and reset to its default card, margin,
     * text, colour and empty data area. Then the floating button is restored or skipped once, and
     * the action for popupKey runs, where "" means none.
     */
    public void closePopup(final String popupKey) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ToolbarStyler toolbarStyler = new ToolbarStyler(BaseActivity.this, findViewById(android.R.id.content));
        toolbarStyler.removeFade();
        Utils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE), popupLayout.getWindowToken());

        Animation animationDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        animationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The close button stays visible for the next popup, while the OK button, made
                // visible here, is hidden again a few steps below once the layout is reset.
                popupLayout.findViewById(R.id.btnClosePopUp).setVisibility(View.VISIBLE);
                popupLayout.findViewById(R.id.btnOkPopUp).setVisibility(View.VISIBLE);
                popupVisible = false;
                popupLayout.setVisibility(View.GONE);
                // return back transparency
                Utils.setBackground(popupLayout.findViewById(R.id.roundedLayout),
                        ContextCompat.getDrawable(BaseActivity.this, R.drawable.rounded_white_card));
                // return back margin
                LinearLayout.LayoutParams updatedParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout popupHeader = (RelativeLayout) popupLayout.findViewById(R.id.popupHeader);
                ViewGroup.MarginLayoutParams popupParams = (ViewGroup.MarginLayoutParams) popupHeader.getLayoutParams();
                updatedParams.setMargins(popupParams.leftMargin, savedTopMargin, popupParams.rightMargin, popupParams.bottomMargin);
                popupLayout.findViewById(R.id.popupHeader).setLayoutParams(updatedParams);
                // hide OK button
                popupLayout.findViewById(R.id.btnOkPopUp).setVisibility(View.GONE);

                // clear any image and text
                ((TextView) popupLayout.findViewById(R.id.popupLabel)).setText("");
                ((TextView) popupLayout.findViewById(R.id.popupLabel)).setTextColor(ContextCompat.getColor(BaseActivity.this, R.color.adminFormBorder));
                ((LinearLayout) popupLayout.findViewById(R.id.popupData)).removeAllViews();

                // show fab
                if (restoreFab) {
                    if (!ApiUtils.hasPermission("userActionsButton") && !ApiUtils.hasPermission("users")) {
                        findViewById(R.id.fab).setVisibility(View.VISIBLE);
                    }
                } else {
                    restoreFab = true;
                }

                // After a purchase, an unpaid session is marked paid and, in MyApp, the menus are
                // shown and ManageFragment opens. An already paid session just goes back.
                if (popupKey.equals("afterPurchase")) {
                    Utils.showToast(BaseActivity.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.thx_for_purchase), "error", false);
                    if (session.getPaidStatus().equals("0")) {
                        session.setPaidStatus("1");
                        if (BaseActivity.this instanceof MyApp) {
                            showMenuItems();
                            ((MyApp) BaseActivity.this).showFragment("ManageFragment", false);
                        }
                    } else {
                        goBack();
                    }
                }

                // Same as "afterPurchase" with a different message, and in MyApp,
                // SubmissionFragment is shown afterwards in either case.
                if (popupKey.equals("afterPurchaseNew")) {
                    Utils.showToast(BaseActivity.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.thx_for_purchase_and_fill), "error", false);
                    if (session.getPaidStatus().equals("0")) {
                        session.setPaidStatus("1");
                        if (BaseActivity.this instanceof MyApp) {
                            showMenuItems();
                            ((MyApp) BaseActivity.this).showFragment("ManageFragment", false);
                        }
                    } else {
                        goBack();
                    }

                    if (BaseActivity.this instanceof MyApp) {
                        ((MyApp) BaseActivity.this).showFragment("SubmissionFragment", true);
                    }
                }

                if (popupKey.equals("afterChangeTheme")) {
                    BaseActivity.this.setResult(MyApp.THEME_CHANGED, null); // set result code for notifying back
                    BaseActivity.this.goBack();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        popupLayout.startAnimation(animationDown);
    }

    /**
     * A first call with text present and force false only empties the field and leaves search
     * open; a later call with the field empty, or any forced call, also collapses and hides the
     * SearchView.
     */
    public void clearSearch(boolean force) {
        if (!searchInput.getText().toString().isEmpty() && !force) {
            searchInput.setText(""); // clear the entered text before closing the search
        } else {
            searchInput.setText("");  // clear the entered text before closing the search
            searchView.setIconified(true);
            searchView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the tour overlay and hides the floating button; the image loads asynchronously through
     * Picasso into the target. A failed load leaves the tour image view as it was, and the overlay
     * still shows.
     */
    public void showTour(String imageUrl) {
        tourVisible = true;
        this.hideFab();

        final ImageView tourImage = (ImageView) findViewById(R.id.tourImage);
        findViewById(R.id.tourWrapper).setVisibility(View.VISIBLE);
        ImageView btnClose = (ImageView) findViewById(R.id.btnCloseLegend);
        Utils.tintImage(btnClose, ContextCompat.getColor(this, R.color.white));
        btnClose.setOnClickListener(this);

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                tourImage.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };

        Picasso im = Picasso.with(BaseActivity.this);
        RequestCreator request = im.load(imageUrl);
        request.into(target);
        tourImage.setTag(target); // save the target in the imageView, as it may get garbage collected
    }

    public void hideTour() {
        // an inactive account (its trial over) keeps the customer search hidden
        if (!session.getActive().equals("0")) this.showFab();
        findViewById(R.id.tourWrapper).setVisibility(View.GONE);
        tourVisible = false;
    }

    /**
     * A missing intent, or one without data, is treated as a camera capture and resolves to the
     * fixed temporary file from createTempImageUri. Only intents carrying data with a non-capture
     * action are read as gallery picks.
     */
    public Uri getImageUriFromIntent(Intent data) {
        Uri imageUri = null;
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }

        if (isCamera) {
            // source is camera
            imageUri = this.createTempImageUri();
        } else {
            // source is gallery
            imageUri = data.getData();
        }

        return imageUri;
    }

    /**
     * Always the same file name in the external cache, so each capture overwrites the last one;
     * returns null when external cache storage is unavailable.
     */
    public Uri createTempImageUri() {
        File outputDir = this.getExternalCacheDir();
        if (outputDir != null) {
            return Uri.fromFile(new File(outputDir.getPath(), "pickImageResult.png"));
        } else {
            return null;
        }
    }

    /**
     * Returns true only when opening the stream fails with a FileNotFoundException caused by an
     * ErrnoException. A successful open, any other failure, or a FileNotFoundException without
     * that cause returns false.
     */
    @TargetApi(23)
    public boolean canReadUri(Uri uri) {
        try {
            InputStream stream = getContentResolver().openInputStream(uri);
            assert stream != null;
            stream.close();
            return false;
        } catch (FileNotFoundException e) {
            if (e.getCause() instanceof ErrnoException) {
                return true;
            }
        } catch (Exception e2) {

        }
        return false;
    }


    /**
     * The crop result comes back to onActivityResult under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, with PNG output.
     */
    public void startCrop(Uri imageUri) {
        pickedImagePath = imageUri.toString();
        CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(cropWidth, cropHeight).setMinCropResultSize(cropWidth, cropHeight).setRequestedSize(cropWidth, cropHeight).setOutputCompressFormat(Bitmap.CompressFormat.PNG).start(this);
    }

    /**
     * Expects pdfInfo as {path, extension, name}. The extension is lower-cased first, so "PDF" and
     * "pdf" both pass. On a match the file panel switches from its add layout to the file layout,
     * showing the name and storing the path as the name view's tag. Any other extension shows a
     * wrong-PDF toast.
     */
    public void showPdfFile(String[] pdfInfo) {
        if (pdfInfo[1].toLowerCase().equals("pdf")) {
            this.filePanel.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            this.filePanel.findViewById(R.id.addNewLayout).setVisibility(View.GONE);
            this.filePanel.findViewById(R.id.fileLayout).setVisibility(View.VISIBLE);
            ((TextView) this.filePanel.findViewById(R.id.pdfFileName)).setText(pdfInfo[2]);
            this.filePanel.findViewById(R.id.pdfFileName).setTag(pdfInfo[0]);
        } else {
            Utils.showToast(BaseActivity.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                    BaseActivity.this.getResources().getString(R.string.wrong_pdf), "error", false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled here; the resultCode 81 check below runs regardless
        // of requestCode.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 200:
                    Uri imageUri = this.getImageUriFromIntent(data);
                    boolean requirePermissions = false;
                    // On API 23 and above, when storage read is not granted and canReadUri returns
                    // true, the URI is parked in the field and permission is requested. Cropping
                    // then resumes in onRequestPermissionsResult; otherwise it starts at once.
                    if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                            canReadUri(imageUri)) {
                        // request permissions and handle the result in onRequestPermissionsResult()
                        requirePermissions = true;
                        this.imageUri = imageUri;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestStoragePermission);
                    }
                    if (!requirePermissions) {
                        this.startCrop(imageUri);
                    }

                    break;

                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
                    this.imageUri = cropResult.getUri();
                    this.photoPreview.setImageURI(this.imageUri);
                    ((LinearLayout) this.photoPreview.getParent()).setTag(this.imageUri.getPath());
                    this.pickedImagePath = this.imageUri.getPath();
                    // Marks that the current image came from the cropper.
                    this.imageFromCrop = true;

                    break;

                case 60:
                    this.imageUri = (Uri) data.getParcelableExtra("imageFilePath");
                    this.photoPreview.setImageURI(this.imageUri);
                    ((LinearLayout) this.photoPreview.getParent()).setTag(this.imageUri.toString());
                    this.pickedImagePath = this.imageUri.toString();

                    break;

                case 61:
                    fileUri = data.getData();
                    try {
                        String fileType = getContentResolver().getType(fileUri);
                        fileUri = data.getData();
                        String realPath = "";
                        String pickedFile = "";
                        // A file URI is resolved through PdfHelper, reading index 0 as the path
                        // and index 2 as the name. A content URI with no MIME type is rejected
                        // with a toast and returns early.
                        if (fileUri.getScheme().equals("file")) {
                            String[] filePath = PdfHelper.getFileInfo(fileUri);
                            realPath = filePath[0];
                            pickedFile = filePath[2];
                        } else {
                            if (fileType == null) {
                                Utils.showToast(BaseActivity.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                                        getResources().getString(R.string.wrong_file_format), "error", false);
                                return;
                            }
                            Cursor c = getContentResolver().query(data.getData(), null, null, null, null);
                            try {
                                // Reads the display name and, when the provider exposes a "path"
                                // column, the path from the first row; without that column,
                                // Utils.getRealPath resolves the path. The finally block closes
                                // the cursor on every path.
                                int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                int pathIndex = c.getColumnIndex("path");
                                c.moveToFirst();
                                pickedFile = c.getString(nameIndex);
                                if (pathIndex == -1) {
                                    realPath = Utils.getRealPath(BaseActivity.this, fileUri);
                                } else {
                                    realPath = c.getString(pathIndex);
                                }
                            } finally {
                                c.close();
                            }
                        }
                        try {
                            pdfInfo = new String[3];
                            pdfInfo[0] = realPath;
                            pdfInfo[1] = Utils.getExtension(pickedFile);
                            pdfInfo[2] = pickedFile;
                            this.showPdfFile(pdfInfo);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;
            }
        }

        // Any result code 81 shows the "forms saved" snackbar, whatever request it came from.
        if (resultCode == 81) {
            Utils.showSnackbar(mainContent, BaseActivity.this.getResources().getString(R.string.forms_saved));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == requestStoragePermission) {
            // Resumes the crop with the URI parked by case 200. A denial, an empty grant array or
            // no parked URI shows the no-permission snackbar instead.
            if (imageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startCrop(imageUri);
            } else {
                Utils.showSnackbar(toolbar, getResources().getString(R.string.no_permission));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The three checks are independent, so a view id matching none of them does nothing.
        if (view.getId() == R.id.arrowBack) {
            this.goBack();
        }
        if (view.getId() == R.id.btnClosePopUp) {
            this.hidePopup();
        }
        if (view.getId() == R.id.btnCloseLegend) {
            this.hideTour();
        }
    }

    @Override
    public void onBackPressed() {
        // An open tour takes the back press; only when no tour is showing does the default back
        // handling run.
        if (tourVisible) {
            this.hideTour();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void getJSON(int task, String response) {
        // Task 74 expects a JSON object and passes it to openLayoutActivity; a parse failure is
        // only printed. Tasks other than 0 and 74 are ignored.
        if (task == requestError) {
            Utils.showToast(BaseActivity.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.comunication_error), "error");
        }
        if (task == 74) {
            try {
                JSONObject jResult = new JSONObject(response);
                this.openLayoutActivity(jResult);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the layout fields from the reply into session, where a missing "current_view_type" or
     * "biz_layout" throws a JSONException that is swallowed so nothing starts. The optString
     * fields fall back to "". The bundle starts the layout at level "1" with parent "0" and
     * fromMenu "0", and the screen is started for result under requestLayout.
     */
    public void openLayoutActivity(JSONObject jObject) {
        try {
            session.setViewType(jObject.getString("current_view_type"));
            session.setLayout(jObject.getString("biz_layout"));
            session.setModId(jObject.optString("biz_first_id"));
            session.setNumMod(jObject.optString("biz_num_mod"));
            session.setModName(jObject.optString("biz_mod_mod_name"));

            Bundle paramList = new Bundle();
            paramList.putString("biz_id", session.getBizId());
            paramList.putString("biz_num_mod", session.getNumMod());
            paramList.putString("modID", session.getModId());
            paramList.putString("biz_mod_mod_name", session.getModName());
            paramList.putString("ms_level_no", "1");
            paramList.putString("md_parent", "0");
            paramList.putString("ms_view_type", session.getViewType());
            paramList.putString("fromMenu", "0");

            // The layout value from the server picks the class by name, so "biz_layout": "5" opens
            // com.jaltaTix.Layout5. An unknown value ends in ClassNotFoundException, which is only
            // printed, and no activity starts.
            Class<?> currentClass = Class.forName(String.format("com.jaltaTix.Layout%s", session.getLayout()));
            Intent intent = new Intent(BaseActivity.this, currentClass);
            intent.putExtras(paramList);
            startActivityForResult(intent, BaseActivity.this.requestLayout);
        } catch (ClassNotFoundException cnf) {
            cnf.printStackTrace();
        } catch (JSONException jex) {

        }
    }
}
