/*
 * Stores per-app settings in a local SQLite database with two tables keyed by an app string:
 * app_details (status, blocked count, minutes per day) and server_app_details (status, daily usage
 * limit in seconds, VPN flag). One shared helper comes from getInstance. Writers try an UPDATE and
 * fall back to an INSERT inside a transaction, returning the row id or -1. Readers map cursor rows
 * to App objects by hand, or to ServerApp objects through ServerApp.fromCursor. getServerAppByName
 * keeps the last ServerApp it loaded in lastLoadedApp, which none of the writers reset.
 */
package net.zalnorio.mobilocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.debug.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "MobiLocker";
	/**
	 * Column for a server app's daily usage limit in seconds; a value above 0 is what
	 * getTimeLimitedServerApps and resetLimitedAndVpnApps treat as time limited.
	 */
	public static final String KEY_SERVERAPPDETAILS_MAX_USAGE_TIME = "max_usage_sec_per_day";

	// Database Version
    private static final int DATABASE_VERSION = 10;

    private static DatabaseHelper sInstance;

    private static final String KEY_APPDETAILS_ID = "id";
    private static final String KEY_APPDETAILS_APP = "app";
    private static final String KEY_APPDETAILS_NAME = "name";
    private static final String KEY_APPDETAILS_NOTES = "notes";
    private static final String KEY_APPDETAILS_STATUS = "status";
    private static final String KEY_APPDETAILS_BLOCKED_COUNT = "blocked_count";
    private static final String KEY_APPDETAILS_MINUTES_PER_DAY = "minutes_per_day";

    private static final String TABLE_APPDETAILS = "app_details";
    private static final String TAG = "DatabaseHelper";

    public static final String KEY_SERVERAPPDETAILS_ID = "id";
    public static final String KEY_SERVERAPPDETAILS_APP = "app";
    public static final String KEY_SERVERAPPDETAILS_NAME = "name";
    public static final String KEY_SERVERAPPDETAILS_NOTES = "notes";
    public static final String KEY_SERVERAPPDETAILS_STATUS = "status";
    public static final String KEY_SERVERAPPDETAILS_VPN_REQUIRED = "vpn_required";

    private static final String TABLE_SERVERAPPDETAILS = "server_app_details";

    /**
     * Synchronized so that two threads arriving at first use cannot each build a helper; after the
     * first call the same object is returned whatever context is passed.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a database file that does not exist yet and builds both tables at the current
     * schema, already including the columns that onUpgrade adds by ALTER for older files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAppDetailsTable(db);
        createServerAppDetailsTable(db);
    }

    /**
     * Only app is NOT NULL, so readers can meet NULL status, limit or VPN values in rows written
     * without them.
     */
    private void createServerAppDetailsTable(SQLiteDatabase db) {
        String CREATE_SERVERAPPDETAILS_TABLE = "CREATE TABLE " + TABLE_SERVERAPPDETAILS +
                "(" +
                KEY_SERVERAPPDETAILS_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                KEY_SERVERAPPDETAILS_APP + " TEXT NOT NULL," +
                KEY_SERVERAPPDETAILS_STATUS + " INT," +
                KEY_SERVERAPPDETAILS_NAME + " TEXT," +
                KEY_SERVERAPPDETAILS_NOTES + " TEXT," +
                KEY_SERVERAPPDETAILS_MAX_USAGE_TIME + " INT," +
                KEY_SERVERAPPDETAILS_VPN_REQUIRED + " INT" +
                ")";

        db.execSQL(CREATE_SERVERAPPDETAILS_TABLE);
    }

    private void createAppDetailsTable(SQLiteDatabase db) {
        String CREATE_APPDETAILS_TABLE = "CREATE TABLE " + TABLE_APPDETAILS +
                "(" +
                KEY_APPDETAILS_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                KEY_APPDETAILS_APP + " TEXT NOT NULL," +
                KEY_APPDETAILS_STATUS + " INT," +
                KEY_APPDETAILS_NAME + " TEXT," +
                KEY_APPDETAILS_NOTES + " TEXT," +
                KEY_APPDETAILS_BLOCKED_COUNT + " INT," +
                KEY_APPDETAILS_MINUTES_PER_DAY + " INT" +
                ")";

        db.execSQL(CREATE_APPDETAILS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below version 3 the server table is dropped and onCreate rebuilds it, so stored server
        // apps are lost on that path.
        if(oldVersion < 3){
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERAPPDETAILS);
            onCreate(db);
        }else if(oldVersion == 3){
            // A version 3 file already has the server table and lacks only app_details.
            createAppDetailsTable(db);
        }
        // The steps are cumulative: from version 5, the first add creates the limit column, the
        // second add in the next block fails on the now existing column and is swallowed, and the
        // VPN column is then added.
        if(oldVersion < 7){
			addMaxUsageTimeColumn(db);
        }
		if(oldVersion < 10){
			addMaxUsageTimeColumn(db);
			addVpnLockedColumn(db);
		}
    }

	/**
	 * Errors are printed and not rethrown, so adding a column that already exists does not abort
	 * the rest of onUpgrade.
	 */
	private void addMaxUsageTimeColumn(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE "
					+ TABLE_SERVERAPPDETAILS + " ADD "
					+ KEY_SERVERAPPDETAILS_MAX_USAGE_TIME + " INT");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addVpnLockedColumn(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE "
					+ TABLE_SERVERAPPDETAILS + " ADD "
					+ KEY_SERVERAPPDETAILS_VPN_REQUIRED + " INT");
			// Existing rows with status 4 start with the VPN flag set to 1; this shares the try
			// with the ALTER, so it is skipped whenever the ALTER fails.
			db.execSQL("UPDATE " + TABLE_SERVERAPPDETAILS + " SET " + KEY_SERVERAPPDETAILS_VPN_REQUIRED + "=1 WHERE " + KEY_SERVERAPPDETAILS_STATUS + "=4");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties both tables in one transaction; if either delete throws, setTransactionSuccessful is
	 * never reached and endTransaction rolls back both deletes.
	 */
	public void clear() {

        // Create and/or open database
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            //Delete all old values
            db.delete(TABLE_SERVERAPPDETAILS, null, null);
            db.delete(TABLE_APPDETAILS, null, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.log(TAG, "Error while trying to add ServerApp to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds a ServerApp from loose fields and writes it with isMaxTime false; fields not set here
     * keep whatever a new ServerApp holds and are stored or skipped by the rules in
     * addOrUpdateServerApp.
     */
    public void addUpdateServerAppSplit(String app,int status, String name, String notes) {
        ServerApp stApp = new ServerApp();
        stApp.app=app;
        stApp.status=status;
        stApp.name=name;
        stApp.notes=notes;
        addOrUpdateServerApp(stApp);
    }

    /**
     * Same for App; addOrUpdateApp skips zero counters, so an existing row keeps its blocked count
     * and minutes per day.
     */
    public void addUpdateAppSplit(String app,int status, String name, String notes) {
        App stApp = new App();
        stApp.app=app;
        stApp.status=status;
        stApp.name=name;
        stApp.notes=notes;
        addOrUpdateApp(stApp);
    }

    // Insert a server app into the database
    public void addServerApp(ServerApp serverApp) {

        // Create and/or open database
        SQLiteDatabase db = getWritableDatabase();
        // addOrUpdateServerApp runs its own nested transaction and inserts the row when the app is
        // not stored yet.
        db.beginTransaction();

        try {
            // AddOrUpdate the given server app
            addOrUpdateServerApp(serverApp);
            // addOrUpdateServerApp catches its own errors, so this catch seldom fires; an inner
            // transaction left unmarked still rolls back this whole transaction when
            // endTransaction runs.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.log(TAG, "Error while trying to add ServerApp to database");
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * A single-entry cache for getServerAppByName; it holds the last ServerApp read from the
	 * database, not the last one written.
	 */
	private ServerApp lastLoadedApp = null;

    /**
     * Callers that write server apps and then read them back by name need this, since none of the
     * writers in this class clear the cache.
     */
    public void cleanCache() {
        lastLoadedApp = null;
    }
    /**
     * Runs three changes in one transaction, so either all of them apply or, if any throws, none
     * do.
     */
    public void resetLimitedAndVpnApps() {

        // Create and/or open database
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            // Delete all limited apps
            db.delete(TABLE_SERVERAPPDETAILS, KEY_SERVERAPPDETAILS_STATUS + "=?", new String[]{String.valueOf(5)});

            // Reset limited time of all time limited apps
			ContentValues cv = new ContentValues();
			cv.put(KEY_SERVERAPPDETAILS_MAX_USAGE_TIME, 0);
			// Only rows with a positive limit are set to 0; rows holding NULL stay NULL.
			db.update(TABLE_SERVERAPPDETAILS, cv, KEY_SERVERAPPDETAILS_MAX_USAGE_TIME + ">0", new String[]{});

			// Reset vpn setting
			ContentValues cvVpn = new ContentValues();
			cvVpn.put(KEY_SERVERAPPDETAILS_VPN_REQUIRED, 0);
			// A null where clause matches every row, so the VPN flag is cleared for all server
			// apps.
			db.update(TABLE_SERVERAPPDETAILS, cvVpn, null, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.log(TAG, "Error while trying to add ServerApp to database");
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * Uses isMaxTime false, so maxUsageSecPerDay is always written; a value of 0 therefore removes
	 * any limit stored for an existing row.
	 */
	public long addOrUpdateServerApp(ServerApp serverApp) {
		return addOrUpdateServerApp(serverApp, false);
	}

    // Insert or update a server app in the database. Since SQLite doesn't support "upsert"
    // we first attempt an UPDATE (in case the app already exists), followed by an
    // INSERT if no row was updated. After an update the primary key is queried.
    public long addOrUpdateServerApp(ServerApp serverApp, boolean isMaxTime) {

        // The database connection is cached so it's not expensive to call getWriteableDatabase() multiple times.
        SQLiteDatabase db = getWritableDatabase();

        // Stays -1 when the write throws or the id lookup after an update finds no row.
        long serverAppId = -1;

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            values.put(KEY_SERVERAPPDETAILS_APP, serverApp.app);
            // Null fields are left out of the values, so an UPDATE keeps the stored column and an
            // INSERT leaves it NULL.
            if(serverApp.name != null) {
                values.put(KEY_SERVERAPPDETAILS_NAME, serverApp.name);
            }
            if(serverApp.notes != null) {
                values.put(KEY_SERVERAPPDETAILS_NOTES, serverApp.notes);
            }
            if(serverApp.status != null) {
                values.put(KEY_SERVERAPPDETAILS_STATUS, serverApp.status);
            }
            if(serverApp.requireVpn != null) {
                values.put(KEY_SERVERAPPDETAILS_VPN_REQUIRED, serverApp.requireVpn);
            }
			// With isMaxTime true a non-positive limit is left out of the UPDATE: existing row
			// with 3600 and input 0 keeps 3600, while input 1800 replaces it with 1800.
			if(!isMaxTime || serverApp.maxUsageSecPerDay > 0){
				values.put(KEY_SERVERAPPDETAILS_MAX_USAGE_TIME, serverApp.maxUsageSecPerDay);
			}

			// First try to update the app in case it already exists in the database
            // This assumes app names are unique
            int rows = db.update(TABLE_SERVERAPPDETAILS, values, KEY_SERVERAPPDETAILS_APP + "= ? COLLATE NOCASE", new String[]{serverApp.app});

            // Check if update succeeded
            if (rows > 0) {
                // Get the primary key of the app we just updated
                String idSelectQuery = String.format("SELECT %s FROM %s WHERE %s = ?",
                        KEY_SERVERAPPDETAILS_ID, TABLE_SERVERAPPDETAILS, KEY_SERVERAPPDETAILS_APP);
                // The id is read back with an exact-case match, and the transaction is marked
                // successful only when this returns a row; otherwise endTransaction rolls the
                // update back and -1 is returned.
                Cursor cursor = db.rawQuery(idSelectQuery, new String[]{String.valueOf(serverApp.app)});
                try {
                    if (cursor.moveToFirst()) {
                        serverAppId = cursor.getInt(0);
                        db.setTransactionSuccessful();
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else {
				// On insert the limit is stored even when isMaxTime is true and it is 0 or less,
				// so the new row never has a NULL limit.
				if(isMaxTime){
					values.put(KEY_SERVERAPPDETAILS_MAX_USAGE_TIME, serverApp.maxUsageSecPerDay);
				}
                // app did not already exist, so insert it
                serverAppId = db.insertOrThrow(TABLE_SERVERAPPDETAILS, null, values);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, and the transaction rolls back, so the caller
            // learns of a failure only through the -1 result.
            Logger.log(TAG, "Error while trying to add or update ServerApp");
        } finally {
            db.endTransaction();
        }
        return serverAppId;
    }

    /**
     * Same update-then-insert flow as addOrUpdateServerApp, but on app_details with a
     * case-sensitive match and no limit handling.
     */
    public long addOrUpdateApp(App app) {
        // The database connection is cached so it's not expensive to call getWriteableDatabase() multiple times.
        SQLiteDatabase db = getWritableDatabase();

        long appId = -1;

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            values.put(KEY_APPDETAILS_APP, app.app);
            if(app.name != null) {
                values.put(KEY_APPDETAILS_NAME, app.name);
            }
            if(app.notes != null) {
                values.put(KEY_APPDETAILS_NOTES, app.notes);
            }
            // Only positive numbers are written: status 0 or minutes_per_day 0 leaves the stored
            // value unchanged on update and NULL on insert, so this method cannot reset them to 0.
            if(app.status > 0) {
                values.put(KEY_APPDETAILS_STATUS, app.status);
            }
            if(app.blocked_count > 0) {
                values.put(KEY_APPDETAILS_BLOCKED_COUNT, app.blocked_count);
            }
            if(app.minutes_per_day > 0) {
                values.put(KEY_APPDETAILS_MINUTES_PER_DAY, app.minutes_per_day);
            }

            // First try to update the app in case it already exists in the database
            // This assumes app names are unique
            int rows = db.update(TABLE_APPDETAILS, values, KEY_APPDETAILS_APP + "= ?", new String[] {app.app});

            // Check if update succeeded
            if (rows == 1) {
                // Get the primary key of the app we just updated
                String idSelectQuery = String.format("SELECT %s FROM %s WHERE %s = ?",
                        KEY_APPDETAILS_ID, TABLE_APPDETAILS, KEY_APPDETAILS_APP);
                Cursor cursor = db.rawQuery(idSelectQuery, new String[]{String.valueOf(app.app)});
                try {
                    if (cursor.moveToFirst()) {
                        appId = cursor.getInt(0);
                        db.setTransactionSuccessful();
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else {
                // app did not already exist, so insert it
                appId = db.insertOrThrow(TABLE_APPDETAILS, null, values);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.log(TAG, "Error while trying to add or update app");
        } finally {
            db.endTransaction();
        }
        return appId;
    }

    /**
     * Returns null when no row matches the name as given or lowercased; NULL integer columns come
     * back as 0 through getInt.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public App getAppByName(String appName) {
        App app= new App();

        String APP_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ? OR %s = ? LIMIT 1",
                        TABLE_APPDETAILS,
                        KEY_APPDETAILS_APP,
                        KEY_APPDETAILS_APP);

        SQLiteDatabase db = getReadableDatabase();
        // The name is bound twice, as given and lowercased, so a stored lowercase key matches
        // mixed-case input. A null appName throws here.
        Cursor cursor = db.rawQuery(APP_SELECT_QUERY, new String[] { String.valueOf(appName), String.valueOf(appName.toLowerCase()) });
        try {
            if(cursor.getCount()<1){
                cursor.close();
                // The cursor is closed here before the early return; the finally block checks
                // isClosed, so it is not closed twice.
                return null;
            }
            cursor.moveToFirst();
            app.app = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_APP));
            app.name = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NAME));
            app.notes = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NOTES));
            app.status = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_STATUS));
            app.blocked_count = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_BLOCKED_COUNT));
            app.minutes_per_day = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_MINUTES_PER_DAY));
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return app;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public ServerApp getServerAppByName(final String appName) {

		// A cache hit needs an exact equals on the app string and returns the same instance as the
		// earlier call, so changes a caller makes to it are seen by later callers. A null appName
		// misses the cache and then throws at toLowerCase.
		if(lastLoadedApp != null && lastLoadedApp.app.equals(appName)){
			return lastLoadedApp;
		}

        ServerApp app = null;

        String SERVER_APP_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ? OR %s = ? LIMIT 1",
                        TABLE_SERVERAPPDETAILS,
                        KEY_SERVERAPPDETAILS_APP,
                        KEY_SERVERAPPDETAILS_APP);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(SERVER_APP_SELECT_QUERY, new String[] { String.valueOf(appName), String.valueOf(appName.toLowerCase()) });
        try {
            if(cursor.getCount()<1){
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
			// The result is kept as the cached instance, and the caller receives that same object.
			lastLoadedApp = ServerApp.fromCursor(cursor);
			app = lastLoadedApp;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return app;
    }

    /**
     * Returns an empty list when nothing matches; if reading fails partway, the rows read so far
     * are returned after logging.
     */
    public List<App> getAppsByStatus(int status) {
        List<App> apps = new ArrayList<>();

        String APP_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ?",
                        TABLE_APPDETAILS,
                        KEY_APPDETAILS_STATUS);

        //noinspection TryFinallyCanBeTryWithResources
        Cursor cursor = getReadableDatabase().rawQuery(APP_SELECT_QUERY, new String[]{String.valueOf(status)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    App newApp = new App();
                    newApp.app = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_APP));
                    newApp.name = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NAME));
                    newApp.notes = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NOTES));
                    newApp.status = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_STATUS));
                    newApp.blocked_count = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_BLOCKED_COUNT));
                    newApp.minutes_per_day = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_MINUTES_PER_DAY));

                    apps.add(newApp);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.log(TAG, "Error while trying to get apps from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return apps;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public List<ServerApp> getServerAppsByStatus(int status) {

        String serverAPPS_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ?",
                        TABLE_SERVERAPPDETAILS,
                        KEY_SERVERAPPDETAILS_STATUS);

        // Delegates to loadServerApps, which turns each row into a ServerApp through
        // ServerApp.fromCursor.
        return loadServerApps(serverAPPS_SELECT_QUERY, new String[]{String.valueOf(status)});
    }

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public List<ServerApp> getTimeLimitedServerApps() {

		// The > 0 test leaves out both 0 and NULL limits, so only apps with an active daily limit
		// are returned.
		String serverAPPS_SELECT_QUERY =
				String.format("SELECT * FROM %s WHERE %s > 0",
						TABLE_SERVERAPPDETAILS,
						KEY_SERVERAPPDETAILS_MAX_USAGE_TIME);

		return loadServerApps(serverAPPS_SELECT_QUERY, null);
	}

    public List<ServerApp> getAllServerApps() {
        String serverAPPS_SELECT_QUERY =
                String.format("SELECT * FROM %s",
                        TABLE_SERVERAPPDETAILS);
        return loadServerApps(serverAPPS_SELECT_QUERY, null);
    }

    /**
     * Shared by the server app queries; selection may be null for queries with no placeholders.
     * Each row goes through ServerApp.fromCursor, and on error the list collected so far is
     * returned.
     */
    private List<ServerApp> loadServerApps(String query, String[] selection) {
        List<ServerApp> serverApps = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            if(selection == null) {
                cursor = db.rawQuery(query, null);
            }else{
                cursor = db.rawQuery(query, selection);
            }
            if (cursor.moveToFirst()) {
                do {
                    serverApps.add(ServerApp.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.log(TAG, "Error while trying to get serverapps from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return serverApps;
    }

    /**
     * Reads every app_details row in table order; columns stored as NULL come back as null strings
     * or 0 integers.
     */
    public List<App> getAllApps() {
        List<App> apps = new ArrayList<>();

        String APPS_SELECT_QUERY =
                String.format("SELECT * FROM %s",
                        TABLE_APPDETAILS);

        Cursor cursor = getReadableDatabase().rawQuery(APPS_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    App newApp = new App();
                    newApp.app = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_APP));
                    newApp.name = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NAME));
                    newApp.notes = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NOTES));
                    newApp.status = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_STATUS));
                    newApp.blocked_count = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_BLOCKED_COUNT));
                    newApp.minutes_per_day = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_MINUTES_PER_DAY));

                    apps.add(newApp);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.log(TAG, "Error while trying to get apps from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return apps;
    }
}
