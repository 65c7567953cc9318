// Stand-in for Realm Java's RealmObject (in-memory replacement): the base of
// the model classes. A managed object is the instance held by the store.
package io.realm;

public abstract class RealmObject {
    transient Realm.Store realmStore;
    transient boolean realmDeleted;

    public void deleteFromRealm() {
        if (realmStore == null) throw new IllegalStateException("This object is not stored in a Realm");
        realmStore.delete(this);
    }

    /** False once the object was deleted from its Realm. */
    public boolean isValid() {
        return !realmDeleted;
    }
}
