/*
 * Shows one chat conversation stored in Realm and sends new messages to the server. onCreate reads
 * the user name from the "user" extra, then builds the views, loads that user's messages and
 * ChatUser, binds the adapter and creates a change listener; onStart and onStop attach and detach
 * that listener, and onNewIntent swaps to another user's chat in the same order. A sent message is
 * written to Realm first, which makes the listener refresh the list, then posted as a signed JSON
 * request whose callback marks it delivered. While resumed, the open user's name is kept in the
 * inherited prefs under "current_chat_user".
 */
package com.pellavo.paythunderexpress;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pellavo.paythunderexpress.BBDD.DBOperations;
import com.pellavo.paythunderexpress.adapter.ChatMessageAdapter;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.ChatMessage;
import com.pellavo.paythunderexpress.model.ChatUser;
import com.pellavo.paythunderexpress.model.responses.CommonResponse;
import com.pellavo.paythunderexpress.transformation.CropCircleTransformation;
import com.pellavo.paythunderexpress.util.AppUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ChatActivity extends BaseActivity2 {

    private RecyclerView recyclerView;
    private EditText messageInput;
    private ChatMessageAdapter chatAdapter;
    /**
     * Live query for the open user's messages; every listener call and the adapter read from this,
     * so it is replaced as a whole in loadChat.
     */
    private RealmResults<ChatMessage> messages;
    private RealmChangeListener changeListener;
    private ChatUser chatUser;
    private ActionBar actionBar;
    private Realm realm;
    private NotificationManager notificationManager;
    private Context context;
    private String userEmail = null;
    private String terminalId = null;
    private SharedPreferences preferences = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the chat out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_chat);

        context = this;

        realm = Realm.getDefaultInstance();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // These two values fill the "t" and "u" fields of each outgoing request; missing keys give
        // empty strings.
        terminalId = preferences.getString("terminal_id", "");
        userEmail = preferences.getString("email", "");


        // Without a "user" extra no chat can be loaded, so the activity closes instead of leaving
        // chatUser and messages null for the later lifecycle calls.
        if (getIntent().hasExtra("user")) {
            final String userName = getIntent().getStringExtra("user");
            setupViews();
            loadChat(userName);
            initChatList();
            // Only builds the listener; onStart, which follows onCreate, attaches it.
            initRealmListener();
        } else {
            showMessageAndFinish("There was a problem with the user");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same user again means nothing to do. The old listener must be removed before messages is
        // replaced, since unregisterListener only acts on the current results;
        // invalidateOptionsMenu re-runs onPrepareOptionsMenu for the new user's phone number.
        if (intent.hasExtra("user") && (intent.getStringExtra("user").equals(chatUser.getName()) == false)) {
            unregisterListener();
            loadChat(intent.getStringExtra("user"));
            initChatList();
            registerListener();
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records which chat is in the foreground; onPause removes it again.
        prefs.edit().putString("current_chat_user", chatUser.getName()).apply();
        // With no messages there is nothing to clear or mark.
        if (!messages.isEmpty()) {
            clearNotifications();
            markNotified();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.edit().remove("current_chat_user").apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    private void setupViews() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.chat);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout puts item 0 at the bottom, so the listener's scroll to position 0 brings
        // the bottom end into view.
        mLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(mLayoutManager);
        messageInput = (EditText) findViewById(R.id.sendText);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = messageInput.getText().toString();
                // Empty input is ignored; the field is cleared only after a message was stored and
                // dispatched.
                if (!msg.isEmpty()) {
                    sendChatMessage(msg);
                    messageInput.setText("");
                }
            }
        });
    }

    private void loadChat(String userName) {
        messages = DBOperations.getChatMessagesFromUser(realm, userName);
        chatUser = DBOperations.getChatUser(realm, userName);
    }

    private void initChatList() {
        setSubtitle2(chatUser.getName());
        loadAvatar();
        chatAdapter = new ChatMessageAdapter(this, messages);
        recyclerView.setAdapter(chatAdapter);
    }

    private void loadAvatar() {
        // The shared "everyone" chat has no avatar, so the action bar icon is left as it is.
        if (!chatUser.getName().equals(getString(R.string.text_everyone))) {
            // The photo URL is stored in prefs under the user's name.
            String photoUrl = com.pellavo.paythunderexpress.util.RetrofitFactory.readPreference(prefs, chatUser.getName());
            int iconSize = (int) getResources().getDimension(R.dimen.toolbar_icon_size);
            // The target asks Glide for a square bitmap of toolbar icon size, cropped to a circle
            // below, and sets it as the action bar icon.
            SimpleTarget avatarTarget = new SimpleTarget<Bitmap>(iconSize, iconSize) {
                @Override
                public void onResourceReady(Bitmap loadedBitmap, GlideAnimation glideAnimation) {
                    Drawable avatar = new BitmapDrawable(getResources(), loadedBitmap);
                    actionBar.setIcon(avatar);
                }
            };
            Glide.with(this).load(photoUrl).asBitmap().transform(new CropCircleTransformation(this)).diskCacheStrategy(DiskCacheStrategy.ALL).into(avatarTarget);
        }
    }

    private void sendChatMessage(String msg) {
        // store message in BBDD; the change listener updates the UI
        ChatMessage message = new ChatMessage();
        message.setUser(chatUser.getName());
        message.setMessage(msg);
        message.setMine(true);
        message.setTimestamp(new Date());
        // Here terminal_id is read from the inherited prefs, defaulting to "0", and parsed to an
        // int; sendMessage instead uses the value read from "preferences" in onCreate.
        String currentTerminalId = prefs.getString("terminal_id", "0");
        message.setTerminalID(Integer.valueOf(currentTerminalId));

        //la almaceno en realm
        ChatUser cu = new ChatUser(message);
        // Storing through the ChatUser also updates that user's entry in the chat list; the
        // timestamp set above is the key later used to mark the message sent and delivered.
        DBOperations.storeMessageAndUser(realm, cu);
        dispatchMessage(message);
    }


    private void dispatchMessage(ChatMessage msg) {
        // send only when a connection is available
        if (AppUtils.isNetworkAvailable(this)) {
            //envio el mensaje aqui

            sendMessage(msg);
        } else {
            onSendFailed();
        }
    }


    public void sendMessage(ChatMessage msg) {
        // Payload fields: sender email, timestamp, terminal id, recipient name and text.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("u", userEmail);
            jsonData.put("d", msg.getTimestamp());
            jsonData.put("t", terminalId);
            jsonData.put("to", msg.getUser());
            jsonData.put("msg", msg.getMessage());

        }catch(Throwable tx){

        }

        // The payload is wrapped and signed for the "sendMessage" action before it is posted.
        JSONObject request = AppUtils.buildSignedRequest("sendMessage", jsonData, terminalId,context);

        postMessage(request, msg);
    }

    private void postMessage(JSONObject request, final ChatMessage message) {
        // mark message as sent
        DBOperations.markChatMessageAsSent(realm, message.getTimestamp());

        RestAdapter retrofit = com.pellavo.paythunderexpress.util.RetrofitFactory.createRestAdapter(prefs);
        ApiEndpointInterface service = retrofit.create(ApiEndpointInterface.class);
        try {
            // UTF-8 is a charset every JVM must support, so the catch below is not reached in
            // practice.
            service.createAsyncChatMessageRequest(new TypedByteArray("application/json", request.toString().getBytes("UTF-8")), new Callback() {

                @Override
                public void success(Object o, Response response) {
                    handleResponse((CommonResponse) o, response);
                }

                public void handleResponse(CommonResponse aResponse, Response response) {
                    // Status 0 is the only success; any other code is logged and treated as a
                    // failed send.
                    if (aResponse.getStatusCode() == 0) {
                        // The callback opens its own Realm and closes it in finally, so the
                        // instance is released even if the update throws.
                        Realm callbackRealm = Realm.getDefaultInstance();
                        try {
                            DBOperations.markChatMessageAsDelivered(callbackRealm, message.getTimestamp());
                        } finally {
                            callbackRealm.close();
                        }
                    } else {
                        Log.e(logTag, aResponse.getStatusMessage());
                        onSendFailed();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(logTag, error.getMessage());
                    onSendFailed();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", e.getMessage());
        }

    }

    private void onSendFailed() {
        // failures are not handled yet
    }

    private void clearNotifications() {
        // Cancels only if at least one message here raised a notification; both the user-tagged
        // and untagged notification with id 1002 are removed.
        if (DBOperations.existsAnyNotifiedChatMessage(messages)) {
            notificationManager.cancel(chatUser.getName(), 1002);
            notificationManager.cancel(1002);
        }
    }

    private void markNotified() {
        DBOperations.markChatMessagesAsNotified(realm, messages);
    }

    private void dialPhone(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(callIntent);
    }

    /**
     * Each change to messages, such as a newly stored message, redraws the whole list and scrolls
     * to item 0.
     */
    private void initRealmListener() {
        changeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                chatAdapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(0);
            }
        };
    }

    private void registerListener() {
        messages.addChangeListener(changeListener);
    }

    private void unregisterListener() {
        // Removes every listener on the current results, not just changeListener.
        messages.removeChangeListeners();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The call item is shown only when some app can handle ACTION_DIAL and the user has a
        // non-empty phone number.
        boolean canDial = new Intent(Intent.ACTION_DIAL).resolveActivity(getPackageManager()) != null;
        boolean hasPhone = chatUser.getPhoneNumber() != null && !chatUser.getPhoneNumber().isEmpty();
        if (canDial && hasPhone) {
            menu.findItem(R.id.action_call).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_call:
                dialPhone(chatUser.getPhoneNumber());
                break;
            default:
                // Other items, such as the up arrow, go to the base class.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
