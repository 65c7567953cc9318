// Stand-in for Realm Java's DynamicRealmObject (in-memory replacement): a
// stored object read and written by field name.
package io.realm;

public class DynamicRealmObject {
    final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    public void set(String field, Object value) {
        Realm.Store.set(object, field, value instanceof DynamicRealmObject ? ((DynamicRealmObject) value).object : value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String field) {
        Object value = Realm.Store.get(object, field);
        return (T) (value instanceof RealmObject ? new DynamicRealmObject((RealmObject) value) : value);
    }

    public DynamicRealmObject getObject(String field) {
        Object value = Realm.Store.get(object, field);
        return value == null ? null : new DynamicRealmObject((RealmObject) value);
    }
}
