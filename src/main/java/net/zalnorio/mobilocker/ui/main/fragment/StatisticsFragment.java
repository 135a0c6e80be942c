package net.zalnorio.mobilocker.ui.main.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.helper.app.AppHelper;

/**
 * Statistics: each app known to the local database with how often it was blocked, most blocked
 * first.
 */
public class StatisticsFragment extends Fragment {
    private static final String TAG = "StatisticsFragment";

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot must be false here, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        listView = view.findViewById(R.id.app_list);
        TextView empty = view.findViewById(R.id.app_list_empty);
        empty.setText(R.string.statistics_none);
        // The "none" text shows whenever the adapter has no rows. That includes the case where
        // getApps returns null.
        listView.setEmptyView(empty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = requireContext();
        // The list is rebuilt on every resume, so block counts that changed while the screen was
        // hidden are shown on return.
        List<App> apps = AppHelper.getApps(context);
        List<String> lines = new ArrayList<>();
        if (apps != null) {
            // This sorts by descending blocked_count (b before a). Integer.compare cannot overflow
            // the way a subtraction could. Collections.sort is stable, so apps with equal counts
            // keep the order getApps gave them.
            Collections.sort(apps, (a, b) -> Integer.compare(b.blocked_count, a.blocked_count));
            for (App app : apps) {
                lines.add(getString(R.string.statistics_blocked_count, label(context, app), app.blocked_count));
            }
        }
        // An adapter is set even when lines is empty, so the empty view appears instead of a stale
        // list.
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, lines));
    }

    /**
     * The installed app's label, else the stored name, else the package name.
     */
    private static String label(Context context, App app) {
        // A package that is no longer installed throws NameNotFoundException. The stored name is
        // used then, and the package name if that is null too.
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationInfo(app.app, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return app.name != null ? app.name : app.app;
        }
    }
}
