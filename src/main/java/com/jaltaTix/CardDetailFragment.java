/*
 * Shows one card's title, duration and description, then lists its bookable dates and books a
 * chosen date. populateCategories fills the header and asks BookingApi for the dates, and getJSON
 * sends each reply on by request type: 625 builds the date rows, 612 and 608 set pendingOrder, and
 * 611 reaches handleBookingResult. A click on a date row's button stores that row's item and views
 * in fields. handleBookingResult later uses those fields to update the same row, so a row must be
 * clicked before a booking result arrives. Activity results and BookingListener callbacks send the
 * request again with a comment and a calendar flag.
 */
package com.jaltaTix;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmedor.BookingApi;
import com.selmedor.CartHelper;
import com.selmedor.EmptyViewFactory;
import com.data.model.AppData;
import com.data.model.BookingDetails;
import com.data.model.BookingItem;
import com.data.model.CardData;
import com.paptap.R;
import com.squareup.picasso.Picasso;

import devTools.DatabaseHelper;
import devTools.JsonLoader;
import devTools.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardDetailFragment extends BizBaseFragment implements EmptyViewFactory.ResultCallback, BookingApi.BookingListener, JsonLoader.JsonCallback {
    /**
     * Starts true so the first layout pass can tell it has not yet run. That pass always sets it
     * to false, and from then on it tracks whether the description shows all of its lines.
     */
    boolean expanded = true;
    CardData cardData;
    /**
     * selectedItem, countText, warningText, bookButton and bookedCount describe the most recently
     * clicked date row. They are written by onBookClick and read when the asynchronous booking
     * result arrives.
     */
    private BookingItem selectedItem;
    private int bookedCount;
    private TextView countText;
    private TextView warningText;
    private View.OnClickListener itemClickListener;
    /**
     * Stays null until a 612 or 608 response or onBookingRequested supplies an order.
     * handleBookingResult passes it to saveToCalendar.
     */
    private BookingDetails pendingOrder = null;
    private TextView bookButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_class_full, container, false);
        this.inflater = inflater;
        // The activity is taken from the inflated view's context, which is the context the
        // inflater was created with.
        activity = (Activity) rootView.getContext();
        bizHelper = new DatabaseHelper(getContext());
        applyTheme(false);
        showBackNav();
        collapseHeaderDefault();
        // Requires arguments that hold a Serializable CardData under "card_data". Everything below
        // reads cardData, so this must run before populateCategories.
        cardData = (CardData) getArguments().getSerializable("card_data");
        // One listener is shared by every date row; which row was clicked is read from the
        // button's tag, not from the listener.
        itemClickListener = view -> onBookClick(view);
        populateCategories();
        return rootView;
    }

    /**
     * The tag list is built in showDates in a fixed order: booking item, places TextView, warning
     * TextView. The indexes here must match that order. The values are copied into fields because
     * the result comes back later through getJSON.
     */
    private void onBookClick(View view) {
        @SuppressWarnings("unchecked")
        ArrayList<Object> arr = (ArrayList<Object>) view.getTag();
        selectedItem = (BookingItem) arr.get(0);
        countText = (TextView) arr.get(1);
        warningText = (TextView) arr.get(2);
        bookButton = (TextView) view;
        // A local copy of the booked count lets handleBookingResult increment it without reloading
        // the dates.
        bookedCount = selectedItem.getBookedCount();
        if (Utils.isOnline(activity)) {
            // A card with a price above zero needs a merchant session. Non-merchants only see a
            // dialog tagged "askForMerchant" and no request is sent. A free card is requested
            // straight away with code 608.
            if (cardData.getPrice() > 0) {
                if (!AppData.Session.isMerchant()) {
                    Utils.showDialog(getContext(), false,
                            getActivity().getResources().getString(R.string.menu_label_330),
                            getActivity().getResources().getString(R.string.menu_label_9), "", "askForMerchant");
                } else {
                    BookingApi.requestBooking(selectedItem, 612, this);
                }
            } else {
                BookingApi.requestBooking(selectedItem, 608, this);
            }
        } else {
            Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    public void populateCategories() {
        // Each regex matches a literal backslash followed by a quote, so escaped quotes become
        // plain ones: "Rock \'n\' Roll" becomes "Rock 'n' Roll".
        setHeaderText(String.format("%s", cardData.getTitle().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        TextView header = (TextView) rootView.findViewById(R.id.cardHeader);
        TextView durationLabel = (TextView) rootView.findViewById(R.id.durationLabel);
        TextView durationText = (TextView) rootView.findViewById(R.id.durationText);
        TextView descriptionLabel = (TextView) rootView.findViewById(R.id.descriptionLabel);
        TextView descriptionText = (TextView) rootView.findViewById(R.id.descriptionText);
        TextView btnSeeMore = (TextView) rootView.findViewById(R.id.btnSeeMore);
        TextView datesHeader = (TextView) rootView.findViewById(R.id.datesHeader);
        LinearLayout mainTransparent = (LinearLayout) rootView.findViewById(R.id.main_transparent);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.main_scroll);
        header.setText(cardData.getTitle().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        header.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));
        durationLabel.setText(getResources().getString(R.string.menu_label_444));
        durationLabel.setTextColor(Utils.toColor(AppData.Session.theme.getTextColor()));
        // The duration must hold at least three colon-separated parts, or the index [2] throws. A
        // part is left out only when it is exactly "0": "2:0:30" gives "2 " plus label 381, then
        // "30 " plus label 447. A value of "00" would still be printed.
        String dur = String.format("%s%s%s",
                (cardData.getDuration().split(":")[0].equals("0")) ? "" : String.format("%s %s ", cardData.getDuration().split(":")[0], getResources().getString(R.string.menu_label_381)),
                (cardData.getDuration().split(":")[1].equals("0")) ? "" : String.format("%s %s ", cardData.getDuration().split(":")[1], getResources().getString(R.string.menu_label_446)),
                (cardData.getDuration().split(":")[2].equals("0")) ? "" : String.format("%s %s", cardData.getDuration().split(":")[2], getResources().getString(R.string.menu_label_447)));
        durationText.setText(dur);
        durationText.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));
        descriptionLabel.setText(getResources().getString(R.string.menu_label_120));
        descriptionLabel.setTextColor(Utils.toColor(AppData.Session.theme.getTextColor()));
        descriptionText.setText(cardData.getDescription().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        descriptionText.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));
        btnSeeMore.setText(getResources().getString(R.string.menu_label_325));
        btnSeeMore.setTextColor(Color.parseColor(AppData.Session.theme.getAccentColor()));
        // Runs once after the first layout, when the line count is known. If the text has more
        // than 4 lines, the see-more button is shown and a zero-duration animator clamps maxLines
        // to 4. The listener then removes itself, so later layouts do not collapse the text again.
        descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (expanded) {
                            expanded = false;
                            if (descriptionText.getLineCount() > 4) {
                                btnSeeMore.setVisibility(View.VISIBLE);
                                ObjectAnimator an = ObjectAnimator.ofInt(descriptionText, "maxLines", 4);
                                an.setDuration(0).start();
                            }
                        }
                        descriptionText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        // Toggles the description between 999 and 4 max lines with a 100 ms animation and swaps
        // the button label. expanded always reflects the state just applied.
        btnSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!expanded) {
                    expanded = true;
                    ObjectAnimator an = ObjectAnimator.ofInt(descriptionText, "maxLines", 999);
                    an.setDuration(100).start();
                    btnSeeMore.setText(getResources().getString(R.string.menu_label_380));
                } else {
                    expanded = false;
                    ObjectAnimator an = ObjectAnimator.ofInt(descriptionText, "maxLines", 4);
                    an.setDuration(100).start();
                    btnSeeMore.setText(getResources().getString(R.string.menu_label_325));
                }
            }
        });
        datesHeader.setText(getResources().getString(R.string.menu_label_448));
        datesHeader.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));
        // The progress shown here is dismissed at the end of showDates, which is reached through
        // getJSON's 625 branch. When offline, any progress is dismissed and only a toast is shown.
        if (Utils.isOnline(getContext())) {
            ((BizBaseActivity) getActivity()).showProgress(getResources().getString(R.string.menu_label_234));
            BookingApi.loadDates(cardData.getId(), this);
        } else {
            ((BizBaseActivity) getActivity()).dismissProgress();
            Utils.showToast(getActivity(),
                    (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Inflates one class_date_selector row per parsed item into datesWrapper. An empty list adds
     * no rows, but the progress is still dismissed.
     */
    private void showDates(JSONArray response) {
        ArrayList<BookingItem> arr = BookingApi.parseDates(response, cardData);
        LinearLayout datesWrapper = (LinearLayout) rootView.findViewById(R.id.datesWrapper);
        BookingItem tmpItem;
        int count = arr.size();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                tmpItem = arr.get(i);
                // Inflated with attachToRoot false so the layout params come from datesWrapper;
                // the row is added explicitly with addView at the end of the loop.
                View dateIteration = inflater.inflate(R.layout.class_date_selector, datesWrapper, false);
                TextView txtDateFrom = (TextView) dateIteration.findViewById(R.id.txtDateFrom);
                TextView txtPlacesName = (TextView) dateIteration.findViewById(R.id.txtPlacesName);
                TextView txtWith = (TextView) dateIteration.findViewById(R.id.txtWith);
                TextView txtWithContent = (TextView) dateIteration.findViewById(R.id.txtWithContent);
                TextView txtName = (TextView) dateIteration.findViewById(R.id.txtName);
                TextView txtAddress = (TextView) dateIteration.findViewById(R.id.txtAddress);
                TextView txtAddressContent = (TextView) dateIteration.findViewById(R.id.txtAddressContent);
                ImageView employeePic = (ImageView) dateIteration.findViewById(R.id.employeePic);
                TextView btnChoose = (TextView) dateIteration.findViewById(R.id.btn_choose);
                TextView lastLeft = (TextView) dateIteration.findViewById(R.id.LastLeft);
                TextView txtDateLabel = (TextView) dateIteration.findViewById(R.id.txtDateLabel);
                LinearLayout employeBorder = (LinearLayout) dateIteration.findViewById(R.id.employeBorder);
                CardView cardView = (CardView) dateIteration.findViewById(R.id.card_view);
                txtDateLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_210)));
                txtDateLabel.setTextColor(Utils.toColor(AppData.Session.theme.getTextColor()));
                txtWith.setText(String.format("%s:", getResources().getString(R.string.menu_label_209)));
                txtWith.setTextColor(Utils.toColor(AppData.Session.theme.getTextColor()));
                txtWithContent.setText(tmpItem.getWithName());
                txtWithContent.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));
                txtName.setText(String.format("%s:", getResources().getString(R.string.menu_label_449)));
                txtName.setTextColor(Utils.toColor(AppData.Session.theme.getTextColor()));

                // Start, from and to times arrive as strings and are parsed with Long.valueOf, so
                // a non-numeric value throws NumberFormatException.
                String date = Utils.formatDate(Long.valueOf(tmpItem.getStartTime()));
                String from = Utils.formatTime(Long.valueOf(tmpItem.getFromTime()));
                String to = Utils.formatTime(Long.valueOf(tmpItem.getToTime()));
                txtDateFrom.setText(String.format("%s, %s-%s", date, from, to));
                txtDateFrom.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));
                cardView.setBackgroundColor(Color.parseColor(AppData.Session.theme.getCardColor()));
                txtPlacesName.setText(String.format("%s %s", tmpItem.getPlaces(), getResources().getString(R.string.menu_label_450)));
                txtPlacesName.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));

                // Remaining places are capacity minus booked. Capacity 20 with 17 booked gives 3,
                // so the warning shows with "#number#" replaced by 3. At 0 or below, the next
                // block runs after this one and overrides it: the warning and the choose button
                // are hidden and the places text is replaced.
                int num = cardData.getCapacity() - tmpItem.getBookedCount();
                if (num <= 5) {
                    lastLeft.setVisibility(View.VISIBLE);
                    lastLeft.setText(getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(num)));
                }
                if (num <= 0) {
                    lastLeft.setVisibility(View.GONE);
                    btnChoose.setVisibility(View.GONE);
                    txtPlacesName.setText(getResources().getString(R.string.menu_label_454));
                }
                // Uses an 18 dp square photo when a URL is given and the avatar drawable
                // otherwise. Any exception from loading is only logged, so one bad photo does not
                // stop the loop.
                try {
                    if (!tmpItem.getPhotoUrl().isEmpty()) {
                        int dim = Utils.dpToPx(18);
                        Picasso.with(activity).load(tmpItem.getPhotoUrl()).resize(dim, dim).into(employeePic);
                    } else {
                        employeePic.setImageResource(R.drawable.avatar);
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) Log.e("error", e.getMessage());
                }
                // SRC_IN tints the border background's shape with the theme text colour.
                employeBorder.getBackground().setColorFilter(Utils.toColor(AppData.Session.theme.getTextColor()), PorterDuff.Mode.SRC_IN);
                btnChoose.setText(getResources().getString(R.string.menu_label_152));
                btnChoose.setTextColor(Color.parseColor(AppData.Session.theme.getAccentColor()));
                // The order here is the contract that onBookClick relies on when it reads indexes
                // 0, 1 and 2.
                ArrayList<Object> arr2 = new ArrayList<>();
                arr2.add(tmpItem);
                arr2.add(txtPlacesName);
                arr2.add(lastLeft);
                btnChoose.setTag(arr2);
                btnChoose.setOnClickListener(itemClickListener);
                datesWrapper.addView(dateIteration);
            }
        }
        ((BizBaseActivity) getActivity()).dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Reverses the back navigation and collapsed header set up in onCreateView.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        showListNav();
        expandHeaderDefault();
    }

    /**
     * The checks are separate ifs keyed on the request type, and each type parses its own JSON
     * shape. 625 expects an array; the others expect an object.
     */
    @Override
    public void getJSON(int requestType, String json) {
        if (requestType == 625) {
            JSONArray array = null;
            try {
                array = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showDates(array);
        }

        // 612 and 608 are the codes onBookClick passes to requestBooking. Both store the returned
        // order in pendingOrder for later calendar saving, and on a parse error only the keyboard
        // is hidden.
        if (requestType == 612) {
            try {
                pendingOrder = handleBookingResponse(new JSONObject(json), selectedItem);
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }

        if (requestType == 608) {
            try {
                pendingOrder = handleOrderResponse(new JSONObject(json), selectedItem, this);
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }

        // Type 611 carries the final booking outcome. On a parse error the progress is dismissed
        // here, because handleBookingResult is never reached.
        if (requestType == 611) {
            try {
                handleBookingResult(new JSONObject(json));
            } catch (JSONException e) {
                ((BizBaseActivity) getActivity()).dismissProgress();
                hideKeyboard();
                e.printStackTrace();
            }
        }
    }

    /**
     * Only request type 610 hides the soft keyboard, using the root view's window token; other
     * types are ignored.
     */
    @Override
    public void onHideKeyboard(int requestType, Object data) {
        if (requestType == 610) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(getActivity().INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Set by onActivityResult (result 620) or onBookingRequested, and read after a successful
     * booking.
     */
    private boolean addToCalendar;
    private String comment;

    /**
     * A "code" of "1" means success. The row is then updated from the local count: capacity 10
     * with bookedCount 4 becomes 5, leaving 5, so the warning shows 5. Only a remaining count of
     * exactly 0 hides the button. On failure, only the "no_place" and "already_exist" errors show
     * a toast. A missing key throws JSONException, which is caught below and dismisses the
     * progress.
     */
    public void handleBookingResult(JSONObject response) {
        try {
            if (response.getString("code").equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_225),
                        Toast.LENGTH_LONG).show();
                ++bookedCount;
                int num = cardData.getCapacity() - bookedCount;
                countText.setText(String.format("%s %s", num, getResources().getString(R.string.menu_label_450)));
                if (num <= 5) {
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(num)));
                }
                if (num == 0) {
                    warningText.setVisibility(View.GONE);
                    bookButton.setVisibility(View.GONE);
                    countText.setText(getResources().getString(R.string.menu_label_454));
                }
                // clearChatCache runs on a new thread so adding the event does not block the UI.
                new Thread(() -> clearChatCache()).start();
                // The calendar save needs only one of the two calendar permissions to be granted;
                // no permission is requested here.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    BookingApi.saveToCalendar(activity.getContentResolver(), pendingOrder, comment);
                }
                ((BizBaseActivity) getActivity()).dismissProgress();
            } else {
                ((BizBaseActivity) getActivity()).dismissProgress();
                if (response.getString("error").equals("no_place")) {
                    Utils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_221), "error", false);
                }
                if (response.getString("error").equals("already_exist")) {
                    Utils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_453), "error", false);
                }
            }
        } catch (JSONException e) {
            ((BizBaseActivity) getActivity()).dismissProgress();
            e.printStackTrace();
        }
    }

    /**
     * Adds the booked item as an event only when the user asked for it through the addToCalendar
     * flag.
     */
    private void clearChatCache() {
        if (addToCalendar) BookingApi.addEvent(selectedItem);
    }

    /**
     * Branches on resultCode, not requestCode. 623 empties the "tbl_cart_booking" cart and
     * refreshes its badge. 620 stores the returned order and options and sends the booking again
     * with the comment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 623) {
            CartHelper.clearCart("tbl_cart_booking", "");
            ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart_booking");
        }

        if (resultCode == 620) {
            ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart_booking");
            String orderId = data.getStringExtra("order_id");
            selectedItem.setOrderId(orderId);
            // An empty order id marks the item "none", and any other id marks it "order".
            selectedItem.setStatus(orderId.equals("") ? "none" : "order");
            // The extra key is spelled "addToCalender"; the sender must use the same spelling or
            // the flag reads false.
            addToCalendar = data.getBooleanExtra("addToCalender", false);
            comment = data.getStringExtra("comment");
            // A missing comment becomes "" so saveToCalendar and requestBookingWithComment always
            // receive a non-null string.
            if (comment == null) comment = "";
            BookingApi.requestBookingWithComment(selectedItem, comment, this);
        }
    }

    /**
     * When online, closes any open popup, shows progress and sends the booking with the note. It
     * then resets the item's order state and keeps details, flag and note for handleBookingResult.
     * When offline, nothing is sent and only a toast is shown.
     */
    @Override
    public void onBookingRequested(BookingDetails details, boolean addToClndr, String note) {
        if (Utils.isOnline(activity)) {
            if (((BizBaseActivity) getActivity()).popupOpen) {
                ((BizBaseActivity) getActivity()).hidePopup();
            }
            ((BizBaseActivity) getActivity()).showProgress("");
            BookingApi.requestBookingWithComment(selectedItem, note, this);
            selectedItem.setOrderId("");
            selectedItem.setStatus("none");
            pendingOrder = details;
            addToCalendar = addToClndr;
            comment = note;
        } else {
            Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Always closes an open popup. Only a manual session change opens the credentials screen, and
     * the flag is cleared so later checks see no popup.
     */
    @Override
    public void onSessionChange(boolean manual) {
        if (((BizBaseActivity) getActivity()).popupOpen) {
            ((BizBaseActivity) getActivity()).hidePopup();
        }
        if (manual) {
            ((BizBaseActivity) getActivity()).startCredentials(true);
            ((BizBaseActivity) getActivity()).popupOpen = false;
        }
    }
}
