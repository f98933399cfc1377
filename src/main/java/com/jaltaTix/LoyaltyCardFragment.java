/*
 * Shows one loyalty card: its header image, a reward summary badge, a grid of numbered stamps,
 * validity dates, disclaimer and description, plus the card code and a QR image when the card has
 * a code. onCreateView gets the card in one of two ways. It reads the card from the fragment
 * arguments, or for a push-opened screen it fetches it with JsonTask code 1, whose reply reaches
 * getJSON. Both paths end in populateCategories, which needs cardData set first. The stamp rows
 * are built later by a one-shot pre-draw listener, because only then is the wrapper width known.
 * For points_redeem cards with redeem status "0", a tap starts JsonTask code 606, whose reply
 * credits the stored points balance and reloads the host activity's screen.
 */
package com.jaltaTix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.data.model.AppData;
import com.data.model.Loyalty;
import com.global.QrCodeGenerator;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.paptap.R;

import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.Utils;

/**
 * Runs inside a BizBaseActivity, since getActivity() is cast to it throughout, and implements
 * JsonCallback so network replies come back to getJSON, told apart by task code.
 */
public class LoyaltyCardFragment extends BizBaseFragment implements JsonTask.JsonCallback {


    ArrayList<HashMap<String, Object>> cardItems = new ArrayList<HashMap<String, Object>>();

    LinkedList<HashMap<String, String>> pendingItems = new LinkedList<HashMap<String, String>>();

    /**
     * Created anew in each populateCategories call and used both there and later inside the
     * pre-draw listener, for the header image and the theme SVG icons.
     */
    ImageLoader imageLoader4;
    /**
     * Pixel width of stampsWrapper, read in onPreDraw; a new stamp row starts when the summed
     * measured stamp widths exceed it.
     */
    int stampsWidth;
    /**
     * The card being shown; it must be set before populateCategories runs, either from the
     * "card_data" argument or from the first card parsed in getJSON.
     */
    Loyalty cardData;
    LinearLayout stampsWrapper;
    View stampView;
    /**
     * Parent passed to onCreateView, kept so the header and stamp views inflated later get layout
     * params from it without being attached to it.
     */
    ViewGroup container10;
    /**
     * Copy of the card code, assigned just before clearChatCache, which encodes this field into
     * the QR image.
     */
    String loyaltyCode;
    ImageView qrCodeView;

    /**
     * Running width of the stamp row being filled; reset at the start of the pre-draw pass and
     * restarted at each new row's first stamp width.
     */
    int rowWidth = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the view returned from onCreateView is attached by the
        // framework.
        View rootView = inflater.inflate(R.layout.frame_loyalty_full, container, false);
        this.rootView = rootView;
        // The activity is taken from the root view's context and used for the DatabaseHelper,
        // ImageLoader and gallery intent.
        this.activity = (Activity)(rootView.getContext());
        this.inflater = inflater;
        this.bizHelper = new DatabaseHelper(activity);
        
        this.container10 = container;

        applyTheme(false);
        showBackNav();
        Bundle arguments = this.getArguments();
		// Only the exact string "1" selects the fetch path; a missing key or any other value falls
		// to the serialized-card branch. The arguments bundle must be non-null here.
		if (arguments.getString("frompush") != null && arguments.getString("frompush").equals("1")) {
            readArguments();

            if (getActivity() != null) {
                // When offline, only a toast is shown and populateCategories never runs, so the
                // card views stay unfilled.
                if (Utils.isOnline(getContext())) {
                    // A new indeterminate, non-cancelable dialog replaces the host's one only when
                    // the host already holds a dialog that is not showing.
                    if (((BizBaseActivity) getActivity()).progressDialog != null && !((BizBaseActivity) getActivity()).progressDialog.isShowing()) {

                        ((BizBaseActivity) getActivity()).progressDialog = ProgressDialog.show(getActivity(), "",
                                getResources().getString(R.string.menu_label_26), true, false);
                    }
                    // Sends the card URL built from the base URL preference, the business id and
                    // parentId as cardId, then the business id again. The reply arrives in getJSON
                    // with task code 1.
                    new JsonTask(1, this, getContext()).execute(new String[]{
                            String.format("%s/api/get_loyalty.php?bizid=%s&cardId=%s", Utils.getPref("paptapUrl", getContext()), AppData.Session.Business.getBizId(), parentId),
                            AppData.Session.Business.getBizId()});


                } else {
                    Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                }
            }
        } else {
            // The card comes ready in the arguments, so the views are filled at once.
            cardData = (Loyalty) arguments.getSerializable("card_data");
            populateCategories();
        }



        return rootView;

    }

    /**
     * Fills every view from cardData and the theme colors, adds the header view and registers the
     * stamp-building pre-draw listener. It relies on rootView, inflater and container10 from
     * onCreateView. It ends by closing the progress dialog, which is what closes the one opened on
     * the push path.
     */
    public void populateCategories(){

        imageLoader4 = new ImageLoader(activity);
        TextView cardHeader = (TextView) this.rootView.findViewById(R.id.cardHeader);

        stampsWrapper = (LinearLayout) this.rootView.findViewById(R.id.stampsWrapper);
        final View separetLineView = this.rootView.findViewById(R.id.seperetLine);
        final TextView descriptionLabel = (TextView) this.rootView.findViewById(R.id.full_descriptionLabel);
        final TextView description = (TextView) this.rootView.findViewById(R.id.full_description);
        final TextView hoursLabel = (TextView) this.rootView.findViewById(R.id.hoursLabel);
        final TextView hours = (TextView) this.rootView.findViewById(R.id.hours);
        final TextView disclaimer = (TextView) this.rootView.findViewById(R.id.disclaimer);
        final TextView disclaimerLabel = (TextView) this.rootView.findViewById(R.id.disclaimerLabel);
        qrCodeView = (ImageView) this.rootView.findViewById(R.id.qrCode);
        TextView loyaltyCodeLabel = (TextView) this.rootView.findViewById(R.id.loyaltyCodeLabel);
        TextView loyaltyCodeNumber = (TextView) this.rootView.findViewById(R.id.loyaltyCodeNumber);
        TextView unclaimLoyaltyRedeem = (TextView) this.rootView.findViewById(R.id.loyaltyUnclaim);
        RelativeLayout loyaltyCodeWrapper = (RelativeLayout) this.rootView.findViewById(R.id.loyaltyWrapper);

        // The code block appears only for a non-empty code; getCode() must not be null, since
        // equals is called on it.
        if (!cardData.getCode().equals("")) {

            loyaltyCodeWrapper.setVisibility(View.VISIBLE);
            GradientDrawable bgShape = (GradientDrawable) ((LinearLayout) this.rootView.findViewById(R.id.loyaltyCut)).getBackground();
            // Draws a dashed border 3 px wide, with dashes and gaps of 25 px each, in the theme
            // text color.
            bgShape.setStroke(3, Color.parseColor(AppData.Session.ThemeConfig.getTextColor()), 25F, 25F);

            // With redeem status "0" the code is shown as text and as a QR image; any other status
            // shows label 401 and hides the number, the QR image and its frame.
            if (cardData.getRedeemStatus().equals("0")) {
                loyaltyCodeLabel.setText(getResources().getString(R.string.menu_label_378));
                loyaltyCode = cardData.getCode();
                // loyaltyCode is assigned just above because this call encodes that field.
                clearChatCache();
                loyaltyCodeNumber.setText(cardData.getCode());
                loyaltyCodeNumber.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

            } else {
                loyaltyCodeLabel.setText(getResources().getString(R.string.menu_label_401));
                loyaltyCodeNumber.setVisibility(View.GONE);
                qrCodeView.setVisibility(View.GONE);
                this.rootView.findViewById(R.id.frameQr).setVisibility(View.GONE);
            }


            loyaltyCodeLabel.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

        }
        final View headerView = inflater.inflate(R.layout.header_loyalty, container10, false);
        final ImageView productImage = (ImageView) headerView.findViewById(R.id.imgProductBox);
        final ImageView rewardIcon = (ImageView) headerView.findViewById(R.id.presentIcon);

        final TextView cardType = (TextView) headerView.findViewById(R.id.cardType);
        LinearLayout cardTypeWrapper = (LinearLayout) headerView.findViewById(R.id.cardTypeWrapper);
        View gradientShade = headerView.findViewById(R.id.gradientShade);


        // Fades from half-transparent black at the top to fully transparent at the bottom; skipped
        // when the header layout has no such view.
        if (gradientShade != null) {
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x80000000, 0});
            gradientDrawable.setCornerRadius(0F);
            Utils.setBackground(gradientShade, gradientDrawable);

        }




        this.addHeaderView(headerView, 0);

        String loyaltyCardType = "";
        // Builds the badge text. With stampCount "10" and rewardValue "1", plus gives "10 + 1". A
        // discount of "15" gives "10 + 15%", since %% prints a literal percent. Gift gives "10 + "
        // followed by the prize icon. Any other type leaves the badge empty.
        switch (cardData.getRewardType()) {
            case "plus":
                loyaltyCardType = String.format("%s + %s", cardData.getStampCount(), cardData.getRewardValue());
                break;
            case "discount":
                loyaltyCardType = String.format("%s + %s%%", cardData.getStampCount(), cardData.getRewardValue());

                break;
            case "gift":
                loyaltyCardType = String.format("%s + ", cardData.getStampCount());
                rewardIcon.setVisibility(View.VISIBLE);
                // Loads the theme template's prize.svg, cached under theme/<template>, tinted with
                // the button text color at 36 by 36.
                this.imageLoader4.loadSvg(String.format("%s/templates/%s/prize.svg", Utils.getPref("themeUrl", activity), AppData.Session.ThemeConfig.getTemplateName()), "prize.svg", rewardIcon,
                        String.format("theme/%s", AppData.Session.ThemeConfig.getTemplateName()),
                        Utils.formatColor(AppData.Session.ThemeConfig.getButtonTextColor()), 36, 36);
                break;

        }
        cardType.setText(loyaltyCardType);
        cardType.setTextColor(Color.parseColor(Utils.formatColor(AppData.Session.ThemeConfig.getButtonTextColor())));
        cardTypeWrapper.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));



        // The two replaceAll calls turn a backslash before a quote back into a plain quote, so
        // It\'s becomes It's and \"Best\" becomes "Best". The page header, disclaimer and
        // description get the same treatment.
        cardHeader.setText(String.format("%s", cardData.getTitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        cardHeader.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
        this.setHeaderText(String.format("%s", cardData.getTitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        hoursLabel.setText(getResources().getString(R.string.menu_label_118));
        disclaimerLabel.setText(getResources().getString(R.string.menu_label_119));
        descriptionLabel.setText(getResources().getString(R.string.menu_label_120));
        separetLineView.setBackgroundColor(Utils.colorWithAlpha(AppData.Session.ThemeConfig.getTextColor(), "33"));

        // An empty end date hides the whole validity row; otherwise both dates are parsed with the
        // server pattern below.
        if (cardData.getEndDate().equals("")) {
            hours.setVisibility(View.GONE);
            hoursLabel.setVisibility(View.GONE);
        } else {
            SimpleDateFormat startEdnDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dateFormat;
            // americanDateFormat "1" gives month-first output, anything else gives day-first.
            // Either way the line reads "start - end", and the server's time part is dropped.
            if (AnimationConfig.Settings.americanDateFormat.equals("1")) {
                dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            } else {
                dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            }

            try {

                Date startDate = startEdnDateFormat.parse(cardData.getStartDate());
                Date endDate = startEdnDateFormat.parse(cardData.getEndDate());


                hours.setText(String.format("%s - %s", dateFormat.format(startDate), dateFormat.format(endDate)));



            } catch (ParseException e) {
                // On a parse failure only the stack trace is printed, so the hours view keeps its
                // layout text while its colors are still set below.
                e.printStackTrace();
            }


            hours.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            hoursLabel.setTextColor(Utils.getSecondaryColor(AppData.Session.ThemeConfig.getTextColor()));
        }

        // An empty disclaimer hides both the text and its label.
        if (cardData.getDisclaimer().equals("")) {
            disclaimer.setVisibility(View.GONE);
            disclaimerLabel.setVisibility(View.GONE);


        } else {
            disclaimer.setText(String.format("%s", cardData.getDisclaimer().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            disclaimer.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            disclaimerLabel.setTextColor(Utils.getSecondaryColor(AppData.Session.ThemeConfig.getTextColor()));
        }

        // An empty description hides both the text and its label, like the disclaimer.
        if (cardData.getDescription().equals("")) {
            description.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.GONE);
        } else {
            description.setText(String.format("%s", cardData.getDescription().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            description.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            descriptionLabel.setTextColor(Utils.getSecondaryColor(AppData.Session.ThemeConfig.getTextColor()));
        }

        // The URL is the base URL preference plus /bizImages/ and the trimmed image name;
        // resolveUrl gets both this and the bare name. The image is loaded at 300 by 188 and
        // cached under bizImages/<bizId>.
        String imageUrl = Utils.resolveUrl(String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", activity), cardData.getImage().trim()), cardData.getImage().trim());
        this.imageLoader4.loadImage(imageUrl, activity, productImage, String.format("bizImages/%s", AppData.Session.Business.getBizId()), 300, 188,
                false);

        // A tap opens the full-screen gallery with this single image.
        productImage.setOnClickListener(view -> openGallery(imageUrl, view));

        //Populate stamps
        //set hint for unclaimed stamps

        View.OnClickListener hintListener = s -> showStampHint(s);

        // getWidth() is 0 until layout, so stamps are built just before the first draw, when the
        // wrapper width is real. The listener removes itself at the end so rows are built once,
        // and it returns true to let the draw go ahead.
        stampsWrapper.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        rowWidth = 0;
                        LinearLayout row = new LinearLayout(activity);
                        row.setGravity(Gravity.CENTER_HORIZONTAL);
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        row.setLayoutParams(llp);
                        row.setOrientation(LinearLayout.HORIZONTAL);

                        stampsWidth = stampsWrapper.getWidth();


                        // Only "loyalty" cards get stamps; other types hide the summary badge and
                        // still add one empty row below.
                        if (!cardData.getCardType().equals("loyalty")) {
                            headerView.findViewById(R.id.cardTypeWrapper).setVisibility(View.GONE);
                        } else {
                        // Runs i from 1 to stampCount+1: one slot per stamp plus a final reward
                        // slot. With stampCount 5 and collectedCount 2, slots 1 and 2 are claimed,
                        // 3 is current, 4 and 5 are unclaimed and 6 is the reward. With
                        // collectedCount 5, slots 1 to 5 are claimed, and slot 6 skips "current"
                        // because it equals stampCount+1, so it becomes the reward. Non-numeric
                        // counts throw NumberFormatException.
                        for (int i = 1; i < Integer.parseInt(cardData.getStampCount()) + 2; i++) {
                            stampView = inflater.inflate(R.layout.stamp_layout,
                                    container10, false);

                            //check if this stamp is collected , current or unclaimed
                            if (i <= Integer.parseInt(cardData.getCollectedCount())) {

                                //already claimed
                                RelativeLayout stamp_Claimed_Wrapper = (RelativeLayout) stampView.findViewById(R.id.stamp_Claimed_Wrapper);
                                // A claimed stamp gets its background tinted by SRC_IN with the
                                // text color at alpha "33", shows its number in full text color
                                // and has no tap action.
                                TextView stampText = (TextView) stampView.findViewById(R.id.stampText);


                                stamp_Claimed_Wrapper.getBackground()
                                        .setColorFilter(Utils.colorWithAlpha(AppData.Session.ThemeConfig.getTextColor(), "33"), PorterDuff.Mode.SRC_IN);


                                stampText.setText(String.valueOf(i));
                                stampText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

                                stamp_Claimed_Wrapper.setVisibility(View.VISIBLE);


                            } else if (i == Integer.parseInt(cardData.getCollectedCount()) + 1 && Integer.parseInt(cardData.getStampCount()) + 1 != i) {

                                //current - with number, on tap show hint


                                RelativeLayout stamp_current_Wrapper = (RelativeLayout) stampView.findViewById(R.id.stamp_current_Wrapper);
                                // The current stamp gets an accent-colored background and its
                                // number in the button text color; a tap shows the stamp hint.
                                TextView stampCurrent = (TextView) stampView.findViewById(R.id.stampCurrentText);


                                stamp_current_Wrapper.getBackground()
                                        .setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()), PorterDuff.Mode.SRC_IN);

                                stampCurrent.setText(String.valueOf(i));
                                stampCurrent.setTextColor(Color.parseColor(Utils.formatColor(AppData.Session.ThemeConfig.getButtonTextColor())));

                                stamp_current_Wrapper.setVisibility(View.VISIBLE);

                                stamp_current_Wrapper.setOnClickListener(hintListener);


                            } else if (i < Integer.parseInt(cardData.getStampCount()) + 1) {

                                // An unclaimed stamp's background must be a GradientDrawable; it
                                // is filled with the background color and stroked 4 px in the
                                // faded text color, and a tap shows the hint.
                                RelativeLayout stamp_Claimed_Wrapper = (RelativeLayout) stampView.findViewById(R.id.stamp_not_claimed_Wrapper);
                                TextView stampText = (TextView) stampView.findViewById(R.id.stampNotClaimedText);
                                //not claimed yet - with number, on tap show hint
                                stampText.setText(String.valueOf(i));
                                stampText.setTextColor(Utils.colorWithAlpha(AppData.Session.ThemeConfig.getTextColor(), "33"));

                                stamp_Claimed_Wrapper.setVisibility(View.VISIBLE);

                                GradientDrawable drawable = (GradientDrawable) stamp_Claimed_Wrapper.getBackground();
                                drawable.setColor(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()));
                                drawable.setStroke(4, Utils.colorWithAlpha(AppData.Session.ThemeConfig.getTextColor(), "33"));

                                stamp_Claimed_Wrapper.setOnClickListener(hintListener);



                            } else {

                                //free reward stamp at the end of the card

                                final RelativeLayout stamp_Claimed_Wrapper = (RelativeLayout) stampView.findViewById(R.id.stamp_free_Wrapper);
                                final TextView stampFreeText = (TextView) stampView.findViewById(R.id.freeText);
                                final ImageView stampWave = (ImageView) stampView.findViewById(R.id.stampWave);
                                final ImageView stampInner = (ImageView) stampView.findViewById(R.id.stampInner);
                                final ImageView pIconFree = (ImageView) stampView.findViewById(R.id.pIcon);


                                // Reward slot content: plus shows label 270, discount shows
                                // "<value>%", gift shows the prize icon in the accent color. Other
                                // types show neither, but still get the stamp outline below.
                                switch (cardData.getRewardType()) {
                                    case "plus":
                                        stampFreeText.setText(getResources().getString(R.string.menu_label_270));
                                        stampFreeText.setVisibility(View.VISIBLE);
                                        break;
                                    case "discount":
                                        stampFreeText.setText(String.format("%s%%", cardData.getRewardValue()));
                                        stampFreeText.setVisibility(View.VISIBLE);
                                        break;
                                    case "gift":
                                        pIconFree.setVisibility(View.VISIBLE);
                                        imageLoader4.loadSvg(String.format("%s/templates/%s/prize.svg", Utils.getPref("themeUrl", activity), AppData.Session.ThemeConfig.getTemplateName()), "prize.svg", pIconFree,
                                                String.format("theme/%s", AppData.Session.ThemeConfig.getTemplateName()),
                                                AppData.Session.ThemeConfig.getAccentColor(), 36, 36);
                                        break;

                                }

                                stampFreeText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));

                                // The outer and inner stamp SVGs are drawn at 50 by 50, the outer
                                // in the text color and the inner in the background color.
                                imageLoader4.loadSvg(String.format("%s/templates/%s/stampouter.svg", Utils.getPref("themeUrl", activity), AppData.Session.ThemeConfig.getTemplateName()), "stampouter.svg", stampWave,
                                        String.format("theme/%s", AppData.Session.ThemeConfig.getTemplateName()),
                                        AppData.Session.ThemeConfig.getTextColor(), 50, 50);
                                imageLoader4.loadSvg(String.format("%s/templates/%s/stamp.svg", Utils.getPref("themeUrl", activity), AppData.Session.ThemeConfig.getTemplateName()), "stamp.svg", stampInner,
                                        String.format("theme/%s", AppData.Session.ThemeConfig.getTemplateName()),
                                        AppData.Session.ThemeConfig.getBackgroundColor(), 50, 50);

                                stamp_Claimed_Wrapper.setVisibility(View.VISIBLE);

                                // The reward slot reacts to taps only when the collected and stamp
                                // counts match as strings and the card has no code yet.
                                if (cardData.getStampCount().equals(cardData.getCollectedCount()) && cardData.getCode().equals("")) {
                                    stamp_Claimed_Wrapper.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Label 371 with #bizname# replaced by the business
                                            // name and #nl# by the system line separator.
                                            Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_371).replace("#bizname#", AppData.Session.Business.getBizName()).replace("#nl#", System.getProperty("line.separator")), "error", false);


                                        }
                                    });


                                }


                            }

                            // A spec of 0 is UNSPECIFIED with size 0, so each stamp reports its
                            // natural width before it is placed.
                            stampView.measure(0, 0);
                            rowWidth += stampView.getMeasuredWidth();

                            //wrap into another row if do not fit
                            if (rowWidth > stampsWidth) {
                                // Commits the full row and starts a new one with this stamp. With
                                // a 300 px wrapper and 80 px stamps, three fit (240), and the
                                // fourth reaches 320, so it opens row two at 80.
                                stampsWrapper.addView(row);
                                row = new LinearLayout(activity);
                                row.setGravity(Gravity.CENTER_HORIZONTAL);
                                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                row.setOrientation(LinearLayout.HORIZONTAL);
                                row.addView(stampView);

                                rowWidth = stampView.getMeasuredWidth();

                            } else {

                                row.addView(stampView);
                            }

                        }
                        }

                        // Adds the last row, or the only one, after the loop, then unregisters so
                        // later draws do not rebuild the grid.
                        stampsWrapper.addView(row);
                        stampsWrapper.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });

        // The unclaim link appears only for points_redeem cards whose redeem status is "0".
        if (cardData.getCardType().equals("points_redeem") && cardData.getRedeemStatus().equals("0")) {

            unclaimLoyaltyRedeem.setVisibility(View.VISIBLE);
            unclaimLoyaltyRedeem.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
            unclaimLoyaltyRedeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (getActivity() != null) {
                        if (Utils.isOnline(getContext())) {
                            if (((BizBaseActivity) getActivity()).progressDialog != null && !((BizBaseActivity) getActivity()).progressDialog.isShowing()) {

                                ((BizBaseActivity) getActivity()).progressDialog = ProgressDialog.show(getActivity(), "",
                                        getResources().getString(R.string.menu_label_26), true, false);
                            }

                            // Task code 606 sends the card id; the reply is handled in getJSON,
                            // which credits points and reloads the screen.
                            new JsonTask(606, LoyaltyCardFragment.this, getContext()).execute(new String[]{
                                    String.format("%s/api/user_api.php?action=unclaimFromPointsShop&bizid=%s&id=%s", Utils.getPref("paptapUrl", getContext()), AppData.Session.Business.getBizId(), cardData.getId()),
                                    AppData.Session.Business.getBizId()});

                        } else {


                            Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                        }
                    }
                }
            });



        }

        // Closes the dialog opened on the push path; it also runs on the argument path.
        if (getActivity() != null)
            ((BizBaseActivity) getActivity()).dismissProgress();

    }

    /**
     * Opens Slider with a one-image array and start position 0.
     */
    private void openGallery(String imageUrl, View v){
        //define Intent to slider
        Intent intent = new Intent(this.activity, Slider.class);
        //define array of images
        intent.putExtra("galleryImages", new String[] {imageUrl});

        //put position
        intent.putExtra("galleryPosition",0);
        this.activity.startActivity(intent);

    }


    /**
     * Shows the same hint toast for the current and unclaimed stamps: label 370 with #bizname# and
     * #nl# replaced like the reward toast.
     */
    private void showStampHint(View view) {

        Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources()
                .getString(R.string.menu_label_370)
                .replace("#bizname#", AppData.Session.Business.getBizName())
                .replace("#nl#", System.getProperty("line.separator")), "error", false);
    }



    /**
     * Makes the QR frame visible and renders loyaltyCode as a QR bitmap with error correction
     * level M and no margin; loyaltyCode and qrCodeView must already be set.
     */
    private void clearChatCache() {

        this.qrCodeView.setVisibility(View.VISIBLE);
        this.rootView.findViewById(R.id.frameQr).setVisibility(View.VISIBLE);

        QrCodeGenerator qrCodeGenerator = new QrCodeGenerator();
        qrCodeGenerator.setErrorCorrectionLevel(ErrorCorrectionLevel.M);
        qrCodeGenerator.setMargin(0);
        qrCodeGenerator.setContents(loyaltyCode);

        Bitmap bitmap = qrCodeGenerator.generate();
        qrCodeView.setImageBitmap(bitmap);

    }


    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Restores the list navigation that onCreateView replaced with a back button.
        showListNav();

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result codes 626 and 627 refresh the "tbl_cart" badge and reload the host screen; other
        // codes are ignored.
        if (resultCode == 627 || resultCode == 626) {
            ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart");
            ((BizBaseActivity) getActivity()).reloadScreen(true);
        }


    }


    @Override
    public void getJSON(int taskCode, String jString) {

        // Only the first parsed card is shown. If the JSON does not parse or holds no card, the
        // progress dialog is closed and nothing is drawn.
        if (taskCode == 1) {
            JSONArray jsonArray = null;

            try {
                // If the reply is not a JSON array, the dialog is closed and nothing is drawn.
                jsonArray = new JSONArray(jString);
            } catch (JSONException e) {
                e.printStackTrace();
                if (getActivity() != null)
                    ((BizBaseActivity) getActivity()).dismissProgress();
                return;
            }

            ArrayList<Loyalty> loyaltyCards = AppData.parseLoyaltyCards(jsonArray);
            if (loyaltyCards == null || loyaltyCards.isEmpty()) {
                if (getActivity() != null)
                    ((BizBaseActivity) getActivity()).dismissProgress();
                return;
            }
            cardData = loyaltyCards.get(0);
            populateCategories();
        }

        if (taskCode == 606) {

            try {
                JSONObject unclaimJObj = new JSONObject(jString);
                // Adds the returned points to the stored balance as text, so "120" plus 30 is
                // stored as "150". A reply without "points" is caught and leaves the balance
                // unchanged; a non-numeric stored balance throws NumberFormatException, which is
                // not caught.
                int pointsEarned = unclaimJObj.getInt("points");
                Utils.putPref("points_balance", String.valueOf(Integer.parseInt(Utils.getPref("points_balance")) + pointsEarned));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even after a parse failure: it closes the dialog, removes the card from the
            // session by id, refreshes the session and reloads the screen.
            if (getActivity() != null) {
                ((BizBaseActivity) getActivity()).dismissProgress();
                ((BizBaseActivity) getActivity()).bizSession.removeCard(cardData.getId());
                ((BizBaseActivity) getActivity()).bizSession.refresh();
                ((BizBaseActivity) getActivity()).reloadScreen(true);
            }

        }
    }

}
