/* Stand-in for io.realm.RealmAsyncTask of Realm Java 0.8x-1.x (not served by the registry here):
 * returned by executeTransaction(Transaction, Callback), which here has already finished. */
package io.realm;

public final class RealmAsyncTask {
    RealmAsyncTask() {
    }
}
