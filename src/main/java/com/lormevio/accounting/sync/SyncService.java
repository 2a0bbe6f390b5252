/*
 * Runs a two-way charge sync for the current registered user. It collects local charges changed
 * since the stored sync version, posts them with that version, merges the server's changed
 * charges, then stores the server's new version in the user table and on the User object. sync
 * wraps this in a deferred Observable serialized by LOCK. requestSync runs it in the background
 * and tracks it for cancelSync, and startLogout runs one last sync and then signs out whatever the
 * result. Events reach the bus on the main thread through postOnMain.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lormevio.accounting.data.NetResponse;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountExpiredEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.Logger;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

/**
 * Syncs the current registered user's charges with the server (sync/charges): sends the charges
 * changed since the user's sync version and merges the ones the server changed since then. One
 * sync runs at a time.
 */
public class SyncService {
    private static final Logger log = new Logger("SyncService");
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
    /**
     * Every sync takes this monitor around syncCharges, so two syncs never send and merge at the
     * same time, whatever threads they are subscribed on.
     */
    private static final Object LOCK = new Object();
    /**
     * Holds requestSync's subscribers so cancelSync can unsubscribe them; each one removes itself
     * on completion or error, and removing from a CompositeSubscription also unsubscribes it.
     */
    private static final CompositeSubscription running = new CompositeSubscription();

    /**
     * One sync of the current user when subscribed: emits true when done, false for an
     * unregistered user or an expired sign-in (then AccountExpiredEvent -5555 is posted); a
     * network or server failure goes to onError.
     */
    public static Observable<Boolean> sync(Context context) {
        // The callable runs later on another thread, so it holds the application context rather
        // than the Context passed in.
        final Context appContext = context.getApplicationContext();
        // fromCallable defers all work until subscription, and a sync that is never subscribed
        // does nothing; each subscription runs a fresh sync.
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                synchronized (LOCK) {
                    return syncCharges(appContext);
                }
            }
        });
    }

    private static boolean syncCharges(Context context) throws Exception {
        final User user = JZApp.getCurrentUser();
        if (user == null || !user.isUserRegistered()) {
            return false;
        }
        ChargeService chargeService = DataManager.getInstance().getChargeService();
        long syncVersion = user.getSyncVersion();
        // Blocks the current worker thread on the charge service; single() fails unless exactly
        // one list is emitted, and that failure reaches onError.
        List<UserCharge> changes = chargeService.getSyncUserCharge(context, user, syncVersion).toBlocking().single();
        for (UserCharge charge : changes) {
            // Runs on each charge before serialization, so whatever updateForeignId sets goes out
            // in the JSON.
            charge.updateForeignId();
        }
        FormBody.Builder form = new FormBody.Builder()
                .add("syncVersion", String.valueOf(syncVersion))
                .add("charges", GSON.toJson(changes));
        NetResponse response = HttpClient.execute(ApiConstants.URL_SYNC_CHARGES, form);
        // Checked before the general failure test, so an expired session yields false and an event
        // instead of an exception.
        if (response.getCode() == -5555) {
            postOnMain(new AccountExpiredEvent(true, -5555));
            return false;
        }
        if (response.getCode() != 1 || response.getData() == null) {
            // The stored version has not changed at this point, so the next sync sends the same
            // local changes again.
            throw new IOException("sync failed: " + response.getMessage());
        }
        // getJSONObject, getLong and getJSONArray throw JSONException when a key is missing; that
        // also ends the sync before any merge or version change.
        JSONObject results = response.getData().getJSONObject("results");
        long newVersion = results.getLong("version");
        List<UserCharge> charges = GSON.fromJson(results.getJSONArray("charges").toString(),
                new TypeToken<List<UserCharge>>() {
                }.getType());
        // The sent charges keep version syncVersion + 1 (version argument = syncVersion), which
        // the new sync version covers, so they are not sent again; a server copy that beat a sent
        // change has a later version and replaces it.
        if (!chargeService.mergeUserCharge(context, charges, syncVersion, syncVersion)) {
            throw new IOException("merging the server's charges failed");
        }
        // The version is stored only after the merge succeeded: first the database row, then the
        // in-memory user. With syncVersion 7 and a reply of 12, the next sync asks for changes
        // since 12.
        UpdateBuilder<User, String> update = DBHelper.getInstance(context).getUserDao().updateBuilder();
        update.updateColumnValue("isyncversion", newVersion);
        update.where().eq(User.C_ID, user.getUserId());
        update.update();
        user.setSyncVersion(newVersion);
        // The event is posted only when the server sent charges, because only then did local data
        // change from outside.
        if (!charges.isEmpty()) {
            postOnMain(new UserChangedEvent(user));
        }
        return true;
    }

    /** Syncs the current user in the background; nothing for an unregistered user. */
    public static void requestSync(Context context) {
        // Checked here as well, so no subscriber is tracked for an unregistered user; syncCharges
        // checks again under the lock.
        User user = JZApp.getCurrentUser();
        if (user == null || !user.isUserRegistered()) {
            return;
        }
        Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                running.remove(this);
            }

            @Override
            public void onError(Throwable e) {
                log.warn("sync failed", e);
                running.remove(this);
            }

            @Override
            public void onNext(Boolean done) {
            }
        };
        running.add(subscriber);
        // Runs on JZApp's worker scheduler; the true/false result is ignored, and only failures
        // are logged.
        sync(context).subscribeOn(JZApp.workerScheduler()).subscribe(subscriber);
    }

    /**
     * Signs the current user out after a last sync (also when that fails): switches to a local
     * user and posts UserChangedEvent for it.
     */
    public static void startLogout(Context context) {
        final Context appContext = context.getApplicationContext();
        // onErrorReturn turns a failed sync into false, so signOut runs after both success and
        // failure, and after an expired session too.
        sync(appContext).onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable e) {
                log.warn("last sync before logout failed", e);
                return false;
            }
        }).subscribeOn(JZApp.workerScheduler()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean done) {
                // Runs on the worker thread; the new user reaches the UI through postOnMain.
                User localUser = DataManager.getInstance().getUserService().signOut(appContext);
                postOnMain(new UserChangedEvent(localUser));
            }
        });
    }

    /** Stops the background syncs that requestSync started. */
    public static void cancelSync(Context context) {
        // Unsubscribes and drops every tracked requestSync subscriber; startLogout's sync is not
        // tracked here, so it is not stopped.
        running.clear();
    }

    /**
     * Posting through the UI handler delivers bus events on the main thread, although syncCharges
     * runs on a worker.
     */
    private static void postOnMain(final Object event) {
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                JZApp.getEBus().post(event);
            }
        });
    }
}
