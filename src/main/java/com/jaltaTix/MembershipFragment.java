/*
 * Shows a business's membership screen: themed boxes for membership level, points and three
 * shortcuts above a swipeable pager of element cards, and handles taps on those cards.
 * onCreateView checks the connection, then populateCategories styles the boxes and either starts a
 * level fetch (JsonTask mode 607) or, offline, loads stored elements and membership.
 * clearChatCache binds the items to the pager and fills the membership texts. Card taps in
 * onItemSelected open a product section or coupon screen, launch a point-shop order, or request a
 * class booking; replies are told apart by mode number in getJSON. classBooking, pendingBooking,
 * addToCalendar and calendarComment carry one booking across these callbacks, so the tap that
 * builds it must come before any reply that uses it.
 */
package com.jaltaTix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.CardPagerAdapter;
import com.data.model.AppData;
import com.data.model.BookingDetails;
import com.data.model.BookingItem;
import com.data.model.Element;
import com.data.model.Membership;
import com.data.model.ReservationRequest;
import com.selmedor.BizSelector;
import com.selmedor.BookingApi;
import com.selmedor.CartHelper;
import com.selmedor.ConnectionHelper;
import com.selmedor.EmptyViewFactory;
import com.selmedor.OrderLauncher;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.paptap.R;
import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, card, booking and JSON listener for its own views and requests, so every
 * response comes back into this one instance.
 */
public class MembershipFragment extends BizBaseFragment implements View.OnClickListener, CardPagerAdapter.PlaceListener, EmptyViewFactory.ResultCallback, BookingApi.BookingListener, JsonTask.JsonCallback {

    /**
     * Built in clearChatCache; stays null until that method has run.
     */
    HorizontalInfiniteCycleViewPager pager;
    CardPagerAdapter adapter;
    /**
     * Position of the last tapped card, set for every type in onItemSelected; onPlaceRedeemed uses
     * it to update that element and to find its page view by tag.
     */
    int selectedIndex2 = 0;
    /**
     * Cards shown by the pager, replaced by a fetched list in getJSON or a stored list in the
     * offline branch of populateCategories.
     */
    ArrayList<Element> items = new ArrayList<>();
    /**
     * clearChatCache reads points and level names from this without a null check, so it must be
     * set before that method runs.
     */
    Membership membership;
    TextView membershipName, pointsLeft, pointsBalance;
    /**
     * Rebuilt on each "class" tap; onActivityResult and onBookingRequested send it again with a
     * comment, so a class must have been tapped first.
     */
    BookingItem classBooking;
    /**
     * Booking written to the calendar by onPlaceRedeemed; it is set either from a booking response
     * or by onBookingRequested.
     */
    private BookingDetails pendingBooking;
    /**
     * Set together with calendarComment by onActivityResult (result 620) or onBookingRequested.
     */
    private boolean addToCalendar;
    private String calendarComment;
    /**
     * Parent passed to onCreateView, kept as a field.
     */
    ViewGroup container5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // attaches it.
        rootView = inflater.inflate(R.layout.frame_layout111, container, false);
        container5 = container;
        // Cast requires the inflated view's context to be an Activity.
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        bizHelper = new DatabaseHelper(activity);

        // Applies the theme with false first; populateCategories applies it again with the real
        // login state once the connected path runs.
        applyTheme(false);

        // A zero from checkInternet means no connection: nothing is populated and the host
        // activity reloads, so pager and the text fields stay null.
        if (checkInternet() != 0) {
            // readArguments runs before populateCategories, whose offline branch reads modId,
            // levelNo and parentId.
            readArguments();
            populateCategories();
        } else {
            if (getActivity() != null)
                ((BizBaseActivity) getActivity()).reloadScreen(true);
        }

        return rootView;
    }

    private void populateCategories() {
        // Re-themes using whether a session user is logged in.
        applyTheme(AppData.Session.isLoggedIn());

        membershipName = rootView.findViewById(R.id.membership_name);
        pointsLeft = rootView.findViewById(R.id.membership_points_left);
        ImageView membershipIcon = rootView.findViewById(R.id.membership_icon);
        ImageView pointsIcon = rootView.findViewById(R.id.points_icon);
        ImageView pointShopArrow = rootView.findViewById(R.id.point_shop_arrow);
        LinearLayout linearLayout = rootView.findViewById(R.id.membership);
        LinearLayout pointShopLinkWrapper = rootView.findViewById(R.id.pointShopLinkWrapper);
        LinearLayout linearLayout1 = rootView.findViewById(R.id.points);
        TextView pointsLable = rootView.findViewById(R.id.points_balance_label);
        pointsBalance = rootView.findViewById(R.id.points_balance);
        TextView pointShop = rootView.findViewById(R.id.point_shop_link);
        RelativeLayout rwds = rootView.findViewById(R.id.rewards);
        RelativeLayout puchc = rootView.findViewById(R.id.punchCards);
        RelativeLayout notif = rootView.findViewById(R.id.notifications);
        // The three shortcut boxes share the box background and text colours; Color.parseColor
        // throws IllegalArgumentException if the theme string is not a valid colour.
        rwds.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxBackgroundColor()));
        puchc.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxBackgroundColor()));
        notif.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxBackgroundColor()));
        ImageView rwdsIco = rootView.findViewById(R.id.rewards_icon);
        ImageView puchcIco = rootView.findViewById(R.id.punchCards_icon);
        ImageView notifIco = rootView.findViewById(R.id.notifications_icon);
        Utils.tintImage(rwdsIco, Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        Utils.tintImage(puchcIco, Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        Utils.tintImage(notifIco, Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));

        TextView rwdsTxt = rootView.findViewById(R.id.rewards_name);
        TextView puchcTxt = rootView.findViewById(R.id.punchCards_name);
        TextView notifTxt = rootView.findViewById(R.id.notifications_name);
        rwdsTxt.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        puchcTxt.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        notifTxt.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        linearLayout.setOnClickListener(this);
        linearLayout1.setOnClickListener(this);
        rwds.setOnClickListener(this);
        puchc.setOnClickListener(this);
        notif.setOnClickListener(this);
        linearLayout.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxBackgroundColor()));
        membershipName.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        pointsLeft.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        Utils.tintImage(membershipIcon, Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        linearLayout1.setBackgroundColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxBackgroundColor()));
        Utils.tintImage(pointsIcon, Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        Utils.tintImage(pointShopArrow, Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        pointsLable.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        pointsBalance.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        pointShop.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        // The cast requires the wrapper's background to be a GradientDrawable; it gets a 2-pixel
        // stroke in the box text colour.
        GradientDrawable drawable = (GradientDrawable) pointShopLinkWrapper.getBackground();
        drawable.setStroke(2, Color.parseColor(AppData.Session.ThemeConfig.getBoxTextColor()));
        // Utils.isOnline is checked separately from checkInternet, so online and offline paths are
        // chosen again here.
        if (Utils.isOnline(getContext())) {
            // A membership already in memory skips the network and rebuilds the pager straight
            // away.
            if (membership == null) {
                // Mode 607 tags the reply for getJSON; the URL starts with the stored "paptapUrl"
                // preference and asks for level 1 under parent 0, and the business id is also
                // passed as the second array element.
                new JsonTask(607, this, getContext()).execute(new String[]{

                        String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0", Utils.getPref("paptapUrl", getContext()), AppData.Session.bizSettings.getBizId()), AppData.Session.bizSettings.getBizId()
                });
            } else {
                clearChatCache();
            }
        } else {
            // Offline: fall back to the locally stored elements and membership
            items = AppData.Session.getElements(modId, levelNo, parentId);
            // Both stored values are used as is; clearChatCache then shows them.
            membership = AppData.getMembership(getContext());
            clearChatCache();
        }
    }

    private void clearChatCache() {
        pager = rootView.findViewById(R.id.pager);

        // Keep the parent from intercepting the pager's swipes
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false after the request means the pager still receives and handles the
                // event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // This fragment is passed as the adapter's listener, which is how card taps reach
        // onItemSelected.
        adapter = new CardPagerAdapter(getActivity(), items, this);
        pager.setAdapter(adapter);

        // The layout is chosen from the first element's type only; only "coupon" changes the
        // pager, and any other type keeps the layout defaults.
        if (items.size() > 0 && items != null) {
            switch (items.get(0).getType()) {
                case "coupon":
                    pager.setMinPageScaleOffset(1f);
                    pager.setMaxPageScale(0.98f);
                    TextView header = rootView.findViewById(R.id.header);
                    header.setText(getResources().getString(R.string.menu_label_423));
                    header.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTitleColor()));
                    header.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // Screens with density above 3.0 get a 192dp pager and others 310dp; for
                    // example a density of 3.5 gives 192dp, converted to pixels by Utils.dpToPx.
                    if (getResources().getDisplayMetrics().density > 3.0) {
                        params.height = Utils.dpToPx(192);
                    } else {
                        params.height = Utils.dpToPx(310);
                    }
                    pager.setLayoutParams(params);

                    break;
                default:
                    break;
            }
        }


        // Points are shown whether or not the user is registered.
        pointsBalance.setText(String.valueOf(membership.getPoints()));

        // Registration is looked up by business id; unregistered users see the "not a member"
        // label and no next-level text.
        if (!ConnectionHelper.isRegistered(AppData.Session.bizSettings.getBizId())) {
            membershipName.setText(getResources().getString(R.string.not_a_member));

        } else {
            // An empty level name falls back to the generic "registered member" label.
            if (membership.getLevelName().isEmpty()) {
                membershipName.setText(getResources().getString(R.string.registered_member));
            } else {
                membershipName.setText(membership.getLevelName());
            }

            // Next-level text is filled only when a next level is named; the template's
            // "#membership#" and "#points#" are replaced, for example with the level name and 120.
            // Otherwise pointsLeft keeps its layout visibility.
            if (!membership.getNextLevelName().isEmpty()) {
                String left = getResources().getString(R.string.left_for_next_membership)
                        .replace("#membership#", membership.getNextLevelName())
                        .replace("#points#", String.valueOf(membership.getPointsForNextLevel()));
                pointsLeft.setText(left);
                pointsLeft.setVisibility(View.VISIBLE);
            }
        }
        // Closes the progress shown while loading, once all views are filled.
        if (getActivity() != null)
            ((BizBaseActivity) getActivity()).dismissProgress();

    }


    @Override
    public void getJSON(int mode, String displayProducts) {
        // Result modes are 607 for the level fetch, 608 for a free class booking, 612 for a paid
        // one, and 611 for a redemption. Mode 607 rebuilds the pager whenever a membership is
        // held, and otherwise only dismisses the progress.
        if (mode == 607) {
            // A parse failure leaves membership as it was, so a first load that fails ends with
            // only the progress dismissed.
            try {
                JSONObject jObj2 = new JSONObject(displayProducts);
                // Parsed results are stored only while the fragment is attached.
                if (getActivity() != null) {
                    membership = AppData.parseMembership(jObj2.getJSONObject("membership"));
                    items = BizSelector.parseElements(jObj2.getJSONArray("rows"));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (membership != null) {
                clearChatCache();
            } else if (getActivity() != null) {
                ((BizBaseActivity) getActivity()).dismissProgress();
            }
        }
        if (mode == 608) {
            if (getActivity() != null) {
                try {
                    JSONObject jObj2 = new JSONObject(displayProducts);
                    // handleOrderResponse gets this fragment as a listener as well as the booking
                    // built on the last class tap.
                    pendingBooking = handleOrderResponse(jObj2, classBooking, this);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        if (mode == 612) {
            try {
                JSONObject jObj2 = new JSONObject(displayProducts);
                // Unlike 608, this path parses even when the fragment is detached.
                pendingBooking = handleBookingResponse(jObj2, classBooking);
            } catch (JSONException e1) {
                hideKeyboard();
                e1.printStackTrace();
            }
        }
        if (mode == 611) {
            try {
                JSONObject jObj2 = new JSONObject(displayProducts);
                // Parsed redemption replies go to onPlaceRedeemed, which does its own attachment
                // check.
                onPlaceRedeemed(jObj2);

            } catch (JSONException e1) {
                hideKeyboard();
                e1.printStackTrace();
            }
        }


    }

    public void onPlaceRedeemed(JSONObject jObj) {

        try {
            // Stops when detached, because every step below uses the activity or its resources.
            if (getActivity() == null)
                return;
            // A code of "1" means success: the tapped card's used count rises by one and places
            // left drops by one, for example used "3" and 10 left become "4" and 9.
            if (jObj.getString("code").equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();
                // getUsed is a string, so Integer.parseInt throws NumberFormatException on a
                // non-numeric value.
                int pacUsed = Integer.parseInt(items.get(selectedIndex2).getUsed()) + 1;
                int remains = items.get(selectedIndex2).getPlacesLeft() - 1;
                items.get(selectedIndex2).setUsed(String.valueOf(pacUsed));
                items.get(selectedIndex2).setPlacesLeft(remains);
                // Gives the adapter the changed list; the visible page is then edited directly
                // below.
                adapter.setItems(items);
                // Finds the page whose tag equals the selected position, so pages must be tagged
                // with their position.
                TextView remainsTxt = pager.findViewWithTag(selectedIndex2).findViewById(R.id.placeLeft);
                TextView couponInfo = pager.findViewWithTag(selectedIndex2).findViewById(R.id.more);
                remainsTxt.setText(String.format("%s %s", remains, activity.getResources().getString(R.string.menu_label_450)));
                remainsTxt.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTitleColor()));

                // The checks run in order and the later text wins: 3 left shows the "#number#"
                // message with 3, while 0 passes both checks and ends with the sold-out text and
                // the info view hidden.
                if (remains <= 5) {
                    remainsTxt.setText(activity.getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(remains)));
                }
                if (remains <= 0) {
                    couponInfo.setVisibility(View.GONE);
                    remainsTxt.setText(activity.getResources().getString(R.string.menu_label_454));
                }
                // This text is set even when the info view was just hidden.
                couponInfo.setText(activity.getResources().getString(R.string.menu_label_152));
                // A calendar event is added only if either calendar permission is granted and
                // addToCalendar was set, using the booking and comment stored by onBookingRequested
                // or onActivityResult.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    if (addToCalendar)
                        BookingApi.saveToCalendar(activity.getContentResolver(), pendingBooking, calendarComment);
                }

                ((BizBaseActivity) getActivity()).dismissProgress();
                // With false this only closes an open popup; no reload happens.
                toggleProgress(false);

            } else {
                ((BizBaseActivity) getActivity()).dismissProgress();
                // Only "no_place" and "already_exist" produce a message.
                if (jObj.getString("error").equals("no_place"))
                    Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                // Both error values are checked independently; a reply without an "error" key
                // throws JSONException and is caught below.
                if (jObj.getString("error").equals("already_exist"))
                    Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onItemSelected(Element y, int position) {
        // Stored before the type switch so a later redemption reply can find this card.
        selectedIndex2 = position;

        switch (y.getType()) {
            case "product":
                // Sets the inherited section fields from the element before opening section "9".
                modName = y.getTitle();
                parentId = String.format("%s", y.getParentId());
                // Element indexes are zero-based but the level is stored one-based, so index 0
                // becomes "1".
                levelNo = String.valueOf(y.getIndex() + 1);
                viewType = y.getViewType();
                AppData.Session.setCurrentElement(y);
                openSection("9");
                break;
            case "coupon":
                // Coupons open only online; offline shows an error toast.
                if (Utils.isOnline(getContext())) {
                    Bundle args = new Bundle();
                    args.putString("frompush", "1");
                    args.putString("md_parent", String.valueOf(y.getId()));
                    args.putString("Label", y.getTitle().trim());
                    args.putString("Layout", "coupon");
                    args.putString("ms_view_type", "Coupons_Info");
                    args.putInt("workingOnLocal", 0);
                    args.putString("modID", "26");
                    args.putString("biz_id", AppData.Session.bizSettings.getBizId());
                    args.putString("biz_num_mod", "0");
                    // Removes backslashes before quotes, so \' becomes ' and \" becomes ".
                    args.putString("biz_mod_mod_name", y.getTitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                    if (getActivity() != null)
                        ((BizBaseActivity) getActivity()).openScreenDefault(args);
                } else {
                    Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                }
                break;
            case "pointshop":
                if (getActivity() != null) {
                    // Only registered users can order from the point shop; others get the signup
                    // prompt.
                    if (ConnectionHelper.isRegistered(AppData.Session.bizSettings.getBizId())) {
                        OrderLauncher orderLauncher = new OrderLauncher();
                        ReservationRequest request = new ReservationRequest();
                        request.setTitle(y.getTitle());
                        request.setDescription(y.getDescription());
                        // Integer.parseInt needs a whole-number price string and throws
                        // NumberFormatException on one like "9.5".
                        request.setPrice(Integer.parseInt(y.getPrice()));
                        request.setId(y.getId());
                        orderLauncher.launch(getActivity(), request);
                    } else {
                        ((BizBaseActivity) getActivity()).promptSignup();
                    }
                }
                break;
            case "class":
                // A new booking is built for every class tap, replacing the previous one used by
                // later callbacks.
                classBooking = new BookingItem();
                classBooking.setId(String.valueOf(y.getId()));
                classBooking.setTitle(y.getTitle());
                classBooking.setClassId(String.valueOf(y.getClassId()));
                classBooking.setStartTime(y.getStartTime());
                classBooking.setDescription(y.getDescription());
                classBooking.setImage(y.getImage());
                classBooking.setEndTime(y.getEndTime());
                // Module item id is filled from the class id, the same value as the class id
                // field.
                classBooking.setModuleItemId(String.valueOf(y.getClassId()));
                classBooking.setPlacesLeft(y.getPlacesLeft());
                classBooking.setParentId(String.valueOf(y.getParentId()));
                classBooking.setDate(y.getDate());
                // Price is parsed as a float, so fractional prices are kept and decide paid or
                // free below.
                classBooking.setPrice(Float.parseFloat(y.getPrice()));
                classBooking.setDuration(y.getDuration());
                classBooking.setMaxPlaces(String.valueOf(y.getMaxPlaces()));
                classBooking.setUsed(Integer.parseInt(y.getUsed()));

                // Paid classes need a configured merchant before they can be booked
                if (classBooking.getPrice() > 0) {
                    if (AppData.Session.isMerchantConfigured() || getActivity() == null) {
                        BookingApi.requestBooking(classBooking, 612, this);
                    } else {
                        Utils.showDialog(getContext(), false, getActivity().getResources().getString(R.string.menu_label_330), getActivity().getResources().getString(R.string.menu_label_9), "", "askForMerchant");
                    }

                } else {
                    // Free classes use mode 608, paid ones 612, so the reply goes to
                    // handleOrderResponse or handleBookingResponse.
                    BookingApi.requestBooking(classBooking, 608, this);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each box maps to a section; points and punch cards fall back to section "31" when their
        // own module ("18" or "6") is absent.
        if (view.getId() == R.id.membership) {
            openSection("31");

        }
        if (view.getId() == R.id.points) {
            if (AppData.Session.getModule("18") == null) {
                openSection("31");
            } else
                openSection("18");
        }

        if (view.getId() == R.id.punchCards) {
            if (AppData.Session.getModule("6") == null) {
                openSection("31");
            } else
                openSection("6");
        }
        // Rewards and notifications both open module "31", differing only in the tab name passed.
        if (view.getId() == R.id.rewards) {
            openModule("31", false, "benefits");
        }
        if (view.getId() == R.id.notifications) {
            openModule("31", false, "notifications");
        }

    }


    @Override
    public void onRequestError(int mode, Object message) {
        // Mode 609 also closes the popup when attached, 610 only hides the keyboard, and other
        // modes are ignored.
        if (mode == 609) {
            if (getActivity() != null) {
                hideKeyboard();
                ((BizBaseActivity) getActivity()).hidePopup();
            }
        }
        if (mode == 610) {
            hideKeyboard();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 623 empties the booking cart and refreshes its badge. Result 620 books the stored
        // class with the returned comment and keeps the calendar choice for after the response.
        if (resultCode == 623) {
            // Clears the "tbl_cart_booking" table with an empty second argument, then refreshes
            // that table's badge.
            CartHelper.clearCart("tbl_cart_booking", "");
            if (getActivity() != null)
                ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart_booking");
        }
        if (resultCode == 620) {
            if (getActivity() != null) {
                ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart_booking");
                // The extra key is spelled "addToCalender", so it must match the key used by the
                // activity that returns the result.
                addToCalendar = data.getBooleanExtra("addToCalender", false);
                calendarComment = data.getStringExtra("comment");
                // Sends the booking built on the last class tap, together with the returned
                // comment.
                BookingApi.requestBookingWithComment(classBooking, calendarComment, this);
            }
        }
    }

    @Override
    public void onBookingRequested(BookingDetails bookingDetails, boolean addToCalendar, String comment) {
        // Offline requests show a toast and store nothing, so an earlier pending booking and
        // calendar choice stay in place.
        if (Utils.isOnline(activity)) {
            ((BizBaseActivity) getActivity()).showProgress("");
            BookingApi.requestBookingWithComment(classBooking, comment, this);
            // Stored so onPlaceRedeemed can save this booking with the comment if a calendar
            // permission is granted.
            pendingBooking = bookingDetails;
            this.addToCalendar = addToCalendar;
            this.calendarComment = comment;
        } else {
            Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    @Override
    public void toggleProgress(boolean prgress) {
        // Any open popup is closed first; true also clears the popup flag and reloads the screen.
        if (((BizBaseActivity) getActivity()).popupOpen) {
            ((BizBaseActivity) getActivity()).hidePopup();
        }
        if (prgress) {
            ((BizBaseActivity) getActivity()).popupOpen = false;
            ((BizBaseActivity) getActivity()).reloadScreen(true);

        }
    }
}
