/* Stand-in for io.realm.RealmChangeListener of Realm Java 0.8x (not served by the registry here):
 * the old form, told after each committed write transaction, with no argument. */
package io.realm;

public interface RealmChangeListener {
    void onChange();
}
