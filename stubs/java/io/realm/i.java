// Stand-in for Realm Java's FieldAttribute (io.realm.i in the build; in-memory replacement).
package io.realm;

public enum i {
    PRIMARY_KEY
}
