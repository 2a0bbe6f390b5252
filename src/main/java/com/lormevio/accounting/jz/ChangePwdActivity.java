/*
 * Lets the signed-in user change the password. It shows the account's mobile number and checks the
 * three fields in order. It then posts the old and new password as a form to the change-password
 * address. A response code of 1 toasts success and closes the screen. Any other code shows the
 * text that LoginActivity.errorMessage builds from the response, and keeps the form open for
 * another try.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.NetResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.ResponseCallback;

import okhttp3.FormBody;

/**
 * Changes the signed-in user's password (extra "user"): the old one, then the new one twice.
 */
public class ChangePwdActivity extends BaseActivity {
    private EditText oldInput;
    private EditText newInput;
    private EditText confirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The user extra is optional. Without it, the account line keeps its layout text, and the
        // change can still be sent because the request does not use the user.
        User user = getIntent().getParcelableExtra("user");
        if (user != null) {
            ((TextView) findViewById(R.id.change_pwd_phone)).setText("账号：" + user.getMobileNo());
        }
        oldInput = (EditText) findViewById(R.id.old_pwd);
        newInput = (EditText) findViewById(R.id.new_pwd);
        confirmInput = (EditText) findViewById(R.id.confirm_pwd);
        findViewById(R.id.change_pwd_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * Returns early when checkNetwork reports false. The checks stop at the first failure, which
     * gets focus and an error: an empty old password, then a new password under 6 characters (five
     * fail, six pass), then a confirmation that differs. Nothing is sent until all three pass.
     */
    private void changePassword() {
        if (!checkNetwork()) {
            return;
        }
        String oldPwd = oldInput.getText().toString();
        String newPwd = newInput.getText().toString();
        if (TextUtils.isEmpty(oldPwd)) {
            oldInput.requestFocus();
            oldInput.setError("请输入原密码");
            return;
        }
        if (newPwd.length() < 6) {
            newInput.requestFocus();
            newInput.setError("密码至少6位");
            return;
        }
        if (!newPwd.equals(confirmInput.getText().toString())) {
            confirmInput.requestFocus();
            confirmInput.setError("两次输入的密码不一致");
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("oldPassword", oldPwd);
        builder.add("newPassword", newPwd);
        showLoadingDialog();
        HttpClient.request(this, ApiConstants.URL_CHANGE_PWD, builder, new ResponseCallback() {
            @Override
            public void onResponse(NetResponse response) {
                // The loading dialog shown before the request is dismissed first, on success and
                // failure alike.
                dismissLoadingDialog();
                if (response.getCode() == 1) {
                    showToast("密码修改成功");
                    finish();
                } else {
                    showToast(LoginActivity.errorMessage(getContext(), response));
                }
            }
        });
    }
}
