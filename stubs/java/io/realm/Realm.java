// Stand-in for Realm Java (io.realm.Realm, 4.x API as the app calls it): in-memory replacement.
// One process-wide store per configuration name, guarded by a lock; managed objects are the stored
// model instances themselves.
package io.realm;

import android.content.Context;
import android.os.Handler;

import io.realm.internal.async.RealmThreadPoolExecutor;

import java.io.Closeable;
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

public class Realm implements Closeable {
    private static volatile RealmConfiguration defaultConfiguration;
    private static final RealmThreadPoolExecutor ASYNC = RealmThreadPoolExecutor.newDefaultExecutor();

    final Store store;
    private volatile boolean closed;

    Realm(Store store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    public static synchronized void init(Context context) {
        // The context is ignored and the data stays only in memory for the life of the process,
        // while the library keeps the context and stores the data in a file.
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** Drops the store of this configuration; the next instance starts empty. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Nothing checks for open instances here, while the library throws IllegalStateException
        // when the configuration still has an open Realm.
        synchronized (Store.STORES) {
            return Store.STORES.remove(configuration.name) != null;
        }
    }

    /** Runs the configuration's migration when the store's version is lower. */
    public static Realm getDefaultInstance() {
        RealmConfiguration config = defaultConfiguration;
        if (config == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getting a Realm");
        }
        Store store;
        synchronized (Store.STORES) {
            store = Store.STORES.get(config.name);
            if (store == null) {
                store = new Store();
                store.schemaVersion = config.schemaVersion;
                Store.STORES.put(config.name, store);
            }
        }
        store.lock.lock();
        try {
            if (store.schemaVersion > config.schemaVersion) {
                throw new IllegalArgumentException("Schema version " + config.schemaVersion
                        + " is lower than the stored version " + store.schemaVersion);
            }
            if (store.schemaVersion < config.schemaVersion) {
                if (config.migration == null) {
                    // The library throws RealmMigrationNeededException here, not
                    // IllegalStateException.
                    throw new IllegalStateException("Migration is required from schema version " + store.schemaVersion);
                }
                Runnable undo = store.snapshot();
                try {
                    config.migration.migrate(new DynamicRealm(store), store.schemaVersion, config.schemaVersion);
                } catch (RuntimeException e) {
                    undo.run();
                    throw e;
                }
                store.schemaVersion = config.schemaVersion;
                store.version++;
            }
        } finally {
            store.lock.unlock();
        }
        // Each call builds a new instance, while the library hands back the same reference-counted
        // instance on one thread.
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, store, clazz, false, null);
    }

    /** Cancelled (rolled back) when the transaction throws. */
    public void executeTransaction(Transaction transaction) {
        // The lock is reentrant, so a transaction started inside another one on the same thread
        // goes ahead here, while the library refuses a second write transaction on the same Realm.
        store.lock.lock();
        try {
            Runnable undo = store.snapshot();
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                undo.run();
                throw e;
            }
            store.version++;
        } finally {
            store.lock.unlock();
        }
        for (RealmResults<?> results : store.listening) {
            results.handler.post(results::deliver);
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    /** onSuccess runs on the calling thread's Looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        // Nothing is returned, while the library gives back a RealmAsyncTask that can cancel the
        // work and also has overloads with an error callback.
        Handler handler = onSuccess == null ? null : new Handler();
        ASYNC.execute(() -> {
            Realm realm = new Realm(store);
            try {
                realm.executeTransaction(transaction);
            } finally {
                realm.close();
            }
            if (handler != null) {
                handler.post(onSuccess::onSuccess);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(RealmObject object) {
        // Nothing checks for a write transaction, while the library throws IllegalStateException
        // when copying outside one.
        return (E) store.copy(object, false);
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(this.<E>copyToRealm(object));
        }
        return managed;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(RealmObject object) {
        return (E) store.copy(object, true);
    }

    public void insert(RealmObject object) {
        store.copy(object, false);
    }

    public void insertOrUpdate(RealmObject object) {
        store.copy(object, true);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Delivers pending change notifications of this instance's results now. */
    public void refresh() {
        for (RealmResults<?> results : store.listening) {
            if (results.query.realm == this) {
                results.deliver();
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        // where, executeTransaction and copyToRealm don't check this flag, so a closed instance
        // keeps working, unlike the library, which throws IllegalStateException.
        store.listening.removeIf(results -> results.query.realm == this);
    }

    /** The data of one configuration: rows per model class, primary keys, listening results. */
    static final class Store {
        static final Map<String, Store> STORES = new HashMap<>();
        private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();
        private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
        private static final String[] MODEL_PACKAGES = {"com.vr.deer.fetch.models.",
                "com.vr.deer.controller.conversation.", "com.vr.deer.controller.candidate."};

        final ReentrantLock lock = new ReentrantLock();
        final List<RealmResults<?>> listening = new CopyOnWriteArrayList<>();
        final Map<String, String> keys = new HashMap<>();
        private final Map<Class<?>, List<RealmObject>> rows = new HashMap<>();
        long schemaVersion;
        volatile long version;

        /** Model class by simple name: classes used so far, else looked up in the app's model packages. */
        static Class<?> cls(String name) {
            Class<?> clazz = CLASSES.get(name);
            for (int i = 0; clazz == null && i < MODEL_PACKAGES.length; i++) {
                try {
                    clazz = Class.forName(MODEL_PACKAGES[i] + name);
                    CLASSES.put(name, clazz);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return clazz;
        }

        static List<Field> fields(Class<?> clazz) {
            return FIELDS.computeIfAbsent(clazz, c -> {
                List<Field> fields = new ArrayList<>();
                for (; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        // Fields marked @Ignore are still stored here, while the library leaves
                        // them out of the schema.
                        if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                            f.setAccessible(true);
                            fields.add(f);
                        }
                    }
                }
                return fields;
            });
        }

        static Field field(Class<?> clazz, String name) {
            for (Field f : fields(clazz)) {
                if (f.getName().equals(name)) return f;
            }
            return null;
        }

        /** Checks a field path such as "conversation.id" against the model classes. */
        static void check(Class<?> clazz, String path) {
            for (String name : path.split("\\.")) {
                Field f = field(clazz, name);
                if (f == null) throw new IllegalArgumentException("Invalid field '" + name + "' in " + clazz.getSimpleName());
                clazz = f.getType();
            }
        }

        /** Value of a field path; null when a link on the way is null. */
        static Object get(Object object, String path) {
            for (String name : path.split("\\.")) {
                if (object == null) return null;
                Field f = field(object.getClass(), name);
                if (f == null) throw new IllegalArgumentException("Invalid field '" + name + "' in " + object.getClass().getSimpleName());
                object = read(f, object);
            }
            return object;
        }

        static void set(Object object, String name, Object value) {
            Field f = field(object.getClass(), name);
            if (f == null) throw new IllegalArgumentException("Invalid field '" + name + "' in " + object.getClass().getSimpleName());
            if (value instanceof Number && f.getType() == Long.class) value = ((Number) value).longValue();
            if (value instanceof Number && f.getType() == Integer.class) value = ((Number) value).intValue();
            write(f, object, value);
        }

        static Object read(Field f, Object object) {
            try {
                return f.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static void write(Field f, Object object, Object value) {
            try {
                f.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Field values for change detection, following links two levels deep. */
        static Object signature(Object object, int depth) {
            if (!(object instanceof RealmObject) || depth > 2) return object;
            List<Object> values = new ArrayList<>();
            for (Field f : fields(object.getClass())) values.add(signature(read(f, object), depth + 1));
            return values;
        }

        /** Primary key field of a model class: "id", else "iid", unless the schema changed it. */
        String key(Class<?> clazz) {
            String name = clazz.getSimpleName();
            if (!keys.containsKey(name)) {
                // The library takes the primary key from the @PrimaryKey annotation, not from the
                // field's name.
                keys.put(name, field(clazz, "id") != null ? "id" : field(clazz, "iid") != null ? "iid" : null);
            }
            return keys.get(name);
        }

        List<RealmObject> rows(Class<?> clazz) {
            CLASSES.putIfAbsent(clazz.getSimpleName(), clazz);
            return rows.computeIfAbsent(clazz, c -> new ArrayList<>());
        }

        RealmObject find(Class<?> clazz, Object primaryKey) {
            String key = key(clazz);
            if (key != null) {
                for (RealmObject object : rows(clazz)) {
                    if (RealmQuery.same(get(object, key), primaryKey)) return object;
                }
            }
            return null;
        }

        RealmObject add(Class<?> clazz) {
            try {
                java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                RealmObject object = (RealmObject) constructor.newInstance();
                object.realmStore = this;
                rows(clazz).add(object);
                version++;
                return object;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Copies an unmanaged object (and the objects it links to) into the store, by primary key. */
        RealmObject copy(RealmObject source, boolean update) {
            if (source.realmStore == this && !source.realmDeleted) return source;
            lock.lock();
            try {
                Class<?> clazz = source.getClass();
                String key = key(clazz);
                RealmObject target = key == null ? null : find(clazz, get(source, key));
                if (target != null && !update) {
                    // The library throws RealmPrimaryKeyConstraintException for a duplicate key,
                    // not IllegalArgumentException.
                    throw new IllegalArgumentException("Primary key value already exists: " + get(source, key));
                }
                if (target == null) target = add(clazz);
                for (Field f : fields(clazz)) {
                    Object value = read(f, source);
                    write(f, target, value instanceof RealmObject ? copy((RealmObject) value, update) : value);
                }
                version++;
                return target;
            } finally {
                lock.unlock();
            }
        }

        /** Removes an object; links pointing at it become null. */
        void delete(RealmObject object) {
            lock.lock();
            try {
                rows(object.getClass()).removeIf(o -> o == object);
                object.realmDeleted = true;
                for (List<RealmObject> list : rows.values()) {
                    for (RealmObject o : list) {
                        for (Field f : fields(o.getClass())) {
                            if (read(f, o) == object) write(f, o, null);
                        }
                    }
                }
                version++;
            } finally {
                lock.unlock();
            }
        }

        /** Captures all rows and their values; running the result restores them. */
        Runnable snapshot() {
            Map<Class<?>, List<RealmObject>> lists = new HashMap<>();
            Map<RealmObject, Object[]> values = new IdentityHashMap<>();
            rows.forEach((clazz, list) -> {
                lists.put(clazz, new ArrayList<>(list));
                for (RealmObject object : list) {
                    List<Field> fields = fields(clazz);
                    Object[] v = new Object[fields.size()];
                    for (int i = 0; i < v.length; i++) v[i] = read(fields.get(i), object);
                    values.put(object, v);
                }
            });
            Map<String, String> savedKeys = new HashMap<>(keys);
            return () -> {
                for (List<RealmObject> list : rows.values()) {
                    for (RealmObject object : list) {
                        if (!values.containsKey(object)) object.realmDeleted = true;
                    }
                }
                rows.clear();
                rows.putAll(lists);
                keys.clear();
                keys.putAll(savedKeys);
                values.forEach((object, v) -> {
                    List<Field> fields = fields(object.getClass());
                    for (int i = 0; i < v.length; i++) write(fields.get(i), object, v[i]);
                    object.realmDeleted = false;
                });
                version++;
            };
        }
    }
}
