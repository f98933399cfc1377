/*
 * Shows a themed card pager and one action button for a single highlighted element. onCreateView
 * either asks the host to reload or reads arguments and calls populateCategories, which fetches
 * the level data (tag 607) or loads cached data; both paths end in clearChatCache. clearChatCache
 * binds the pager and sets the button's text, rounded outline and tinted icon. The card list and
 * the highlighted element come from the same rows parsed with two different filter values. Card
 * taps do nothing; taps on the button go to onClick, which acts on selectedItem's type.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapters.CardPagerAdapter;
import com.data.model.AppData.Session;
import com.data.model.Element;
import com.selmedor.BizSelector;
import com.paptap.R;

import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.RoundOutlineProvider;
import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCardFragment extends BizBaseFragment implements View.OnClickListener, CardPagerAdapter.PlaceListener, JsonTask.JsonCallback {

    ViewPager pager;
    CardPagerAdapter adapter;
    /**
     * Null until loaded. populateCategories uses null to decide whether to fetch.
     */
    ArrayList<Element> items;
    ViewGroup container7;
    boolean clickPending = false;
    int position = 0;
    /**
     * The highlighted element behind the action button. It is the first entry of the second parse,
     * and onClick ignores taps while it is null.
     */
    Element selectedItem;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frame_layout114, container, false);
        rootView = v;
        container7 = container;
        activity = (Activity) v.getContext();
        this.inflater = inflater;

        bizHelper = new DatabaseHelper(activity);
        applyTheme(false);
        if (checkInternet() == 0) {
            //NO NETWORK
            BizBaseActivity b = (BizBaseActivity) getActivity();
            if (getActivity() != null)
                b.reloadScreen(true);
        } else {
            readArguments();
            populateCategories();
        }
        return v;
    }

    /**
     * Online with no items it fetches, and clearChatCache runs later from getJSON. Online with
     * items it rebuilds at once. Offline it loads both lists from the cache.
     */
    private void populateCategories() {
        applyTheme(Session.isLoggedIn());
        if (Utils.isOnline(getContext())) {
            if (items == null) {
                JsonTask task = new JsonTask(607, this, getContext());
                task.execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0",
                        Utils.getPref("paptapUrl", getContext()), Session.biz.getBizId()), Session.biz.getBizId());
            } else {
                clearChatCache();
            }
        } else {
            items = Session.loadElements(modId, levelNo, parentId, 46);
            // get(0) needs at least one cached element for filter 48; an empty list throws
            // IndexOutOfBoundsException.
            selectedItem = Session.loadElements(modId, levelNo, parentId, 48).get(0);
            clearChatCache();
        }
    }

    private void clearChatCache() {

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // Parent touch interception is blocked in every host layout type except "1".
        if (!((BizBaseActivity) getActivity()).layoutType.equals("1")) {
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
        pager.setPageMargin(0);
        adapter = new CardPagerAdapter(getActivity(), items, R.layout.main_layout_114, this);
        adapter.pageType = 114;
        pager.setAdapter(adapter);
        // With clipping off, neighbouring pages can draw outside the pager's bounds.
        pager.setClipChildren(false);

        TextView actionButtonText = (TextView) rootView.findViewById(R.id.actionButtonText);

        RelativeLayout actionButton = (RelativeLayout) rootView.findViewById(R.id.actionButton);
        ImageView actionButtonIcon = (ImageView) rootView.findViewById(R.id.actionButtonIcon);
        ImageView actionButtonBack = (ImageView) rootView.findViewById(R.id.actionButtonBack);
        actionButton.setOnClickListener(this);
        actionButtonText.setTextColor(Color.parseColor(Session.theme.getAccentColor()));
        actionButton.setBackgroundColor(Color.parseColor(Session.theme.getBackgroundColor()));
        if (selectedItem != null)
            actionButtonText.setText(selectedItem.getDescription());

        // The rounded outline, clipping and 5 dp elevation are applied only on API 21 and later;
        // older devices show a plain rectangle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionButton.setOutlineProvider(new RoundOutlineProvider(3, 0.5f, 2, 2, 2));
            actionButton.setClipToOutline(true);
            actionButton.setElevation(Utils.dpToPx(5));
        }

        if (selectedItem != null) {

            String drawableName;
            // Chooses the SVG name suffix: "product" uses "9", "service" uses "17", and any other
            // type uses its own id, so id 35 loads mod35.svg.
            switch (selectedItem.getType()) {
                case "product":
                    drawableName = "9";
                    break;
                case "service":
                    drawableName = "17";
                    break;
                default:
                    drawableName = String.valueOf(selectedItem.getId());
                    break;
            }
            imageLoader = new ImageLoader(getActivity());
            String temaneName = Session.theme.getTemplateName();
            // Loads the icon from the current template folder under the theme URL, caches it under
            // theme/<template>, and tints it with the accent colour at 100 by 100.
            imageLoader.loadSvg((String.format("%s/templates/%s/mod%s.svg", Utils.getPref("themeUrl", activity), temaneName, drawableName)), String.format("mod%s.svg", drawableName), actionButtonIcon, String.format("theme/%s", temaneName), Session.theme.getAccentColor(), 100, 100, true);
            Utils.tintImage(actionButtonBack, Color.parseColor(Session.theme.getAccentColor()));

        }

        if (getActivity() != null) {
            BizBaseActivity b = (BizBaseActivity) getActivity();
            b.dismissProgress();
        }
    }

    @Override
    public void getJSON(int type, String s) {
        if (type == 607) {
            try {
                JSONObject resp = new JSONObject(s);
                if (getActivity() != null) {
                    items = BizSelector.parseElements(resp.getJSONArray("rows"), false, 46);
                    // The response rows are parsed twice: with filter 46 for the cards and with
                    // filter 48 for the button element. The extra_data staff and meeting fields
                    // are copied onto that element, and a missing key throws and stops the copying
                    // at that point.
                    selectedItem = BizSelector.parseElements(resp.getJSONArray("rows"), false, 48).get(0);
                    JSONObject extra = resp.getJSONObject("extra_data");
                    selectedItem.setStaffName(extra.getString("be_name"));
                    selectedItem.setStaffPic(extra.getString("be_pic"));
                    selectedItem.setMeetingName(extra.getString("bmt_name"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // clearChatCache runs even after a parse failure, using whatever items and
            // selectedItem hold.
            if (getActivity() != null)
                clearChatCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClicked(Element item, int position) {

    }

    @Override
    public void onClick(View v) {
        // Acts only on the action button, and only once selectedItem has loaded. The three cases
        // are a product section, a class meeting screen, and a module or section chosen by id.
        if (v.getId() == R.id.actionButton && selectedItem != null) {

            switch (selectedItem.getType()) {
                case "product":
                    // For products, the next level is index + 1 and the element's own id becomes
                    // the parent, so element 12 at index 0 opens level "1" under parent "12".
                    modName = selectedItem.getName();
                    levelNo = String.valueOf(selectedItem.getIndex() + 1);
                    parentId = String.format("%s", selectedItem.getId());
                    viewType = selectedItem.getViewType();
                    Session.setCurrentElement(selectedItem);
                    openSection("9");
                    break;
                case "service":
                    // Opens the class meeting screen for this element's employee and meeting, and
                    // only while online.
                    if (Utils.isOnline(getContext())) {
                        Bundle args = new Bundle();
                        args.putString("Label", selectedItem.getName());
                        args.putString("Layout", "class");
                        args.putString("ms_view_type", "Class_Set_Meeting");
                        args.putString("modID", "17");
                        args.putString("biz_id", Session.biz.getBizId());
                        args.putString("biz_num_mod", "0");
                        args.putString("biz_mod_mod_name", "");
                        args.putString("emp_id", String.valueOf(selectedItem.getEmployeeId()));
                        args.putString("meet_id", String.valueOf(selectedItem.getId()));
                        args.putString("selected_dates", "");
                        args.putString("emp_name", selectedItem.getEmployeeName());
                        args.putString("meet_name", selectedItem.getMeetingName());
                        args.putString("emp_pic", selectedItem.getPicture());
                        if (getActivity() != null) {
                            BizBaseActivity b = (BizBaseActivity) getActivity();
                            b.openScreenDefault(args);
                        }
                    } else {
                        Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                    }
                    break;
                default:
                    // Ids 35 and 32 open their module with the employee id as "externalId", so
                    // employee 7 sends "7". Any other id opens the section with that id.
                    if (selectedItem.getId() == 35 || selectedItem.getId() == 32) {
                        HashMap extra_fields = new HashMap();
                        extra_fields.put("externalId", selectedItem.getEmployeeId() + "");
                        openModule(selectedItem.getId() + "", false, extra_fields);
                    } else
                        openSection(String.valueOf(selectedItem.getId()));
                    break;
            }
            clickPending = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
