package net.zalnorio.mobilocker.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import net.zalnorio.mobilocker.db.model.ServerApp;

/**
 * Runs against the DatabaseHelper singleton for the Robolectric application.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;

    @Before
    public void freshDatabase() throws Exception {
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Status and requireVpn are boxed, so a test can pass null for a column left unset.
     */
    private static ServerApp serverApp(String app, Integer status, Boolean requireVpn, long maxSec) {
        ServerApp sa = new ServerApp();
        sa.app = app;
        sa.status = status;
        sa.requireVpn = requireVpn;
        sa.maxUsageSecPerDay = maxSec;
        return sa;
    }

    @Test
    public void serverAppReadBackHasEveryColumn() {
        ServerApp sa = serverApp("com.example.game", 2, true, 600);
        sa.name = "Game";
        sa.notes = "weekends";
        long id = db.addOrUpdateServerApp(sa);

        ServerApp read = db.getServerAppByName("com.example.game");
        assertEquals(id, read.id);
        assertEquals("com.example.game", read.app);
        assertEquals("Game", read.name);
        assertEquals("weekends", read.notes);
        assertEquals(Integer.valueOf(2), read.status);
        assertEquals(Boolean.TRUE, read.requireVpn);
        assertEquals(600, read.maxUsageSecPerDay);
    }

    @Test
    public void addOrUpdateServerAppUpdatesOneRowAndMaxTimeKeepsTheLimit() {
        long id = db.addOrUpdateServerApp(serverApp("com.example.chat", 1, null, 900), true);

        // Same app in another case: the row is updated, not a second one added; with isMaxTime a
        // zero limit leaves the stored one.
        assertEquals(id, db.addOrUpdateServerApp(serverApp("com.Example.Chat", 3, null, 0), true));
        List<ServerApp> all = db.getAllServerApps();
        assertEquals(1, all.size());
        assertEquals(Integer.valueOf(3), all.get(0).status);
        assertEquals(900, all.get(0).maxUsageSecPerDay);

        // Without isMaxTime the zero is written.
        db.addOrUpdateServerApp(serverApp("com.example.chat", 3, null, 0));
        assertEquals(0, db.getAllServerApps().get(0).maxUsageSecPerDay);

        long other = db.addOrUpdateServerApp(serverApp("com.example.mail", 1, false, 0), true);
        assertTrue(other > id);
        assertEquals(2, db.getAllServerApps().size());
    }

    @Test
    public void addServerAppStoresOneRowAndSavingAnAppWithTwoRowsAddsNone() {
        db.addServerApp(serverApp("com.example.new", 1, null, 0));
        assertEquals(1, db.getAllServerApps().size());

        // two rows for one app, as a database without a unique key may hold
        db.getWritableDatabase().execSQL("INSERT INTO server_app_details(app, status) VALUES ('com.example.new', 1)");
        // Saving an app that already has two rows still returns a positive id and adds no third
        // row.
        assertTrue(db.addOrUpdateServerApp(serverApp("com.example.new", 2, null, 0)) > 0);
        assertEquals(2, db.getAllServerApps().size());
    }

    @Test
    public void upgradeFrom2And3And9EndsWithTheCurrentSchema() {
        // Left without its closing parenthesis, so each version can append its own columns.
        String oldServer = "CREATE TABLE server_app_details(id INTEGER PRIMARY KEY, app TEXT NOT NULL, status INT, name TEXT, notes TEXT";
        String row = "INSERT INTO server_app_details(app, status) VALUES ('com.example.vpn', 4)";

        // 2: the server table is dropped and both tables are made anew.
        SQLiteDatabase v2 = SQLiteDatabase.create(null);
        // create(null) opens an in-memory database, so it holds only the tables written here.
        v2.execSQL(oldServer + ")");
        v2.execSQL(row);
        // Upgrades straight to version 10 from the given old version.
        db.onUpgrade(v2, 2, 10);
        assertCurrentSchema(v2);
        assertEquals(0, count(v2, "SELECT * FROM server_app_details"));

        // 3: app_details is added, the server rows stay and get the new columns.
        SQLiteDatabase v3 = SQLiteDatabase.create(null);
        v3.execSQL(oldServer + ")");
        v3.execSQL(row);
        db.onUpgrade(v3, 3, 10);
        assertCurrentSchema(v3);
        // The status 4 row from version 3 gets vpn_required = 1.
        assertEquals(1, count(v3, "SELECT * FROM server_app_details WHERE vpn_required = 1"));

        // 9: only the VPN column is new; apps at status 4 need the VPN.
        SQLiteDatabase v9 = SQLiteDatabase.create(null);
        v9.execSQL(oldServer + ", max_usage_sec_per_day INT)");
        v9.execSQL("CREATE TABLE app_details(id INTEGER PRIMARY KEY, app TEXT NOT NULL, status INT, name TEXT, notes TEXT, blocked_count INT, minutes_per_day INT)");
        v9.execSQL(row);
        v9.execSQL("INSERT INTO server_app_details(app, status, max_usage_sec_per_day) VALUES ('com.example.other', 1, 300)");
        db.onUpgrade(v9, 9, 10);
        assertCurrentSchema(v9);
        assertEquals(1, count(v9, "SELECT * FROM server_app_details WHERE vpn_required = 1 AND app = 'com.example.vpn'"));
        // The status 1 row keeps its 300 s limit, and its vpn_required stays NULL. Only status 4
        // is marked.
        assertEquals(1, count(v9, "SELECT * FROM server_app_details WHERE max_usage_sec_per_day = 300 AND vpn_required IS NULL"));
    }

    /**
     * Checks only the columns added last to each table.
     */
    private static void assertCurrentSchema(SQLiteDatabase sql) {
        List<String> server = columns(sql, "server_app_details");
        assertTrue(server.toString(), server.contains("max_usage_sec_per_day") && server.contains("vpn_required"));
        List<String> apps = columns(sql, "app_details");
        assertTrue(apps.toString(), apps.contains("blocked_count") && apps.contains("minutes_per_day"));
    }

    private static List<String> columns(SQLiteDatabase sql, String table) {
        List<String> names = new java.util.ArrayList<>();
        try (Cursor c = sql.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")));
            }
        }
        return names;
    }

    private static int count(SQLiteDatabase sql, String query) {
        try (Cursor c = sql.rawQuery(query, null)) {
            // Returns the number of rows the query yields.
            return c.getCount();
        }
    }
}
