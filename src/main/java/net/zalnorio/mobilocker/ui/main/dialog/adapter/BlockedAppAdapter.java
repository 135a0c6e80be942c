/*
 * Supplies a list view with the installed apps whose server record has status 2, mixed with
 * separator rows. The constructor starts a LoaderClass task that fills the initialItems set off
 * the UI thread and marks each entry locked when its package is a key in
 * Constants.serverBlockedPackages. Back on the UI thread the set is copied into items and sorted,
 * and the listener is told that loading is complete. Rows are either app rows (view type 0) or
 * separator rows (type 1), each with its own layout and reused through convertView.
 */
package net.zalnorio.mobilocker.ui.main.dialog.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.ui.main.adapter.AppListElement;

public class BlockedAppAdapter extends BaseAdapter {
    private static final String TAG = "BlockedAppAdapter";

    /**
     * onLoadComplete is called from onPostExecute, on the UI thread. onDirtyStateChanged fires
     * only when the dirty flag actually changes.
     */
    public interface OnEventListener {
        void onDirtyStateChanged(boolean isDirty);

        void onLoadComplete();
    }

    private static Context context;

    /**
     * A HashSet is used here, so whether the separator added for each app collapses into one entry
     * depends on AppListElement's equals and hashCode.
     */
    private Set<AppListElement> initialItems;
    private boolean isDirtyState;
    private LayoutInflater inflater;
	private PackageManager packageManager;
    private OnEventListener onEventListener;
    private List<String> serverLocked = new ArrayList<>();

    /**
     * Every Adapter method reads this list. It is empty until loading ends, so getCount() returns
     * 0 at first, and it is replaced only in onPostExecute.
     */
    private List<AppListElement> items;

    public BlockedAppAdapter(Context context) {
        Logger.log(TAG, "Starting BlockedAppAdapter");
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        List<ServerApp> results = db.getServerAppsByStatus(2);
        if(results != null) {
            for (ServerApp app : results) {
                Logger.log(TAG, "TEST: " + app.app);
                serverLocked.add(app.app);
            }
        }
        else {
            Logger.log(TAG, "RESULTS IS NULL");
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    packageManager = context.getPackageManager();
        initialItems = new HashSet<>();
        items = new ArrayList<>();
        new LoaderClass().execute();
    }

    public void setOnEventListener(OnEventListener eventListener) {
        this.onEventListener = eventListener;
    }

    /**
     * Separator rows are skipped. The result is true for an empty list, which includes the time
     * before loading has finished.
     */
    public boolean areAllAppsLocked() {
        for (AppListElement element : items)
            if (element.isApp() && !element.locked)
                return false;
        return true;
    }

    private class LoaderClass extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Loads with the application instance as context, not the context passed to the
            // constructor.
            loadAppsIntoList(LockerApplication.getInstance());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list the views read is replaced on the UI thread, then announced by sort().
            items = new ArrayList<>(initialItems);
            // sort() sends notifyDataSetChanged, so the view redraws from the new list.
            sort();

            if (onEventListener != null)
                onEventListener.onLoadComplete();
        }
    }

    /**
     * Runs on the task's background thread and changes only initialItems, which the UI thread
     * copies after this method returns.
     */
    public void loadAppsIntoList(Context context) {
        addServerBlockedApps(context, initialItems);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        Logger.log(TAG, "TEST5");
        for (AppListElement element : initialItems) {
            Logger.log(TAG, "TEST4: " + element.packageName);
            // locked is recomputed for every entry, separators included, from the package's
            // presence in the map.
            element.locked = Constants.serverBlockedPackages.containsKey(element.packageName);
        }
    }

    // Adds each installed app whose server status is 2, together with a separator entry
    private void addServerBlockedApps(Context context, Collection<AppListElement> output) {
        final DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.getServerAppsByStatus(2);

        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(0);
        for (ApplicationInfo info : installedApps) {
            ServerApp serverapp = db.getServerAppByName(info.packageName);
            // Only records with status exactly 2 count, and installed apps that have no server
            // record are skipped.
            if (serverapp != null && serverapp.status.intValue() == 2) {
                initialItems.add(new AppListElement(info.loadLabel(packageManager).toString(), info, 8));
                initialItems.add(new AppListElement(context.getString(R.string.applist_tit_server_block), 9));
            }
        }
    }

    /**
     * Collections.sort uses AppListElement's natural order, which decides where the separator rows
     * land. It then clears the dirty flag, which notifies the listener only if the flag was true.
     */
    public void sort() {
        Collections.sort(items);
        this.notifyDataSetChanged();
        notifyDirtyStateChanged(false);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Returns the live list, not a copy. onPostExecute replaces it, so a reference taken before
     * loading ends goes stale.
     */
    public List<AppListElement> getAllItems() {
        return items;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values from getItemViewType (0 and 1), so that
        // ListView hands back a convertView of the same row type only.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isApp() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items.get(position).isApp()) {
            return createAppViewFromResource(position, convertView, parent);
        } else {
            return createSeparatorViewFromResource(position, convertView, parent);
        }
    }

    private View createSeparatorViewFromResource(int position, View convertView, ViewGroup parent) {
        AppListElement currentApp = items.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_applist_category, parent, false);
        }

        TextView text = convertView.findViewById(R.id.listName);
        text.setText(currentApp.title);

        return convertView;
    }

    private View createAppViewFromResource(int position, View convertView, ViewGroup parent) {
        AppListElement currentApp = items.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_applist_app, parent, false);
        }

        ImageView serverLockedIcon =  convertView.findViewById(R.id.applist_item_image);
        // Visibility is set in both branches because a recycled convertView may carry the state of
        // another row.
        serverLockedIcon.setVisibility(currentApp.locked ? View.VISIBLE : View.GONE);

        TextView text = convertView.findViewById(R.id.listName);
        text.setText(currentApp.getLabel(packageManager));

        ImageView image = convertView.findViewById(R.id.listIcon);
        final Drawable icon = currentApp.getIcon(packageManager);
        // With no icon the image is hidden; otherwise it is made visible again, because the view
        // may have been hidden on an earlier row.
        if (icon == null) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            setBackgroundCompat(image, icon);
        }

        return convertView;
    }


    /**
     * Example: with isDirtyState false, a call with false does nothing, while a call with true
     * stores it and fires the listener once.
     */
    private void notifyDirtyStateChanged(boolean isDirty) {
        if (isDirtyState != isDirty) {
            isDirtyState = isDirty;
            if (onEventListener != null)
                onEventListener.onDirtyStateChanged(isDirty);
        }
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundCompat(View view, Drawable drawable) {
        // Below Lollipop the deprecated setBackgroundDrawable is used, which the warning
        // suppression covers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            view.setBackgroundDrawable(drawable);
        else
            view.setBackground(drawable);
    }

}
