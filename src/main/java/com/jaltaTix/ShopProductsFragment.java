/*
 * Loads a business's shop products and shows them as a two-column grid. onCreateView either starts
 * a background fetch or, when products already holds entries, redraws the grid directly. The
 * worker thread calls ApiClient, stores the list in products and signals ShopHandler, which on the
 * main thread shows the grid or an error with the no-connection state. Tapping a product records
 * its name, ids and view type on the fragment and the session, then opens the next section.
 * onResume sets up the category header and right drawer, and onPause clears them again.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adapters.ShopProductsAdapter;
import com.data.model.AppData;
import com.data.model.Element;
import com.paptap.R;
import devTools.ApiClient;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShopProductsFragment extends BizBaseFragment {

    private static LayoutInflater inflater2;
    private final ShopHandler handler = new ShopHandler(this);

    /**
     * Written by the fetch thread and read on the main thread, hence volatile. A non-empty list
     * lets onCreateView skip refetching.
     */
    volatile ArrayList<Element> products = new ArrayList<>();
    ShopProductsAdapter productAdapter;
    String modName3 = "";
    /** The tapped product's item id ("0" until one is tapped); the products are kept under modId/itemId/parentId. */
    String itemId = "0";

    //--------------------------------------------------------------------------
    // FRAGMENT METHODS
    //--------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.activity = this.getActivity();
        this.bizHelper = new DatabaseHelper(this.activity);
        this.imageLoader = new ImageLoader(this.activity);
        readArguments();

        // modName is overwritten when a product is tapped, while this value stays the header
        // title.
        modName3 = getArguments().getString("biz_mod_mod_name");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = inflater.inflate(R.layout.frame_shop_products, container, false);

        this.inflater = inflater;

        setHeaderText(modName3);

        // When offline, no search or fetch is set up; progress is dismissed and the no-connection
        // view is shown instead.
        if(Utils.isOnline((Context) activity)) {

            setupSearch();

            // When products already holds entries, for example on returning to this fragment, the
            // grid is redrawn without a new request.
            if(products == null || products.size() == 0) {
                populateCategories();
            }
            else {
                showProductGrid();
            }
        }
        else {
            ((BizBaseActivity)getActivity()).dismissProgress();
            ((BizBaseActivity)getActivity()).showNoConnection(true);
        }

        return this.rootView;
    }

    //--------------------------------------------------------------------------
    // CUSTOM METHODS
    //--------------------------------------------------------------------------

    private void populateCategories() {

        // The request runs off the main thread, and results reach the UI only through handler
        // messages.
        Thread t = new Thread(new Runnable() {
            @SuppressLint("FloatMath")
            public void run() {

                try {

                    String searchtxt = "";

                    // While searching, modName is sent as the search text.
                    if(inSearch) {
                        searchtxt = modName;
                    }

                    ArrayList<Element> result = ApiClient.getShopProducts(bizId,modId,itemId,parentId,"1","1",searchtxt,activity);

                    // A non-empty result whose first entry is not an error status is replaced by
                    // the session's element list for the same modId, itemId and parentId. Empty or
                    // error results are kept exactly as returned.
                    if(result != null && result.size() > 0
                            && !result.get(0).getStatus().equals("error")) {
                        result = AppData.Session.getElements(modId,itemId,parentId);
                    }
                    products = result;

                    handler.sendEmptyMessage(1);

                } catch (Exception e) {

                    // Any exception, including a failed request, becomes message 0 with the
                    // communication-error text.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    handler.sendEmptyMessage(0);
                }
            }
        });
        t.start();
    }

    private static class ShopHandler extends Handler {

        private final WeakReference<ShopProductsFragment> fragmentRef;

        public ShopHandler(ShopProductsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            ShopProductsFragment fragment = fragmentRef.get();

            // Messages that arrive after the fragment has been collected or detached are dropped.
            if (fragment != null && fragment.getActivity() != null) {

                // Message 0 shows the error toast, clears progress and shows the no-connection
                // state, and message 1 draws the grid from products.
                if (msg.what == 0) {

                    Utils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    ((BizBaseActivity)fragment.getActivity()).dismissProgress();
                    ((BizBaseActivity)fragment.getActivity()).showNoConnection(true);
                }
                if(msg.what == 1) {
                    fragment.showProductGrid();
                }
                super.handleMessage(msg);
            }
        }
    }

    private void showProductGrid() {

        final RecyclerView gridview = (RecyclerView) this.rootView.findViewById(R.id.gridview);
        final TextView errorInfoText = (TextView) this.rootView.findViewById(R.id.nothing_here);

        errorInfoText.setVisibility(View.GONE);
        gridview.setVisibility(View.VISIBLE);

        if(this.products != null && this.products.size() > 0) {

            // Only the first element's status is checked. An error there hides the grid and shows
            // the nothing-here text, while an empty list leaves the grid visible with no adapter.
            if(products.get(0).getStatus().equals("error")) {

                errorInfoText.setText(getResources().getString(R.string.menu_label_267));
                errorInfoText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
                errorInfoText.setVisibility(View.VISIBLE);
                gridview.setVisibility(View.GONE);
            }
            else {
                this.productAdapter = new ShopProductsAdapter(this.getActivity(), products, R.layout.layout_mobile_shop_products,

                        new ShopProductsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Element clickedItem) {

                                // The tapped product's name, parent id, item id and view type are
                                // stored on the fragment, and the element is stored on the
                                // session, before openSection is called.
                                modName = clickedItem.getName();
                                parentId = String.format("%s",clickedItem.getParentId());
                                itemId = String.valueOf(clickedItem.getItemId());
                                viewType = clickedItem.getViewType();

                                AppData.Session.setCurrentElement(clickedItem);

                                openSection("9");
                            }
                        }, new ShopProductsAdapter.OnItemLongClickListener() {
                    @Override
                    public void onItemLongClick(Element clickedItem) {

                    }
                });
                gridview.setLayoutManager(new GridLayoutManager(getContext(), 2));
                gridview.setAdapter(this.productAdapter);

            }
        }

        ((BizBaseActivity)getActivity()).dismissProgress();
    }

    /**
     * Needs categoriesHeader to be inflated already, which onResume does just before calling this.
     * It tints the sub-menu with the menu colour through colorWithAlpha and sets the label to a
     * fixed string in the theme text colour.
     */
    private void clearChatCache() {

        ((LinearLayout) categoriesHeader.findViewById(R.id.subMenu)).setBackgroundColor(Utils.colorWithAlpha(AppData.Session.ThemeConfig.getMenuColor(),"CC"));

        final TextView modName = (TextView) categoriesHeader.findViewById(R.id.categoriesLabel);
        modName.setText(getResources().getString(R.string.menu_label_141));
        modName.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));
    }

    //--------------------------------------------------------------------------
    // SUPER METHODS
    //--------------------------------------------------------------------------

    @Override
    public void onPause() {

        // Undoes what onResume sets up: crumbs are cleared, an open right drawer is closed and the
        // search bar is hidden before the base onPause.
        this.clearCrumbs();

        if (rightDrawerOpen) {
            closeRightDrawer();
        }

        hideSearch();

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // A new header is inflated on each resume, using the inflater saved in onCreateView, and
        // added to crumbsLayout. It is then styled and followed by the right drawer setup;
        // clearChatCache depends on the header being set first.
        categoriesHeader = inflater.inflate(R.layout.layout_stiky_category, null);

        this.crumbsLayout.addView(categoriesHeader);

        clearChatCache();
        setupRightDrawer();
    }
}
