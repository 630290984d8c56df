/* Stand-in for io.realm.RealmResults of Realm Java 0.8x-1.x (not served by the registry here):
 * a live list of a query's matches (the query re-runs whenever the store has changed since the
 * last read), which can delete its matches and carries change listeners. */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery<E> query;
    private List<E> rows;
    private long version;

    RealmResults(Realm realm, Class<E> clazz, RealmQuery<E> query) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
    }

    private synchronized List<E> rows() {
        long now = realm.store.version();
        if (rows == null || now != version) {
            version = now;
            rows = query.run();
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the matches as they are when the iteration starts. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<E>(rows()).iterator();
    }

    public E first() {
        List<E> r = rows();
        if (r.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return r.get(0);
    }

    public E last() {
        List<E> r = rows();
        if (r.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return r.get(r.size() - 1);
    }

    /** A query over these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<E>(realm, clazz, this);
    }

    /** Deletes every match from the Realm; must be called inside a write transaction. */
    @Override
    public void clear() {
        realm.store.checkWrite();
        for (E row : new ArrayList<E>(rows())) row.removeFromRealm();
    }

    public void addChangeListener(RealmChangeListener listener) {
        realm.store.addListener(realm, this, listener);
    }

    public void removeChangeListener(RealmChangeListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        realm.store.removeListeners(this, listener);
    }

    public void removeChangeListeners() {
        realm.store.removeListeners(this, null);
    }
}
