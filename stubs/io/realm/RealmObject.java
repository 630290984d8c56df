/* Stand-in for io.realm.RealmObject of Realm Java 0.8x-1.x (not served by the registry here):
 * base class of the models; knows the store it was saved in so it can remove itself. Its own
 * field is transient, so Gson and the stand-in's field reflection leave it out. */
package io.realm;

public abstract class RealmObject {

    /** The store holding this object, or null while it is not stored. */
    transient RealmStore store;

    /** Removes this object from its Realm; must be called inside a write transaction. */
    public void removeFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.remove(this);
    }
}
