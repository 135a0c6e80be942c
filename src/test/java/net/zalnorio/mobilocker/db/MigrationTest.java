package net.zalnorio.mobilocker.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import io.realm.Realm;
import io.realm.RealmSchema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Test
    public void versionZeroRealmIsMigratedToFourOnOpen() throws Exception {
        // The realm as the first app version left it: schema version 0, AppDetails only.
        Application app = RuntimeEnvironment.getApplication();
        // The schema file is written before the first open, so the default realm starts from
        // version 0 and only AppDetails.
        Files.write(new File(app.getFilesDir(), "mobilocker.realmdb.schema").toPath(),
                "version=0\nclass.AppDetails=app:java.lang.String\n".getBytes());

        // LockerApplication.onCreate configured the default realm.
        Realm realm = Realm.getDefaultInstance();
        RealmSchema schema = realm.getSchema();
        realm.close();

        // Opening migrates version 0 through every step to 4.
        assertEquals(4, realm.getVersion());
        assertTrue(schema.get("AppDetails").hasField("blocked_count"));
        assertTrue(schema.get("AppDetails").hasField("minutes_per_day"));
        assertTrue(schema.get("BrowserHistory").hasField("url"));
        // UserPresentHistory must be keyed by timestamp.
        assertEquals("timestamp", schema.get("UserPresentHistory").getPrimaryKey());
    }
}
