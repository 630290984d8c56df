/*
 * Lists the latest chats, one row per ChatUser, from a live Realm query and shows an empty-state
 * text when there are none. onCreate opens Realm, builds the list, queries the chats, binds the
 * adapter and attaches a change listener that stays until onDestroy, so the list also updates
 * while the activity is in the background. On each resume it clears the "current_chat_user" key,
 * since no single chat is open here.
 */
package com.pellavo.paythunderexpress;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pellavo.paythunderexpress.BBDD.DBOperations;
import com.pellavo.paythunderexpress.adapter.ChatUserAdapter;
import com.pellavo.paythunderexpress.adapter.DividerItemDecoration;
import com.pellavo.paythunderexpress.model.ChatUser;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class ChatsActivity extends BaseActivity2 {

    private RealmResults<ChatUser> chatUsers;
    private RealmChangeListener changeListener;
    private Realm realm;
    private RecyclerView chatList;
    private TextView emptyView;
    private ChatUserAdapter chatAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_chats);

        // Closed in onDestroy after the listener is removed, since the listener hangs off results
        // of this Realm.
        realm = Realm.getDefaultInstance();
        setupViews();
        loadChats();
        setupAdapter();
        setupListener();
        registerListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateEmptyState();
        prefs.edit().remove("current_chat_user").apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterListener();
        realm.close();
    }

    private void setupViews() {
        chatList = (RecyclerView) findViewById(R.id.chatList);
        chatList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        chatList.setLayoutManager(mLayoutManager);
        chatList.addItemDecoration(new DividerItemDecoration(this));
        emptyView = (TextView) findViewById(R.id.empty);
    }

    private void loadChats() {
        chatUsers = DBOperations.getLatestChats(realm);
    }

    private void setupAdapter() {
        chatAdapter = new ChatUserAdapter(this, chatUsers);
        chatList.setAdapter(chatAdapter);
    }

    private void setupListener() {
        changeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                chatAdapter.notifyDataSetChanged();
                updateEmptyState();
            }
        };
    }

    private void updateEmptyState() {
        // With no chats the text is shown; otherwise the list scrolls to the last row, index size
        // - 1, e.g. row 4 of 5, a step skipped when empty so it never scrolls to -1.
        if (chatUsers.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            chatList.smoothScrollToPosition(chatUsers.size() - 1);
        }
    }

    private void registerListener() {
        chatUsers.addChangeListener(changeListener);
    }

    private void unregisterListener() {
        // Removes all listeners on chatUsers, including changeListener.
        chatUsers.removeChangeListeners();
    }
}
