package net.zalnorio.mobilocker.db.model;

/**
 * A row of app_details: an app as the user locked it on this device.
 * status 2 marks a locally locked app.
 */
public class App {
    public int id;
    public String app;
    public String name;
    public String notes;
    /**
     * A plain int, unlike ServerApp.status, so it is never null.
     */
    public int status;
    public int blocked_count;
    public int minutes_per_day;
}
