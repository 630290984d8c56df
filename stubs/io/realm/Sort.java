/* Stand-in for io.realm.Sort of Realm Java 0.87-1.x (not served by the registry here). */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
