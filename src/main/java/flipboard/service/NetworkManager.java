/*
 * Wraps an OkHttpClient whose calls all pass through the request-log interceptor, and answers
 * connectivity questions from the ConnectivityManager's active network. A broadcast receiver
 * registered in the constructor watches connectivity changes. It publishes a NetworkAvailableEvent
 * on events() only when the state goes from disconnected to connected. A paused flag set from
 * outside makes isAvailable false, but only while the config check also agrees. transformer moves
 * request work onto the I/O scheduler and delivers results on the main thread.
 */
package flipboard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import flipboard.io.NetworkAvailableEvent;
import flipboard.io.RequestLogStore;
import flipboard.util.Logger;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * The app's HTTP client and connectivity state (FlipboardManager.networkManager2).
 */
public class NetworkManager {
    private static final Logger log = Logger.getLogger("network");

    private final Context context;
    private final OkHttpClient httpClient;
    private final AtomicInteger activeRequests = new AtomicInteger();
    /**
     * The serialized wrapper lets onNext be called from any thread. Being a PublishSubject, it
     * replays nothing, so subscribers see only events emitted after they subscribe.
     */
    private final SerializedSubject<Object, Object> events = new SerializedSubject<>(PublishSubject.create());
    /**
     * Volatile, so a write in setPaused is seen by readers on other threads without locking.
     */
    private volatile boolean paused;
    /**
     * Holds the last observed state so repeated broadcasts while connected emit nothing. For
     * example, broadcasts reading false, true, true emit exactly one event.
     */
    private boolean wasConnected;

    NetworkManager(Context context, OkHttpClient baseClient) {
        this.context = context;
        // Every API request and response is also written to the request log.
        this.httpClient = baseClient.newBuilder().addInterceptor(RequestLogStore.INSTANCE.getInterceptor()).build();
        // Seeding from the current state stops the first broadcast from emitting an event when the
        // device was already connected at construction.
        wasConnected = isConnected();
        // Receivers registered without a handler run onReceive on the main thread.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean connected = isConnected();
                if (connected && !wasConnected) {
                    events.onNext(new NetworkAvailableEvent());
                }
                wasConnected = connected;
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public OkHttpClient getOkHttpClient() {
        return httpClient;
    }

    public OkHttpClient getClient() {
        return httpClient;
    }

    public Request.Builder newRequestBuilder() {
        return new Request.Builder();
    }

    /**
     * Reads the whole body as a string and closes the response.
     */
    public String readResponse(Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            // A null body yields null instead of throwing. The finally block closes the response
            // even when reading the body fails.
            return body == null ? null : body.string();
        } finally {
            response.close();
        }
    }

    /**
     * A new id for one request, sent as the "jobid" parameter.
     */
    public String getJobId() {
        // Keeps the first 8 characters of the canonical UUID form, which are all hex digits, so
        // ids are short and not guaranteed unique.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    public String getJobId(Response response) {
        // Returns null when the request URL carried no jobid parameter.
        return response.request().url().queryParameter("jobid");
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active, and every caller treats that
        // as disconnected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isAvailable() {
        return isConnected() && !isPaused();
    }

    public boolean isNetworkAvailable() {
        return isAvailable();
    }

    public boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isCellular() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isMetered() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered();
    }

    public String getNetworkType() {
        NetworkInfo info = activeNetwork();
        return info == null ? "none" : info.getTypeName();
    }

    public String currentNetwork() {
        // Order matters: Wi-Fi is checked before mobile. Any other connected type falls back to
        // the platform type name, and no connection gives "none".
        return isWifi() ? "wifi" : isCellular() ? "mobile" : isConnected() ? getNetworkType() : "none";
    }

    public String getReduceDataUseSetting() {
        // Null when the preference has never been set.
        return FlipboardManager.getInstanceOrCreate().getSharedPrefs().getString("pref_reduce_data", null);
    }

    /**
     * Networking is paused while the app is in the background and the config asks for it.
     */
    public boolean isPaused() {
        // Because of the short-circuit, DisableNetworkingWhenPaused is invoked only while the
        // paused flag is set.
        return paused && new DisableNetworkingWhenPaused().invoke();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Returns the live counter rather than a copy, so callers change it directly; nothing in this
     * class modifies it.
     */
    public AtomicInteger activeRequestCount() {
        return activeRequests;
    }

    /**
     * Emits a NetworkAvailableEvent each time the device gets connected.
     */
    public Observable<Object> events() {
        return events.asObservable();
    }

    /**
     * Runs the request on an I/O thread, delivers on the main thread, and logs failures under the tag.
     */
    public <T> Observable.Transformer<T, T> transformer(final String tag) {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // doOnError sits after observeOn, so logging happens on the main thread. The error
                // still passes downstream unchanged, so subscribers need their own error handler.
                return observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                log.warn("%s failed: %s", tag, throwable);
                            }
                        });
            }
        };
    }

    public <T> Observable.Transformer<T, T> withTag(String tag) {
        return transformer(tag);
    }
}
