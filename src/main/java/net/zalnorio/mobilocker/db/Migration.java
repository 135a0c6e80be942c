/*
 * Upgrades the Realm schema in steps, using oldVersion as a running counter. Version 0 gains two
 * int fields on AppDetails. BrowserHistory is created whenever it is absent, whatever the version.
 * UserPresentHistory is added only when the counter reaches 2.
 */
package net.zalnorio.mobilocker.db;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import net.zalnorio.mobilocker.helper.debug.Logger;

public class Migration implements RealmMigration {
    private static final String TAG = "Migration";

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();
        Logger.log(TAG,"Database Migration: Old Version: "+ oldVersion+" New Version: "+newVersion);

        if (oldVersion == 0) {
            RealmObjectSchema appDetailsSchema = schema.get("AppDetails");

            appDetailsSchema
                    .addField("blocked_count", int.class)
                    .addField("minutes_per_day", int.class);

            oldVersion++;
        }

        // This step bumps the counter only when it creates the class. Starting at 0, the steps
        // take the counter to 2 and UserPresentHistory is created; starting at 1 with
        // BrowserHistory already present, the counter stays 1 and it is not.
        if (schema.get("BrowserHistory") == null && !schema.contains("BrowserHistory")) {
            Logger.log(TAG,"Creating new Browser history scheme");

            schema.create("BrowserHistory")
                    .addField("app", String.class)
                    .addField("url", String.class)
                    .addField("timestamp", long.class);

            oldVersion++;
        }

        if (oldVersion == 2) {
            if (schema.get("UserPresentHistory") == null && !schema.contains("UserPresentHistory")) {
                schema.create("UserPresentHistory")
                        .addField("timestamp", long.class)
                        .addPrimaryKey("timestamp");
            }
        }
    }
}
