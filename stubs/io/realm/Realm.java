/* Stand-in for io.realm.Realm of Realm Java 0.8x-1.x (not served by the registry here): an
 * in-memory database per configuration name, with write transactions, object copies that cascade
 * into linked objects, primary-key updates, queries and change listeners. */
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.IdentityHashMap;

public final class Realm implements Closeable {

    private static RealmConfiguration defaultConfiguration;

    /** The module with every model class, as returned by getDefaultModule(). */
    @RealmModule(allClasses = true)
    private static final class DefaultRealmModule {
    }

    /** A unit of work run inside a write transaction by executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);

        /** Told how executeTransaction(Transaction, Callback) ended. */
        class Callback {
            public void onSuccess() {
            }

            public void onError(Exception e) {
            }
        }
    }

    private final RealmConfiguration configuration;
    final RealmStore store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.get(configuration.getRealmFileName());
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new NullPointerException("No default RealmConfiguration was found. Call setDefaultConfiguration() first");
        }
        return new Realm(configuration);
    }

    public static Object getDefaultModule() {
        return new DefaultRealmModule();
    }

    /** Deletes all the data of the configuration's Realm (the store starts empty next time). */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration.getRealmFileName());
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    // ---- transactions ----

    public void beginTransaction() {
        checkOpen();
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a transaction: call beginTransaction() first");
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a transaction: call beginTransaction() first");
        inTransaction = false;
        store.cancel();
    }

    /** Runs the transaction between begin and commit; on an exception it cancels and rethrows. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            if (inTransaction) cancelTransaction();
            throw e;
        } catch (Error e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
        if (inTransaction) commitTransaction();
    }

    /**
     * The asynchronous form of the old API. Here it runs at once on the calling thread, then tells
     * the callback (when one is given) how it ended; without a callback a failure is rethrown.
     */
    public RealmAsyncTask executeTransaction(Transaction transaction, Transaction.Callback callback) {
        try {
            executeTransaction(transaction);
        } catch (RuntimeException e) {
            if (callback == null) throw e;
            callback.onError(e);
            return new RealmAsyncTask();
        }
        if (callback != null) callback.onSuccess();
        return new RealmAsyncTask();
    }

    // ---- writes ----

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        store.checkWrite();
        E object;
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
        store.add(object);
        return object;
    }

    /** Stores the object (and the RealmObjects it links to) and returns the stored object. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        return copy(object, false, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * Like copyToRealm, but when an object of the class with the same @PrimaryKey value is stored,
     * that one takes the new field values and is returned. The class must have a @PrimaryKey.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (object != null && RealmStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return copy(object, true, new IdentityHashMap<RealmObject, RealmObject>());
    }

    private <E extends RealmObject> E copy(E object, boolean update, IdentityHashMap<RealmObject, RealmObject> done) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.checkWrite();
        if (store.contains(object)) return object;
        Class<?> type = object.getClass();
        Field key = RealmStore.primaryKey(type);
        RealmObject existing = null;
        if (key != null) {
            Object keyValue = RealmStore.read(key, object);
            existing = store.findByKey(type, key, keyValue);
            if (existing != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + keyValue);
            }
        }
        done.put(object, existing != null ? existing : object);
        for (Field f : RealmStore.fields(type)) {
            Object value = RealmStore.read(f, object);
            if (value instanceof RealmObject) {
                RealmObject linked = (RealmObject) value;
                RealmObject stored = done.containsKey(linked) ? done.get(linked)
                        : copy(linked, update && RealmStore.primaryKey(linked.getClass()) != null, done);
                RealmStore.write(f, object, stored);
            }
        }
        if (existing != null) {
            for (Field f : RealmStore.fields(type)) RealmStore.write(f, existing, RealmStore.read(f, object));
            @SuppressWarnings("unchecked") E result = (E) existing;
            return result;
        }
        store.add(object);
        return object;
    }

    // ---- reads ----

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<E>(this, clazz, null);
    }

    public <E extends RealmObject> RealmResults<E> allObjects(Class<E> clazz) {
        return where(clazz).findAll();
    }

    // ---- listeners and closing ----

    public void addChangeListener(RealmChangeListener listener) {
        checkOpen();
        store.addListener(this, this, listener);
    }

    public void removeChangeListener(RealmChangeListener listener) {
        store.removeListeners(this, listener);
    }

    /** Closes this instance: an open transaction is cancelled and its listeners are dropped. */
    @Override
    public void close() {
        if (closed) return;
        if (inTransaction) cancelTransaction();
        store.removeListenersOf(this);
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }
}
