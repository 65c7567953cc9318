// Stand-in for Realm Java's RealmQuery (4.x API, in-memory): conditions are evaluated by reflection on
// the model fields, link paths such as "conversation.id" included.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    final Realm realm;
    final Realm.Store store;
    final Class<?> clazz;
    final boolean dynamic;
    /** Open groups; each is a list of OR alternatives, each alternative a list of AND conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();

    RealmQuery(Realm realm, Realm.Store store, Class<?> clazz, boolean dynamic, Predicate<Object> base) {
        this.realm = realm;
        this.store = store;
        this.clazz = clazz;
        this.dynamic = dynamic;
        groups.push(group());
        if (base != null) add(base);
    }

    private static List<List<Predicate<Object>>> group() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static Predicate<Object> matches(List<List<Predicate<Object>>> group) {
        return o -> group.stream().anyMatch(all -> all.stream().allMatch(p -> p.test(o)));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return Objects.equals(a, b);
    }

    private RealmQuery<E> equal(String field, Object value) {
        Realm.Store.check(clazz, field);
        return add(o -> same(Realm.Store.get(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return equal(field, value);
    }

    public RealmQuery<E> isNotNull(String field) {
        Realm.Store.check(clazz, field);
        return add(o -> Realm.Store.get(o, field) != null);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(matches(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    Predicate<Object> predicate() {
        return matches(groups.getLast());
    }

    /** Matching objects in insertion order. */
    List<Object> rows() {
        // No thread or closed-Realm check is made here, while Realm throws IllegalStateException
        // when a query runs on another thread or after its Realm is closed.
        Predicate<Object> predicate = predicate();
        store.lock.lock();
        try {
            List<Object> rows = new ArrayList<>();
            for (RealmObject object : store.rows(clazz)) {
                if (predicate.test(object)) rows.add(object);
            }
            return rows;
        } finally {
            store.lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    E wrap(Object object) {
        return (E) (dynamic ? new DynamicRealmObject((RealmObject) object) : object);
    }

    /** The largest value of a numeric field as a Long, or null when nothing matches. */
    public Number max(String field) {
        Realm.Store.check(clazz, field);
        Long max = null;
        for (Object object : rows()) {
            Object value = Realm.Store.get(object, field);
            // A float or double field is cut to a Long here and a non-numeric field gives null,
            // while Realm returns the field's own number type and throws IllegalArgumentException
            // for other field types.
            if (value instanceof Number && (max == null || ((Number) value).longValue() > max)) {
                max = ((Number) value).longValue();
            }
        }
        return max;
    }

    public long count() {
        return rows().size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, false);
    }

    /** Listeners get a null change set once the results are loaded. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(this, null, true);
    }

    public E findFirst() {
        List<Object> rows = rows();
        return rows.isEmpty() ? null : wrap(rows.get(0));
    }

    public RealmResults<E> findAllSorted(String field, Sort sort) {
        return new RealmResults<>(this, order(field, sort), false);
    }

    public RealmResults<E> findAllSortedAsync(String field, Sort sort) {
        return new RealmResults<>(this, order(field, sort), true);
    }

    @SuppressWarnings("unchecked")
    Comparator<Object> order(String field, Sort sort) {
        Realm.Store.check(clazz, field);
        Comparator<Object> order = (x, y) -> {
            Object a = Realm.Store.get(x, field), b = Realm.Store.get(y, field);
            return a == null ? (b == null ? 0 : -1) : b == null ? 1 : ((Comparable<Object>) a).compareTo(b);
        };
        return sort == Sort.DESCENDING ? order.reversed() : order;
    }
}
