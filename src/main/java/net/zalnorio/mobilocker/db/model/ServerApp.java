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
    public Integer status;
    public Boolean requireVpn;
    public long maxUsageSecPerDay;

    public static ServerApp fromCursor(Cursor cursor) {
        ServerApp serverApp = new ServerApp();
        serverApp.id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_ID));
        serverApp.app = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_APP));
        serverApp.name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_NAME));
        serverApp.notes = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_NOTES));
        int status = cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_STATUS);
        serverApp.status = cursor.isNull(status) ? null : cursor.getInt(status);
        int requireVpn = cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_VPN_REQUIRED);
        serverApp.requireVpn = cursor.isNull(requireVpn) ? null : cursor.getInt(requireVpn) != 0;
        serverApp.maxUsageSecPerDay = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_MAX_USAGE_TIME));
        return serverApp;
    }
}
