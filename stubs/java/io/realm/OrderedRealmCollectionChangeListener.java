// Stand-in for Realm Java's OrderedRealmCollectionChangeListener (in-memory replacement). The change
// set is null on the first call for results found asynchronously.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T collection, OrderedCollectionChangeSet changeSet);
}
