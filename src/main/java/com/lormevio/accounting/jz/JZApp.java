/*
 * Holds process-wide state behind static accessors: the current user, an event bus, a main-thread
 * handler, a shared HTTP client, a pending Uri and a debounced sync timer. onCreate assigns every
 * field, so it must run before any accessor is used, and it ends by loading the current user from
 * the user service. Screens run their data calls through workerThreadChange, tell one another
 * about changes over the event bus, and call doDelaySync after edits.
 */
package com.lormevio.accounting.jz;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.e.a.SkinManager;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SyncService;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The application: holds the current user, the event bus, the worker scheduler and the HTTP client.
 * The current user is the last signed-in user, else a local unregistered one created on first start.
 */
public class JZApp extends Application {
    private static JZApp instance;
    private static User currentUser;
    private static EventBus eventBus;
    private static Handler uiHandler;
    private static OkHttpClient okHttpClient;
    private static Uri pendingUri;
    private static Subscription delayedSync;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        eventBus = new EventBus();
        uiHandler = new Handler(Looper.getMainLooper());
        // One shared client with a 10 MiB (10485760-byte) response cache in the app's cache dir, a
        // 10-second connect timeout and a 20-second read timeout.
        okHttpClient = new OkHttpClient.Builder()
                .cache(new Cache(new File(getCacheDir(), "http"), 10 * 1024 * 1024))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        // Cleared on each process start; it then holds whatever setPendingUri last stored.
        pendingUri = null;
        SkinManager.getInstance().init(this);
        // Loaded last, after the bus, client and skin setup, and synchronously on the main thread.
        currentUser = DataManager.getInstance().getUserService().loadCurrentUser(this);
    }

    public static Context getAppContext() {
        return instance;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    public static EventBus getEBus() {
        return eventBus;
    }

    public static Handler getDefaultUIHandler() {
        return uiHandler;
    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** The scheduler for database and network work. */
    public static Scheduler workerScheduler() {
        return Schedulers.io();
    }

    /** Subscribes on the worker scheduler and delivers on the main thread. */
    public static <T> Observable.Transformer<T, T> workerThreadChange() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // subscribeOn runs the source on the io pool and observeOn returns each result to
                // the main thread, so subscribers may update views.
                return observable.subscribeOn(workerScheduler()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /** Syncs the current user's data a few seconds from now; a later call replaces a pending one. */
    public static synchronized void doDelaySync() {
        // Synchronized so concurrent callers cannot each start a timer. Because the old timer is
        // cancelled, only the latest call fires: calls at 0 s and 2 s give a single sync at 5 s.
        if (delayedSync != null) {
            delayedSync.unsubscribe();
        }
        delayedSync = Observable.timer(3, TimeUnit.SECONDS, workerScheduler()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long tick) {
                SyncService.requestSync(instance);
            }
        });
    }

    public static Uri getPendingUri() {
        return pendingUri;
    }

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    /**
     * The app's event bus: post delivers an event to every current subscriber.
     */
    public static class EventBus {
        /**
         * The SerializedSubject lets post be called from any thread. The PublishSubject keeps
         * nothing, so a subscriber only sees events posted after it subscribes.
         */
        private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

        public void post(Object event) {
            bus.onNext(event);
        }

        public Observable<Object> toObservable() {
            return bus;
        }

        public <T> Observable<T> toObservable(Class<T> type) {
            // ofType passes on only events that are instances of type, cast to it.
            return bus.ofType(type);
        }
    }
}
