/*
 * Shows stored push notifications in a vertical list and opens whichever one is tapped.
 * onCreateView inflates the list layout, loads the notifications for the current app from
 * PushStorage and binds them through populateCategories, which also dismisses the activity's
 * progress indicator. A tap builds an argument Bundle from the item and marks the item read when
 * pushes are enabled. It then opens a popup, shows a toast or opens a new screen, depending on the
 * item type and on connectivity. A user header is added when the business is not registered.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adapters.PushListAdapter;
import com.data.model.AppData;
import com.data.model.PushItem;
import com.paptap.R;
import com.selmedor.ConnectionHelper;
import com.storage.PushStorage;
import devTools.DatabaseHelper;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PushListFragment extends BizBaseFragment {

    /**
     * Holds the fragment only weakly, so a queued message cannot keep a destroyed fragment alive.
     */
    private final PushHandler handler = new PushHandler(this);
    ArrayList<PushItem> items = new ArrayList<PushItem>();

    PushListAdapter adapter = null;
    RecyclerView recyclerView;

    //--------------------------------------------------------------------------
    // FRAGMENT METHODS
    //--------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = inflater.inflate(R.layout.frame_list, container, false);

        // The cast works only when the inflater's context is an Activity.
        this.activity = (Activity) this.rootView.getContext();
        this.inflater = inflater;


        this.bizHelper = new DatabaseHelper(this.activity);

        applyTheme(false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.listBtnList);
        ColorDrawable divider = new ColorDrawable(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

        readArguments();

        setHeaderText(modName);

        // The list is read synchronously on the calling thread and replaces the initial empty list
        // before the adapter is built.
        items = PushStorage.getPushList(AppData.Session.appInfo.getAppId(),9999);
        populateCategories();

        addUserHeader(!ConnectionHelper.isRegistered(AppData.Session.biz.getBizId()));

        return this.rootView;
    }

    //--------------------------------------------------------------------------
    // CUSTOM METHODS
    //--------------------------------------------------------------------------

    private void populateCategories() {

        adapter = new PushListAdapter(activity, items, R.layout.personal_zone_push_layout,

                new PushListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(PushItem clickedItem) {

                        // Items without a parent id use their own item id as the parent. That
                        // value is passed as md_parent and is also the key used to mark the item
                        // read.
                        String parent = "";
                        if(Utils.isEmpty(clickedItem.getParentId())){
                            parent = String.valueOf(clickedItem.getItemId());
                        }else{
                            parent = clickedItem.getParentId();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("Layout", "push");

                        // An empty view type, module id or level number falls back to a fixed
                        // default, so the opened screen gets a value for each of these keys.
                        bundle.putString("ms_view_type", Utils.isEmpty(clickedItem.getViewType()) ? "Info": clickedItem.getViewType());
                        bundle.putString("modID", (Utils.isEmpty(clickedItem.getModuleId())) ? "29" : clickedItem.getModuleId());
                        bundle.putString("ms_level_no", ((Utils.isEmpty(clickedItem.getLevelNo())) ? "1" : clickedItem.getLevelNo()));

                        bundle.putString("biz_id", bizId);
                        bundle.putString("biz_num_mod", bizNumMod);
                        bundle.putString("md_parent", parent);

                        bundle.putString("biz_mod_mod_name", clickedItem.getTitle());
                        bundle.putString("frompush", "1");

                        // Marking as read happens before the connectivity check, so an item is
                        // marked even when the device is offline and nothing opens.
                        if(Utils.isPushEnabled()) {
                            PushStorage.markAsRead(parent);
                        }

                        if(Utils.isOnline((Context) activity)) {

                            // Types "6" and "7" open the PopUp activity with a slide-up animation,
                            // and "-1" and "10" only show the title as an error toast. Any other
                            // type opens a new screen through the activity.
                            if(clickedItem.getType().equals("6") || clickedItem.getType().equals("7")){
                                Intent intent = new Intent(activity, PopUp.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                            }
                            else if(clickedItem.getType().equals("-1") || clickedItem.getType().equals("10")){

                                Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), clickedItem.getTitle(), "error", false);

                            }
                            else{
                                ((BizBaseActivity)getActivity()).openScreenAnimated(bundle,true);
                            }
                        }
                        else {
                            // Offline taps show the item title as an error toast instead of
                            // opening anything.
                            Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), clickedItem.getTitle(), "error", false);
                        }
                    }
                },new PushListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(PushItem clickedItem) {

            }
        });

        // The progress indicator is dismissed only after the layout manager and adapter are
        // attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        ((BizBaseActivity)getActivity()).dismissProgress();
    }

    private static class PushHandler extends Handler {

        private final WeakReference<PushListFragment> fragmentRef;

        public PushHandler(PushListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            PushListFragment fragment = fragmentRef.get();

            if (fragment != null) {

                // Message 0 shows the stored errorMessage as a toast and switches the activity to
                // its no-connection state. Every message, including 0, is then passed to the base
                // Handler.
                if (msg.what == 0) {

                    Utils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    ((BizBaseActivity)fragment.getActivity()).showNoConnection(true);
                }
                super.handleMessage(msg);

            }
        }
    }

    //--------------------------------------------------------------------------
    // SUPER METHODS
    //--------------------------------------------------------------------------

    @Override
    public void onPause() {

        // Pauses any web views held by the base fragment before the base onPause runs.
        if(this.webView != null) {
            this.webView.onPause();
        }

        if(this.secondWebView != null) {
            this.secondWebView.onPause();
        }

        super.onPause();
    }
}
