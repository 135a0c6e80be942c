package net.zalnorio.mobilocker.ui.main.adapter.navigation;

/**
 * One row of the navigation drawer: its type (the value MainActivity.onNavigationElementSelected
 * and navigateToFragment act on) and its title.
 */
public class NavigationElement {
    /**
     * These values are compared by value, not used as positions, and they are not contiguous. Keep
     * each number as it is.
     */
    public static final int TYPE_LOCK_SERVICE = 0;
    public static final int TYPE_APPS = 1;
    public static final int TYPE_CHANGE_PASSWORD = 2;
    public static final int TYPE_SETTINGS = 3;
    public static final int TYPE_STATISTICS = 4;
    public static final int TYPE_EXIT = 6;
    public static final int TYPE_REQUEST_UNBLOCK = 8;
    public static final int TYPE_NFC_PROVISIONING = 10;
    public static final int TYPE_FILTER_CONTROL = 11;

    public final int type;
    /**
     * A string resource id, not text.
     */
    public final int title;

    public NavigationElement(int type, int title) {
        this.type = type;
        this.title = title;
    }
}
