/*
 * First step of resetting a password by phone: the user enters a number, asks the server for a
 * verification code, then submits the code to be checked. sendCode posts the phone with a hashed
 * signature and, on success, sets codeSent and starts a one-second Timer. Each tick posts a
 * message that the main-thread handler uses to count countdownSeconds down from 60, keeping the
 * resend button disabled until it reaches 0. verifyCode refuses to run before codeSent is set and
 * checks the inputs locally. On a server success it opens ForgotPwdConfirmActivity with the phone
 * and code and finishes this screen. The skin library supplies the toolbar tint and the focus
 * borders of both input rows.
 */
package com.lormevio.accounting.jz;

import okhttp3.FormBody;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.NetResponse;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.ResponseCallback;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.AppUtils;
import com.e.a.SkinManager;
import com.e.a.SkinResources;

import java.util.Timer;
import java.util.TimerTask;

public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys under which the checked phone number and code are passed to ForgotPwdConfirmActivity.
     */
    public static final String EXTRA_PHONE = "PARAM_PHONE";
    public static final String EXTRA_YZM = "PARAM_YZM";

    private static final String TAG = "ForgotPwdActivity";

    private EditText phoneInput;

    private EditText yzmInput;

    private TextView resendButton;

    private Timer countdownTimer;

    /**
     * Seconds left before a new code may be requested. startCountdown resets it to 60, and only
     * the handler decrements it, on the main thread.
     */
    private int countdownSeconds = 60;

    /**
     * Becomes true after the first successful send and is never cleared, so verifyCode proceeds
     * for the rest of this activity's life.
     */
    private boolean codeSent = false;

    /**
     * Created during field initialisation on the main thread, so ticks posted from the Timer
     * thread are handled on the main thread, where the button may be changed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Matches the message posted by the countdown task. The first tick comes at delay
                // 0, so the button shows 59s at once. The sixtieth tick brings the count to 0,
                // stops the timer and restores the resend text.
                case 10002:
                    // 如果秒数减至0，则完结，否则更新按钮文本
                    countdownSeconds--;
                    if (countdownSeconds <= 0) {
                        countdownTimer.cancel();
                        countdownSeconds = 0;
                        resendButton.setText(getString(R.string.forgot_resend_text2));
                    } else {
                        resendButton.setText(countdownSeconds + "s");
                    }
                    // Runs on every tick so the button stays disabled with the large text while
                    // counting and becomes clickable again at 0.
                    updateResendButton();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Besides showing the up arrow, this tints the navigation icon with the skin's
     * "skin_color_login_primary" when a non-default skin is active. The tint is skipped when the
     * lookup returns -1 for a missing colour. With the default skin the superclass handles the
     * toolbar.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 更换header返回键
            if (!SkinManager.getInstance().isDefaultSkin()) {
                SkinResources skinResources = SkinManager.getInstance().getResources();
                int tintColor = skinResources.getColor("skin_color_login_primary");
                if (tintColor != -1) {
                    Drawable icon = toolbar.getNavigationIcon();
                    if (icon != null) {
                        icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        toolbar.setNavigationIcon(icon);
                    }
                }
            } else {
                super.setSupportActionBar(toolbar);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 确定
        TextView submitButton = (TextView) findViewById(R.id.forgot_submit);
        submitButton.setOnClickListener(this);
        // 手机
        final LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.forgot_phone_layout);
        phoneInput = (EditText) findViewById(R.id.forgot_phone);
        // 验证码
        yzmInput = (EditText) findViewById(R.id.forgot_yzm);

        // Both focus listeners share these two drawables, swapping the bottom border of their row
        // when the field gains or loses focus.
        SkinResources skinResources = SkinManager.getInstance().getResources();
        // 边框（选中）
        final Drawable selectedBg = skinResources
                .getDrawable("skin_bg_login_border_bottom_selected");
        final Drawable unselectedBg = skinResources
                .getDrawable("skin_bg_login_border_bottom_unselected");
        // 手机
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneLayout.setBackgroundDrawable(selectedBg);
                } else
                    phoneLayout.setBackgroundDrawable(unselectedBg);
            }
        });
        // 重新发送验证码按钮
        resendButton = (TextView) findViewById(R.id.resend_btn);
        resendButton.setOnClickListener(this);
        // 验证码编辑框
        final RelativeLayout yzmLayout = (RelativeLayout) findViewById(R.id.forgot_yzm_layout);
        yzmInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    yzmLayout.setBackgroundDrawable(selectedBg);
                } else
                    yzmLayout.setBackgroundDrawable(unselectedBg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resend_btn:// 重新发送验证码
                sendCode();
                break;
            case R.id.forgot_submit:// 确定
                verifyCode();
                break;
            default:
                break;
        }
    }

    /**
     * 发验证码
     */
    private void sendCode() {
        // Nothing happens if checkNetwork fails; an invalid phone puts the error on the field and
        // sends no request.
        if (checkNetwork()) {
            String phone = phoneInput.getText().toString();
            // 验证
            if (!AppUtils.isPhoneNumber(phone)) {
                phoneInput.requestFocus();
                phoneInput.setError(getString(R.string.reg_phone_error));
                return;
            }
            // sign:手机号+时间戳+key
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("mobileNo", phone);

            // 拼字符串
            long timestamp = System.currentTimeMillis();
            // The signed string is "mobileNo=<phone>&timestamp=<ms>&key=YOUR_SIGN_KEY". The same
            // timestamp is sent in the timestamp field below, so it is read only once.
            StringBuilder sb = new StringBuilder();
            sb.append("mobileNo").append("=").append(phone).append("&");
            sb.append("timestamp").append("=").append(timestamp).append("&");
            sb.append("key").append("=").append("YOUR_SIGN_KEY");
            // 签名
            builder.add("signMsg", AppUtils.hash(sb.toString(), true));
            builder.add("timestamp", String.valueOf(timestamp));

            showLoadingDialog();
            HttpClient.request(this,
                    ApiConstants.FORGOT_PWD_SEND_CODE,
                    builder, new ResponseCallback() {

                        @Override
                        public void onResponse(NetResponse response) {
                            dismissLoadingDialog();
                            // Code 1 means success: the server's message, or a default text when
                            // it is empty, is shown and the countdown starts. On any other code,
                            // the server's message or a generic error is shown and codeSent keeps
                            // its old value.
                            if (response.getCode() == 1) {
                                if (!TextUtils.isEmpty(response
                                        .getMessage())) {
                                    showToast(response.getMessage());
                                } else
                                    showToast("验证码发送成功");
                                codeSent = true;
                                // 倒计时
                                startCountdown();
                            } else {
                                if (TextUtils.isEmpty(response
                                        .getMessage()))
                                    showToast(getString(R.string.friendly_error_toast));
                                else
                                    showToast(response.getMessage());
                            }
                        }

                    });
        }
    }

    /**
     * 验证码验证 && 跳转至重置密码页面
     */
    private void verifyCode() {
        if (checkNetwork()) {
            // Checks run in order and stop at the first failure. A code must have been sent, the
            // phone must be valid, and the trimmed code must be non-empty and at least 4
            // characters, so "123" is rejected and "1234" passes.
            if (!codeSent) {
                showToast("请先发送验证码");
                return;
            }
            final String phone = phoneInput.getText()
                    .toString();
            if (!AppUtils.isPhoneNumber(phone)) {
                phoneInput.requestFocus();
                phoneInput
                        .setError(getString(R.string.reg_phone_error));
                return;
            }
            final String yzm = yzmInput.getText().toString().trim();
            // 非空
            if (TextUtils.isEmpty(yzm)) {
                yzmInput.requestFocus();
                yzmInput.setError("请输入验证码!");
                return;
            }
            // 长度要大于等于4
            if (yzm.length() <= 3) {
                yzmInput.requestFocus();
                yzmInput.setError("验证码不能小于4位!");
                return;
            }
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("yzm", yzm);
            builder.add("mobileNo", phone);
            showLoadingDialog();
            HttpClient.request(this,
                    ApiConstants.FORGOT_PWD_CHECK_CODE,
                    builder, new ResponseCallback() {

                        @Override
                        public void onResponse(NetResponse response) {
                            dismissLoadingDialog();
                            // On success the phone and trimmed code are handed to
                            // ForgotPwdConfirmActivity, started with FLAG_ACTIVITY_NEW_TASK, and
                            // this screen finishes. Any other code shows the server's message or
                            // the generic error and leaves the form as it is.
                            if (response.getCode() == 1) {
                                // 跳转
                                Intent intent = new Intent(
                                        ForgotPwdActivity.this,
                                        ForgotPwdConfirmActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(EXTRA_PHONE, phone);
                                intent.putExtra(EXTRA_YZM, yzm);
                                startActivity(intent);
                                finish();
                            } else {
                                if (TextUtils.isEmpty(response
                                        .getMessage()))
                                    showToast(getString(R.string.friendly_error_toast));
                                else
                                    showToast(response.getMessage());
                            }
                        }

                    });
        }
    }

    /**
     * 倒计时
     */
    private void startCountdown() {
        // Cancelling an existing timer first keeps a second send from running two timers, which
        // would count down twice per second.
        countdownSeconds = 60;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // Runs on the Timer's own thread, so it only posts a message. The partial wake lock is
        // held just while posting and is released in finally even if posting throws.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            TAG);
                    wakeLock.acquire();

                    Message msg = handler
                            .obtainMessage(10002);
                    handler.sendMessage(msg);
                } finally {
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                }
            }
        };
        countdownTimer = new Timer();
        // Delay 0 and period 1000 ms: the first tick comes right away, then one follows each
        // second.
        countdownTimer.schedule(task, 0, 1000);
    }

    /**
     * 更新倒计时
     */
    private void updateResendButton() {
        // At 0 the button takes clicks again with the normal text size; while counting it ignores
        // clicks and uses the large size for the seconds.
        if (countdownSeconds <= 0) {
            resendButton.setClickable(true);
            resendButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources()
                            .getDimensionPixelSize(
                                    R.dimen.login_normal_size));
        } else {
            resendButton.setClickable(false);
            resendButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources()
                            .getDimensionPixelSize(
                                    R.dimen.login_large_size));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks so the timer thread posts no more messages after the activity is gone.
        // The timer is null when no code was ever sent, hence the check.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }
}
