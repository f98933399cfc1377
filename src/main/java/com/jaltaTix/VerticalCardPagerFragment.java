/*
 * Shows elements in a vertical, endlessly cycling card pager that highlights the current card,
 * with a themed action button below. populateCategories either requests the top-level elements
 * through a JsonTask, whose reply arrives in getJSON, or reads them from Session when offline.
 * Both routes end in clearChatCache, which builds the pager and the button. Highlighting works
 * through view tags: each page change resets every card index and then raises the card at
 * getRealItem and shows its side markers. A one-shot layout listener does the same for the first
 * card. onClick acts on the real current item.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapters.CardPagerAdapter;
import com.data.model.AppData.Session;
import com.data.model.Element;
import com.selmedor.BizSelector;
import com.gigamole.infinitecycleviewpager.VerticalInfiniteCycleViewPager;
import com.paptap.R;

import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.RoundOutlineProvider;
import devTools.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VerticalCardPagerFragment extends BizBaseFragment implements View.OnClickListener, CardPagerAdapter.PlaceListener, JsonTask.JsonCallback {
    /**
     * Cycles through the adapter's pages without end; getRealItem maps its position back to an
     * index into items.
     */
    VerticalInfiniteCycleViewPager pager;
    /**
     * Stays null until the JsonTask reply or the offline Session read fills it. A null value makes
     * populateCategories send a request.
     */
    ArrayList<Element> items;
    CardPagerAdapter adapter;
    int selectedIndex=0;
    boolean clickLocked = false;
    ViewGroup parentContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate( R.layout.frame_layout115, container, false);
        rootView = view;
        parentContainer = container;
        activity = (Activity) rootView.getContext();
        this.inflater=inflater;
        bizHelper = new DatabaseHelper(activity);
        applyTheme(false);
        // A checkInternet result of 0 shows the no-connection view. Any other value reads the
        // arguments before loading, so the offline path sees modId, levelNo and parentId.
        if (checkInternet() != 0){
            readArguments();
            populateCategories();
        }
        else {
            if (getActivity() != null) ((BizBaseActivity) getActivity()).showNoConnection(true);
        }
        // afterViewCreated runs on both paths, with or without a connection.
        afterViewCreated();
        return rootView;
    }

    private void populateCategories(){
        setHeaderText(Session.getHeaderTitle());
        if (Utils.isOnline(getContext())) {
            // Online with nothing loaded, this requests mod_id 0, level_no 1 and parent 0 for the
            // business, ignoring the argument values. The reply reaches getJSON as process 607. If
            // items already exist, the pager is built straight away.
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
            // Offline, the elements are read from the Session cache for the argument module, level
            // and parent.
            items = Session.getElements(modId,levelNo,parentId);
            clearChatCache();
        }
    }

    // --------------------------------------------	Highlight card

    private void highlightCard(int index){
        // Finds the card whose tag equals the boxed Integer index, since findViewWithTag compares
        // with equals. If no attached view matches, nothing changes.
        View view = pager.findViewWithTag(index);
        if (view != null){
            CardView cardView = (CardView) view.findViewById(R.id.card_view);
            // Shows both side markers, and from API 21 gives the card the highlighted outline and
            // 20 dp elevation so it sits above the others.
            view.findViewById(R.id.markerLeft).setVisibility(View.VISIBLE);
            view.findViewById(R.id.markerRight).setVisibility(View.VISIBLE);
            if (android.os.Build.VERSION.SDK_INT >= 21){
                cardView.setOutlineProvider(new RoundOutlineProvider(2,0.9f,0,20,0));
                cardView.setClipToOutline(true);
                cardView.setElevation(Utils.dpToPx(20));
            }
        }
    }

    // --------------------------------------------	Reset card

    private void resetCard(int index){
        // Negative indexes are ignored.
        if(index < 0){
            return;
        }
        View view = pager.findViewWithTag(index);
        if (view != null){
            CardView cardView = (CardView) view.findViewById(R.id.card_view);
            // Hides both markers and, from API 21, restores the plain outline and 2 dp elevation,
            // undoing highlightCard.
            view.findViewById(R.id.markerLeft).setVisibility(View.GONE);
            view.findViewById(R.id.markerRight).setVisibility(View.GONE);
            if (android.os.Build.VERSION.SDK_INT >= 21){
                cardView.setOutlineProvider(new RoundOutlineProvider(2,0.9f,0,0,0));
                cardView.setClipToOutline(true);
                cardView.setElevation(Utils.dpToPx(2));
            }
        }
    }

    // --------------------------------------------	Build pager and action button

    private void clearChatCache(){
        pager = (VerticalInfiniteCycleViewPager) rootView.findViewById(R.id.pager);
        // Touching the pager always asks the parent not to intercept, so vertical swipes stay with
        // the pager. Returning false lets the pager handle the event itself.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every index is reset, not only the previous one. With 4 items, indexes 0 to 3
                // are cleared and then only the real current card is highlighted, so no stale
                // highlight survives a jump across the cycle.
                for(int i = 0; i < items.size(); i++){
                    resetCard(i);
                }
                highlightCard(pager.getRealItem());
            }
        });
        pager.setMinPageScaleOffset(-300);
        // Non-centred cards scale between 0.85 and 0.99 of full size.
        pager.setMinPageScale(0.85f);
        pager.setMaxPageScale(0.99f);
        adapter = new CardPagerAdapter(getActivity(), items,R.layout.main_layout_115_product,this);
        adapter.templateId = 115;
        pager.setAdapter(adapter);
        // No card can be found by tag before the first layout pass, so the first highlight waits
        // for a global layout. The listener removes itself so it runs only once.
        pager.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                highlightCard(pager.getRealItem());
                pager.getViewTreeObserver().removeOnGlobalLayoutListener (this);
            }
        });

        TextView actionText = (TextView) rootView.findViewById(R.id.actionButtonText);
        RelativeLayout actionLayout = (RelativeLayout) rootView.findViewById(R.id.actionButton);
        ImageView actionIcon = (ImageView) rootView.findViewById(R.id.actionButtonIcon);
        ImageView actionBack = (ImageView) rootView.findViewById(R.id.actionButtonBack);
        actionLayout.setOnClickListener(this);
        actionText.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
        actionLayout.setBackgroundColor(Color.parseColor(Session.ThemeConfig.getButtonColor()));
        // Null or empty items skip the icon and label setup, but the colours above are already
        // applied and the progress is still closed below.
        if (items != null && items.size() > 0){

            int icon = 0;
            // The first element's type sets the icon and label for the whole list. product gives
            // icon 9 and buy_now, and service gives icon 17 and menu_label_152. Any other type,
            // product_light included, leaves icon at 0 and the label unchanged.
            switch(items.get(0).getType()){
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

            // The icon number picks the SVG file: icon 17 with theme T loads
            // <themeUrl>/templates/T/mod17.svg, caches it as mod17.svg under theme/T, and draws it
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

        // Closes the activity's progress display once the pager and button are built.
        if (getActivity() != null) ((BizBaseActivity) getActivity()).dismissProgress();
    }

    @Override
    public void getJSON(int process, String res) {
        // Only process id 607, the request sent from populateCategories, is handled here.
        switch (process){
            case 607:
                try {
                    // If parsing fails or the fragment is detached, the pager is not built.
                    JSONObject reader = new JSONObject(res);
                    if (getActivity() != null) items = BizSelector.parseElements(reader.getJSONArray("rows"),false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error the progress display is still closed. The break then leaves
                    // the switch before clearChatCache.
                    if (getActivity() != null) ((BizBaseActivity) getActivity()).dismissProgress();
                    break;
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
        // Acts only for the action button when items is not empty. The index comes from
        // getRealItem rather than the cycling position, so with 5 items it always falls in 0 to 4.
        if (v.getId()==R.id.actionButton && items != null && !items.isEmpty()) {
            Element item = items.get(pager.getRealItem());
            // Only product and service do anything. For product, this sets modName, sets parentId
            // to its id, sets levelNo one level deeper (2 becomes 3) and sets viewType. It then
            // records the item as the current element and opens section "9".
            switch (item.getType()) {
                case "product":
                    modName = item.getName();
                    parentId = String.format("%s", item.getId());
                    levelNo = String.valueOf(item.getLevelNo() + 1);
                    viewType = item.getViewType();
                    Session.setCurrentElement(item);
                    openSection("9");
                    break;
                case "service":
                    // Service cards open the Class_Set_Meeting view of module 17 with the
                    // element's employee id and name, meeting id and name, and image, and no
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
