// Stand-in for Realm (io.realm): the real library's native core cannot load on a JVM.
// DynamicRealm: the realm as a migration sees it (its schema only).
package io.realm;

/**
 * A realm opened without model classes, handed to a RealmMigration.
 */
public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
