// Stand-in for Realm Java's DynamicRealm (in-memory replacement): the store
// seen by class names during a migration.
package io.realm;

public class DynamicRealm {
    final Realm.Store store;

    DynamicRealm(Realm.Store store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(null, store, Realm.Store.cls(className), true, null);
    }

    public DynamicRealmObject createObject(String className, Object primaryKey) {
        Class<?> clazz = Realm.Store.cls(className);
        if (store.find(clazz, primaryKey) != null) {
            // The library throws RealmPrimaryKeyConstraintException here, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
        }
        RealmObject object = store.add(clazz);
        Realm.Store.set(object, store.key(clazz), primaryKey);
        return new DynamicRealmObject(object);
    }
}
