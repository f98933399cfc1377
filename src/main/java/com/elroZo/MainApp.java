/*
 * Shows a market detail screen for one app item. onCreate styles the header in the market's main
 * colour, then fetches the item's details over the network or shows an offline notice. getJSON
 * hands the parsed result to showAppDetails, which fills the description, buttons, module strip,
 * rating chart and reviews. While the app bar collapses, the large icon and subtitle slide and
 * shrink toward the toolbar icon, using start positions that pre-draw listeners capture once.
 * Install and uninstall run on background threads, store any error text in errorMessage and post a
 * code to MessageHandler, which updates the buttons and the stored favorites list on the main
 * thread.
 */
package com.elroZo;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.AppItem;
import com.data.model.MarketData;
import com.data.model.ModuleItem;
import com.data.model.Review;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.paptap.R;
import com.selmedor.AppParser;
import com.selmedor.ConnectionHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import devTools.AnalyticsTracker;
import devTools.ApiClient;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.ToolbarStyler;
import devTools.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every button through one onClick and receives JsonTask results through getJSON, told
 * apart by the index each task was created with.
 */
public class MainApp extends BaseActivity2 implements View.OnClickListener, JsonTask.JsonCallback {

    /**
     * Title typeface loaded from assets in onCreate; stays null if loading fails and is then
     * passed as it is to the collapsing toolbar.
     */
    private Typeface font;

    /**
     * Installer helper for the current item; installApp and the remove worker each make a new one
     * before calling install or remove on it.
     */
    private AppData appInstaller;
    /**
     * Horizontal progress dialog for an install; created on the UI thread, handed to
     * AppData.install for updates, and dismissed either by the worker or by MessageHandler.
     */
    private ProgressDialog progressDialog;
    /**
     * Error text written by a worker thread just before it posts code 0, then shown as a toast by
     * MessageHandler; every path that posts code 0 assigns it first.
     */
    private String errorMessage;
    private LayoutInflater inflater;
    public ImageLoader devHelper;
    View popupView;

    /**
     * True from the start of an install until the worker thread finishes or fails; while it is
     * set, the back arrow and the back button do nothing.
     */
    private boolean installing = false;
    /**
     * Status bar height in pixels, subtracted in the collapse animation so the moved views line up
     * with the toolbar icon.
     */
    private int statusBarHeight;
    /**
     * In-memory copy of the stored "Favorites" list; replaced by the stored list when one exists,
     * then written back after each change.
     */
    ArrayList<AppItem> favorites = new ArrayList<>();

    /**
     * Created with the activity on the main thread, so its messages are handled on the main thread
     * even when the install and remove workers post them.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);
    /**
     * Remove confirmation dialog, kept in a field so the button listeners attached after show can
     * dismiss it.
     */
    private AlertDialog dialog = null;
    /**
     * Numeric id of the module whose name label is currently expanded, or -1 when none is; lets a
     * tap on another module collapse the previous label first.
     */
    private int expandedModuleIndex = -1;

    /**
     * Start position and size of the toolbar icon, the large icon, its wrapper and the subtitle,
     * each captured once by a pre-draw listener; zero means not yet measured, and the offset
     * listener waits until smallIconY and appIconY are positive.
     */
    float smallIconY = 0,smallIconX = 0,appIconY = 0,appIconX = 0,wrapperY = 0,
            wrapperX = 0,smallIconWidth = 0,smallIconHeight = 0,appIconWidth = 0,appIconHeight = 0,wrapperWidth = 0,wrapperHeight = 0,subtitleX = 0,subtitleY = 0;
    private TextView subtitleView;
    private RelativeLayout appIconWrapper;
    private View gradientView;
    private ImageView smallIconView, appIconView;

    private LinearLayout appIconShadow;
    private ImageView backdropView;
    /**
     * True before the first layout pass and while the description is expanded, false while it is
     * clamped to four lines; toggleDescription flips it.
     */
    boolean collapseNeeded = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and the extras app_data and market_data are read before
        // super.onCreate, so appItem and marketData already hold values when the base class's
        // onCreate runs. The intent must carry both extras.
        setContentView(R.layout.market_main_app);
        Bundle bundle = getIntent().getExtras();
        appItem = (AppItem) bundle.get("app_data");
        marketData = (MarketData) bundle.get("market_data");
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        devHelper = new ImageLoader(this);

        new ToolbarStyler(this, findViewById(android.R.id.content)).apply();

        // On Lollipop and later the window draws the status bar in the main colour;
        // Color.parseColor throws if getMainColor is not a valid colour string, and the same holds
        // everywhere the colour is parsed below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(marketData.getMainColor()));
        }

        // A missing or unreadable font asset is only logged, leaving font null.
        try {
            font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        FrameLayout mainFramelayoutTitle = (FrameLayout) findViewById(R.id.mainFramelayoutTitle);
        gradientView = findViewById(R.id.gradientView);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appIconView = (ImageView) findViewById(R.id.appIcon);
        appIconWrapper = (RelativeLayout) findViewById(R.id.appIconWrapper);
        appIconShadow = (LinearLayout) findViewById(R.id.appIconShadow);
        smallIconView = (ImageView) toolbar.findViewById(R.id.smallIcon);
        backdropView = (ImageView) findViewById(R.id.backdrop);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        // Below Lollipop the wrapper's top margin is set to 340 dp in code instead of coming from
        // the layout.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) appIconWrapper.getLayoutParams();
            layoutParams.topMargin = Utils.dpToPx(340);
            appIconWrapper.setLayoutParams(layoutParams);
        }
        findViewById(R.id.arrowBack).setOnClickListener(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.parseColor(marketData.getMainColor()));
        statusBarHeight = Utils.getStatusBarHeight(this);
        collapsingToolbarLayout.setCollapsedTitleTypeface(font);
        collapsingToolbarLayout.setExpandedTitleTypeface(font);
        collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, R.color.white));
        collapsingToolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.white));
        collapsingToolbarLayout.setTitle(appItem.getName());
        collapsingToolbarLayout.setBackgroundColor(Color.parseColor(marketData.getMainColor()));
        subtitleView.setText(appItem.getSubtitle());
        // Each pre-draw listener waits for the first pass in which its view has a non-zero width,
        // copies the view's position and size into the float fields, then removes itself. Later
        // frames, including those moved by the collapse animation, therefore never overwrite the
        // start values. Returning true lets the frame draw.
        smallIconView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(smallIconView.getWidth() > 0){
                    smallIconY = smallIconView.getY();
                    smallIconX = smallIconView.getX();
                    smallIconWidth = smallIconView.getWidth();
                    smallIconHeight = smallIconView.getHeight();
                    smallIconView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });

        appIconView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(appIconView.getWidth() > 0){
                    appIconY = appIconView.getY();
                    appIconX = appIconView.getX();
                    appIconWidth = appIconView.getWidth();
                    appIconHeight = appIconView.getHeight();
                    appIconView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });

        // The wrapper listener also records the subtitle's start position, because the subtitle
        // moves together with the wrapper in onOffsetChanged.
        appIconWrapper.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(appIconWrapper.getWidth() > 0){
                    wrapperY = appIconWrapper.getY();
                    wrapperX = appIconWrapper.getX();
                    wrapperWidth = appIconWrapper.getWidth();
                    wrapperHeight = appIconWrapper.getHeight();
                    subtitleY = subtitleView.getY();
                    subtitleX = subtitleView.getX();
                    appIconWrapper.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });

        appBarLayout.setBackgroundColor(Color.parseColor(marketData.getMainColor()));

        // The same icon URL fills both the toolbar icon and the large icon, so the large one
        // shrinks onto a matching small one.
        Picasso.with(this).load(appItem.getIcon()).into(smallIconView);
        Picasso.with(this).load(appItem.getIcon()).into(appIconView);

        Picasso.with(this).load(appItem.getBackdrop()).into(backdropView);

        mainFramelayoutTitle.setBackgroundColor(Color.parseColor(marketData.getMainColor()));

        // Moves and shrinks the large icon and subtitle towards the toolbar icon while collapsing
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // ratio runs from 0 when fully expanded to 1 when fully collapsed, because
                // verticalOffset goes from 0 down to minus the total scroll range. The four faded
                // views use 1 - ratio as alpha: an offset of -150 with a range of 300 gives ratio
                // 0.5 and alpha 0.5.
                float ratio = Math.abs((float)verticalOffset) / appBarLayout.getTotalScrollRange();
                backdropView.setAlpha(1 - ratio);
                gradientView.setAlpha(1 - ratio);
                appIconShadow.setAlpha(1 - ratio);
                subtitleView.setAlpha(1 - ratio);
                // Positions are interpolated only after the pre-draw listeners have captured start
                // values. Each value moves linearly from start to target: with wrapperY 400,
                // smallIconY 20, statusBarHeight 24 and ratio 0.5, Y = 400 - (400 - 20 - 24) * 0.5
                // = 222. With wrapperWidth 200 and smallIconWidth 40, the width becomes 200 - 160
                // * 0.5 = 120.
                if(smallIconY > 0 && appIconY > 0) {
                    appIconWrapper.setY(wrapperY - (wrapperY - smallIconY - statusBarHeight) * ratio);
                    appIconWrapper.setX(wrapperX - (wrapperX - smallIconX) * ratio);
                    // The subtitle's target sits 30 dp below and 45 dp to the right of the toolbar
                    // icon, so it ends beside the icon rather than on top of it.
                    subtitleView.setY(subtitleY - (subtitleY - smallIconY - Utils.dpToPx(30) - statusBarHeight) * ratio);
                    subtitleView.setX(subtitleX - (subtitleX - smallIconX - Utils.dpToPx(45)) * ratio);
                    appIconWrapper.getLayoutParams().width = (int) (wrapperWidth - (wrapperWidth - smallIconWidth) * ratio);
                    appIconWrapper.getLayoutParams().height = (int) (wrapperHeight - (wrapperHeight - smallIconHeight) * ratio);
                    // requestLayout is needed because changing the layout params alone does not
                    // measure the wrapper again.
                    appIconWrapper.requestLayout();
                }
            }
        });

        if (gradientView != null) {
            // The gradient runs top to bottom from fully transparent (colour 0) to the second
            // colour, over the backdrop; gradientView fades with it during collapse.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, -872415232});
            drawable.setCornerRadius(0);
            Utils.setBackground(gradientView, drawable);
        }
        // Online, the loading overlay is shown and the details are requested with task index 1,
        // for example action=bizInfo&bizid=55 for item 55 on the base URL stored in preferences.
        // getJSON then parses the reply and calls showAppDetails. Offline, no request is made and
        // the detail sections stay unfilled.
        if (Utils.isOnline(this)){
            showLoading();
            new JsonTask(1, this, this).execute(String.format("%s/api/app_market.php?action=%s&bizid=%s", Utils.getPref("paptapUrl", this), "bizInfo", appItem.getId()), null);
        }
        else
            showNoConnection(true);
    }

    /**
     * Shrinks the view's width from its current measured width to 0, then hides it with GONE on
     * the last frame. The duration scales with width: a 300 px view with a density value of 2
     * animates for 150 ms.
     */
    public static void collapseWidth(final View view) {
        final int targetWidth = view.getMeasuredWidth();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                if (interpolatedTime == 1.0F) {
                    view.setVisibility(View.GONE);
                } else {
                    // At interpolatedTime 0.25 a 300 px view is set to 300 - 75 = 225 px.
                    view.getLayoutParams().width = targetWidth - (int)((float)targetWidth * interpolatedTime);
                    view.requestLayout();
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration((int) (targetWidth / Config.AnimationConfig.density));
        view.startAnimation(animation);
    }

    /**
     * Measures the view without limits to learn its natural width, sets the width to 0, makes the
     * view visible, then grows it linearly to that width. With a natural width of 120 px the width
     * is 60 px halfway through. On the last frame the width becomes WRAP_CONTENT instead of a
     * fixed number, so later text changes can still resize the view.
     */
    public static void expandWidth(final View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetWidth = view.getMeasuredWidth();
        view.getLayoutParams().width = 0;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                view.getLayoutParams().width = interpolatedTime == 1.0F ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)((float)targetWidth * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration((int) (targetWidth / Config.AnimationConfig.density));
        view.startAnimation(animation);
    }

    /**
     * Runs after the details response is parsed in getJSON. Fills the description and the install
     * and preview buttons, then the module strip, the rating chart and the rating bar with
     * reviews, in that order.
     */
    private void showAppDetails(){
        final TextView textView = (TextView)findViewById(R.id.descriptionText);
        final TextView seeMore = (TextView)findViewById(R.id.btnSeeMore);
        textView.setText(appItem.getDescription());
        seeMore.setTextColor(Color.parseColor(marketData.getMainColor()));
        // After the first layout, text longer than four lines is clamped to four and the See more
        // button is shown; shorter text stays in full. collapseNeeded becomes false in both cases,
        // which toggleDescription reads as collapsed. The listener removes itself after the first
        // call, so later layouts do not clamp again.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(collapseNeeded){
                    collapseNeeded = false;
                    if(textView.getLineCount() > 4){
                        seeMore.setVisibility(View.VISIBLE);
                        // maxLines is set through an ObjectAnimator with zero duration, which
                        // applies the value at once; toggleDescription animates the same property
                        // over 100 ms.
                        ObjectAnimator.ofInt(textView, "maxLines", new int[]{4}).setDuration(0).start();
                    }
                }
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        seeMore.setOnClickListener(this);

        final TextView installBtn = (TextView) findViewById(R.id.installBtn);
        final TextView previewBtn = (TextView) findViewById(R.id.previewBtn);
        installBtn.setBackgroundColor(Color.parseColor(marketData.getMainColor()));
        installBtn.setOnClickListener(this);
        previewBtn.setOnClickListener(this);
        appInstaller = new AppData(appItem.getId(), this);

        // Status "1" gives the buttons the same look that addToFavorites sets after a successful
        // install; any other status keeps the colours set above.
        if (AppData.Session.getStatus().equals("1")) {
            installBtn.setText(getResources().getString(R.string.menu_label_202));
            installBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.market_light_gray_color));
            installBtn.setTextColor(ContextCompat.getColor(this, R.color.black));
            previewBtn.setText(getResources().getString(R.string.menu_label_137));
            previewBtn.setBackgroundColor(Color.parseColor(marketData.getMainColor()));
            previewBtn.setTextColor(ContextCompat.getColor(this, R.color.white));
        }

        addModuleItems();
        setupRatingChart();
        setupRatingBar();
    }
    /**
     * Adds one tappable cell per module of appItem to bizinfoInappLayout. Each cell shows an asset
     * icon named after the module id and a name label tagged "mname" plus the id; the click
     * handler uses that tag to find and toggle the label. A failure in one cell is printed, and
     * the loop moves on to the next module.
     */
    private void addModuleItems(){
         final ViewGroup group = (ViewGroup) findViewById(R.id.bizinfoInappLayout);

        for (ModuleItem module : appItem.getModules()) {
            try {
                LayoutInflater inflater = getLayoutInflater();
                View convertView = inflater.inflate(R.layout.paptapbizinappitem, (ViewGroup) findViewById(R.id.main_wrapper), false);
                final ImageView icon = (ImageView) convertView.findViewById(R.id.bizInfoModulesIcon);
                final TextView textView = (TextView) convertView.findViewById(R.id.bizInfoModulesName);
                textView.setText(module.getName());
                textView.setTag(String.format("mname%s", module.getId()));
                // For module id 12 the icon comes from graphics/features/mod12.png in the assets,
                // resized to 50 by 50.
                final String imgName = String.format("mod%s.png", module.getId());
                try {
                    Picasso.with(this)
                            .load(String.format("file:///android_asset/%s", String.format("%s%s", "graphics/features/", imgName)))
                            .resize(50, 50)
                            .into(icon, new Callback() {
                                // After loading, the drawable that Picasso set is read back as a
                                // bitmap and replaced by a copy tinted in the main colour; onError
                                // does nothing.
                                @Override
                                public void onSuccess() {
                                    Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
                                    Bitmap coloredBitmap = Utils.tintBitmap(bitmap, Color.parseColor(marketData.getMainColor()));
                                    icon.setImageBitmap(coloredBitmap);
                                }
                                @Override
                                public void onError() {

                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The module is stored as the cell's tag so the shared click handler can read it
                // back.
                convertView.setTag(module);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A non-empty module description is shown in moduleDescription; an empty
                        // one hides that view.
                        ModuleItem moduleItem = (ModuleItem)v.getTag();
                        if(!moduleItem.getDescription().equals("")){
                            findViewById(R.id.moduleDescription).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.moduleDescription)).setText(moduleItem.getDescription());
                        }
                        else{
                            findViewById(R.id.moduleDescription).setVisibility(View.GONE);
                        }
                        // A visible label is collapsed and expandedModuleIndex is cleared.
                        // Otherwise the label recorded in expandedModuleIndex, if any, is
                        // collapsed, and this label is expanded and recorded. Example: with module
                        // 7 expanded, tapping module 3 collapses mname7, expands mname3 and sets
                        // the index to 3. Module ids must parse as integers.
                        TextView textView = (TextView) v.findViewWithTag(String.format("mname%s", moduleItem.getId()));
                        if (textView.getVisibility() == View.VISIBLE) {
                            MainApp.collapseWidth(textView);
                            expandedModuleIndex = -1;
                        } else {
                            if(expandedModuleIndex != Integer.parseInt(moduleItem.getId()) && expandedModuleIndex != -1){
                                MainApp.collapseWidth((TextView) group.findViewWithTag(String.format("mname%s", expandedModuleIndex)));
                            }
                            expandWidth(textView);
                            expandedModuleIndex = Integer.parseInt(moduleItem.getId());
                        }
                    }
                });
                group.addView(convertView);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints the average to one decimal with the US locale, so 3.66 shows as "3.7" with a dot on
     * any device. It then builds a horizontal bar chart with no labels, legend, borders or touch.
     * getJSON calls it again after a rating is submitted.
     */
    private void setupRatingChart(){

        double avarage = Double.parseDouble(appItem.getAverage());
        ((TextView)findViewById(R.id.avarageRating)).setText(String.format(Locale.US, "%.1f", avarage));
        HorizontalBarChart chart = (HorizontalBarChart) findViewById(R.id.ratingChart);

        // Five bars, one per star value. The colours follow bar order: four variants of the main
        // colour from Utils.colorWithAlpha with the suffixes 33, 66, 99 and CC, then the plain
        // main colour.
        BarDataSet set1 = new BarDataSet(buildRatingEntries(), "");
        set1.setColors(Utils.colorWithAlpha(marketData.getMainColor(), "33"),Utils.colorWithAlpha(marketData.getMainColor(), "66"),Utils.colorWithAlpha(marketData.getMainColor(), "99"),Utils.colorWithAlpha(marketData.getMainColor(), "CC"),Color.parseColor(marketData.getMainColor()));
        set1.setDrawValues(false);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);

        // Both Y axes are switched off and the X axis draws nothing, so only the bars remain.
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLinesBehindData(false);
        leftAxis.setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLinesBehindData(false);
        rightAxis.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLinesBehindData(false);

        chart.setData(data);
        chart.getDescription().setEnabled(false);
        chart.setDrawBorders(false);
        chart.setDrawGridBackground(false);
        chart.getLegend().setEnabled(false);
        chart.setTouchEnabled(false);
        // Zero viewport offsets let the bars fill the chart view edge to edge; animateY grows them
        // over 1000 ms each time the chart is set up.
        chart.setViewPortOffsets(0, 0, 0, 0);
        chart.animateY(1000);
        chart.invalidate();
    }

    /**
     * X positions 0 to 4 hold the counts for ratings "1" to "5", so the bar at x = 4 is the
     * five-star count.
     */
    private ArrayList<BarEntry> buildRatingEntries(){
        ArrayList<BarEntry> entries = new ArrayList<>();

        entries.add(new BarEntry(0, appItem.getRatingCount("1")));
        entries.add(new BarEntry(1, appItem.getRatingCount("2")));
        entries.add(new BarEntry(2, appItem.getRatingCount("3")));
        entries.add(new BarEntry(3, appItem.getRatingCount("4")));
        entries.add(new BarEntry(4, appItem.getRatingCount("5")));

        return entries;
    }

    /**
     * Shows the user's own rating and review text and loads the stored user picture when that
     * preference is non-empty. It tints the stars through the third layer of the progress
     * drawable, wires the rate and all-reviews buttons, hides the own review when it is empty,
     * then adds the review list.
     */
    private void setupRatingBar(){
        RatingBar ratingBar = (RatingBar) findViewById(R.id.bizinfoRating);
        ratingBar.setRating(Float.parseFloat(appItem.getMyReview().getRating()));

        if(!Utils.getPref("usr_image", this).isEmpty()){
            final ImageView userImage = (ImageView) findViewById(R.id.employeePic);
            Picasso.with(this).load(Utils.getPref("usr_image", this)).into(userImage);
        }

        ((LayerDrawable) ratingBar.getProgressDrawable()).getDrawable(2)
                .setColorFilter(Color.parseColor(marketData.getMainColor()), PorterDuff.Mode.SRC_ATOP);

        final TextView allReviews = (TextView) findViewById(R.id.buttonMoreReviews);
        findViewById(R.id.buttonRate).setOnClickListener(this);
        allReviews.setOnClickListener(this);
        ((TextView) findViewById(R.id.myReview)).setText(appItem.getMyReview().getText());
        ((TextView) findViewById(R.id.buttonRate)).setTextColor(Color.parseColor(marketData.getMainColor()));
        allReviews.setTextColor(Color.parseColor(marketData.getMainColor()));

        // The view is only hidden here; getJSON makes it visible again when a submitted review has
        // text.
        if(appItem.getMyReview().getText().isEmpty())
            findViewById(R.id.myReview).setVisibility(View.GONE);


        addReviews();
    }

    /**
     * Appends one inflated row per review to reviewsWrapper without clearing it first, which is
     * why getJSON removes the old rows before calling it again. Blank names fall back to a default
     * label. The date and picture are set only when non-empty, and the date string must parse as a
     * long timestamp.
     */
    private void addReviews(){
        LinearLayout reviewsWrapper = (LinearLayout) findViewById(R.id.reviewsWrapper);
        for(Review review : appItem.getReviews()){
            // Inflated with a null parent, so the root's layout attributes from the XML are not
            // applied; addView gives the row default params.
            View reviewView = inflater.inflate(R.layout.market_review_layout, null);
            RatingBar ratingBar = (RatingBar) reviewView.findViewById(R.id.reviewRating);
            // The stars take the main colour the same way as the main rating bar: the third layer
            // of the progress drawable gets a SRC_ATOP colour filter.
            ratingBar.setRating(Float.parseFloat(review.getRating()));
            ((LayerDrawable) ratingBar.getProgressDrawable()).getDrawable(2)
                    .setColorFilter(Color.parseColor(marketData.getMainColor()), PorterDuff.Mode.SRC_ATOP);

            TextView reviewName = (TextView) reviewView.findViewById(R.id.reviewName);
            reviewName.setText(review.getName().isEmpty() ? getString(R.string.menu_label_224) : review.getName());

            TextView reviewText = (TextView) reviewView.findViewById(R.id.reviewText);
            reviewText.setText(review.getText());

            if(!review.getDate().isEmpty()){
                TextView reviewDate = (TextView) reviewView.findViewById(R.id.reviewDate);
                reviewDate.setText(Utils.formatDate(Long.parseLong(review.getDate())));
            }

            if(!review.getImage().isEmpty()){
                ImageView reviewPic = (ImageView) reviewView.findViewById(R.id.reviewPic);
                Picasso.with(this).load(review.getImage()).into(reviewPic);
            }

            reviewsWrapper.addView(reviewView);
        }
        // The button appears when the total review count is above 3, for example 4; with 3 or
        // fewer it keeps its layout visibility.
        if(appItem.getReviewCount() > 3)
            findViewById(R.id.buttonMoreReviews).setVisibility(View.VISIBLE);

    }

    /**
     * Opens the base popup, then inflates the rating form into popupData and fills it with the
     * user's existing rating and review. The send button, btnMakePurchase, routes through onClick
     * to submitRating, which reads the form from popupView.
     */
    private void showRatePopup(){
        showPopup("");
        LinearLayout group = (LinearLayout)findViewById(R.id.popupData);
        popupView = inflater.inflate(R.layout.market_popup_rank, group, true);
        LinearLayout makePurchase = (LinearLayout)popupView.findViewById(R.id.btnMakePurchase);
        makePurchase.setOnClickListener(this);
        makePurchase.setBackgroundColor(Color.parseColor(marketData.getMainColor()));
        RatingBar ratingBar = (RatingBar)popupView.findViewById(R.id.rateRating);
        ratingBar.setRating(Float.parseFloat(appItem.getMyReview().getRating()));
        ((LayerDrawable) ratingBar.getProgressDrawable()).getDrawable(2)
                .setColorFilter(Color.parseColor(marketData.getMainColor()), PorterDuff.Mode.SRC_ATOP);
        ((EditText)popupView.findViewById(R.id.textBox)).setText(appItem.getMyReview().getText());
        ((TextView)popupView.findViewById(R.id.mainLabel)).setText(String.format("%s \"%s\"", getString(R.string.rate), appItem.getName()));

        if(!Utils.getPref("usr_image", this).isEmpty()){
            final ImageView userImage = (ImageView) popupView.findViewById(R.id.ratePic);
            Picasso.with(this).load(Utils.getPref("usr_image", this)).into(userImage);
        }
    }

    /**
     * A rating of 0 means no star was chosen, so a toast asks for one and nothing is sent.
     * Otherwise the rating, stored user name and review go to the setRating action as task index
     * 2. Offline, the popup closes and the no-connection notice shows.
     */
    private void submitRating(){
        float rating = ((RatingBar)popupView.findViewById(R.id.rateRating)).getRating();
        String review = ((EditText)popupView.findViewById(R.id.textBox)).getText().toString();
        if(rating == 0){
            Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.select_rating), "error", false);
            return;
        }
        if (Utils.isOnline(this)){
            // %s formats the rating float, so 4 stars is sent as "4.0". The id, name and review
            // are URL-encoded, so a review of "nice app" is sent as "nice+app".
            new JsonTask(2, this, this)
                    .execute(String.format("%s/api/app_market.php?action=%s&bizid=%s&rating=%s&name=%s&review=%s", Utils.getPref("paptapUrl", this), "setRating", encodeQueryValue(String.valueOf(appItem.getId())), rating, encodeQueryValue(Utils.getPref("usr_name", this)), encodeQueryValue(review)), null);
        }
        else{
            closePopup();
            showNoConnection(false);
        }
    }

    /**
     * Every Java platform must support UTF-8, so the checked exception is not expected; it is
     * rethrown unchecked instead of being handled. A null value is passed straight to URLEncoder.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens MarketSimple with Reviews_Fragment and both data objects, using request code 0.
     */
    private void openAllReviews(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("app_data", appItem);
        bundle.putSerializable("market_data", marketData);
        bundle.putString("fragment", "Reviews_Fragment");
        bundle.putString("label", getString(R.string.allreviews));
        Intent intent = new Intent(this, MarketSimple.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    /**
     * Switches the description between the full text and four lines and changes the button label;
     * 999 lines acts as no practical limit. With collapseNeeded false (clamped) it expands and
     * sets the flag. Otherwise it clamps again and clears the flag. Both animate maxLines over 100
     * ms.
     */
    private void toggleDescription(){
        TextView textView = (TextView)findViewById(R.id.descriptionText);
        TextView seeMore = (TextView)findViewById(R.id.btnSeeMore);
        if(!collapseNeeded)
        {
            collapseNeeded = true;
            ObjectAnimator.ofInt(textView, "maxLines", new int[] {999}).setDuration(100).start();
            seeMore.setText(getResources().getString(R.string.menu_label_380));
        }
        else{
            collapseNeeded = false;
            ObjectAnimator.ofInt(textView, "maxLines", new int[] {4}).setDuration(100).start();
            seeMore.setText(getResources().getString(R.string.menu_label_325));
        }
    }

    /**
     * Sets the session category, reports an "entry" event for the item, and opens a reduced copy
     * holding only the id, name, icon and preview fields through openApp. Any exception is logged
     * and the preview is not opened.
     */
    private void openPreview(){
        AppData.Session.setCategory("category.Category");
        try {
            ConnectionHelper.send(String.valueOf(appItem.getId()), "entry", "");
            AppItem item = new AppItem();
            item.setId(String.valueOf(appItem.getId()));
            item.setName(appItem.getName());
            item.setIcon(appItem.getIcon());
            item.setPreviewInfo(appItem.getPreviewInfo());
            item.setPreviewExtra(appItem.getPreviewExtra());
            openApp(item);
        } catch (Exception e) {
            Log.w("error", e.getMessage());
        }
    }

    /**
     * Offline shows a toast. Online, the install button is disabled, the session's current id and
     * icon are set for the analytics call in addToFavorites, and a new AppData is made. Status "0"
     * posts the progress dialog to the UI thread and starts the worker thread.
     */
    private void installApp() {
        if (!Utils.isOnline(getApplicationContext())) {
            Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        } else {
            findViewById(R.id.installBtn).setClickable(false);
            AppData.Session.current.setId(appItem.getId());
            AppData.Session.current.setIcon(appItem.getIcon());
            appInstaller = new AppData(appItem.getId(), this);

            if (AppData.Session.getStatus().equals("0")) {
                installing = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(MainApp.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getResources().getString(R.string.menu_label_54));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressDialog.setMax(100);
                        progressDialog.show();
                    }
                });

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The worker sends an "install" event and runs appInstaller.install, passing the
                // dialog for progress when it exists. It re-enables the button, then reports the
                // install to the server: "ok" posts code 1, any other reply or a JSONException
                // posts code 0 with errorMessage set. Other exceptions use the communication error
                // text. installing is cleared on every path.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ConnectionHelper.send(String.valueOf(appItem.getId()), "install", "");
                            String response = "";
                            if(progressDialog != null){
                                appInstaller.install(MainApp.this, true, progressDialog);
                                if(progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                            else{
                                appInstaller.install(MainApp.this, true);
                            }

                            // setClickable changes a view, so it is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.installBtn).setClickable(true);
                                }
                            });

                            try {
                                response = ApiClient.installApp(appItem.getId(), MainApp.this);
                            } catch (JSONException e) {
                                installing = false;
                                errorMessage  = e.getMessage();
                                messageHandler.sendEmptyMessage(0);
                                return;
                            }
                            installing = false;
                            if(response.equals("ok")){
                                messageHandler.sendEmptyMessage(1);
                            }
                            else{
                                errorMessage = response;
                                messageHandler.sendEmptyMessage(0);
                            }

                        } catch (Exception e) {
                            installing = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.installBtn).setClickable(true);
                                }
                            });
                            errorMessage = getResources().getString(R.string.comunication_error);
                            messageHandler.sendEmptyMessage(0);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * onClick calls this when the session status is "1". Offline shows a toast; online shows a
     * confirmation dialog built from custom_alert.
     */
    public void btnRemove_click() {
        if (!Utils.isOnline(this)) {
            Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        } else {
            LayoutInflater inflater = getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.custom_alert, (ViewGroup) findViewById(R.id.main_wrapper), false);

            dialog = new AlertDialog.Builder(this)
                    .setPositiveButton(getResources().getString(R.string.menu_label_40), null)
                    .setNegativeButton(getResources().getString(R.string.menu_label_41), null)
                    .create();

            // The window flags change after show(), once the dialog has a window. Clearing
            // FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear. The second setSoftInputMode
            // replaces the resize mode set just before it.
            dialog.setView(alertLayout, 0, 0, 0, 0);
            dialog.show();
            Window window = dialog.getWindow();

            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            TextView dialogText = (TextView) alertLayout.findViewById(R.id.text);
            dialogText.setText(getResources().getString(R.string.menu_label_42));
            // The listeners are attached after show() because getButton returns null before the
            // dialog is shown. Setting them on the buttons directly also stops the automatic
            // dismiss, so each listener dismisses the dialog itself.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    dialog.dismiss();
                    // The worker removes the item locally through a new AppData, registers this
                    // activity as its listener, then asks the server to uninstall. "ok" posts code
                    // 2; anything else posts code 0 with errorMessage set. Other exceptions also
                    // clear the session's installing flag.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String response = "";

                                appInstaller = new AppData(appItem.getId(), MainApp.this);
                                appInstaller.remove(appItem.getId(), MainApp.this);
                                appInstaller.setListener(MainApp.this);

                                try {
                                    response = ApiClient.uninstallApp(appItem.getId(), MainApp.this);
                                } catch (JSONException e) {
                                    errorMessage = e.getMessage();
                                    messageHandler.sendEmptyMessage(0);
                                    return;
                                }
                                if (response.equals("ok")) {
                                    messageHandler.sendEmptyMessage(2);
                                } else {
                                    errorMessage = response;
                                    messageHandler.sendEmptyMessage(0);
                                }
                            } catch (Exception e) {
                                AppData.Session.setInstalling(false);
                                errorMessage = getResources().getString(R.string.comunication_error);
                                messageHandler.sendEmptyMessage(0);
                            }
                        }
                    }).start();
                }
            });

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Receives the worker codes on the main thread: 0 hides the loading overlay and shows
     * errorMessage as a toast, 1 calls addToFavorites, and 2 calls removeFromFavorites. For every
     * code, a progress dialog that is still showing is dismissed first.
     */
    private static class MessageHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a finished activity reachable; when the
         * activity is gone, the message is ignored.
         */
        private final WeakReference<MainApp> appRef;

        public MessageHandler(MainApp app) {
            appRef = new WeakReference<>(app);
        }

        @Override
        public void handleMessage(Message msg) {
            MainApp app = appRef.get();
            if (app != null) {
                try {
                    if(app.progressDialog != null && app.progressDialog.isShowing()) {
                        app.progressDialog.dismiss();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                if (msg.what == 0) {
                    app.hideLoading();
                    Utils.showToast(app, (ViewGroup) app.findViewById(R.id.custom_toast_layout_id), app.errorMessage, "error");
                }

                if (msg.what == 1) {
                    app.addToFavorites();
                }

                if (msg.what == 2) {
                    app.removeFromFavorites();
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Switches the buttons to the look used for status "1" and records the install with
     * AnalyticsTracker using the session's current id and icon. It appends appItem to the
     * Favorites list, saves it, then calls onAppInstalled. The item is appended without checking
     * whether an entry with the same id exists.
     */
    private void addToFavorites(){
        final TextView installBtn = (TextView) findViewById(R.id.installBtn);
        final TextView previewBtn = (TextView) findViewById(R.id.previewBtn);
        installBtn.setText(getResources().getString(R.string.menu_label_202));
        installBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.market_light_gray_color));
        installBtn.setTextColor(ContextCompat.getColor(this, R.color.black));
        previewBtn.setText(getResources().getString(R.string.menu_label_137));
        previewBtn.setBackgroundColor(Color.parseColor(marketData.getMainColor()));
        previewBtn.setTextColor(ContextCompat.getColor(this, R.color.white));

        AnalyticsTracker analyticsTracker = new AnalyticsTracker(this);
        analyticsTracker.trackInstall(AppData.Session.current.getId(), AppData.Session.current.getIcon());

        // A stored list replaces the field when present; otherwise the field's current contents
        // are extended.
        final Object o = Utils.getObject("Favorites");
        if (o != null)
            favorites = (ArrayList<AppItem>) o;
        favorites.add(appItem);
        Utils.setObject("Favorites", favorites);
        onAppInstalled(appItem.getId());
    }

    /**
     * Hides the loading overlay, records the uninstall, clears the session's installing flag and
     * restores the not-installed button look. It then drops every stored favorite whose id equals
     * appItem's. Removing through the iterator lets the list shrink during the loop without a
     * ConcurrentModificationException.
     */
    private void removeFromFavorites(){
        hideLoading();
        AnalyticsTracker analyticsTracker = new AnalyticsTracker(this);
        analyticsTracker.trackUninstall(AppData.Session.current.getId(), AppData.Session.current.getIcon());
        AppData.Session.setInstalling(false);
        final TextView installBtn = (TextView) findViewById(R.id.installBtn);
        final TextView previewBtn = (TextView) findViewById(R.id.previewBtn);
        installBtn.setText(getResources().getString(R.string.menu_label_135));
        installBtn.setBackgroundColor(Color.parseColor(marketData.getMainColor()));
        installBtn.setTextColor(ContextCompat.getColor(this, R.color.white));
        previewBtn.setText(getResources().getString(R.string.menu_label_134));
        previewBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.market_light_gray_color));
        previewBtn.setTextColor(ContextCompat.getColor(this, R.color.black));
        final Object o = Utils.getObject("Favorites");
        if (o != null) {
            favorites = (ArrayList<AppItem>) o;
            Iterator<AppItem> itr = favorites.iterator();
            while (itr.hasNext()) {
                AppItem item = itr.next();
                if (item.getId().equals(appItem.getId()))
                    itr.remove();
            }
        }
        // When nothing was stored, the in-memory list is written back unchanged.
        Utils.setObject("Favorites", favorites);
    }

    /**
     * The base class handles the click first. Each button id has its own if. The back arrow is
     * ignored during an install. Preview, install or remove, and all reviews need a connection and
     * otherwise show the no-connection notice.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() ==  R.id.arrowBack && !installing) {
            finish();
        }
        if(v.getId() == R.id.btnSeeMore){
            toggleDescription();
        }
        if (v.getId() == R.id.previewBtn) {
            if (Utils.isOnline(this))
                openPreview();
            else
                showNoConnection(false);
        }
        if (v.getId() == R.id.installBtn) {
            if (Utils.isOnline(this)) {
                // Status "1" makes the same button start removal instead of installation.
                if (AppData.Session.getStatus().equals("1"))
                    btnRemove_click();
                else
                    installApp();
            }
            else
                showNoConnection(false);
        }
        if (v.getId() == R.id.buttonRate) {
            rateAction();
        }

        if (v.getId() == R.id.buttonMoreReviews) {
            if(Utils.isOnline(this)) {
                openAllReviews();
            }
            else
                showNoConnection(false);
        }

        if(v.getId() == R.id.btnMakePurchase){
            submitRating();
        }
    }

    /**
     * Picks one of three steps. With no stored user name, a dialog offers the profile screen under
     * request code 11. With a name but the item not in favorites, a dialog offers a preview.
     * Otherwise, when online, the rating popup opens.
     */
    private void rateAction(){
        if (Utils.getPref("usr_name", this).isEmpty()) {
            final View alertLayout = getLayoutInflater().inflate(R.layout.custom_alert, null);

            final AlertDialog alert = new AlertDialog.Builder(this)
                    .setPositiveButton(getResources().getString(R.string.menu_label_109), null)
                    .setNegativeButton(getResources().getString(R.string.menu_label_148), null)
                    .create();
            alert.setView(alertLayout, 0, 0, 0, 0);
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            alert.show();
            alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            TextView text = (TextView) alertLayout.findViewById(R.id.text);
            text.setText(getResources().getString(R.string.registertorate));
            // After the profile screen returns, onActivityResult runs this method again when a
            // user name has been saved.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("market_data", marketData);
                    bundle.putString("fragment", "Profile_Fragment");
                    bundle.putString("label", getString(R.string.editprofile));
                    Intent intent = new Intent(MainApp.this, MarketSimple.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 11);
                    alert.dismiss();
                }
            });
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });
        }
        else{
            if(!isFavorite(appItem.getId())){
                final View alertLayout = getLayoutInflater().inflate(R.layout.custom_alert, null);

                final AlertDialog alert = new AlertDialog.Builder(this)
                        .setPositiveButton(getResources().getString(R.string.menu_label_134), null)
                        .setNegativeButton(getResources().getString(R.string.menu_label_148), null)
                        .create();
                alert.setView(alertLayout, 0, 0, 0, 0);
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                alert.show();
                alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                TextView text = (TextView) alertLayout.findViewById(R.id.text);
                text.setText(getResources().getString(R.string.getorpreviewtorate));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openPreview();
                        alert.dismiss();
                    }
                });
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
            }
            else {
                if(Utils.isOnline(this))
                    showRatePopup();
                else
                    showNoConnection(false);
            }
        }
    }

    /**
     * During an install the back button is ignored; while the loading flag is set, it closes the
     * popup instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (!installing) {
            if (loading)
                closePopup();
            else
                super.onBackPressed();
        }
    }

    /**
     * Handles JsonTask results by index: 0 is a failed request and shows a communication error, 1
     * is the details reply from onCreate, 2 is the reply to submitRating. The loading overlay is
     * hidden first in every case. Parse errors are only printed, so a malformed details reply
     * leaves the screen unfilled.
     */
    @Override
    public void getJSON(int index, String json) {
        hideLoading();
        if(index == 0){
            Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
        }

        if(index == 1){
            try {
                // appItem is replaced by the parsed object, so showAppDetails works from server
                // data rather than the intent extra.
                appItem = AppParser.parse(new JSONObject(json));
                showAppDetails();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(index == 2){
            try {
                // Updates the reviews, own review, average and rate counts from the reply, then
                // refreshes the average text, own rating, own review, chart and review list, and
                // closes the popup. The key "avarage" is read exactly as spelled. The review rows
                // are removed first because addReviews only appends.
                JSONObject responseData = new JSONObject(json);
                appItem.setReviews(responseData.getJSONArray("reviews"));
                appItem.setMyReviews(responseData.getJSONArray("my_reviews"));
                appItem.setAverage(responseData.getString("avarage"));
                appItem.setRates(responseData.getJSONArray("rates"));
                double avarage = Double.parseDouble(appItem.getAverage());
                ((TextView)findViewById(R.id.avarageRating)).setText(String.format(Locale.US, "%.1f", avarage));
                ((RatingBar) findViewById(R.id.bizinfoRating)).setRating(Float.parseFloat(appItem.getMyReview().getRating()));
                ((TextView)findViewById(R.id.myReview)).setText(appItem.getMyReview().getText());
                if(!appItem.getMyReview().getText().isEmpty()){
                    findViewById(R.id.myReview).setVisibility(View.VISIBLE);
                }
                setupRatingChart();
                ((LinearLayout)findViewById(R.id.reviewsWrapper)).removeAllViews();
                addReviews();
                closePopup();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on result code 11, whatever the request code. If a user name is now stored,
        // the user picture is reloaded at 200 by 200 and rateAction runs again, this time past the
        // profile dialog.
        if(resultCode == 11){
            if(!Utils.getPref("usr_name", this).isEmpty()){
                if(!Utils.getPref("usr_image", this).isEmpty()){
                    final ImageView userImage = (ImageView) findViewById(R.id.employeePic);
                    Picasso.with(this).load(Utils.getPref("usr_image", this)).resize(200, 200).into(userImage);
                }
                rateAction();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
