/*
 * Shows a loyalty membership screen: a header with the user's membership name, points balance and
 * progress to the next level, above a cycling card pager of elements that can be products,
 * point-shop items, coupons or bookable classes. onCreateView either asks the host activity to
 * reload or reads arguments and calls populateCategories. That method themes the views and then
 * fetches the level data (tag 607), reuses an existing membership, or loads cached data; each path
 * ends in clearChatCache, which binds the pager and fills the header. Tapping a class card builds
 * selectedBooking and sends a booking request whose responses return through getJSON, ending in
 * onPlaceBooked. position, selectedBooking, pendingPlace, addToCalendar and comment carry state
 * between those callbacks.
 */
package com.jaltaTix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import com.data.model.AppData.Session;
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

public class MembershipFragment2 extends BizBaseFragment implements View.OnClickListener, CardPagerAdapter.PlaceListener, EmptyViewFactory.ResultCallback, BookingApi.BookingListener, JsonTask.JsonCallback {


    /**
     * Header text views, looked up in populateCategories and filled later by clearChatCache, so
     * populateCategories must run before clearChatCache.
     */
    TextView membershipName, membershipPointsLeft, pointsBalanceTotal, pointsBalance;
    /**
     * Cards shown by the pager. The list is replaced whole by the 607 response or by the cached
     * load, and onPlaceBooked changes the entry at position in place.
     */
    ArrayList<Element> items = new ArrayList<>();
    ViewGroup container6;
    CardPagerAdapter adapter;
    /**
     * Null until loaded. populateCategories treats null as the signal to fetch from the server,
     * and clearChatCache reads it without a null check, so it must be set before clearChatCache
     * runs.
     */
    Membership membership;
    HorizontalInfiniteCycleViewPager pager;
    /**
     * Index of the last tapped card, set in onItemClicked. onPlaceBooked updates both the list
     * entry and the pager view tagged with this index, so it must still point at the booked card
     * when the confirmation arrives.
     */
    int position = 0;
    /**
     * Booking built from the last tapped class card. It is sent with every booking request and
     * handed to the response handlers in getJSON.
     */
    BookingItem selectedBooking;
    /**
     * Booking details that onPlaceBooked saves to the calendar. They are set by onBookingRequested
     * or taken from the 608 and 612 response handlers.
     */
    private BookingDetails pendingPlace;
    private boolean addToCalendar;
    private String comment;

    /**
     * Stores the inflated view, the activity and the inflater in base-class fields that
     * populateCategories and the inherited helpers read. The theme is applied once without login
     * state here and again with it in populateCategories.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frame_layout113, container, false);
        rootView = v;
        container6 = container;
        activity = (Activity) v.getContext();
        this.inflater = inflater;

        bizHelper = new DatabaseHelper(activity);
        applyTheme(false);
        // When checkInternet reports 0, no content is built and the host activity reloads the
        // screen instead.
        if (checkInternet() == 0) {
            //NO NETWORK
            BizBaseActivity b = (BizBaseActivity) getActivity();
            if (getActivity() != null)
                b.reloadScreen(true);
        } else {
            // Arguments are read first because the cached-data path in populateCategories uses
            // modId, levelNo and parentId.
            readArguments();
            populateCategories();
        }
        return v;
    }

    /**
     * Themes every header view from Session.theme, then takes one of three paths. Online with no
     * membership, it starts the fetch and clearChatCache runs later from getJSON. Online with a
     * membership already loaded, it calls clearChatCache at once. Offline, it loads the cached
     * elements and membership and then calls clearChatCache.
     */
    private void populateCategories() {
        applyTheme(Session.isLoggedIn());
        membershipName = (TextView) rootView.findViewById(R.id.membership_name);
        membershipPointsLeft = (TextView) rootView.findViewById(R.id.membership_points_left);
        ImageView membershipIcon = (ImageView) rootView.findViewById(R.id.membership_icon);
        ImageView pointsIcon = (ImageView) rootView.findViewById(R.id.points_icon);
        RelativeLayout pointsLayout = (RelativeLayout) rootView.findViewById(R.id.points);
        TextView pointsLabel = (TextView) rootView.findViewById(R.id.points_balance_label);
        pointsBalanceTotal = (TextView) rootView.findViewById(R.id.points_balance_total);
        pointsBalance = (TextView) rootView.findViewById(R.id.points_balance);
        TextView pointShopLink = (TextView) rootView.findViewById(R.id.point_shop_link);

        // Strips every colon from the label text, so a resource like "Points:" shows as "Points".
        pointsLabel.setText(getResources().getString(R.string.points_ballance).replace(":", ""));

        RelativeLayout rewardsLayout = (RelativeLayout) rootView.findViewById(R.id.rewards);
        rewardsLayout.setBackgroundColor(Color.parseColor(Session.theme.getBackgroundColor()));
        Utils.tintImage((ImageView) rootView.findViewById(R.id.rewards_icon), Color.parseColor(Session.theme.getAccentColor()));
        ((TextView) rootView.findViewById(R.id.rewards_name)).setTextColor(Color.parseColor(Session.theme.getAccentColor()));
        // Both the points and rewards areas send taps to onClick, which tells them apart by view
        // id.
        pointsLayout.setOnClickListener(this);
        rewardsLayout.setOnClickListener(this);

        membershipName.setTextColor(Color.parseColor(Session.theme.getTextColor()));
        membershipPointsLeft.setTextColor(Color.parseColor(Session.theme.getTextColor()));
        Utils.tintImage(membershipIcon, Color.parseColor(Session.theme.getBackgroundColor()));
        pointsLayout.setBackgroundColor(Color.parseColor(Session.theme.getBackgroundColor()));
        Utils.tintImage(pointsIcon, Color.parseColor(Session.theme.getAccentColor()));
        pointsLabel.setTextColor(Color.parseColor(Session.theme.getTextColor()));
        pointsBalanceTotal.setTextColor(Utils.toColor(Session.theme.getTextColor()));
        pointsBalance.setTextColor(Color.parseColor(Session.theme.getTextColor()));
        pointShopLink.setTextColor(Color.parseColor(Session.theme.getAccentColor()));

        // Utils.isOnline decides between network and cache, separately from the checkInternet test
        // in onCreateView.
        if (Utils.isOnline(getContext())) {
            if (membership == null) {
                // Tag 607 sends the response to the first branch of getJSON. The query asks for
                // level 1 of module 0 with parent 0 for the current business, and the business id
                // is also passed as a second task argument.
                JsonTask task = new JsonTask(607, this, getContext());
                task.execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0",
                        Utils.getPref("paptapUrl", getContext()), Session.biz.getBizId()), Session.biz.getBizId());
            } else {
                clearChatCache();
            }
        } else {
            // Offline path: the cached elements for the current modId, levelNo and parentId, plus
            // the stored membership, feed clearChatCache directly.
            items = Session.getElements(modId, levelNo, parentId);
            membership = AppData.getMembership(getContext());
            clearChatCache();
        }
    }

    /**
     * Builds the pager and header from items and membership. It is reached after the fetch, from
     * the reuse path or from the offline path, and it dismisses the host's progress indicator at
     * the end.
     */
    private void clearChatCache() {
        pager = (HorizontalInfiniteCycleViewPager) rootView.findViewById(R.id.pager);
        // Asks the parent not to intercept touches so an enclosing scrolling view does not take
        // the pager's horizontal swipes. Returning false lets the pager handle the event normally.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        // The adapter gets this fragment as its PlaceListener, so card taps come back to
        // onItemClicked.
        adapter = new CardPagerAdapter(getActivity(), items, this);
        pager.setAdapter(adapter);
        if (items.size() > 0 && items != null) {
            // Only the first element's type chooses the layout, and only "coupon" changes it:
            // pages are scaled differently, the header title is shown and the pager height is
            // fixed at 192 dp. Other types keep the layout defaults.
            switch (items.get(0).getType()) {
                case "coupon":
                    pager.setMinPageScaleOffset(1f);
                    pager.setMaxPageScale(.98f);
                    TextView header = (TextView) rootView.findViewById(R.id.header);
                    header.setText(getResources().getString(R.string.menu_label_423));
                    header.setTextColor(Color.parseColor(Session.theme.getTextColor()));
                    header.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.height = Utils.dpToPx(192);
                    pager.setLayoutParams(params);
                    break;

            }
        }
        // The balance shows the raw number. The total goes in parentheses with the menu_label_243
        // text after it, so a total of 1200 shows as "(1200 " followed by that label and ")".
        pointsBalance.setText(String.valueOf(membership.getPointsBalance()));
        pointsBalanceTotal.setText(String.format("(%s %s)", membership.getPointsTotal(), getResources().getString(R.string.menu_label_243)));
        // Users who are not registered with this business see only the not-a-member text.
        // Registered users see the membership name, or the registered_member text when the name is
        // empty.
        if (!ConnectionHelper.isRegistered(Session.biz.getBizId())) {
            membershipName.setText(getResources().getString(R.string.not_a_member));
        } else {
            if (membership.getMembershipName().isEmpty()) {
                membershipName.setText(getResources().getString(R.string.registered_member));
            } else
                membershipName.setText(membership.getMembershipName());
            // The next-level line fills the #membership# and #points# placeholders. For example,
            // next level "Gold" with 150 points left puts "Gold" and "150" into the template. With
            // no next level, the line's visibility is left unchanged.
            if (!membership.getNextMembershipName().isEmpty()) {
                String message = getResources().getString(R.string.left_for_next_membership)
                        .replace("#membership#", membership.getNextMembershipName())
                        .replace("#points#", String.valueOf(membership.getPointsLeft()));
                membershipPointsLeft.setText(message);
                membershipPointsLeft.setVisibility(View.VISIBLE);
            }

        }
        if (getActivity() != null) {
            BizBaseActivity b = (BizBaseActivity) getActivity();
            b.dismissProgress();
        }
    }

    /**
     * Sends each tagged response to its handler. The tags are tested in separate if blocks, so one
     * response runs only the branch whose tag matches.
     */
    @Override
    public void getJSON(int type, String s) {
        if (type == 607) {

            try {
                JSONObject resp = new JSONObject(s);
                // Response is parsed only while attached. Without a membership, only the progress
                // is dismissed.
                if (getActivity() != null) {
                    membership = AppData.parseMembership(resp.getJSONObject("membership"));
                    items = BizSelector.parseElements(resp.getJSONArray("rows"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A membership here means the fetch gave the pager its data. Otherwise only the
            // progress is cleared and the screen stays unbuilt.
            if (membership != null) {
                clearChatCache();
            } else if (getActivity() != null) {
                ((BizBaseActivity) getActivity()).dismissProgress();
            }
        }
        // Tag 608 is the response to a free class booking request. It is handled only while
        // attached, and whatever handleOrderResponse returns becomes pendingPlace for a later
        // calendar save.
        if (type == 608) {
            if (getActivity() != null) {
                try {
                    pendingPlace = handleOrderResponse(new JSONObject(s), selectedBooking, this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Tag 612 is the response to a paid class booking request. A parse failure hides the
        // keyboard and leaves pendingPlace unchanged.
        if (type == 612) {
            try {
                pendingPlace = handleBookingResponse(new JSONObject(s), selectedBooking);
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }
        // Tag 611 carries the place-booking result handled by onPlaceBooked.
        if (type == 611) {
            try {
                onPlaceBooked(new JSONObject(s));
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }

    }

    /**
     * A "code" of "1" means success. On success the card's counters change in memory and on
     * screen: booked "3" with 6 places left becomes booked "4" with 5 left, so the low-places text
     * (menu_label_451 with #number# set to 5) replaces the plain count. Any other code dismisses
     * progress and shows a toast only for the known error values.
     */
    public void onPlaceBooked(JSONObject resp) {
        try {
            if (getActivity() == null)
                return;
            String result = resp.getString("code");
            if (result.equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();
                int booked = Integer.parseInt(items.get(position).getBooked()) + 1;
                int placesLeft = items.get(position).getPlacesLeft() - 1;
                items.get(position).setBooked(String.valueOf(booked));
                items.get(position).setPlacesLeft(placesLeft);
                adapter.setItems(items);
                // Looks up the card view for the booked element by its position tag inside the
                // pager.
                TextView places = (TextView) pager.findViewWithTag(position).findViewById(R.id.placeLeft);
                TextView bookPlace = (TextView) pager.findViewWithTag(position).findViewById(R.id.more);
                places.setText(String.format("%s %s", placesLeft, activity.getResources().getString(R.string.menu_label_450)));
                places.setTextColor(Color.parseColor(Session.theme.getTextColor()));
                // Text rules by places left: more than 5 shows the count, 1 to 5 shows the
                // low-places text, and 0 or fewer shows the full text and hides the book button.
                if (placesLeft <= 5)
                    places.setText(activity.getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(placesLeft)));
                if (placesLeft <= 0) {
                    bookPlace.setVisibility(View.GONE);
                    places.setText(activity.getResources().getString(R.string.menu_label_454));
                }
                bookPlace.setText(activity.getResources().getString(R.string.menu_label_152));
                // The booking is saved to the calendar only when the user opted in and either
                // calendar permission is granted. It uses pendingPlace and comment set earlier by
                // onBookingRequested, onActivityResult or the response handlers.
                if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                        && addToCalendar) {
                    BookingApi.saveToCalendar(activity.getContentResolver(), pendingPlace, comment);
                }
                BizBaseActivity b = (BizBaseActivity) getActivity();
                b.dismissProgress();
                // Passing false closes any open popup without reloading the screen.
                handleReturn(false);
            } else {
                ((BizBaseActivity) getActivity()).dismissProgress();
                // Only "no_place" and "already_exist" show a toast. Other error values show
                // nothing, and a missing "error" key throws and is caught below.
                if (resp.getString("error").equals("no_place")) {
                    Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                }
                if (resp.getString("error").equals("already_exist")) {
                    Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records the tapped index first so a later booking confirmation updates this card. Then it
     * acts by element type.
     */
    @Override
    public void onItemClicked(Element item, int position) {
        this.position = position;
        switch (item.getType()) {
            case "product":
            case "pointshop":
                switch (item.getType()) {
                    case "product":
                        modName = item.getName();
                        parentId = String.format("%s", item.getParentId());
                        // The next level is one past the element's index, so index 0 opens level
                        // "1".
                        levelNo = String.valueOf(item.getIndex() + 1);
                        viewType = item.getViewType();
                        Session.setCurrentElement(item);
                        openSection("9");
                        break;
                    // Users who are not registered are asked to sign up. Registered users get a
                    // reservation launched whose quantity is the element's price text read as an
                    // integer, so the text must be a whole number like "50" or parseInt throws.
                    case "pointshop":
                        if (getActivity() != null) {
                            if (!ConnectionHelper.isRegistered(Session.biz.getBizId())) {
                                BizBaseActivity b = (BizBaseActivity) getActivity();
                                b.promptSignup();

                            } else {
                                OrderLauncher launcher = new OrderLauncher();
                                ReservationRequest request = new ReservationRequest();
                                request.setName(item.getName());
                                request.setDescription(item.getDescription());
                                request.setQuantity(Integer.parseInt(item.getPriceText()));
                                request.setId(item.getId());
                                launcher.launch(getActivity(), request);
                            }
                        }
                        break;
                }
                break;
            // Opens the coupon info screen for this element, and only while online. The module
            // name has escaped quotes restored, so Joe\'s becomes Joe's.
            case "coupon":
                if (Utils.isOnline(getContext())) {
                    Bundle args = new Bundle();
                    args.putString("frompush", "1");
                    args.putString("md_parent", String.valueOf(item.getId()));
                    args.putString("Label", item.getName().trim());
                    args.putString("Layout", "coupon");
                    args.putString("ms_view_type", "Coupons_Info");
                    args.putInt("workingOnLocal", 0);
                    args.putString("modID", "26");
                    args.putString("biz_id", Session.biz.getBizId());
                    args.putString("biz_num_mod", "0");
                    args.putString("biz_mod_mod_name", item.getName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                    if (getActivity() != null) {
                        BizBaseActivity b = (BizBaseActivity) getActivity();
                        b.openScreenDefault(args);
                    }
                } else {
                    Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                }
                break;
            // Copies the class card into a new BookingItem. The element's code fills both the item
            // count and the code, the price text is read as a float, and the booked text is read
            // as an int, so both must be numeric.
            case "class":
                selectedBooking = new BookingItem();
                selectedBooking.setId(String.valueOf(item.getId()));
                selectedBooking.setName(item.getName());
                selectedBooking.setItemCount(String.valueOf(item.getCode()));
                selectedBooking.setImageUrl(item.getImageUrl());
                selectedBooking.setDescription(item.getDescription());
                selectedBooking.setPicture(item.getPicture());
                selectedBooking.setMeetingName(item.getMeetingName());
                selectedBooking.setCode(String.valueOf(item.getCode()));
                selectedBooking.setPlacesLeft(item.getPlacesLeft());
                selectedBooking.setParentId(String.valueOf(item.getParentId()));
                selectedBooking.setDetails(item.getDetails());
                selectedBooking.setPrice(Float.parseFloat(item.getPriceText()));
                selectedBooking.setEmployeeName(item.getEmployeeName());
                selectedBooking.setCategory(String.valueOf(item.getCategory()));
                selectedBooking.setBookedCount(Integer.parseInt(item.getBooked()));
                // Paid classes need a merchant. When the session has none and the fragment is
                // attached, a dialog is shown and nothing is sent. Paid requests use tag 612 and
                // free ones use 608, which picks the branch in getJSON.
                if (selectedBooking.getPrice() > 0) {
                    if (!Session.hasMerchant()) {
                        if (getActivity() != null) {
                            Utils.showDialog(getContext(), false, getActivity().getResources().getString(R.string.menu_label_330), getActivity().getResources().getString(R.string.menu_label_9), "", "askForMerchant");
                            return;
                        }
                    }
                    BookingApi.requestBooking(selectedBooking, 612, this);
                } else {
                    BookingApi.requestBooking(selectedBooking, 608, this);
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Opens section "18" when the session has module "18", and otherwise section "31".
        if (v.getId() == R.id.points) {
            if (Session.getModule("18") == null)
                openSection("31");
            else
                openSection("18");
        }
        if (v.getId() == R.id.rewards)
            openModule("31", false, "benefits");
    }

    /**
     * Only failures tagged 609 and 610 are handled, by hiding the keyboard while attached. All
     * other failures are ignored.
     */
    @Override
    public void onRequestFailed(int requestCode, Object tag) {
        if (requestCode == 609) {
            if (getActivity() != null) {
                hideKeyboard();
            }
        }
        if (requestCode == 610) {
            if (getActivity() != null) {
                hideKeyboard();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 623 empties the booking cart table and refreshes its badge.
        if (resultCode == 623) {
            CartHelper.clearCart("tbl_cart_booking", "");
            if (getActivity() != null) {
                BizBaseActivity b = (BizBaseActivity) getActivity();
                b.updateCartBadge("tbl_cart_booking");
            }
        }
        // Result code 620 reads the calendar opt-in (extra key "addToCalender", spelled as stored)
        // and the comment, then sends the booking again with that comment. The data intent must be
        // present.
        if (resultCode == 620) {
            if (getActivity() != null) {
                BizBaseActivity b = (BizBaseActivity) getActivity();
                b.updateCartBadge("tbl_cart_booking");
                addToCalendar = data.getBooleanExtra("addToCalender", false);
                comment = data.getStringExtra("comment");
                BookingApi.requestBookingWithComment(selectedBooking, comment, this);
            }
        }
    }

    /**
     * Only while online: shows progress, sends the booking with the comment, and stores the
     * details, opt-in and comment that onPlaceBooked uses. Offline it shows a toast and leaves the
     * stored state as it was.
     */
    @Override
    public void onBookingRequested(BookingDetails bookingDetails, boolean addToCalendar, String comment) {
        if (Utils.isOnline(activity)) {
            BizBaseActivity b = (BizBaseActivity) getActivity();
            b.showProgress("");
            BookingApi.requestBookingWithComment(selectedBooking, comment, this);
            pendingPlace = bookingDetails;
            this.addToCalendar = addToCalendar;
            this.comment = comment;
        } else {
            Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }

    }

    /**
     * Hides the host popup if one is open. With restart set, it also clears the popup flag and
     * reloads the screen.
     */
    @Override
    public void handleReturn(boolean restart) {

        BizBaseActivity b = (BizBaseActivity) getActivity();
        if (b.popupOpen)
            b.hidePopup();
        if (restart) {
            b.popupOpen = false;
            b.reloadScreen(true);
        }
    }
}
