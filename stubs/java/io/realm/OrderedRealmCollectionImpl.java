// Stand-in for Realm Java's OrderedRealmCollectionImpl, the superclass of
// RealmResults: a read-only list; a(int) is get.
package io.realm;

import java.util.AbstractList;

public abstract class OrderedRealmCollectionImpl<E> extends AbstractList<E> {
    /** get */
    public E a(int location) {
        return get(location);
    }
}
