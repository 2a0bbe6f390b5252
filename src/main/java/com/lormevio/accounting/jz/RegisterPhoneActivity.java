/*
 * Registration in two requests. sendCode checks the phone and posts it with a timestamp and a
 * signMsg hash to URL_REGISTER_SEND_CODE; on code 1 it starts a 60-second countdown that keeps the
 * send button disabled. register checks the phone, a code of at least 4 characters and a password
 * of at least 6, then posts them to URL_REGISTER. It hands the reply to
 * LoginActivity.handleSignInResponse, so a success signs the new user in exactly as a login does.
 * The countdown runs on JZApp's shared UI handler, which is why onDestroy removes it.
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
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.ResponseCallback;

import okhttp3.FormBody;

/**
 * Registers a phone number: sends a signed request for a code, then registers with the code and a
 * password and signs the new user in.
 */
public class RegisterPhoneActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneInput;
    private EditText yzmInput;
    private EditText pwdInput;
    private TextView sendButton;
    /**
     * Seconds left before another code can be requested; sendCode sets it to 60 after each
     * successful send, and only countdown lowers it.
     */
    private int countdownSeconds;

    /** Counts the send button down once a second; it can send again at 0. */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            // The value drops before the test, so from 60 the immediate first run shows 59s, and
            // the 60th run, 59 seconds later, reaches 0 and enables the button again.
            countdownSeconds--;
            if (countdownSeconds <= 0) {
                sendButton.setText(getString(R.string.forgot_resend_text2));
                // Restores the taps that sendCode turned off and swaps the seconds for the resend
                // label.
                sendButton.setClickable(true);
            } else {
                sendButton.setText(countdownSeconds + "s");
                // The runnable re-posts itself only while seconds remain, so the chain stops by
                // itself at 0.
                JZApp.getDefaultUIHandler().postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        phoneInput = (EditText) findViewById(R.id.reg_phone);
        yzmInput = (EditText) findViewById(R.id.reg_yzm);
        pwdInput = (EditText) findViewById(R.id.reg_pwd);
        sendButton = (TextView) findViewById(R.id.reg_send_code);
        sendButton.setOnClickListener(this);
        findViewById(R.id.reg_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_send_code:
                sendCode();
                break;
            case R.id.reg_submit:
                register();
                break;
        }
    }

    /** The phone number typed, or null (with the error shown) when it is not one. */
    private String readPhone() {
        String phone = phoneInput.getText().toString().trim();
        if (!AppUtils.isPhoneNumber(phone)) {
            phoneInput.requestFocus();
            phoneInput.setError(getString(R.string.reg_phone_error));
            return null;
        }
        return phone;
    }

    private void sendCode() {
        String phone;
        // The assignment in the condition runs only when the network check passes, so phone is
        // always set past this return.
        if (!checkNetwork() || (phone = readPhone()) == null) {
            return;
        }
        // sign: mobileNo=<phone>&timestamp=<ms>&key=YOUR_SIGN_KEY, as for the password reset
        long timestamp = SignatureService.getTimestamp();
        // The timestamp is read once, so the value sent in the form is the same one that went into
        // the signed string.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mobileNo", phone);
        builder.add("signMsg", AppUtils.hash("mobileNo=" + phone + "&timestamp=" + timestamp
                + "&key=YOUR_SIGN_KEY", true));
        builder.add("timestamp", String.valueOf(timestamp));
        showLoadingDialog();
        HttpClient.request(this, ApiConstants.URL_REGISTER_SEND_CODE, builder, new ResponseCallback() {
            @Override
            public void onResponse(NetResponse response) {
                dismissLoadingDialog();
                if (response.getCode() == 1) {
                    showToast(TextUtils.isEmpty(response.getMessage()) ? "验证码发送成功" : response.getMessage());
                    countdownSeconds = 60;
                    sendButton.setClickable(false);
                    // Removing the runnable first keeps a repeated send from running two chains at
                    // once, which would count down twice a second.
                    JZApp.getDefaultUIHandler().removeCallbacks(countdown);
                    JZApp.getDefaultUIHandler().post(countdown);
                } else {
                    // A failed send keeps the button clickable and uses LoginActivity's fallback
                    // when the server gives no message.
                    showToast(LoginActivity.errorMessage(getContext(), response));
                }
            }
        });
    }

    private void register() {
        String phone;
        if (!checkNetwork() || (phone = readPhone()) == null) {
            return;
        }
        String yzm = yzmInput.getText().toString().trim();
        // Any code of 4 or more characters passes here; an empty code fails.
        if (yzm.length() < 4) {
            yzmInput.requestFocus();
            yzmInput.setError("请输入4位以上的验证码");
            return;
        }
        String pwd = pwdInput.getText().toString();
        // The password is not trimmed, so spaces count toward the 6.
        if (pwd.length() < 6) {
            pwdInput.requestFocus();
            pwdInput.setError("密码至少6位");
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mobileNo", phone);
        builder.add("yzm", yzm);
        builder.add("password", pwd);
        showLoadingDialog();
        HttpClient.request(this, ApiConstants.URL_REGISTER, builder, new ResponseCallback() {
            @Override
            public void onResponse(NetResponse response) {
                dismissLoadingDialog();
                LoginActivity.handleSignInResponse(RegisterPhoneActivity.this, response);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The handler outlives this activity; without the removal the runnable would keep updating
        // sendButton after the screen is gone.
        JZApp.getDefaultUIHandler().removeCallbacks(countdown);
        super.onDestroy();
    }
}
