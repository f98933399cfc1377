/*
 * Hosts an editor that loads a page's elements from the server, shows them as draggable views,
 * lets the user add or edit elements through a popup, and saves them back. Control runs from
 * onCreate through presenter.loadForm to onResult with code 301, which parses the elements and
 * calls initViews. initViews builds the background, the element list and the button handlers. The
 * loading screen is hidden only after both initViews and the timer thread from setupLoadingScreen
 * have finished; they coordinate through loadingFinished and pendingComposerReveal under the
 * activity's lock. Saving serializes the dragLayout children in screen order and submits them; the
 * 304 response closes the activity.
 */
package com.lormeDex;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.data.model.BusinessInfo;
import com.data.model.Element;
import com.theartofdev.edmodo.cropper.CropImage;
import com.selmedor.BizSelector;
import com.selmedor.ComposerPresenter;
import com.global.AppResources;
import com.global.JsonResponseListener;
import com.paptap.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import config.AnimationConfig;
import devTools.FileUploader;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.ToolbarStyler;
import devTools.Utils;
import ui.objects.CropImageView;
import ui.objects.ScrollViewExt;
import ui.objects.dragLayoutView;

public class Composer extends BaseActivity implements
        View.OnClickListener, ComposerPresenter.Listener, JsonResponseListener, FileUploader.UploadListener, JsonTask.JsonCallback {
    /**
     * Filled by onResult from the 301 response and read once, in setupScrollContainer, to build
     * the initial element views; later edits live only in the dragLayout children.
     */
    ArrayList<Element> elements = new ArrayList<>();
    Window window = null;
    dragLayoutView dragLayout;
    FloatingActionButton addButton;
    ImageLoader imageLoader;
    /**
     * modId, parentId, level and modName come from the launching intent's extras. The defaults
     * stay when there are no extras, and the first three go into the saved payload.
     */
    int modId = 0;
    int parentId = 0;
    int level = 1;
    String modName = "";
    /**
     * dialogAnimating blocks the FAB and close button while a reveal runs. dialogOpen and
     * hasUnsavedChanges drive onBackPressed. pendingComposerReveal and loadingFinished form the
     * loading-screen handshake, always read and written under the activity's lock.
     */
    boolean dialogAnimating = false, dialogOpen = false, pendingComposerReveal = false, loadingFinished = false, hasUnsavedChanges = false;
    private AppResources wrappedResources;
    /**
     * A view Animation only moves the drawing, not the view itself, so the wrapper is set to GONE
     * when the slide-out ends; otherwise it would reappear and keep taking touches.
     */
    private Animation.AnimationListener hideLoadingListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            findViewById(R.id.loadingWrapper).setVisibility(View.GONE);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
    ComposerPresenter presenter;

    @Override
    public Resources getResources() {
        // Built lazily on first call and cached, so every lookup through this activity goes
        // through the same AppResources wrapper around the framework resources.
        if (wrappedResources == null) {
            wrappedResources = new AppResources(super.getResources());
        }
        return wrappedResources;
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout already exists when the
        // base class runs its own setup.
        setContentView(R.layout.admin_composer);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        new ToolbarStyler(this, findViewById(android.R.id.content)).apply();
        imageLoader = new ImageLoader(this);
        // Without extras, the session is not replaced from the intent, and the ids keep their
        // field defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            session = (BusinessInfo) extras.getSerializable("app_data");
            modId = extras.getInt("mod_id");
            parentId = extras.getInt("parent");
            level = extras.getInt("level");
            modName = extras.getString("mod_name");
        }
        // The loading screen is shown before the form request starts, so it covers the screen
        // until initViews and the timer both finish.
        setupLoadingScreen();
        presenter = new ComposerPresenter(this, session, this);
        presenter.loadForm(modId, parentId);
        // 82 is the default result for the caller; only a successful save (response 304) replaces
        // it with 81.
        setResult(82, null);
    }

    /**
     * Called only after the form data has arrived, so that session and elements are set before the
     * background and list are built.
     */
    private void initViews() {
        setupBackground(modName);
        setupScrollContainer();

        //Check for camera and storage permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Request code 500 is what onRequestPermissionsResult will receive.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                    500);
        }

        addButton = (FloatingActionButton) findViewById(R.id.fab);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            findViewById(R.id.fab).setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat
                            .getColor(this, R.color.adminBlueDark)));

        addButton.setOnClickListener(this);
        ImageView close = (ImageView) findViewById(R.id.closeAddDialog);
        Utils.tintImage(close, ContextCompat
                .getColor(this, R.color.white));
        close.setOnClickListener(this);
        findViewById(R.id.paragraphElement).setOnClickListener(this);
        findViewById(R.id.imageElement).setOnClickListener(this);
        findViewById(R.id.pdfElement).setOnClickListener(this);
        findViewById(R.id.linkElement).setOnClickListener(this);
        findViewById(R.id.imageSlider).setOnClickListener(this);
        findViewById(R.id.bigTextElement).setOnClickListener(this);
        findViewById(R.id.phoneElement).setOnClickListener(this);
        findViewById(R.id.quoteElement).setOnClickListener(this);
        findViewById(R.id.audioElement).setOnClickListener(this);
        findViewById(R.id.videoElementAdd).setOnClickListener(this);
        findViewById(R.id.locationElement).setOnClickListener(this);
        findViewById(R.id.btn_save_form).setOnClickListener(this);
        findViewById(R.id.btn_save_form).setBackgroundColor(ContextCompat
                .getColor(this, R.color.adminBlueDark));

        // Second half of the handshake with the timer thread: if the timer already ran out, the
        // loading screen is hidden now; otherwise the thread is told to hide it when it wakes.
        synchronized (this) {
            if (loadingFinished) hideLoadingScreen();
            else pendingComposerReveal = true;
        }

        Utils.tintImage((ImageView) findViewById(R.id.deleteBack),
                ContextCompat.getColor(this, R.color.adminBlueDark));
        Utils.tintImage((ImageView) findViewById(R.id.deleteRound),
                ContextCompat.getColor(this, R.color.adminBlueDark));
    }

    /**
     * The dragLayout takes the session colors and the outer scroll view, and this activity
     * receives the scroll callbacks for the background fade. Elements for which the presenter
     * builds no view are dropped from the list.
     */
    private void setupScrollContainer() {
        ScrollViewExt scroll = (ScrollViewExt) findViewById(R.id.scroll_view);
        scroll.setScrollViewListener(this);
        dragLayout = (dragLayoutView) findViewById(R.id.container);
        dragLayout.setContainerScrollView(scroll);
        dragLayout.mainColor = session.getMainColor();
        dragLayout.accentColor = session.getAccentColor();
        presenter.businessInfo = session;
        for (Element element : elements) {
            final View elementView = presenter.buildElementView(element, true);
            if (elementView != null) {
                bindElementClick(elementView);
                dragLayout.addElementView(elementView, elementView.findViewById(R.id.item_layout));
            }
        }
    }

    /**
     * The element is read from the view's tag on each click, so the handler follows whatever
     * element the presenter has stored there. The shared OK button's listener is replaced on every
     * open, so it always confirms the element most recently opened.
     */
    private void bindElementClick(final View elementView) {
        elementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Element element = (Element) view.getTag();
                showPopupSimple("");
                ImageView okButton = (ImageView) findViewById(R.id.btnOkPopUp);
                okButton.setVisibility(View.VISIBLE);
                Utils.tintImage(okButton, ContextCompat
                        .getColor(Composer.this, R.color.adminBlueDark));
                Utils.tintImage((ImageView) findViewById(R.id.btnClosePopUp),
                        ContextCompat.getColor(Composer.this, R.color.adminBlueDark));
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // confirmElement returning false leaves the popup open, so invalid input
                        // keeps the user in the editor and the unsaved flag untouched.
                        if (presenter.confirmElement(view)) {
                            hasUnsavedChanges = true;
                            hidePopup();
                        }
                    }
                });
                // Runs after the popup and listener are set up, so the presenter fills the editor
                // that is already on screen.
                presenter.editElement(element);
            }
        });
    }

    /**
     * The new view is added to the layout only when OK confirms it; closing the popup any other
     * way drops the element without changing the list.
     */
    private void insertElement(final Element element) {
        final View elementView = presenter.createElementView(element);
        showPopupSimple("");
        ImageView okButton = (ImageView) findViewById(R.id.btnOkPopUp);
        okButton.setVisibility(View.VISIBLE);
        Utils.tintImage(okButton, ContextCompat
                .getColor(this, R.color.adminBlueDark));
        Utils.tintImage((ImageView) findViewById(R.id.btnClosePopUp),
                ContextCompat.getColor(this, R.color.adminBlueDark));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter.confirmElement(elementView)) {
                    // Child 0 of dragLayout is not an element (saveForm also starts at 1), so
                    // topPos 1 is the first element slot. It is used when there are no elements or
                    // none is visible.
                    int topPos = 1;
                    hasUnsavedChanges = true;
                    bindElementClick(elementView);
                    int lastPos = dragLayout.getChildCount() - 1;
                    // Insert right after the first visible element
                    if (dragLayout.getChildCount() > 1) {
                        // Example: 5 children (index 0 plus four elements) with children 1 and 2
                        // scrolled off and child 3 the first visible; topPos becomes 4, placing
                        // the new element just below child 3.
                        for (int i = 1; i < dragLayout.getChildCount(); i++) {
                            if (isViewVisible(dragLayout.getChildAt(i))) {
                                topPos = i + 1;
                                if (topPos > lastPos + 1)
                                    topPos = lastPos + 1;
                                break;
                            }
                        }
                    }
                    dragLayout.addElementView(elementView, elementView.findViewById(R.id.item_layout), topPos);
                    hidePopup();
                }
            }
        });
        presenter.editElement(element);
    }

    /**
     * getLocalVisibleRect overwrites the rect and returns true when any part of the view is not
     * clipped, so a partly visible element counts as visible.
     */
    private boolean isViewVisible(View view) {
        Rect scrollBounds = new Rect();
        dragLayout.getHitRect(scrollBounds);
        return view.getLocalVisibleRect(scrollBounds);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * On Lollipop and above the status bar becomes a translucent black over the loading screen;
     * hideLoadingScreen lightens it again.
     */
    public void setupLoadingScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent70black));
        }

        ((TextView) findViewById(R.id.loadingTitle)).setText(getString(R.string.composer_title));
        ((TextView) findViewById(R.id.loadingDescription)).setText(getString(R.string.composer_description));
        Picasso.with(this).load("file:///android_asset/graphics/composer_loading.png")
                .into((ImageView) findViewById(R.id.loadingComposerIcon));
        findViewById(R.id.loadingWrapper).setVisibility(View.VISIBLE);

        // The intro screen is held for four seconds on each of the first three opens, counted in
        // the numberOfComposerShows preference. From the fourth open, loadingFinished is set at
        // once and initViews hides the screen as soon as data arrives.
        if (Utils.getPref("numberOfComposerShows", this).isEmpty() || Integer.valueOf(Utils.getPref("numberOfComposerShows", this)) < 3) {
            final int shows = Utils.getPref("numberOfComposerShows", this).isEmpty() ? 0
                    : Integer.valueOf(Utils.getPref("numberOfComposerShows", this));
            //Count this showing and keep the loading screen for a few seconds
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The counter is stored before the sleep, so an open that ends during the
                        // four seconds still counts.
                        Utils.putPref("numberOfComposerShows", (shows + 1), Composer.this);
                        sleep(4000);
                        // First half of the handshake with initViews: if the views are already
                        // built, the hide is posted to the UI thread because this is a background
                        // thread; otherwise the flag tells initViews to hide it.
                        synchronized (Composer.this) {
                            if (pendingComposerReveal) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoadingScreen();
                                    }
                                });
                            } else loadingFinished = true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else loadingFinished = true;
    }

    /**
     * Shows the FAB, slides the loading wrapper out and lightens the status bar. The legend tour
     * is shown once per install, marked by the composer_legend preference.
     */
    public void hideLoadingScreen() {
        showFab();
        LinearLayout loading = (LinearLayout) findViewById(R.id.loadingWrapper);
        Animation aniSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right_animation);
        aniSlideOut.setAnimationListener(hideLoadingListener);
        loading.startAnimation(aniSlideOut);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent10black));
        }
        if (!Utils.getPref("composer_legend", this).equals("1")) {
            showTour("file:///android_asset/graphics/composer_legend.jpg");
            Utils.putPref("composer_legend", "1", this);
        }
    }

    /**
     * Loads the theme's background image from the stored theme URL and the session's theme folder.
     * It then paints the gradients and the main color, sets the page title and loads the
     * trash-area images.
     */
    public void setupBackground(String modName) {
        final CropImageView backgroundImage = (CropImageView) findViewById(R.id.backgroundImage);
        String imageUrl = String.format("%s/templates/%s/new_background.jpg",
                Utils.getPref("themeUrl", this), session.getThemeFolder());
        // Picasso calls onBitmapLoaded on the main thread, so the image view can be set directly
        // there; a failed load leaves the background empty.
        Target imageLoadTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                backgroundImage.setImageBitmap(bitmap);
                backgroundImage.setFocusPoint(0, 0);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso keeps only a weak reference to a Target, so without the tag below the anonymous
        // target could be collected before the bitmap arrives.
        Picasso.with(this).load(imageUrl).into(imageLoadTarget);
        //Keep a strong reference to the target
        backgroundImage.setTag(imageLoadTarget);

        // Fades from fully transparent at the top to the session's main color at the bottom.
        int[] colors = {0, Color.parseColor(session.getMainColor())};

        View gradient = findViewById(R.id.gradientShade);
        View gradient2 = findViewById(R.id.gradientView);
        View gradient3 = findViewById(R.id.mainBack);
        if (gradient2 != null) {
            GradientDrawable gradientBg = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientBg.setCornerRadius(0f);
            Utils.setBackground(gradient2, gradientBg);
        }

        // A shade that fades from half-transparent black at the top to fully transparent.
        int[] colors2 = {0x80000000, 0x00000000};
        if (gradient != null) {
            GradientDrawable gradientBg2 = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, colors2);
            gradientBg2.setCornerRadius(0f);
            Utils.setBackground(gradient, gradientBg2);
        }
        gradient3.setBackgroundColor(Color.parseColor(session.getMainColor()));
        TextView title = (TextView) findViewById(R.id.composerLabel);
        title.setText(modName);

        Picasso.with(this).load("file:///android_asset/graphics/blue.png")
                .into((ImageView) findViewById(R.id.deleteBack));
        Picasso.with(this).load("file:///android_asset/graphics/round.png")
                .into((ImageView) findViewById(R.id.deleteRound));
        Picasso.with(this).load("file:///android_asset/graphics/trash_closed.png")
                .into((ImageView) findViewById(R.id.deleteTrash));
    }

    /**
     * Reveals or hides the add-element dialog as a circle growing from, or shrinking to, a point
     * just below the FAB. Before Lollipop it only toggles visibility and the FAB is not hidden.
     */
    private void animateDialog(boolean expand) {
        final View myView = findViewById(R.id.dialog);
        myView.setBackgroundColor(ContextCompat.getColor(this,
                R.color.adminBlueDark));
        int viewWidth = myView.getWidth();
        int viewHeight = myView.getHeight();
        // The radius must reach the far corners from the origin; the height is scaled by 1.5 to
        // allow for the low origin point. Example: a 1080x1200 dialog gives hypot(1080, 1800) ≈
        // 2099.
        int hypotenuse = (int) Math.hypot(viewWidth, viewHeight * 1.5);

        // Horizontally the FAB's center, vertically 56 px below its bottom edge, in the dialog's
        // coordinate space.
        int fabX = (int) (addButton.getX() + (addButton.getWidth() / 2));
        int fabY = (int) addButton.getY() + addButton.getHeight() + 56;

        if (expand) {
            // Set before the animation starts, so a back press during the reveal already closes
            // the dialog.
            dialogOpen = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator anim = ViewAnimationUtils.createCircularReveal(myView, fabX, fabY, 0, (float) hypotenuse);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        dialogAnimating = true;
                        myView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The FAB is hidden only once the dialog fully covers it, and
                        // dialogAnimating is cleared here so the close button works after the
                        // reveal.
                        addButton.setVisibility(View.GONE);
                        dialogAnimating = false;
                    }
                });
                anim.setDuration(500);
                anim.start();
            } else {
                myView.setVisibility(View.VISIBLE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator anim = ViewAnimationUtils.createCircularReveal(myView, fabX, fabY,
                        (float) hypotenuse, 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The FAB reappears at the start so it is visible while the dialog shrinks
                        // back to it.
                        addButton.setVisibility(View.VISIBLE);
                        dialogAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        myView.setVisibility(View.INVISIBLE);
                        dialogAnimating = false;
                    }
                });
                anim.setDuration(500);
                anim.start();
            } else {
                myView.setVisibility(View.INVISIBLE);
            }
            // Cleared at once, unlike the visibility, which changes only when the animation ends.
            dialogOpen = false;
        }
    }

    /**
     * Each dragLayout child from index 1 carries its Element as a tag and is serialized in its
     * on-screen order. The elements array is stored as a JSON string inside the payload and the
     * whole object is encoded before the presenter submits it. With no element children, a toast
     * is shown and nothing is sent.
     */
    private void saveForm() {
        if (dragLayout.getChildCount() > 1) {
            JSONArray elementsToSave = new JSONArray();
            for (int i = 1; i < dragLayout.getChildCount(); i++) {
                Element element = (Element) dragLayout.getChildAt(i).getTag();
                elementsToSave.put(presenter.serializeElement(element));
            }
            JSONObject formData = new JSONObject();
            String config = "";
            try {
                formData.put("mod_id", modId);
                formData.put("level", level);
                formData.put("parent", parentId);
                formData.put("elements", elementsToSave.toString());
                config = AnimationConfig.encodePayload(formData, true);
            } catch (Exception error) {
            }
            presenter.submitForm(modId, config);
        } else {
            Utils.showToast(Composer.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.missing_elements), "error");
        }
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        // The FAB and close button are ignored while a reveal runs, so a second tap cannot start
        // an opposite animation midway.
        if ((view.getId() == R.id.fab) && (!dialogAnimating)) animateDialog(true);
        if ((view.getId() == R.id.closeAddDialog) && (!dialogAnimating)) animateDialog(false);
        if ((view.getId() == R.id.btn_save_form)) saveForm();
        // Each add button follows the same steps: close the dialog, create an element with a fixed
        // name and kind code, fill its defaults and open it in the editor through insertElement.
        // The name and kind must stay paired as they are here.
        if (view.getId() == R.id.paragraphElement) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("Paragraph");
            element.setKind(6);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.imageElement) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("Image");
            element.setKind(5);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.pdfElement) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("PDF");
            element.setKind(33);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.linkElement) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("Web_Link");
            element.setKind(15);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.imageSlider) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("Slider");
            element.setKind(9);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.bigTextElement) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("large_text");
            element.setKind(34);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.phoneElement) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("Phone");
            element.setKind(31);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.quoteElement) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("quote");
            element.setKind(35);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.audioElement) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("Audio");
            element.setKind(8);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.videoElementAdd) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("Video");
            element.setKind(7);
            element.initDefaults();
            insertElement(element);
        }

        if (view.getId() == R.id.locationElement) {
            animateDialog(false);
            final Element element = new Element();
            element.setName("Map");
            element.setKind(30);
            element.initDefaults();
            insertElement(element);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: the edit popup, then the add dialog. Only then
        // does it ask for confirmation when changes exist, and otherwise it leaves normally.
        if (popupVisible) hidePopup();
        else if (dialogOpen) animateDialog(false);
        else if (hasUnsavedChanges) {
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
            confirmBuilder.setMessage(getResources().getString(R.string.not_saved))
                    .setTitle(getString(R.string.menu_label_151)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.menu_label_40),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Leaves without saving, so the caller gets the default result
                                    // 82.
                                    Composer.this.finish();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.menu_label_41),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            confirmBuilder.create().show();
        } else super.onBackPressed();
    }

    @Override
    public void getJSON(int requestCode, String responseString) {
        hideProgressDialog();
        if (requestCode == requestError)
            Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.comunication_error), "error");
    }

    @Override
    public void onResult(int requestCode, Object responseData) {
        hideProgressDialog();
        // Code 0 carries an error message string, which is shown as is.
        if (requestCode == 0) {
            Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), (String) responseData, "error", false);
        }
        // Code 301 is the form load. When the server code is not "1", elements stays empty but
        // initViews still runs, so the composer opens with no elements.
        if (requestCode == 301) {
            JSONObject response = null;
            try {
                response = new JSONObject(responseData.toString());
                if (response.getString("code").equals("1")) {
                    elements = BizSelector.parseElements(response.getJSONArray("data"));
                }
                initViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Code 304 is a successful save; 81 tells the caller the form changed.
        if (requestCode == 304) {
            setResult(81, null);
            finish();
        }
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
        CropImageView backgroundImage = (CropImageView) findViewById(R.id.backgroundImage);
        // The background fades linearly over the first 300 px of scroll. Example: y = 150 gives
        // alpha 0.5; y ≥ 300 gives 0 and also hides the gradient wrapper.
        float alpha = 1.0f - (y / 300f);
        if (alpha <= 0) {
            alpha = 0.0f;
            findViewById(R.id.gradiantWrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.gradiantWrapper).setVisibility(View.VISIBLE);
        }
        backgroundImage.setAlpha(alpha);
    }

    @Override
    public void onServerResponse(int requestCode, JSONObject response) {
        // Code 56 leaves the progress dialog open, while every other code closes it.
        if (requestCode != 56) hideProgressDialog();
        if (requestCode == 0)
            Utils.showToast(this, (ViewGroup) filePanel.findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.comunication_error), "error");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Cancelled or failed picks are ignored before the request code is checked.
        if ((resultCode != RESULT_OK)) return;
        switch (requestCode) {
            // Both request 60 and the cropper's own request code lead to the image upload, which
            // reads the bitmap already in photoPreview.
            case 60:
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                uploadCroppedImage();
                break;
            case 61:
                uploadPdf();
                break;
        }
    }

    /**
     * The current time in milliseconds is the shared file name for all four uploads. The full
     * image and the thumbnail each go to their own bucket, under both the storage path and its
     * original subfolder. The public URL of the full image is stored as a tag on photoPreview's
     * parent layout.
     */
    private void uploadCroppedImage() {
        showProgressDialog("");
        BitmapDrawable drawable = (BitmapDrawable) photoPreview.getDrawable();

        //Get base name
        String baseName = Long.valueOf(System.currentTimeMillis()).toString();

        //Full image and thumbnail
        Bitmap fullImage = drawable.getBitmap();
        Bitmap thumbnail = Utils.resizeBitmap(fullImage, 95, 173);

        FileUploader fileUploader = new FileUploader(this);
        fileUploader.upload("media-bucket", String.format("%s/%s.png",
                session.getStoragePath(), baseName), FileUploader.FileType.png, null, fullImage);

        fileUploader.upload("media-bucket-thumbs", String.format("%s/%s.png",
                session.getStoragePath(), baseName), FileUploader.FileType.png, null, thumbnail);

        fileUploader.upload("media-bucket", String.format("%s/original/%s.png",
                session.getStoragePath(), baseName), FileUploader.FileType.png, null, fullImage);

        fileUploader.upload("media-bucket-thumbs", String.format("%s/original/%s.png",
                session.getStoragePath(), baseName), FileUploader.FileType.png, null, thumbnail);

        ((LinearLayout) photoPreview.getParent()).setTag(String.format("https://storage.googleapis.com/media-bucket/%s/%s.png",
                session.getStoragePath(), baseName));
    }

    /**
     * The extension in pdfInfo[1] is compared case-insensitively, and pdfInfo[2] is kept as the
     * stored file name. The file is uploaded from fileUri to the original folder, and its public
     * URL is stored as a tag on the pdfFileName view.
     */
    private void uploadPdf() {
        showProgressDialog("");
        if (pdfInfo[1].toLowerCase().equals("pdf")) {
            String filename = pdfInfo[2];
            FileUploader fileUploader = new FileUploader(this);
            fileUploader.upload("media-bucket", String.format("%s/original/%s",
                    session.getStoragePath(), filename), FileUploader.FileType.pdf, fileUri, null);

            filePanel.findViewById(R.id.pdfFileName).setTag(String.format("https://storage.googleapis.com/media-bucket/%s/original/%s",
                    session.getStoragePath(), filename));
        } else {
            // The progress dialog opened above is closed here, because no upload will report back
            // for a rejected file.
            hideProgressDialog();
            Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.wrong_pdf), "error", false);
        }
    }
}
