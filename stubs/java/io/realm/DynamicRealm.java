// Stand-in for Realm Java's DynamicRealm (in-memory replacement): the store
// seen by class names during a migration. m() getSchema, a(className) where,
// a(className, primaryKey) createObject.
package io.realm;

public class DynamicRealm {
    final Realm.Store store;

    DynamicRealm(Realm.Store store) {
        this.store = store;
    }

    public RealmSchema m() {
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> a(String className) {
        return new RealmQuery<>(null, store, Realm.Store.cls(className), true, null);
    }

    public DynamicRealmObject a(String className, Object primaryKey) {
        Class<?> clazz = Realm.Store.cls(className);
        if (store.find(clazz, primaryKey) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
        }
        RealmObject object = store.add(clazz);
        Realm.Store.set(object, store.key(clazz), primaryKey);
        return new DynamicRealmObject(object);
    }
}
