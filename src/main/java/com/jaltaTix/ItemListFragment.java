/*
 * Shows one module level's elements as a RecyclerView list and opens the next level, a video or a
 * link when an item is tapped. When checkInternet reports a connection, onCreateView calls
 * populateCategories, which starts a background thread that fetches elements through ApiClient.
 * That thread never touches views. It only posts a message code to UiHandler, which either runs
 * clearChatCache on the handler's thread or shows an error toast and the no-connection view.
 * clearChatCache builds the adapter from the Session cache, or adds an empty-state view when that
 * cache holds no elements.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adapters.ItemListAdapter;
import com.data.model.AppData.Session;
import com.data.model.Element;
import com.data.model.Module;
import com.selmedor.EmptyViewFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.paptap.R;

import devTools.ApiClient;
import devTools.DatabaseHelper;
import devTools.Utils;
import devTools.VideoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ItemListFragment extends BizBaseFragment {

    RecyclerView recyclerView;
    /**
     * Created together with the fragment, so it is bound to the Looper of the thread that
     * constructs the fragment. Messages from the loader thread are therefore handled on that
     * thread.
     */
    private final UiHandler uiHandler = new UiHandler(this);
    /**
     * The loader thread assigns ApiClient's result here, but clearChatCache builds the list from
     * its own Session read instead.
     */
    ArrayList<Element> items = new ArrayList<Element>();
    ItemListAdapter adapter=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate( R.layout.frame_list, container, false);
        rootView = view;
        activity = (Activity) rootView.getContext();
        this.inflater=inflater;
        bizHelper = new DatabaseHelper(activity);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listBtnList);

        ColorDrawable colorDrawable = new ColorDrawable(Utils.toColor(Session.ThemeConfig.getBackgroundColor()));

        // A checkInternet result of 0 shows the no-connection view. Any other value reads the
        // arguments and then starts loading.
        if (checkInternet() != 0){
            readArguments();
            populateCategories();
        }
        else {
            ((BizBaseActivity) getActivity()).showNoConnection(true);
        }
        return rootView;
    }

    private void populateCategories(){
        setHeaderText(modName);
        // Runs off the main thread, so it only assigns fields and sends message codes. It sends 1
        // when checkInternet returns 2 (no fetch), 2 after a fetch, and 0 after any exception.
        final Runnable populateAlbum = new Runnable(){
            public void run() {
                try{
                    if (checkInternet() == 2){
                        uiHandler.sendEmptyMessage(1);
                    }else {
                        // The fetch uses the business, module, level and parent from the
                        // arguments, plus the CAT_ID and SUB_CAT_ID preferences.
                        items = ApiClient.fetchElements(
                                bizId,
                                modId,
                                levelNo,
                                parentId,
                                Utils.getPref("CAT_ID",activity),
                                Utils.getPref("SUB_CAT_ID",activity),
                                activity
                        );
                        uiHandler.sendEmptyMessage(2);
                    }
                }catch (Exception ex){
                    // errorMessage is set before message 0 is sent, so the handler's toast shows
                    // this text.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    uiHandler.sendEmptyMessage(0);
                }
            }
        };
        // The thread is neither kept nor joined. The owner and activity checks in UiHandler decide
        // whether its result is still used.
        new Thread(populateAlbum).start();
    }

    private void clearChatCache(){
        // Reads the elements from Session for the current modId, levelNo and parentId. This local
        // name hides the items field.
        ArrayList<Element> items = Session.getElements(modId, levelNo, parentId);

        if (items.size() != 0) {

            // Becomes true as soon as any element has a non-empty image string. It is handed to
            // the adapter as hasImages.
            boolean mataHavePics = false;

            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).getImage().isEmpty()) mataHavePics = true;
            }

            // Modules "4" and "24" use the gallery row layout, and every other module id uses the
            // plain list layout.
            int listLayout = (!modId.equals("4") && !modId.equals("24"))
                    ? R.layout.layout_list
                    : R.layout.layout_gallery_list;


            adapter = new ItemListAdapter(
                    activity
                    ,items
                    ,listLayout
                    ,new ItemListAdapter.ItemClickListener() {

                @Override
                public void onItemClick(Element item) {
                    Session.getElements(modId, levelNo, parentId);
                    // Only items whose child count is not 0 respond to a tap. A count of 3 formats
                    // to "3" and opens; a count of 0 formats to "0" and the tap is ignored.
                    if (!String.format("%s", item.getChildCount()).trim().equals("0")) {
                        try {
                            // A YouTube view type with "youtube" anywhere in the URL, in any case,
                            // plays through VideoPlayer at one level deeper. Other URLs go to an
                            // ACTION_VIEW intent, and if no app handles it, the
                            // ActivityNotFoundException is caught below.
                            if (item.getViewType().equals("YouTube")) {
                                if (item.getUrl().toLowerCase().contains("youtube")) {
                                    VideoPlayer videoPlayer = new VideoPlayer();
                                    videoPlayer.bizId = Session.business.getBizId();
                                    videoPlayer.modId = String.format("%s", item.getModuleId());
                                    videoPlayer.levelNo = String.valueOf(item.getLevelNo() + 1);
                                    videoPlayer.parentId = String.format("%s", item.getParentId());
                                    videoPlayer.play(activity);
                                } else {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
                                    startActivity(i);
                                }
                            } else {

                                // Any other view type opens the child level full screen. The
                                // bundle carries the item's level plus one, its parent id and view
                                // type, and the whole element as JSON under parentData.
                                Bundle bundle = new Bundle();
                                bundle.putString("biz_id", bizId);
                                bundle.putString("biz_num_mod", bizNumMod);
                                bundle.putString("modID", String.format("%s", item.getModuleId()));
                                // The regexes turn an escaped quote back into a plain one, so a
                                // name stored as Joe\'s becomes Joe's. The same is done for a
                                // backslash before a double quote.
                                bundle.putString("biz_mod_mod_name", item.getName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                                bundle.putString("ms_level_no", String.valueOf(item.getLevelNo() + 1));
                                bundle.putString("md_parent", String.format("%s", item.getParentId()));
                                bundle.putString("ms_view_type", item.getViewType());
                                bundle.putString("fromMenu", "0");
                                bundle.putString(
                                        "parentData",
                                        new Gson().toJson(
                                                item,
                                                new TypeToken<Element>() {
                                                }.getType()));
                                // The element is also stored in Session as the current element
                                // before the screen opens.
                                Session.setCurrentElement(item);

                                ((BizBaseActivity)getActivity()).openScreenFull(bundle,true,0,0,true);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
                    ,new ItemListAdapter.ItemLongClickListener() {
                @Override
                public void onItemLongClick(Element item) {

                }
            });

            Module mod = Session.getModule(modId);
            // Module settings reach the adapter only when Session knows the module; otherwise
            // adapter.settings is left as it was.
            if (mod != null) {
                adapter.settings = mod.getSettings();
            }

            adapter.hasImages = mataHavePics;
            adapter.modId = modId;

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);


        } else {
            // With no elements, an empty-state view with the menu_label_267 text is added to
            // container_main instead of a list.
            RelativeLayout myLayout = (RelativeLayout) rootView.findViewById(R.id.container_main);
            myLayout.addView(EmptyViewFactory.createEmptyView(activity, getString(R.string.menu_label_267)));
        }

        ((BizBaseActivity)getActivity()).dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The theme is reapplied on every resume, not only when the view is created.
        applyTheme(false);
    }

    @Override public void onPause() {
        // Pauses the base class's web views, when they exist, before the fragment itself pauses.
        if(webView != null)webView.onPause();
        if(secondWebView!= null)secondWebView.onPause();
        super.onPause();
    }

    @Override
    public void onDetach() {
        recyclerView = null;
        super.onDetach();
    }

    /**
     * Static, holding only a WeakReference, so a pending message does not keep a finished fragment
     * alive. Each message is dropped if the fragment is gone or no longer attached to an activity.
     */
    private static class UiHandler extends Handler{
        private final WeakReference<ItemListFragment> owner;

        public UiHandler(ItemListFragment fragment) {
            this.owner = new WeakReference<ItemListFragment>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            ItemListFragment fragment = owner.get();
            if (fragment != null && fragment.getActivity() != null){
                // Code 0 shows an error toast with errorMessage and then the no-connection view.
                if(msg.what==0){
                    Utils.showToast(fragment.activity,
                            (ViewGroup)fragment.activity.findViewById(R.id.custom_toast_layout_id),
                            fragment.errorMessage,
                            "error");
                    ((BizBaseActivity) fragment.getActivity()).showNoConnection(true);
                }
                // Codes 1 and 2 both build the list. Only code 2, which follows a fetch, catches
                // exceptions thrown while building it.
                if(msg.what==1){
                    fragment.clearChatCache();
                }
                if(msg.what==2){
                    try {
                        fragment.clearChatCache();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                super.handleMessage(msg);
            }
        }
    }
}
