/*
 * Gives every screen shared plumbing: a subscription bag released in onDestroy, toasts, two lazily
 * built progress dialogs, a network check, an up arrow and the skin's status bar. Subclasses call
 * addSubscription for each Rx load so results stop arriving once the screen is destroyed. The
 * status bar is set in onCreate and again through refreshSkin, which onUserChanged calls.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.e.a.SkinManager;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.Logger;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the app's screens: subscriptions released on destroy, toasts, the loading and progress
 * dialogs, the network check, the status bar, and the skin refresh.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Tagged with the runtime subclass's simple name, so each screen's log lines carry that
     * screen's name.
     */
    protected final Logger log = new Logger(getClass().getSimpleName());
    /**
     * Once onDestroy unsubscribes it, RxJava's CompositeSubscription unsubscribes anything added
     * later straight away, so late subscriptions cannot deliver to a destroyed screen.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private ProgressDialog loadingDialog;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateStatusBar();
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow appears only when this screen is not the root of its task; a root screen
        // has no screen of its own task to go back to.
        if (actionBar != null && !isTaskRoot()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts exactly like the back key, returning to the previous screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    public void showToast(String message) {
        // The application context outlives this screen, so the toast can stay visible after the
        // screen finishes.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showLoadingDialog() {
        // Each dialog is built once and reused. show is skipped while the activity is finishing,
        // because showing a dialog over a closing activity can fail, and skipped when the dialog
        // is already up.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("加载中...");
        }
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍候...");
        }
        if (!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Has an effect only on a dialog that already exists, so call it after showProgressDialog.
     */
    public void setProgressCancelable(boolean cancelable) {
        if (progressDialog != null) {
            progressDialog.setCancelable(cancelable);
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** True when a network is connected; otherwise tells the user and returns false. */
    public boolean checkNetwork() {
        if (AppUtils.isNetworkAvailable(this)) {
            return true;
        }
        showToast("网络不可用，请检查网络设置");
        return false;
    }

    /** Whether the window draws under a translucent status bar, so content must pad for it. */
    public boolean isStatusBarTranslucent() {
        // The flag exists only from KitKat on, so older releases always count as opaque.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    /** Applies the skin's status bar: the default skin keeps the system's opaque bar. */
    public void updateStatusBar() {
        // Runs from onCreate before subclasses call setContentView, so the first layout already
        // sees the chosen flag.
        if (SkinManager.getInstance().isDefaultSkin()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Re-applies the skin to this screen. */
    public void refreshSkin() {
        updateStatusBar();
    }

    /** Called when the current user or the user's profile changed: re-applies the skin. */
    protected void onUserChanged() {
        refreshSkin();
    }

    /** Closes every screen of the app. */
    public void exitApp() {
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing first stops pending loads from touching views; the dialogs are dismissed
        // before super.onDestroy so their windows do not outlive the activity.
        subscriptions.unsubscribe();
        dismissLoadingDialog();
        dismissProgressDialog();
        super.onDestroy();
    }
}
