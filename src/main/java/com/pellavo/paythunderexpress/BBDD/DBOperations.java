/*
 * Static helpers for a chat store kept in Realm, holding ChatMessage objects flagged by user,
 * mine, notified, sent and delivered, and ChatUser objects looked up by name. Each write runs
 * inside executeTransaction on the Realm passed in: flag changes, user creation and the user
 * upsert. Reads return Realm results filtered on those fields and, where ordered, sorted by
 * timestamp or lastInteraction. A sent or delivered update finds its message only by exact
 * timestamp, so that value serves as the message's identity here.
 */
package com.pellavo.paythunderexpress.BBDD;

import com.pellavo.paythunderexpress.model.ChatMessage;
import com.pellavo.paythunderexpress.model.ChatUser;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public final class DBOperations {

    private static final String TAG = DBOperations.class.getSimpleName();

    /**
     * Sets notified to false on each message in the given results whose flag is true, narrowing
     * the results inside the transaction.
     */
    public static void markChatMessagesAsNotified(Realm realm, final RealmResults<ChatMessage> chatMessages) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmResults<ChatMessage> notifiedChatMessages = chatMessages.where().equalTo("notified", true).findAll();
                for (int i = 0; i < notifiedChatMessages.size(); i++) {
                    ChatMessage chatMessage = notifiedChatMessages.get(i);
                    chatMessage.setNotified(false);
                }

            }
        });
    }

    /**
     * Same flag reset, but over every stored message of one user rather than over a passed-in
     * result set.
     */
    public static void markChatMessagesAsReadForUser(Realm realm, final String user) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmResults<ChatMessage> notifiedChatMessages = realm.where(ChatMessage.class)
                        .equalTo("user", user).equalTo("notified", true).findAll();
                for (int i = 0; i < notifiedChatMessages.size(); i++) {
                    ChatMessage chatMessage = notifiedChatMessages.get(i);
                    chatMessage.setNotified(false);
                }

            }
        });
    }


    public static void createUserIfNeeded(Realm realm, final String userName) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmResults<ChatUser> chatUsers = realm.where(ChatUser.class)
                        .equalTo("name", userName).findAll();

                // The check and the create run in one transaction, so a repeated call for the same
                // name finds the earlier user and adds no second one.
                if (chatUsers.isEmpty()) {

                    ChatUser chatUser = realm.createObject(ChatUser.class);
                    chatUser.setName(userName);
                }

            }
        });
    }

    /**
     * Own messages (mine true) not yet delivered, oldest first.
     */
    public static RealmResults<ChatMessage> getUnsentChatMessages(Realm realm) {

        RealmQuery<ChatMessage> query = realm.where(ChatMessage.class)
                .equalTo("mine", true)
                .equalTo("delivered", false);


        return query.findAllSorted("timestamp", Sort.ASCENDING);
    }

    /**
     * Every message still flagged notified, newest first.
     */
    public static RealmResults<ChatMessage> getNotifiedPendingMessages(Realm realm) {

        RealmQuery<ChatMessage> query = realm.where(ChatMessage.class);

        query.equalTo("notified", true);

        return query.findAllSorted("timestamp", Sort.DESCENDING);
    }

    /**
     * True if at least one message in the given results still has notified set.
     */
    public static boolean existsAnyNotifiedChatMessage(RealmResults<ChatMessage> chatMessages) {
        return chatMessages.where().equalTo("notified", true).count() > 0;
    }

    /**
     * Null-safe emptiness check that takes raw RealmResults of any model.
     */
    public static boolean isEmptyOrNull(RealmResults realmResults) {
        return realmResults == null || realmResults.isEmpty();
    }

    public static RealmResults<ChatMessage> getChatMessagesFromUser(Realm realm, String user) {
        return realm.where(ChatMessage.class)
                .equalTo("user", user)
                .findAllSorted("timestamp", Sort.DESCENDING);
    }


    public static ChatUser getChatUser(Realm realm, String userName) {

        // findFirst gives the first ChatUser with that name, or null when there is none.
        return realm.where(ChatUser.class).equalTo("name", userName).findFirst();
    }

    /**
     * Only users marked lastChatAvailable, with the most recent lastInteraction first.
     */
    public static RealmResults<ChatUser> getLatestChats(Realm realm) {

        RealmQuery<ChatUser> query = realm.where(ChatUser.class);
        query.equalTo("lastChatAvailable", true);

        return query.findAllSorted("lastInteraction", Sort.DESCENDING);
    }


    /**
     * Same user filter as getChatMessagesFromUser, but unsorted.
     */
    public static RealmResults<ChatMessage> getChatMessagesFromChatID(Realm realm, String userName) {

        return realm.where(ChatMessage.class).equalTo("user", userName).findAll();
    }

    public static void storeMessageAndUser(Realm realm, final ChatUser chatUser) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // Inserts the user or overwrites the stored one that has the same primary key;
                // copyToRealmOrUpdate requires ChatUser to declare a primary key.
                realm.copyToRealmOrUpdate(chatUser);

            }
        });
    }


    public static void markChatMessageAsSent(Realm realm, final Date date) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmResults<ChatMessage> chatMessages = realm.where(ChatMessage.class).equalTo("timestamp", date).findAll();

                // Only the first message with exactly this timestamp is marked sent; with no match
                // the store stays unchanged.
                if (!chatMessages.isEmpty()) {

                    ChatMessage chatMessage = chatMessages.get(0);
                    chatMessage.setSent(true);

                }

            }
        }, null);
    }

    public static void markChatMessageAsDelivered(Realm realm, final Date date) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // Same exact-timestamp match as markChatMessageAsSent, but it sets delivered
                // instead.
                RealmResults<ChatMessage> result = realm.where(ChatMessage.class).equalTo("timestamp", date).findAll();

                if (!result.isEmpty()) {

                    ChatMessage chatMessage = result.first();
                    chatMessage.setDelivered(true);

                }

            }
        }, null);
    }

    /**
     * The results must be non-empty, because the first message's user is the reference. For
     * example, three messages all from u1 give count 3 == size 3 and return true, while one
     * message from u2 gives 2 != 3 and returns false.
     */
    public static boolean areSameChatUserMessages(RealmResults<ChatMessage> chatMessages) {

        String chatID = chatMessages.first().getUser();

        return chatMessages.where().equalTo("user", chatID).count() == chatMessages.size();
    }

}
