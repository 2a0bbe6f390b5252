/*
 * Two-step entry of a lock password, in which every tap of the OK button reads the field and
 * clears it. The first entry long enough is held in firstInput and the second must equal it. A
 * match stores AppUtils.hash(pwd, false) under SP_LOCK_PWD, turns SP_LOCK_OPEN on and finishes
 * with RESULT_OK; a mismatch drops the first entry and starts over.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.AppUtils;

/**
 * Sets the lock password: entered twice, then its hash is kept in the preferences under
 * SP_LOCK_PWD and the lock is switched on (SP_LOCK_OPEN).
 */
public class LockPwdActivity extends BaseActivity {
    public static final String SP_LOCK_PWD = "SP_LOCK_PWD";
    public static final String SP_LOCK_OPEN = "SP_LOCK_OPEN";
    private static final int MIN_LENGTH = 4;

    /**
     * The entry waiting to be confirmed; null means the next entry long enough is taken as a first
     * entry.
     */
    private String firstInput;

    public static Intent getSetupIntent(Context context) {
        return new Intent(context, LockPwdActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pwd);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("设置密码");

        final TextView hint = (TextView) findViewById(R.id.lock_hint);
        final EditText input = (EditText) findViewById(R.id.lock_pwd);
        findViewById(R.id.lock_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = input.getText().toString();
                // The field is cleared before any check, so every outcome leaves an empty box for
                // the next entry.
                input.setText("");
                // A short entry is refused in either step and leaves firstInput untouched, so a
                // short confirmation keeps the first entry; with MIN_LENGTH 4, "123" is refused
                // and "1234" goes on.
                if (pwd.length() < MIN_LENGTH) {
                    showToast("密码至少" + MIN_LENGTH + "位");
                } else if (firstInput == null) {
                    firstInput = pwd;
                    hint.setText("请再次输入密码");
                } else if (!firstInput.equals(pwd)) {
                    firstInput = null;
                    hint.setText("请输入密码");
                    showToast("两次输入的密码不一致，请重新设置");
                } else {
                    AppUtils.setSpValue(getApplicationContext(), SP_LOCK_PWD, AppUtils.hash(pwd, false));
                    AppUtils.setSpValue(getApplicationContext(), SP_LOCK_OPEN, true);
                    showToast("密码设置成功");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
