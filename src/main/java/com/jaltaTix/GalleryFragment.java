/*
 * Fetches the elements of one level on a background thread and shows those that have an image in a
 * three-column grid, where a tap opens Slider at that image. Loading starts from onCreateView, and
 * only when checkInternet returns a non-zero value. The worker thread calls
 * ApiClient.fetchElements and then posts message 2. GalleryHandler handles that message on its
 * looper by calling clearChatCache, which reads the elements back from AppData.Session and builds
 * the grid. Any failure posts message 0 along with errorMessage.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adapters.GridImageAdapter;
import com.adapters.ItemListAdapter;
import com.data.model.AppData;
import com.data.model.Element;
import com.paptap.R;

import devTools.ApiClient;
import devTools.DatabaseHelper;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GalleryFragment extends BizBaseFragment
{

    /**
     * Created with the default Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment; its messages run there, not on the worker thread.
     */
    private final GalleryHandler handler= new GalleryHandler(this);

    ItemListAdapter listAdapter;
    GridImageAdapter gridAdapter;
    ArrayList<Element> items = new ArrayList<Element>();

    String[] imageUrls;
    /** The level of the pictures, the key they are kept under in the session (modId/catId/parentId). */
    String catId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frame_gallery, container, false);
        rootView = view;
        activity = (Activity) view.getContext();
        this.inflater= inflater;
        bizHelper  =  new DatabaseHelper(activity);


        if(checkInternet()!=0){
            readArguments();
            // catId is copied from levelNo, which has to be read first by readArguments.
            catId = levelNo;
            populateCategories();
        }
        else{
            ((BizBaseActivity) getActivity()).setNavEnabled(true);
        }



        return view;
    }


    private static class GalleryHandler extends Handler{

        /**
         * A weak reference, so a message still queued cannot keep a destroyed fragment in memory.
         */
        private final WeakReference<GalleryFragment> galleryRef;

        public GalleryHandler(GalleryFragment fragment) {
            galleryRef = new WeakReference<GalleryFragment>(fragment);

        }
        @Override
        public void handleMessage(Message msg)
        {
            GalleryFragment fragment = galleryRef.get();
            // If the fragment has already been collected or detached, the message is dropped.
            if (fragment != null && fragment.getActivity() != null)
            {
                // Message 0 reports a failure: it shows errorMessage, closes the progress dialog
                // and re-enables navigation.
                if (msg.what == 0){
                    Utils.showToast(fragment.activity, (ViewGroup)fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage,"error");
                    ((BizBaseActivity) fragment.getActivity()).dismissProgress();
                    ((BizBaseActivity) fragment.getActivity()).setNavEnabled(true);
                }
                if (msg.what == 1){
                    fragment.listAdapter.notifyDataSetChanged();
                }
                if(msg.what == 2)
                {
                    try
                    {
                        // Message 2 builds the grid once the fetch has finished; exceptions are
                        // printed rather than allowed to crash the handler.
                        fragment.clearChatCache();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                super.handleMessage(msg);
            }
        }
    };


    private void populateCategories()
    {
        setHeaderText(modName);

        new Thread(new Runnable()
        {
            @SuppressLint("FloatMath")
            @Override
            public void run()
            {
                try {
                    if (!Utils.isOnline((Context) activity)){
                        errorMessage = getResources().getString(R.string.menu_label_230);
                        handler.sendEmptyMessage(0);
                    }

                    else
                    {
                        // Results are not returned here; clearChatCache later reads them from
                        // AppData.Session by modId, catId and parentId.
                        ApiClient.fetchElements(bizId, modId, catId, parentId, Utils.getPref("CAT_ID", activity), Utils.getPref("SUB_CAT_ID", activity), activity);
                        handler.sendEmptyMessage(2);
                    }
                }
                catch (Exception e)
                {
                    // Any exception, including one from the fetch itself, is reported as a
                    // communication error.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    handler.sendEmptyMessage(0);
                }
            }}).start();
    }

    private void clearChatCache()
    {

        StringBuilder allImages = new StringBuilder();
        String comma = "";
        ArrayList<Element> toRemove = new ArrayList<Element>();

        items = AppData.Session.getElements(modId, catId, parentId);

        // elements without an image are left out of the gallery
        for(Element e : items)
        {
            String current = e.getIcon();
            if(current.equals("no_icon_levels.png") || current.equals(""))
            {
                // Matches are collected and removed after the loop, because removing from items
                // inside the for-each loop would throw ConcurrentModificationException.
                toRemove.add(e);
            }
            else
            {
                allImages.append(String.format("%s%s", comma, current));
                comma = ",";
            }
        }

        for(Element e : toRemove)
        {
            items.remove(e);
        }

        // With no images nothing is attached to the RecyclerView, but the progress dialog is still
        // dismissed below.
        if(items.size() > 0)
        {
            AppData.Session.setIcons(allImages.toString().split(","));
            imageUrls = AppData.Session.getIconNames();

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.gridview);
            gridAdapter = new GridImageAdapter(getActivity(), items, R.layout.layout_grid_image, new GridImageAdapter.ItemClickListener() {
                @Override
                public void onItemClick(Element item) {
                    // indexOf returns the element's position in items, which matches its position
                    // in imageUrls, so the slider opens on the tapped image.
                    openSlider(items.indexOf(item));
                }
            }, new GridImageAdapter.ItemLongClickListener() {
                @Override
                public void onItemLongClick(Element item) {

                }
            });


            // The grid shows three columns.
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(gridAdapter);

        }

        ((BizBaseActivity) getActivity()).dismissProgress();
    }

    private void openSlider(int i)
    {
        // Slider receives the full image array plus the starting index; request code 1 is used for
        // any result it sends back.
        Intent intent = new Intent(activity, Slider.class);
        intent.putExtra("galleryImages", imageUrls);
        intent.putExtra("galleryPosition", i);
        startActivityForResult(intent, 1);
    }
}
