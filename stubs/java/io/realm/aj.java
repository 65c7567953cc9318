// Stand-in for Realm Java's RealmSchema (io.realm.aj in the build; in-memory replacement). The schema
// is that of the model classes: a(className) get (null for an unknown class), b(className) create.
package io.realm;

public class aj {
    private final Realm.Store store;

    aj(Realm.Store store) {
        this.store = store;
    }

    public ag a(String className) {
        Class<?> clazz = Realm.Store.cls(className);
        return clazz == null ? null : new ag(store, clazz);
    }

    public ag b(String className) {
        ag schema = a(className);
        if (schema == null) throw new IllegalArgumentException("No model class named " + className);
        return schema;
    }
}
