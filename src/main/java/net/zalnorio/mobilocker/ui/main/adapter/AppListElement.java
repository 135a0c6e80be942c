package net.zalnorio.mobilocker.ui.main.adapter;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * One row of an app list: an installed app, or a category header (no app info). Rows sort by
 * priority, highest first, so a header placed one priority above its apps comes before them;
 * rows of the same priority sort by title, ignoring case.
 */
public class AppListElement implements Comparable<AppListElement> {
    public final String title;
    public final String packageName;
    public final int priority;
    public boolean locked;

    private final ApplicationInfo appInfo;

    /**
     * An app row, labelled {@code title}.
     */
    public AppListElement(String title, ApplicationInfo appInfo, int priority) {
        this.title = title;
        this.appInfo = appInfo;
        // appInfo must not be null for an app row: reading its package name here throws on null.
        this.packageName = appInfo.packageName;
        this.priority = priority;
    }

    /**
     * A category header.
     */
    public AppListElement(String title, int priority) {
        this.title = title;
        this.appInfo = null;
        this.packageName = null;
        this.priority = priority;
    }

    public boolean isApp() {
        return appInfo != null;
    }

    public CharSequence getLabel(PackageManager packageManager) {
        // A given title takes precedence over the app's own label. Only an app row with a null
        // title loads its label from the package manager, and a header with a null title returns
        // null.
        if (title != null || !isApp()) {
            return title;
        }
        return appInfo.loadLabel(packageManager);
    }

    /**
     * The app's icon; null for a header.
     */
    public Drawable getIcon(PackageManager packageManager) {
        return isApp() ? appInfo.loadIcon(packageManager) : null;
    }

    @Override
    public int compareTo(@NonNull AppListElement other) {
        if (priority != other.priority) {
            // The order is reversed so the higher priority sorts first. Comparing instead of
            // subtracting keeps extreme priorities from overflowing.
            return other.priority > priority ? 1 : -1;
        }
        // A null title sorts as an empty one, so it comes before every titled row of the same
        // priority.
        String a = title == null ? "" : title;
        String b = other.title == null ? "" : other.title;
        return a.compareToIgnoreCase(b);
    }

    /**
     * Apps are equal by package name, headers by title and priority, so a set holds each once.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppListElement)) {
            return false;
        }
        AppListElement other = (AppListElement) o;
        if (isApp() != other.isApp()) {
            return false;
        }
        if (isApp()) {
            return packageName.equals(other.packageName);
        }
        return priority == other.priority && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int hashCode() {
        if (isApp()) {
            return packageName.hashCode();
        }
        // This must agree with equals. Apps hash by package name alone, and headers by priority
        // and title.
        return 31 * priority + (title == null ? 0 : title.hashCode());
    }
}
