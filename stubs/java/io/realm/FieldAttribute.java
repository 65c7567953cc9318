// Stand-in for Realm Java's FieldAttribute (in-memory replacement).
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
