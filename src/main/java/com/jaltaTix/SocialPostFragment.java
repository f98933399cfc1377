/*
 * Shows one social-network post built from a map of string fields passed in the arguments under
 * "post_data". onCreateView inflates the post layout, applies the theme, collapses the header and
 * calls populateCategories. That method fills in the text, link, timestamp, author icon, network
 * counters and any photo or video, then dismisses the activity's progress. While the fragment is
 * visible, navigation shows a back button, and it returns to list navigation on detach. On pause
 * the web views are paused and the header is expanded again.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.data.model.AppData;
import com.paptap.R;
import devTools.ImageLoader;
import devTools.Utils;

import java.util.Date;
import java.util.HashMap;

/**
 * Suppresses the lint warning for the JavaScript that is enabled on the video web view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SocialPostFragment extends BizBaseFragment {

    /**
     * Values are dereferenced directly, so a missing key that populateCategories reads throws
     * NullPointerException.
     */
    HashMap<String, String> postData;
    /**
     * Used only for the video web view, with autoplay switched on before it is attached.
     */
    BizWebViewClient postWebClient;

    //--------------------------------------------------------------------------
    // FRAGMENT METHODS
    //--------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = inflater.inflate(R.layout.layout_social_post, container, false);

        this.activity = (Activity) this.rootView.getContext();
        this.inflater = inflater;

        this.imageLoader = new ImageLoader(this.activity);

        readArguments();

        // Unchecked cast: the argument must be a serializable HashMap with string keys and values.
        postData = (HashMap<String, String>) this.getArguments().getSerializable("post_data");

        applyTheme(false);
        collapseHeaderDefault();

        postWebClient = new BizWebViewClient();

        populateCategories();

        return this.rootView;
    }

    //--------------------------------------------------------------------------
    // CUSTOM METHODS
    //--------------------------------------------------------------------------


    private void populateCategories() {

        // The image and web view start hidden and the image is cleared, so only the type-specific
        // branch further down makes either one visible.
        ImageView ivWifi = (ImageView) this.rootView.findViewById(R.id.postBigImage);
        TextView tvSocialText = (TextView) this.rootView.findViewById(R.id.postBigHeader);
        this.webView = (WebView) this.rootView.findViewById(R.id.webViewPost);

        this.webView.setVisibility(View.GONE);
        ivWifi.setVisibility(View.GONE);

        ivWifi.setImageDrawable(null);

        String type = postData.get("type");

        String title = "";

        // Caption, description and message are joined in that order, with "<br>" only between
        // non-empty parts. For example, caption "A", an empty description and message "B" give
        // "A<br>B". Since title is still empty here, the += simply yields the caption.
        if(!postData.get("caption").trim().equals("")) {
            title += String.format("%s%s", title, postData.get("caption").trim());
        }

        if(!postData.get("description").trim().equals("")) {
            title = String.format("%s%s%s", title, (title.equals("")) ? "" : "<br>",postData.get("description").trim());
        }

        if(!postData.get("message").trim().equals("")) {
            title = String.format("%s%s%s", title, (title.equals("")) ? "" : "<br>",postData.get("message").trim());
        }

        // Backslash-escaped quotes are unescaped before the text is parsed as HTML. API 24 and
        // later use the fromHtml overload that takes a mode flag.
        if (Build.VERSION.SDK_INT >= 24) {
            tvSocialText.setText(Html.fromHtml(title.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvSocialText.setText(Html.fromHtml(title.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        }

        tvSocialText.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

        String name = String.format("%s", postData.get("name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        // The header shows the story when it is non-empty and otherwise the poster's name, with
        // escaped quotes restored in both.
        String story = (!postData.get("story").equals("")) ? String.format("%s",postData.get("story").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")) : name;

        TextView tvWebHeader = (TextView) this.rootView.findViewById(R.id.postHeader);

        tvWebHeader.setText(story);

        tvWebHeader.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getTextColor()));

        TextView tvUrl = (TextView) this.rootView.findViewById(R.id.postLink);

        // hide for non links
        if (postData.get("type").trim().equals("link") ||
                (!postData.get("link").trim().equals("") && (postData.get("network").equals("twitter")  || postData.get("network").equals("yelp")))) {
            // The link is shown for link posts, and for twitter or yelp posts with a non-empty
            // link. Its text is also stored as the view tag, which the click handler reads back.
            tvUrl.setText(postData.get("link").trim());
            tvUrl.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getHighlightColor()));
            tvUrl.setPaintFlags(tvUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvUrl.setTag(postData.get("link").trim());
            tvUrl.setVisibility(View.VISIBLE);

            tvUrl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String url = v.getTag().toString();
                    if(url != null) {
                        if(!(url.startsWith("http://") || url.startsWith("https://"))) {
                            url = String.format("http://%s",url);
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(browserIntent);
                    }
                }
            });

        } else {
            tvUrl.setText("");
            tvUrl.setVisibility(View.GONE);
        }

        // The separators, time, likes and retweet texts all use the theme text colour through
        // Utils.toColor.
        LinearLayout vSaparetor2 = (LinearLayout) this.rootView.findViewById(R.id.vSaparetor2);
        LinearLayout vSaparetor1 = (LinearLayout) this.rootView.findViewById(R.id.vSaparetor1);
        vSaparetor2.setBackgroundColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));
        vSaparetor1.setBackgroundColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

        TextView tvSocialTime = (TextView) this.rootView.findViewById(R.id.postTime);
        tvSocialTime.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

        if (!postData.get("created_time").equals("")) {

            // created_time holds seconds and is scaled to milliseconds to match Date.getTime, so
            // "1500" becomes 1500000. When the field is empty, the time view is left as inflated.
            long time = Long.valueOf(postData.get("created_time")) * 1000;
            long nowTime = new Date().getTime();

            String socialTimeText = Utils.getTimeAgo(time, nowTime);

            tvSocialTime.setText(socialTimeText);
        }

        ImageView ivIcon = (ImageView) this.rootView.findViewById(R.id.postIcon);

        if (!postData.get("fromid").trim().equals("")) {

            // For facebook the id is turned into a Graph API picture URL, while for any other
            // network fromid itself is loaded as the image URL. Both are loaded at 26 by 26.
            switch (postData.get("network")) {
                case "facebook":
                    imageLoader.loadImage(String.format("https://graph.facebook.com/%s/picture", postData.get("fromid")), this.activity, ivIcon, 26, 26);
                    break;
                default:
                    imageLoader.loadImage(postData.get("fromid"), this.activity, ivIcon, 26, 26);
                    break;
            }
        }

        TextView tvLike = (TextView) this.rootView.findViewById(R.id.fbLikes);
        tvLike.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

        TextView tvTweet = (TextView) this.rootView.findViewById(R.id.tweetLikes);
        tvTweet.setTextColor(Utils.toColor(AppData.Session.ThemeConfig.getTextColor()));

        // facebook, instagram and googleplus show a likes count, and yelp also shows its rating
        // image. Any other network leaves the likes text unset.
        switch (postData.get("network")) {
            case "facebook":
                tvLike.setText(String.format("%s Likes", postData.get("likesCount")));
                break;
            case "twitter": {
                // Twitter hides the likes line and shows retweets instead. Each colour switches to
                // the highlight colour when the matching self flag is "yes".
                tvTweet.setVisibility(View.VISIBLE);

                int retweetacolor = Utils.toColor(AppData.Session.ThemeConfig.getTextColor());
                if (postData.get("selfTweet").equals("yes"))
                    retweetacolor = Color.parseColor(AppData.Session.ThemeConfig.getHighlightColor());

                int likecolor = Utils.toColor(AppData.Session.ThemeConfig.getTextColor());
                if (postData.get("selfLike").equals("yes"))
                    likecolor = Color.parseColor(AppData.Session.ThemeConfig.getHighlightColor());

                tvLike.setVisibility(View.GONE);
                tvLike.setText(String.format("%s Likes", postData.get("likesCount")));
                tvLike.setTextColor(likecolor);
                tvTweet.setText(String.format("%s Retweets ", postData.get("tweetCount")));
                tvTweet.setTextColor(retweetacolor);
                break;
            }
            case "instagram":
                tvLike.setText(String.format("%s Likes", postData.get("likesCount")));
                break;
            case "googleplus":
                tvLike.setText(String.format("%s Likes", postData.get("likesCount")));
                break;
            case "yelp":
                ImageView ivYelpLike = (ImageView) this.rootView.findViewById(R.id.yelpLikeImg);
                ivYelpLike.setVisibility(View.VISIBLE);
                imageLoader.loadImage(postData.get("rateimg"), this.activity, ivYelpLike, 166, 30);
                tvLike.setText(String.format("%s Likes", postData.get("likesCount")));
                break;
        }

        switch (type) {
            case "photo":

                // A photo is shown only when mediaUrlString is non-empty after trimming.
                if (!postData.get("mediaUrlString").trim().equals("")) {
                    ivWifi.setVisibility(View.VISIBLE);
                    imageLoader.loadImage(postData.get("mediaUrlString").trim(), this.activity, ivWifi);
                }

                break;
            case "video":

                // Only added_video posts with a non-empty source play. The web view is shown and
                // set up with JavaScript and autoplay before the source type is checked.
                if (postData.get("status_type").trim().equals("added_video")) {
                    if (!postData.get("videoSource").trim().equals("")) {

                        this.webView.setVisibility(View.VISIBLE);

                        WebChromeClient wvcc = new WebChromeClient();
                        this.webView.setWebChromeClient(wvcc);
                        postWebClient.autoPlayVideo = true;
                        this.webView.setWebViewClient(postWebClient);
                        WebSettings webSettings = this.webView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

                        // YouTube sources open outside this screen. The vnd.youtube scheme is
                        // tried first, and if no activity resolves it the watch page URL is used;
                        // any launch failure shows an error toast.
                        if (postData.get("videoSource").toLowerCase().contains("youtube")) {

                            String video_id = Utils.getYoutubeId(postData.get("videoSource").trim());

                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video_id));
                                if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + video_id));
                                } else {
                                    intent.putExtra("VIDEO_ID", video_id);
                                }
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.menu_label_77), "error", 0, true);
                            }
                        } else {

                            // the source is escaped so it cannot break out of the attribute
                            String html = String.format("<body style=\"background-color: #000000;\"><video controls autoplay name=\"media\" style=\"width:100%%; background-color: #000000;\"><source src=\"%s\" type=\"video/mp4\"></video></body>", TextUtils.htmlEncode(postData.get("videoSource").trim()));
                            // Any other source plays in an HTML5 video element loaded with no base
                            // URL, and "%%" in the format string produces a literal "100%" width.
                            this.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

                        }
                    }
                }

                break;
        }

        ((BizBaseActivity) getActivity()).dismissProgress();
    }

    //--------------------------------------------------------------------------
    // SUPER METHODS
    //--------------------------------------------------------------------------

    @Override
    public void onDetach() {

        // Restores list navigation when the fragment leaves, pairing with showBackNav in onResume.
        showListNav();

        super.onDetach();
    }

    @Override
    public void onResume() {

        super.onResume();

        showBackNav();
    }

    @Override
    public void onPause() {

        // Pausing the web views halts their activity while the screen is hidden, and
        // expandHeaderDefault undoes the collapse applied in onCreateView.
        if (this.webView != null) {
            this.webView.onPause();
        }

        if (this.secondWebView != null) {
            this.secondWebView.onPause();
        }

        expandHeaderDefault();

        super.onPause();
    }
}
