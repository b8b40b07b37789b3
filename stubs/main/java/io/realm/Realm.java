/* Stand-in for Realm (io.realm; its natives are Android-only): only the members this SDK calls. */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One open store of a RealmConfiguration. Rows read through it are the store's own objects (its
 * "managed" objects): changes to them made in executeTransaction are written to the file when the
 * transaction ends. copyFromRealm gives detached copies.
 */
public class Realm implements Closeable {
    private static Context applicationContext;

    private final ObjectStore store;

    private Realm(ObjectStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized Context applicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(ObjectStore.open(configuration.getFile()));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /** Runs the transaction under the store's lock and writes the file; a throw rolls back to the file. */
    public void executeTransaction(Transaction transaction) {
        store.transact(() -> transaction.execute(this));
    }

    /**
     * Stores a copy of the object, and of the objects its link and list fields hold as rows of
     * their own class. A class with a @PrimaryKey keeps one row per key: the stored row takes the
     * new values.
     */
    public void insertOrUpdate(RealmObject object) {
        // Realm requires a write transaction here; this stub accepts the call anywhere, and the
        // row reaches the file only when a transaction ends.
        synchronized (store) {
            store.put(object, new IdentityHashMap<>());
        }
    }

    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        synchronized (store) {
            return ObjectStore.copy(realmObject, new IdentityHashMap<>());
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        final List<E> copies = new ArrayList<>();
        final Map<Object, Object> copied = new IdentityHashMap<>();
        synchronized (store) {
            for (E object : realmObjects) {
                copies.add(ObjectStore.copy(object, copied));
            }
        }
        return copies;
    }

    /** The store stays loaded for the next instance of its configuration; nothing is held open here. */
    @Override
    public void close() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
