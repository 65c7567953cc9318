// Stand-in for Realm Java's OrderedCollectionChangeSet (in-memory replacement): index arrays of one
// change notification. a() getDeletions (indices before the change), b() getInsertions and
// c() getChanges (indices after it).
package io.realm;

public class OrderedCollectionChangeSet {
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    OrderedCollectionChangeSet(int[] deletions, int[] insertions, int[] changes) {
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    public int[] a() {
        return deletions;
    }

    public int[] b() {
        return insertions;
    }

    public int[] c() {
        return changes;
    }
}
