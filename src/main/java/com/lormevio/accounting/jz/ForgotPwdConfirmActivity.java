/*
 * Sends the new password to the reset address, together with the phone number and code that
 * ForgotPwdActivity passed as extras, after checking the two password fields. A response code of 1
 * toasts, opens LoginActivity and closes this screen. Other codes show
 * LoginActivity.errorMessage's text and leave the form for another try.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.NetResponse;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.ResponseCallback;

import okhttp3.FormBody;

/**
 * Last step of the password reset: sets a new password for the phone number and code checked by
 * ForgotPwdActivity, then opens the login.
 */
public class ForgotPwdConfirmActivity extends BaseActivity {
    private EditText pwdInput;
    private EditText confirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd_confirm);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        pwdInput = (EditText) findViewById(R.id.reset_pwd);
        confirmInput = (EditText) findViewById(R.id.reset_pwd_confirm);
        findViewById(R.id.reset_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    private void resetPassword() {
        // Returns early when checkNetwork reports false. The password must have at least 6
        // characters and match the confirmation. The first failing field gets focus and an error,
        // and nothing is sent.
        if (!checkNetwork()) {
            return;
        }
        String pwd = pwdInput.getText().toString();
        if (pwd.length() < 6) {
            pwdInput.requestFocus();
            pwdInput.setError("密码至少6位");
            return;
        }
        if (!pwd.equals(confirmInput.getText().toString())) {
            confirmInput.requestFocus();
            confirmInput.setError("两次输入的密码不一致");
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();
        // Both extras are read from the intent only at send time, and this screen does not check
        // them, so they must come set from ForgotPwdActivity.
        builder.add("mobileNo", getIntent().getStringExtra(ForgotPwdActivity.EXTRA_PHONE));
        builder.add("yzm", getIntent().getStringExtra(ForgotPwdActivity.EXTRA_YZM));
        builder.add("password", pwd);
        showLoadingDialog();
        HttpClient.request(this, ApiConstants.FORGOT_PWD_RESET, builder, new ResponseCallback() {
            @Override
            public void onResponse(NetResponse response) {
                // Dismissed before either outcome, so the dialog never outlives the request.
                dismissLoadingDialog();
                if (response.getCode() == 1) {
                    showToast("密码已重置，请重新登录");
                    startActivity(new Intent(ForgotPwdConfirmActivity.this, LoginActivity.class));
                    finish();
                } else {
                    showToast(LoginActivity.errorMessage(getContext(), response));
                }
            }
        });
    }
}
