/*
 * Builds the welcome screen from business theme data stored as JSON under the biz_partial_data
 * preference: splash background, gradient, text and button colors, app name and logo. The
 * register, already-member and second no-text views send their clicks to the host BizBaseActivity,
 * and the privacy link opens the policy through it. Creating the view sets welcomeDismissed on the
 * activity, which BrowserFragment.onDetach reads. onStop puts back the top navigation bar hidden
 * here and, in layout type "1", the menu.
 */
package com.jaltaTix;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import com.paptap.R;
import com.squareup.picasso.Picasso;
import devTools.Utils;
import io.intercom.com.bumptech.glide.Glide;

public class WelcomeFragment extends BizBaseFragment{
    private View welcomeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        welcomeView = inflater.inflate(R.layout.frame_welcome, container, false);
        readArguments();
        activity = getActivity();
        collapseHeader(0);
        if(((BizBaseActivity)activity).verifyInProgress){
            ((BizBaseActivity)activity).showCredentialsScreen(false,false,true);
        } else if(((BizBaseActivity)activity).verifyInProgress){
            ((BizBaseActivity)activity).startCredentials(true);
        }
        getActivity().findViewById(R.id.topNavigationBar).setVisibility(View.GONE);
        ((BizBaseActivity)activity).welcomeDismissed = true;


        // Without stored partial data, all theming and click wiring below is skipped.
        if(!Utils.getPref("biz_partial_data").isEmpty()){
            try {
                JSONObject bConfig = new JSONObject(Utils.getPref("biz_partial_data"));

                // Splash images come from themeUrl/templates/<theme>/new_background.jpg or .gif.
                // The GIF is loaded through Glide only when live backgrounds are supported and
                // biz_theme_live_background is "1"; otherwise the JPEG is loaded through Picasso.
                if(!Utils.getPref("biz_theme").equals("")){
                    String apiUrlSplash = String.format("%s/templates/%s/new_background.jpg", Utils.getPref("themeUrl"),Utils.getPref("biz_theme"));
                    String apiUrlSplashGif = String.format("%s/templates/%s/new_background.gif", Utils.getPref("themeUrl"),Utils.getPref("biz_theme"));
                    if(Utils.isLiveBackgroundSupported() && Utils.getPref("biz_theme_live_background").equals("1")) {
                        // Only the target image view is null-checked; the other one is hidden
                        // without a check, so the layout needs both ids.
                        if (welcomeView.findViewById(R.id.img_splashGif) != null) {
                            Glide.with(this).load(apiUrlSplashGif).into((ImageView) welcomeView.findViewById(R.id.img_splashGif));
                            welcomeView.findViewById(R.id.img_splash).setVisibility(View.GONE);
                            welcomeView.findViewById(R.id.img_splashGif).setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(welcomeView.findViewById(R.id.img_splash) != null) {
                            Picasso.with(getActivity()).load(apiUrlSplash).into((ImageView)welcomeView.findViewById(R.id.img_splash));
                            welcomeView.findViewById(R.id.img_splashGif).setVisibility(View.GONE);
                            welcomeView.findViewById(R.id.img_splash).setVisibility(View.VISIBLE);
                        }
                    }
                }

                View gradientViewWelcome = welcomeView.findViewById(R.id.gradientViewWelcome);
                if(gradientViewWelcome != null){
                    // The gradient runs from transparent (0) at the top to theme color 1 at the
                    // bottom, matching the background color set below.
                    GradientDrawable   gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0,Color.parseColor(bConfig.getString("biz_theme_color1"))});
                    gradient.setCornerRadius(0f);
                    Utils.setBackground(gradientViewWelcome, gradient);
                }




                (welcomeView.findViewById(R.id.welcomeBackground)).setBackgroundColor(Color.parseColor(bConfig.getString("biz_theme_color1")));

                ((TextView)welcomeView.findViewById(R.id.welcomeHeader)).setTextColor((Color.parseColor(bConfig.getString("biz_theme_color2"))));
                ((TextView)welcomeView.findViewById(R.id.welcomeAppName)).setTextColor(Color.parseColor(bConfig.getString("biz_theme_color2")));
                ((TextView)welcomeView.findViewById(R.id.welcomeText1)).setTextColor((Color.parseColor(bConfig.getString("biz_theme_color2"))));
                ((TextView)welcomeView.findViewById(R.id.welcomeText2)).setTextColor((Color.parseColor(bConfig.getString("biz_theme_color2"))));
                ((TextView)welcomeView.findViewById(R.id.welcomeAlreadyMember)).setTextColor((Color.parseColor(bConfig.getString("biz_theme_color3"))));
                ((TextView)welcomeView.findViewById(R.id.welcomeNoText1)).setTextColor(Utils.getFadedColor(bConfig.getString("biz_theme_color2")));
                ((TextView)welcomeView.findViewById(R.id.welcomeNoText2)).setTextColor((Color.parseColor(bConfig.getString("biz_theme_color3"))));



                final TextView privacyPolicy = (TextView)welcomeView.findViewById(R.id.btnPrivacyPolicy);
                privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);


                TextView okBtn = (TextView)welcomeView.findViewById(R.id.btn_ok_register);

                // Button text color is chosen by Utils.getReadableTextColor from colors 1 and 2,
                // while the button fill and its 1px stroke use color 5.
                String textCOlor = Utils.getReadableTextColor(bConfig.getString("biz_theme_color1"), false, bConfig.getString("biz_theme_color1"), bConfig.getString("biz_theme_color2"));

                okBtn.setTextColor((Color.parseColor(textCOlor)));

                // The cast requires the button background to be a GradientDrawable.
                GradientDrawable background = (GradientDrawable) okBtn.getBackground();
                background.setColor(Color.parseColor(bConfig.getString("biz_theme_color5")));
                background.setStroke(1, Color.parseColor(bConfig.getString("biz_theme_color5")));

                privacyPolicy.setTextColor(Color.parseColor(bConfig.getString("biz_theme_color3")));
                // The lambda passes the link view to onPrivacyPolicyClick, which ignores the
                // clicked view and forwards the link to openPrivacyPolicy.
                privacyPolicy.setOnClickListener(clicked -> onPrivacyPolicyClick(privacyPolicy, clicked));

                welcomeView.findViewById(R.id.welcomeScroll).setVisibility(View.VISIBLE);
                welcomeView.findViewById(R.id.btn_ok_register).setOnClickListener((BizBaseActivity)getActivity());
                welcomeView.findViewById(R.id.welcomeAlreadyMember).setOnClickListener((BizBaseActivity)getActivity());
                welcomeView.findViewById(R.id.welcomeNoText2).setOnClickListener((BizBaseActivity)getActivity());

                ((TextView)welcomeView.findViewById(R.id.welcomeAppName)).setText(bConfig.getString("biz_short_name"));


                Picasso.with(getActivity()).load(bConfig.getString("biz_logo")).into((ImageView)welcomeView.findViewById(R.id.imageMainLogo));


            } catch (Exception e) {
                // A missing JSON key or an unparsable color stops theming at that point; views
                // styled before the failure keep their changes, and the error is only printed.
                e.printStackTrace();
            }


        }


        return welcomeView;
    }

    private void onPrivacyPolicyClick(TextView view, View v) {
        ((BizBaseActivity) getActivity()).openPrivacyPolicy(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In layout type "1" the menu is hidden again on every resume; onStop shows it.
        if(((BizBaseActivity)activity).layoutType.equals("1")){
            hideMenu();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Undoes the hidden top navigation bar from onCreateView, shows the list and chart headers
        // when they exist, and re-expands the header collapsed there.
        getActivity().findViewById(R.id.topNavigationBar).setVisibility(View.VISIBLE);
        if(((BizBaseActivity)getActivity()).layoutType.equals("1")){
            showMenu();
        }
        View topLayoutList =  getActivity().findViewById(R.id.topLayoutList);
        if(topLayoutList!= null){
            topLayoutList.setVisibility(View.VISIBLE);
        }
        View imgChart =  getActivity().findViewById(R.id.layoutImgChart);
        if(imgChart!= null){
            imgChart.setVisibility(View.VISIBLE);
        }
        expandHeaderDefault();
    }

    @Override
    public void onDetach() {
        super.onDetach();


    }
}
