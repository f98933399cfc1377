/*
 * Shows a chat conversation for one custId and keeps it current by polling. The first load sends a
 * request of type 1, and its reply reaches onDataEvent, which rebuilds the list through
 * clearChatCache. pollTask then wakes every 5 seconds, and the WeakHandler compares a fetched hash
 * with the shared ChatRequests.lastHash, reloading only when it has changed. Sending adds the
 * message to the local list at once and posts it on a worker thread. onResume starts the polling
 * and onPause stops it.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;

import com.adapters.ChatAdapter;
import com.selmedor.ChatRequests;
import com.api.UserRequests;
import com.data.model.AppData;
import com.data.model.ChatMessage;
import com.paptap.R;

import devTools.DatabaseHelper;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ChatFragment extends BizBaseFragment implements ChatRequests.ChatListener {
    /**
     * Static, so other code can check whether the chat is on screen. It is set true in
     * onCreateView and false in onPause.
     */
    public static boolean chatVisible = false;
    ListView listView;
    NestedScrollView scrollView;
    /**
     * Created with the looper of the thread that builds the fragment, so worker threads can hand
     * UI work to that thread through it.
     */
    private final WeakHandler handler = new WeakHandler(this);

    ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
    /**
     * Stays null until clearChatCache has loaded messages once.
     */
    ArrayList<ChatMessage> messages = null;
    ChatAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_chat, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        bizHelper = new DatabaseHelper(activity);
        scrollView = (NestedScrollView) getActivity().findViewById(R.id.mainLayout);
        // A zero result from checkInternet skips loading and sends the user to the credentials
        // screen instead.
        if (checkInternet() != 0) {
            readArguments();
            populateCategories();
        } else {
            ((BizBaseActivity) getActivity()).startCredentials(true);
        }
        chatVisible = true;
        return rootView;
    }

    private void populateCategories() {
        setHeaderText(modName);
        listView = (ListView) rootView.findViewById(R.id.listBtnList);
        // Falls back to the configured default customer id and saves the id under "chat_cust_id".
        if (custId == null) custId = AppConfig.AnimationConfig.defaultCustId;
        Utils.putPref("chat_cust_id", custId, activity);
        // A static limit shared with ChatRequests; clearChatCache compares
        // ChatRequests.messageCount against it.
        ChatRequests.pageLimit = 20;

        // The initial request and the connectivity check run off the UI thread. The poll is
        // started on mainHandler only after the request has been sent. When offline, message 0 is
        // sent so the error toast is shown on the handler's thread.
        new Thread(new Runnable() {
            @SuppressLint("FloatMath")
            @Override
            public void run() {
                if (Utils.isOnline(activity)) {
                    new ChatRequests(1, ChatFragment.this).sendRequest(AppData.Session.sessionInfo.getToken(), custId, "", true);
                    try {
                        mainHandler.postDelayed(pollTask, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    errorMessage = activity.getResources().getString(R.string.menu_label_230);
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment in
     * memory; once it is collected, messages are ignored. Message 0 shows errorMessage and opens
     * the credentials screen, but only while attached. Message 2 fetches the current hash and
     * reloads only when it differs from the last one.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ChatFragment> chatRef;

        public WeakHandler(ChatFragment chat) {
            chatRef = new WeakReference<>(chat);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatFragment chat = chatRef.get();
            if (chat != null) {
                if (msg.what == 0 && chat.getActivity() != null) {
                    Utils.showToast(chat.activity,
                            (ViewGroup) chat.activity.findViewById(R.id.custom_toast_layout_id), chat.errorMessage, "error");
                    ((BizBaseActivity) chat.getActivity()).dismissProgress();
                    ((BizBaseActivity) chat.getActivity()).startCredentials(true);
                }
                if (msg.what == 2) {
                    String hash = ChatRequests.fetchHash(AppData.Session.sessionInfo.getToken(), chat.custId, false);
                    if (!hash.equals(ChatRequests.lastHash)) {
                        chat.clearChatCache();
                        ChatRequests.lastHash = hash;
                    }
                }
                super.handleMessage(msg);
            }
        }
    }

    Handler mainHandler = new Handler();
    // Checks for changes every 5 seconds while online
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @SuppressLint("FloatMath")
                @Override
                public void run() {
                    try {
                        if (Utils.isOnline(activity)) {
                            handler.sendEmptyMessage(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            mainHandler.postDelayed(this, 5000);
        }
    };


    /**
     * Replaces the whole list with a freshly loaded one and a new adapter rather than merging.
     * With 25 messages and a limit of 20, the marker row is inserted at index 0.
     */
    private void clearChatCache() {
        messages = ChatRequests.loadMessages(AppData.Session.sessionInfo.getToken(), custId);
        // Marker row put at the top when there are more messages than the page limit
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(-99);
        chatMessage.setMessage("");
        chatMessage.setFlag("0");
        chatMessage.setTime("");
        chatMessage.setHidden(false);
        chatMessage.setCustId(custId);
        if (ChatRequests.messageCount > ChatRequests.pageLimit) {
            messages.add(0, chatMessage);
        }
        adapter = new ChatAdapter(activity, messages, AppData.Session.sessionInfo.getToken());
        listView.setAdapter(adapter);

        // Scrolls to the bottom on the first draw that has rows, then removes the listener. With
        // zero rows the listener stays registered.
        listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (listView.getCount() > 0) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    listView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        ((BizBaseActivity) getActivity()).dismissProgress();
    }

    public void btn_send_chat() {
        EditText editText = (EditText) getActivity().findViewById(R.id.textBox);
        String message = editText.getText().toString();
        // Nothing happens for an empty message. Otherwise the box is cleared before the
        // connectivity check.
        if (Utils.isEmpty(message)) return;
        editText.setText("");
        if (!Utils.isOnline(activity)) {
            Utils.showToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
            return;
        }
        // Timestamps are formatted in UTC with the pattern "yyyy-MM-dd HH:mm:ss", whatever the
        // device time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = String.format("%s", dateFormat.format(new Date()));
        // The flag is "1" for a logged-in session and "0" otherwise.
        String flag = "0";
        if (AppData.Session.isLoggedIn()) flag = "1";
        ChatMessage chatMessage = new ChatMessage();
        String sender = UserRequests.getSender(AppData.Session.sessionInfo.getToken(), AppConfig.AnimationConfig.defaultCustId);
        chatMessage.setType(0);
        chatMessage.setMessage(message);
        chatMessage.setFlag(flag);
        chatMessage.setTime(date);
        chatMessage.setHidden(false);
        chatMessage.setCustId(custId);
        chatMessage.setSender(sender);
        // messages is null until clearChatCache has run once; before that the message is only
        // sent. Otherwise it is added locally before the request goes out.
        if (messages != null) {
            messages.add(chatMessage);
            adapter.notifyDataSetChanged();
        }
        scrollView.fullScroll(View.FOCUS_DOWN);

        // The text is URL-encoded as UTF-8 before sending. Any exception sets errorMessage and
        // posts message 0, which shows the toast and opens the credentials screen on the handler's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Utils.isOnline(activity)) {
                        new ChatRequests().sendRequest(AppData.Session.sessionInfo.getToken(), custId,
                                URLEncoder.encode(message, "UTF-8"), true);
                    } else {
                        Utils.showToast(activity,
                                (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.no_internet), "error");
                    }
                } catch (Exception e) {
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Stops polling and hides the message type bar. It also shows the menu again, but only for
     * layout type "1".
     */
    @Override
    public void onPause() {
        super.onPause();
        chatVisible = false;
        if (((BizBaseActivity) getActivity()).layoutType.equals("1")) showMenu();
        getActivity().findViewById(R.id.messagetype).setVisibility(View.GONE);
        mainHandler.removeCallbacks(pollTask);
    }

    /**
     * Mirrors onPause: starts polling at once and shows the message type bar. It also hides the
     * menu, but only for layout type "1".
     */
    @Override
    public void onResume() {
        super.onResume();
        applyTheme(false);
        if (((BizBaseActivity) getActivity()).layoutType.equals("1")) hideMenu();
        getActivity().findViewById(R.id.messagetype).setVisibility(View.VISIBLE);
        mainHandler.postDelayed(pollTask, 0);
    }

    @Override
    public void onDataEvent(int requestType, Object data) {
        // Type 1 is the code of the initial load request; its reply triggers a full reload.
        if (requestType == 1) clearChatCache();
    }
}
