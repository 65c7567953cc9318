// Stand-in for Realm Java's RealmMigration (io.realm.ac in the build; in-memory replacement): run by
// Realm.o() when the stored schema version is lower than the configuration's.
package io.realm;

public interface ac {
    void migrate(g realm, long oldVersion, long newVersion);
}
