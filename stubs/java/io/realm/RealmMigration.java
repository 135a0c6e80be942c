// Stand-in for Realm (io.realm): the real library's native core cannot load on a JVM.
// RealmMigration: the app's step from an older schema version to the configured one.
package io.realm;

/**
 * Moves a realm's schema from oldVersion to newVersion.
 */
public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
