package net.zalnorio.mobilocker.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.callback.EmptyCallback;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the management server. The address is the string resource api_base_url
 * unless the preference pref_key_server_url holds another one. Callbacks run on the main thread.
 */
public class ApiClient {
    private static final long TIMEOUT_SECONDS = 30;

    private static Retrofit retrofit;
    private static String retrofitBaseUrl;

    /**
     * Synchronized so concurrent callers share one instance. It is rebuilt when the server
     * preference changes.
     */
    public static synchronized Retrofit getClient() {
        String baseUrl = getBaseUrl(LockerApplication.getInstance());
        // Compared with the normalized URL from getBaseUrl.
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }

    /**
     * Sends a notice to the server; the outcome is only logged.
     */
    public static <T> void updateServer(Call<T> call) {
        // Runs asynchronously; a Call can be enqueued only once.
        call.enqueue(new EmptyCallback<>());
    }

    static String getBaseUrl(Context context) {
        String url = new PrefUtils(context).getString(R.string.pref_key_server_url, R.string.api_base_url);
        // An empty preference value falls back to the resource.
        if (TextUtils.isEmpty(url)) {
            url = context.getString(R.string.api_base_url);
        }
        // Retrofit rejects a base URL that does not end in "/"; relative paths such as
        // "device/settings" are resolved against it.
        return url.endsWith("/") ? url : url + "/";
    }
}
