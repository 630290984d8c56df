/* Stand-in for Realm's storage engine (Realm 0.8x-1.x is not served by the registry here): one
 * in-memory store per configuration name, holding the objects by class, with a write lock,
 * rollback of an open transaction and change-listener dispatch. Package-private. */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<String, RealmStore>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

    static synchronized RealmStore get(String name) {
        RealmStore store = STORES.get(name);
        if (store == null) {
            store = new RealmStore();
            STORES.put(name, store);
        }
        return store;
    }

    static synchronized boolean delete(String name) {
        return STORES.remove(name) != null;
    }

    private final ReentrantLock writeLock = new ReentrantLock();
    private Map<Class<?>, List<RealmObject>> tables = new HashMap<Class<?>, List<RealmObject>>();
    private volatile long version;
    private Map<Class<?>, List<RealmObject>> savedTables;
    private IdentityHashMap<RealmObject, Object[]> savedValues;
    private final List<Entry> listeners = new CopyOnWriteArrayList<Entry>();

    // ---- fields of model classes (own and inherited, up to RealmObject) ----

    static List<Field> fields(Class<?> type) {
        List<Field> list = FIELDS.get(type);
        if (list == null) {
            list = new ArrayList<Field>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            FIELDS.put(type, list);
        }
        return list;
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + type.getSimpleName());
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) return f;
        }
        return null;
    }

    static Object read(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- data ----

    long version() {
        return version;
    }

    synchronized <E extends RealmObject> List<E> snapshot(Class<E> type) {
        List<E> copy = new ArrayList<E>();
        List<RealmObject> table = tables.get(type);
        if (table != null) {
            for (RealmObject o : table) copy.add(type.cast(o));
        }
        return copy;
    }

    synchronized boolean contains(RealmObject o) {
        List<RealmObject> table = tables.get(o.getClass());
        if (table == null) return false;
        for (RealmObject each : table) {
            if (each == o) return true;
        }
        return false;
    }

    synchronized RealmObject findByKey(Class<?> type, Field key, Object value) {
        List<RealmObject> table = tables.get(type);
        if (table == null) return null;
        for (RealmObject each : table) {
            Object v = read(key, each);
            if (v == null ? value == null : v.equals(value)) return each;
        }
        return null;
    }

    synchronized void add(RealmObject o) {
        checkWrite();
        List<RealmObject> table = tables.get(o.getClass());
        if (table == null) {
            table = new ArrayList<RealmObject>();
            tables.put(o.getClass(), table);
        }
        table.add(o);
        o.store = this;
        version++;
    }

    synchronized void remove(RealmObject o) {
        checkWrite();
        List<RealmObject> table = tables.get(o.getClass());
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == o) {
                    table.remove(i);
                    break;
                }
            }
        }
        o.store = null;
        version++;
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- transactions ----

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        writeLock.lock();
        synchronized (this) {
            savedTables = new HashMap<Class<?>, List<RealmObject>>();
            savedValues = new IdentityHashMap<RealmObject, Object[]>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                savedTables.put(e.getKey(), new ArrayList<RealmObject>(e.getValue()));
                List<Field> fs = fields(e.getKey());
                for (RealmObject o : e.getValue()) {
                    Object[] values = new Object[fs.size()];
                    for (int i = 0; i < values.length; i++) values[i] = read(fs.get(i), o);
                    savedValues.put(o, values);
                }
            }
        }
    }

    void commit() {
        synchronized (this) {
            savedTables = null;
            savedValues = null;
            version++;
        }
        writeLock.unlock();
        notifyListeners();
    }

    void cancel() {
        synchronized (this) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject o : table) o.store = null;
            }
            tables = savedTables;
            for (Map.Entry<RealmObject, Object[]> e : savedValues.entrySet()) {
                List<Field> fs = fields(e.getKey().getClass());
                for (int i = 0; i < fs.size(); i++) write(fs.get(i), e.getKey(), e.getValue()[i]);
                e.getKey().store = this;
            }
            savedTables = null;
            savedValues = null;
            version++;
        }
        writeLock.unlock();
    }

    // ---- change listeners ----

    /** A listener, who it was added on (a Realm or a RealmResults), and the thread it belongs to. */
    private static final class Entry {
        final RealmChangeListener listener;
        final Object owner;
        final Realm realm;
        final Thread thread = Thread.currentThread();
        final Handler handler;

        Entry(RealmChangeListener listener, Object owner, Realm realm) {
            this.listener = listener;
            this.owner = owner;
            this.realm = realm;
            Looper looper = Looper.myLooper();
            this.handler = looper == null ? null : new Handler(looper);
        }
    }

    void addListener(Realm realm, Object owner, RealmChangeListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        for (Entry e : listeners) {
            if (e.owner == owner && e.listener == listener) return;
        }
        listeners.add(new Entry(listener, owner, realm));
    }

    /** Removes the owner's listener, or all of the owner's listeners when listener is null. */
    void removeListeners(Object owner, RealmChangeListener listener) {
        for (Entry e : listeners) {
            if (e.owner == owner && (listener == null || e.listener == listener)) listeners.remove(e);
        }
    }

    void removeListenersOf(Realm realm) {
        for (Entry e : listeners) {
            if (e.realm == realm) listeners.remove(e);
        }
    }

    /** Calls each listener on its own thread: directly when that is this thread, else posted to its Looper. */
    private void notifyListeners() {
        for (final Entry e : listeners) {
            if (e.thread == Thread.currentThread() || e.handler == null) {
                e.listener.onChange();
            } else {
                e.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.contains(e)) e.listener.onChange();
                    }
                });
            }
        }
    }
}
