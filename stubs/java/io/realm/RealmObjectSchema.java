// Stand-in for Realm Java's RealmObjectSchema (in-memory replacement). The
// fields are the model class's own, so adding one records only a primary-key attribute.
package io.realm;

import java.util.Arrays;

public class RealmObjectSchema {
    private final Realm.Store store;
    private final Class<?> clazz;

    RealmObjectSchema(Realm.Store store, Class<?> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmObjectSchema addField(String field, Class<?> type, FieldAttribute... attributes) {
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) store.keys.put(clazz.getSimpleName(), field);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String field, RealmObjectSchema target) {
        return this;
    }

    public boolean hasField(String field) {
        return Realm.Store.field(clazz, field) != null;
    }

    public RealmObjectSchema removePrimaryKey() {
        if (store.key(clazz) == null) throw new IllegalStateException(clazz.getSimpleName() + " has no primary key");
        store.keys.put(clazz.getSimpleName(), null);
        return this;
    }
}
