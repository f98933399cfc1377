/*
 * Shows one coupon in full and lets the user claim it: free coupons are redeemed through ApiClient
 * and recorded in the local tbl_coupons table, while paid ones go to the cart. onCreateView either
 * takes the coupon from the arguments and calls populateCategories at once, or, for a push launch,
 * fetches a coupon list on a worker thread and populates from its first entry through
 * CouponHandler. populateCategories fills the fragment's own views and also changes views owned by
 * the hosting activity (code panel, QR frame, floating and unclaim buttons), and onDetach puts
 * those back. The worker threads set no views; they set fields such as errorMessage, redeemDate
 * and coupons and post a message code (0 error, 1 redeem finished, 2 date known, 3 no date, 4 push
 * list ready), which the handler acts on in the main thread. itemCount is shared with the activity
 * through pendingCountA: it is read on creation and written back in onPause.
 */
package com.jaltaTix;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.Coupon;
import com.global.QrCodeGenerator;
import com.selmedor.CartHelper;
import com.selmedor.ConnectionHelper;
import com.paptap.R;
import config.AnimationConfig;
import devTools.ApiClient;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class CouponFragment extends BizBaseFragment {

    /**
     * The coupon on screen. It comes from the "coupon_data" argument, or from the first entry of
     * the push fetch in message 4, and populateCategories dereferences it throughout, so it must
     * be set first.
     */
    Coupon coupon;
    /**
     * floatingButton and codeLayout are looked up in the activity, not in rootView, so they
     * outlive this fragment and are reset in onDetach; mainTransparent belongs to the fragment
     * layout.
     */
    RelativeLayout floatingButton,codeLayout,mainTransparent;
    TextView codeNumber,codeLabel;
    ImageView qrCode;
    /**
     * Posts work from the background threads to the looper of the thread that creates the
     * fragment, where views can be changed.
     */
    private final CouponHandler handler = new CouponHandler(this);
    /**
     * redeemCode is the code of the current claim, built or copied in claimCoupon and drawn as a
     * QR code; redeemDate holds a numeric timestamp string that is parsed with Long.valueOf before
     * display.
     */
    String redeemCode,redeemDate;
    ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    LinkedList<HashMap<String,String>> pendingItems = new LinkedList<>();
    /**
     * Starts true so that the first layout pass of the full description takes the collapse branch;
     * after that, false means collapsed to four lines.
     */
    boolean descExpanded = true;
    /**
     * Filled by the push-launch fetch on a worker thread and read only by message 4 on the
     * handler.
     */
    ArrayList<Coupon> coupons = new ArrayList<>();

    /**
     * Inflates the layout, picks up shared state from BizBaseActivity and chooses how the coupon
     * arrives: by argument, or by a network fetch when opened from a push.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate( R.layout.frame_cupon_full,container,false);
        rootView = view;
        activity = (Activity) view.getContext();
        this.inflater = inflater;
        bizHelper = new DatabaseHelper(activity);
        // Taken from the activity so that a claim made in an earlier instance (message 1 sets
        // itemCount to 1) still hides the claimed counter; onPause writes it back.
        itemCount = ((BizBaseActivity)getActivity()).pendingCountA;

        applyTheme(false);

        showBackNav();

        Bundle bundle = getArguments();
        readArguments();

        modId = "26";

        // A push launch does not read the coupon from the arguments. The list is fetched with the
        // parentId the fragment already holds, and populateCategories runs later from message 4.
        if (bundle.getString("frompush") != null && bundle.getString("frompush").equals("1")) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        coupons = ApiClient.fetchCoupons(bizId, "-1","",parentId,activity);
                        handler.sendEmptyMessage(4);

                    }
                    catch (Exception ex){
                        // errorMessage has to be set before message 0 is sent, because the handler
                        // shows that field in its toast.
                        errorMessage = activity.getResources().getString(R.string.comunication_error);
                        handler.sendEmptyMessage(0);
                    }

                }
            }).start();

        }
        else {
            // The non-push path requires a serialized Coupon under "coupon_data". Its id becomes
            // parentId for this fragment.
            coupon = (Coupon) (bundle.getSerializable("coupon_data"));
            parentId = coupon.getId();

            // The fetch runs off the main thread, and any exception it throws is swallowed, so the
            // screen below is drawn from the argument coupon alone.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApiClient.fetchCoupons(coupon.getBizId(), "-1", "", coupon.getId(), activity);

                    }
                    catch (Exception ex){

                    }

                }
            }).start();

            // In this path the coupon is known already, so the views are filled straight away, on
            // the main thread.
            populateCategories();
        }

        return view;
    }
    /**
     * Binds every coupon field to the views and decides between the claimed state (code panel, QR
     * code or redeem date) and the unclaimed state (floating claim button). It must run on the
     * main thread with coupon set, and it ends by dismissing the activity's progress dialog.
     */
    public void populateCategories() {

        setupHeartButton();

        // The price string "0" marks a free coupon; only paid coupons reveal the activity's
        // right-hand buttons.
        if ( !coupon.getPrice().equals("0") ){
            LinearLayout rightButtons =  activity.findViewById(R.id.rightButtons);
            if ( rightButtons != null) {
                rightButtons.setVisibility(View.VISIBLE);
            }
        }

        ImageLoader imgLoader = new ImageLoader(activity);

        TextView claimed            = rootView.findViewById(R.id.cuponClaimed);
        TextView header             = rootView.findViewById(R.id.cuponHeader);
        TextView description        = rootView.findViewById(R.id.cuponShortDescription);
        TextView timeLeft           = rootView.findViewById(R.id.timeLeft);
        TextView timeLabel          = rootView.findViewById(R.id.timeLabel);
        TextView hours              = rootView.findViewById(R.id.hours);
        TextView hoursLabel         = rootView.findViewById(R.id.hoursLabel);
        TextView disclaimer         = rootView.findViewById(R.id.disclaimer);
        TextView disclaimerLabel    = rootView.findViewById(R.id.disclaimerLabel);
        TextView fullDescription    = rootView.findViewById(R.id.full_description);
        TextView fullDescriptionLabel = rootView.findViewById(R.id.full_descriptionLabel);
        TextView terms              = rootView.findViewById(R.id.terms);
        TextView termsLabel         = rootView.findViewById(R.id.termsLabel);
        // These views live in the activity layout, not in rootView, which is why they are found
        // through getActivity().
        codeNumber                  = getActivity().findViewById(R.id.cuponCodeNumber);
        qrCode                      = getActivity().findViewById(R.id.qrCode);
        codeLabel                   = getActivity().findViewById(R.id.cuponCodeLabel);
        ImageView cut               = rootView.findViewById(R.id.cuponCut);
        View devider                = rootView.findViewById(R.id.seperetLine);
        TextView price              = rootView.findViewById(R.id.btn_ok);
        TextView btnUnclaim         = getActivity().findViewById(R.id.unclaimBtn);
        ImageView buttonIcon        = getActivity().findViewById(R.id.floatingButtonIcon);
        floatingButton              = getActivity().findViewById(R.id.floatingButton);
        mainTransparent             = rootView.findViewById(R.id.main_transparent);
        TextView seeMore            = rootView.findViewById(R.id.btnSeeMore);
        LinearLayout floatingspace  = getActivity().findViewById(R.id.floatingspace);

        // Hidden while the coupon is shown; onDetach makes it visible again.
        if ( floatingspace != null ){
            floatingspace.setVisibility(View.GONE);
        }

        //Header
        View header_view = inflater.inflate(R.layout.header_coupon,null,false);
        ImageView productImage = header_view.findViewById(R.id.imgProductBox);
        TextView cuponType = header_view.findViewById(R.id.cuponType);

        View gradientShade = header_view.findViewById(R.id.gradientShade);

        // Shades the header image with a top-to-bottom gradient between the two ARGB colours, with
        // square corners.
        if (gradientShade != null) {
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x80000000, 0x00000000});
            gd.setCornerRadius(0f);
            Utils.setBackground(gradientShade,gd);
        }

        addHeaderView(header_view , 0);

        // An empty type hides the badge, but its text is still set on the next line.
        if (coupon.getType().trim().equals("")) {
            cuponType.setVisibility(View.GONE);
        }
        cuponType.setText(String.format("%s", coupon.getType().trim()));
        cuponType.setTextColor(Color.parseColor(Utils.formatColor(AppData.Session.ThemeConfig.getIconColor())));
        cuponType.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));


        // The two replaceAll calls turn backslash-escaped quotes back into plain ones, for example
        // Tom\'s becomes Tom's. The same cleanup is repeated for each text field below.
        claimed.setText(String.format("%s  %s ",coupon.getClaimed().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""),
                getResources().getString(R.string.menu_label_116)));

        claimed.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

        header.setText(String.format("%s", coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));

        header.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

        description.setText(String.format("%s", coupon.getDescription().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));

        description.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

        buttonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                claimCoupon(v);
            }
        });

        // Puts the cleaned coupon header into the screen title as well as into the header view.
        setHeaderText(String.format("%s", coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        timeLabel.setText(getResources().getString(R.string.menu_label_117));
        hoursLabel.setText(getResources().getString(R.string.menu_label_118));
        disclaimerLabel.setText(getResources().getString(R.string.menu_label_119));
        fullDescriptionLabel.setText(getResources().getString(R.string.menu_label_120));
        termsLabel.setText(getResources().getString(R.string.menu_label_121));

        // Despite the variable name, this is the coupon's end date, which is expected as
        // yyyy-MM-dd.
        String todaysDate = coupon.getEndDate().trim();

        // The count is "1" when a local row carries this coupon's redeem code. With no code the
        // query looks for "-1", so an unclaimed coupon normally counts "0". The code is
        // quote-escaped by sqlText.
        String alreadyClaimed = bizHelper.queryValue(   String.format("select count(redeem_code) from  tbl_coupons where redeem_code = '%s'",
                                                        sqlText((coupon.getRedeemCode()!=null)?coupon.getRedeemCode():"-1")  ));

        Calendar currentDate = Calendar.getInstance();

        Calendar endDate = Calendar.getInstance();

        // Defaults to now. If the end date fails to parse, endDate equals the current time, diff
        // is 0, and timeLeft keeps the plain menu_label_122 text.
        Date date2 = new Date(currentDate.getTimeInMillis());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
           date2 = formatter.parse(todaysDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Loads the theme's claim.svg into the floating button icon at 50 by 50, tinted with the
        // theme icon colour.
        imgLoader.loadSvg(String.format("%s/templates/%s/claim.svg",Utils.getPref("themeUrl", activity), AppData.Session.ThemeConfig.getThemeName()),
                "claim.svg", buttonIcon,
                String.format("theme/%s",AppData.Session.ThemeConfig.getThemeName()),  Utils.formatColor(AppData.Session.ThemeConfig.getIconColor()),50,50);


        endDate.setTime(date2);

        String tlText = getResources().getString(R.string.menu_label_122);
        timeLeft.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

        // The parsed date is the start of the end day, so diff counts whole minutes until then.
        // Example: an end day 2 days and 3 hours away gives 3060 minutes, 51 hours, 2 days.
        final long diff = Math.round((endDate.getTimeInMillis() - currentDate.getTimeInMillis())/1000/60);
        SimpleDateFormat sdf ;
        // Only a future end date gets a countdown text. A past or unparsable date leaves tlText as
        // the resource label.
        if (diff > 0) {
            timeLeft.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            String d_date ="";
            // dateFormatCode "1" selects month-first display; any other value gives day-first.
            if (AnimationConfig.dateFormatCode.equals("1")){
                sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            }
            else {
                sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            }
            // The largest unit wins and the count is truncated: 90 minutes gives "1 hour", 59
            // gives "59 minutes", 1500 gives "1 day". The "s" suffix is added only when the count
            // is above 1.
            if ( diff >= 60) {
                long hrs = Math.round(diff / 60);
                if (hrs >= 24) {
                    long day = Math.round(hrs / 24);
                    d_date = (day > 1) ? "s" : "";
                    tlText = String.format("%s day%s", day, d_date);
                }

                else {
                    d_date = (hrs > 1) ? "s" : "";
                    tlText = String.format("%s hour%s", hrs,d_date);
                }

            }
            else {
                d_date = (diff > 1) ? "s" : "";
                tlText = String.format("%s minute%s", diff,d_date);
            }

            // Appends the end date in the chosen format, for example "2 days (05/03/2025)" when
            // day-first.
            tlText = String.format("%s (%s)",tlText,sdf.format(date2));
        }


        redeemCode = "";
        codeLayout = getActivity().findViewById(R.id.cuponCodeLayout);

        // Claimed state: the code panel replaces the floating claim button.
        if ( alreadyClaimed.equals("1") ) {

            // itemCount is 1 after a claim made in this activity (message 1), and in that case the
            // claimed counter is hidden.
            if ( itemCount == 1 ) {
                claimed.setVisibility(View.GONE);
            }

            codeLayout.setVisibility(View.VISIBLE);
            floatingButton.setVisibility(View.GONE);

            // Leaves more room at the bottom while the code panel is shown (300 or 220 dp
            // depending on the activity's layoutType) than the 100 dp used when only the floating
            // button shows.
            int lastHeight = ((BizBaseActivity)getActivity()).layoutType.equals("1") ? 300 : 220;

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainTransparent.getLayoutParams();
            layoutParams.bottomMargin = Utils.dpToPx(lastHeight);

            redeemCode = coupon.getRedeemCode();
            // An empty result means no redeem date is stored locally yet, which leads to the
            // online or offline branch below.
            redeemDate = bizHelper.queryValue( String.format("select redeem_date from  tbl_coupons where redeem_code = '%s'",sqlText(coupon.getRedeemCode()))  );
            codeLabel.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            codeNumber.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

            if ( alreadyClaimed.equals("1") ) {
                floatingButton.setVisibility(View.GONE);
                // Only free coupons offer an unclaim button; paid ones never do.
                if ( coupon .getPrice().equals("0") ) {
                    btnUnclaim.setVisibility(View.VISIBLE);

                }
                else {
                    btnUnclaim.setVisibility(View.GONE);
                }
            }

            // A stored redeem date replaces the code with that formatted timestamp, and the QR
            // frame, floating button and unclaim button are hidden.
            if ( !redeemDate.equals("") ) {
                codeNumber.setText(Utils.formatTimestamp(Long.valueOf(redeemDate)));
                codeLabel.setText(getResources().getString(R.string.menu_label_269));
                floatingButton.setVisibility(View.INVISIBLE);

                qrCode.setVisibility(View.GONE);
                getActivity().findViewById(R.id.frameQr).setVisibility(View.GONE);
                btnUnclaim.setVisibility(View.GONE);


            }
            else if ( Utils.isOnline(activity) ) {
                // Fetch the redeem date of the code from the server

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Stays empty when the request throws IOException, which sends message 3
                        // and shows the code instead.
                        String rDate = "";

                        try {
                            rDate = ApiClient.fetchRedeemDate(redeemCode,activity);
                        }
                        catch (IOException ex){

                        }

                        if ( !rDate.equals("") ) {
                            // Caching the date locally means the next opening takes the
                            // stored-date branch above without a network call. The date is
                            // quote-escaped inline, the same way sqlText escapes the code.
                            bizHelper.execute(   String.format("update tbl_coupons set redeem_date='%s' where redeem_code = '%s'",
                                    rDate.replace("'", "''"),sqlText(coupon.getRedeemCode()) ) );

                            redeemDate = rDate;
                            // redeemDate must be assigned before the message is sent, because
                            // message 2 reads it on the main thread.
                            handler.sendEmptyMessage(2);

                        }
                        else {
                            handler.sendEmptyMessage(3);
                        }

                    }
                }).start();

            }
            else {
                // Offline with no stored date: the redeem code is shown as text and drawn as a QR
                // code by clearChatCache.
                codeNumber.setText(redeemCode);
                codeLabel.setText(getResources().getString(R.string.menu_label_123));
                clearChatCache();
            }

        }
        else {
            // Not claimed: the code panel is hidden and the claim button is shown.
            codeLayout.setVisibility(View.GONE);
            floatingButton.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainTransparent.getLayoutParams();
            layoutParams.bottomMargin = Utils.dpToPx(100);
        }

        timeLeft.setText(String.format("%s",tlText));
        timeLabel.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

        devider.setBackgroundColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

        // Empty optional sections hide both the value and its label; the same pattern repeats for
        // disclaimer, full description and terms.
        if (coupon.getHours().equals("")) {
            hours.setVisibility(View.GONE);
            hoursLabel.setVisibility(View.GONE);
        }
        else {

            hours.setText(String.format("%s",coupon.getHours().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            hours.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            hoursLabel.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));
        }

        if (coupon.getDisclaimer().equals("")) {
            disclaimer.setVisibility(View.GONE);
            disclaimerLabel.setVisibility(View.GONE);
        }
        else {
            disclaimer.setText(String.format("%s",coupon.getDisclaimer().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            disclaimer.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            disclaimerLabel.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));
        }
        if (coupon.getFullDescription().equals("")) {
            fullDescription.setVisibility(View.GONE);
            fullDescriptionLabel.setVisibility(View.GONE);
        }
        else {

            // Copied into a final local so that the layout listener and the click listener below
            // can capture it.
            final TextView descriptionView =  fullDescription;
            descriptionView.setText(String.format("%s",coupon.getFullDescription().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            descriptionView.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            fullDescriptionLabel.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

            String seeMoreLable = getResources().getString(R.string.menu_label_325);
            seeMore.setText(seeMoreLable);
            seeMore.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
            // Collapse long descriptions to four lines once they are laid out
            descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs once, on the first pass. The flag flips to false even for short text,
                    // and the See more link appears only when the text has more than four lines.
                    if (descExpanded) {
                        descExpanded = false;
                        if ( descriptionView.getLineCount() > 4 ) {
                            seeMore.setVisibility(View.VISIBLE);
                            // A zero duration clamps the text to four lines at once, without a
                            // visible animation.
                            ObjectAnimator.ofInt(descriptionView, "maxLines",4).setDuration(0).start();
                        }
                    }
                    // Removed after the first pass, so later layouts, such as the expand below, do
                    // not collapse the text again.
                    descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            seeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between the full text (999 lines, in effect no limit) and four
                    // lines, animated over 100 ms, and swaps the link label to match.
                    if (!descExpanded) {
                        descExpanded = true;
                        ObjectAnimator.ofInt(descriptionView, "maxLines",999).setDuration(100).start();
                        seeMore.setText(getResources().getString(R.string.menu_label_380));
                    }
                    else {
                        descExpanded = false;
                        ObjectAnimator.ofInt(descriptionView, "maxLines",4).setDuration(100).start();
                        seeMore.setText(getResources().getString(R.string.menu_label_325));
                    }
                }
            });

        }
        if (coupon.getTerms().equals("")) {
            terms.setVisibility(View.GONE);
            termsLabel.setVisibility(View.GONE);
        }
        else {

            // The terms text is shown underlined in the accent colour and is treated as a URL by
            // the click listener below.
            terms.setClickable(true);
            terms.setMovementMethod(LinkMovementMethod.getInstance());
            String termsText;
            termsText = coupon.getTerms().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

            terms.setText(termsText);
            terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            terms.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
            termsLabel.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

            final String termsUrl = termsText;
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (termsUrl != null) {
                        String bizUrl = termsUrl;
                        if (!bizUrl.startsWith("http://") && !bizUrl.startsWith("https://")) {
                            bizUrl = String.format("http://%s", termsUrl);
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bizUrl));
                        startActivity(browserIntent);
                    }
                }
            });
        }
        // Builds the image URL from a stored base-URL preference plus the coupon image name, and
        // passes both to Utils.resolveUrl.
        String bizImageUrl = Utils.resolveUrl(String.format("%s/bizImages/%s",Utils.getPref("paptapUrl", activity),coupon.getImage().trim()),coupon.getImage().trim());
        // Cached under a folder keyed by the business key, at 300 by 188.
        imgLoader.loadImage(bizImageUrl,activity,productImage,String.format("bizImages/%s", AppData.Session.bizInfo.getBizKey()),300 ,188,false);

        CouponFragment thisFragment = this;
        final String burl =  bizImageUrl;
        // Tapping the header image opens it full screen through openGallery.
        productImage.setOnClickListener(V -> thisFragment.openGallery(burl,V));

        price.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
        // A price of "0" shows the free label; otherwise the price is followed by the value of
        // AppData.Session.getSessionKey().
        if ( coupon.getPrice().equals("0") ){
            price.setText(getResources().getString(R.string.menu_label_270));
        }
        else {
            price.setText(String.format("%s %s", coupon.getPrice(), AppData.Session.getSessionKey()));
        }

        // claimCoupon reads this tag back as the coupon id it sends to the redeem call.
        floatingButton.setTag(coupon.getId());

        ((BizBaseActivity)getActivity()).dismissProgress();

    }
    /**
     * Opens the Slider activity with a one-image array at position 0. The "-thumbs" part is
     * removed from the URL first.
     */
    private void openGallery(String image, View view ){
        Intent iNext = new Intent(activity, Slider.class);
        iNext.putExtra("galleryImages", new String[]{image.replace("-thumbs","")});
        iNext.putExtra("galleryPosition", 0);
        activity.startActivity(iNext);
    }
    /**
     * Claims the coupon from the floating button. It stops with a toast when offline and asks for
     * signup when the business key is not registered. Otherwise a free coupon is redeemed on a
     * worker thread and a paid one is added to the cart.
     */
    public void claimCoupon(final View view) {

        if ( !Utils.isOnline(activity) ) {
            Utils.showToast(activity, (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id)  ,getResources().getString(R.string.menu_label_230), "error");
            return;
        }
        else if ( !ConnectionHelper.isRegistered(AppData.Session.bizInfo.getBizKey()) )  {

            ((BizBaseActivity)getActivity()).promptSignup();
        }
        else {

              // The tag holds the coupon id set at the end of populateCategories, so
              // populateCategories must have run first.
              final String tag = floatingButton.getTag().toString();
                ((BizBaseActivity)getActivity()).progressDialog = ProgressDialog.show(activity, "", getResources().getString(R.string.menu_label_26), true, false);

              if ( coupon.getPrice().equals("0") ) {

                  // Unix time in seconds, used to make a unique-looking code.
                  Long tsLong = System.currentTimeMillis() / 1000;

                  // A new code is built only when neither the coupon nor this fragment has one:
                  // coupon id plus the last 8 digits of the seconds, for example id 57 at
                  // 1234567890 gives 5734567890. If only the field is set, it is kept as is.
                  if ( (coupon.getRedeemCode() == null || coupon.getRedeemCode().equals("")) && (redeemCode == null || redeemCode.equals("")) ) {
                      redeemCode = String.format("%s%s", coupon.getId(), tsLong.toString().substring(tsLong.toString().length() - 8));
                  }
                  else if ( coupon.getRedeemCode() != null && !coupon.getRedeemCode().equals("") ) {
                      redeemCode = coupon.getRedeemCode();
                  }

                  final String headerName =  coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                  final HashMap<String,String> params = new HashMap<>();
                  params.put("itmName",headerName);
                  params.put("quantity","1");
                  params.put("price","0");
                  params.put("item_id",String.valueOf(coupon.getItemId()));
                  params.put("redeemCode",redeemCode);

                  // The network call runs off the main thread. errorMessage holds either the
                  // server reply or the communication error text, and only an exact "ok" leads to
                  // message 1; anything else leads to message 0 and its toast.
                  new Thread(new Runnable() {
                      public void run() {
                          try {

                              errorMessage = ApiClient.redeemCoupon(  AppData.Session.bizInfo.getBizKey(),
                                                                      tag,
                                                                      params,
                                                                      "0",
                                                                      AppData.Session.getSessionKey(),
                                                                      redeemCode,
                                                                      activity);

                          } catch (IOException ex) {
                              errorMessage = activity.getResources().getString(R.string.comunication_error);
                          }

                          if (errorMessage.equals("ok")) {
                              handler.sendEmptyMessage(1);
                          } else {
                              handler.sendEmptyMessage(0);
                          }

                      }
                  }).start();

              }
              else {

                  // Paid coupons need a merchant session. Without one, the progress dialog is
                  // closed and a dialog with the "askForMerchant" action is shown instead.
                  if (!AppData.Session.isMerchant()){
                      ((BizBaseActivity)getActivity()).dismissProgress();
                      Utils.showDialog(activity, false, getResources().getString(R.string.menu_label_330), getResources().getString(R.string.menu_label_9), "", "askForMerchant");
                      return;
                  }

                  // The coupon goes into the cart without any network call, and the cart header
                  // view is then shown for tbl_cart.
                  CartHelper.addToCart(coupon,AppData.Session.bizInfo.getBizKey() );

                  ((BizBaseActivity)getActivity()).dismissProgress();
                  showHeaderView(view,"tbl_cart");
              }
        }

    }

    /**
     * Turns any value into text and doubles single quotes so it can sit inside a quoted SQL
     * literal, for example O'Neil becomes O''Neil. A null becomes the text "null".
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Shows the QR frame and draws redeemCode into it as a QR code with error correction level M
     * and no margin, so redeemCode must be set before the call.
     */
    private void clearChatCache(){

        qrCode.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.frameQr).setVisibility(View.VISIBLE);

        QrCodeGenerator qrCodeWriter = new QrCodeGenerator();
        qrCodeWriter.setErrorCorrectionLevel( com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M );
        qrCodeWriter.setMargin( 0 );
        qrCodeWriter.setContents( redeemCode );
        Bitmap bitmap =  qrCodeWriter.generate();
        qrCode.setImageBitmap(bitmap);
    }

    /**
     * Holds the fragment only through a weak reference, so queued messages do not keep a finished
     * fragment alive. Every message is dropped once the fragment has been collected.
     */
    private static class CouponHandler extends Handler {
        private final WeakReference<CouponFragment> fragmentRef;

        public CouponHandler(CouponFragment reference) {
            fragmentRef = new WeakReference<> ( reference );
        }

        @Override
        public void handleMessage(Message msg) {
            final CouponFragment fragment = fragmentRef.get();
            if ( fragment != null) {

                // Message 0: shows errorMessage, closes the progress dialog and reloads the
                // screen.
                if (msg.what == 0 && fragment.getActivity() != null) {
                        Utils.showToast(fragment.activity, (ViewGroup) fragment.rootView.findViewById(R.id.custom_toast_layout_id),fragment.errorMessage, "error");
                        ((BizBaseActivity)fragment.getActivity()).dismissProgress();
                        ((BizBaseActivity)fragment.getActivity()).reloadScreen(true);
                }

                // Message 1: the redeem call succeeded. The local row acts as a toggle: with no
                // row for redeemCode one is inserted (claim), and with a row it is deleted
                // (unclaim).
                if (msg.what == 1) {

                    fragment.bizHelper = new DatabaseHelper(fragment.activity);

                    String alreadyClaimed = fragment.bizHelper.queryValue(   String.format("select count(redeem_code) from  tbl_coupons where redeem_code = '%s'",
                            sqlText((fragment.redeemCode!=null)?fragment.redeemCode:"-1")  ));

                    String insert = "";
                    if ( alreadyClaimed.equals("0") ) {

                        // Stores the claimed count plus one. This needs getClaimed to hold a plain
                        // integer string.
                        int claimed = Integer.parseInt(fragment.coupon.getClaimed()) + 1;


                        // The 25 placeholders match the 25 columns in order. Each text value is
                        // unescaped the same way as in populateCategories, and then its quotes are
                        // doubled.
                        insert = String.format(
                                "INSERT INTO tbl_coupons (" +
                                        "cou_id," +
                                        "cou_biz_id," +
                                        "cou_type," +
                                        "cou_laimed," +
                                        "cou_header," +
                                        "cou_image," +
                                        "cou_description," +
                                        "cou_timeLeft," +
                                        "cou_hours," +
                                        "cou_disclaimer," +
                                        "cou_fulldescription," +
                                        "cou_terms," +
                                        "cou_enddate," +
                                        "cou_bizIcon," +
                                        "cou_cat_name," +
                                        "cou_long," +
                                        "cou_lati," +
                                        "cou_call," +
                                        "cou_sms," +
                                        "cou_email," +
                                        "cou_bizShortName," +
                                        "price," +
                                        "vat," +
                                        "item_id," +
                                        "redeem_code " +
                                        ") " +
                                        "VALUES ( " +
                                        "'%s'," +             //cou_id
                                        "'%s'," +             //cou_biz_id
                                        "'%s'," +             //cou_type
                                        "'%s'," +             //cou_laimed
                                        "'%s'," +             //cou_header
                                        "'%s'," +             //cou_image
                                        "'%s'," +             //cou_description
                                        "'%s'," +             //cou_timeLeft
                                        "'%s'," +             //cou_hours
                                        "'%s'," +             //cou_disclaimer
                                        "'%s'," +             //cou_fulldescription
                                        "'%s'," +             //cou_terms
                                        "'%s'," +             //cou_enddate
                                        "'%s'," +             //cou_bizIcon
                                        "'%s'," +             //cou_cat_name
                                        "'%s'," +             //cou_long
                                        "'%s'," +             //cou_lati
                                        "'%s'," +             //cou_call
                                        "'%s'," +             //cou_sms
                                        "'%s'," +             //cou_email
                                        "'%s'," +             //cou_bizShortName
                                        "'%s'," +             //price
                                        "'%s'," +             //vat
                                        "'%s'," +             //item_id
                                        "'%s'" +              //redeem_code
                                        ")",
                                fragment.coupon.getId().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getBizId().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getType().replaceAll("'","''"),
                                claimed,
                                fragment.coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getImage().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getDescription().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getTimeLeft().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getHours().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getDisclaimer().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getFullDescription().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getTerms().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getEndDate().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getBizIcon().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getCatName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getLongitude().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getLatitude().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getCall().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getSms().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                fragment.coupon.getEmail().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                AppData.Session.bizInfo.getBizShortName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'","''"),
                                sqlText(fragment.coupon.getPrice()),
                                sqlText(fragment.coupon.getVat()),
                                sqlText(fragment.coupon.getItemId()),
                                sqlText(fragment.redeemCode));

                        Utils.showToast(fragment.activity, (ViewGroup) fragment.rootView.findViewById(R.id.custom_toast_layout_id),fragment.getResources().getString(R.string.menu_label_228), "error" ,false);
                        // Hides the claimed counter when the screen is rebuilt, because of the
                        // check on itemCount in populateCategories.
                        fragment.itemCount = 1;

                    }
                    else {

                        // Unclaim: the local row is deleted, and after 2 seconds the activity
                        // result is set to 1 and the screen reloads.
                        insert = String.format("delete from tbl_coupons where redeem_code = '%s'",sqlText(fragment.redeemCode.trim()));
                        Utils.showToast(fragment.activity, (ViewGroup) fragment.rootView.findViewById(R.id.custom_toast_layout_id),fragment.getResources().getString(R.string.menu_label_198), "error");

                        fragment.handler.postDelayed(
                                new Runnable() {
                                    public void run() {
                                            fragment.activity.setResult(1, null);
                                            ((BizBaseActivity)fragment.getActivity()).reloadScreen(true);
                                    }
                                }, 2000);
                    }

                    // Runs either the insert or the delete built above, so after a claim the next
                    // populateCategories finds the row.
                    fragment.bizHelper.execute(insert);

                    // In both cases the QR frame, progress dialog and unclaim button are cleared.
                    fragment.qrCode.setVisibility(View.GONE);
                    fragment.getActivity().findViewById(R.id.frameQr).setVisibility(View.GONE);

                    ((BizBaseActivity)fragment.getActivity()).dismissProgress();
                    fragment.getActivity().findViewById(R.id.unclaimBtn).setVisibility(View.GONE);

                }

                // Message 2: the server returned a redeem date, so that formatted timestamp
                // replaces the code and the QR frame and unclaim button are hidden.
                if ( msg.what == 2 && fragment.getActivity() != null ) {

                    TextView codeNumber = fragment.getActivity().findViewById(R.id.cuponCodeNumber);
                    TextView codeLabel  = fragment.getActivity().findViewById(R.id.cuponCodeLabel);

                    codeNumber.setText(Utils.formatTimestamp(Long.valueOf(fragment.redeemDate)));
                    codeLabel.setText(fragment.getResources().getString(R.string.menu_label_269));

                    fragment.qrCode.setVisibility(View.GONE);
                    fragment.getActivity().findViewById(R.id.frameQr).setVisibility(View.GONE);
                    fragment.getActivity().findViewById(R.id.unclaimBtn).setVisibility(View.GONE);
                }

                // Message 3: no redeem date is known, so the code is shown as text and drawn as a
                // QR code.
                if ( msg.what == 3 && fragment.getActivity() != null ) {
                    TextView codeNumber = fragment.getActivity().findViewById(R.id.cuponCodeNumber);
                    TextView codeLabel  = fragment.getActivity().findViewById(R.id.cuponCodeLabel);
                    codeNumber.setText(fragment.redeemCode);
                    codeLabel.setText(fragment.getResources().getString(R.string.menu_label_123));
                    fragment.clearChatCache();
                }

                if ( msg.what == 4 && fragment.getActivity() != null && !fragment.coupons.isEmpty() && !fragment.coupons.get(0).getId().equals("error") ) {
                    // Shows the first coupon of the push fetch, when the list holds one (not the
                    // "error" row that ends an empty list).
                    fragment.coupon = fragment.coupons.get(0);
                    fragment.populateCategories();
                }

                // Passed on to the default Handler handling once the fragment-specific cases are
                // done.
                super.handleMessage(msg);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        // Hands itemCount back to the activity so the next coupon screen starts from it.
        super.onPause();
        ((BizBaseActivity)getActivity()).pendingCountA = this.itemCount;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if ( codeLayout != null ) {
            codeLayout.setVisibility(View.GONE);
            codeNumber.setText("");
            codeLabel.setText("");
        }

        LinearLayout floatingspace  = getActivity().findViewById(R.id.floatingspace);

        if ( floatingspace != null ){
            floatingspace.setVisibility(View.VISIBLE);
        }
        showListNav();
        getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either of these two result codes refreshes the cart badge for tbl_cart and reloads the
        // screen.
        if ( resultCode == 627 || resultCode == 626 ){
            ((BizBaseActivity)getActivity()).updateCartBadge("tbl_cart");
            ((BizBaseActivity)getActivity()).reloadScreen(true);
        }
    }
}
