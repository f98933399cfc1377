/*
 * Shows a horizontal pager of element cards with a themed action button below it. onCreateView
 * sets the shared base-class fields and, when checkInternet reports a connection, calls
 * populateCategories. That method either requests the top-level elements through a JsonTask, whose
 * reply arrives in getJSON, or reads them from Session when offline. Every route ends in
 * clearChatCache, which builds the adapter over items and sets the action button's label and icon
 * from the first element's type. onClick then acts on whichever card is current: product_light
 * opens section 9 and service opens a meeting screen.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CardPagerFragment extends BizBaseFragment implements View.OnClickListener, CardPagerAdapter.PlaceListener, JsonTask.JsonCallback {
    ViewPager pager;
    /**
     * Stays null until the JsonTask reply or the offline Session read fills it. populateCategories
     * uses that null to decide whether a server request is still needed.
     */
    ArrayList<Element> items;
    CardPagerAdapter adapter;
    int selectedIndex=0;
    boolean clickLocked = false;
    ViewGroup parentContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView and activity must be set first, because clearChatCache finds every view through
        // rootView and the icon URL reads preferences through activity.
        View view = inflater.inflate( R.layout.frame_layout116, container, false);
        rootView = view;
        parentContainer = container;
        activity = (Activity) rootView.getContext();
        this.inflater=inflater;
        bizHelper = new DatabaseHelper(activity);
        applyTheme(false);
        // A checkInternet result of 0 shows the activity's no-connection view and loads nothing.
        // Any other value runs readArguments before populateCategories, so modId, levelNo and
        // parentId are set for the offline path.
        if (checkInternet() != 0){
            readArguments();
            populateCategories();
        }
        else {
            if (getActivity() != null) ((BizBaseActivity) getActivity()).showNoConnection(true);
        }
        return rootView;
    }

    private void populateCategories(){
        setHeaderText(Session.getHeaderTitle());
        // When online with no items yet, this asks the server for the business's elements with
        // fixed mod_id 0, level_no 1 and parent 0, not the argument values. The reply comes back
        // to getJSON under process id 607. When online with items already set, the request is
        // skipped and the pager is rebuilt at once.
        if (Utils.isOnline(getContext())) {
            if (items == null){
                String url = String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=%s&level_no=%s&parent=%s",
                        Utils.getPref("paptapUrl",getContext()),
                        Session.business.getBizId(),
                        "0",
                        "1",
                        "0");
                new JsonTask(607,this,getContext())
                        .execute(new String[]{url, Session.business.getBizId()});
            }
            else {
                clearChatCache();
            }
        }else{
            // Offline, the elements come from the Session cache for the current module, level and
            // parent.
            items = Session.getElements(modId,levelNo,parentId);
            clearChatCache();
        }
    }

    // --------------------------------------------	Build pager and action button

    private void clearChatCache(){
        // Builds a new adapter on each call and replaces the previous one. With a null or empty
        // items list, the icon and label setup below is skipped, but the button colours are still
        // applied and the progress is still closed.
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // Unless the activity's layoutType is "1", touching the pager asks the parent not to
        // intercept the gesture, so swipes stay with the pager. Returning false lets the pager
        // still handle the event itself.
        if (!((BizBaseActivity)getActivity()).layoutType.equals("1")) {
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        pager.setPageMargin(0);

        adapter = new CardPagerAdapter(getActivity(), items,R.layout.main_layout_116,this);
        adapter.templateId = 116;
        pager.setAdapter(adapter);
        pager.setClipChildren(false);

        TextView actionText = (TextView) rootView.findViewById(R.id.actionButtonText);
        RelativeLayout actionLayout = (RelativeLayout) rootView.findViewById(R.id.actionButton);
        ImageView actionIcon = (ImageView) rootView.findViewById(R.id.actionButtonIcon);
        ImageView actionBack = (ImageView) rootView.findViewById(R.id.actionButtonBack);
        actionLayout.setOnClickListener(this);
        // Color.parseColor throws IllegalArgumentException on a malformed theme colour string,
        // which would stop the rest of the button setup.
        actionText.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
        actionLayout.setBackgroundColor(Color.parseColor(Session.ThemeConfig.getButtonColor()));

        // Outline clipping and elevation exist only from API 21, so on older devices the button is
        // neither clipped to the outline nor raised.
        if (android.os.Build.VERSION.SDK_INT >= 21){
            actionLayout.setOutlineProvider(new RoundOutlineProvider(3,0.5f,2,2,2));
            actionLayout.setClipToOutline(true);
            actionLayout.setElevation(Utils.dpToPx(5));
        }

        if (items!= null && items.size() > 0){

            int icon = 0;
            // The first element's type sets the icon and label for the whole list. product and
            // product_light give icon 9 and buy_now, and service gives icon 17 and menu_label_152.
            // Any other type leaves icon at 0 and the label unchanged.
            switch(items.get(0).getType()){
                case "product_light":
                case "product":
                    icon = 9;
                    actionText.setText(getResources().getString(R.string.buy_now));
                    break;
                case "service":
                    icon = 17;
                    actionText.setText(getResources().getString(R.string.menu_label_152));
                    break;
            }

            imageLoader = new ImageLoader(getActivity());

            String theme = Session.ThemeConfig.getTemplateName();

            // The icon number picks the SVG file: icon 9 with theme T loads
            // <themeUrl>/templates/T/mod9.svg, caches it as mod9.svg under theme/T, and draws it
            // 100 by 100 in the theme text colour.
            imageLoader.loadSvg(
                    String.format("%s/templates/%s/mod%s.svg",Utils.getPref("themeUrl",activity),theme,icon),
                    String.format("mod%s.svg",icon),
                    actionIcon,
                    String.format("theme/%s", theme),
                    Session.ThemeConfig.getTextColor(),
                    100,
                    100,
                    true);

            Utils.tintImage(actionBack,Color.parseColor(Session.ThemeConfig.getTextColor()));

        }

        // This runs whether or not any items were found, so the activity's progress display is
        // closed once the screen is built.
        if (getActivity() != null) ((BizBaseActivity) getActivity()).dismissProgress();
    }

    @Override
    public void getJSON(int process, String res) {
        // Only process id 607, the request sent from populateCategories, is handled here.
        switch (process){
            case 607:
                try {
                    JSONObject reader = new JSONObject(res);
                    // If parsing fails or the fragment is detached, items keeps its previous
                    // value. The pager is rebuilt only while attached.
                    if (getActivity() != null) items = BizSelector.parseElements(reader.getJSONArray("rows"),false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (getActivity() != null) clearChatCache();
                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Acts only for the action button and only when there is at least one item. The pager's
        // current page number is used directly as the index into items.
        if (v.getId()==R.id.actionButton && items != null && !items.isEmpty()) {
            Element item = items.get(pager.getCurrentItem());
            // Only product_light and service do anything. For product_light, this sets modName,
            // sets parentId to the item's id, sets levelNo one level deeper (level 1 becomes 2)
            // and sets viewType. It then stores the item as the current element and opens section
            // "9".
            switch (item.getType()) {
                case "product_light":
                    modName = item.getName();
                    parentId = String.format("%s", item.getId());
                    levelNo = String.valueOf(item.getLevelNo() + 1);
                    viewType = item.getViewType();
                    Session.setCurrentElement(item);
                    openSection("9");
                    break;
                case "service":
                    // Service cards open the Class_Set_Meeting view of module 17, passing the
                    // element's employee id and name, meeting id and name, and image, with no
                    // selected dates.
                    Bundle bundle = new Bundle();
                    bundle.putString("Label", item.getName());
                    bundle.putString("Layout", "class");
                    bundle.putString("ms_view_type", "Class_Set_Meeting");
                    bundle.putString("modID", "17");
                    bundle.putString("biz_id", Session.business.getBizId());
                    bundle.putString("biz_num_mod", "0");
                    bundle.putString("biz_mod_mod_name", "");
                    bundle.putString("emp_id", String.valueOf(item.getEmployeeId()));
                    bundle.putString("meet_id", String.valueOf(item.getId()));
                    bundle.putString("emp_name", item.getEmployeeName());
                    bundle.putString("meet_name", item.getName());
                    bundle.putString("emp_pic", item.getImage());
                    bundle.putString("selected_dates", "");
                    if (getActivity()!=null) ((BizBaseActivity) getActivity()).openScreenDefault(bundle);
                    break;
            }
            clickLocked=false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCardAction(Element item, int itemIndex) {

    }
}
