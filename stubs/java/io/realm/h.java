// Stand-in for Realm Java's DynamicRealmObject (io.realm.h in the build; in-memory replacement): a
// stored object read and written by field name. a(field, value) set, a(field) get, b(field) getObject.
package io.realm;

public class h {
    final ae object;

    h(ae object) {
        this.object = object;
    }

    public void a(String field, Object value) {
        Realm.Store.set(object, field, value instanceof h ? ((h) value).object : value);
    }

    @SuppressWarnings("unchecked")
    public <T> T a(String field) {
        Object value = Realm.Store.get(object, field);
        return (T) (value instanceof ae ? new h((ae) value) : value);
    }

    public h b(String field) {
        Object value = Realm.Store.get(object, field);
        return value == null ? null : new h((ae) value);
    }
}
