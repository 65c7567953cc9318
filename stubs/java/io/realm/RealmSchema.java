// Stand-in for Realm Java's RealmSchema (in-memory replacement). The schema
// is that of the model classes: get is null for an unknown class.
package io.realm;

public class RealmSchema {
    private final Realm.Store store;

    RealmSchema(Realm.Store store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        Class<?> clazz = Realm.Store.cls(className);
        return clazz == null ? null : new RealmObjectSchema(store, clazz);
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = get(className);
        if (schema == null) throw new IllegalArgumentException("No model class named " + className);
        return schema;
    }
}
