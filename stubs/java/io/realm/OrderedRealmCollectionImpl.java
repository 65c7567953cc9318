// Stand-in for Realm Java's OrderedRealmCollectionImpl, the superclass of
// RealmResults: a read-only list.
package io.realm;

import java.util.AbstractList;

public abstract class OrderedRealmCollectionImpl<E> extends AbstractList<E> {
}
