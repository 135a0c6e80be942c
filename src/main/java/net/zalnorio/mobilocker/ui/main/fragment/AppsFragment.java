package net.zalnorio.mobilocker.ui.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * The main screen's app list: every installed launchable app, checked when locked. Choosing an
 * app locks or unlocks it.
 */
public class AppsFragment extends Fragment {
    private static final String TAG = "AppsFragment";

    /**
     * These values are the statuses stored through AppHelper.saveAppLocked.
     */
    static final int STATUS_LOCKED = 2;
    // Any status but 2 reads as unlocked; 0 would not be written over a stored 2.
    static final int STATUS_UNLOCKED = 1;

    private ListView listView;
    /**
     * rows and the list positions stay in the same order. toggle looks up rows by list position.
     */
    private final List<AppRow> rows = new ArrayList<>();

    private static class AppRow implements Comparable<AppRow> {
        final String label;
        final String packageName;

        AppRow(String label, String packageName) {
            this.label = label;
            this.packageName = packageName;
        }

        @Override
        public int compareTo(AppRow other) {
            return label.compareToIgnoreCase(other.label);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        listView = view.findViewById(R.id.app_list);
        TextView empty = view.findViewById(R.id.app_list_empty);
        empty.setText(R.string.apps_none);
        listView.setEmptyView(empty);
        // Multiple choice mode lets every row keep its own check mark. A click toggles the mark
        // before toggle runs.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener((parent, item, position, id) -> toggle(position));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, picking up installs and lock changes made
        // elsewhere.
        load();
    }

    private void load() {
        Context context = requireContext();
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> seen = new HashSet<>();
        rows.clear();
        // A package can have several launcher activities. seen keeps one row per package, and this
        // app's own package is left out.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            if (packageName.equals(context.getPackageName()) || !seen.add(packageName)) {
                continue;
            }
            rows.add(new AppRow(info.loadLabel(pm).toString(), packageName));
        }
        // Sorting happens before the adapter is set, so the positions match rows.
        Collections.sort(rows);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, rows));
        for (int i = 0; i < rows.size(); i++) {
            // The check marks come from the stored lock state, not from earlier clicks.
            listView.setItemChecked(i, AppHelper.testAppLocked(context, rows.get(i).packageName));
        }
    }

    private void toggle(int position) {
        Context context = requireContext();
        String packageName = rows.get(position).packageName;
        // The new state is decided from storage, not from the check mark, which the list has
        // already flipped.
        boolean lock = !AppHelper.testAppLocked(context, packageName);
        Logger.log(TAG, (lock ? "Locking " : "Unlocking ") + packageName);
        AppHelper.saveAppLocked(context, packageName, lock ? STATUS_LOCKED : STATUS_UNLOCKED);
        if (lock) {
            // bothLockedPackages holds the packages locked here or blocked by the server.
            Constants.lockedPackages.put(packageName, true);
            Constants.bothLockedPackages.put(packageName, true);
        } else {
            Constants.lockedPackages.remove(packageName);
            // An unlock leaves the package in bothLockedPackages while the server still blocks it.
            if (!Constants.serverBlockedPackages.containsKey(packageName)) {
                Constants.bothLockedPackages.remove(packageName);
            }
        }
        // The check mark is set back to the stored state after the list's own toggle.
        listView.setItemChecked(position, AppHelper.testAppLocked(context, packageName));
    }
}
