/*
 * Waiting screen that races a sync against a timer. SyncService.sync runs on a worker thread and a
 * MAX_WAIT_SECONDS timer runs on the main thread, and whichever ends first calls done. The sync's
 * end, normal or with an error, gives RESULT_CANCELED; the timer or the back key gives RESULT_OK.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;
import com.lormevio.accounting.sync.SyncService;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Shown after sign-in while the user's data syncs. It closes when the sync ends or, if the sync is
 * still running, after a few seconds with RESULT_OK; the sync then goes on in the background.
 */
public class SyncLoadingActivity extends BaseActivity {
    /** How long the screen waits for the sync before it closes anyway. */
    private static final long MAX_WAIT_SECONDS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_loading);
        // Not released with the screen, so a sync that outlasts it still finishes.
        SyncService.sync(getApplicationContext()).compose(JZApp.<Boolean>workerThreadChange())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        // Completion and error both give RESULT_CANCELED, so the result alone
                        // cannot tell a finished sync from a failed one.
                        done(RESULT_CANCELED);
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.error("sync failed", e);
                        done(RESULT_CANCELED);
                    }

                    @Override
                    public void onNext(Boolean ok) {
                    }
                });
        addSubscription(Observable.timer(MAX_WAIT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        done(RESULT_OK);
                    }
                }));
    }

    private void done(int result) {
        // The second of the sync's end and the timer, or a back press after either, changes
        // nothing, so the first result set stands.
        if (!isFinishing()) {
            setResult(result);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not stop the sync; it only closes the screen early with RESULT_OK.
        done(RESULT_OK);
    }
}
