package net.zalnorio.mobilocker.api.callback;

import net.zalnorio.mobilocker.helper.debug.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for a notice to the server: the answer carries nothing the app uses, so the outcome
 * is only logged.
 */
public class EmptyCallback<T> implements Callback<T> {
    private static final String TAG = "EmptyCallback";

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Non-2xx answers also arrive here; only the code is logged.
        Logger.log(TAG, call.request().url().encodedPath() + ": HTTP " + response.code());
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Network errors and unparsable answers land here.
        Logger.log(TAG, call.request().url().encodedPath() + " failed: " + t);
    }
}
