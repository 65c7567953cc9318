// Stand-in for Realm Java's DynamicRealm (io.realm.g in the build; in-memory replacement): the store
// seen by class names during a migration. m() getSchema, a(className) where,
// a(className, primaryKey) createObject.
package io.realm;

public class g {
    final Realm.Store store;

    g(Realm.Store store) {
        this.store = store;
    }

    public aj m() {
        return new aj(store);
    }

    public RealmQuery<h> a(String className) {
        return new RealmQuery<>(null, store, Realm.Store.cls(className), true, null);
    }

    public h a(String className, Object primaryKey) {
        Class<?> clazz = Realm.Store.cls(className);
        if (store.find(clazz, primaryKey) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
        }
        ae object = store.add(clazz);
        Realm.Store.set(object, store.key(clazz), primaryKey);
        return new h(object);
    }
}
