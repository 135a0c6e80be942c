package net.zalnorio.mobilocker.db.model;

import android.database.Cursor;

import net.zalnorio.mobilocker.db.DatabaseHelper;

/**
 * A row of server_app_details: an app as the management server set it.
 * status 2 marks an app the server blocks.
 */
public class ServerApp {
    public int id;
    public String app;
    public String name;
    public String notes;
    /**
     * Boxed so a value missing from the server's JSON stays null; fromCursor always fills them.
     */
    public Integer status;
    public Boolean requireVpn;
    public long maxUsageSecPerDay;

    public static ServerApp fromCursor(Cursor cursor) {
        ServerApp serverApp = new ServerApp();
        serverApp.id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_ID));
        serverApp.app = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_APP));
        serverApp.name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_NAME));
        serverApp.notes = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_NOTES));
        // A NULL status or vpn_required column reads as 0: not blocked, no VPN needed.
        serverApp.status = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_STATUS));
        // Any non-zero value means the VPN is required.
        serverApp.requireVpn = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_VPN_REQUIRED)) != 0;
        // NULL reads as 0 as well.
        serverApp.maxUsageSecPerDay = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_MAX_USAGE_TIME));
        return serverApp;
    }
}
