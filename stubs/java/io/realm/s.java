// Stand-in for Realm Java's OrderedRealmCollectionImpl (io.realm.s in the build), the superclass of
// RealmResults (ai): a read-only list; a(int) is get.
package io.realm;

import java.util.AbstractList;

public abstract class s<E> extends AbstractList<E> {
    /** get */
    public E a(int location) {
        return get(location);
    }
}
