/*
 * Sign-in screen. The submit button checks the network, a phone number and a non-empty password,
 * then posts them as a form to URL_LOGIN behind a loading dialog. The reply goes to
 * handleSignInResponse, which RegisterPhoneActivity also calls, so login and registration end the
 * same way. errorMessage is shared the same way for failed replies, and the other two buttons only
 * open registration or the password reset.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.NetResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.ResponseCallback;

import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * Signs a user in with a phone number and a password; links to registration and the password reset.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneInput;
    private EditText pwdInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        phoneInput = (EditText) findViewById(R.id.login_phone);
        pwdInput = (EditText) findViewById(R.id.login_pwd);
        findViewById(R.id.login_submit).setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);
        findViewById(R.id.login_forgot).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_submit:
                login();
                break;
            case R.id.login_register:
                startActivity(new Intent(this, RegisterPhoneActivity.class));
                break;
            case R.id.login_forgot:
                startActivity(new Intent(this, ForgotPwdActivity.class));
                break;
        }
    }

    private void login() {
        // checkNetwork comes from BaseActivity; on false nothing is sent.
        if (!checkNetwork()) {
            return;
        }
        // Only the phone number is trimmed; the password is sent exactly as typed, spaces
        // included.
        String phone = phoneInput.getText().toString().trim();
        if (!AppUtils.isPhoneNumber(phone)) {
            phoneInput.requestFocus();
            phoneInput.setError(getString(R.string.reg_phone_error));
            return;
        }
        String pwd = pwdInput.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            pwdInput.requestFocus();
            pwdInput.setError("请输入密码");
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mobileNo", phone);
        builder.add("password", pwd);
        showLoadingDialog();
        HttpClient.request(this, ApiConstants.URL_LOGIN, builder, new ResponseCallback() {
            @Override
            public void onResponse(NetResponse response) {
                // The dialog closes before the reply is handled, whatever the result.
                dismissLoadingDialog();
                handleSignInResponse(LoginActivity.this, response);
            }
        });
    }

    /**
     * The end of a sign-in or registration: on success switches to the server's user, announces it
     * and returns to the home tab, which syncs the user's data; otherwise shows the server's message.
     */
    static void handleSignInResponse(Activity activity, NetResponse response) {
        // A reply without data, or without a "results" object in it, counts as a failure even when
        // its code is 1.
        JSONObject results = response.getData() == null ? null : response.getData().optJSONObject("results");
        // Code 1 is the only success code this check accepts.
        if (response.getCode() != 1 || results == null) {
            Toast.makeText(activity.getApplicationContext(), errorMessage(activity, response), Toast.LENGTH_SHORT).show();
            return;
        }
        // The local user is built from the results object, and the event lets listeners such as
        // MineFragment redraw for the new user.
        User user = DataManager.getInstance().getUserService().signIn(activity.getApplicationContext(), results);
        JZApp.getEBus().post(new UserChangedEvent(user));
        Intent intent = new Intent(activity, MainActivity.class);
        // MainActivity gets "accountFragment_loading" in its "fragment" extra.
        intent.putExtra("fragment", "accountFragment_loading");
        activity.startActivity(intent);
        // Finishing the calling screen keeps it out of the back stack once the user is signed in.
        activity.finish();
    }

    /** The server's message of a failed request, or a friendly default when it gave none. */
    static String errorMessage(Context context, NetResponse response) {
        // A null or empty server message falls back to the friendly_error_toast string.
        return TextUtils.isEmpty(response.getMessage()) ? context.getString(R.string.friendly_error_toast)
                : response.getMessage();
    }
}
