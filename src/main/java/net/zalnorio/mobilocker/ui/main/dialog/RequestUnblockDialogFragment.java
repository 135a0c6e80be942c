package net.zalnorio.mobilocker.ui.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.ui.main.adapter.AppListElement;
import net.zalnorio.mobilocker.ui.main.dialog.adapter.BlockedAppAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the apps the management server blocks; choosing one asks the server to unblock it.
 */
public class RequestUnblockDialogFragment extends Fragment {
    private static final String TAG = "RequestUnblockDialogFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_unblock, container, false);
        final ListView list = view.findViewById(R.id.request_unblock_list);
        final View empty = view.findViewById(R.id.request_unblock_empty);

        // The list is filled by the adapter. onLoadComplete marks when loading has finished.
        final BlockedAppAdapter adapter = new BlockedAppAdapter(getActivity());
        adapter.setOnEventListener(new BlockedAppAdapter.OnEventListener() {
            @Override
            public void onDirtyStateChanged(boolean isDirty) {
            }

            @Override
            public void onLoadComplete() {
                // Only once loaded, so "none blocked" is not shown while the list is loading.
                list.setEmptyView(empty);
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AppListElement element = (AppListElement) adapter.getItem(position);
                // Header rows are not apps and ignore clicks.
                if (element.isApp()) {
                    // The label shown in the toast is the row's title, or the app's own label when
                    // the title is null.
                    requestUnblock(element.getLabel(v.getContext().getPackageManager()).toString(), element.packageName);
                }
            }
        });
        return view;
    }

    private void requestUnblock(final String label, String packageName) {
        // The application context is captured before the call. A late answer can then still show
        // its toast after the fragment has left its activity.
        Logger.log(TAG, "Requesting unblock of " + packageName);
        // ApiClient delivers the answer on the main thread.
        final Context context = getActivity().getApplicationContext();
        AppInterface appInterface = ApiClient.getClient().create(AppInterface.class);
        // The request names the device by Constants.uuid and the app by its package name.
        appInterface.requestUnblock(Constants.uuid, packageName).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only an HTTP 2xx answer counts as sent. Any other status is reported as a
                // failure, the same as a network error.
                report(context, response.isSuccessful() ? R.string.unblock_request_sent : R.string.unblock_request_failed, label);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Logger.log(TAG, "Unblock request failed: " + t);
                report(context, R.string.unblock_request_failed, label);
            }
        });
    }

    private void report(Context context, int stringId, String label) {
        // Both strings take the app label as their argument.
        Toast.makeText(context, context.getString(stringId, label), Toast.LENGTH_LONG).show();
    }
}
