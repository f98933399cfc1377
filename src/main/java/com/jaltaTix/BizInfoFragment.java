/*
 * Builds a scrolling detail screen from a list of typed elements and handles the clicks on the
 * views it builds. onCreateView stores the shared view fields and parentElement. fetchElements
 * then loads elements on a worker thread and posts a code to MessageHandler, which on the main
 * thread calls refreshElements or renderElements. Both loops set currentItem and elementIndex
 * before calling renderElementByType, whose add methods append views to container4. Color and list
 * attribute rows share attributeList, allAttributes, matchingAttributes and selectedAttributes:
 * updateAttributeSelection keeps them in step and updatePriceFromSelection turns them into
 * totalPrice. Review, PDF and booking requests come back through getJSON and onBookingEvent, told
 * apart by numeric request id.
 */
package com.jaltaTix;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.ReviewAdapter;
import com.data.model.AppData;
import com.data.model.AttributeGroup;
import com.data.model.AttributeList;
import com.data.model.AttributeValue;
import com.data.model.BusinessInfo;
import com.data.model.CardData;
import com.data.model.Element;
import com.data.model.Module;
import com.data.model.Review;
import com.global.PaptapApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selmedor.BizSelector;
import com.selmedor.BookingApi;
import com.selmedor.CartHelper;
import com.selmedor.ComposerPresenter;
import com.selmedor.ConnectionHelper;
import com.selmedor.PdfHelper;
import com.paptap.R;
import com.squareup.picasso.Picasso;
import config.AnimationConfig;
import devTools.ApiClient;
import devTools.AsyncDownloadTask;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.Utils;
import devTools.VideoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for clicks, booking results, downloads and JSON responses. Each
 * asynchronous request passes this instance plus a request id, and the matching callback below
 * branches on that id: 88 for the PDF download, 613 to 615 for reviews, 616 for a class booking.
 */
public class BizInfoFragment extends BizBaseFragment implements View.OnClickListener, BookingApi.BookingListener, AsyncDownloadTask.DownloadListener, JsonTask.JsonCallback {

    /**
     * Posts from the worker thread in fetchElements arrive here and run on the looper of the
     * thread that built the fragment. Because the handler is static and holds only a weak
     * reference, a queued message does not keep a closed fragment in memory.
     */
    private final MessageHandler handler = new MessageHandler(this);
    /**
     * Filled twice per load. The worker thread stores the list returned by
     * ApiClient.fetchElements, and the render methods then replace it with the session copy. Click
     * handlers look up items.get(tag) with the elementIndex saved on a view, so positions must
     * match the render order.
     */
    ArrayList<Element> items = new ArrayList<>();
    /**
     * Filled only on the push path for module 9. Its first entry becomes the session's current
     * element before the main fetch runs.
     */
    ArrayList<Element> reviewElements = new ArrayList<>();
    //global vars for inner classes
    boolean autoPlay = true;
    /**
     * Overwritten for every option drawn by addColorOptions. An option with no color of its own
     * takes the theme text color.
     */
    String colorValue = "FFFFFF";
    /**
     * Decoded from the "parentData" argument, as a JSON string first and otherwise as a
     * Serializable. An empty Element stays in place when neither is present. It supplies the
     * rating, item id, type and row for reviews, and the action-button flag and label.
     */
    private Element parentElement = new Element();
    /**
     * Reset in onCreateView and set once an item goes into the cart. onPause shows the menu again
     * only while this is still false.
     */
    private boolean cartSaved = false;
    /**
     * Every attribute-value combination of the business, taken from the session in
     * refreshElements. It is never filtered itself; matchingAttributes is rebuilt from it on every
     * selection.
     */
    private AttributeList allAttributes;
    /**
     * The groups from allAttributes that agree with the current selections. Exactly one group
     * means the combination is settled, which drives the auto-fill, the price and whether
     * add-to-cart is allowed.
     */
    private AttributeList matchingAttributes;
    /**
     * One HashMap per rendered attribute row, with the keys view, attrArray, selectedID,
     * selectedType, workingElement and attrID. selectedID holds the chosen value id as a string,
     * or an empty string when nothing is chosen.
     */
    AttributeGroup attributeList = new AttributeGroup();
    /**
     * Holds "attributeId-valueId" keys for every value that appears in some matching group. Values
     * are empty strings; only the keys matter. Option rows drawn with hasPreselected true stay
     * clickable only if their key is present.
     */
    HashMap<String, String> selectedAttributes = new HashMap<>();
    /**
     * Taken from the session in refreshElements. It supplies the header name and basePrice, and is
     * the item handed to the cart.
     */
    Element bizInfo = new Element();
    /**
     * Its height is set to 55 percent of the screen width in both render paths; for example, a
     * width of 1080 gives 594.
     */
    LinearLayout.LayoutParams containerParams;

    /**
     * The vertical container, looked up by the main_scroll id, that almost every element view is
     * appended to, in render order.
     */
    LinearLayout container4;
    /**
     * Together with the two buttons below, points at the most recently bound audio row, since each
     * audio element overwrites them. The buffering listener writes into whichever bar is stored
     * here.
     */
    ProgressBar progressBar;
    ImageView buttonPlay;
    ImageView buttonStopPlay;
    /**
     * A new instance is created at the start of each render pass.
     */
    BizBaseFragment.BizWebViewClient cardHolder;
    /**
     * The review-writing popup inflated by showSingleReviewPopup. submitReview reads the rating
     * and text from it, so that popup must have been shown first.
     */
    LinearLayout popupView;
    /**
     * Set together with noContentText when the reviews popup opens. showReviewList fills them once
     * the request with id 613 answers.
     */
    RecyclerView reviewRecycler;
    TextView noContentText;

    /**
     * basePrice is the item's own price from bizInfo. totalPrice adds the price of the single
     * matching attribute group to it, or equals basePrice when zero or several groups match.
     */
    float basePrice = 0;
    float totalPrice = 0;
    /**
     * elementIndex counts positions in items during a render loop and is stored as a view tag, so
     * a later click can recover its element.
     */
    int elementIndexBase = 1;
    int elementIndex = 0;

    /**
     * Starts true so that the first layout of a description collapses it. After that it flips with
     * each tap on the see-more button.
     */
    boolean descriptionExpanded = true;

    // App bar height saved in onResume and restored in onPause
    private int savedAppBarHeight2;
    /**
     * The container passed to onCreateView. Rows are inflated against it with attachToRoot false,
     * so they get its layout params, and are then added to container4 by hand.
     */
    ViewGroup inflateParent;

    /**
     * Everything the worker thread and the render methods read is set before fetchElements starts:
     * rootView, activity, inflater, bizHelper and parentElement. Otherwise the first handler
     * message could find them unset.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frame_info, container, false);

        //initialisation for inner classes
        inflateParent = container;
        rootView = view;
        // The inflated view's context is the hosting activity, and later code casts it further to
        // BizBaseActivity.
        activity = (Activity) view.getContext();
        this.inflater = inflater;

        bizHelper = new DatabaseHelper(activity);
        applyTheme(false);
        cartSaved = false;

        Bundle args = getArguments();
        // The JSON string form wins. The Serializable form is read only when no string is stored
        // under "parentData".
        if (args != null && args.getString("parentData") != null) {
            Gson gson = new Gson();
            parentElement = gson.fromJson(args.getString("parentData"), new TypeToken<Element>() {}.getType());
        } else if (args != null && args.getSerializable("parentData") != null) {
            parentElement = (Element) args.getSerializable("parentData");
        }

        container4 = (LinearLayout) rootView.findViewById(R.id.main_scroll);

        // A zero result shows the no-connection screen and skips loading entirely. Any other value
        // loads the page.
        int connectionStatus = checkInternet();
        if (connectionStatus != 0) {
            // readArguments runs before fetchElements, whose thread reads modId, bizId, levelNo
            // and parentId, and before the module checks just below.
            readArguments();
            fetchElements();

            // For these three module ids, the back navigation and the right-hand buttons are shown
            // and the floating space is hidden. onDetach shows the list navigation and the
            // floating space again for the same ids. Module 3 also gets 70 pixels of top padding.
            if (modId.equals("9") || modId.equals("3") || modId.equals("29")) {
                if (modId.equals("3")) {
                    container4.setPadding(0, 70, 0, 0);
                }
                showBackNav();
                LinearLayout rightButtons = (LinearLayout) getActivity().findViewById(R.id.rightButtons);
                if(rightButtons!=null)
                    rightButtons.setVisibility(View.VISIBLE);
                LinearLayout floatingspace = (LinearLayout) getActivity().findViewById(R.id.floatingspace);
                if(floatingspace!=null)
                    floatingspace.setVisibility(View.GONE);
            }
        } else {
            ((BizBaseActivity) getActivity()).showNoConnection(true);
        }

        // The save bar appears whenever the parent's flag is 1, even without a connection. Its
        // button comes back to onClick as btnSaveMainLayout.
        if (parentElement.getActionButtonFlag() ==  1) {
            showSaveBar(parentElement.getActionButtonLabel());
        }
        return view;
    }

    /**
     * The header text is set on the calling thread, and the network work runs on a new thread. The
     * outcome returns through the handler as a code: 3 makes refreshElements run, 1 or 2 makes
     * renderElements run, and 0 reports a communication error.
     */
    private void fetchElements() {
        setHeaderText(modName);
        new Thread(new Runnable() {
            @SuppressLint("FloatMath")
            @Override
            public void run() {
                try {
                    // Module ids 3, 9, 29 and 12 go through refreshElements, which also loads
                    // attributes and prices. Every other module goes through renderElements.
                    if (modId.equals("3") || modId.equals("9") || modId.equals("29") || modId.equals("12")) {
                        // On the push path for module 9, level-2 elements with parent "-1" are
                        // synced first and the first one becomes current. If that list is empty,
                        // get(0) throws and the catch below sends code 0.
                        if (fromPush != null && fromPush.equals("1") && modId.equals("9")) {
                            ApiClient.syncElements(bizId, modId, "2", "-1", parentId, activity);
                            reviewElements = AppData.Session.getElements(modId, "2", "-1");
                            AppData.Session.setCurrentElement(reviewElements.get(0));
                        }

                        // This branch passes "0" for both category ids, while the other branch
                        // passes the stored CAT_ID and SUB_CAT_ID preferences.
                        items = ApiClient.fetchElements(bizId, modId, levelNo, parentId, "0", "0", activity);
                        handler.sendEmptyMessage(3);

                    } else {
                        //go for data from the server
                        if (checkInternet() == 2) {
                            // With a status of 2 nothing is fetched. renderElements then builds
                            // the page from what AppData.Session already holds.
                            handler.sendEmptyMessage(1);
                        } else {
                            items = ApiClient.fetchElements(bizId, modId, levelNo, parentId, Utils.getPref("CAT_ID", activity), Utils.getPref("SUB_CAT_ID", activity), activity);
                            handler.sendEmptyMessage(2);
                        }
                    }
                } catch (Exception e) {
                    // errorMessage is set before the message is sent because the handler reads
                    // that field when it shows the toast.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    //control the display of each elements
    private static class MessageHandler extends Handler {
        private final WeakReference<BizInfoFragment> fragmentRef;

        public MessageHandler(BizInfoFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BizInfoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Code 0 acts only while the fragment is still attached to an activity. It shows
                // the stored error and then the no-connection screen.
                if (msg.what == 0 && fragment.getActivity() != null) {
                    Utils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    ((BizBaseActivity) fragment.getActivity()).showNoConnection(true);
                }

                // Codes 1 and 2 both render. Only code 2 catches and prints an exception thrown
                // during rendering.
                if (msg.what == 1) {
                    fragment.renderElements();
                }
                if (msg.what == 2) {
                    try {
                        fragment.renderElements();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (msg.what == 3) {
                    fragment.refreshElements();
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Builds the page from the session cache rather than from the fetched list. Each element is
     * rendered inside its own try, so one broken element does not stop the later ones. The heart
     * button and the review row come after all elements, then the progress dialog closes, and for
     * layout type "1" one more space row is added at the very end.
     */
    private void renderElements() { //gets element controller and calls sub controller
        //image loader initialised
        imageLoader = new ImageLoader(activity);
        items = AppData.Session.getElements(modId, levelNo, parentId);
        containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For example, a screen width of 720 gives 396.
        containerParams.height = Double.valueOf(AnimationConfig.screenWidth * 0.55).intValue();
        cardHolder = new BizBaseFragment.BizWebViewClient();
        elementIndex = 0;
        for (Element element : items) {
            // The add methods read currentItem rather than a parameter, so it has to be set before
            // every call.
            currentItem = element;
            try {
                String type = currentItem.getType();
                renderElementByType(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
            elementIndex++;
        }

        setupHeartButton();

        renderReviewAndSpace();

        ((BizBaseActivity) getActivity()).dismissProgress();
        //create the space element
        if (((BizBaseActivity) activity).layoutType.equals("1")) {
            String type = "space";
            renderElementByType(type);
        }
    }

    private void renderReviewAndSpace() {
        // The review row appears only when the module exists and has reviews enabled. A second
        // space row is added whenever the parent shows the save bar.
        Module module = AppData.Session.getModule(modId);
        if (module != null && module.isReviewEnabled()) {
            // A module's own page (opened from the menu, no row of a level) has the module's rating.
            if (parentElement.getLevelNo() == 0) parentElement.setRating(module.getRating());
            // The review row renders from a fresh Element that carries only the parent's price.
            // addReviewElement itself reads its rating and labels from parentElement.
            Element element = new Element();
            element.setPrice(parentElement.getPrice());
            currentItem = element;
            try {
                String type = "review";
                renderElementByType(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (parentElement.getActionButtonFlag() == 1) {
            try {
                String type = "space";
                renderElementByType(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike renderElements, this path sets the header from the business name, seeds basePrice and
     * totalPrice, and loads the attribute groups before rendering. When the first fetched element
     * has type "error", only the progress dialog is closed and nothing is drawn.
     */
    private void refreshElements() {
        bizInfo = AppData.Session.getBizInfo();
        if (modId.equals("3") || modId.equals("9") || modId.equals("29")) {
            // The header switches to the business name only for modules 3, 9 and 29, and only when
            // that name is present and not empty.
            if (bizInfo.getName() != null && !bizInfo.getName().equals("")) {
                setHeaderText(bizInfo.getName());
            }
        }

        if (bizInfo.getPrice() != null && !bizInfo.getPrice().equals("")) {
            // The price string becomes the starting total; for example, "12.5" gives basePrice and
            // totalPrice of 12.5. Attribute groups then add to this base.
            basePrice = Float.valueOf(bizInfo.getPrice());
            totalPrice = basePrice;
        }

        if (items.get(0).getType().equals("error")) {
            ((BizBaseActivity) getActivity()).dismissProgress();
        } else {
            // The fetched list was needed only for the "error" check. Rendering uses the session
            // copy so that positions match later items.get calls.
            items = AppData.Session.getElements(modId, levelNo, parentId);

            imageLoader = new ImageLoader(activity);
            containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.height = Double.valueOf(AnimationConfig.screenWidth * 0.55).intValue();
            cardHolder = new BizBaseFragment.BizWebViewClient();

            // Loaded before the loop, so any attribute click finds allAttributes and
            // matchingAttributes already in place.
            allAttributes = AppData.Session.business.getAllAttributes();
            matchingAttributes = AppData.Session.business.getMatchingAttributes();

            elementIndex = 0;
            for (Element element : items) {
                currentItem = element;
                String type = currentItem.getType();
                try {
                    renderElementByType(type);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                elementIndex++;
            }

            setupHeartButton();

            renderReviewAndSpace();

            ((BizBaseActivity) getActivity()).dismissProgress();
        }
    }

    /**
     * Maps a type string to the method that appends its view. The match is case-sensitive, and an
     * unknown type adds nothing. A theme snapshot is built on every call from ThemeConfig, but
     * only the composer-based types receive it.
     */
    public void renderElementByType(String type) {
        BusinessInfo cartData = new BusinessInfo();
        cartData.setBackgroundColor(AppData.Session.ThemeConfig.getBackgroundColor());
        cartData.setTextColor(AppData.Session.ThemeConfig.getTextColor());
        cartData.setAccentColor(AppData.Session.ThemeConfig.getAccentColor());
        cartData.setSecondaryColor(AppData.Session.ThemeConfig.getSecondaryColor());
        cartData.setButtonColor(AppData.Session.ThemeConfig.getButtonColor());
        cartData.setLayoutStyle(AppData.Session.ThemeConfig.getLayoutStyle());

        switch (type) {
            case "Paragraph": {
                addElementView(cartData);
                break;
            }
            case "large_text": {
                addElementView(cartData);
                break;
            }
            case "quote": {
                addElementView(cartData);
                break;
            }
            case "Image": {
                addElementView(cartData);
                break;
            }
            case "Image_Free": {
                addElementView(cartData);
                break;
            }
            case "Video": {
                addVideoElement(cartData);
                break;
            }
            case "Audio": {
                addAudioElement(cartData);
                break;
            }
            case "Web_Link": {
                addWebLinkElement(cartData);
                break;
            }
            case "Map": {
                addMapElement(cartData);
                break;
            }
            case "Phone": {
                addPhoneElement(cartData);
                break;
            }
            case "PDF": {
                addPdfElement(cartData);
                break;
            }
            case "Slider": {
                addElementView(cartData);
                break;
            }
            // A review adds its rating row followed by a space row.
            case "review": {
                addReviewElement();
                addSpaceElement();
                break;
            }
            // Both attribute types register a row in attributeList and draw tappable options:
            // colors as swatches, lists as wrapped labels.
            case "color_attr": {
                populateCategories();
                break;
            }
            case "list_attr": {
                clearChatCache();
                break;
            }
            case "product_image": {
                addProductImage();
                break;
            }
            case "product_name": {
                addProductName();
                break;
            }
            case "product_sku": {
                addProductSku();
                break;
            }
            case "product_price": {
                addProductPrice();
                break;
            }
            case "product_description": {
                addProductDescription();
                break;
            }
            case "shop_button": {
                addToCartButton();
                break;
            }
            case "space": {
                addSpaceElement();
                break;
            }
        }
    }

    //Add Paragraph etc --------------------------------------------------------------------------------------------------------------------------------------------
    public void addElementView(BusinessInfo cartData) {
        ComposerPresenter populateParent = new ComposerPresenter(getActivity(), cartData, null);
        View view = populateParent.createView(currentItem);
        container4.addView(view);
    }


    //Add Audio ----------------------------------------------------------------------------------------------------------------------------------------------------
    public void addAudioElement(BusinessInfo cartData) {
        ComposerPresenter populateParent = new ComposerPresenter(getActivity(), cartData, null);
        final View view = populateParent.createView(currentItem);
        bindAudioControls(view);
        setupAudioPlayer(view);
        container4.addView(view);
    }

    //Add Video ----------------------------------------------------------------------------------------------------------------------------------------------------
    public void addVideoElement(BusinessInfo cartData) {
        ComposerPresenter populateParent = new ComposerPresenter(getActivity(), cartData, null);
        View view = populateParent.createView(currentItem);
        final String title = currentItem.getTitle();

        ImageView shareVideo = (ImageView) view.findViewById(R.id.shareVideo);
        shareVideo.setTag(currentItem.getContent());
        shareVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String positioned = v.getTag().toString();
                // share url to social network
                Utils.shareContent(activity, title, positioned, title, positioned);
            }
        });

        ImageView thumbnailControl = (ImageView) view.findViewById(R.id.thumbImg);
        thumbnailControl.setTag(currentItem.getContent());
        thumbnailControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String positioned = v.getTag().toString();
                if (positioned.toLowerCase().contains("youtube")) {
                    VideoPlayer videoPlayer = new VideoPlayer();
                    videoPlayer.play(activity, positioned);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(positioned));
                    startActivity(intent);
                }
            }
        });
        container4.addView(view);
    }

    //Add Web Link ----------------------------------------------------------------------------------------------------------------------------------------------------
    public void addWebLinkElement(BusinessInfo cartData) {
        ComposerPresenter populateParent = new ComposerPresenter(getActivity(), cartData, null);
        final View view = populateParent.createView(currentItem);
        final String url = currentItem.getContent().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
        TextView urlEdit = (TextView) view.findViewById(R.id.descriptionText);
        urlEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String formattedURL = url;
                if (formattedURL != null) {
                    if (Utils.isOnline(activity)) {
                        String linkUrl;
                        if (!formattedURL.startsWith("http://") && !formattedURL.startsWith("https://")) {
                            linkUrl = String.format("http://%s", formattedURL);
                        } else {
                            linkUrl = formattedURL;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(linkUrl));
                        startActivity(i);
                    } else {
                        Utils.showToast(getActivity(), ((ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id)), getResources().getString(R.string.no_internet), "error");
                    }
                }
            }
        });
        container4.addView(view);
    }

    //Add Map ----------------------------------------------------------------------------------------------------------------------------------------------------
    public void addMapElement(BusinessInfo cartData) {
        ComposerPresenter populateParent = new ComposerPresenter(getActivity(), cartData, null);
        View view = populateParent.createView(currentItem);
        mapAddress = currentItem.getContent().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
        TextView textMap = (TextView) view.findViewById(R.id.descriptionText);
        textMap.setTag(elementIndex);
        textMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int childIndex = (int) view.getTag();
                currentItem = items.get(childIndex);
                if (!mapAddress.isEmpty()) {
                    // Unless skipLocationCheck returns true, the fine and coarse permissions are
                    // required. If either is missing, both are requested with code 1 and the map
                    // is not opened.
                    if (!Utils.skipLocationCheck() && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
                    } else if (Utils.isOnline(activity)) { //check network
                        openMap();
                    } else {
                        Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                    }
                }
            }
        });
        container4.addView(view);
    }

    //Add Phone ----------------------------------------------------------------------------------------------------------------------------------------------------
    public void addPhoneElement(BusinessInfo cartData) {
        ComposerPresenter populateParent = new ComposerPresenter(getActivity(), cartData, null);
        final View view = populateParent.createView(currentItem);
        final String phone = currentItem.getContent();
        TextView call = (TextView) view.findViewById(R.id.descriptionText);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { //check permission
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CALL_PHONE }, 3);
                } else {
                    Intent definiteIntent = new Intent(Intent.ACTION_CALL);
                    definiteIntent.setData(Uri.parse(String.format("tel:%s", phone)));
                    startActivity(definiteIntent);
                }
            }
        });
        container4.addView(view);
    }

    //Add Pdf -----------------------------------------------------------------------------------------------------------------------------------------------------
    public void addPdfElement(BusinessInfo cartData) {
        ComposerPresenter populateParent = new ComposerPresenter(getActivity(), cartData, null);
        final View view = populateParent.createView(currentItem);
        TextView textView = (TextView) view.findViewById(R.id.descriptionText);
        currentItem.getTitle();
        JSONObject jJSONObject = currentItem.getJsonData();
        String link;
        try {
            link = jJSONObject.get("1").toString();
        } catch (Exception e) {
            link = "";
        }
        final String encodedUrl = link.replace(" ", "%20");

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline(activity)) {
                    if (encodedUrl != null) {
                        // Without write permission the fragment requests it with code 3 and shows
                        // a toast. The download does not start on that tap.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            String fileName = encodedUrl.substring(encodedUrl.lastIndexOf('/') + 1, encodedUrl.length());
                            String destinationFile = String.format("%s/%s", Utils.getDownloadDir(), fileName);

                            try {
                                ((BizBaseActivity) getActivity()).showProgress("");
                                // The worker gets the application context and this fragment as its
                                // listener. If starting it throws, the progress dialog is closed
                                // at once.
                                new AsyncDownloadTask(88, BizInfoFragment.this, PaptapApplication.getAppContext()).execute(new String[] { encodedUrl, destinationFile });
                            } catch (Exception e) {
                                ((BizBaseActivity) getActivity()).dismissProgress();
                            }
                        } else {
                            requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3);
                            Toast.makeText(getActivity(), getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                }
            }
        });
        container4.addView(view);
    }

    //Populate color element attribute --------------------------------------------------------------------------------------------------------------------------

    public void populateCategories() {
        View view = inflater.inflate(R.layout.element_color, inflateParent, false);
        view.setTag(elementIndex);

        HorizontalScrollView colorList = (HorizontalScrollView) view.findViewById(R.id.colorHScroll);
        TextView header = (TextView) view.findViewById(R.id.elementsText);
        TextView clear = (TextView) view.findViewById(R.id.elementsClear);
        header.setText(currentItem.getName());
        header.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));
        clear.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getAccentColor()));

        final ArrayList<AttributeValue> colors = currentItem.getAttributeValues();
        String preSelectedColor;

        if (colors.size() > 1) { //check for single selection
            preSelectedColor = "";
        } else {
            preSelectedColor = String.valueOf(colors.get(0).getId());
        }

        updateAttributeSelection(currentItem.getRowId(), view, preSelectedColor, colors, currentItem.getType());
        addColorOptions(view, colors, !preSelectedColor.equals(""));
        container4.addView(view);
    }

    /**
     * Clears and redraws every swatch in the row. It reads currentItem for the row id, so callers
     * must first make the row's element current. When hasPreselected is set, a value is clickable
     * only if its "rowId-valueId" key is in selectedAttributes; for example, row 7 value 21 needs
     * "7-21". Other values are dimmed to 30 percent.
     */
    private void addColorOptions(final View parentView, final ArrayList<AttributeValue> values, boolean hasPreselected) {
        final LinearLayout colorContainer = (LinearLayout) parentView.findViewById(R.id.colorContainer);
        if (colorContainer.getChildCount() > 0) {
            colorContainer.removeAllViews();
        }

        for (int a = 0; a < values.size(); a++) {

            boolean enabled = false;

            if (hasPreselected && !selectedAttributes.containsKey(String.format("%s-%s", currentItem.getRowId(), values.get(a).getId()))) {
                enabled = false;
            } else {
                enabled = true;
            }

            View colorLayout = inflater.inflate(R.layout.element_one_color, inflateParent, false);
            final TextView label = (TextView) colorLayout.findViewById(R.id.txtColor);
            final LinearLayout shape = (LinearLayout) colorLayout.findViewById(R.id.colorShape);
            final LinearLayout frame = (LinearLayout) colorLayout.findViewById(R.id.colorLayout);
            colorValue = Utils.isEmpty(values.get(a).getColor()) ? AppData.Session.ThemeConfig.getTextColor() : values.get(a).getColor();
            label.setText(String.format("%s", values.get(a).getName()));
            label.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

            // The swatch circle is stroked and filled with the option's color, and the outer frame
            // gets a thin stroke in the text color over a transparent fill.
            GradientDrawable opacityCircle = (GradientDrawable) shape.getBackground();
            opacityCircle.setStroke(2, Color.parseColor(colorValue));
            opacityCircle.setColor(Color.parseColor(colorValue));


            GradientDrawable background = (GradientDrawable) frame.getBackground();
            background.setStroke(2, Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));
            background.setColor(0);


            final int index = a;
            // The tag carries the option's index and the row id as a string. The click handler
            // reads both back from the tapped view rather than from loop variables.
            final ElementTag tag = new ElementTag();
            tag.index = index;
            tag.key = String.format("%s", currentItem.getRowId());
            frame.setTag(tag);
            if (enabled) {
                frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        ElementTag tag = (ElementTag) view1.getTag();
                        int tagIndex = tag.index;
                        String tagAttId = tag.key;
                        TextView clearButton = (TextView) parentView.findViewById(R.id.elementsClear);
                        clearButton.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
                        clearButton.setOnClickListener(v -> {
                            findAttrContainer(v);
                            selectAttribute(Integer.parseInt(tagAttId), String.format("%s", values.get(tagIndex).getId()));
                            highlightColorSelection(tagAttId, String.format("%s", values.get(tagIndex).getId()), values.get(tagIndex).getColor(), shape, label, frame);
                            updatePriceFromSelection();
                            clearButton.setOnClickListener(null);
                            clearButton.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getAccentColor()));
                        });
                        styleColorItems(colorContainer);
                        selectAttribute(Integer.parseInt(tagAttId), String.format("%s", values.get(tagIndex).getId()));
                        highlightColorSelection(tagAttId, String.format("%s", values.get(tagIndex).getId()), values.get(tagIndex).getColor(), shape, label, frame);
                        updatePriceFromSelection();
                    }
                });
            } else {
                frame.setAlpha(0.3f);
            }

            // Draws the starting highlight. It applies only if a registered row already holds this
            // value's id as its selection.
            highlightColorSelection(String.format("%s", currentItem.getRowId()), String.format("%s", values.get(a).getId()), values.get(a).getColor(), shape, label, frame);
            colorContainer.addView(colorLayout);
        }
    }

    /**
     * Highlights the swatch when a registered row's selectedID equals the given value id. The
     * circle is filled with the option color (the theme text color if empty), and the frame gets a
     * 6-pixel stroke in the accent color. Any exception, such as an unparsable color, is printed
     * and the swatch keeps its look.
     */
    private void highlightColorSelection(String key, String value, String colorValue, LinearLayout shape, TextView label, LinearLayout layout) {
        try {
            for (int a = 0; a < attributeList.getAttributes().size(); a++) {
                HashMap<String, Object> attr = attributeList.getAttributes().get(a);
                if (attr.get("attrID") != null) {
                    if (attr.get("selectedID").equals(value)) {
                        String modColorValue = Utils.isEmpty(colorValue) ? AppData.Session.ThemeConfig.getTextColor() : colorValue;
                        GradientDrawable opacityCircle = (GradientDrawable) shape.getBackground();
                        opacityCircle.setColor(Color.parseColor(modColorValue));
                        GradientDrawable background = (GradientDrawable) layout.getBackground();
                        background.setStroke(6, Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
                        background.setColor(Color.TRANSPARENT);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    //Populate type elements of category attribute -----------------------------------------------------------------------------------------------------------------
    public void clearChatCache() {
        View view = inflater.inflate(R.layout.element_type, inflateParent, false);
        view.setTag(elementIndex);

        TextView header = (TextView) view.findViewById(R.id.elementsText);
        TextView clear = (TextView) view.findViewById(R.id.elementsClear);
        header.setText(currentItem.getName());
        header.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));
        clear.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getAccentColor()));

        final ArrayList<AttributeValue> types = currentItem.getAttributeValues();
        String preSelectedType;
        if (types.size() > 1) {
            preSelectedType = "";
        } else {
            preSelectedType = String.valueOf(types.get(0).getId());
        }

        updateAttributeSelection(currentItem.getRowId(), view, preSelectedType, types, currentItem.getType());
        addTypeOptions(view, types, !preSelectedType.equals(""));
        container4.addView(view);
    }

    /**
     * Clears and redraws the row's labels, wrapping them into horizontal lines no wider than the
     * screen width minus 70. Enabling follows the same rule as the color swatches: when
     * hasPreselected is set, only values whose key is in selectedAttributes stay clickable.
     */
    private void addTypeOptions(final View parentView, final ArrayList<AttributeValue> values, boolean hasPreselected) {
        final LinearLayout typeContainer = (LinearLayout) parentView.findViewById(R.id.typeContainer);

        //clean anything in it
        if (typeContainer.getChildCount() > 0) {
            typeContainer.removeAllViews();
        }

        final int width = AnimationConfig.screenWidth - 70;
        int typeCounter = 0;

        LinearLayout row = new LinearLayout(activity);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);

        for (int a = 0; a < values.size(); a++) {

            boolean enabled = false;
            if (hasPreselected == true && !selectedAttributes.containsKey(String.format("%s-%s", currentItem.getRowId(), values.get(a).getId()))) {
                enabled = false;
            } else {
                enabled = true;
            }

            View typeLayout = inflater.inflate(R.layout.element_one_type, inflateParent, false);
            final TextView label = (TextView) typeLayout.findViewById(R.id.txtType);
            label.setText(String.format("%s", values.get(a).getName()));
            label.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

            GradientDrawable background = (GradientDrawable) label.getBackground();
            background.setStroke(2, Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));
            background.setColor(0);

            final int index = a;
            final ElementTag tag = new ElementTag();
            tag.index = index;
            tag.key = String.valueOf(currentItem.getRowId());
            label.setTag(tag);
            if (enabled) {
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap arms the clear button the same way a color tap does. It then
                        // restyles every label in the row, selects this value, highlights it and
                        // updates the price.
                        ElementTag tag = (ElementTag) view.getTag();
                        TextView clearButton = (TextView) parentView.findViewById(R.id.elementsClear);
                        clearButton.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
                        clearButton.setOnClickListener(v -> {
                            findAttrContainer(v);
                            selectAttribute(Integer.parseInt(tag.key), String.valueOf(values.get(tag.index).getId()));
                            highlightTypeSelection(tag.key, String.valueOf(values.get(tag.index).getId()), label);
                            updatePriceFromSelection();
                            clearButton.setOnClickListener(null);
                            clearButton.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getAccentColor()));
                        });
                        styleTextViews(typeContainer);
                        selectAttribute(Integer.parseInt(tag.key), String.valueOf(values.get(tag.index).getId()));
                        highlightTypeSelection(tag.key, String.valueOf(values.get(tag.index).getId()), label);
                        updatePriceFromSelection();
                    }
                });
            } else {
                label.setAlpha(0.3f);
            }

            // Measured with unspecified size on both axes, so the width is the label's natural
            // width before the label is added to any line.
            typeLayout.measure(0, 0);
            typeCounter += typeLayout.getMeasuredWidth();

            if (typeCounter >= width) {
                typeContainer.addView(row);
                row = new LinearLayout(activity);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.addView(typeLayout);
                typeCounter = typeLayout.getMeasuredWidth();
            } else {
                row.addView(typeLayout);
            }

            highlightTypeSelection(String.format("%s", currentItem.getRowId()), String.format("%s", values.get(a).getId()), label);
        }
        // The last line is added after the loop because the loop only adds a line when it
        // overflows.
        typeContainer.addView(row);
    }

    /**
     * Makes the label bold and gives it a 6-pixel accent stroke when a registered row's selectedID
     * equals the value id. Errors are printed and ignored.
     */
    private void highlightTypeSelection(String key, String value, TextView label) {
        try {
            for (int a = 0; a < attributeList.getAttributes().size(); a++) {
                HashMap<String, Object> attr = attributeList.getAttributes().get(a);
                if (attr.get("attrID") != null) {
                    if (attr.get("selectedID").equals(value)) {
                        label.setTypeface(null, Typeface.BOLD);
                        GradientDrawable background = (GradientDrawable) label.getBackground();
                        background.setStroke(6, Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //populate product page
    //product header image --------------------------------------------------------------------------------------------------------------------------------------
    public void addProductImage() {
        final View view = inflater.inflate(R.layout.header_product, inflateParent, false);
        view.setTag(elementIndex);

        ImageView image = (ImageView) view.findViewById(R.id.imgProductBox);
        View gradientShade = view.findViewById(R.id.gradientShade);

        try {
            JSONObject jObject = currentItem.getJsonData();
            if (jObject.getString("1").startsWith("http")) {
                image.setTag(jObject.getString("1"));
                imageLoader.loadImage(jObject.getString("1"), activity, image);
                image.setOnClickListener(v -> openGalleryFromJson(jObject, v));
            } else {
                String url = String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", activity), jObject.getString("1"));
                url = Utils.resolveUrl(url, jObject.getString("1"));
                final String finalUrl = url;
                imageLoader.loadImage(url, activity, image, String.format("bizImages/%s", bizId), 320, 177, true);
                image.setOnClickListener(v -> openGallery(finalUrl, v));
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }

        if (gradientShade != null) {
            // A top-to-bottom gradient from half-transparent black to fully transparent, with
            // square corners.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x80000000, 0x00000000 });
            gd.setCornerRadius(0f);
            Utils.setBackground(gradientShade, gd);
        }
        addHeaderView(view, 40);
    }

    /**
     * Opens the gallery with the single raw string from key "1" at position 0. A JSON error is
     * printed and no gallery opens.
     */
    private void openGalleryFromJson(JSONObject jObject, View view) {
        Intent intent = new Intent(activity, Slider.class);
        try {
            intent.putExtra("galleryImages", new String[] { jObject.getString("1") });
            intent.putExtra("galleryPosition", 0);
            activity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the gallery on one already-built URL at position 0.
     */
    private void openGallery(String url, View view) {
        Intent intent = new Intent(activity, Slider.class);
        intent.putExtra("galleryImages", new String[] { url });
        intent.putExtra("galleryPosition", 0);
        activity.startActivity(intent);
    }

    //product name --------------------------------------------------------------------------------------------------------------------------------------
    public void addProductName() {
        final View view = inflater.inflate(R.layout.element_product_name, inflateParent, false);
        view.setTag(elementIndex);

        TextView headerText = view.findViewById(R.id.headerText);
        if (!Utils.isEmpty(currentItem.getTitle())) {
            headerText.setText(currentItem.getTitle());
            headerText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
        } else {
            headerText.setVisibility(View.GONE);
        }
        container4.addView(view);
    }

    //product price --------------------------------------------------------------------------------------------------------------------------------------
    public void addProductPrice() {
        final View view = inflater.inflate(R.layout.element_product_price, inflateParent, false);
        view.setTag(elementIndex);

        TextView priceText = view.findViewById(R.id.priceText);
        TextView specialpriceText = view.findViewById(R.id.originalPriceText);

        priceText.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(currentItem.getPrice()), currentItem.getCurrency()));
        priceText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));

        // The check compares raw strings, so "9.5" and "9.50" count as different. In that case the
        // current price turns red and the original price appears struck through.
        if (currentItem.getPrice().equals(currentItem.getOriginalPrice())) {
            specialpriceText.setVisibility(View.GONE);
        } else {
            priceText.setTextColor(Color.RED);
            specialpriceText.setVisibility(View.VISIBLE);
            specialpriceText.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(currentItem.getOriginalPrice()), currentItem.getCurrency()));
            specialpriceText.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));
            specialpriceText.setPaintFlags(specialpriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        container4.addView(view);
    }

    //product description --------------------------------------------------------------------------------------------------------------------------------------
    public void addProductDescription() {
        final View view = inflater.inflate(R.layout.element_product_description, inflateParent, false);
        view.setTag(elementIndex);

        TextView headerText = view.findViewById(R.id.headerText);
        final TextView descriptionText = view.findViewById(R.id.descriptionText);
        final TextView btnSeeMore = view.findViewById(R.id.btnSeeMore);

        headerText.setText(getResources().getString(R.string.menu_label_120));
        headerText.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));
        btnSeeMore.setText(getResources().getString(R.string.menu_label_325));
        btnSeeMore.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));

        if (!Utils.isEmpty(currentItem.getContent())) {
            descriptionText.setText(currentItem.getContent());
            descriptionText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

            descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // This runs once, because the listener removes itself. The flag becomes false
                    // even when the text fits, so the button state starts as collapsed.
                    if (descriptionExpanded) {
                        descriptionExpanded = false;
                        if (descriptionText.getLineCount() > 4) {
                            btnSeeMore.setVisibility(View.VISIBLE);
                            ObjectAnimator.ofInt(descriptionText, "maxLines", 4).setDuration(0).start();
                        }
                    }
                    descriptionText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            btnSeeMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!descriptionExpanded) {
                        descriptionExpanded = true;
                        ObjectAnimator.ofInt(descriptionText, "maxLines", 999).setDuration(100).start();
                        btnSeeMore.setText(getResources().getString(R.string.menu_label_380));
                    } else {
                        descriptionExpanded = false;
                        ObjectAnimator.ofInt(descriptionText, "maxLines", 4).setDuration(100).start();
                        btnSeeMore.setText(getResources().getString(R.string.menu_label_325));
                    }
                }
            });

        } else {
            descriptionText.setVisibility(View.GONE);
        }
        container4.addView(view);
    }

    //product add to cart button --------------------------------------------------------------------------------------------------------------------------------------
    public void addToCartButton() {
        final ImageView fab = (ImageView) getActivity().findViewById(R.id.floatingButtonIcon);
        RelativeLayout frameButtonContainer = (RelativeLayout) getActivity().findViewById(R.id.floatingButton);
        frameButtonContainer.setVisibility(View.VISIBLE);
        imageLoader.loadSvg(String.format("%s/templates/%s/add_to_cart.svg", Utils.getPref("themeUrl", activity), AppData.Session.ThemeConfig.getThemeName()), "add_to_cart.svg", fab, String.format("theme/%s", AppData.Session.ThemeConfig.getThemeName()), Utils.getContrastColor(AppData.Session.ThemeConfig.getBackgroundColor()), 50, 50);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!AppData.Session.hasMerchant()) {
                    Utils.showDialog(activity, false, getResources().getString(R.string.menu_label_330), getResources().getString(R.string.menu_label_9), "", "askForMerchant");
                } else if (matchingAttributes.getGroups().size() > 1) {
                    Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_393), "error");
                } else {
                    List<String> options = new ArrayList<String>();
                    // Each registered attribute row becomes "Name: Value", using the name of the
                    // value whose id matches selectedID. The value stays empty when no id matches.
                    // The parts are joined with ", ", for example "Color: Red, Size: M".
                    for (int z = 0; z < attributeList.getAttributes().size(); z++) {
                        String name = ((Element) attributeList.getAttributes().get(z).get("workingElement")).getName();
                        String value = "";
                        String preSelectedColor = attributeList.getAttributes().get(z).get("selectedID").toString();
                        String factorId = attributeList.getAttributes().get(z).get("attrID").toString();
                        for (int b = 0; b < ((Element) attributeList.getAttributes().get(z).get("workingElement")).getAttributeValues().size(); b++) {
                            if (((Element) attributeList.getAttributes().get(z).get("workingElement")).getAttributeValues().get(b).getId() == Integer.parseInt(preSelectedColor)) {
                                value = ((Element) attributeList.getAttributes().get(z).get("workingElement")).getAttributeValues().get(b).getName();
                                break;
                            }
                        }
                        options.add(String.format("%s: %s", name, value));
                    }
                    String optionString = TextUtils.join(", ", options);

                    CartHelper.addToCart(CartHelper.createCartItem(bizInfo, optionString, totalPrice));
                    // Marking the cart as saved keeps onPause from showing the menu again.
                    cartSaved = true;
                    showHeaderView(view, "tbl_cart");
                }
            }
        });
    }


    //Add Review Element --------------------------------------------------------------------------------------------------------------------------------------------

    public void addReviewElement() {
        View view = inflater.inflate(R.layout.element_review, inflateParent, false);

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.bizinfoRating);
        ratingBar.setRating(Float.parseFloat(parentElement.getRating()));
        view.findViewById(R.id.reviewWrapper).setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getSecondaryColor()));
        ((TextView) view.findViewById(R.id.reviewLabel)).setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
        ((TextView) view.findViewById(R.id.reviewScore)).setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
        ((TextView) view.findViewById(R.id.reviewScore)).setText(parentElement.getRating());
        ((TextView) view.findViewById(R.id.reviewList)).setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
        ((TextView) view.findViewById(R.id.buttonRate)).setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));

        view.findViewById(R.id.reviewList).setOnClickListener(this);
        view.findViewById(R.id.buttonRate).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.buttonRate)).setText(String.format("%s %s", getResources().getString(R.string.rate_this), parentElement.getItemType()));

        // In a RatingBar's layer drawable, layer 0 is the empty-star background and layer 2 the
        // filled progress. They are tinted with the text and accent colors.
        LayerDrawable reviewRating = (LayerDrawable) ratingBar.getProgressDrawable();
        reviewRating.getDrawable(0).setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()), PorterDuff.Mode.SRC_ATOP);
        reviewRating.getDrawable(2).setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        container4.addView(view);
    }

    /**
     * Adds an empty spacer row from the element_space layout.
     */
    public void addSpaceElement() {
        View view = inflater.inflate(R.layout.element_space, inflateParent, false);
        container4.addView(view);
    }

    //Bind Audio -------------------------------------------------------------------------------------------------

    private void bindAudioControls(final View audioRow) {
        progressBar = (ProgressBar) audioRow.findViewById(R.id.progressBar1);
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()), android.graphics.PorterDuff.Mode.SRC_IN);
        progressBar.setMax(100);
        buttonPlay = (ImageView) audioRow.findViewById(R.id.buttonPlay);
        buttonStopPlay = (ImageView) audioRow.findViewById(R.id.buttonStopPlay);
        buttonPlay.setTag(elementIndex);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int childIndex = (int) view.getTag();
                currentItem = items.get(childIndex);
                int xml = currentItem.getInternalPlay();
                if (xml == 1) {
                    playAudio(audioRow);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(currentItem.getContent()));
                    startActivity(intent);
                }
            }
        });
        buttonStopPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pauseAudio(audioRow);
            }
        });
    }

    /**
     * While autoPlay is true and the player is idle, it prepares asynchronously and starts in the
     * prepared callback, and nothing happens if it is already playing. After a pause or a finished
     * track autoPlay is false, so start is called directly. A finished player then plays again
     * from the beginning.
     */
    private void playAudio(final View audioRow) {
        if (autoPlay) {
            if (!((BizBaseActivity) getActivity()).mediaPlayer.isPlaying()) {
                try {
                    ((BizBaseActivity) getActivity()).mediaPlayer.prepareAsync();
                    ((BizBaseActivity) getActivity()).mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            showPlayingState(audioRow);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            showPlayingState(audioRow);
            ((BizBaseActivity) getActivity()).mediaPlayer.start();
        }
    }

    /**
     * Only a playing player is paused. Clearing autoPlay makes the next play call resume with
     * start, because prepareAsync is not valid for a paused MediaPlayer.
     */
    private void pauseAudio(View audioRow) {
        if (((BizBaseActivity) getActivity()).mediaPlayer.isPlaying()) {
            autoPlay = false;
            ((BizBaseActivity) getActivity()).mediaPlayer.pause();
            showPausedState(audioRow);
        }
    }

    /**
     * Shows play and hides stop; any lookup error is printed.
     */
    private void showPausedState(View audioRow) {
        try {
            audioRow.findViewById(R.id.buttonStopPlay).setVisibility(View.GONE);
            audioRow.findViewById(R.id.buttonPlay).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows stop and hides play, the reverse of showPausedState.
     */
    private void showPlayingState(View audioRow) {
        try {
            audioRow.findViewById(R.id.buttonStopPlay).setVisibility(View.VISIBLE);
            audioRow.findViewById(R.id.buttonPlay).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the activity's previous player before creating a new one on the music stream with
     * this element's content as its source. If setting the source fails, the error is printed and
     * the player is left without a source. Buffering percent goes to the secondary progress, and
     * completion restores the paused state.
     */
    private void setupAudioPlayer(final View audioRow) {
        if (((BizBaseActivity) getActivity()).mediaPlayer != null) {
            ((BizBaseActivity) getActivity()).mediaPlayer.release();
        }
        ((BizBaseActivity) getActivity()).mediaPlayer = new MediaPlayer();
        ((BizBaseActivity) getActivity()).mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            ((BizBaseActivity) getActivity()).mediaPlayer.setDataSource(currentItem.getContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((BizBaseActivity) getActivity()).mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                progressBar.setSecondaryProgress(percent);
                Log.i("Buffering", "" + percent);
            }
        });
        ((BizBaseActivity) getActivity()).mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                autoPlay = false;
                showPausedState(audioRow);
            }
        });
    }

    //Dynamic Attributes -----------------------------------------------------------------------------------------------------------------------------------------
    private void selectAttribute(int attributeId, String preSelectedID) {
        updateAttributeSelection(attributeId, null, preSelectedID, null, "");
    }

    /**
     * During rendering the view is non-null and either preSelectedID is empty or there is exactly
     * one value, so the call only registers the row. Every call from selectAttribute instead
     * updates the selection, rebuilds matchingAttributes and selectedAttributes, and redraws the
     * other rows.
     */
    private void updateAttributeSelection(int attributeId, Object objectView, String preSelectedID, ArrayList<AttributeValue> attrValues, String preSelectedType) {
        if ((preSelectedID.equals("") || attrValues != null && attrValues.size() == 1) && objectView != null) { //check single selection
            //save option and work element
            HashMap<String, Object> attr = new HashMap<>();
            attr.put("view", objectView);
            attr.put("attrArray", attrValues);
            attr.put("selectedID", preSelectedID);
            attr.put("selectedType", preSelectedType);
            attr.put("workingElement", currentItem);
            attr.put("attrID", attributeId);
            attributeList.getAttributes().add(attr);
        } else {
            HashMap<String, Object> reset = new HashMap<>();
            // reset ends up as the last registered row whose values include the tapped id, and
            // attributeArrayLength as that row's value count.
            int attributeArrayLength = 0;
            boolean changeOccurred = false;

            for (int a = 0; a < attributeList.getAttributes().size(); a++) {
                HashMap<String, Object> attr = attributeList.getAttributes().get(a);
                ArrayList<AttributeValue> attrArray = (ArrayList<AttributeValue>) attr.get("attrArray");
                for (int v = 0; v < attrArray.size(); v++) {
                    if (attrArray.get(v).getId() == Integer.parseInt(preSelectedID)) {
                        attributeArrayLength = attrArray.size();
                        reset = attr;
                    }
                }
            }

            // Tapping the value a row already holds clears it, but only when the row has more than
            // one value, so a single-value row stays selected. Any other tap stores the new id on
            // every row whose attrID equals attributeId, an Integer that matches the autoboxed
            // argument.
            if (reset.get("selectedID").equals(preSelectedID)) {
                if (attributeArrayLength > 1) {
                    reset.put("selectedID", "");
                    changeOccurred = true;
                }
            } else { //assign the selected attribute
                for (int a = 0; a < attributeList.getAttributes().size(); a++) {
                    HashMap<String, Object> attr = attributeList.getAttributes().get(a);
                    if (attr.get("attrID").equals(attributeId)) {
                        attr.put("selectedID", preSelectedID);
                    }
                }
            }
            //find the attribute that match available selection
            matchingAttributes.getGroups().clear();
            // A group matches when each of its attribute maps either has no registered row with
            // that key, belongs to a row with an empty selection, or contains that row's selection
            // among its values. For example, with color 21 selected, a group holding color 22 is
            // dropped.
            for (int v = 0; v < allAttributes.getGroups().size(); v++) {

                AttributeGroup ref = allAttributes.getGroups().get(v);
                ArrayList<HashMap<String, Object>> attrs = ref.getAttributes();
                boolean containsAll = true;
                for (int w = 0; w < attrs.size(); w++) {
                    HashMap<String, Object> docAttr = attrs.get(w);
                    HashMap<String, Object> attr2 = new HashMap<>(); //current HashMap that hold attribute info
                    for (int s = 0; s < attributeList.getAttributes().size(); s++) {
                        HashMap<String, Object> docAttr2 = attributeList.getAttributes().get(s);
                        // attrID is compared as a string key of the group's map. When several rows
                        // share a key, the last one wins.
                        if (docAttr.containsKey(String.valueOf(docAttr2.get("attrID")))) {
                            attr2 = docAttr2;
                        }
                    }

                    if (attr2.size() > 0) {
                        if (!attr2.get("selectedID").equals("")) {
                            if (!docAttr.containsValue(String.valueOf(attr2.get("selectedID")))) {
                                containsAll = false;
                            }
                        }
                    }
                }
                if (containsAll) {
                    matchingAttributes.getGroups().add(ref);
                }
            }
            // With exactly one group left, each empty selection is filled from that group. For
            // example, choosing color 21 when only one group has it sets the size row to that
            // group's size.
            if (matchingAttributes.getGroups().size() == 1) {
                for (HashMap<String, Object> attr : attributeList.getAttributes()) {
                    String key = String.valueOf(attr.get("attrID"));
                    if (attr.get("selectedID").equals("")) {
                        ArrayList<HashMap<String, Object>> available = matchingAttributes.getGroups().get(0).getAttributes();
                        for (int o = 0; o < available.size(); o++) {
                            HashMap<String, Object> tmp = available.get(o);
                            if (tmp.containsKey(key)) {
                                attr.put("selectedID", tmp.get(key));
                            }
                        }
                    }
                }
            }

            //generate key for easy query when a selection is made
            selectedAttributes = new HashMap<>();
            for (int x = 0; x < matchingAttributes.getGroups().size(); x++) {
                AttributeGroup attrFound = matchingAttributes.getGroups().get(x);
                ArrayList<HashMap<String, Object>> result = attrFound.getAttributes();
                for (int y = 0; y < result.size(); y++) {
                    HashMap<String, Object> temp = result.get(y);
                    // Only the first entry of each attribute map is turned into a key, in the form
                    // "key-value", such as "6-31".
                    Map.Entry<String, Object> res = temp.entrySet().iterator().next();
                    selectedAttributes.put(String.format("%s-%s", res.getKey(), res.getValue()), "");
                }
            }

            //update values in filtered attributes
            for (HashMap<String, Object> temp : attributeList.getAttributes()) {
                // Rows other than the tapped one are redrawn, and when a selection was cleared the
                // tapped row is redrawn too. currentItem is switched to each row's element first
                // because the option drawers read the row id from it.
                if (!temp.get("attrID").toString().equals(String.valueOf(attributeId)) || changeOccurred) {
                    currentItem = (Element) temp.get("workingElement");
                    String type = currentItem.getType();
                    switch (type) {
                        case "color_attr": {
                            addColorOptions((View) temp.get("view"), currentItem.getAttributeValues(), true);
                            break;
                        }
                        case "list_attr": {
                            addTypeOptions((View) temp.get("view"), currentItem.getAttributeValues(), true);
                        }
                    }
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    private void updatePriceFromSelection() {
        // try to match the price of combination of attributes else pick the default price
        if (matchingAttributes.getGroups().size() == 1) {
            // With one matching group, its price string is added to the base; for example, a base
            // of 10 and a group price of "2.5" give 12.5.
            AttributeGroup matchingAttr = matchingAttributes.getGroups().get(0);
            String price = matchingAttr.getPrice();
            {
                totalPrice = basePrice + Float.valueOf(price);
            }
        } else {
            totalPrice = basePrice;
        }
        refreshPriceText();
    }

    /**
     * Updates the first priceText view under rootView, the one added by addProductPrice. The text
     * uses two decimals, for example "12.50 USD". A toast appears only when the shown text
     * actually changes, and nothing happens when the page has no price row.
     */
    private void refreshPriceText() {
        TextView priceView = (TextView) rootView.findViewById(R.id.priceText);
        if (priceView != null) {
            String oldPrice = priceView.getText().toString();
            String newPrice = String.format(Locale.ENGLISH, "%.2f %s", totalPrice, AppData.Session.getCurrency());
            priceView.setText(newPrice);
            if (!oldPrice.equals(newPrice)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_392), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Works only when online. It shows the activity popup, inflates the review list into it, wires
     * the close button to onClick and tints the card. It then requests reviews for this module and
     * the parent's item id, type and row with request id 613, and getJSON passes the answer to
     * showReviewList.
     */
    private void openReviewsPopup() {
        if (Utils.isOnline(getContext())) {
            ((BizBaseActivity) getActivity()).showPopup("");
            LinearLayout popupData = (LinearLayout) getActivity().findViewById(R.id.popupData);
            LinearLayout reviewView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.frame_reviews, popupData, true);

            ImageView closePopupBtn = (ImageView) getActivity().findViewById(R.id.btnClosePopUp);
            closePopupBtn.setVisibility(View.VISIBLE);
            closePopupBtn.setOnClickListener(this);
            Utils.tintImage(closePopupBtn, Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

            LinearLayout roundedLayout = (LinearLayout) getActivity().findViewById(R.id.roundedLayout);
            // showPopup leaves the card transparent; the reviews are on the card, in the background colour
            Utils.setBackground(roundedLayout, ContextCompat.getDrawable(activity, R.drawable.rounded_white_card));
            LayerDrawable wrapperLayer = (LayerDrawable) roundedLayout.getBackground();
            wrapperLayer.setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getBackgroundColor()), PorterDuff.Mode.SRC_IN);

            TextView header = (TextView) reviewView.findViewById(R.id.header);
            header.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
            reviewRecycler = (RecyclerView) reviewView.findViewById(R.id.listBtnList);
            noContentText = (TextView) reviewView.findViewById(R.id.noContent);
            noContentText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

            JsonTask jsonTask = new JsonTask(613, BizInfoFragment.this, getContext());
            ((BizBaseActivity) getActivity()).showProgress("");
            // The first string is the request URL and the second the business id.
            jsonTask.execute(new String[] {
                String.format("%s/api/user_api.php?action=getReviews&bizid=%s&cr_mod_id=%s&cr_item_id=%s&cr_item_type=%s&cr_row_id=%s", Utils.getPref("paptapUrl", getContext()), AppData.Session.business.getBizId(), modId, parentElement.getItemId(), parentElement.getItemType(), parentElement.getRowId()), AppData.Session.business.getBizId()
            });

        } else {
            Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getString(R.string.menu_label_230), "error");
        }
    }

    /**
     * A response that is not a JSON array is treated as an empty list. An empty list shows the
     * no-content text and hides the list, and the adapter is attached in every case.
     */
    private void showReviewList(String response) {
        JSONArray results = new JSONArray();
        try {
            results = new JSONArray(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<Review> reviewItems = BizSelector.parseReviews(results);
        if (reviewItems.size() == 0) {
            noContentText.setVisibility(View.VISIBLE);
            reviewRecycler.setVisibility(View.GONE);
        }

        ReviewAdapter reviewAdapter = new ReviewAdapter(activity, reviewItems, R.layout.layout_review_list, new ReviewAdapter.OnReviewClickListener() {
            @Override
            public void onReviewClick(Review obj) {
            }
        }, new ReviewAdapter.OnReviewActionListener() {
            @Override
            public void onReviewAction(Review obj) {
            }
        });
        reviewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        reviewRecycler.setAdapter(reviewAdapter);
    }

    /**
     * A user who is not registered for this business is sent to the credentials screen and no
     * request is made. Otherwise the user's existing review is requested with id 614, so the form
     * that follows can be pre-filled.
     */
    private void openWriteReview() {
        if (!ConnectionHelper.isRegistered(AppData.Session.business.getBizId())) {
            ((BizBaseActivity) getActivity()).startCredentials(true);
            return;
        }
        if (Utils.isOnline(getContext())) {
            JsonTask jsonTask = new JsonTask(614, BizInfoFragment.this, getContext());
            ((BizBaseActivity) getActivity()).showProgress("");
            jsonTask.execute(new String[] {
                String.format("%s/api/user_api.php?action=getSingleReview&bizid=%s&cr_mod_id=%s&cr_item_id=%s&cr_item_type=%s&cr_row_id=%s", Utils.getPref("paptapUrl", getContext()), AppData.Session.business.getBizId(), modId, parentElement.getItemId(), parentElement.getItemType(), parentElement.getRowId()), AppData.Session.business.getBizId()
            });
        } else {
            Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getString(R.string.menu_label_230), "error");
        }
    }

    /**
     * A response that does not parse becomes an empty object before Review.parse. The form is
     * pre-filled with the stored rating and text, and its submit button goes through onClick to
     * submitReview. With no review picture, the picture name is read from the local customer
     * record; a null name shows the avatar resource, and any other name is loaded from the theme
     * server.
     */
    private void showSingleReviewPopup(String response) {
        JSONObject reviewOutput = new JSONObject();
        try {
            reviewOutput = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Review reviewData = Review.parse(reviewOutput);
        ((BizBaseActivity) getActivity()).showRatingPopup("");
        LinearLayout popupData = (LinearLayout) getActivity().findViewById(R.id.popupData);
        popupView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.page_popup_rank, popupData, true);

        LinearLayout purchaseButton = (LinearLayout) popupView.findViewById(R.id.btnMakePurchase);
        purchaseButton.setOnClickListener(this);
        purchaseButton.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getButtonColor()));

        RatingBar reviewBar = (RatingBar) popupView.findViewById(R.id.rateRating);
        reviewBar.setRating(Float.parseFloat(reviewData.getRating()));
        ImageView profilePicture = (ImageView) popupView.findViewById(R.id.ratePic);

        // Layers 0 and 1, the background and secondary progress, take the text color; layer 2, the
        // filled stars, takes the accent color.
        LayerDrawable reviewRating = (LayerDrawable) reviewBar.getProgressDrawable();
        reviewRating.getDrawable(0).setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()), PorterDuff.Mode.SRC_ATOP);
        reviewRating.getDrawable(1).setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()), PorterDuff.Mode.SRC_ATOP);
        reviewRating.getDrawable(2).setColorFilter(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()), PorterDuff.Mode.SRC_ATOP);

        ((EditText) popupView.findViewById(R.id.textBox)).setText(reviewData.getText());
        ((EditText) popupView.findViewById(R.id.textBox)).setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
        popupView.findViewById(R.id.textBox).setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getSecondaryColor()));
        popupView.findViewById(R.id.border).setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
        popupView.findViewById(R.id.ratingWrapper).setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getSecondaryColor()));
        ((TextView) popupView.findViewById(R.id.textLabel)).setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
        TextView header = (TextView) popupView.findViewById(R.id.mainLabel);
        header.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
        header.setText(getResources().getString(R.string.write_review));

        if (reviewData.getPicture().isEmpty()) {
            String imageName = "";
            Cursor cursor = null;
            try {
                cursor = ConnectionHelper.getCustomer(AppData.Session.business.getBizId(), AnimationConfig.customerId);
                imageName = cursor.getString(cursor.getColumnIndex("cust_pic"));
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (imageName != null) {
                String url = String.format("%s/%s/%s", Utils.getPref("themeUrl", activity), AppData.Session.business.getBizId(), imageName);
                url = Utils.resolveUrl(url, imageName);
                imageLoader.loadImage(url, activity, profilePicture, String.format("customers/%s", AppData.Session.business.getBizId()), 30, 30, R.drawable.avatar);
            } else {
                profilePicture.setImageResource(R.drawable.avatar);
            }

        } else {
            Picasso.with(getContext()).load(reviewData.getPicture()).into(profilePicture);
        }
    }

    /**
     * A rating of zero shows a toast and sends nothing. Otherwise the module, the parent's item
     * id, type and row, the stars and the text are encoded with encodePayload and posted with
     * request id 615. The answer's "average" then updates the page's rating bar and score.
     */
    private void submitReview() {
        if (Utils.isOnline(getContext())) {
            float userRating = ((RatingBar) popupView.findViewById(R.id.rateRating)).getRating();
            String reviewText = ((EditText) popupView.findViewById(R.id.textBox)).getText().toString();
            if (userRating == 0) {
                Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.select_rating), "error", false);
            } else {
                JSONObject params = new JSONObject();
                try {
                    params.put("bizid", AppData.Session.business.getBizId());
                    params.put("cr_mod_id", modId);
                    params.put("cr_item_id", parentElement.getItemId());
                    params.put("cr_item_type", parentElement.getItemType());
                    params.put("cr_row_id", parentElement.getRowId());
                    params.put("cr_rating", userRating);
                    params.put("cr_text", reviewText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String payLoad = AnimationConfig.encodePayload(params, true);
                JsonTask jsonTask = new JsonTask(615, BizInfoFragment.this, getContext());
                ((BizBaseActivity) getActivity()).showProgress("");
                jsonTask.execute(new String[] {
                    String.format("%s/api/user_api.php?action=setReview", Utils.getPref("paptapUrl", getContext())), AppData.Session.business.getBizId(), payLoad
                });
            }

        } else {
            Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), errorMessage, "error");
        }
    }

    public void addProductSku() {
    }

    /**
     * Climbs two parents from the clear button to the attribute row, whose second child decides
     * the reset. A horizontal scroll view means a color row, whose first child holds the swatches.
     * A plain LinearLayout means a list row. This depends on the element_color and element_type
     * layouts keeping that structure.
     */
    private void findAttrContainer(View view) {
        LinearLayout main = ((LinearLayout) view.getParent().getParent());
        View containerView = main.getChildAt(1);
        if (containerView instanceof HorizontalScrollView) {
            HorizontalScrollView hScroll = (HorizontalScrollView) containerView;
            LinearLayout container = (LinearLayout) hScroll.getChildAt(0);
            styleColorItems(container);
        } else if (containerView instanceof LinearLayout) {
            LinearLayout container = (LinearLayout) containerView;
            styleTextViews(container);
        }
    }

    /**
     * The base handler runs first. Each id is then checked on its own, so the review buttons, the
     * popup close, the review submit and the save bar all go through here.
     */
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.reviewList) {
            openReviewsPopup();
        }
        if (v.getId() == R.id.btnClosePopUp) {
            ((BizBaseActivity) getActivity()).hidePopup();
        }
        if (v.getId() == R.id.buttonRate) {
            openWriteReview();
        }
        if (v.getId() == R.id.btnMakePurchase) {
            submitReview();
        }
        // Offline, only a toast appears. Otherwise the save bar and shade are hidden first, so
        // they disappear even when the item type matches no case.
        if (v.getId() == R.id.btnSaveMainLayout) {
            if (!Utils.isOnline(activity)) {
                //toast
                Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
            } else {
                getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.GONE);
                getActivity().findViewById(R.id.bottom_shade).setVisibility(View.GONE);
                Bundle frameInfo = new Bundle();
                switch (parentElement.getItemType()) {
                    // A class is fetched through BookingApi, and the result comes back to
                    // onBookingEvent.
                    case "class": {
                        new BookingApi(getActivity(), this).fetchClass(String.valueOf(parentElement.getItemId()), AppData.Session.business.getBizId());
                        break;
                    }
                    // A product opens a full screen for module 9, level 2, with frompush "1", the
                    // same values fetchElements checks to decide whether to sync before fetching.
                    case "product": {
                        frameInfo.putString("biz_id", AppData.Session.business.getBizId());
                        frameInfo.putString("biz_num_mod", AppData.Session.getBizNumMod());
                        frameInfo.putString("modID", "9");
                        frameInfo.putString("biz_mod_mod_name", parentElement.getName());
                        frameInfo.putString("ms_level_no", "2");
                        frameInfo.putString("md_parent", String.valueOf(parentElement.getItemId()));
                        frameInfo.putString("ms_view_type", "Info");
                        frameInfo.putString("frompush", "1");
                        frameInfo.putString("row_id", String.valueOf(parentElement.getItemId()));
                        ((BizBaseActivity) getActivity()).openScreenFull(frameInfo, true, 0, 0, true);
                        break;
                    }
                    case "service": {
                        // case service meeting
                        frameInfo.putString("Label", parentElement.getName());
                        // A service opens the calendar with its id as the preselected meeting type
                        // and no employee, written as "-1".
                        frameInfo.putString("Layout", "event");
                        frameInfo.putString("ms_view_type", "Calendar");
                        frameInfo.putString("modID", "17");
                        frameInfo.putString("biz_id", AppData.Session.business.getBizId());
                        frameInfo.putString("biz_num_mod", "0");
                        frameInfo.putString("preSelectedMeetingTypeId", String.valueOf(parentElement.getItemId()));
                        frameInfo.putString("preSelectedEmployeeId", "-1");
                        frameInfo.putString("biz_mod_mod_name", parentElement.getName());
                        if (getActivity() != null) {
                            ((BizBaseActivity) getActivity()).openScreenDefault(frameInfo);
                        }
                        break;
                    }
                    // An employee opens the same calendar the other way round, with the employee
                    // preselected and the meeting type set to "-1".
                    case "employee": {
                        frameInfo.putString("Label", parentElement.getName());
                        frameInfo.putString("Layout", "event");
                        frameInfo.putString("ms_view_type", "Calendar");
                        frameInfo.putString("modID", "17");
                        frameInfo.putString("biz_id", AppData.Session.business.getBizId());
                        frameInfo.putString("biz_num_mod", "0");
                        frameInfo.putString("preSelectedMeetingTypeId", "-1");
                        frameInfo.putString("preSelectedEmployeeId", String.valueOf(parentElement.getItemId()));
                        frameInfo.putString("biz_mod_mod_name", parentElement.getName());
                        if (getActivity() != null) {
                            ((BizBaseActivity) getActivity()).openScreenDefault(frameInfo);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only response 616 is handled. The class card is parsed from the data and opened as a
     * Class_Info screen whose name has escaped quotes undone. A JSON error is printed and nothing
     * opens.
     */
    @Override
    public void onBookingEvent(int response, Object data) {
        if (response == 616) {
            try {
                CardData cardData = BookingApi.parseCard(new JSONObject(data.toString()), null, null);
                Bundle frameInfo = new Bundle();
                frameInfo.putString("Label", cardData.getName());
                frameInfo.putString("Layout", "class");
                frameInfo.putString("ms_view_type", "Class_Info");
                frameInfo.putString("modID", modId);
                frameInfo.putString("biz_id", bizId);
                frameInfo.putString("biz_num_mod", bizNumMod);
                frameInfo.putString("biz_mod_mod_name", cardData.getName().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                frameInfo.putSerializable("card_data", cardData);
                ((BizBaseActivity) getActivity()).openScreenDefault(frameInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses both web views if they exist. For module 3 it puts back the app bar height saved in
     * onResume. With layout type "1", the menu comes back unless an item was just added to the
     * cart.
     */
    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }

        if (secondWebView != null) {
            secondWebView.onPause();
        }
        if (modId.equals("3")) {
            AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            params.height = savedAppBarHeight2;
        }
        if (((BizBaseActivity) getActivity()).layoutType.equals("1") && !cartSaved) {
            showMenu();
        }
        super.onPause();
    }

    // detach when page gets closed
    @Override
    public void onDetach() {
        super.onDetach();
        if (modId.equals("9") || modId.equals("3") || modId.equals("29")) {
            showListNav();
            if (getActivity() != null) {
                LinearLayout floatingspace = getActivity().findViewById(R.id.floatingspace);
                if (floatingspace != null)
                    floatingspace.setVisibility(View.VISIBLE);
            }
        }
        try {
            getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.GONE);
            getActivity().findViewById(R.id.bottom_shade).setVisibility(View.GONE);
            getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    /**
     * For module 3, the current app bar height is saved before being raised to 220 dp, so that
     * onPause restores the original height rather than the raised one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (modId.equals("3") && getActivity() != null) {
            AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            savedAppBarHeight2 = params.height;
            params.height = Utils.dpToPx(220);
        }
    }

    /**
     * The progress dialog closes for every response. Id 88 carries the downloaded file path, or
     * null after a failure. Ids 613, 614 and 615 carry the review list, the user's review and the
     * save result.
     */
    @Override
    public void getJSON(int responseType, String results) {
        super.getJSON(responseType, results);
        if (getActivity() != null) {
            ((BizBaseActivity) getActivity()).dismissProgress();
        }

        // Download PDF
        if (responseType == 88) {
            if (results != null) {
                PdfHelper.openFile(results, "pdf", getActivity());
            } else {
                Utils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
            }
        }
        if (responseType == 613) {
            showReviewList(results);
        } else if (responseType == 614) {
            showSingleReviewPopup(results);
        } else if (responseType == 615) {
            Toast.makeText(getActivity(), getResources().getString(R.string.review_saved), Toast.LENGTH_LONG).show();
            try {
                JSONObject ratingObject = new JSONObject(results);
                //update review element
                ((RatingBar) getActivity().findViewById(R.id.bizinfoRating)).setRating(Float.parseFloat(ratingObject.getString("average")));
                ((TextView) getActivity().findViewById(R.id.reviewScore)).setText(ratingObject.getString("average"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((BizBaseActivity) getActivity()).hidePopup();
        }
    }

    /**
     * Attached as a tag to each attribute option so that its click handler can recover the
     * option's index in the values list and its row id.
     */
    public static class ElementTag {
        public int index;
        public String key;
    }
}
