// Stand-in for Realm Java's Sort (io.realm.al in the build; in-memory replacement).
package io.realm;

public enum al {
    ASCENDING,
    DESCENDING
}
