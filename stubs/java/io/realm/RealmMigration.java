// Stand-in for Realm Java's RealmMigration (in-memory replacement): run by
// Realm.getDefaultInstance() when the stored schema version is lower than the configuration's.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
