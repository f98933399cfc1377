/*
 * Runs an in-app checkout screen: it lists the stored cart, collects shipping and billing details,
 * and keeps subtotal, membership discount, tax, shipping and total in step. It then either records
 * a cash or zero-total order, or carries a card or PayPal payment through a chain of Zooz requests
 * before sending the order. Startup goes from onCreate through an optional program fetch (request
 * 629) that can enable card and PayPal, then a benefits request (635) whose handler builds the
 * whole view in setupCartView on the UI thread. Every network reply comes back through getJSON,
 * which dispatches on the numeric request id, so each payment step starts only when the previous
 * reply arrives. Form listeners, the total routines and payment replies all write into one shared
 * order object and the amount fields, which submitOrder reads at the end.
 */
package com.jaltaTix;

import static java.util.Locale.ENGLISH;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.selmedor.AppSettings;
import com.selmedor.CartHelper;
import com.selmedor.ConnectionHelper;
import com.selmedor.EmptyViewFactory;
import com.helpers.ItemHelper;
import com.paptap.R;
import com.data.model.AppData;
import com.data.model.Loyalty;
import com.data.model.Order;
import com.data.model.Product;
import com.ui.ProgressLoader;
import com.ui.SimpleListAdapter;
import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.api.external.requests.AddPaymentMethod;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;
import com.zooz.common.client.ecomm.utils.UniqueTransactionId;

import config.AnimationConfig;
import devTools.CardValidator;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonRequestTask;
import devTools.JsonTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout activity that is also the callback target for three interfaces. The benefit dialog
 * reports to onBenefitSelected or onBenefitCancelled, and the Zooz add-payment-method task reports
 * to onZoozResponse or onZoozError. Every JSON request started here reports to getJSON with its
 * request id. The fields below hold the state that has to survive between those callbacks, because
 * each callback sees only the activity and not the step that started it.
 */
public class ActionPopUp extends BizBaseActivity implements EmptyViewFactory.BenefitSelectListener, JsonRequestTask.ZoozListener, JsonTask.JsonCallback {

    ProgressLoader loader = null;
    /**
     * Text of the expiry field after the previous edit. The expiry watcher compares it with the
     * new text to tell a typed second digit, which gets a slash appended, from a deleted slash,
     * which also drops the digit before it.
     */
    String lastExpiry = "";
    /**
     * Values from the launch extras. pageLayout picks the screen: "purchase" builds the checkout
     * and "customers" shows the credentials layout. Any other value makes onCreate set no content
     * view.
     */
    String address = "", label = "", pageLayout = "";
    RadioButton payPalRadio, creditCardRadio, cashRadio;
    /**
     * selectedShippingId holds the shipping option that was checked before a cart change, so
     * populateShippingOptions can check the same option again when the rebuilt list arrives. It
     * stays empty until populateCart records one after a removal.
     */
    String htmlContent, pushMessage, selectedShippingId = "";
    /**
     * Payment methods on offer. Card and PayPal start false and only readAcceptedPaymentMethods
     * switches them on, when the configured program lists them. Cash comes from the session
     * setting and is refused whenever an existing order was passed in.
     */
    private boolean cashAllowed, payPalAllowed, creditCardAllowed;
    /**
     * Amounts in the shop currency. discountRate and taxRate are percentages that updateTotalsView
     * reads from the session. The other three are rounded to cents by updateTotalsView or
     * updateTotals, and updateTotals reuses the rate and discount left by updateTotalsView instead
     * of reading them again.
     */
    private float discountRate, taxRate, discountAmount, totalAmount;
    /**
     * customerCursor is read again by the buy button's worker to choose between updating and
     * inserting the local customer row. shippingCursor supplies the last saved shipping address
     * used for prefilling.
     */
    Cursor customerCursor, shippingCursor;
    /**
     * Order supplied by the caller. When present it replaces order in setupCartView and rows use
     * the simpler request layout. Email and phone are then neither shown nor validated, cash is
     * not offered, and completeOrder does not save a new local order.
     */
    Order orderData;
    String customerId2;
    /**
     * Cart rows for the current table. Quantity changes, deletions and reward cancellation mutate
     * the list in place, and it is reloaded from the database after a reward is applied.
     */
    ArrayList<Product> cartItems2;
    ImageLoader imageLoader2;
    String templateName;
    String themeName;
    TextView countryLabel;
    TextView stateLabel;
    Spinner countrySpinner;
    Spinner stateSpinner;
    /**
     * Outcome of the last commit reply. errorMessage2 holds the server's error description, which
     * is shown when the commit fails.
     */
    boolean paymentSucceeded = false;
    String errorMessage2 = "";
    /**
     * Last shipping option list received. Each option's array index equals the RadioButton id
     * given in populateShippingOptions, and populateCart relies on that to map the checked button
     * back to an option id.
     */
    JSONArray shippingOptions = new JSONArray();
    /**
     * Set once an item is removed. The next populateCart then rebuilds the items JSON and requests
     * tax and shipping again instead of keeping the old quote.
     */
    boolean cartChanged = false;

    /**
     * Zooz
     */
    private String zoozUrl = "https://app.zooz.com/";
    /**
     * Must equal the programId of a published program in the fetched list, or card and PayPal stay
     * disabled. It is also passed to the Zooz controller configuration when a card is added.
     */
    private String programId;
    private String bizAccountId;
    private static ZoozException zoozException;
    /**
     * Token from a successful openPayment reply. Every later call in the payment chain uses it:
     * adding the card, the sale or authorize request, the verify redirect URL and the commit. It
     * must therefore be set before startPaymentRequest runs.
     */
    private String paymentToken;
    /**
     * Set by onZoozResponse after the card is added. It is sent in the sale request and, for
     * methods other than PayPal, as paymentMethodToken in submitOrder.
     */
    private String paymentMethodToken;

    /**
     * Running sum of quantity times price. populateCart adds each row to the current value, so
     * callers such as refreshCart must zero it before rebuilding. addToSubtotal and recalcSubtotal
     * adjust it after quantity edits or deletions.
     */
    private float subTotal = 0f;
    /**
     * Becomes true as soon as populateCart meets an item whose shipping flag is "1", and nothing
     * in this class sets it back to false. It decides whether the shipping section is opened and
     * validated, and whether the billing header is numbered 2 or 3.
     */
    private boolean requiresShipping = false;

    private float taxAmount;
    /**
     * Rebuilt from cartItems2 by buildItemsJson and null until that first runs. submitOrder,
     * completeOrder, requestTax and the openPayment builder read it, and the paths that lead to
     * them call buildItemsJson first.
     */
    private JSONArray itemsJson;

    /**
     * True when the "express" extra is "1". The summary and comments are then hidden, the payment
     * section opens at once, totals come from orderData, and the membership discount is forced to
     * zero.
     */
    boolean expressCheckout = false;
    String userIdNumber;
    private String bizName;

    /**
     * Read once when the activity is constructed. Every amount label and payment request uses this
     * value, even if the session currency changes later.
     */
    private String currency = AppData.Session.getCurrency();

    /**
     * Order being built. Form fields, totals, the shipping choice and payment results are written
     * into it from many places, and submitOrder turns it into the request parameters.
     */
    private Order order = new Order();
    /**
     * Card data kept between asynchronous steps. The buy button stores the CVV for methods other
     * than cash, and saveCustomerDetails stores the expiry and number. showScratchEmpty reads all
     * three once the openPayment reply arrives on a different callback.
     */
    private String cvv;
    private String cardNumber;
    private String cardExpiry;
    /**
     * Public IP address fetched in sendPaymentRequest, or an empty string when that lookup fails.
     * It is sent with the sale and again with the order.
     */
    private String ipAddress;
    /**
     * Redirect URL from a successful non-card authorize reply; refreshNotifications loads it in
     * the WebView.
     */
    private String redirectUrl;
    /**
     * Add-to-calendar switch state, returned to the caller in the meeting result extras.
     */
    private boolean addToCalendar = false;

    TextView totalToPayLabel;
    /**
     * Chooses the booking cart table over the regular one and changes which result codes are
     * returned. populateCart also turns it on when it meets an item of type "3".
     */
    boolean isMeeting = false;
    /**
     * Container of cart rows, kept in a field so that removal, reward cancellation and the
     * confirmation view can reach the rows after populateCart.
     */
    LinearLayout productsLayout;
    /**
     * Main scroll view. Variation text views disallow its touch interception while they are
     * touched, and its own touch listener allows interception again.
     */
    ScrollView mainScroll;

    /**
     * Reads the launch extras, styles the window and, for the purchase layout, starts the request
     * chain that ends in setupCartView. The cart view is not built here, so none of the wiring
     * done in setupCartView exists until the benefits reply has been handled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, because every read below goes through this
        // bundle.
        Bundle extras = getIntent().getExtras();
        // isMeeting keeps its default of false unless the caller sends the key.
        if (extras.containsKey("isMeeting")) {
            isMeeting = extras.getBoolean("isMeeting");
        }
        address = extras.getString("Address");
        label = extras.getString("Label");
        pageLayout = extras.getString("Layout");

        customerId2 = extras.getString("cust_id");
        htmlContent = extras.getString("html");
        pushMessage = extras.getString("push_message");
        // Only the exact string "1" enables express checkout; a missing extra leaves it false.
        if (extras.getString("express") != null) {
            expressCheckout = extras.getString("express").equals("1");
        }

        // A missing or wrongly typed orderData extra is ignored and leaves orderData null, which
        // makes this a new order.
        try {
            orderData = (Order) extras.getSerializable("orderData");
        } catch (Exception ignored) {
        }
        // imageLoader2 loads the product images, while the background and SVG icons use the
        // inherited imageLoader.
        imageLoader2 = new ImageLoader(this);
        templateName = AppData.Session.theme.getTemplate();
        themeName = AppData.Session.theme.getThemeName();
        // layoutType and bizId are inherited fields, given this screen's values here.
        layoutType = "0";
        bizId = AppData.Session.biz.getId();

        // The keyboard starts hidden and the window resizes when it appears, so the long form can
        // scroll above it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Content is laid out behind the status bar. On API 21 and later the bar itself gets a
        // translucent black tint.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#99000000"));
        }

        // Only the purchase layout runs the checkout setup. Everything below that looks up
        // checkout views assumes billing_page was inflated.
        if (pageLayout.equals("purchase")) {
            setContentView(R.layout.billing_page);
            // Cash needs both the session switch and a new order, so a passed-in order never
            // offers cash.
            cashAllowed = AppData.Session.isCashEnabled() && orderData == null;
            mainScroll = findViewById(R.id.main_scroll);
            // Returning false lets the scroll view handle the touch normally. Re-allowing
            // interception here undoes the disallow set by the variation text views in
            // populateCart once a touch lands elsewhere.
            mainScroll.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    mainScroll.requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            });

            // With a Zooz account configured, card and PayPal availability is read from the
            // program list first (request 629), and readAcceptedPaymentMethods then asks for
            // benefits. Without an account, card and PayPal stay off and benefits are requested
            // directly. Both paths end in loadBenefits, which posts setupCartView, so the cart
            // view always waits for the benefits reply.
            if (!AppData.Session.getZoozAccountId().isEmpty()) {
                bizAccountId = AppData.Session.getZoozAccountId();
                programId = AppData.Session.getZoozProgramId();
                bizName = AppData.Session.getZoozBizName();
                new Thread(this::fetchPrograms).start();

            } else {
                payPalAllowed = false;
                creditCardAllowed = false;
                // Requests the "benefits" data with every last-id parameter at 0. The reply is
                // tagged 635 and getJSON passes it to loadBenefits.
                HashMap<String, String> p = new HashMap<>();
                p.put("type", "benefits");
                p.put("lastmessageid", "0");
                p.put("lastpushid", "0");
                p.put("lastreminderid", "0");
                AppSettings.requestData(this::getJSON, p, 635);
            }
        } else if (pageLayout.equals("customers")) {
            setContentView(R.layout.customers_page);
            startCredentials(false);
        }
        applyTheme();

        // textAboutUsHeader must exist in whichever layout was set, because it is filled with the
        // Label extra without a null check.
        TextView aboutUsHeaderTV = findViewById(R.id.textAboutUsHeader);

        aboutUsHeaderTV.setText(label);
        RelativeLayout main = findViewById(R.id.container_main);
        // The background image path is built from the themeUrl preference and the template name.
        // The image is cached under the theme folder with the 320 by 568 size arguments.
        String bgUrl = String.format("%s/templates/%s/new_background.jpg",
                devTools.Utils.getPref("themeUrl", this), templateName);
        imageLoader.loadBackground(bgUrl, this, main,
                String.format("theme/%s", themeName), 320, 568);

        // Only layouts that contain gradientShade get a top-to-bottom fade, from half-opaque black
        // to fully transparent, with square corners.
        View gradientShade = findViewById(R.id.gradientShade);
        if (gradientShade != null) {
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x80000000, 0x00000000});
            gd.setCornerRadius(0f);
            devTools.Utils.setBackground(gradientShade, gd);
        }
    }

    /**
     * Starts the program list request with no body. Its reply is tagged 629, and getJSON passes it
     * to parsePrograms.
     */
    private void fetchPrograms() {
        new JsonRequestTask(this::getJSON, 629).execute();
    }

    /**
     * Builds the whole purchase screen once benefits are loaded. It loads the cart, wires the
     * summary, shipping and billing accordions, and prefills fields from the stored customer and
     * shipping rows. It attaches a watcher and focus listener to every input, fills the cart
     * through populateCart, and finally selects the default payment method. The order of steps
     * matters: populateCart sets the order amount that handleVerifyResponse parses when the
     * default method label is written near the end.
     */
    public void setupCartView() {

        // An existing order becomes the working order, so its stored values are what the labels
        // below start from.
        if (orderData != null) {
            order = orderData;
        }

        // Meetings read the booking table. Every later cart write must use the same table, which
        // getCartTableName derives from isMeeting.
        if (isMeeting) {
            cartItems2 = CartHelper.getCartItems(AppData.Session.biz.getId(),
                    "tbl_cart_booking");
        } else {
            cartItems2 = CartHelper.getCartItems(AppData.Session.biz.getId(),
                    "tbl_cart");
        }
        CartHelper.prepareItems(cartItems2);
        ImageView closeImageButton = findViewById(R.id.imgButtonClose);

        // Closing without paying returns 623 for meetings and 626 otherwise. The back-to-shopping
        // button and onBackPressed return the same codes.
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMeeting) {
                    setResult(623, null);
                } else {
                    setResult(626, null);
                }
                finish();
            }
        });

        // An empty cart stops setup here unless the checkout is express, which needs no cart rows.
        // Any progress indicator is dismissed so the message can be read.
        if (cartItems2.size() == 0 && !expressCheckout) {
            TextView noItems = (TextView) findViewById(R.id.nothing_here);
            noItems.setText(getResources().getString(R.string.menu_label_267));
            noItems.setVisibility(View.VISIBLE);
            dismissProgress();
        } else {

            // The discount row starts visible; showChatBadge hides it again when the computed
            // discount is zero.
            findViewById(R.id.membershipDiscountLayout).setVisibility(View.VISIBLE);
            final RelativeLayout summaryLayout = findViewById(R.id.summeryCollaps);
            final LinearLayout shippingCollapse = findViewById(R.id.shippingCollapse);
            final LinearLayout finishCollapse = findViewById(R.id.finishCollapse);
            final LinearLayout checkoutButtonLayout = findViewById(R.id.checkout_button_layout);
            final RelativeLayout paymentTypeButtonLayout = findViewById(R.id.payment_type_button_layout);
            final LinearLayout shippingLayout = findViewById(R.id.shippingLayout);
            final RelativeLayout paymentLayout = findViewById(R.id.paymentLayout);
            final RelativeLayout billingHeaderLayout = findViewById(R.id.billingHeaderLayout);


            findViewById(R.id.totalSaparator).setVisibility(View.VISIBLE);
            checkoutButtonLayout.setVisibility(View.VISIBLE);
            TextView checkOutBtn = findViewById(R.id.checkoutBtn);

            checkOutBtn.setText(getResources().getString(R.string.menu_label_314));
            checkOutBtn.setTextColor(Color.parseColor(devTools.Utils.formatColor(AppData.Session.theme.getButtonTextColor())));

            // The button background must be a GradientDrawable shape so its fill and border can be
            // recolored with the theme's button color. The same cast is used on every themed
            // button in this class.
            GradientDrawable greyFill = (GradientDrawable) checkOutBtn
                    .getBackground();
            greyFill.setColor(Color.parseColor(AppData.Session.theme.getButtonColor()));
            greyFill.setStroke(1, Color.parseColor(AppData.Session.theme.getButtonColor()));

            TextView imageBackBtn = findViewById(R.id.backShoppingBtn);
            imageBackBtn.setText(getResources().getString(R.string.menu_label_383));
            ImageView arrowSummeryImage = findViewById(R.id.arrow_summery_img);


            // The arrow icon is loaded from the theme URL and tinted with cartBlack at 16 by 16.
            // The accordion toggles below swap it between this down arrow and an up arrow.
            imageLoader.loadSvg(String.format(
                            "%s/templates/%s/accordeon_arrow.svg",
                            devTools.Utils.getPref("themeUrl", this), themeName),
                    "accordeon_arrow.svg", arrowSummeryImage,
                    String.format("theme/%s", themeName),
                    getResources().getString(R.string.cartBlack), 16, 16);

            LinearLayout arrowSummeryBtn = findViewById(R.id.arrow_summery);
            // Toggles the summary section. A visible section collapses to height 0 and gets the
            // down arrow; a hidden one expands and gets the up arrow.
            arrowSummeryBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (summaryLayout.getVisibility() == View.VISIBLE) {
                        devTools.Utils.collapseTo(summaryLayout, 0, null);
                        imageLoader.loadSvg(String.format(
                                        "%s/templates/%s/accordeon_arrow.svg",
                                        devTools.Utils.getPref("themeUrl", ActionPopUp.this),
                                        themeName),
                                "accordeon_arrow.svg", arrowSummeryImage,
                                String.format("theme/%s", themeName),
                                getResources().getString(R.string.cartBlack), 16,
                                16);

                    } else {
                        devTools.Utils.expand(summaryLayout);
                        imageLoader.loadSvg(String.format(
                                        "%s/templates/%s/arrow_up.svg",
                                        devTools.Utils.getPref("themeUrl", ActionPopUp.this),
                                        themeName),
                                "arrow_up.svg", arrowSummeryImage,
                                String.format("theme/%s", themeName),
                                getResources().getString(
                                        R.string.cartBlack), 16,
                                16);

                    }
                }

            });
            final ImageView arrowShippingImage = findViewById(R.id.arrow_shipping_img);

            LinearLayout arrowShippingBtn = findViewById(R.id.arrow_shipping);
            // Same toggle for the shipping section; the continue button also collapses this
            // section when it moves on to payment.
            arrowShippingBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (shippingCollapse.getVisibility() == View.VISIBLE) {
                        devTools.Utils.collapseTo(shippingCollapse, 0, null);
                        imageLoader.loadSvg(String.format(
                                        "%s/templates/%s/accordeon_arrow.svg",
                                        devTools.Utils.getPref("themeUrl", ActionPopUp.this),
                                        themeName),
                                "accordeon_arrow.svg", arrowShippingImage,
                                String.format("theme/%s", themeName),
                                getResources()
                                        .getString(R.string.cartBlack),
                                16, 16);

                    } else {
                        devTools.Utils.expand(shippingCollapse);
                        imageLoader.loadSvg(String.format(
                                        "%s/templates/%s/arrow_up.svg",
                                        devTools.Utils.getPref("themeUrl", ActionPopUp.this),
                                        themeName),
                                "arrow_up.svg", arrowShippingImage,
                                String.format("theme/%s", themeName),
                                getResources().getString(
                                        R.string.cartBlack), 16,
                                16);

                    }
                }
            });

            // Back to shopping returns the same result codes as the close button and leaves the
            // cart untouched.
            imageBackBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (isMeeting) {
                        setResult(623, null);
                    } else {
                        setResult(626, null);
                    }
                    finish();

                }
            });

            // Express checkout skips the summary, billing header, comments and checkout button and
            // opens the payment section directly.
            if (expressCheckout) {
                checkoutButtonLayout.setVisibility(View.GONE);
                findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.finishCollapse).setVisibility(View.VISIBLE);
                findViewById(R.id.summeryLayout).setVisibility(View.GONE);
                findViewById(R.id.billingHeaderLayout).setVisibility(View.GONE);
                paymentLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.commentsLayout).setVisibility(View.GONE);
                billingHeaderLayout.requestFocus();

            }
            TextView paymentButton = findViewById(R.id.payment_button);

            paymentButton.setText(getResources().getString(R.string.menu_label_248).toUpperCase());
            paymentButton.setTextColor(Color.parseColor(devTools.Utils.formatColor(AppData.Session.theme.getButtonTextColor())));

            GradientDrawable parmentGreyFill = (GradientDrawable) paymentButton.getBackground();
            parmentGreyFill.setColor(Color.parseColor(AppData.Session.theme.getButtonColor()));
            parmentGreyFill.setStroke(1, Color.parseColor(AppData.Session.theme.getButtonColor()));

            // Moves from shipping to payment. Meetings skip shipping validation. With a zero total
            // the method picker is hidden; otherwise it appears only when more than one method is
            // allowed, for example card and cash give a count of 2. An invalid form turns this
            // button orange with the error text, and the next edit restores it through
            // styleOkButton.
            paymentButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (isMeeting || validateShippingForm()) {
                        if (totalAmount == 0) {
                            findViewById(R.id.payTypeLayout).setVisibility(View.GONE);
                        } else {
                            int methodsCount = 0;
                            methodsCount += payPalAllowed ? 1 : 0;
                            methodsCount += creditCardAllowed ? 1 : 0;
                            methodsCount += cashAllowed ? 1 : 0;
                            if (methodsCount > 1) {
                                findViewById(R.id.payTypeLayout)
                                        .setVisibility(View.VISIBLE);
                            }
                        }

                        // Replaces the continue button with the buy button, collapses shipping
                        // behind its down arrow, opens the payment block and puts focus on the
                        // cardholder name.
                        paymentTypeButtonLayout.setVisibility(View.GONE);
                        findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
                        devTools.Utils.collapseTo(shippingCollapse, 0, null);
                        imageLoader.loadSvg(String.format(
                                        "%s/templates/%s/accordeon_arrow.svg",
                                        devTools.Utils.getPref("themeUrl", ActionPopUp.this),
                                        themeName),
                                "accordeon_arrow.svg", arrowShippingImage,
                                String.format("theme/%s", themeName),
                                getResources().getString(
                                        R.string.cartBlack), 16,
                                16);
                        arrowShippingBtn.setVisibility(View.VISIBLE);
                        paymentLayout.setVisibility(View.VISIBLE);
                        devTools.Utils.expand(finishCollapse);
                        findViewById(R.id.nameEdit).requestFocus();
                    } else {
                        ((GradientDrawable) v.getBackground()).setColor(
                                ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
                        ((TextView) v).setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.white));
                        ((TextView) v).setText(getResources().getString(R.string.menu_label_253));
                    }
                }
            });


            final TextView termsText = (TextView) findViewById(R.id.terms);
            LinearLayout secondBlockLayout = findViewById(R.id.secondBlockLayout);
            LinearLayout payTypeLayout = findViewById(R.id.payTypeLayout);
            totalToPayLabel = findViewById(R.id.totalToPayLabel);
            TextView labelPowered = (TextView) findViewById(R.id.labelPowered);
            TextView zoozLink = (TextView) findViewById(R.id.zoozLink);
            final TextView termsLabel = (TextView) findViewById(R.id.termsLabel);
            CheckBox termsCheckBox = findViewById(R.id.termsCheckBox);

            RelativeLayout ccLayout = (RelativeLayout) findViewById(R.id.ccLayout);
            RelativeLayout haveCCLayout = (RelativeLayout) findViewById(R.id.haveCCLayout);
            Button cbUseSavedCC = (Button) findViewById(R.id.cbUseSavedCC);
            TextView useSavedCC = (TextView) findViewById(R.id.useSavedCC);
            TextView paymentMethodValue = (TextView) findViewById(R.id.paymentMethodValue);
            paymentMethodValue.setText(getResources().getString(R.string.menu_label_264));
            cbUseSavedCC.setText(getResources().getString(R.string.menu_label_265));
            useSavedCC.setText(String.format("%s %s", getResources().getString(R.string.menu_label_246), order.getLastFourDigits()));
            // Any change to the terms box clears the error styling on the buy button and resets
            // the terms label from orange to gray.
            termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    styleOkButton();
                    termsLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this,
                            R.color.purchaceLabelGray));
                }
            });
            // Switching from the saved card to manual entry only swaps which layout is visible; no
            // stored card data is used.
            cbUseSavedCC.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ccLayout.setVisibility(View.VISIBLE);
                    haveCCLayout.setVisibility(View.GONE);


                }
            });
            final LinearLayout ccButton = findViewById(R.id.ccButton);
            final LinearLayout paypalButton = findViewById(R.id.paypalButton);

            final LinearLayout cashButton = findViewById(R.id.cashButton);

            creditCardRadio = (RadioButton) findViewById(R.id.ccRB);
            payPalRadio = (RadioButton) findViewById(R.id.ppRB);
            cashRadio = (RadioButton) findViewById(R.id.cashRB);
            // RadioButton tinting needs API 21, so older devices keep the default color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                creditCardRadio.setButtonTintList(ColorStateList.valueOf(Color
                        .parseColor(getResources().getString(R.string.cartBlack))));
                payPalRadio.setButtonTintList(ColorStateList.valueOf(Color
                        .parseColor(getResources().getString(R.string.cartBlack))));
                cashRadio.setButtonTintList(ColorStateList.valueOf(Color
                        .parseColor(getResources().getString(R.string.cartBlack))));
            }
            // Each method button checks its own radio, clears the other two, stores the method on
            // the order and rewrites the total label. Only the card button shows the card-entry
            // block.
            ccButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    secondBlockLayout.setVisibility(View.VISIBLE);
                    order.setPaymentMethodType("CreditCard");
                    totalToPayLabel.setText(handleVerifyResponse("CreditCard"));
                    creditCardRadio.setChecked(true);
                    payPalRadio.setChecked(false);
                    cashRadio.setChecked(false);

                }
            });
            paypalButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    secondBlockLayout.setVisibility(View.GONE);
                    order.setPaymentMethodType("PayPal");
                    totalToPayLabel.setText(handleVerifyResponse("PayPal"));
                    creditCardRadio.setChecked(false);
                    payPalRadio.setChecked(true);
                    cashRadio.setChecked(false);

                }
            });

            cashButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    secondBlockLayout.setVisibility(View.GONE);
                    order.setPaymentMethodType("Cash");
                    totalToPayLabel.setText(handleVerifyResponse("Cash"));
                    creditCardRadio.setChecked(false);
                    payPalRadio.setChecked(false);
                    cashRadio.setChecked(true);

                }
            });
            final TextView emailError = findViewById(R.id.emailLabel);
            final EditText emailEdit = findViewById(R.id.emailEdit);
            final TextView phoneError = (TextView) findViewById(R.id.phoneLabel);
            final EditText phoneEdit = findViewById(R.id.phoneEdit);

            final EditText commentsEdit = findViewById(R.id.commentsEdit);

            final TextView labelCCnumber = findViewById(R.id.ccLabel);
            final TextView ccNumberError = findViewById(R.id.creditLabel);
            final EditText ccNumberEdit = findViewById(R.id.creditEdit);
            final TextView nameError = findViewById(R.id.nameLabel);
            final EditText nameEdit = findViewById(R.id.nameEdit);
            final TextView dateError = findViewById(R.id.dateLabel);
            final EditText dateEdit = findViewById(R.id.dateEdit);
            final TextView cvvError = findViewById(R.id.cvvLabel);
            final EditText cvvEdit = findViewById(R.id.cvvEdit);

            final EditText nameShippingEdit = findViewById(R.id.nameShippingEdit);
            final TextView nameShippingErrorLabel = (TextView) findViewById(R.id.nameShippingLabel);
            final EditText address1ShippingEdit = findViewById(R.id.address1ShippingEdit);
            final TextView address1ShippingErrorLabel = (TextView) findViewById(R.id.address1ShippingLabel);
            final EditText address2ShippingEdit = findViewById(R.id.address2ShippingEdit);
            final EditText cityShippingEdit = findViewById(R.id.cityShippingEdit);
            final TextView cityShippingErrorLabel = (TextView) findViewById(R.id.cityShippingLabel);
            final EditText zipShippingEdit = findViewById(R.id.zipShippingEdit);
            final TextView zipShippingErrorLabel = (TextView) findViewById(R.id.zipShippingLabel);
            stateLabel = (TextView) findViewById(R.id.stateShippingLabel);
            countryLabel = (TextView) findViewById(R.id.countryShippingLabel);

            final EditText phoneShippingEdit = findViewById(R.id.phoneShippingEdit);
            final TextView phoneShippingErrorLabel = (TextView) findViewById(R.id.phoneShippingLabel);
            final TextView shippingTypeLabel = findViewById(R.id.shippingTypeLabel);
            final TextView shippingTopLabel = findViewById(R.id.shippingTopLabel);
            final TextView shippingTopLabel2 = findViewById(R.id.shippingTopLabel2);
            shippingTypeLabel.setText(getResources().getString(R.string.menu_label_382));
            shippingTopLabel.setText(getResources().getString(R.string.menu_label_364));
            shippingTopLabel2.setText(getResources().getString(R.string.menu_label_364));
            countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
            stateSpinner = (Spinner) findViewById(R.id.spinnerState);

            // Falls back to the shared customer id when the caller did not pass one.
            if (customerId2 == null) {
                customerId2 = AnimationConfig.customerId;
            }

            // A value of 0 selects the empty placeholder row in the country and state spinners
            // when there is no saved shipping address.
            int stateId = 0, countryId = 0;
            customerCursor = ConnectionHelper.getCustomer(
                    AppData.Session.biz.getId(), customerId2);
            shippingCursor = CartHelper.getShippingCursor();

            // Prefill happens only when a saved shipping row exists, and the customer's name,
            // email and phone are copied too when a customer row exists. Each label is made
            // visible only when its field gets text, the same rule the text watchers below keep.
            if ((shippingCursor != null && shippingCursor.getCount() > 0)) {
                if (customerCursor != null && customerCursor.getCount() > 0) {

                    if (!devTools.Utils
                            .isEmpty(customerCursor.getString(customerCursor
                                    .getColumnIndex("cust_first_name")))) {
                        nameEdit.setText(customerCursor
                                .getString(customerCursor
                                        .getColumnIndex("cust_first_name")));
                        nameError.setVisibility(View.VISIBLE);
                    }

                    if (!devTools.Utils
                            .isEmpty(customerCursor.getString(customerCursor
                                    .getColumnIndex("cust_email")))) {
                        emailEdit.setText(customerCursor.getString(customerCursor
                                .getColumnIndex("cust_email")));
                        emailError.setVisibility(View.VISIBLE);
                    }

                    if (!devTools.Utils
                            .isEmpty(customerCursor.getString(customerCursor
                                    .getColumnIndex("cust_phone1")))) {
                        phoneEdit.setText(customerCursor.getString(customerCursor
                                .getColumnIndex("cust_phone1")));
                        phoneError.setVisibility(View.VISIBLE);
                    }
                }

                String shippingName = shippingCursor.getString(shippingCursor.getColumnIndex("ord_sip_name"));
                if (!devTools.Utils.isEmpty(shippingName)) {
                    nameShippingEdit.setText(shippingName);
                    nameShippingErrorLabel.setVisibility(View.VISIBLE);
                }

                String address1 = shippingCursor.getString(shippingCursor.getColumnIndex("ord_sip_address1"));
                if (!devTools.Utils.isEmpty(address1)) {
                    address1ShippingEdit.setText(address1);
                    address1ShippingErrorLabel.setVisibility(View.VISIBLE);
                }

                String address2 = shippingCursor.getString(shippingCursor
                        .getColumnIndex("ord_sip_address2"));
                if (!devTools.Utils.isEmpty(address2)) {
                    address2ShippingEdit.setText(address2);
                }

                String city = shippingCursor.getString(shippingCursor
                        .getColumnIndex("ord_sip_city"));
                if (!devTools.Utils.isEmpty(city)) {
                    cityShippingEdit.setText(city);
                    cityShippingErrorLabel.setVisibility(View.VISIBLE);
                }

                String zip = shippingCursor.getString(shippingCursor.getColumnIndex("ord_sip_zip"));
                if (!devTools.Utils.isEmpty(zip)) {
                    zipShippingEdit.setText(zip);
                    zipShippingErrorLabel.setVisibility(View.VISIBLE);
                }

                // State and country are stored as numeric ids. They are handed to the spinners,
                // which select the row with the same id.
                String stateStr = shippingCursor.getString(shippingCursor.getColumnIndex("ord_sip_state"));
                if (!devTools.Utils.isEmpty(stateStr)) {
                    stateId = Integer.parseInt(stateStr);
                }

                String countryStr = shippingCursor.getString(shippingCursor.getColumnIndex("ord_sip_country"));

                if (!devTools.Utils.isEmpty(countryStr)) {
                    countryId = Integer.parseInt(countryStr);
                }
                String shippingPhone = shippingCursor.getString(shippingCursor.getColumnIndex("ord_sip_phone"));
                if (!devTools.Utils.isEmpty(shippingPhone)) {
                    phoneShippingEdit.setText(shippingPhone);
                    phoneShippingErrorLabel.setVisibility(View.VISIBLE);
                }
            }
            // Filling the country spinner also fills the state spinner and, once a real country is
            // selected, requests tax and shipping for it.
            populateCountrySpinner(stateId, countryId, countrySpinner);


            // Checkout requires registration first, and unregistered users go to the credentials
            // flow. For registered users, name, email, phone and shipping contact are refreshed
            // from a new customer query and the summary collapses. The shipping section then opens
            // when an item needs shipping; otherwise the payment section opens directly.
            findViewById(R.id.checkoutBtn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!ConnectionHelper.isRegistered(AppData.Session.biz.getId())) {
                        startCredentials(true);
                    } else {
                        customerCursor = ConnectionHelper.getCustomer(AppData.Session.biz.getId(),
                                customerId2);
                        if (customerCursor != null && customerCursor.getCount() > 0) {
                            if (!devTools.Utils.isEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_first_name")))) {
                                nameEdit.setText(customerCursor.getString(customerCursor
                                        .getColumnIndex("cust_first_name")));
                                nameError.setVisibility(View.VISIBLE);
                            }

                            if (!devTools.Utils.isEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_email")))) {
                                emailEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_email")));
                                emailError.setVisibility(View.VISIBLE);
                            }

                            if (!devTools.Utils.isEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_phone1")))) {
                                phoneEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_phone1")));
                                phoneError.setVisibility(View.VISIBLE);
                            }

                            if ((shippingCursor != null && shippingCursor.getCount() > 0)) {
                                String shippingPhone = shippingCursor.getString(shippingCursor.getColumnIndex("ord_sip_phone"));

                                if (!devTools.Utils.isEmpty(shippingPhone)) {
                                    phoneShippingEdit.setText(shippingPhone);
                                    phoneShippingErrorLabel.setVisibility(View.VISIBLE);
                                }

                                String shippingName = shippingCursor
                                        .getString(shippingCursor.getColumnIndex("ord_sip_name"));
                                if (!devTools.Utils.isEmpty(shippingName)) {
                                    nameShippingEdit.setText(shippingName);
                                    nameShippingErrorLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        checkoutButtonLayout.setVisibility(View.GONE);
                        arrowSummeryBtn.setVisibility(View.VISIBLE);
                        devTools.Utils.collapseTo(summaryLayout, 0, null);
                        if (requiresShipping) {
                            shippingLayout.setVisibility(View.VISIBLE);
                            paymentTypeButtonLayout.setVisibility(View.VISIBLE);
                            devTools.Utils.expand(shippingCollapse);
                        } else {

                            findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
                            paymentLayout.setVisibility(View.VISIBLE);
                            devTools.Utils.expand(finishCollapse);
                            billingHeaderLayout.requestFocus();

                        }
                    }
                }
            });
            // Each input below follows one pattern. The label above it shows the field name and
            // the hint repeats it. The underline is tinted gray. A text watcher resets the buy
            // button and shows the label only while the field has text, and a focus listener
            // darkens the label while the field is focused.
            String name = getResources().getString(R.string.menu_label_247);

            nameShippingErrorLabel.setText(name);
            name = getResources().getString(R.string.menu_label_247);
            nameShippingEdit.setHint(name);
            nameShippingEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            nameShippingEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            nameShippingEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit clears an earlier validation error on both the buy and continue
                    // buttons.
                    styleOkButton();
                    // INVISIBLE rather than GONE keeps the label's space, so the field does not
                    // jump when its first character is typed.
                    if (nameShippingEdit.getText().toString().equals("")) {
                        nameShippingErrorLabel.setVisibility(View.INVISIBLE);
                    } else {
                        nameShippingErrorLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Focusing resets the underline from the orange error tint back to gray and darkens
            // the label; losing focus restores the lighter label color.
            nameShippingEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        nameShippingEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        nameShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        nameShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            name = getResources().getString(R.string.menu_label_86);

            address1ShippingErrorLabel.setText(name);
            name = getResources().getString(R.string.menu_label_310);

            address1ShippingEdit.setHint(name);
            address1ShippingEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            address1ShippingEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            address1ShippingEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (address1ShippingEdit.getText().toString().equals("")) {
                        address1ShippingErrorLabel.setVisibility(View.INVISIBLE);
                    } else {
                        address1ShippingErrorLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            address1ShippingEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        address1ShippingEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        address1ShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        address1ShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            name = getResources().getString(R.string.menu_label_311);

            address2ShippingEdit.setHint(name);
            address2ShippingEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            address2ShippingEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            address2ShippingEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (address1ShippingEdit.getText().toString().equals("")
                            && address2ShippingEdit.getText().toString()
                            .equals("")) {
                        address1ShippingErrorLabel.setVisibility(View.INVISIBLE);
                    } else {
                        address1ShippingErrorLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            address2ShippingEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        address2ShippingEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        address1ShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        address1ShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });
            name = getResources().getString(R.string.menu_label_87);

            cityShippingErrorLabel.setText(name);

            name = getResources().getString(R.string.menu_label_87);
            cityShippingEdit.setHint(name);
            cityShippingEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            cityShippingEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            cityShippingEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (cityShippingEdit.getText().toString().equals("")) {
                        cityShippingErrorLabel.setVisibility(View.INVISIBLE);
                    } else {
                        cityShippingErrorLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            cityShippingEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        cityShippingEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        cityShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        cityShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            name = getResources().getString(R.string.menu_label_88);

            zipShippingErrorLabel.setText(name);

            name = getResources().getString(R.string.menu_label_88);
            zipShippingEdit.setHint(name);
            zipShippingEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            zipShippingEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            zipShippingEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (zipShippingEdit.getText().toString().equals("")) {
                        zipShippingErrorLabel.setVisibility(View.INVISIBLE);
                    } else {
                        zipShippingErrorLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            zipShippingEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        zipShippingEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        zipShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        zipShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });
            // State and country are spinners, so only their labels and underline tint are set
            // here. Their selection listeners in populateCountrySpinner and populateStateSpinner
            // handle the rest.
            stateLabel.setText(getResources().getString(R.string.menu_label_13));
            stateSpinner.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            countryLabel.setText(getResources().getString(R.string.menu_label_12));
            countrySpinner.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);

            name = getResources().getString(R.string.menu_label_245);

            phoneShippingErrorLabel.setText(name);

            name = getResources().getString(R.string.menu_label_245);
            phoneShippingEdit.setHint(name);
            phoneShippingEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));

            phoneShippingEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            phoneShippingEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (phoneShippingEdit.getText().toString().equals("")) {
                        phoneShippingErrorLabel.setVisibility(View.INVISIBLE);
                    } else {
                        phoneShippingErrorLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            phoneShippingEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        phoneShippingEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        phoneShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        phoneShippingErrorLabel.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            // Sections are numbered in display order: the summary is 1 and shipping is 2.
            // populateCart numbers billing 2 or 3, depending on whether any item needs shipping.
            TextView summaryLabel = findViewById(R.id.txtSummary);

            summaryLabel.setText(String.format("1. %s", getResources().getString(R.string.menu_label_305)));
            TextView shippingLabel = findViewById(R.id.txtShipping);

            shippingLabel.setText(String.format("2. %s", getResources().getString(
                    R.string.menu_label_308)));

            // populateCart must run before the default payment method is chosen below, because it
            // sets the order amount that handleVerifyResponse parses for the total label.
            populateCart();
            labelCCnumber.setText(getResources().getString(
                    R.string.menu_label_246));
            labelPowered.setText(getResources().getString(
                    R.string.menu_label_252));

            termsLabel.setText(getResources().getString(
                    R.string.menu_label_256));
            termsText.setText(getResources().getString(
                    R.string.menu_label_257));

            name = getResources().getString(R.string.menu_label_37);

            emailError.setText(name);

            name = getResources().getString(R.string.menu_label_37);
            emailEdit.setHint(name);
            emailEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            emailEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            emailEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (emailEdit.getText().toString().equals("")) {
                        emailError.setVisibility(View.INVISIBLE);
                    } else {
                        emailError.setVisibility(View.VISIBLE);
                    }
                }
            });
            emailEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        emailEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        emailError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        emailError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            name = getResources().getString(R.string.menu_label_245);

            phoneError.setText(name);

            name = getResources().getString(R.string.menu_label_245);
            phoneEdit.setHint(name);
            phoneEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));

            phoneEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            phoneEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (phoneEdit.getText().toString().equals("")) {
                        phoneError.setVisibility(View.INVISIBLE);
                    } else {
                        phoneError.setVisibility(View.VISIBLE);
                    }
                }
            });
            phoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        phoneEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        phoneError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        phoneError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            commentsEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);

            name = getResources().getString(R.string.menu_label_246);

            ccNumberError.setText(name);

            name = getResources().getString(R.string.menu_label_246);
            ccNumberEdit.setHint(name);
            ccNumberEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            ccNumberEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            ccNumberEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (ccNumberEdit.getText().toString().equals("")) {
                        ccNumberError.setVisibility(View.INVISIBLE);
                    } else {
                        ccNumberError.setVisibility(View.VISIBLE);
                    }
                }
            });
            ccNumberEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ccNumberEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        ccNumberError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        ccNumberError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            name = getResources().getString(R.string.menu_label_247);

            nameError.setText(name);

            name = getResources().getString(R.string.menu_label_247);
            nameEdit.setHint(name);
            nameEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            nameEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            nameEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (nameEdit.getText().toString().equals("")) {
                        nameError.setVisibility(View.INVISIBLE);
                    } else {
                        nameError.setVisibility(View.VISIBLE);
                    }
                }
            });
            nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        nameEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        nameError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        nameError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            name = getResources().getString(R.string.menu_label_249);

            dateError.setText(name);

            name = "MM/YY";
            dateEdit.setHint(name);
            dateEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            dateEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            // Formats the expiry as MM/YY while typing. A second digit that forms a month up to 12
            // gets a slash appended, so "1" then "2" becomes "12/", while "13" loses its last
            // digit. Deleting the slash from "12/" leaves "12", which is cut to "1". A first digit
            // above 1 becomes "0N/", so "4" becomes "04/". Each setText re-enters this watcher,
            // and lastExpiry is updated last so the next call sees the final text.
            dateEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (dateEdit.getText().toString().equals("")) {
                        dateError.setVisibility(View.INVISIBLE);
                    } else {
                        dateError.setVisibility(View.VISIBLE);
                    }

                    String text = s.toString();

                    if (s.length() == 2 && !lastExpiry.endsWith("/")) {
                        int enteredMonth = Integer.parseInt(text);
                        if (enteredMonth <= 12) {
                            dateEdit.setText(dateEdit.getText().toString() + "/");
                            dateEdit.setSelection(dateEdit.getText().toString()
                                    .length());
                        } else {
                            dateEdit.getText().delete(s.length() - 1, s.length());
                        }
                    } else if (s.length() == 2 && lastExpiry.endsWith("/")) {
                        // text was deleted, remove the slash
                        Editable str = dateEdit.getText().delete(s.length() - 1, s.length());
                        dateEdit.setText(str.toString());
                        dateEdit.setSelection(dateEdit.getText().toString()
                                .length());

                    } else if (s.length() == 1) {
                        // A 0 or 1 could start a two-digit month, so it waits for the next digit;
                        // 2 to 9 can only be a single-digit month.
                        if (Integer.parseInt(text) > 1) {
                            dateEdit.setText("0" + dateEdit.getText().toString() + "/");
                        }
                        dateEdit.setSelection(dateEdit.getText().toString()
                                .length());
                    } else if (s.length() == 5) {
                        // With all five characters, the text is parsed strictly as MM/yy. A card
                        // counts as valid through the last day of its month, so the cut-off is the
                        // first instant of the next month. If now is not before that cut-off, the
                        // last digit is removed so an expired date cannot stay complete, and
                        // validateBillingForm then rejects the shorter value.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy", Locale.getDefault());
                        dateFormat.setLenient(false);
                        try {
                            Date d = dateFormat.parse(text);
                            Date now = new Date();
                            Calendar expiryEnd = Calendar.getInstance();
                            expiryEnd.setTime(d);
                            expiryEnd.add(Calendar.MONTH, 1);
                            if (!now.before(expiryEnd.getTime())) {
                                Editable str = dateEdit.getText().delete(s.length() - 1, s.length());
                                dateEdit.setText(str.toString());
                                dateEdit.setSelection(dateEdit.getText().toString()
                                        .length());
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }


                    }
                    lastExpiry = dateEdit.getText().toString();
                }
            });
            dateEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dateEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        dateError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        dateError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            name = getResources().getString(R.string.cvv);

            cvvError.setText(name);

            name = getResources().getString(R.string.cvv);
            cvvEdit.setHint(name);
            cvvEdit.setHintTextColor(ContextCompat.getColor(this,
                    R.color.purchacePlaceHolder));
            cvvEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                    PorterDuff.Mode.SRC_IN);
            cvvEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    styleOkButton();
                    if (cvvEdit.getText().toString().equals("")) {
                        cvvError.setVisibility(View.INVISIBLE);
                    } else {
                        cvvError.setVisibility(View.VISIBLE);
                    }
                }
            });
            cvvEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        cvvEdit.getBackground().setColorFilter(
                                ContextCompat.getColor(ActionPopUp.this,
                                        R.color.purchacePlaceHolder),
                                PorterDuff.Mode.SRC_IN);
                        cvvError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceGrayDark));
                    } else {
                        cvvError.setTextColor(ContextCompat.getColor(
                                ActionPopUp.this, R.color.purchaceLabelGray));
                    }
                }
            });

            // The payment provider link opens in an external browser through ACTION_VIEW.
            zoozLink.setClickable(true);
            zoozLink.setMovementMethod(LinkMovementMethod.getInstance());
            zoozLink.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            zoozLink.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://zooz.com"));
                    startActivity(browserIntent);
                }
            });
            termsText.setClickable(true);
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            termsText.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Loads the terms page into a dialog. The URL carries the biz id and whether the
            // checkout is express. A progress indicator is shown first, and the dialog appears
            // only when the page has finished loading, at which point the progress is dismissed.
            termsText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showProgress("");

                    final String url = String.format("%s/MobileShopTerms.php?bizid=%s&express=%s",
                            devTools.Utils.getPref("paptapUrl", ActionPopUp.this),
                            AppData.Session.biz.getId(), expressCheckout ? "1"
                                    : "0");
                    final View termsLayout = getLayoutInflater().inflate(
                            R.layout.mobile_terms,
                            (ViewGroup) findViewById(R.id.container_main),
                            false);

                    final AlertDialog dialog = new AlertDialog.Builder(
                            ActionPopUp.this)
                            .setPositiveButton(
                                    getResources().getString(
                                            R.string.menu_label_9), null)
                            .create();

                    // The custom layout fills the dialog with no spacing around it.
                    dialog.setView(termsLayout, 0, 0, 0, 0);
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // Clearing these flags lets the soft keyboard open for inputs inside the
                    // WebView. An AlertDialog whose view holds no text field keeps the keyboard
                    // away otherwise.
                    dialog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    WebView termsWebView = (WebView) termsLayout
                            .findViewById(R.id.aboutPapTapWV);
                    termsWebView.setHorizontalScrollBarEnabled(false);
                    termsWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                    termsWebView.setScrollbarFadingEnabled(false);
                    WebSettings ws = termsWebView.getSettings();
                    ws.setLoadsImagesAutomatically(true);
                    ws.setUseWideViewPort(true);
                    ws.setSupportZoom(true);
                    ws.setBuiltInZoomControls(true);
                    // No caching, so the terms are fetched fresh every time. JavaScript is enabled
                    // for the page.
                    ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    ws.setAppCacheEnabled(false);
                    ws.setJavaScriptEnabled(true);
                    termsWebView.loadUrl(url);
                    // The page starts at 50 percent scale; together with the wide viewport and
                    // built-in zoom, the reader can pinch to enlarge it.
                    termsWebView.setInitialScale(50);
                    termsWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            dialog.show();
                            // The positive button exists only after show, so its listener is
                            // attached here, and each click dismisses the dialog.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setOnClickListener
                                            (
                                                    new OnClickListener() {
                                                        @Override
                                                        public void onClick(View arg0) {
                                                            dialog.dismiss();

                                                        }
                                                    }
                                            );
                            dismissProgress();
                        }
                    });

                }
            });
            TextView btnOk = (TextView) findViewById(R.id.btn_ok_buy);
            btnOk.setTextColor(Color.parseColor(devTools.Utils.formatColor(AppData.Session.theme.getButtonTextColor())));

            GradientDrawable buyFill = (GradientDrawable) btnOk
                    .getBackground();
            buyFill.setColor(Color.parseColor(AppData.Session.theme.getButtonColor()));
            buyFill.setStroke(1, Color.parseColor(AppData.Session.theme.getButtonColor()));

            btnOk.setText(getResources().getString(R.string.menu_label_239)
                    .toUpperCase());

            // Buy button. It hides the keyboard and stops when offline or when validation fails.
            // Otherwise it copies every form field into the order and continues on a worker thread
            // behind a progress dialog the user cannot cancel.
            btnOk.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
                    if (!devTools.Utils.isOnline(ActionPopUp.this)) {
                        devTools.Utils.showToast(ActionPopUp.this,
                                (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.no_internet),
                                "error");
                        return;
                    }
                    if (!validateBillingForm()) {
                        return;
                    } else {
                        // The CVV is needed only by the card path in showScratchEmpty and
                        // sendPaymentRequest, so it is not captured for cash.
                        if (!cashRadio.isChecked()) {
                            cvv = cvvEdit.getText().toString();
                        }
                        order.setPhone(phoneEdit.getText().toString());
                        order.setEmail(emailEdit.getText().toString());
                        order.setName(nameEdit.getText().toString());
                        order.setShipName(nameShippingEdit.getText().toString());
                        order.setShipLine1(address1ShippingEdit.getText().toString());
                        order.setShipLine2(address2ShippingEdit.getText().toString());
                        order.setShipZip(zipShippingEdit.getText().toString());
                        order.setShipCity(cityShippingEdit.getText().toString());
                        // The selected spinner row's tag is stored as the country or state value.
                        // A spinner with no selected view leaves the order's earlier value.
                        if (countrySpinner.getSelectedView() != null) {
                            order.setShipCountry(countrySpinner.getSelectedView().getTag()
                                    .toString());
                        }
                        if (stateSpinner.getSelectedView() != null) {
                            order.setShipState(stateSpinner.getSelectedView().getTag()
                                    .toString());
                        }
                        order.setShipPhone(phoneShippingEdit.getText().toString());
                        order.setComments(commentsEdit.getText().toString());
                        progressDialog = ProgressDialog.show(ActionPopUp.this, "", getResources().getString(R.string.menu_label_258), true, false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (customerId2 == null) {
                                        customerId2 = AnimationConfig.customerId;
                                    }
                                    // Chooses between updating and inserting the local customer
                                    // row, based on the cursor read in setupCartView or by the
                                    // checkout button.
                                    if (customerCursor.getCount() > 0) {
                                        ConnectionHelper.updateCustomer(customerId2,
                                                order);
                                    } else {
                                        ConnectionHelper
                                                .insertCustomer(customerId2, order);
                                    }

                                    // Cash orders and zero totals need no payment provider. The
                                    // items JSON is built, and the confirmation view, which
                                    // submits the order, is shown on the UI thread. Other methods
                                    // continue in saveCustomerDetails, which sends the customer
                                    // record and keeps the card data for the later steps.
                                    if (cashRadio.isChecked() || totalAmount == 0) {
                                        buildItemsJson();
                                        runOnUiThread(() -> showConfirmation());
                                    } else {
                                        saveCustomerDetails(order.getName(),
                                                order.getEmail(), order.getPhone(),
                                                dateEdit.getText().toString(),
                                                ccNumberEdit.getText().toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    devTools.Utils.showToast(ActionPopUp.this,
                                            (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                                            getResources().getString(R.string.comunication_error),
                                            "error",
                                            false);

                                }

                            }

                            // Switches to the confirmation layout; applyHeaderTheme ends by
                            // calling submitOrder.
                            private void showConfirmation() {
                                applyHeaderTheme();
                            }
                        }).start();
                    }
                }
            });

            // Default method: card when it is allowed, else PayPal when it is allowed, else cash.
            // The label shows the order amount that populateCart just set.
            if (creditCardAllowed) {
                totalToPayLabel.setText(handleVerifyResponse("CreditCard"));
                creditCardRadio.setChecked(true);
            } else if (payPalAllowed) {
                totalToPayLabel.setText(handleVerifyResponse("PayPal"));
                payPalRadio.setChecked(true);
            } else {
                totalToPayLabel.setText(handleVerifyResponse("Cash"));
                cashRadio.setChecked(true);
            }

            // hide buttons not allowed
            int methodsCount = 0;
            // With exactly one allowed method, the picker is hidden and that method is forced.
            // With several, the buttons of unavailable methods are hidden and the order's method
            // follows the checked radio. With none allowed the count is 0, so the else branch runs
            // and hides every button.
            methodsCount += payPalAllowed ? 1 : 0;
            methodsCount += creditCardAllowed ? 1 : 0;
            methodsCount += cashAllowed ? 1 : 0;
            if (methodsCount == 1) {
                payTypeLayout.setVisibility(View.GONE);
                if (payPalAllowed) {
                    secondBlockLayout.setVisibility(View.GONE);
                    order.setPaymentMethodType("PayPal");
                    ccLayout.setVisibility(View.VISIBLE);
                    haveCCLayout.setVisibility(View.GONE);
                    creditCardRadio.setChecked(false);
                    cashRadio.setChecked(false);
                    payPalRadio.setChecked(true);
                }
                if (creditCardAllowed) {
                    secondBlockLayout.setVisibility(View.VISIBLE);
                    order.setPaymentMethodType("CreditCard");
                }
                if (cashAllowed) {
                    secondBlockLayout.setVisibility(View.GONE);
                    order.setPaymentMethodType("Cash");
                    ccLayout.setVisibility(View.VISIBLE);
                    haveCCLayout.setVisibility(View.GONE);
                    creditCardRadio.setChecked(false);
                    payPalRadio.setChecked(false);
                    cashRadio.setChecked(true);
                }
            } else {
                if (!payPalAllowed) {
                    paypalButton.setVisibility(View.GONE);
                } else if (payPalRadio.isChecked()) {
                    order.setPaymentMethodType("PayPal");
                }
                if (!creditCardAllowed) {
                    ccButton.setVisibility(View.GONE);
                    secondBlockLayout.setVisibility(View.GONE);
                    haveCCLayout.setVisibility(View.GONE);
                } else if (creditCardRadio.isChecked()) {
                    order.setPaymentMethodType("CreditCard");
                }
                if (!cashAllowed) {
                    cashButton.setVisibility(View.GONE);
                } else if (cashRadio.isChecked()) {
                    order.setPaymentMethodType("Cash");
                }
            }
            // Existing orders keep their contact details, so email and phone are hidden, and
            // validateBillingForm skips the email check for them.
            if (orderData != null) {
                findViewById(R.id.backShoppingBtnWrapper).setVisibility(View.GONE);
                findViewById(R.id.emailWrapper).setVisibility(View.GONE);
                findViewById(R.id.phoneWrapper).setVisibility(View.GONE);
            }
            dismissProgress();
        }
    }

    /**
     * Builds the amount line for a payment method type from the order's current amount, written
     * with two decimals in the English locale. For example, an amount of "12.5" gives "12.50" plus
     * the currency, placed between two resource strings and followed by the method's name. "Free"
     * returns only the complete-purchase text, and any other type returns an empty string. The
     * order amount must already hold a number, or parsing throws.
     */
    public String handleVerifyResponse(String paymentMethodType) {
        switch (paymentMethodType) {
            case "Cash":
                return String.format("%s %s %s %s", getResources().getString(R.string.menu_label_250),
                        String.format(ENGLISH, "%.2f %s", Float.parseFloat(order.getAmount()), currency),
                        getResources().getString(R.string.menu_label_271),
                        getResources().getString(R.string.cash_on_delivery));
            case "PayPal":
                return String.format("%s %s %s %s", getResources().getString(R.string.menu_label_250),
                        String.format(ENGLISH, "%.2f %s", Float.parseFloat(order.getAmount()), currency),
                        getResources().getString(R.string.menu_label_271), "PayPal");
            case "CreditCard":
                return String.format("%s %s %s %s", getResources().getString(R.string.menu_label_250),
                        String.format(ENGLISH, "%.2f %s", Float.parseFloat(order.getAmount()), currency),
                        getResources().getString(R.string.menu_label_271),
                        getResources().getString(R.string.menu_label_246));
            case "Free":
                return getString(R.string.complete_purchase);
        }
        return "";
    }

    /**
     * Rebuilds every product row from cartItems2. Along the way it adds each regular row to
     * subTotal, sets requiresShipping and may switch on isMeeting. It adds to the existing
     * subTotal, so callers zero it first, as refreshCart does. After the loop it writes subtotal
     * and tax into the order and refreshes the totals through updateTotalsView. After a removal it
     * also rebuilds the items JSON and requests tax again.
     */
    private void populateCart() {
        productsLayout = (LinearLayout) findViewById(R.id.productsLayout);

        // Old rows are removed first so that a rebuild after a reward change does not duplicate
        // them.
        clearLayout(productsLayout);
        TextView subTotalLabel = (TextView) findViewById(R.id.subTotalLabel);
        TextView subTotalLabel2 = (TextView) findViewById(R.id.subTotalLabel2);
        TextView TaxLabel = (TextView) findViewById(R.id.taxLabel);
        TextView TaxLabel2 = (TextView) findViewById(R.id.taxLabel2);
        TextView totalLabel = (TextView) findViewById(R.id.totalLabel);
        TextView totalLabel2 = (TextView) findViewById(R.id.totalLabel2);
        TextView taxShipping = (TextView) findViewById(R.id.taxShippingStatus);
        taxShipping.setText(String.format("(%s)", getResources().getString(R.string.menu_label_384)));
        // Express orders take subtotal and tax from the passed-in order and add them up without
        // discount or shipping.
        if (expressCheckout && orderData != null) {
            subTotal = Float.valueOf(orderData.getSubTotal());
            taxAmount = Float.valueOf(orderData.getTax());
            totalAmount = subTotal + taxAmount;
        }

        // An empty cart in a normal checkout closes the screen. Here meetings return 620, not the
        // 623 used by the close button.
        if (cartItems2.size() == 0 && !expressCheckout) {
            if (isMeeting) {
                setResult(620, null);
            } else {
                setResult(626, null);
            }
            finish();
        } else {

            for (int i = 0, l = cartItems2.size(); i < l; i++) {
                View shopLayout;
                final Product product = cartItems2.get(i);
                // Existing orders use the simpler request row, which shows only the price. None of
                // the quantity, reward, badge or subtotal logic below runs for those rows.
                if (orderData != null) {
                    shopLayout = getLayoutInflater().inflate(
                            R.layout.layout_shop_request,
                            (ViewGroup) findViewById(R.id.container_main),
                            false);

                    TextView txtUnitPrice = shopLayout.findViewById(R.id.txtPrice);
                    TextView totalUnitPrice = shopLayout.findViewById(R.id.totalTxtPrice);
                    txtUnitPrice.setText(String.format("%s:", getResources().getString(R.string.menu_label_306)));
                    totalUnitPrice.setText(String.format(ENGLISH, "%.2f %s", Float.parseFloat(product.getPrice()),
                            product.getCurrency()));
                } else {
                    shopLayout = getLayoutInflater().inflate(
                            R.layout.layout_shop_product,
                            (ViewGroup) findViewById(R.id.container_main),
                            false);
                    shopLayout.setTag(product.getItemType());
                    // Type "3" items get no quantity control and no tax or shipping note, and the
                    // shipping section and back button get different captions. isMeeting is also
                    // set, so from here on cart writes go to the booking table and meeting result
                    // codes are used.
                    if (product.getItemType().equals("3")) {
                        shopLayout.findViewById(R.id.quantityLayout).setVisibility(View.GONE);
                        findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
                        TextView shippingLabel = findViewById(R.id.txtShipping);
                        shippingLabel.setText(String.format("2. %s", getResources().getString(
                                R.string.menu_label_86)));
                        TextView btnBackToCart = findViewById(R.id.backShoppingBtn);
                        btnBackToCart.setText(getResources().getString(R.string.menu_label_60));
                        isMeeting = true;
                    }

                    ImageView productImage = shopLayout.findViewById(R.id.productsImage);

                    // Images with an http URL load directly and are tagged with that URL. Other
                    // paths load from the biz image folder with the size arguments shown. An empty
                    // image name shows the avatar.
                    if (!product.getImage().isEmpty()) {
                        if (product.getImage().startsWith("http")) {
                            productImage.setTag(product.getImage());
                            imageLoader2.loadImage(
                                    product.getImage(), this,
                                    productImage);
                        } else {
                            imageLoader2.loadImage(
                                    product.getImage(),
                                    this,
                                    productImage,
                                    String.format("bizImages/%s",
                                            AppData.Session.biz.getId()), 43, 27, true);

                        }

                    } else {
                        productImage.setImageResource(R.drawable.avatar);
                    }
                    final TextView quantity = shopLayout.findViewById(R.id.qtyLabel);
                    if (quantity != null) {
                        quantity.setText(product.getQuantity());
                    }
                    TextView productName = (TextView) shopLayout.findViewById(R.id.txtProductName);
                    productName.setText(devTools.Utils.decodeHtml(product.getName()));

                    TextView variationTextView = (TextView) shopLayout.findViewById(R.id.txtVariations);
                    // Variations arrive as one comma-separated string. Each ", " becomes a line
                    // break, so "Red, Large" shows on two lines, and the text can scroll inside
                    // the row.
                    variationTextView.setText(devTools.Utils.decodeHtml(product.getVariations()).replaceAll(", ", System.getProperty("line.separator")));
                    variationTextView.setMovementMethod(new ScrollingMovementMethod());

                    // While it is touched, the variation text stops the main scroll view from
                    // taking the gesture, so the text itself can scroll.
                    variationTextView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            mainScroll.requestDisallowInterceptTouchEvent(true);
                            return false;
                        }
                    });

                    TextView txtQuantity = (TextView) shopLayout.findViewById(R.id.txtQuantity);
                    txtQuantity.setText(String.format("%s:", getResources().getString(R.string.menu_label_307)));
                    final TextView unitPrice = (TextView) shopLayout.findViewById(R.id.totalUnitPrice);
                    // Row total is quantity times unit price; for example "2" and "4.50" show
                    // "9.00" with the product's currency.
                    unitPrice.setText(String.format(ENGLISH, "%.2f %s", Float.parseFloat(product.getQuantity()) * Float.parseFloat(product.getPrice()),
                            product.getCurrency()));

                    final RelativeLayout plusLayout = shopLayout.findViewById(R.id.plusLayout);
                    plusLayout.setTag(product);

                    final RelativeLayout minusLayout = shopLayout.findViewById(R.id.minusLayout);
                    minusLayout.setTag(product);


                    // The minus button is dimmed at quantity 1, because onQuantityChanged ignores
                    // a decrease from 1.
                    if (product.getQuantity().equals("1")) {
                        minusLayout.findViewById(R.id.minusView)
                                .setBackgroundColor(
                                        getResources().getColor(
                                                R.color.adminGreenAlpha));
                    }
                    final Product finalProduct = product;
                    OnClickListener modifyQuantity = v -> onQuantityChanged(shopLayout, quantity, unitPrice, finalProduct, v);
                    // Only rows without a reward can change quantity. Rows with a reward get both
                    // buttons dimmed and no click listener, so their quantity stays as it was set
                    // when the reward was applied.
                    if (product.getRewardId() == null || product.getRewardId().equals("")) {
                        plusLayout.setOnClickListener(modifyQuantity);
                        minusLayout.setOnClickListener(modifyQuantity);
                    } else {

                        shopLayout.findViewById(R.id.minusView)
                                .setBackgroundColor(
                                        getResources().getColor(
                                                R.color.adminGreenAlpha));
                        shopLayout.findViewById(R.id.plusView)
                                .setBackgroundColor(
                                        getResources().getColor(
                                                R.color.adminGreenAlpha));
                    }
                    TextView subTotalPriceLabel = (TextView) shopLayout
                            .findViewById(R.id.txtSubTotal);
                    subTotalPriceLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));
                    // subTotal accumulates unrounded; updateTotalsView rounds it after the loop.
                    subTotal = subTotal
                            + (Float.parseFloat(product.getQuantity()) * Float
                            .parseFloat(product.getPrice()));
                    // One item that needs shipping is enough to require the shipping form.
                    if (product.getShippingFlag().equals("1")) {
                        requiresShipping = true;
                    }
                    TextView billingHeader = findViewById(R.id.txtBilling);
                    if (requiresShipping) {

                        billingHeader.setText(String.format("3. %s", getResources().getString(R.string.menu_label_309)));
                    } else {

                        billingHeader.setText(String.format("2. %s", getResources().getString(R.string.menu_label_309)));
                    }
                    // Sale badge. It shows when the current price is below a nonzero regular price
                    // or below a nonzero original price; for example a regular price of 10 and a
                    // price of 8 show it. When neither price is set, it is hidden.
                    TextView saleTextView = (TextView) shopLayout
                            .findViewById(R.id.saleTextView);
                    saleTextView.setVisibility(View.VISIBLE);
                    saleTextView.setTextColor(Color.WHITE);
                    saleTextView.setBackgroundColor(Color.RED);
                    saleTextView.setText(getResources().getString(R.string.menu_label_394));
                    float originalPrice, newPrice, disountPrice;
                    if (product.getRegularPrice().isEmpty()) {
                        originalPrice = 0;
                    } else {
                        originalPrice = Float.parseFloat(product.getRegularPrice());
                    }
                    newPrice = Float.parseFloat(product.getPrice());
                    if (product.getOriginalPrice() == null || product.getOriginalPrice().isEmpty()) {
                        disountPrice = 0;
                    } else {
                        disountPrice = Float.parseFloat(product.getOriginalPrice());
                    }

                    if ((newPrice < originalPrice && originalPrice != 0) || (newPrice < disountPrice && disountPrice != 0)) {
                        saleTextView.setVisibility(View.VISIBLE);
                    } else {
                        saleTextView.setVisibility(View.GONE);
                    }
                    // Deleting removes the database row on a worker thread and releases any
                    // benefit used by this row's reward, so it can be picked again. It then
                    // animates the row out, and animateRemoveItem updates the list and totals.
                    TextView btnDelete = (TextView) shopLayout.findViewById(R.id.btnDelete);
                    btnDelete.setText(getResources().getString(R.string.menu_label_385));
                    btnDelete.setTag(product);

                    btnDelete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final Product productToDelete = (Product) v.getTag();
                            new Thread(() -> deleteFromCart(productToDelete)).start();
                            // Benefits are looked up by the product's record id and matched
                            // against the row's reward id.
                            ArrayList<Loyalty> loyalties = AppData.Session.benefits.get(product.getRecordId());
                            if (loyalties != null) {
                                for (int i = 0, l = loyalties.size(); i < l; i++) {
                                    Loyalty benefit = loyalties.get(i);
                                    if (benefit.getId().equals(product.getRewardId())) {
                                        benefit.setUsed(false);
                                        AppSettings.setBenefitUsed(benefit.getId(), false);
                                    }
                                }
                            }
                            animateRemoveItem(shopLayout, productToDelete);
                        }

                        private void deleteFromCart(Product productToDelete) {
                            CartHelper.deleteItem(getCartTableName(), productToDelete.getCartId());
                        }
                    });

                    // Rows without a reward show the reward button only when benefits exist for
                    // the product and at least one of them is unused. Rows with a reward show a
                    // cancel button, the new line total, the struck-through original line total
                    // and the reward's description.
                    final TextView rewardButton = shopLayout.findViewById(R.id.btnReward);
                    if (product.getRewardId() == null || product.getRewardId().equals("")) {
                        if (AppData.Session.benefits.containsKey(product.getRecordId()) && !isRewardUsed(product.getRecordId())) {
                            rewardButton.setOnClickListener(v -> showBenefitDialog(product, v));
                        } else {
                            rewardButton.setVisibility(View.GONE);
                        }
                    } else if (product.getRewardId() != null && !product.getRewardId().equals("")) {
                        rewardButton.setText(R.string.cancel_reward);
                        shopLayout.findViewById(R.id.rewardLayout).setVisibility(View.VISIBLE);
                        shopLayout.findViewById(R.id.newTotalLayout).setVisibility(View.VISIBLE);
                        TextView rewardUnitPrice = shopLayout.findViewById(R.id.newTotalUnitPrice);
                        rewardUnitPrice.setText(String.format(ENGLISH, "%.2f %s",
                                Float.valueOf(product.getPrice()) * Float.valueOf(product.getQuantity()),
                                currency));
                        unitPrice.setText(String.format(ENGLISH, "%.2f %s",
                                Float.valueOf(product.getOriginalPrice()) * Float.valueOf(product.getQuantity()),
                                currency));
                        unitPrice.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
                        unitPrice.setPaintFlags(unitPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        String rewardValueString;
                        // A "discount" reward reads as a percentage, so a value of 10 gives "10% "
                        // plus the discount text. Any other type shows the value followed by a
                        // different label.
                        if (product.getReward().getType().equals("discount")) {
                            rewardValueString = product.getReward().getValue()
                                    + "% "
                                    + getResources().getString(R.string.discount);
                        } else {
                            rewardValueString = product.getReward().getValue()
                                    + "  "
                                    + getResources().getString(
                                    R.string.menu_label_270);
                        }
                        ((TextView) shopLayout.findViewById(R.id.rewardValueTextView)).setText(rewardValueString);
                        rewardButton.setOnClickListener(v -> cancelReward(product, shopLayout, v));
                    }
                    // Meeting rows offer an add-to-calendar switch, whose state is returned to the
                    // caller when the order completes.
                    if (isMeeting) {
                        shopLayout.findViewById(R.id.addToCalenderLayout).setVisibility(View.VISIBLE);
                        Switch addToCSwitch = shopLayout.findViewById(R.id.addToCalenderSwitch);
                        addToCSwitch.setOnCheckedChangeListener((button, isChecked) -> onCalendarToggle(button, isChecked));

                    }

                }
                productsLayout.addView(shopLayout);
            }

            subTotalLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));
            subTotalLabel2.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));
            // This tax is the plain rate on the subtotal. updateTotalsView, a few lines down,
            // recomputes it with discount and shipping, and that value replaces this one.
            order.setSubTotal(String.format(ENGLISH, "%.2f", subTotal));
            TaxLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_242)));
            TaxLabel2.setText(String.format("%s:", getResources().getString(R.string.menu_label_242)));
            order.setTax(String.format(ENGLISH, "%.2f", subTotal
                    / 100
                    * Float.parseFloat(AppData.Session.getTaxRate())));

            totalLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_243)));
            totalLabel2.setText(String.format("%s:", getResources().getString(R.string.menu_label_243)));
            updateTotalsView();
            // Resets the amount to subtotal plus tax minus discount, using the rounded values
            // updateTotalsView has just computed. Shipping is included again whenever updateTotals
            // runs.
            order.setAmount(String.format(ENGLISH, "%.2f", subTotal + taxAmount
                    - discountAmount));
            // After a removal, the id of the checked shipping option is recorded by its index. The
            // items JSON is then rebuilt and tax and shipping are requested again, so the new list
            // keeps the user's choice when it is still offered.
            if (cartChanged) {
                RadioGroup radio_g = (RadioGroup) findViewById(R.id.radioGroupBox);
                if (radio_g.getChildCount() > 0) {
                    int id = radio_g.getCheckedRadioButtonId();
                    View radioB = findViewById(id);
                    int index = radio_g.indexOfChild(radioB);
                    try {
                        selectedShippingId = shippingOptions.getJSONObject(index).getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                buildItemsJson();
                refreshTax();
            }
        }
        if (orderData != null) {
            taxShipping.setVisibility(View.GONE);
        }

    }

    /**
     * Handles both quantity buttons. The clicked layout's first child text gives the direction,
     * and its tag holds the product. "+" always adds one unit and its price to subTotal, restoring
     * the minus color when leaving 1. "-" at quantity 1 does nothing; otherwise it removes one
     * unit and its price, for example quantity 2 at 3.00 becomes 1 and subtracts 3.00. Any change
     * is displayed, totals are recomputed and the new quantity is saved to the current cart table.
     */
    private void onQuantityChanged(View cartItem, TextView quantityView, TextView unitPrice, Product product, View v) {
        if (v instanceof RelativeLayout) {
            final RelativeLayout layoutClicked = (RelativeLayout) v;
            final TextView textView = (TextView) layoutClicked.getChildAt(0);
            final Product productToUpdate = (Product) layoutClicked
                    .getTag();
            // -1 means no change, so nothing after the switch runs for a minus at quantity 1.
            int quantity = -1;
            switch (textView.getText().toString()) {
                case "+":
                    if (productToUpdate.getQuantity().equals("1")) {
                        cartItem.findViewById(R.id.minusView)
                                .setBackgroundColor(getResources().getColor(R.color.adminGreen));
                    }
                    quantity = Integer.parseInt(productToUpdate.getQuantity()) + 1;
                    addToSubtotal(Float.parseFloat(productToUpdate.getPrice()));
                    break;
                case "-":
                    if (!productToUpdate.getQuantity().equals("1")) {

                        quantity = Integer.parseInt(productToUpdate.getQuantity()) - 1;
                        addToSubtotal(-Float.parseFloat(productToUpdate.getPrice()));
                        if (quantity == 1) {

                            textView.setBackgroundColor(getResources().getColor(
                                    R.color.adminGreenAlpha));
                        }
                    }
                    break;
            }

            if (quantity != -1) {
                productToUpdate.setQuantity("" + quantity);
                quantityView.setText(productToUpdate.getQuantity());
                unitPrice.setText(String.format(ENGLISH, "%.2f %s",
                        Float.parseFloat(product.getQuantity()) * Float.parseFloat(product.getPrice()),
                        product.getCurrency()));

                updateTotalsView();
                if (isMeeting) {
                    CartHelper.updateQuantity("tbl_cart_booking", productToUpdate.getCartId(), productToUpdate.getQuantity());
                } else {
                    CartHelper.updateQuantity("tbl_cart", productToUpdate.getCartId(), productToUpdate.getQuantity());
                }
            }
        }
    }

    /**
     * Turns the form into the confirmation view after a cash, zero-total or successful card or
     * PayPal payment. It shows the success texts, records requestPayd in preferences, hides every
     * form section and the delete buttons, and wires the close button. It then calls submitOrder,
     * so each call sends the order once more.
     */
    public void applyHeaderTheme() {
        LinearLayout headerOk = (LinearLayout) findViewById(R.id.okLayout);
        headerOk.setVisibility(View.VISIBLE);

        final RelativeLayout summaryLayout = findViewById(R.id.summeryCollaps);
        devTools.Utils.expand(summaryLayout);
        LinearLayout finishButtonLayout = (LinearLayout) findViewById(R.id.finishButtonLayout);
        finishButtonLayout.setVisibility(View.VISIBLE);
        TextView itsWorsBlack = (TextView) findViewById(R.id.itsworsblack);
        TextView itsWorsGreen = (TextView) findViewById(R.id.itsworsgreen);
        TextView inChargeOfYou = (TextView) findViewById(R.id.congratulation1);
        TextView weProudly = (TextView) findViewById(R.id.congratulation2);
        itsWorsBlack.setText(getResources().getString(R.string.menu_label_259));
        itsWorsGreen.setText(getResources().getString(R.string.menu_label_260));
        inChargeOfYou.setText(getResources()
                .getString(R.string.menu_label_261));
        weProudly.setText(getResources().getString(R.string.menu_label_262));

        devTools.Utils.putPref("requestPayd", "1", this);
        findViewById(R.id.close_billing_ok).setVisibility(View.GONE);
        LinearLayout firstBlockLayout = (LinearLayout) findViewById(R.id.firstBlockLayout);
        firstBlockLayout.setVisibility(View.GONE);

        LinearLayout ccppLayout = (LinearLayout) findViewById(R.id.ccppLayout);
        ccppLayout.setVisibility(View.GONE);

        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
        buttonLayout.setVisibility(View.GONE);

        LinearLayout commentsLayout = (LinearLayout) findViewById(R.id.commentsLayout);
        commentsLayout.setVisibility(View.GONE);
        LinearLayout termsLayout = (LinearLayout) findViewById(R.id.termsLayout);
        termsLayout.setVisibility(View.GONE);
        LinearLayout shippingLayout = (LinearLayout) findViewById(R.id.shippingLayout);
        shippingLayout.setVisibility(View.GONE);
        RelativeLayout billingHeaderLayout = (RelativeLayout) findViewById(R.id.billingHeaderLayout);
        billingHeaderLayout.setVisibility(View.GONE);

        ImageView congratulationCloseButton = (ImageView) findViewById(R.id.close_congratulation);
        congratulationCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the confirmation returns meeting data with result 620: calendar choice,
                // order id (or an empty string) and comments. Other carts return 626. This
                // replaces any result completeOrder set earlier, since the last setResult wins.
                if (isMeeting) {
                    Intent i = new Intent();

                    i.putExtra("addToCalender", addToCalendar);
                    if (orderId != null) {
                        i.putExtra("order_id", orderId);
                    } else {
                        i.putExtra("order_id", "");
                    }
                    i.putExtra("comment", order.getComments());
                    setResult(620, i);
                } else {
                    setResult(626, null);
                }
                finish();
            }
        });
        findViewById(R.id.subTotalLayout2).setVisibility(View.GONE);
        findViewById(R.id.arrow_summery).setVisibility(View.GONE);

        // Rows stay visible as a receipt but lose their delete buttons.
        for (int i = 0; i < productsLayout.getChildCount(); i++) {
            productsLayout.getChildAt(i).findViewById(R.id.btnDelete).setVisibility(View.GONE);
        }

        submitOrder();
    }

    /**
     * Shows the provider's redirect page (redirectUrl from the authorize reply) in the in-screen
     * WebView in place of the form. When the WebView starts loading the verify_sale page built in
     * sendPaymentRequest, its status query value decides the outcome. "-1" restores the form and
     * shows a dialog whose OK finishes the activity. Any other value commits the payment with the
     * stored token, and the reply is tagged 631.
     */
    public void refreshNotifications() {

        final WebView browser = (WebView) findViewById(R.id.browser);
        browser.setVisibility(View.VISIBLE);
        mainScroll.setVisibility(View.GONE);
        browser.setHorizontalScrollBarEnabled(false);
        browser.setVerticalScrollBarEnabled(true);
        browser.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        browser.setScrollbarFadingEnabled(false);

        WebSettings browserSettings = browser.getSettings();
        browserSettings.setLoadsImagesAutomatically(true);
        browserSettings.setUseWideViewPort(false);
        browserSettings.setSupportZoom(false);
        browserSettings.setJavaScriptEnabled(true);
        browserSettings.setBuiltInZoomControls(false);
        browserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        browserSettings.setAppCacheEnabled(false);
        browser.loadUrl(redirectUrl);

        browser.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String crtUrl,
                                      Bitmap favicon) {

                // The match is on a substring, so any URL containing verify_sale.php counts,
                // whatever its host.
                if (crtUrl.contains("verify_sale.php")) {
                    Uri oauthurl = Uri.parse(crtUrl);
                    String status = oauthurl.getQueryParameter("status");

                    if (status.equals("-1")) {
                        AlertDialog.Builder builderInner = new AlertDialog.Builder(
                                ActionPopUp.this);
                        builderInner.setTitle(getResources().getString(
                                R.string.menu_label_272));
                        builderInner.setCancelable(false);
                        builderInner.setMessage(getResources().getString(
                                R.string.menu_label_273));
                        builderInner.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish();
                                    }
                                });
                        browser.setVisibility(View.GONE);
                        mainScroll.setVisibility(View.VISIBLE);
                        builderInner.create().show();

                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Each commit gets a new unique transaction id.
                                String commitUniqueId = UniqueTransactionId
                                        .generateId();
                                JSONObject commitRequestJson = new JSONObject();
                                String commitRequest = null;
                                try {
                                    commitRequestJson.put("command",
                                            "commitPayment");
                                    commitRequestJson.put("paymentToken",
                                            paymentToken);
                                    commitRequestJson.put(
                                            "uniqueTransactionID",
                                            commitUniqueId);
                                    commitRequest = commitRequestJson
                                            .toString();
                                    new JsonRequestTask(ActionPopUp.this::getJSON, 631)
                                            .execute(commitRequest);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                    }
                }
            }
        });
    }

    /**
     * Last sale, authorize or commit reply; submitOrder reads its capture, authorization and
     * reconciliation codes.
     */
    JSONObject paymentResponse;

    /**
     * Handles the commit reply (631). Status "0" counts as success: the payment type preference is
     * set to "PayPal" and the confirmation view is shown, which submits the order. Any other
     * status shows the server's errorDescription. The WebView is hidden in both cases, so the form
     * or the confirmation is visible again.
     */
    public void showMembershipMessage(JSONObject response) {
        try {
            paymentSucceeded = response.get("responseStatus").toString()
                    .equals("0");
            paymentResponse = response;
            if (!response.get("responseStatus").toString().equals("0")) {
                errorMessage2 = ((JSONObject) response.get("responseObject"))
                        .get("errorDescription").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final WebView browser = (WebView) findViewById(R.id.browser);
        browser.setVisibility(View.GONE);
        mainScroll.setVisibility(View.VISIBLE);
        if (paymentSucceeded) {
            devTools.Utils.putPref("requestPaydType",
                    "PayPal", ActionPopUp.this);
            applyHeaderTheme();
        } else {
            devTools.Utils.showToast(ActionPopUp.this,
                    (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                    errorMessage2, "error", false);
        }

    }

    /**
     * Finishes the order locally once the server has returned an order id. It marks type "1" items
     * as purchased, saves a new order with its items JSON (passed-in orders are not saved again),
     * clears the current cart table and sets the result: 620 with calendar choice, order id and
     * comment for meetings, 627 otherwise. The activity finishes only when the flag is true;
     * finishOrder passes false, so the confirmation stays open until closed.
     */
    private void completeOrder(boolean hasFragmentManager) {
        dbHelper = new DatabaseHelper(this);

        Product item;
        for (int m = 0; m < cartItems2.size(); m++) {
            item = cartItems2.get(m);
            if (item.getItemType().equals("1")) {
                ItemHelper.markPurchased(item);
            }
        }
        if (orderData == null) {
            CartHelper.saveOrder(order, orderId, itemsJson.toString());
        }
        dismissProgress();

        if (isMeeting) {
            CartHelper.clearCart("tbl_cart_booking");
            Intent i = new Intent();
            i.putExtra("addToCalender", addToCalendar);
            if (orderId != null) {
                i.putExtra("order_id", orderId);
            } else {
                i.putExtra("order_id", "");
            }
            i.putExtra("comment", order.getComments());
            setResult(620, i);
        } else {
            CartHelper.clearCart("tbl_cart");
            setResult(627, null);
        }
        if (hasFragmentManager) {
            finish();
        }
    }

    /**
     * Sends the finished order to the server on a worker thread. Parameters come from the order
     * plus the currency, IP address and items JSON. Orders not paid in cash also take captureCode
     * and authorizationCode from the last payment reply, each empty when absent. The payment
     * method token is the reconciliationId for PayPal and the stored card token otherwise.
     */
    private void submitOrder() {

        // The customer id is always taken from the shared config here, whatever the intent passed.
        customerId2 = AnimationConfig.customerId;
        CartHelper.saveLastPaymentMethod(order.getLastFourDigits(), order.getPaymentMethodType());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    paramMap = new HashMap<>();

                    try {
                        order.setCurrency(currency);
                        paramMap.put("reconciliationId", "");
                        paramMap.put("amount", order.getAmount());
                        paramMap.put("subTotal", order.getSubTotal());
                        paramMap.put("tax", order.getTax());
                        paramMap.put("shipCountry", order.getShipCountry());
                        paramMap.put("shipState", order.getShipState());
                        paramMap.put("shipCity", order.getShipCity());
                        paramMap.put("shipLine1", order.getShipLine1());
                        paramMap.put("shipLine2", order.getShipLine2());
                        paramMap.put("shipZip", order.getShipZip());
                        paramMap.put("shipName", order.getShipName());
                        paramMap.put("shipPhone", order.getShipPhone());
                        paramMap.put("comments", order.getComments());
                        paramMap.put("currency", currency);
                        paramMap
                                .put("paymentMethodType", order.getPaymentMethodType());
                        paramMap.put("paymentMethodLastDigits", order.getLastFourDigits());
                        paramMap.put("ipAddress", ipAddress);
                        paramMap.put("phone", order.getPhone());
                        paramMap.put("email", order.getEmail());
                        paramMap.put("name", order.getName());
                        paramMap.put("items", itemsJson.toString());
                        paramMap.put("shipMethodId", order.getShipMethodId());
                        paramMap.put("shipMethodPrice", order.getShipMethodPrice());
                        paramMap.put("membershipDiscount", order.getMembershipDiscount());
                        // Cash orders carry no processor codes, so paymentResponse is read only
                        // for other methods.
                        if (!order.getPaymentMethodType().equals("Cash")) {
                            paramMap.put("captureCode",
                                    ((JSONObject) paymentResponse.get("responseObject")).has("captureCode") ?
                                            ((JSONObject) paymentResponse.get("responseObject")).get("captureCode").toString() : "");
                            paramMap.put("processorReferenceId",
                                    ((JSONObject) paymentResponse.get("responseObject")).has("authorizationCode") ?
                                            ((JSONObject) paymentResponse.get("responseObject")).get("authorizationCode").toString() : "");


                            if (order.getPaymentMethodType().equals("PayPal")) {
                                paramMap.put("paymentMethodToken",
                                        ((JSONObject) paymentResponse.get("responseObject")).has("reconciliationId") ?
                                                ((JSONObject) paymentResponse.get("responseObject")).get("reconciliationId").toString() : "");
                            } else {
                                paramMap.put("paymentMethodToken",
                                        paymentMethodToken);
                            }
                        }
                        // A passed-in order is sent with its own id, and a new order sends an
                        // empty id.
                        if (orderData != null) {
                            paramMap.put("orderId", orderData.getOrderId());
                        } else {
                            paramMap.put("orderId", "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // language receives the country code of the first configured locale.
                    // getLocales needs API 24, so older versions read the single locale field.
                    String language;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        language = getResources().getConfiguration().getLocales()
                                .get(0).getCountry();
                    } else {
                        language = getResources().getConfiguration().locale
                                .getCountry();
                    }

                    // customerID and bizid go into a separate object that is merged with the
                    // parameters before the request is built.
                    JSONObject bizObject = new JSONObject();
                    bizObject.put("customerID", customerId2);
                    bizObject.put("bizid", AppData.Session.biz.getId());

                    showProgress("");
                    // getJSON handles the reply; id 633 there stores the order id and runs
                    // finishOrder on the UI thread.
                    CartHelper.sendOrder(ActionPopUp.this::getJSON,
                            AnimationConfig.buildRequest(devTools.Utils.mergeParams(
                                    paramMap, bizObject), language, "", ""));

                } catch (Exception e) {

                    devTools.Utils.showToast(ActionPopUp.this,
                            (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.comunication_error),
                            "error",
                            false);
                    dismissProgress();
                }
            }
        }).start();

    }

    private void clearLayout(LinearLayout layout) {
        layout.removeAllViews();
    }

    /**
     * Validates the whole payment step and marks every failing field at once instead of stopping
     * at the first error. It first resets all labels and underlines to their neutral colors and
     * texts. It then checks shipping (non-meeting carts that need it), the terms box, the email
     * (new orders only), the name and, for card payments, the number, expiry and CVV. Any failure
     * turns the buy button orange with an error text, which styleOkButton undoes on the next edit.
     */
    private boolean validateBillingForm() {
        TextView emailError = (TextView) findViewById(R.id.emailLabel);
        EditText emailEdit = (EditText) (findViewById(R.id.emailEdit));
        TextView phoneError = (TextView) (findViewById(R.id.phoneLabel));
        EditText phoneEdit = (EditText) (findViewById(R.id.phoneEdit));
        TextView ccNumberError = (TextView) (findViewById(R.id.creditLabel));
        EditText ccNumberEdit = (EditText) (findViewById(R.id.creditEdit));
        TextView nameError = (TextView) (findViewById(R.id.nameLabel));
        EditText nameEdit = (EditText) (findViewById(R.id.nameEdit));
        TextView dateError = (TextView) (findViewById(R.id.dateLabel));
        EditText dateEdit = (EditText) (findViewById(R.id.dateEdit));
        TextView cvvError = (TextView) (findViewById(R.id.cvvLabel));
        EditText cvvEdit = (EditText) (findViewById(R.id.cvvEdit));
        TextView termsLabel = (TextView) (findViewById(R.id.termsLabel));
        CheckBox termsCheckBox = findViewById(R.id.termsCheckBox);
        boolean isValid = true;
        emailError.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        emailEdit.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                PorterDuff.Mode.SRC_IN);
        emailError.setText(getResources().getString(R.string.menu_label_37));

        phoneError.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        phoneEdit.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                PorterDuff.Mode.SRC_IN);
        phoneError.setText(getResources().getString(R.string.menu_label_245));

        ccNumberError.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        ccNumberEdit.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                PorterDuff.Mode.SRC_IN);
        ccNumberError
                .setText(getResources().getString(R.string.menu_label_246));

        nameError.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        nameEdit.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                PorterDuff.Mode.SRC_IN);
        nameError.setText(getResources().getString(R.string.menu_label_247));

        dateError.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        dateEdit.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                PorterDuff.Mode.SRC_IN);

        cvvError.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        cvvEdit.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                PorterDuff.Mode.SRC_IN);

        termsLabel.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));

        // validateShippingForm can also copy the billing name into an empty shipping name.
        if (!isMeeting && requiresShipping) {
            isValid = isValid && validateShippingForm();
        }
        if (!termsCheckBox.isChecked()) {
            isValid = false;
            termsLabel.setTextColor(ContextCompat.getColor(this,
                    R.color.purchaceOrange));
        }
        if (orderData == null) {
            // An empty email gets the required message, and a non-empty email that fails the
            // format check gets the invalid message; both cannot fire for the same value.
            if (emailEdit.getText().toString().equals("")) {
                isValid = false;
                emailError.setTextColor(ContextCompat.getColor(this,
                        R.color.purchaceOrange));
                emailEdit.getBackground().setColorFilter(
                        ContextCompat.getColor(this, R.color.purchaceOrange),
                        PorterDuff.Mode.SRC_IN);
                emailError.setVisibility(View.VISIBLE);
                emailError
                        .setText(String.format("%s - %s", getResources()
                                        .getString(R.string.menu_label_37),
                                getResources()
                                        .getString(R.string.menu_label_107)));
            }
            if (!devTools.Utils.isValidEmail(emailEdit.getText().toString())
                    && !emailEdit.getText().toString().equals("")) {
                isValid = false;
                emailError.setTextColor(ContextCompat.getColor(this,
                        R.color.purchaceOrange));
                emailEdit.getBackground().setColorFilter(
                        ContextCompat.getColor(this, R.color.purchaceOrange),
                        PorterDuff.Mode.SRC_IN);
                emailError.setVisibility(View.VISIBLE);
                emailError
                        .setText(String.format("%s - %s", getResources()
                                        .getString(R.string.menu_label_37),
                                getResources()
                                        .getString(R.string.menu_label_244)));
            }
        }

        // Names shorter than 4 characters fail, so a 3-letter name is rejected.
        if (nameEdit.getText().toString().length() < 4) {

            isValid = false;
            nameError.setTextColor(ContextCompat.getColor(this,
                    R.color.purchaceOrange));
            nameEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchaceOrange),
                    PorterDuff.Mode.SRC_IN);
            nameError.setVisibility(View.VISIBLE);
            nameError
                    .setText(String.format(
                            "%s - %s",
                            getResources().getString(
                                    R.string.menu_label_247),
                            getResources().getString(
                                    R.string.menu_label_107)));
        }

        // Card fields are checked only for card payments. The number needs at least 4 characters
        // and must pass CardValidator.
        if (creditCardRadio.isChecked()) {
            if (ccNumberEdit.getText().toString().length() < 4
                    || !CardValidator.isValid(ccNumberEdit.getText().toString())) {
                isValid = false;
                ccNumberError.setTextColor(ContextCompat.getColor(this,
                        R.color.purchaceOrange));
                ccNumberEdit.getBackground().setColorFilter(
                        ContextCompat.getColor(this, R.color.purchaceOrange),
                        PorterDuff.Mode.SRC_IN);
                ccNumberError.setVisibility(View.VISIBLE);
                ccNumberError
                        .setText(String.format(
                                "%s - %s",
                                getResources().getString(
                                        R.string.menu_label_246),
                                getResources().getString(
                                        R.string.menu_label_255)));
            }
            // The expiry must be the full 5-character MM/YY that the date watcher builds. A value
            // such as "04/2", which is what an expired date is cut to, fails here; the CVV below
            // needs at least 3 characters.
            if (dateEdit.getText().toString().length() < 5) {
                isValid = false;
                dateError.setTextColor(ContextCompat.getColor(this,
                        R.color.purchaceOrange));
                dateEdit.getBackground().setColorFilter(
                        ContextCompat.getColor(this, R.color.purchaceOrange),
                        PorterDuff.Mode.SRC_IN);
                dateError.setVisibility(View.VISIBLE);

            }

            if (cvvEdit.getText().toString().length() < 3) {
                isValid = false;
                cvvError.setTextColor(ContextCompat.getColor(this,
                        R.color.purchaceOrange));
                cvvEdit.getBackground().setColorFilter(
                        ContextCompat.getColor(this, R.color.purchaceOrange),
                        PorterDuff.Mode.SRC_IN);
                cvvError.setVisibility(View.VISIBLE);
            }

        }

        if (!isValid) {
            TextView btnOk = (TextView) findViewById(R.id.btn_ok_buy);

            btnOk.setText(getResources().getString(R.string.menu_label_253));

            btnOk.setTextColor(ContextCompat.getColor(this, R.color.white));
            GradientDrawable orangeFill = (GradientDrawable) btnOk
                    .getBackground();
            orangeFill.setColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            orangeFill.setStroke(1,
                    ContextCompat.getColor(this, R.color.purchaceOrange));
        }
        return isValid;

    }

    private boolean validateShippingForm() {
        EditText address1ShippingEdit = (EditText) findViewById(R.id.address1ShippingEdit);
        TextView address1ShippingErrorLabel = (TextView) findViewById(R.id.address1ShippingLabel);
        EditText cityShippingEdit = (EditText) findViewById(R.id.cityShippingEdit);
        TextView cityShippingErrorLabel = (TextView) findViewById(R.id.cityShippingLabel);
        TextView stateShippingErrorLabel = (TextView) findViewById(R.id.stateShippingLabel);
        TextView countryShippingErrorLabel = (TextView) findViewById(R.id.countryShippingLabel);
        EditText phoneShippingEdit = (EditText) findViewById(R.id.phoneShippingEdit);
        TextView phoneShippingErrorLabel = (TextView) findViewById(R.id.phoneShippingLabel);
        EditText nameShippingEdit = (EditText) findViewById(R.id.nameShippingEdit);
        EditText nameEdit = (EditText) findViewById(R.id.nameEdit);
        boolean isValid = true;


        address1ShippingErrorLabel.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        address1ShippingEdit.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                PorterDuff.Mode.SRC_IN);
        address1ShippingErrorLabel.setText(getResources().getString(
                R.string.menu_label_86));

        cityShippingErrorLabel.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        cityShippingEdit.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                PorterDuff.Mode.SRC_IN);
        cityShippingErrorLabel.setText(getResources().getString(
                R.string.menu_label_87));

        stateShippingErrorLabel.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        stateShippingErrorLabel.setText(getResources().getString(
                R.string.menu_label_13));

        countryShippingErrorLabel.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        countryShippingErrorLabel.setText(getResources().getString(
                R.string.menu_label_12));

        phoneShippingErrorLabel.setTextColor(ContextCompat.getColor(this,
                R.color.purchaceLabelGray));
        phoneShippingEdit.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.purchacePlaceHolder),
                PorterDuff.Mode.SRC_IN);
        phoneShippingErrorLabel.setText(getResources().getString(
                R.string.menu_label_245));
        // An empty shipping name is filled from the billing name rather than rejected.
        if (nameShippingEdit.getText().toString().equals("")) {
            nameShippingEdit.setText(nameEdit.getText().toString());
        }
        if (!devTools.Utils.isValidPhone(phoneShippingEdit.getText()
                .toString()) && !phoneShippingEdit.getText().toString().equals("")) {
            isValid = false;
            phoneShippingErrorLabel.setTextColor(ContextCompat.getColor(this,
                    R.color.purchaceOrange));
            phoneShippingEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchaceOrange),
                    PorterDuff.Mode.SRC_IN);
            phoneShippingErrorLabel.setVisibility(View.VISIBLE);
            phoneShippingErrorLabel
                    .setText(String.format(
                            "%s - %s",
                            getResources().getString(
                                    R.string.menu_label_245),
                            getResources().getString(
                                    R.string.menu_label_254)));
        }


        if (address1ShippingEdit.getText().toString().length() < 4) {
            isValid = false;
            address1ShippingErrorLabel
                    .setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            address1ShippingEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchaceOrange),
                    PorterDuff.Mode.SRC_IN);
            address1ShippingErrorLabel.setVisibility(View.VISIBLE);
            address1ShippingErrorLabel
                    .setText(String.format(
                            "%s - %s",
                            getResources().getString(
                                    R.string.menu_label_86), getResources()
                                    .getString(R.string.menu_label_107)));
        }

        // Because of trimming, a city of " A " counts as 1 character and fails.
        if (cityShippingEdit.getText().toString().trim().length() < 2) {
            isValid = false;
            cityShippingErrorLabel.setTextColor(ContextCompat.getColor(this,
                    R.color.purchaceOrange));
            cityShippingEdit.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.purchaceOrange),
                    PorterDuff.Mode.SRC_IN);
            cityShippingErrorLabel.setVisibility(View.VISIBLE);
            cityShippingErrorLabel.setText(String.format(
                    "%s - %s",
                    getResources().getString(R.string.menu_label_87),
                    getResources().getString(R.string.menu_label_107)));
        }

        // States are required only for country "1", matching populateStateSpinner, which lists
        // states only for that country.
        if (countrySpinner.getSelectedView().getTag().toString()
                .equals("1")
                && stateSpinner.getSelectedView().getTag().toString().equals("0")) {
            isValid = false;
            stateShippingErrorLabel.setTextColor(ContextCompat.getColor(this,
                    R.color.purchaceOrange));

            stateSpinner
                    .getBackground()
                    .setColorFilter(
                            ContextCompat.getColor(this, R.color.purchaceOrange),
                            PorterDuff.Mode.SRC_IN);
            stateShippingErrorLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_13), getResources().getString(R.string.menu_label_107)));
        }

        if (countrySpinner.getSelectedView().getTag().toString().equals("0")) {
            isValid = false;
            countryShippingErrorLabel.setTextColor(ContextCompat.getColor(this,
                    R.color.purchaceOrange));
            countrySpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            countryShippingErrorLabel.setText(String.format(
                    "%s - %s", getResources().getString(R.string.menu_label_12), getResources().getString(R.string.menu_label_107)));
        }
        return isValid;

    }

    /**
     * Restores the default text and theme colors of the buy button and, when it exists, the
     * continue button, clearing the orange error state either validation set. Every text watcher,
     * the terms box and both spinners call it on each change.
     */
    private void styleOkButton() {
        TextView btnOk = (TextView) findViewById(R.id.btn_ok_buy);
        btnOk.setText(getResources().getString(R.string.menu_label_239)
                .toUpperCase());

        btnOk.setTextColor(Color.parseColor(devTools.Utils.formatColor(AppData.Session.theme.getButtonTextColor())));
        GradientDrawable blueFill = (GradientDrawable) btnOk
                .getBackground();
        blueFill.setColor(Color.parseColor(AppData.Session.theme.getButtonColor()));
        blueFill.setStroke(1, Color.parseColor(AppData.Session.theme.getButtonColor()));
        TextView orderButton = (TextView) findViewById(R.id.payment_button);
        if (orderButton != null) {
            orderButton.setText(getResources().getString(
                    R.string.menu_label_248).toUpperCase());

            orderButton.setTextColor(Color.parseColor(devTools.Utils.formatColor(AppData.Session.theme.getButtonTextColor())));
            GradientDrawable parmentGreyFill = (GradientDrawable) orderButton.getBackground();
            parmentGreyFill.setColor(Color.parseColor(AppData.Session.theme.getButtonColor()));
            parmentGreyFill.setStroke(1, Color.parseColor(AppData.Session.theme.getButtonColor()));
        }
    }

    /**
     * Runs on the buy button's worker thread for card and PayPal orders. It keeps the card number
     * and expiry for showScratchEmpty. It then sends name, email, phone and the locale's country
     * code, merged with the customer and biz ids, to CartHelper.saveCustomer with this activity as
     * the receiver of the reply. Any failure is logged and a communication error is shown on the
     * UI thread, so the exception in the signature never leaves this body.
     */
    private void saveCustomerDetails(final String name, final String email,
                                     final String phone, String cardExpiry, String cardNumber)
            throws Exception {
        try {
            String language;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = getResources().getConfiguration().getLocales()
                        .get(0).getCountry();
            } else {
                language = getResources().getConfiguration().locale
                        .getCountry();
            }

            paramMap = new HashMap<>();

            paramMap.put("cust_first_name", name);
            paramMap.put("cust_email", email);
            paramMap.put("cust_phone1", phone);
            paramMap.put("country", language);
            this.cardExpiry = cardExpiry;
            this.cardNumber = cardNumber;

            JSONObject bizObject = new JSONObject();
            bizObject.put("customerID", AnimationConfig.customerId);
            bizObject.put("bizid", AppData.Session.biz.getId());

            CartHelper.saveCustomer(ActionPopUp.this,
                    AnimationConfig.buildRequest(devTools.Utils.mergeParams(paramMap,
                            bizObject)));

        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(this::showPaymentError);
        }
    }

    /**
     * Builds and sends the openPayment request; the reply is tagged 632 and handled by
     * showScratchEmpty. It rebuilds the items JSON, adds the shipping price and method name as the
     * invoice's shipping details, and sends the order amount in the shop currency. The parameter
     * must be a decimal integer string. It is sent as customerLoginID, and the user's
     * additionalDetails is that number minus 10000, so "10025" gives "25".
     */
    public void showErrorToast(String payPalError) {
        try {

            buildItemsJson();
            JSONObject invoiceJson = new JSONObject();
            invoiceJson.put("number", "");
            invoiceJson.put("additionalDetails", "");
            invoiceJson.put("items", itemsJson);
            JSONObject shipping = new JSONObject();
            shipping.put("amount", order.getShipMethodPrice());
            shipping.put("method", order.getShipMethodName());
            invoiceJson.put("shippingDetails", shipping);

            JSONObject payPalUserJson = new JSONObject();
            payPalUserJson.put("firstName", order.getName());
            payPalUserJson.put("additionalDetails",
                    "" + (Integer.parseInt(payPalError) - 10000));

            JSONObject payPalDetails = new JSONObject();
            payPalDetails.put("amount", order.getAmount());
            payPalDetails.put("currencyCode", currency);
            payPalDetails.put("invoice", invoiceJson);
            payPalDetails.put("user", payPalUserJson);
            JSONObject customerDetails = new JSONObject();
            customerDetails.put("customerLoginID", payPalError);
            // Backslash-escaped quotes in the biz name are unescaped, so A\'B becomes A'B and \"
            // becomes a plain double quote.
            customerDetails.put("customerLoginName", AppData.Session.biz.getName()
                    .replaceAll("\\\\'", "\'").replaceAll("\\\\\"", "\""));

            JSONObject paymentRequestJson = new JSONObject();
            paymentRequestJson.put("command", "openPayment");
            paymentRequestJson.put("paymentDetails", payPalDetails);
            paymentRequestJson.put("customerDetails", customerDetails);
            String paymentRequest = paymentRequestJson.toString();
            new JsonRequestTask(ActionPopUp.this::getJSON, 632)
                    .execute(paymentRequest);

        } catch (JSONException e) {
        }
    }

    /**
     * Handles the openPayment reply (632). On status "0" it keeps the payment token. For card
     * payments it builds a Zooz controller configuration and the card details, then adds the card
     * as a payment method through ZoozPaymentTask, whose result comes back to onZoozResponse or
     * onZoozError. Other methods skip that step and go straight to startPaymentRequest. A non-zero
     * status shows the server's errorDescription, and any exception shows the generic payment
     * error.
     */
    public void showScratchEmpty(JSONObject jsonObjectResponse) {
        try {

            if (jsonObjectResponse.get("responseStatus").toString().equals("0")) {
                paymentToken = ((JSONObject) jsonObjectResponse
                        .get("responseObject")).get("paymentToken").toString();
                if (order.getPaymentMethodType().equals("CreditCard")) {
                    Context context = getApplicationContext();
                    ControllerConfiguration conf = new ControllerConfiguration(
                            zoozUrl, programId, paymentToken, context);
                    // The expiry from the date watcher has the form "MM/YY", so splitting on "/"
                    // gives month and year; "04/27" gives "04" and "27".
                    final String[] expiry = cardExpiry.split("/");
                    ClientPaymentMethodDetails paymentMethodDetails = new ClientPaymentMethodDetails(
                            order.getName(), expiry[0], expiry[1],
                            cvv, cardNumber);
                    paymentMethodDetails.setUserIdNumber(userIdNumber);
                    AddPaymentMethod addCC = new AddPaymentMethod(
                            paymentToken, order.getEmail(), null,
                            paymentMethodDetails, true, conf);
                    new JsonRequestTask.ZoozPaymentTask(this)
                            .execute(addCC);
                } else {
                    startPaymentRequest();
                }
            } else {
                devTools.Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), ((JSONObject) jsonObjectResponse.get("responseObject"))
                        .get("errorDescription").toString(), "error", false);

            }

        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(this::showPaymentError);
        }
    }

    /**
     * Rebuilds itemsJson with one object per cart row, in list order. totalPrice and price both
     * carry the unit price. Rows without a reward get "0" as the reward redeem code and empty
     * strings for the other reward fields. origItemPrice falls back to the current price when no
     * original price is stored, so a discounted row reports both its reduced and its original
     * price. If a put fails, the row is still added with the fields set so far.
     */
    private void buildItemsJson() {
        itemsJson = new JSONArray();
        for (int i = 0; i < cartItems2.size(); i++) {
            Product productToPay = cartItems2.get(i);

            JSONObject productPay = new JSONObject();
            try {
                productPay.put("name", productToPay.getName());
                productPay.put("quantity", productToPay.getQuantity());
                productPay.put("totalPrice", productToPay.getPrice());
                productPay.put("price", productToPay.getPrice());
                productPay.put("item_id", productToPay.getItemId());
                productPay.put("redeemCode", productToPay.getRedeemCode());
                productPay.put("item_type", productToPay.getItemType());
                productPay.put("recordId", productToPay.getRecordId());
                productPay.put("productSKU", productToPay.getSku());
                productPay.put("variationValues", productToPay.getVariations());
                boolean cancelReward = productToPay.getReward() != null;
                productPay.put("rewardRedeemCode", cancelReward ? productToPay.getReward().getRedeemCode() : "0");
                productPay.put("rewardId", cancelReward ? productToPay.getReward().getId() : "");
                productPay.put("rewardType", cancelReward ? productToPay.getReward().getType() : "");
                productPay.put("rewardValue", cancelReward ? productToPay.getReward().getValue() : "");
                productPay.put("origItemPrice", productToPay.getOriginalPrice() != null && !productToPay.getOriginalPrice().equals("") ? productToPay.getOriginalPrice() : productToPay.getPrice());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            itemsJson.put(productPay);
        }
    }

    /**
     * Meetings send no tax or shipping request; other carts send it from a separate thread.
     */
    private void refreshTax() {
        if (isMeeting) {
            return;
        }
        new Thread(this::requestTax).start();
    }

    /**
     * Asks the server for shipping fees. It sends the customer and biz ids, the current tax rate,
     * the selected country and the items JSON, which callers rebuild first. Nothing is sent while
     * the country spinner has no selected view. The order's tax is set provisionally to subtotal
     * times rate, unformatted, so 50 and 8 give "4.0"; updateTotals later stores the rounded
     * value. getJSON passes replies tagged 628 to populateShippingOptions.
     */
    private void requestTax() {
        if (countrySpinner.getSelectedView() != null) {
            try {

                final JSONObject shippingRequest = new JSONObject();
                shippingRequest.put("customerID", customerId2);
                shippingRequest.put("bizid", AppData.Session.biz.getId());
                shippingRequest.put("tax", taxRate);
                shippingRequest.put("shipCountry",
                        countrySpinner.getSelectedView().getTag().toString());

                shippingRequest.put("items", itemsJson.toString());
                order.setTax("" + subTotal / 100 * taxRate);
                CartHelper.requestShippingFees(ActionPopUp.this::getJSON, customerId2,
                        AnimationConfig.encodePayload(shippingRequest, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the shipping radio buttons with one per option, labeled with name, price, currency
     * and time. Each button's id is its array index, so the change listener reads the option at
     * the checked id, copies its price, id, time and name into the order, and recomputes the
     * totals. An empty list sets the shipping price to "0" with no id and hides the shipping rows.
     */
    private void populateShippingOptions(final JSONArray response) {

        shippingOptions = response;
        RadioGroup radio_g = (RadioGroup) findViewById(R.id.radioGroupBox);
        radio_g.removeAllViews();
        // The listener is set before the buttons are added. Adding a checked RadioButton makes the
        // group check it and notify the listener, so the first choice reaches the order at once.
        // Option 0 is checked by default, and a later option whose id equals selectedShippingId
        // takes over, leaving one checked.
        radio_g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    JSONObject shippingOption = (JSONObject) response.get(checkedId);
                    order.setShipMethodPrice(shippingOption.getString("price"));
                    order.setShipMethodId(shippingOption.getString("id"));
                    order.setShipMethodTime(shippingOption.getString("time"));
                    order.setShipMethodName(shippingOption.getString("name"));

                    updateTotals();
                } catch (Exception ignored) {
                }
            }
        });

        if (response.length() > 0) {
            findViewById(R.id.shippingTopLayout).setVisibility(View.VISIBLE);

            findViewById(R.id.shippingTopLayout2).setVisibility(View.VISIBLE);

            findViewById(R.id.shippingTypeLayout).setVisibility(View.VISIBLE);
            for (int i = 0; i < response.length(); i++) {
                // An option with a missing field is skipped. The other buttons keep their own
                // indexes as ids, so the listener still reads the right option.
                try {
                    JSONObject curObject = (JSONObject) response.get(i);
                    RadioButton radioButton = new RadioButton(this);
                    radioButton.setText(String.format("%s: %s %s (%s %s)",
                            curObject.getString("name"),
                            curObject.getString("price"), currency,
                            curObject.getString("time"),
                            getResources().getString(R.string.menu_label_381)));
                    radioButton.setTextColor(Color.parseColor(getResources().getString(R.string.cartBlack)));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        radioButton
                                .setButtonTintList(ColorStateList.valueOf(Color
                                        .parseColor(getResources().getString(
                                                R.string.cartBlack))));
                    }
                    radioButton.setId(i);
                    if (i == 0 || (selectedShippingId.equals(curObject.getString("id")))) {
                        radioButton.setChecked(true);
                    }
                    radio_g.addView(radioButton);
                } catch (Exception ignored) {
                }
            }
        } else {
            // With no options, shipping costs nothing and the totals are recomputed without it.
            order.setShipMethodPrice("0");
            order.setShipMethodId("");
            order.setShipMethodTime("");
            findViewById(R.id.shippingTypeLayout).setVisibility(View.GONE);
            findViewById(R.id.shippingTopLayout).setVisibility(View.GONE);
            findViewById(R.id.shippingTopLayout2).setVisibility(View.GONE);
            updateTotals();
        }
    }

    /**
     * Recomputes the totals including the chosen shipping price, then updates the labels, the
     * order and the payment method state. It uses the taxRate and discountAmount left by
     * updateTotalsView and rounds each amount to cents. For example, subtotal 100, discount 10,
     * shipping 5 and tax 8 give tax (100 - 10 + 5) * 8 / 100 = 7.60 and total 100 + 7.60 - 10 + 5
     * = 102.60. A zero total forces cash and hides the picker; otherwise the checked card stays,
     * else PayPal when allowed, else cash.
     */
    private void updateTotals() {
        final TextView totalValue = (TextView) findViewById(R.id.totalValue);
        final TextView totalValue2 = (TextView) findViewById(R.id.totalValue2);
        final TextView shippingPriceValue = (TextView) findViewById(R.id.shippingTopValue);
        final TextView shippingPriceValue2 = (TextView) findViewById(R.id.shippingTopValue2);
        final TextView taxValue = findViewById(R.id.taxValue);
        final TextView taxValue2 = findViewById(R.id.taxValue2);
        if (expressCheckout) {
            discountAmount = 0;
        }
        // Rounding to cents multiplies by 100, rounds and divides; 12.346 becomes 12.35.
        subTotal = Math.round(subTotal * 100) / 100.0f;
        discountAmount = Math.round(discountAmount * 100) / 100.0f;

        taxAmount = ((subTotal - discountAmount) + Float.parseFloat(order.getShipMethodPrice())) * this.taxRate / 100;
        taxAmount = Math.round(taxAmount * 100) / 100.0f;

        totalAmount = subTotal + taxAmount - discountAmount + Float.parseFloat(order.getShipMethodPrice());
        totalAmount = Math.round(totalAmount * 100) / 100.0f;

        order.setMembershipDiscount(discountAmount + "");

        String total = String.format(ENGLISH, "%.2f %s", totalAmount, currency);
        String emailPurchaseLabelTotal = String.format(ENGLISH, "%.2f", totalAmount);

        totalValue.setText(total);
        totalValue2.setText(emailPurchaseLabelTotal);
        shippingPriceValue
                .setText(String.format(ENGLISH, "+ %.2f %s", Float.parseFloat(order.getShipMethodPrice()), currency));
        // showChatBadge shows or hides the discount rows for the current discountAmount.
        showChatBadge();
        shippingPriceValue2.setText(String.format(ENGLISH, "+ %.2f %s", Float.parseFloat(order.getShipMethodPrice()), currency));
        taxValue.setText(String.format(ENGLISH, "+ %.2f %s", taxAmount, currency));
        taxValue2.setText(String.format(ENGLISH, "+ %.2f %s", taxAmount, currency));
        order.setTax(String.format(ENGLISH, "%.2f", taxAmount));
        order.setAmount(String.format(ENGLISH, "%.2f", totalAmount));
        // The exact comparison with zero works because totalAmount has just been rounded to cents.
        if (totalAmount == 0) {
            totalToPayLabel.setText(handleVerifyResponse("Free"));
            findViewById(R.id.linkWrapper).setVisibility(View.GONE);
            order.setPaymentMethodType("Cash");
            cashRadio.setChecked(true);
            creditCardRadio.setChecked(false);
            payPalRadio.setChecked(false);
            findViewById(R.id.ccppLayout).setVisibility(View.GONE);
            findViewById(R.id.haveCCLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linkWrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.ccppLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.haveCCLayout).setVisibility(View.GONE);
            if (creditCardRadio.isChecked()) {
                findViewById(R.id.secondBlockLayout).setVisibility(View.VISIBLE);
                totalToPayLabel.setText(handleVerifyResponse("CreditCard"));
                creditCardRadio.setChecked(true);
                cashRadio.setChecked(false);
                payPalRadio.setChecked(false);
            } else if (payPalAllowed) {
                totalToPayLabel.setText(handleVerifyResponse("PayPal"));
                findViewById(R.id.secondBlockLayout).setVisibility(View.GONE);
                payPalRadio.setChecked(true);
                creditCardRadio.setChecked(false);
                cashRadio.setChecked(false);
            } else {
                totalToPayLabel.setText(handleVerifyResponse("Cash"));
                findViewById(R.id.secondBlockLayout).setVisibility(View.GONE);
                cashRadio.setChecked(true);
                payPalRadio.setChecked(false);
                creditCardRadio.setChecked(false);
            }
        }
    }


    /**
     * Shows both membership discount rows with a minus sign when a discount applies, so 8 gives
     * "-8.00" plus the currency. Both rows are hidden when the discount is exactly zero.
     */
    public void showChatBadge() {
        if (discountAmount != 0) {
            TextView membershipDiscountLabel = findViewById(R.id.membershipDiscountValue);
            TextView membershipDiscountLabel2 = findViewById(R.id.membershipDiscountValue2);
            findViewById(R.id.membershipDiscountLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.membershipDiscountLayout2).setVisibility(View.VISIBLE);
            membershipDiscountLabel.setText("-" + String.format(ENGLISH, "%.2f %s", discountAmount, currency));
            membershipDiscountLabel2.setText("-" + String.format(ENGLISH, "%.2f %s", discountAmount, currency));
        } else {
            findViewById(R.id.membershipDiscountLayout).setVisibility(View.GONE);
            findViewById(R.id.membershipDiscountLayout2).setVisibility(View.GONE);
        }
    }

    /**
     * Runs sendPaymentRequest off the UI thread, because it opens a network connection for the IP
     * lookup.
     */
    private void startPaymentRequest() {
        new Thread(this::sendPaymentRequest).start();
    }

    /**
     * Sends the payment step. It first fetches the device's public IP from a public echo service,
     * taking the first line of the reply or an empty string on any failure. Card orders send a
     * "sale" with the card's payment method token, the CVV and the 3-D Secure flag set to false.
     * Other methods send "authorizePayment" with a redirect URL to the server's verify_sale page,
     * carrying the biz id and payment token, which refreshNotifications watches for. The reply is
     * tagged 630 and goes to onSaleResponse.
     */
    private void sendPaymentRequest() {
        try {
            URL checkIP = new URL("http://checkip.amazonaws.com");
            // try-with-resources closes the reader and the stream even when readLine fails.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    checkIP.openStream()))) {
                ipAddress = in.readLine();
            }
        } catch (Exception e1) {
            ipAddress = "";
            e1.printStackTrace();
        }
        try {

            JSONObject threeDSecure = new JSONObject();

            if (order.getPaymentMethodType().equals("CreditCard")) {
                threeDSecure.put("cvvNumber", cvv);
                threeDSecure.put("redirectUrl", "");
                threeDSecure.put("authorize3DSecure", false);
            } else {
                String url = String.format("%s/checkout/verify_sale.php?bizid=%s&pytoken=%s",
                        devTools.Utils.getPref("paptapUrl", this),
                        AppData.Session.biz.getId(), paymentToken);
                threeDSecure.put("redirectUrl", url);
                threeDSecure.put("allowPayPalCreditCardPayment", true);
            }

            JSONObject paymentMethodDetails = new JSONObject();
            if (order.getPaymentMethodType().equals("CreditCard")) {
                paymentMethodDetails.put("paymentMethodToken", paymentMethodToken);
                paymentMethodDetails.put("paymentMethodType", order.getPaymentMethodType());
                paymentMethodDetails.put("paymentMethodDetails", threeDSecure);
            } else {
                paymentMethodDetails.put("paymentMethodType", order.getPaymentMethodType());
                paymentMethodDetails.put("paymentMethodDetails", threeDSecure);

            }
            JSONObject paymentRequestJson = new JSONObject();
            if (order.getPaymentMethodType().equals("CreditCard")) {
                paymentRequestJson.put("command", "sale");
                paymentRequestJson.put("paymentToken", paymentToken);
                paymentRequestJson.put("ipAddress", ipAddress);
                paymentRequestJson.put("paymentMethod", paymentMethodDetails);
            } else {
                paymentRequestJson.put("command", "authorizePayment");
                paymentRequestJson.put("paymentToken", paymentToken);
                paymentRequestJson.put("paymentMethod", paymentMethodDetails);
            }

            final String paymentRequest = paymentRequestJson.toString();

            new JsonRequestTask(ActionPopUp.this::getJSON, 630).execute(paymentRequest);

        } catch (final Exception e) {
            runOnUiThread(() -> showError(e));
            e.printStackTrace();
        }
    }

    /**
     * Shows the exception's own message as an error toast when the payment request cannot be
     * built.
     */
    private void showError(Exception e) {
        devTools.Utils.showToast(ActionPopUp.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), e.getMessage(), "error");
    }

    /**
     * Shows the generic communication error after dismissing any progress indicator; the handlers
     * that may run off the UI thread post it with runOnUiThread.
     */
    private void showPaymentError() {
        dismissProgress();
        devTools.Utils.showToast(ActionPopUp.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                getResources().getString(R.string.comunication_error), "error");
    }

    /**
     * Handles the sale or authorize reply (630) and keeps it for submitOrder. On status "0" a card
     * payment is complete: the type preference is set and the confirmation view is shown, which
     * submits the order. Other methods read redirectUrl and continue in refreshNotifications,
     * which commits after the verify page is reached. A non-zero status shows the server's
     * errorDescription.
     */
    public void onSaleResponse(JSONObject jsonObjectResponse) {
        try {
            // Errors from dismissing the progress indicator are ignored, so the reply is still
            // handled.
            dismissProgress();
        } catch (Exception ignored) {
        }

        try {
            paymentResponse = jsonObjectResponse;
            if (jsonObjectResponse.get("responseStatus").toString().equals("0")) {
                if (order.getPaymentMethodType().equals("CreditCard")) {
                    devTools.Utils.putPref("requestPaydType", "Credit Card", ActionPopUp.this);
                    applyHeaderTheme();
                } else {
                    redirectUrl = ((JSONObject) jsonObjectResponse.get("responseObject")).get("redirectUrl").toString();
                    refreshNotifications();
                }
            } else {
                devTools.Utils.showToast(ActionPopUp.this,
                        (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                        ((JSONObject) jsonObjectResponse.get("responseObject")).get("errorDescription").toString(),
                        "error", false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(this::showPaymentError);
        }
    }

    /**
     * Moves parsing of the program list off the calling thread.
     */
    private void parsePrograms(final String response) throws Exception {
        new Thread(() -> readAcceptedPaymentMethods(response)).start();
    }

    /**
     * Enables payment methods from the program list. Only the program whose programId matches the
     * configured one and whose status is "Published" counts, and within it every processor's
     * accepted methods are scanned. A display name of "Pay Pal" enables PayPal, and any of the
     * three card display names enables card. Flags are only ever switched on here. Whether or not
     * parsing succeeds, the benefits request is sent next, so the cart view is still built when
     * the list is malformed.
     */
    private void readAcceptedPaymentMethods(String response) {
        try {
            final JSONObject jsonResponseObject = new JSONObject(response);
            final JSONArray programs = jsonResponseObject.getJSONArray("programs");
            for (int i = 0; i < programs.length(); i++) {
                final JSONObject program = programs.getJSONObject(i);
                if (program.getString("programId").equals(programId)
                        && program.getString("status").equals("Published")) {
                    JSONArray processors = program
                            .getJSONArray("processors");
                    for (int i1 = 0; i1 < processors.length(); i1++) {
                        JSONArray paymentMethods = processors
                                .getJSONObject(i1).getJSONArray(
                                        "acceptablePaymentMethods");
                        for (int j = 0; j < paymentMethods.length(); j++) {
                            if (((JSONObject) paymentMethods.get(j))
                                    .getString("displayName").equals(
                                            "Pay Pal")) {
                                payPalAllowed = true;
                            }
                            if (((JSONObject) paymentMethods.get(j))
                                    .getString("displayName").equals("Visa")
                                    || ((JSONObject) paymentMethods.get(j))
                                    .getString("displayName").equals(
                                            "MasterCard")
                                    || ((JSONObject) paymentMethods.get(j))
                                    .getString("displayName").equals(
                                            "American express")) {
                                creditCardAllowed = true;
                            }
                        }
                    }
                }
            }

        } catch (final JSONException ex) {
            ex.printStackTrace();
        }
        HashMap<String, String> p = new HashMap<>();
        p.put("type", "benefits");
        p.put("lastmessageid", "0");
        p.put("lastpushid", "0");
        p.put("lastreminderid", "0");
        AppSettings.requestData(ActionPopUp.this::getJSON, p,
                635);
    }

    /**
     * Fills the country spinner from the local Country table and selects the row whose id equals
     * countryFlag. The query unions a placeholder row (id 0, empty name) with every country,
     * ordered by name. The empty name sorts first, so the placeholder heads the list, and it
     * exists only when a country with id 1 is present. The cursor position is looked up before the
     * cursor is closed.
     */
    private void populateCountrySpinner(final int state, final int countryFlag,
                                        final Spinner spinner) {

        dbHelper = new DatabaseHelper(this);
        final Cursor data = dbHelper
                .query("SELECT 0 AS _id,'' AS _value FROM Country where country_id = 1  union SELECT country_id AS _id,country_name AS _value FROM Country order by country_name");
        final ArrayList<HashMap<String, String>> countryList = new ArrayList<>();
        if ((data != null) && (data.moveToFirst())) {
            do {
                final HashMap<String, String> mapData = new HashMap<String, String>();
                mapData.put("_id", data.getString(0));
                mapData.put("_value", data.getString(1));

                countryList.add(mapData);

            } while (data.moveToNext());
        }
        spinner.setAdapter(new SimpleListAdapter(this, countryList,
                R.layout.custom_spinner_item_text, new String[]{"_value"},
                new int[]{R.id.text1}, true));

        int position = devTools.Utils.findCursorPosition(data, String.valueOf(countryFlag));
        if (data != null) {
            data.close();
        }
        spinner.setSelection(position);
        // Touching a spinner hides the keyboard; returning false keeps the normal touch handling.
        spinner.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                devTools.Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
                return false;
            }
        });
        // Selecting the placeholder shows the tax and shipping note (except for meetings) and
        // grays the label. Selecting a real country hides the note, rebuilds the items JSON and
        // requests tax and shipping for that country. In both cases the state spinner is refilled
        // with the saved state preselected.
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int index, long arg3) {

                Spinner statesSpinner = (Spinner) findViewById(R.id.spinnerState);
                String value = arg1.getTag().toString();

                styleOkButton();
                if (value.equals("0")) {
                    if (!isMeeting) {
                        findViewById(R.id.taxShippingStatus).setVisibility(View.VISIBLE);
                    }
                    countryLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                } else {
                    findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
                    buildItemsJson();
                    refreshTax();
                    countryLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                    countrySpinner.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                }
                populateStateSpinner(state, value, statesSpinner);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

    }

    /**
     * Fills the state spinner for a country. Only country "1" gets the full state list
     * (placeholder plus states by name) and an enabled spinner. Any other country gets just the
     * placeholder row and a disabled spinner; country "5", for example, leaves one empty, disabled
     * entry. The row whose id equals state is selected, and choosing a real state darkens the
     * label and resets the underline.
     */
    private void populateStateSpinner(final int state, final String countryFlag,
                                      final Spinner spinner) {

        dbHelper = new DatabaseHelper(this);
        String query = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1  union SELECT state_id AS _id,state_name AS _value FROM state order by state_name";
        if (!countryFlag.equals("1")) {
            query = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1";
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        final Cursor data = dbHelper.query(query);
        final ArrayList<HashMap<String, String>> countryList = new ArrayList<>();
        if ((data != null) && (data.moveToFirst())) {
            do {
                final HashMap<String, String> mapData = new HashMap<String, String>();
                mapData.put("_id", data.getString(0));
                mapData.put("_value", data.getString(1));

                countryList.add(mapData);

            } while (data.moveToNext());
        }
        spinner.setAdapter(new SimpleListAdapter(this, countryList,
                R.layout.custom_spinner_item_text, new String[]{"_value"},
                new int[]{R.id.text1}, true));
        int position = devTools.Utils.findCursorPosition(data, String.valueOf(state));
        if (data != null) {
            data.close();
        }
        spinner.setSelection(position);
        spinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                devTools.Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int index, long arg3) {

                String value = arg1.getTag().toString();

                styleOkButton();
                if (value.equals("0")) {
                    stateLabel.setTextColor(ContextCompat.getColor(
                            ActionPopUp.this, R.color.purchaceLabelGray));
                } else {
                    stateLabel.setTextColor(ContextCompat.getColor(
                            ActionPopUp.this, R.color.purchaceGrayDark));
                    stateSpinner.getBackground().setColorFilter(
                            ContextCompat.getColor(ActionPopUp.this,
                                    R.color.purchacePlaceHolder),
                            PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

    }


    /**
     * Single entry point for every JSON reply; the request id picks the handler. Ids: 628 shipping
     * options, 629 program list, 630 sale or authorize reply, 631 commit reply, 632 openPayment
     * reply, 633 order id, 634 value for showErrorToast, 635 benefits. Each branch is a separate
     * if. Parse failures are ignored, so a malformed reply ends that step without any message.
     */
    @Override
    public void getJSON(int theadID, String result) {
        // The base class receives every reply before this dispatch.
        super.getJSON(theadID, result);
        if (theadID == 628) {
            try {
                populateShippingOptions(new JSONArray(result));
            } catch (JSONException ignored) {
            }
        }

        if (theadID == 629) {
            try {

                parsePrograms(result);
            } catch (Exception ignored) {
            }
        }
        if (theadID == 631) {
            try {
                showMembershipMessage(new JSONObject(result));
            } catch (JSONException ignored) {
            }
        }
        if (theadID == 632) {
            try {
                showScratchEmpty(new JSONObject(result));
            } catch (Exception ignored) {

            }
        }
        if (theadID == 630) {
            try {
                onSaleResponse(new JSONObject(result));
            } catch (JSONException ignored) {
            }
        }
        if (theadID == 633) {
            // The order id is stored before finishOrder runs on the UI thread, because
            // completeOrder and the close button read it.
            orderId = result;
            runOnUiThread(() -> finishOrder());

        }
        if (theadID == 634) {
            showErrorToast(result);

        }
        if (theadID == 635) {
            try {
                loadBenefits(new JSONObject(result));
            } catch (JSONException ignored) {
            }

        }
    }

    /**
     * Server order id; empty until a reply tagged 633 arrives, then returned to meeting callers as
     * order_id.
     */
    String orderId = "";

    /**
     * Passes false so completeOrder leaves the confirmation view open; the close button finishes
     * the activity later.
     */
    private void finishOrder() {
        completeOrder(false);
    }

    /**
     * Rebuilds the shared benefits map from the benefits reply. Each benefit is parsed, saved and
     * listed under every item_id in its rewards_list, so one benefit can sit under several items
     * and one item can have several benefits. The membership discount string stored on the biz
     * feeds updateTotalsView. An empty array or a JSON error stops loading where it occurs, and in
     * every case setupCartView then runs on the UI thread.
     */
    public void loadBenefits(final JSONObject jsonObj) {
        if (AppData.Session.benefits != null) {
            AppData.Session.benefits.clear();
        } else {
            AppData.Session.benefits = new HashMap<>();
        }
        try {
            Loyalty benefit;
            JSONObject benefitDisplayData, p;
            final JSONArray jsonArray;
            JSONArray rewardsList;
            ArrayList<Loyalty> loyalties;
            AppData.Session.biz.setMembershipDiscount(jsonObj.getString("membershipDiscount"));
            jsonArray = jsonObj.getJSONArray("benefits");

            // When the first entry's recordID is "0", the loop is skipped and the map stays empty.
            if (!jsonArray.getJSONObject(0).getString("recordID").equals("0")) {
                for (int i = 0, l = jsonArray.length(); i < l; i++) {
                    p = jsonArray.getJSONObject(i);
                    benefit = AppSettings.parseBenefit(p);

                    AppSettings.saveBenefit(benefit);
                    benefitDisplayData = p.getJSONObject("data");

                    rewardsList = benefitDisplayData.getJSONArray("rewards_list");

                    for (int i1 = 0, l1 = rewardsList.length(); i1 < l1; i1++) {
                        final String itemId = rewardsList.getJSONObject(i1).getString("item_id");

                        if (AppData.Session.benefits.containsKey(itemId)) {
                            AppData.Session.benefits.get(itemId).add(benefit);
                        } else {
                            loyalties = new ArrayList<>();
                            loyalties.add(benefit);

                            AppData.Session.benefits.put(itemId, loyalties);


                        }

                    }

                }
            }

        } catch (final JSONException e) {
        }
        // Runs whatever happened above, so the screen is built even without benefits.
        runOnUiThread(() -> onBenefitsLoaded());


    }

    /**
     * This is where setupCartView first runs, so all view wiring waits for the benefits reply.
     */
    private void onBenefitsLoaded() {
        setupCartView();
    }


    /**
     * Adding the card failed, so the progress indicator is dismissed and the provider's message
     * shown; no sale or order is sent.
     */
    @Override
    public void onZoozError(String message) {
        dismissProgress();
        devTools.Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), message, "error");
    }

    /**
     * The card was added. Its payment method token, the returned method type and the last four
     * digits are stored, then the sale is sent. sendPaymentRequest takes the sale branch only when
     * the stored type equals "CreditCard", so that choice depends on the value returned here.
     */
    @Override
    public void onZoozResponse(ZoozServerResponse<? extends ZoozResponseObject> zsr) {

        AddPaymentMethodResponse add = (AddPaymentMethodResponse) zsr
                .getResponseObject();
        paymentMethodToken = add.getPaymentMethodToken();
        order.setPaymentMethodType(add.getPaymentMethodType());
        order.setLastFourDigits(add.getLastFourDigits());
        startPaymentRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Returns the same codes as the close button. canPopFragment is an inherited flag, cleared
     * before the base handling runs.
     */
    @Override
    public void onBackPressed() {
        if (isMeeting) {
            setResult(623, null);
        } else {
            setResult(626, null);
        }
        canPopFragment = false;
        super.onBackPressed();
    }

    /**
     * Adjusts the unrounded subtotal by a signed amount; updateTotalsView rounds it.
     */
    public void addToSubtotal(float amount) {
        subTotal += amount;
    }

    /**
     * Recomputes the subtotal from scratch; 2 x 3.50 and 1 x 4 give 11. It is used after a
     * removal, where the removed row is no longer in the list.
     */
    public void recalcSubtotal() {
        subTotal = 0;
        for (int i = 0, l = cartItems2.size(); i < l; i++) {
            Product product = cartItems2.get(i);
            subTotal += Float.valueOf(product.getPrice()) * Float.valueOf(product.getQuantity());
        }

    }

    /**
     * Recomputes discount, tax and total from subTotal, the session's membership discount and tax
     * rates, and the order's shipping price, then writes them to the order and both sets of
     * labels. Each value is rounded to cents. For example, subtotal 80, discount rate 10, no
     * shipping and tax 17 give discount 8.00, tax (80 - 8 + 0) / 100 * 17 = 12.24 and total 80 - 8
     * + 12.24 = 84.24. Express orders never get a discount.
     */
    public void updateTotalsView() {
        final TextView subTotalValue = (TextView) findViewById(R.id.subTotalValue);
        final TextView subTotalValue2 = (TextView) findViewById(R.id.subTotalValue2);
        final TextView taxValue = (TextView) findViewById(R.id.taxValue);
        final TextView taxValue2 = (TextView) findViewById(R.id.taxValue2);
        final TextView totalValue = (TextView) findViewById(R.id.totalValue);
        final TextView totalValue2 = (TextView) findViewById(R.id.totalValue2);
        discountAmount = 0;
        // The biz membership discount is a percent string set in loadBenefits, and it must parse
        // as a number.
        discountRate = Float
                .parseFloat(AppData.Session.biz.getMembershipDiscount());
        subTotal = Math.round(subTotal * 100) / 100.0f;
        if (discountRate != 0.0f) {
            discountAmount = subTotal * (discountRate / 100);
        }
        if (expressCheckout) {
            discountAmount = 0;
        }
        discountAmount = Math.round(discountAmount * 100) / 100.0f;

        float shippingPrice = Float.valueOf(order.getShipMethodPrice());
        order.setMembershipDiscount(discountAmount + "");

        // taxRate is kept in the field so that updateTotals and requestTax use the same rate.
        taxRate = Float
                .parseFloat(AppData.Session.getTaxRate());
        taxAmount = ((subTotal - discountAmount) + shippingPrice) / 100 * taxRate;
        taxAmount = Math.round(taxAmount * 100) / 100.0f;

        totalAmount = subTotal - discountAmount + taxAmount + shippingPrice;
        totalAmount = Math.round(totalAmount * 100) / 100.0f;
        order.setSubTotal(String.format(ENGLISH, "%.2f", subTotal));
        order.setTax(String.format(ENGLISH, "%.2f", taxAmount));
        order.setAmount(String.format(ENGLISH, "%.2f", totalAmount));

        subTotalValue.setText(String.format(ENGLISH, "%.2f %s", subTotal, currency));
        subTotalValue2
                .setText(String.format(ENGLISH, "%.2f %s", subTotal, currency));
        taxValue.setText(String.format(ENGLISH, "+ %.2f %s", taxAmount, currency));
        taxValue2.setText(String.format(ENGLISH, "+ %.2f %s", taxAmount, currency));
        totalValue.setText(String.format(ENGLISH, "%.2f %s", totalAmount, currency));
        totalValue2.setText(String.format(ENGLISH, "%.2f %s", totalAmount, currency));
        showChatBadge();
    }

    /**
     * Applies a chosen benefit to the cart row at selectedItem, the index showBenefitDialog
     * passed. The benefit is marked used and its id stored on the row. An "item" benefit makes a
     * number of units free, and a "discount" benefit lowers the price of one unit by its
     * percentage. The cart is then reloaded from the database and redrawn, because rows may have
     * been split.
     */
    @Override
    public void onBenefitSelected(Loyalty b, int selectedItem) {
        hidePopup();
        b.setUsed(true);
        AppSettings.setBenefitUsed(b.getId(), true);
        Product product = cartItems2.get(selectedItem);
        product.setReward(b);
        product.setRewardId(b.getId());

        CartHelper.setRewardId(isMeeting ? "tbl_cart_booking" : "tbl_cart",
                product.getCartId(), b.getId());
        int quantity = (Integer.valueOf(product.getQuantity()));

        // For item rewards the value is the free quantity. An equal quantity makes the whole row
        // free. A larger quantity splits off a free row, so 3 units with value 2 give a free row
        // of 2 and a paid row of 1. A smaller quantity is raised to the value and made free.
        if (b.getType().equals("item")) {
            int cuponItemQuantity = (Integer.valueOf(b.getValue()));
            if (quantity == cuponItemQuantity) {
                updateItemQuantity(product, "0");
            } else if (quantity > cuponItemQuantity) {
                saveCartEdit(product, "0", "" + cuponItemQuantity);
            } else if (quantity < cuponItemQuantity) {
                CartHelper.updateQuantity(getCartTableName(), product.getCartId(), +cuponItemQuantity + "");
                updateItemQuantity(product, "0");
            }
        } else if (b.getType().equals("discount")) {
            // Discount rewards apply to one unit: price 20 with 25 gives 20 - 25 * 20 / 100 =
            // 15.0. A single-unit row is repriced, and a larger row splits off one discounted
            // unit, leaving the rest at the old price.
            float discount = (Float.valueOf(b.getValue()));
            float price = (Float.valueOf(product.getPrice()));
            if (quantity == 1) {
                updateItemQuantity(product, price - (discount * price / 100) + "");
            } else if (quantity > 1) {
                saveCartEdit(product, price - (discount * price / 100) + "", "1");
            }
        }
        cartItems2 = CartHelper.getCartItems(AppData.Session.biz.getId(), getCartTableName());
        CartHelper.prepareItems(cartItems2);
        refreshCart();

    }

    /**
     * Redraws the cart. The subtotal is zeroed because populateCart adds to it, then updateTotals
     * adds shipping and resets the payment method state.
     */
    public void refreshCart() {
        subTotal = 0.0f;
        populateCart();
        updateTotals();
    }

    @Override
    public void onBenefitCancelled() {
        hidePopup();
    }

    /**
     * Changes the row's price in the database, first saving the current price as the original so
     * cancelReward can restore it. The quantity is not changed.
     */
    public void updateItemQuantity(Product product, String price) {
        CartHelper.setOriginalPrice(getCartTableName(), product.getCartId(), product.getPrice());
        CartHelper.setPrice(getCartTableName(), product.getCartId(), price);
    }

    /**
     * Splits a row. The product is duplicated, and the newest row id is taken as the copy, which
     * relies on getLastId returning the row just inserted. The copy gets the parent id, the
     * original price, the new price, the reward id and discountedQuantity units. The parent keeps
     * the remaining units and loses its reward id, so only the copy carries the reward, and the
     * benefit is marked used. For example, 3 units with discountedQuantity 1 leave 2 on the
     * parent.
     */
    public void saveCartEdit(Product product, String itemPrice, String discountedQuantity) {
        final String tableName = getCartTableName();
        CartHelper.duplicateItem(product);
        int id = CartHelper.getLastId(tableName);
        CartHelper.setParentCartId(tableName, id + "", product.getCartId());
        CartHelper.setOriginalPrice(tableName, id + "", product.getPrice());
        CartHelper.setPrice(tableName, id + "", itemPrice);
        CartHelper.setRewardId(tableName, id + "", product.getRewardId());
        CartHelper.updateQuantity(tableName, id + "", discountedQuantity);
        CartHelper.updateQuantity(tableName, product.getCartId(), "" + (Integer.valueOf(product.getQuantity()) - Integer.valueOf(discountedQuantity)));
        ArrayList<Loyalty> loyalties = AppData.Session.benefits.get(product.getRecordId());
        if (loyalties != null) {
            for (int i = 0, l = loyalties.size(); i < l; i++) {
                Loyalty benefit = loyalties.get(i);
                if (benefit.getId().equals(product.getRewardId())) {
                    benefit.setUsed(true);
                    AppSettings.setBenefitUsed(benefit.getId(), true);
                }
            }
        }

        CartHelper.setRewardId(tableName, product.getCartId(), "");
    }

    public String getCartTableName() {
        return isMeeting ? "tbl_cart_booking" : "tbl_cart";
    }

    /**
     * Removes the product from the list at once and marks the cart as changed; the row view is
     * removed after the collapse animation. An empty cart then closes the screen with 623 or 626.
     * Otherwise the subtotal is recomputed from the remaining rows and the totals are refreshed.
     */
    public void animateRemoveItem(final View layout, final Product productToDelete) {
        cartItems2.remove(productToDelete);
        cartChanged = true;
        devTools.Utils.collapseTo(layout, 0, new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                productsLayout.removeView(layout);
                if (cartItems2.size() == 0) {
                    if (isMeeting) {
                        setResult(623, null);
                    } else {
                        setResult(626, null);
                    }
                    finish();

                } else {
                    recalcSubtotal();
                    updateTotalsView();
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
    }

    /**
     * True when every benefit listed for the record is used, so the reward button is hidden only
     * when nothing is left to pick; an empty list counts as used. The caller checks that the key
     * exists first.
     */
    public boolean isRewardUsed(String recordId) {
        ArrayList<Loyalty> loyalties = AppData.Session.benefits.get(recordId);
        for (int i = 0, l = loyalties.size(); i < l; i++) {
            if (!loyalties.get(i).isUsed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The product's index in cartItems2 is what onBenefitSelected receives back, so the list must
     * not change while the dialog is open.
     */
    private void showBenefitDialog(Product product, View v) {
        showProgress("");
        EmptyViewFactory.showBenefitsDialog(this, AppData.Session.benefits.get(product.getRecordId()), this, cartItems2.indexOf(product));
    }

    /**
     * Undoes a reward and releases its benefit. For a split row (parentCartId set), its units are
     * added back to the parent, so a parent of 1 plus a reward row of 2 gives 3. The parent is
     * updated in memory and in the database, and the reward row is deleted and removed after the
     * collapse animation. A row that was repriced in place gets its original price back instead.
     * Both paths end in refreshCart.
     */
    private void cancelReward(final Product product, final View correspondingView, View v) {
        ArrayList<Loyalty> loyalties = AppData.Session.benefits.get(product.getRecordId());
        if (loyalties != null) {
            for (int i = 0, l = loyalties.size(); i < l; i++) {
                Loyalty benefit = loyalties.get(i);
                if (benefit.getId().equals(product.getRewardId())) {
                    benefit.setUsed(false);
                    AppSettings.setBenefitUsed(benefit.getId(), false);
                }
            }
        }
        if (product.getParentCartId() != null && !product.getParentCartId().equals("")) {
            // The parent's quantity is read from the database, not from cartItems2.
            int currentQuantity = CartHelper.getQuantity(getCartTableName(), product.getParentCartId());
            int rewardQuantity = Integer.valueOf(product.getQuantity());
            int newQuantity = currentQuantity + rewardQuantity;
            final int l = cartItems2.size();
            for (int i = 0; i < l; i++) {
                if (product.getParentCartId().equals(cartItems2.get(i).getCartId())) {
                    cartItems2.get(i).setQuantity("" + newQuantity);
                    break;
                }
            }
            CartHelper.updateQuantity(getCartTableName(), product.getParentCartId(), newQuantity + "");
            product.setRewardId("");
            product.setReward((Loyalty) null);
            CartHelper.deleteItem(getCartTableName(), product.getCartId());
            devTools.Utils.collapseTo(correspondingView, 0, new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cartItems2.remove(product);
                    productsLayout.removeView(correspondingView);
                    refreshCart();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        } else {
            CartHelper.setPrice(getCartTableName(), product.getCartId(), product.getOriginalPrice());
            product.setRewardId("");
            product.setReward((Loyalty) null);
            product.setPrice(product.getOriginalPrice());
            CartHelper.setRewardId(getCartTableName(), product.getCartId(), "");
            refreshCart();
        }
    }

    /**
     * Stores the switch state; completeOrder and the confirmation close button return it as
     * addToCalender.
     */
    private void onCalendarToggle(CompoundButton buttonView, boolean isChecked) {
        addToCalendar = isChecked;
    }
}
