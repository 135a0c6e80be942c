package net.zalnorio.mobilocker.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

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
        // A realm file as the first app version left it: schema version 0, AppDetails only.
        Application app = RuntimeEnvironment.getApplication();
        File stored = new File(app.getFilesDir(), "mobilocker.realmdb.schema");
        Properties old = new Properties();
        old.setProperty("version", "0");
        old.setProperty("class.AppDetails", "app:java.lang.String");
        try (Writer out = new FileWriter(stored)) {
            old.store(out, null);
        }

        // LockerApplication.onCreate configured the default realm; the app opens it like this.
        Realm realm = Realm.getDefaultInstance();
        RealmSchema schema = realm.getSchema();
        realm.close();

        assertEquals(4, realm.getVersion());
        assertTrue(schema.get("AppDetails").hasField("blocked_count"));
        assertTrue(schema.get("AppDetails").hasField("minutes_per_day"));
        assertTrue(schema.get("BrowserHistory").hasField("url"));
        assertEquals("timestamp", schema.get("UserPresentHistory").getPrimaryKey());
        Properties now = new Properties();
        try (Reader in = new FileReader(stored)) {
            now.load(in);
        }
        assertEquals("4", now.getProperty("version"));
        // Reopening an up-to-date realm does not migrate again.
        assertEquals(4, Realm.getDefaultInstance().getVersion());
    }
}
