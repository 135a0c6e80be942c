package net.zalnorio.mobilocker.ui.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.BuildConfig;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.ui.main.adapter.navigation.NavigationElement;

/**
 * The navigation drawer's rows. The lock service row shows whether the service runs.
 */
public class NavigationAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<NavigationElement> items = new ArrayList<>();
    private boolean serviceRunning;

    public NavigationAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Rows appear in the order they are added. The NFC row shifts the positions of the rows
        // after it, so find a row with getPositionFor instead of a fixed position.
        items.add(new NavigationElement(NavigationElement.TYPE_LOCK_SERVICE, R.string.nav_lock_service));
        items.add(new NavigationElement(NavigationElement.TYPE_APPS, R.string.nav_apps));
        items.add(new NavigationElement(NavigationElement.TYPE_CHANGE_PASSWORD, R.string.nav_change_password));
        items.add(new NavigationElement(NavigationElement.TYPE_SETTINGS, R.string.nav_settings));
        items.add(new NavigationElement(NavigationElement.TYPE_STATISTICS, R.string.nav_statistics));
        items.add(new NavigationElement(NavigationElement.TYPE_REQUEST_UNBLOCK, R.string.nav_request_unblock));
        items.add(new NavigationElement(NavigationElement.TYPE_FILTER_CONTROL, R.string.nav_filter_control));
        // This row exists only in builds with the flag set. In other builds getPositionFor returns
        // -1 for its type.
        if (BuildConfig.ENABLE_NFC_PROVISION) {
            items.add(new NavigationElement(NavigationElement.TYPE_NFC_PROVISIONING, R.string.nav_nfc_provisioning));
        }
        items.add(new NavigationElement(NavigationElement.TYPE_EXIT, R.string.nav_exit));
    }

    /**
     * The position of the first row of the given type, or -1 when there is none.
     */
    public int getPositionFor(int type) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    public void setServiceState(boolean running) {
        // Only a real change redraws the list.
        if (serviceRunning != running) {
            serviceRunning = running;
            notifyDataSetChanged();
        }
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
        // The position serves as the id. The list never changes after construction, so the ids
        // stay stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views keep their old state, so both branches below set the check box's
        // visibility on every call. Otherwise a view recycled from the lock service row would show
        // its box on another row.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_navigation, parent, false);
        NavigationElement element = items.get(position);
        ((TextView) view.findViewById(R.id.nav_item_title)).setText(element.title);
        CheckBox state = view.findViewById(R.id.nav_item_state);
        if (element.type == NavigationElement.TYPE_LOCK_SERVICE) {
            state.setVisibility(View.VISIBLE);
            state.setChecked(serviceRunning);
        } else {
            state.setVisibility(View.GONE);
        }
        return view;
    }
}
