/*
 * Edits one loyalty program across three tabs (details, stamps and rewards) that share a single
 * save button, whose action depends on the tab in view. The program, services and products arrive
 * as serialized arguments. Pickers and save results write back into that one Loyalty object, and
 * the stamp and reward lists are redrawn from it. The details tab passes its save press to the
 * base fragment and handles the reply in getJSON, while the stamp and reward tabs send JSON
 * through SaveRequest and get their replies in onSaveResult. A program whose id is "0" is new: its
 * details must be saved before the other two tabs are enabled.
 */
package com.lormeDex;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.ScrollViewExt;
import ui.objects.TextViewOpenSansRegular;

import com.adapters.ProductAdapter;
import com.adapters.RequestTask;
import com.adapters.StampAdapter;
import com.data.model.AttributeValue;
import com.data.model.FormField;
import com.data.model.FormOption;
import com.data.model.Loyalty;
import com.data.model.Product;
import com.data.model.Service;
import com.selmedor.FormBuilder;
import com.selmedor.SaveRequest;
import com.global.JsonResponseListener;
import com.paptap.R;
import config.AnimationConfig;
import devTools.Utils;

/**
 * Receives clicks from the save button and the four change links, SaveRequest callbacks for stamp
 * and reward saves, and the JSON reply for the details save. The three tab scroll views also
 * report to onScrollChanged here.
 */
public class LoyaltyFormFragment extends BaseFragment2 implements View.OnClickListener, SaveRequest.RequestCallback, JsonResponseListener {

    /**
     * The program being edited, taken from the "reward_data" argument. Pickers replace its stamp
     * and reward entries, and accepted saves copy the sent values into it. The touch check, the
     * redrawn lists and initRewardForm all read from this object.
     */
    Loyalty loyalty;
    /**
     * Services from the "serviec_data" argument, listed by the service picker. Their selected
     * flags are reset from the current entry each time the picker opens and are read back when OK
     * is pressed.
     */
    ArrayList<Service> stampItems;
    /**
     * Products from the "product_data" argument, used the same way by the product picker.
     */
    ArrayList<Product> productItems;
    RequestTask activeTask = null;
    /**
     * Holds the tab indicator views. Each child is tagged with its own index so the touch listener
     * knows which tab was pressed.
     */
    TabWidget tabWidget;
    TabHost tabHost;
    /**
     * Values built for the last stamp or reward request. onSaveResult copies them into loyalty
     * when the server accepts, so they have to keep their values between sending and the reply.
     */
    String stampLabels,stampEntries,stampNumber,stampType,rewardLabels,rewardEntries,rewardType,rewardNumber;
    /**
     * Sections of the stamps and rewards tabs that are shown, hidden or resized by type;
     * popupContainer is the list layout inside the current picker popup.
     */
    LinearLayout rewardOptionsWrapper,rewardOptionsLabelWrapper,stampProductWrapper,stampServiceWrapper,rewardProductsWrapper,rewardServiceWrapper,popupContainer;
    /**
     * Count and free-text inputs. Each has a watcher that sets hasChanges on any edit, including
     * text set by code.
     */
    EditText rewardCountInput,stampOtherInput,rewardOtherInput,stampCountInput;
    SwitchCompat activeSwitch;
    RadioButton rewardProductRadio,rewardServiceRadio,stampOtherRadio,stampProductRadio,rewardOtherRadio,stampServiceRadio;
    TextView percentLabel,rewardCountLabel,stampChangeProductText,stampChangeServiceText,rewardChangeProductText,rewardChangeServiceText;
    LinearLayout productListRewards,rewardServiceList,stampProductList,stampServiceList;
    RelativeLayout rewardSwitcher,stampOtherWrapper,rewardOtherWrapper;
    /**
     * Index of the shown tab: 0 details, 1 stamps, 2 rewards, in the order the tabs are added. The
     * save handler and the touch check both branch on it.
     */
    int currentTab = 0;
    /**
     * Set by edits on the stamps and rewards tabs, by a stamp or reward save that fails, and by the
     * details-tab check on tab touch. While it is set, leaving a tab asks for confirmation.
     */
    boolean hasChanges;
    /**
     * Recycler inside the picker popup, replaced each time a picker opens.
     */
    RecyclerView itemList;

    private String pendingMessage="";
    boolean saving = false;
    int step = 1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView and parentContainer are set before the base onCreateView runs. createTabView
        // later inflates its indicators against parentContainer.
        rootView = inflater.inflate(R.layout.admin_preview_loyalty_fragment, container, false);
        parentContainer = container;
        super.onCreateView(inflater, container, savedInstanceState);


        // The arguments are expected to hold the program, the service list and the product list
        // under these keys, plus the title shown by the activity.
        Bundle args = getArguments();
        loyalty =(Loyalty) args.getSerializable("reward_data");
        stampItems = (ArrayList<Service>) args.getSerializable("serviec_data");
        productItems = (ArrayList<Product>) args.getSerializable("product_data");
        ((MyApp)getActivity()).applyToolbarTheme(false, true);
        ((MyApp)getActivity()).showMessage(args.getString("title"));
        initHeader();
        ((MyApp)getActivity()).actionMenuItem.setVisible(false);
        ((MyApp)getActivity()).hideFab();

        // TabHost.setup looks up its TabWidget under the framework tabs id, so the layout has to
        // use that id for the indicator strip.
        tabWidget=((TabWidget) rootView.findViewById(android.R.id.tabs));

        tabHost =  (TabHost) rootView.findViewById(R.id.tabHost);
        // setup has to run before addTab, because it binds the widget and the content frame the
        // specs refer to.
        tabHost.setup();

        TabHost.TabSpec spec;



        // Tabs are added in a fixed order, which gives indices 0 details, 1 stamps and 2 rewards.
        // Every currentTab check relies on this order.
        spec = tabHost.newTabSpec("details");
        spec.setContent(R.id.tabDetails);
        spec.setIndicator(createTabView(getResources().getString(R.string.menu_label_397)));
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("stamps");
        spec.setContent(R.id.tabStamps);
        spec.setIndicator(createTabView(getResources().getString(R.string.stamps)));
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("rewards");
        spec.setContent(R.id.tabRewards);
        spec.setIndicator(createTabView(getResources().getString(R.string.rewards)));
        tabHost.addTab(spec);

        // Runs on every tab switch, whether it comes from a user press or from setCurrentTab in
        // code.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Keeps currentTab in step with the host before the headers are restyled.
                currentTab = tabHost.getCurrentTab();
                headerCollapsed=false;
                updateTabHeaders();
                if(currentTab==2) {
                    // The rewards form is rebuilt on each visit to tab 2. Its fields are reloaded
                    // from loyalty, its listeners are bound again, and hasChanges is cleared at
                    // its end.
                    initRewardForm();
                }
                // The header is forced visible on the stamps and rewards tabs. On the details tab
                // it keeps the state the scroll callback last set.
                if(currentTab!=0) {
                    showHeader();
                }
            }
        });


        // Each indicator gets its index as a tag and a touch listener that can hold the switch
        // back while there are unsaved edits.
        for(int i=0;i<tabWidget.getTabCount();i++)
        {
            tabWidget.getChildAt(i).setTag(i);
            tabWidget.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    switch (arg1.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        // Only the release decides. Returning true consumes the touch so the host
                        // does not switch; returning false lets it switch as usual.
                        case MotionEvent.ACTION_UP:
                            // On the details tab, compare the form fields with the stored values
                            if (currentTab==0 && (
                                    !((FormOption)(((Spinner)rootView.findViewWithTag("md_program_type")).getItemAtPosition(((Spinner)rootView.findViewWithTag("md_program_type")).getSelectedItemPosition()))).getValue().equals(loyalty.getProgramType())||
                                            !((EditText)rootView.findViewWithTag("md_head")).getText().toString().equals(loyalty.getHead()) ||
                                            !((EditText)rootView.findViewWithTag("md_desc")).getText().toString().equals(loyalty.getDescription()) ||
                                            !((EditText)rootView.findViewWithTag("md_disclaimer")).getText().toString().equals(loyalty.getDisclaimer()) ||
                                            !((TextView)rootView.findViewWithTag("1_valid_field")).getText().toString().equals(Utils.formatDate(String.format("%s 00:00:00",loyalty.getValidFrom()))) ||
                                            !((TextView)rootView.findViewWithTag("2_valid_field")).getText().toString().equals(Utils.formatDate(String.format("%s 00:00:00",loyalty.getValidTo())))
                                    )) {
                                // Any difference from loyalty counts as an unsaved edit. Stored
                                // dates are compared after Utils.formatDate is applied to the day
                                // with a midnight time added.
                                hasChanges=true;
                            }
                            // Pressing the tab that is already shown never prompts.
                            final int clickedTab = (Integer) arg0.getTag();
                            if(hasChanges && clickedTab!=currentTab) {
                                // Choosing yes switches through setCurrentTab, which does not pass
                                // through this touch listener. It also leaves hasChanges set; only
                                // initRewardForm or a sent save clears it.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getActivity().getResources().getString(R.string.save_confirmation))
                                        .setMessage(getActivity().getResources().getString(R.string.continue_without_save))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                tabHost.setCurrentTab(clickedTab);
                                                return;
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null).show();
                                return true;
                            }
                            return false;
                    }
                    return false;

                }
            });
        }
        // After the first addTab the host already sits on tab 0, so this call does not fire the
        // change listener. That is why the headers are styled directly on the next line.
        tabHost.setCurrentTab(currentTab);
        updateTabHeaders();

        ((ScrollViewExt)rootView.findViewById(R.id.detailsScroll)).setScrollViewListener(this);
        ((ScrollViewExt)rootView.findViewById(R.id.stampsScroll)).setScrollViewListener(this);
        ((ScrollViewExt)rootView.findViewById(R.id.rewardScroll)).setScrollViewListener(this);

        ((MyApp)getActivity()).refreshNeeded = false;

        // Besides wiring the button, this builds the details form and the stamp options.
        initSaveButton();
        // Setup writes into inputs and checks radios, which fires their watchers and listeners.
        // Clearing the flag here makes a fresh screen count as unchanged.
        hasChanges = false;
        ((MyApp)getActivity()).fadeInHeader(false);
        return rootView;
    }

    /**
     * Resets every indicator to black text at 40% opacity with a transparent bar (ARGB 0). It then
     * gives the selected tab full opacity, dark blue text and a dark blue bar.
     */
    private void updateTabHeaders() {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.textView);
            tv.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
            tv.setAlpha(0.4f);
            ((LinearLayout)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.indicator)).setBackgroundColor(0);
        }
        TextView tv1 = (TextView) tabHost.getCurrentTabView().findViewById(R.id.textView);
        tv1.setAlpha(1f);
        tv1.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlueDark));
        ((LinearLayout)tabHost.getCurrentTabView().findViewById(R.id.indicator)).setBackgroundColor(ContextCompat.getColor(getContext(),R.color.adminBlueDark));
    }

    /**
     * Builds one tab indicator a third of SCREEN_WIDTH wide, so the three tabs fill the width.
     * With a width of 1080 each tab is 360; with 1000, integer division gives 333.
     */
    private View createTabView(String text) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_layout_no_img, parentContainer, false);
        // The layout params come from inflating against parentContainer, and this cast needs them
        // to be FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        params.width = AnimationConfig.SCREEN_WIDTH/3;
        TextView centerteredTxt = (TextView) view.findViewById(R.id.textView);
        centerteredTxt.setTypeface(typeface);
        centerteredTxt.setText(text);
        return view;
    }


    /**
     * Colors the save button and routes its presses to onClick, then builds the details form and
     * the stamp options. The stamp views therefore exist once this returns.
     */
    private void initSaveButton() {

        LinearLayout saveBtn =(LinearLayout) rootView.findViewById(R.id.btn_save_form);
        saveBtn.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.adminBlueDark));

        saveBtn.setOnClickListener(this);
        // On release, a clickable button without focus is clicked here directly. Returning false
        // leaves the event to the view's own handling as well.
        saveBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // While a save is pending the button is not clickable, so releases in that
                    // time are ignored here.
                    if (!v.hasFocus() && v.isClickable()) {
                        v.performClick();
                    }
                }
                return false;
            }
        });

        populateStampForm();
        initStampOptions();
    }

    /**
     * Builds the details form from loyalty into the first tab. It also sets the request type and
     * action for the details save, and getJSON branches on requestType "loyaltyDetails".
     */
    private void populateStampForm() {
        requestType="loyaltyDetails"; requestAction="setLoyaltyDetails";
        LinearLayout inner = (LinearLayout) rootView.findViewById(R.id.tabHomeContent);
        buildForm(loyalty,inner);
        // A new program (id "0") gets a next label on the button, and its stamps and rewards tabs
        // stay disabled until getJSON receives its id.
        if(loyalty.getId().equals("0")) {
            ((TextView)rootView.findViewById(R.id.saveText)).setText(getResources().getString(R.string.next));
            tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
            tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);
        }
    }

    /**
     * Binds the stamp-type radios, lists and inputs, then shows the stored stamp count and type.
     * The three radios behave as one group through selectStampType, which unchecks all of them and
     * checks one.
     */
    private void initStampOptions() {

        stampProductRadio= (RadioButton) rootView.findViewById(R.id.radioProduct);
        // Button tinting needs Lollipop or later, so older devices keep the default tint. The
        // color is the appManagerColor preference parsed as a color string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stampProductRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
        }
        // Only a change to checked matters. The unchecking done inside selectStampType reports
        // false and is ignored.
        stampProductRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hasChanges=true;
                    selectStampType("product");
                }
            }
        });
        // The service radio follows the same pattern and shows the service list.
        stampServiceRadio = (RadioButton) rootView.findViewById(R.id.radioService);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stampServiceRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
        }
        stampServiceRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hasChanges=true;
                    selectStampType("service");
                }
            }
        });
        // The other radio shows the free-text input instead of a list.
        stampOtherRadio= (RadioButton) rootView.findViewById(R.id.radioOther);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stampOtherRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
        }
        stampOtherRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hasChanges=true;
                    selectStampType("other");
                }
            }
        });

        stampProductList = (LinearLayout) rootView.findViewById(R.id.productList);
        stampServiceList = (LinearLayout) rootView.findViewById(R.id.serviceList);
        stampOtherWrapper = (RelativeLayout) rootView.findViewById(R.id.otherWrapper);
        stampChangeProductText = (TextView)rootView.findViewById(R.id.textChangeProduct);
        stampChangeServiceText = (TextView)rootView.findViewById(R.id.textChangeService);
        // Both change links reach onClick, which opens the matching picker by view id.
        stampChangeServiceText.setOnClickListener(this);
        stampChangeProductText.setOnClickListener(this);

        stampOtherInput = (EditText) rootView.findViewById(R.id.otherEditText);
        // Any edit, typed or set by selectStampType, marks unsaved changes.
        stampOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                hasChanges=true;
            }
        });
        stampCountInput = (EditText) rootView.findViewById(R.id.textBoxNumberOfStamps);
        stampCountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                hasChanges=true;
            }
        });

        // Setting the stored count fires the watcher below this input. onCreateView clears
        // hasChanges afterwards.
        stampCountInput.setText(loyalty.getStampNumber());

        // Shows the list or input for the stored stamp type. A type matching none of the cases
        // leaves all three radios unchecked and every section hidden.
        selectStampType(loyalty.getStampType());

    }










    /**
     * Rebuilds the rewards tab from loyalty on each visit. It resets the layout to its defaults,
     * loads the count and text, adapts labels and sections to the program type, binds the radios
     * and selects the stored reward type. It ends by clearing hasChanges, because loading values
     * fires the watchers.
     */
    private void initRewardForm() {
        rewardCountLabel   = (TextView) rootView.findViewById(R.id.numberofRewardsLabel);
        percentLabel   = (TextView) rootView.findViewById(R.id.percentLabel);
        rewardOptionsWrapper = (LinearLayout) rootView.findViewById(R.id.radioBoxesWrapper);
        rewardOptionsLabelWrapper = (LinearLayout) rootView.findViewById(R.id.radioBoxesLabelWrapper);
        rewardSwitcher = (RelativeLayout) rootView.findViewById(R.id.selectorSwitcher);
        activeSwitch=(SwitchCompat) rootView.findViewById(R.id.isActive);
        // These are the defaults before the program-type switch: switch and percent label hidden,
        // options visible with no padding, a white background and content height. Only the
        // discount branch changes them.
        rewardSwitcher.setVisibility(View.GONE);
        percentLabel.setVisibility(View.GONE);
        rewardOptionsWrapper.setVisibility(View.VISIBLE);
        rewardOptionsWrapper.setPadding(0, 0, 0, 0);
        rewardOptionsWrapper.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));
        rewardOptionsWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rewardOptionsWrapper.requestLayout();
        rewardCountInput =  (EditText) rootView.findViewById(R.id.textBoxNumberOfRewards);
        rewardCountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                hasChanges=true;
            }
        });
        // Loading the stored number fires this watcher; the final reset at the end of the method
        // undoes it.
        rewardCountInput.setText(loyalty.getRewardNumber());
        // The other-text input also marks changes on any edit.
        rewardOtherInput = (EditText) rootView.findViewById(R.id.otherEditTextRewards);
        rewardOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                hasChanges=true;
            }
        });


         // For "plus" the reward options are hidden and only the count remains. For "discount" the
         // count is relabelled, the option labels are hidden, the on/off switch and percent label
         // appear, and the options are padded and tinted. For "gift" the options stay and defaults
         // are filled when no reward type is set. Any other type keeps the defaults above.
         switch (loyalty.getProgramType()) {
                    case "plus":
                         rewardCountLabel.setText(getActivity().getResources().getString(R.string.rewards_given));
                         rewardOptionsWrapper.setVisibility(View.GONE);
                         break;
                    case "discount":
                         rewardCountLabel.setText(getActivity().getResources().getString(R.string.discount_awarded));
                         rewardOptionsLabelWrapper.setVisibility(View.GONE);
                         rewardSwitcher.setVisibility(View.VISIBLE);
                         percentLabel.setVisibility(View.VISIBLE);
                          // The switch is on when a reward type is stored. With none stored, the
                          // options start collapsed at height 0.
                          activeSwitch.setChecked(!loyalty.getRewardType().equals(""));
                          if(loyalty.getRewardType().equals("")){
                              rewardOptionsWrapper.getLayoutParams().height = 0;
                              rewardOptionsWrapper.requestLayout();
                          }
                         // 15 dp of padding, converted to pixels, on every side.
                         int pad= Utils.dpToPx(15);
                         rewardOptionsWrapper.setPadding(pad,pad,pad,pad);
                          rewardOptionsWrapper.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.adminBackgrowndColor));
                         break;
                    case "gift":
                        rewardCountLabel.setText(getActivity().getResources().getString(R.string.rewards_given));
                        // A gift with no reward type defaults to "other", with count 1 and the
                        // gift text as its entry, both in the inputs and in loyalty.
                        // selectRewardType below then checks the other radio and shows that text.
                        if(loyalty.getRewardType().isEmpty()){
                            loyalty.setRewardType("other");
                            rewardCountInput.setText("1");
                            rewardOtherInput.setText(getActivity().getResources().getString(R.string.gift));
                            loyalty.setRewardEntry(getActivity().getResources().getString(R.string.gift));
                        }
                         break;
                }

         // Turning the switch on animates the options open; turning it off animates from the
         // current height down to 0.
         activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Utils.animateHeight(0, 700, 400, rewardOptionsWrapper);
                    // The 430 ms delay outlasts the 400 passed to the animation. Content height
                    // then replaces the fixed 700, so the wrapper fits whatever it holds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rewardOptionsWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            rewardOptionsWrapper.requestLayout();
                        }
                    }, 430);

                }
                else{
                    Utils.animateHeight(rewardOptionsWrapper.getHeight(), 0, 400, rewardOptionsWrapper);
                }
            }
        });

        // Reward radios follow the stamp pattern: tinted on Lollipop and later, marking changes
        // and reselecting through selectRewardType when checked.
        rewardProductRadio= (RadioButton) rootView.findViewById(R.id.radioProductRewards);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rewardProductRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
        }
        rewardProductRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hasChanges=true;
                    selectRewardType("product");
                }
            }
        });
        rewardServiceRadio = (RadioButton) rootView.findViewById(R.id.radioServiceRewards);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rewardServiceRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
        }
        rewardServiceRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hasChanges=true;
                    selectRewardType("service");
                }
            }
        });
        rewardOtherRadio= (RadioButton) rootView.findViewById(R.id.radioOtherRewards);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rewardOtherRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utils.getPref("appManagerColor"))));
        }
        rewardOtherRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hasChanges=true;
                    selectRewardType("other");
                }
            }
        });

        // Lists, other input and change links for the reward side. The links open pickers with
        // type "reward".
        productListRewards = (LinearLayout) rootView.findViewById(R.id.productListRewards);
        rewardServiceList = (LinearLayout) rootView.findViewById(R.id.serviceListRewards);
        rewardOtherWrapper = (RelativeLayout) rootView.findViewById(R.id.otherWrapperRewards);
        rewardChangeProductText = (TextView)rootView.findViewById(R.id.textChangeProductRewards);
        rewardChangeServiceText = (TextView)rootView.findViewById(R.id.textChangeServiceRewards);
        rewardChangeServiceText.setOnClickListener(this);
        rewardChangeProductText.setOnClickListener(this);
        // Shows the section for the stored reward type. For a gift with none stored, this is now
        // "other".
        selectRewardType(loyalty.getRewardType());

        // Cleared last, after every change made by code above.
        hasChanges = false;

    }
    /**
     * Shows the section for one stamp type. Everything is first reset to unchecked, black and
     * hidden, then the matching radio is checked and its section shown. Product and service lists
     * are redrawn from loyalty as one single-line, ellipsized label per item. The change link
     * reads change once there is at least one item.
     */
    private void selectStampType(String type){
        // Unchecking first also fires the listeners with false, which they ignore.
        stampProductRadio.setChecked(false);
        stampServiceRadio.setChecked(false);
        stampOtherRadio.setChecked(false);
        stampProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        stampServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        stampOtherRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        stampProductList.setVisibility(View.GONE);
        stampServiceList.setVisibility(View.GONE);
        stampOtherWrapper.setVisibility(View.GONE);
        stampChangeProductText.setVisibility(View.GONE);
        stampChangeServiceText.setVisibility(View.GONE);
        switch (type) {
            case "product":
                stampProductRadio.setChecked(true);
                stampProductList.setVisibility(View.VISIBLE);
                // Cleared before the refill so that repeated calls do not duplicate lines.
                stampProductList.removeAllViews();
                stampChangeProductText.setVisibility(View.VISIBLE);
                if(loyalty.getStampProducts().size()>0){
                    stampChangeProductText.setText(getActivity().getResources().getString(R.string.change));
                    for (AttributeValue av:loyalty.getStampProducts()) {
                        TextViewOpenSansRegular t = new TextViewOpenSansRegular(getContext());
                        t.setText(av.getLabel());
                        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        t.setMaxLines(1);
                        t.setEllipsize(TextUtils.TruncateAt.END);
                        t.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                        stampProductList.addView(t);
                    }
                }
                break;
            case "service":
                stampServiceRadio.setChecked(true);
                // Service labels are redrawn the same way from the stamp services.
                stampServiceList.removeAllViews();
                stampServiceList.setVisibility(View.VISIBLE);
                stampChangeServiceText.setVisibility(View.VISIBLE);
                if(loyalty.getStampServices().size()>0){
                    stampChangeServiceText.setText(getActivity().getResources().getString(R.string.change));
                    for (AttributeValue av:loyalty.getStampServices()) {
                        TextViewOpenSansRegular t = new TextViewOpenSansRegular(getContext());
                        t.setText(av.getLabel());
                        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        t.setMaxLines(1);
                        t.setEllipsize(TextUtils.TruncateAt.END);
                        t.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                        stampServiceList.addView(t);
                    }
                }
                break;
            case "other":
                stampOtherRadio.setChecked(true);
                stampOtherWrapper.setVisibility(View.VISIBLE);
                // The text box shows the stored entry only when the stored type is already other.
                // Switching from product or service therefore does not put ids into it.
                stampOtherInput.setText(loyalty.getStampType().equals("other") ? loyalty.getStampEntry() : "");
                break;
            }
    }


    /*REWARD SECTIONS */

    private void selectRewardType(String type){
        // Same steps as selectStampType, applied to the reward radios, lists and other input,
        // reading the reward lists and entry from loyalty.
        rewardProductRadio.setChecked(false);
        rewardServiceRadio.setChecked(false);
        rewardOtherRadio.setChecked(false);
        rewardProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        rewardServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        rewardOtherRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        productListRewards.setVisibility(View.GONE);
        rewardServiceList.setVisibility(View.GONE);
        rewardOtherWrapper.setVisibility(View.GONE);
        rewardChangeProductText.setVisibility(View.GONE);
        rewardChangeServiceText.setVisibility(View.GONE);
        switch (type) {
            case "product":
                rewardProductRadio.setChecked(true);
                productListRewards.setVisibility(View.VISIBLE);
                // Emptied before the product labels are added again.
                productListRewards.removeAllViews();
                rewardChangeProductText.setVisibility(View.VISIBLE);
                if(loyalty.getRewardProducts().size()>0){
                    rewardChangeProductText.setText(getActivity().getResources().getString(R.string.change));
                    for (AttributeValue av:loyalty.getRewardProducts()) {
                        TextViewOpenSansRegular t = new TextViewOpenSansRegular(getContext());
                        t.setText(av.getLabel());
                        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        t.setMaxLines(1);
                        t.setEllipsize(TextUtils.TruncateAt.END);
                        t.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                        productListRewards.addView(t);
                    }
                }
                break;
            case "service":
                rewardServiceRadio.setChecked(true);
                rewardServiceList.removeAllViews();
                rewardServiceList.setVisibility(View.VISIBLE);
                rewardChangeServiceText.setVisibility(View.VISIBLE);
                if(loyalty.getRewardServices().size()>0){
                    rewardChangeServiceText.setText(getActivity().getResources().getString(R.string.change));
                    for (AttributeValue av:loyalty.getRewardServices()) {
                        TextViewOpenSansRegular t = new TextViewOpenSansRegular(getContext());
                        t.setText(av.getLabel());
                        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        t.setMaxLines(1);
                        t.setEllipsize(TextUtils.TruncateAt.END);
                        t.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                        rewardServiceList.addView(t);
                    }
                }
                break;
            case "other":
                rewardOtherRadio.setChecked(true);
                rewardOtherWrapper.setVisibility(View.VISIBLE);
                // A stored entry fills the text box only when it belongs to type other.
                rewardOtherInput.setText(loyalty.getRewardType().equals("other") ? loyalty.getRewardEntry() : "");
                break;
        }
    }


    /*Showing popup section*/

    private void showStampPicker(final String type) {
        ((MyApp)getActivity()).showPopupSimple(getResources().getString(R.string.connect_services));
        ((TextView)((MyApp)getActivity()).popupView.findViewById(R.id.popupLabel)).setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlueDark));
        ((MyApp)getActivity()).popupAutoClose = false;
        // Opens the service picker for the stamp or reward side ("stamp" or "reward"). Auto-close
        // is turned off, so the popup stays until the OK handler calls hidePopup.
        LinearLayout popData =(LinearLayout) getActivity().findViewById(R.id.popupData);
        // With attachToRoot true, inflate returns popData itself, and the list is then looked up
        // inside it.
        popupContainer = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.admin_popup_list, popData, true);

        itemList = (RecyclerView) popupContainer.findViewById(R.id.listBtnList);
        // A service is marked selected when its id appears in that side's comma-separated entry.
        // With entry "4,9", the services with ids 4 and 9 start selected and all others do not. An
        // empty entry clears every flag without splitting.
        for (Service service : stampItems) {
            switch (type) {
                case "stamp":
                    if (!loyalty.getStampEntry().equals("")) {
                        if (Arrays.asList(loyalty.getStampEntry().split(",")).contains(String.valueOf(service.getId()))) {
                            service.setSelected(true);
                        } else {
                            service.setSelected(false);
                        }

                    } else {
                        service.setSelected(false);
                    }
                    break;
                case "reward":
                    // The reward side checks against the reward entry in the same way.
                    if (!loyalty.getRewardEntry().equals("")) {
                        if (Arrays.asList(loyalty.getRewardEntry().split(",")).contains(String.valueOf(service.getId()))) {
                            service.setSelected(true);
                        } else {
                            service.setSelected(false);
                        }

                    } else {
                        service.setSelected(false);
                    }
                    break;
            }
        }
        // Item click and long-click callbacks passed here do nothing.
        stampAdapter =new StampAdapter(getActivity(), stampItems,R.layout.admin_employee_service_element, new StampAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final Service item) {

            }
        }, new StampAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(Service item) {
            }
        });
        itemList.setLayoutManager(new LinearLayoutManager(getContext()));
        itemList.setAdapter(stampAdapter);

        // The OK and close icons belong to the activity's popup and are tinted dark blue. The OK
        // listener is replaced on every opening, so it always uses this call's type.
        ImageView okButton   = (ImageView) getActivity().findViewById(R.id.btnOkPopUp);
        okButton.setVisibility(View.VISIBLE);
        Utils.tintImage(okButton, ContextCompat.getColor(getContext(),R.color.adminBlueDark));
        Utils.tintImage((ImageView) getActivity().findViewById(R.id.btnClosePopUp), ContextCompat.getColor(getContext(),R.color.adminBlueDark));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selected services are collected in list order. Their ids are joined with commas
                // into the side's entry, and their names are joined into the labels given with it
                // to the services setter.
                hasChanges = true;
                List<String> serviceIds = new LinkedList<>();
                List<String> serviceLabels = new LinkedList<>();
                for (Service s : stampItems) {
                    if(s.isSelected()){
                        serviceIds.add(String.valueOf(s.getId()));
                        serviceLabels.add(s.getName());
                    }
                }
                switch (type) {
                    case "stamp":
                        loyalty.setStampEntry(Utils.join(serviceIds,","));
                        loyalty.setStampServices(loyalty.getStampEntry(), Utils.join(serviceLabels,","));
                        // The list under the radio is redrawn from loyalty. With nothing selected,
                        // the entry is empty and the link goes back to the menu_label_323 text.
                        stampServiceList.removeAllViews();

                        if (loyalty.getStampServices().size() > 0) {
                            stampChangeServiceText.setText(getActivity().getResources().getString(R.string.change));
                            for (AttributeValue av : loyalty.getStampServices()) {
                                TextViewOpenSansRegular t = new TextViewOpenSansRegular(getContext());
                                t.setText(av.getLabel());
                                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                t.setMaxLines(1);
                                t.setEllipsize(TextUtils.TruncateAt.END);
                                t.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                                stampServiceList.addView(t);
                            }
                        } else {
                            stampChangeServiceText.setText(getActivity().getResources().getString(R.string.menu_label_323));
                        }
                        break;
                    case "reward":
                        // The reward side writes the reward entry and services and redraws the
                        // reward service list in the same way.
                        loyalty.setRewardEntry(Utils.join(serviceIds,","));
                        loyalty.setRewardServices(loyalty.getRewardEntry(), Utils.join(serviceLabels,","));
                        rewardServiceList.removeAllViews();
                        if (loyalty.getRewardServices().size() > 0) {
                            rewardChangeServiceText.setText(getActivity().getResources().getString(R.string.change));
                            for (AttributeValue av : loyalty.getRewardServices()) {
                                TextViewOpenSansRegular t = new TextViewOpenSansRegular(getContext());
                                t.setText(av.getLabel());
                                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                t.setMaxLines(1);
                                t.setEllipsize(TextUtils.TruncateAt.END);
                                t.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                                rewardServiceList.addView(t);
                            }
                        } else {
                            rewardChangeServiceText.setText(getActivity().getResources().getString(R.string.menu_label_323));
                        }
                        break;
                }
                ((MyApp) getActivity()).hidePopup();

            }
        });
    }


    /**
     * Same flow as the service picker, over productItems with ProductAdapter and the product
     * lists. One entry per side is shared by products and services, so confirming here replaces
     * any service ids stored there.
     */
    private void showProductPicker(final String type) {
        ((MyApp)getActivity()).showPopupSimple(getResources().getString(R.string.connect_products));
        ((TextView)((MyApp)getActivity()).popupView.findViewById(R.id.popupLabel)).setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlueDark));
        ((MyApp)getActivity()).popupAutoClose = false;
        LinearLayout popData =(LinearLayout) getActivity().findViewById(R.id.popupData);
        popupContainer = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.admin_popup_list, popData, true);

        itemList = (RecyclerView) popupContainer.findViewById(R.id.listBtnList);
        // Product flags are set from that side's entry: with entry "2,5", the products with ids 2
        // and 5 start selected.
        for (Product product : productItems) {
            switch (type) {
                case "stamp":
                    if (!loyalty.getStampEntry().equals("")) {
                        if (Arrays.asList(loyalty.getStampEntry().split(",")).contains(String.valueOf(product.getId()))) {
                            product.setSelected(true);
                        } else {
                            product.setSelected(false);
                        }

                    } else {
                        product.setSelected(false);
                    }
                    break;
                case "reward":
                    if (!loyalty.getRewardEntry().equals("")) {
                        if (Arrays.asList(loyalty.getRewardEntry().split(",")).contains(String.valueOf(product.getId()))) {
                            product.setSelected(true);
                        } else {
                            product.setSelected(false);
                        }

                    } else {
                        product.setSelected(false);
                    }
                    break;
            }
        }
        productAdapter =new ProductAdapter(getActivity(), productItems,R.layout.admin_cat_prod_element, new ProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final Product item) {

            }
        }, new ProductAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(Product item) {
            }
        });
        itemList.setLayoutManager(new LinearLayoutManager(getContext()));
        itemList.setAdapter(productAdapter);

        // The OK listener is bound again for this product picker, replacing any set by a service
        // picker.
        ImageView okButton   = (ImageView) getActivity().findViewById(R.id.btnOkPopUp);
        okButton.setVisibility(View.VISIBLE);
        Utils.tintImage(okButton, ContextCompat.getColor(getContext(),R.color.adminBlueDark));
        Utils.tintImage((ImageView) getActivity().findViewById(R.id.btnClosePopUp), ContextCompat.getColor(getContext(),R.color.adminBlueDark));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selected products become the side's entry and labels, and the side's product
                // list is redrawn from loyalty.
                hasChanges = true;
                List<String> productIds = new LinkedList<>();
                List<String> productLabels = new LinkedList<>();
                for (Product p : productItems) {
                    if(p.isSelected()){
                        productIds.add(String.valueOf(p.getId()));
                        productLabels.add(p.getName());
                    }
                }
                switch (type) {
                    case "stamp":
                        loyalty.setStampEntry(Utils.join(productIds,","));
                        loyalty.setStampProducts(loyalty.getStampEntry(), Utils.join(productLabels,","));
                        stampProductList.removeAllViews();

                        if (loyalty.getStampProducts().size() > 0) {
                            stampChangeProductText.setText(getActivity().getResources().getString(R.string.change));
                            for (AttributeValue av : loyalty.getStampProducts()) {
                                TextViewOpenSansRegular t = new TextViewOpenSansRegular(getContext());
                                t.setText(av.getLabel());
                                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                t.setMaxLines(1);
                                t.setEllipsize(TextUtils.TruncateAt.END);
                                t.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                                stampProductList.addView(t);
                            }
                        } else {
                            stampChangeProductText.setText(getActivity().getResources().getString(R.string.menu_label_323));
                        }
                        break;
                    case "reward":
                        // The reward side writes the reward entry and products, then redraws
                        // productListRewards.
                        loyalty.setRewardEntry(Utils.join(productIds,","));
                        loyalty.setRewardProducts(loyalty.getRewardEntry(), Utils.join(productLabels,","));
                        productListRewards.removeAllViews();

                        if (loyalty.getRewardProducts().size() > 0) {
                            rewardChangeProductText.setText(getActivity().getResources().getString(R.string.change));
                            for (AttributeValue av : loyalty.getRewardProducts()) {
                                TextViewOpenSansRegular t = new TextViewOpenSansRegular(getContext());
                                t.setText(av.getLabel());
                                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                t.setMaxLines(1);
                                t.setEllipsize(TextUtils.TruncateAt.END);
                                t.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                                productListRewards.addView(t);
                            }
                        } else {
                            rewardChangeProductText.setText(getActivity().getResources().getString(R.string.menu_label_323));
                        }
                        break;
                }
                ((MyApp) getActivity()).hidePopup();

            }
        });
    
    }

    /**
     * Restores the activity's title view when the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp)getActivity()).showTitleView();

    }
    /**
     * Adapters of the most recent picker; each opening builds a new one.
     */
    StampAdapter stampAdapter = null;
    ProductAdapter productAdapter = null;
    /**
     * Dispatches by view id. The four change links open a product or service picker for the stamp
     * or reward side, and the save button saves the tab in view.
     */
    @Override
    public void onClick(View view) {

        if(view.getId()==R.id.textChangeServiceRewards){
            showStampPicker("reward");
        }
        if(view.getId()==R.id.textChangeService){
            showStampPicker("stamp");
        }
        if(view.getId()==R.id.textChangeProductRewards){
            showProductPicker("reward");
        }
        if(view.getId()==R.id.textChangeProduct){
            showProductPicker("stamp");
        }
        if (view.getId() == R.id.btn_save_form) {
            // Disabled until the outcome is known. A validation failure re-enables it below, and
            // onSaveResult re-enables it after a stamp or reward reply.
            view.setClickable(false);
            boolean ready = true;
            if(currentTab==0){
               // The details tab hands the press to the base fragment; getJSON handles its reply.
               super.onClick(view);
            }
            if(currentTab==1){
                // The count must be non-empty after trimming and must not be exactly "0". " 3 "
                // trims to "3" and passes, and so does "00", since it is not the string "0". A
                // failing field gets a red background on its parent, a passing one gray.
                stampNumber = stampCountInput.getText().toString().trim();
                if (stampNumber.isEmpty()||stampNumber.equals("0")) {
                    ready = false;
                    ((LinearLayout) stampCountInput.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                } else {
                    ((LinearLayout) stampCountInput.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                }
                // The checked type needs content: at least one product or service in loyalty, or
                // other text that is non-empty and not "0". A radio label turns red when its list
                // is empty.
                if (stampProductRadio.isChecked()) {
                    if(loyalty.getStampProducts().size()==0) {
                        ready = false;
                        stampProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.red));
                    }else{
                        stampProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                    }
                } else {
                    stampProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                }
                if (stampServiceRadio.isChecked()) {
                    if(loyalty.getStampServices().size()==0) {
                        ready = false;
                        stampServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.red));
                    }else{
                        stampServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                    }
                }else{
                    stampServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                }

                if (stampOtherRadio.isChecked()) {
                    String other = stampOtherInput.getText().toString().trim();
                    if (other.isEmpty()||other.equals("0")) {
                        ready = false;
                        ((LinearLayout) stampOtherInput.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                    } else {
                        ((LinearLayout) stampOtherInput.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                    }
                }
                // The payload follows the checked type. Product or service sends comma-joined ids
                // and labels taken from loyalty, and other sends the trimmed text as the entry
                // with no labels. If no radio is checked, type, entry and labels go out empty.
                if (ready) {
                    SaveRequest saveRequest = new SaveRequest(getActivity(), this);
                    stampType="";
                    stampEntries="";
                    stampLabels="";
                    if (stampProductRadio.isChecked()) {
                        stampType="product";
                        List<String> productIds = new LinkedList<>();
                        List<String> productLabels = new LinkedList<>();
                        for (AttributeValue av:loyalty.getStampProducts()){
                            productIds.add(String.valueOf(av.getId()));
                            productLabels.add(av.getLabel());
                        }
                        stampEntries = Utils.join(productIds,",");
                        stampLabels = Utils.join(productLabels,",");
                        stampServiceList.removeAllViews();
                    }
                    if (stampServiceRadio.isChecked()) {
                        stampType="service";
                        List<String> serviceIds = new LinkedList<>();
                        List<String> serviceLabels = new LinkedList<>();
                        for (AttributeValue av:loyalty.getStampServices()){
                            serviceIds.add(String.valueOf(av.getId()));
                            serviceLabels.add(av.getLabel());
                        }
                        stampEntries = Utils.join(serviceIds,",");
                        stampLabels = Utils.join(serviceLabels,",");
                        stampProductList.removeAllViews();
                    }
                    if (stampOtherRadio.isChecked()){
                        stampType="other";
                        stampEntries=stampOtherInput.getText().toString().trim();
                        stampLabels="";
                        stampServiceList.removeAllViews();
                        stampProductList.removeAllViews();
                    }
                    // Keys sent: the business id from the session, the program id, and the stamp
                    // number, type, entry and labels.
                    JSONObject job;
                    job = new JSONObject();
                    try {
                        job.put("bizid",((MyApp)getActivity()).session.getBizId());
                        job.put("loyalty_id", loyalty.getId());
                        job.put("md_stamp_number", stampNumber);
                        job.put("md_stamp_type", stampType);
                        job.put("md_stamp_entry", stampEntries);
                        job.put("md_stamp_labels", stampLabels);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    saveRequest.saveStamps(job);
                    // Cleared once the request is sent. onSaveResult sets it again if the save
                    // fails.
                    hasChanges = false;
                }else {
                    view.setClickable(true);
                    // The error toast reuses the activity's custom toast layout.
                    Utils.showToast(getActivity(), ((ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id)), getResources().getString(R.string.fill_required_fields),"error",false);
                }
            }

            if (currentTab==2) {
                rewardNumber = rewardCountInput.getText().toString().trim();
                // Radio labels are reset to black first, so earlier red marks clear.
                rewardProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                rewardServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                rewardOtherRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                if (rewardNumber.isEmpty()||rewardNumber.equals("0")) {
                    ready = false;
                    ((LinearLayout) rewardCountInput.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                } else {
                    ((LinearLayout) rewardCountInput.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                }
                // Type checks apply when the switch is on for a discount program, or for any gift
                // program, because && binds tighter than ||. For a plus program, or a discount
                // with the switch off, only the count is checked.
                if (activeSwitch.isChecked() && loyalty.getProgramType().equals("discount")||loyalty.getProgramType().equals("gift")) {
                    if (rewardProductRadio.isChecked()) {
                        if(loyalty.getRewardProducts().size()==0) {
                            ready = false;
                            rewardProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.red));
                        }else{
                            rewardProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                        }
                    }else{
                        rewardProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                    }
                    if (rewardServiceRadio.isChecked()) {
                        if(loyalty.getRewardServices().size()==0) {
                            ready = false;
                            rewardServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.red));
                        }else{
                            rewardServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                        }
                    }else{
                        rewardServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
                    }
                    if (rewardOtherRadio.isChecked()) {
                        String other = rewardOtherInput.getText().toString().trim();
                        if (other.isEmpty()||other.equals("0")) {
                            ready = false;
                            ((LinearLayout) rewardOtherInput.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                        } else {
                            ((LinearLayout) rewardOtherInput.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
                        }
                    }
                    // In those cases one of the three types must be chosen. With none checked, all
                    // three labels turn red.
                    if (!rewardProductRadio.isChecked() && !rewardServiceRadio.isChecked() && !rewardOtherRadio.isChecked()) {
                        ready = false;
                        rewardProductRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.red));
                        rewardServiceRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.red));
                        rewardOtherRadio.setTextColor(ContextCompat.getColor(getContext(),R.color.red));
                    }
                }

                if (ready) {
                    SaveRequest saveRequest = new SaveRequest(getActivity(), this);
                    rewardType="";
                    rewardEntries="";
                    rewardLabels="";

                    // The same condition decides whether type, entry and labels are filled;
                    // otherwise they go out empty. A discount saved with the switch off then
                    // stores an empty reward type, and the next initRewardForm shows the switch
                    // off with the options collapsed.
                    if (activeSwitch.isChecked() && loyalty.getProgramType().equals("discount")||loyalty.getProgramType().equals("gift")) {

                        if (rewardProductRadio.isChecked()) {
                            rewardType="product";
                            List<String> productIds = new LinkedList<>();
                            List<String> productLabels = new LinkedList<>();
                            for (AttributeValue av:loyalty.getRewardProducts()){
                                productIds.add(String.valueOf(av.getId()));
                                productLabels.add(av.getLabel());
                            }
                            rewardEntries = Utils.join(productIds,",");
                            rewardLabels = Utils.join(productLabels,",");
                            rewardServiceList.removeAllViews();
                        }
                        if (rewardServiceRadio.isChecked()) {
                            rewardType="service";
                            List<String> serviceIds = new LinkedList<>();
                            List<String> serviceLabels = new LinkedList<>();
                            for (AttributeValue av:loyalty.getRewardServices()){
                                serviceIds.add(String.valueOf(av.getId()));
                                serviceLabels.add(av.getLabel());
                            }
                            rewardEntries = Utils.join(serviceIds,",");
                            rewardLabels = Utils.join(serviceLabels,",");
                            productListRewards.removeAllViews();
                        }
                        if (rewardOtherRadio.isChecked()){
                            rewardType="other";
                            rewardEntries=rewardOtherInput.getText().toString().trim();
                            rewardLabels="";
                            rewardServiceList.removeAllViews();
                            productListRewards.removeAllViews();
                        }
                    }
                    // Keys sent: business id, program id, and the reward number, type, entry and
                    // labels.
                    JSONObject job;
                    job = new JSONObject();
                    try {
                        job.put("bizid", ((MyApp) getActivity()).session.getBizId());
                        job.put("loyalty_id", loyalty.getId());
                        job.put("md_reward_number", rewardNumber);
                        job.put("md_reward_type", rewardType);
                        job.put("md_reward_entry", rewardEntries);
                        job.put("md_reward_labels", rewardLabels);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    saveRequest.saveRewards(job);

                    // Cleared once sent; a failed reply sets it again.
                    hasChanges = false;
                } else {
                    view.setClickable(true);
                    Utils.showToast(getActivity(), ((ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id)), getResources().getString(R.string.fill_required_fields), "error", false);
                }
            }
        }
    }



    /**
     * Handles the details save reply after the base handler. Code "1" updates the button,
     * completes a new program, copies the form into loyalty and confirms. Code "0" shows the
     * server's message, and any other code a generic error. hasChanges is cleared whatever the
     * code.
     */
    @Override
    public void getJSON(int resourceType, String jsonString) {
        super.getJSON(resourceType, jsonString);
        JSONObject job;
        try {
            job = new JSONObject(jsonString);

            switch (requestType) {
                case "loyaltyDetails":
                    hasChanges = false;
                    if (job.getString("code").equals("1")) {
                        ((TextView)rootView.findViewById(R.id.saveText)).setText(getResources().getString(R.string.forms_update));
                        // A new program gets its id from "data". The form field of type "value"
                        // takes the same id, the stamps and rewards tabs are unlocked, and the
                        // user is moved to the stamps tab. Because the index changes, this fires
                        // the tab listener and restyles the headers.
                        if(loyalty.getId().equals("0")){
                            loyalty.setId(job.getString("data"));
                            for (FormField field : FormBuilder.fields){
                                // Only fields of type "value" take the new id; the other form
                                // fields keep their values.
                                if(field.getType().equals("value")) field.setValue(job.getString("data"));
                            }
                            tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);
                            tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(true);
                            currentTab=1;
                            // Because the index changes from 0 to 1, this fires the tab listener.
                            tabHost.setCurrentTab(currentTab);
                        }
                        // Copying the saved form values into loyalty makes the details-tab touch
                        // check find no difference until the form is edited again.
                        String spinnerValue =((FormOption)((Spinner)rootView.findViewWithTag("md_program_type")).getItemAtPosition(((Spinner)rootView.findViewWithTag("md_program_type")).getSelectedItemPosition())).getValue();
                        loyalty.setProgramType(spinnerValue);
                        loyalty.setHead(((EditText) rootView.findViewWithTag("md_head")).getText().toString());
                        loyalty.setDescription(((EditText) rootView.findViewWithTag("md_desc")).getText().toString());
                        loyalty.setDisclaimer(((EditText) rootView.findViewWithTag("md_disclaimer")).getText().toString());
                        // Displayed dates are turned into year-month-day, honouring the month-first setting
                        String dateField = ((TextView) rootView.findViewWithTag("1_valid_field")).getText().toString();
                        if (!dateField.isEmpty()) {
                            // Only the part before the first space is kept and split on "/". With
                            // display text "a/b/c", DATE_FORMAT "1" gives "c-a-b", and any other
                            // value gives "c-b-a". An empty field stores an empty date.
                            dateField = dateField.split(" ")[0];
                            String[] dateParts = dateField.split("/");
                            if(AnimationConfig.DATE_FORMAT.equals("1")) {
                                dateField = String.format("%s-%s-%s", dateParts[2], dateParts[0], dateParts[1]);
                            }else {
                                dateField = String.format("%s-%s-%s", dateParts[2], dateParts[1], dateParts[0]);
                            }
                            loyalty.setValidFrom(dateField);
                        }else{
                            loyalty.setValidFrom("");
                        }
                        // The end date goes through the same steps.
                        dateField = ((TextView) rootView.findViewWithTag("2_valid_field")).getText().toString();
                        if (!dateField.isEmpty()) {
                            dateField = dateField.split(" ")[0];
                            String[] dateParts = dateField.split("/");
                            if(AnimationConfig.DATE_FORMAT.equals("1")) {
                                dateField = String.format("%s-%s-%s", dateParts[2], dateParts[0], dateParts[1]);
                            }else {
                                dateField = String.format("%s-%s-%s", dateParts[2], dateParts[1], dateParts[0]);
                            }
                            loyalty.setValidTo(dateField);
                        }else{
                            loyalty.setValidTo("");
                        }

                        Utils.showSnackbar(rootView, getResources().getString(R.string.forms_saved), R.color.white, 0xff0000ff);
                    } else if (job.getString("code").equals("0")) {
                        // "message" holds a string resource name. A name with no matching resource
                        // yields 0, and the communication error is shown instead.
                        int resId =  getActivity().getResources().getIdentifier(job.getString("message"), "string", getActivity().getPackageName());
                        Utils.showToast(getActivity(), ((ViewGroup)rootView.findViewById(R.id.custom_toast_layout_id)), resId != 0 ? getResources().getString(resId) : getResources().getString(R.string.comunication_error), "error", false);
                    } else {
                        // Any code other than "1" or "0" shows the communication error.
                        Utils.showToast(getActivity(), ((ViewGroup)rootView.findViewById(R.id.custom_toast_layout_id)), getResources().getString(R.string.comunication_error), "error", false);
                    }
                    break;
            }

        } catch (JSONException e) {
            // A reply that cannot be parsed is only logged and leaves hasChanges untouched. A
            // missing "code" is logged after hasChanges has already been cleared.
            e.printStackTrace();
        }
    }

    /**
     * Shared by the three tab scroll views. At the top the header is shown and put back in place;
     * anywhere else it is hidden and offset by the scroll position y.
     */
    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
        Log.i("Scroll view: ",String.format("%s, %s, %s, %s",x,y,oldx,oldy));
        if(y==0) {
            showHeader();
            resetHeaderPosition();
        }else{
            hideHeader();
            setHeaderOffset(y);
        }

        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

    }

    /**
     * Receives SaveRequest outcomes and does nothing once the fragment has no activity. Type 0 is
     * a failed request whose message arrives as a String. Type 4 stores the stamp fields and type
     * 5 the reward fields, each from a JSON body with code and message. All three types hide the
     * progress dialog and make the save button clickable again.
     */
    @Override
    public void onSaveResult(int type, Object response) {
        JSONObject job;
        if(getActivity()!=null) {
            ((MyApp) getActivity()).hideProgressDialog();
            if (type == 0) {
                Utils.showToast(getActivity(), ((ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id)), (String) response, "error", false);
                // A failed request counts as unsaved again, so leaving the tab will prompt.
                hasChanges = true;
                rootView.findViewById(R.id.btn_save_form).setClickable(true);
            }
            if (type == 4) {
                ((MyApp) getActivity()).refreshNeeded = true;
                try {
                    job = new JSONObject(response.toString());
                    if (job.getString("code").equals("1")) {
                        // On code "1", the values captured when the request was built are stored
                        // in loyalty. Later pickers, the touch check and the rewards form then
                        // start from the saved state.
                        loyalty.setStampType(stampType);
                        loyalty.setStampNumber(stampNumber);
                        // The sent entry is copied for every type, so the stored entry always
                        // matches the saved stamp type.
                        loyalty.setStampEntry(stampEntries);
                        Utils.showSnackbar(rootView, getResources().getString(R.string.forms_saved), R.color.white, 0xff0000ff);
                    } else {
                        // Any other code restores hasChanges and shows the string resource named
                        // by message.
                        hasChanges = true;
                        int resId = getActivity().getResources().getIdentifier(job.getString("message"), "string", getActivity().getPackageName());
                        Utils.showToast(getActivity(), ((ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id)), getResources().getString(resId), "error", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Re-enabled whether or not the reply parsed.
                rootView.findViewById(R.id.btn_save_form).setClickable(true);
            }
            if (type == 5) {
                ((MyApp) getActivity()).refreshNeeded = true;
                try {
                    job = new JSONObject(response.toString());
                    // On code "1", the reward type, number and entry sent are stored in loyalty;
                    // the next visit to tab 2 rebuilds the form from them.
                    if (job.getString("code").equals("1")) {
                        loyalty.setRewardType(rewardType);
                        loyalty.setRewardNumber(rewardNumber);
                        // Same rule as for stamps. The sent entry is copied for every type, so it
                        // matches the saved reward type.
                        loyalty.setRewardEntry(rewardEntries);
                        Utils.showSnackbar(rootView, getResources().getString(R.string.forms_saved), R.color.white, 0xff0000ff);
                    } else {
                        // A rejected reward save restores hasChanges and shows the named message.
                        hasChanges = true;
                        int resId = getActivity().getResources().getIdentifier(job.getString("message"), "string", getActivity().getPackageName());
                        Utils.showToast(getActivity(), ((ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id)), getResources().getString(resId), "error", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Re-enabled after every reward reply.
                rootView.findViewById(R.id.btn_save_form).setClickable(true);
            }
        }
    }
}
