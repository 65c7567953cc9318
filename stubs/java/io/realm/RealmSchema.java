// Stand-in for Realm Java's RealmSchema (in-memory replacement). The schema
// is that of the model classes: a(className) get (null for an unknown class), b(className) create.
package io.realm;

public class RealmSchema {
    private final Realm.Store store;

    RealmSchema(Realm.Store store) {
        this.store = store;
    }

    public RealmObjectSchema a(String className) {
        Class<?> clazz = Realm.Store.cls(className);
        return clazz == null ? null : new RealmObjectSchema(store, clazz);
    }

    public RealmObjectSchema b(String className) {
        RealmObjectSchema schema = a(className);
        if (schema == null) throw new IllegalArgumentException("No model class named " + className);
        return schema;
    }
}
