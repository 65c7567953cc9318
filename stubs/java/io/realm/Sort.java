// Stand-in for Realm Java's Sort (in-memory replacement).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
