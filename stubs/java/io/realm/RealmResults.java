// Stand-in for Realm Java's RealmResults (in-memory): live results of a
// query, re-evaluated after each write, with change listeners called on the registering thread's
// Looper after commits.
package io.realm;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends OrderedRealmCollectionImpl<E> {
    final RealmQuery<E> query;
    private final Comparator<Object> order;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    Handler handler;
    private volatile boolean loaded;
    private List<Object> rows;
    private long version = -1;
    private List<Object> lastRows;
    private List<Object> lastSignatures;

    RealmResults(RealmQuery<E> query, Comparator<Object> order, boolean async) {
        this.query = query;
        this.order = order;
        this.loaded = !async;
        if (async) {
            handler = new Handler();
            handler.post(() -> {
                loaded = true;
                remember();
                if (query.realm != null && query.realm.isClosed()) return;
                for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : listeners) {
                    listener.onChange(this, null);
                }
            });
        }
    }

    private List<Object> rows() {
        query.store.lock.lock();
        try {
            // Rows are worked out again on the first access after any commit from any thread,
            // while Realm updates results on another thread only when that thread's Realm
            // refreshes.
            if (version != query.store.version) {
                version = query.store.version;
                rows = query.rows();
                if (order != null) rows.sort(order);
            }
            return rows;
        } finally {
            query.store.lock.unlock();
        }
    }

    @Override
    public E get(int location) {
        return query.wrap(rows().get(location));
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the results as they are when the iteration starts. */
    @Override
    public Iterator<E> iterator() {
        List<E> copy = new ArrayList<>();
        for (Object object : rows()) copy.add(query.wrap(object));
        return copy.iterator();
    }

    public E first() {
        if (size() == 0) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    /**
     * No write transaction is needed here, while Realm throws IllegalStateException when this runs
     * outside one.
     */
    public boolean deleteAllFromRealm() {
        List<Object> objects = new ArrayList<>(rows());
        for (Object object : objects) query.store.delete((RealmObject) object);
        return !objects.isEmpty();
    }

    /** A query over these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(query.realm, query.store, query.clazz, query.dynamic, query.predicate());
    }

    /** The new field comes first, the current order breaks ties. */
    public RealmResults<E> sort(String field, Sort sort) {
        Comparator<Object> by = query.order(field, sort);
        return new RealmResults<>(query, order == null ? by : by.thenComparing(order), false);
    }

    /**
     * A null listener is accepted here, while Realm's addChangeListener rejects it with
     * IllegalArgumentException.
     */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (handler == null) handler = new Handler();
        if (listeners.isEmpty()) {
            if (loaded) remember();
            query.store.listening.add(this);
        }
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        query.store.listening.remove(this);
    }

    private void remember() {
        query.store.lock.lock();
        try {
            lastRows = new ArrayList<>(rows());
            lastSignatures = new ArrayList<>();
            for (Object object : lastRows) lastSignatures.add(Realm.Store.signature(object, 0));
        } finally {
            query.store.lock.unlock();
        }
    }

    /** Compares the results with those last reported and tells the listeners what changed. */
    void deliver() {
        if (!loaded || listeners.isEmpty() || (query.realm != null && query.realm.isClosed())) return;
        List<Object> before = lastRows;
        List<Object> beforeSignatures = lastSignatures;
        remember();
        Map<Object, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++) oldIndex.put(before.get(i), i);
        Map<Object, Integer> newIndex = new IdentityHashMap<>();
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        for (int i = 0; i < lastRows.size(); i++) {
            newIndex.put(lastRows.get(i), i);
            Integer old = oldIndex.get(lastRows.get(i));
            if (old == null) insertions.add(i);
            else if (!beforeSignatures.get(old).equals(lastSignatures.get(i))) changes.add(i);
        }
        List<Integer> deletions = new ArrayList<>();
        for (int i = 0; i < before.size(); i++) {
            if (!newIndex.containsKey(before.get(i))) deletions.add(i);
        }
        if (deletions.isEmpty() && insertions.isEmpty() && changes.isEmpty()) return;
        OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet(
                array(deletions), array(insertions), array(changes));
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this, changeSet);
        }
    }

    private static int[] array(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }
}
