package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.TestSupport;
import com.lormevio.accounting.data.NetResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import okhttp3.FormBody;

import static com.lormevio.accounting.utils.ApiConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static String phone() {
        // "13" plus nine digits from the microsecond clock makes an 11-digit number that differs
        // between calls. For example, 123456789012 µs gives 456789012 and so "13456789012".
        return "13" + String.format("%09d", System.nanoTime() / 1000 % 1000000000L);
    }

    static NetResponse post(String url, String... kv) {
        FormBody.Builder f = new FormBody.Builder();
        // kv is read in key/value pairs; an odd count makes kv[i + 1] throw.
        for (int i = 0; i < kv.length; i += 2) f.add(kv[i], kv[i + 1]);
        return HttpClient.execute(url, f);
    }

    static String sign(String phone, long t) {
        // Signs the phone and timestamp for the send-code request. The boolean is passed to
        // AppUtils.hash unchanged.
        return AppUtils.hash("mobileNo=" + phone + "&timestamp=" + t + "&key=YOUR_SIGN_KEY", true);
    }

    /** Registers the phone on the stand-in with password abc123. */
    static NetResponse register(String p) {
        TestSupport.server();
        long t = System.currentTimeMillis();
        post(URL_REGISTER_SEND_CODE, "mobileNo", p, "timestamp", "" + t, "signMsg", sign(p, t));
        return post(URL_REGISTER, "mobileNo", p, "yzm", TestSupport.server().getCode(p), "password", "abc123");
    }

    static User signIn(String p) throws Exception {
        // Signs in through UserService with the results object of the register reply, without
        // opening any screen.
        return DataManager.getInstance().getUserService().signIn(JZApp.getAppContext(),
                register(p).getData().getJSONObject("results"));
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void toast(String t) {
        // Polls until the latest toast has exactly this text, failing after idleUntil's 10 s
        // limit.
        TestSupport.idleUntil(() -> t.equals(ShadowToast.getTextOfLatestToast()));
    }

    static <T extends View> T inDialog(int id) {
        // Searches only the most recently shown dialog and returns null if the id isn't in it.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static okhttp3.Response get(String url) throws Exception {
        return JZApp.getOkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute();
    }

    static String next(Activity a) {
        // Pops the started intent, so the next call sees the one after it.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void forgotPasswordSetsANewOne() {
        String p = phone();
        register(p);
        ForgotPwdActivity a = Robolectric.setupActivity(ForgotPwdActivity.class);
        type(a, R.id.forgot_phone, "123");
        click(a, R.id.resend_btn);
        // A three-digit phone gets a field error on the input.
        assertNotNull(((EditText) a.findViewById(R.id.forgot_phone)).getError());
        type(a, R.id.forgot_phone, p);
        click(a, R.id.resend_btn);
        toast("验证码已发送");
        // The forgot-password code request must not carry a "key" field.
        assertFalse(TestSupport.server().lastForm("user/forgot/sendcode").containsKey("key"));
        // The countdown label, such as "59s", shows the timer started, and the button stays
        // unclickable while it runs.
        TestSupport.idleUntil(() -> text(a, R.id.resend_btn).matches("5\\ds"));
        assertFalse(a.findViewById(R.id.resend_btn).isClickable());
        type(a, R.id.forgot_yzm, "12345");
        click(a, R.id.forgot_submit);
        toast("验证码错误");
        type(a, R.id.forgot_yzm, TestSupport.server().getCode(p));
        click(a, R.id.forgot_submit);
        TestSupport.idleUntil(a::isFinishing);
        // The confirm screen is built from the intent the code screen started, so it receives
        // whatever the first step passed along.
        Activity c = Robolectric.buildActivity(ForgotPwdConfirmActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        type(c, R.id.reset_pwd, "new456");
        type(c, R.id.reset_pwd_confirm, "new456");
        click(c, R.id.reset_submit);
        TestSupport.idleUntil(c::isFinishing);
        assertEquals(LoginActivity.class.getName(), next(c));
        assertEquals(0, post(URL_LOGIN, "mobileNo", p, "password", "abc123").getCode());
        // Code 0 means the old password is refused and code 1 means the new one is accepted.
        assertEquals(1, post(URL_LOGIN, "mobileNo", p, "password", "new456").getCode());
    }

    @Test
    public void loginSwitchesUserSyncsAndShowsTheLoadingNoticeOnlyWhileItRuns() {
        String p = phone();
        register(p);
        TestSupport.addCharge("1001", 8, new Date(), "早饭");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity l = Robolectric.setupActivity(LoginActivity.class);
        click(l, R.id.login_register);
        // Each link consumes its own started intent, so the two checks don't interfere.
        assertEquals(RegisterPhoneActivity.class.getName(), next(l));
        click(l, R.id.login_forgot);
        assertEquals(ForgotPwdActivity.class.getName(), next(l));
        type(l, R.id.login_phone, p);
        type(l, R.id.login_pwd, "abc999");
        click(l, R.id.login_submit);
        toast("手机号或密码错误");
        type(l, R.id.login_pwd, "abc123");
        click(l, R.id.login_submit);
        TestSupport.idleUntil(l::isFinishing);
        assertTrue(JZApp.getCurrentUser().isUserRegistered());
        assertEquals(p, JZApp.getCurrentUser().getMobileNo());
        // The intent the login screen started is delivered to the running main screen as a new
        // intent, which then starts the loading screen.
        mc.newIntent(shadowOf(l).getNextStartedActivity());
        Intent loading = shadowOf(mc.get()).getNextStartedActivity();
        Activity s = Robolectric.buildActivity(SyncLoadingActivity.class, loading).setup().get();
        TestSupport.idleUntil(s::isFinishing);
        // The sync after login leaves the newly registered user at sync version 1.
        assertEquals(1, JZApp.getCurrentUser().getSyncVersion());
        shadowOf(mc.get()).receiveResult(loading, shadowOf(s).getResultCode(), null);
        // Returning the loading screen's own result after it finished hides the loading bar.
        assertEquals(View.GONE, mc.get().findViewById(R.id.ll_loading).getVisibility());
        // A screen that closed before the sync ended hands it over to the spinner and the notice.
        shadowOf(mc.get()).receiveResult(loading, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, mc.get().findViewById(R.id.ll_loading).getVisibility());
        assertTrue(((TextView) inDialog(android.R.id.message)).getText().toString().startsWith("数据加载还需等待"));
    }

    @Test
    public void profileEditsRefuseEmojiAndLengthAndAreKept() throws Exception {
        String p = phone();
        signIn(p);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        // Eight charges, one per day going back from today. Noon keeps each step of one day on its
        // own calendar date.
        for (int i = 0; i < 8; i++, day.add(Calendar.DAY_OF_MONTH, -1)) {
            TestSupport.addCharge("1001", 1, day.getTime(), "");
        }
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        click(m, R.id.me_text);
        TestSupport.settle();
        click(m, R.id.mine_header);
        TestSupport.idleUntil(() -> shadowOf(m).peekNextStartedActivity() != null);
        Activity a = Robolectric.buildActivity(UserCenterActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        assertEquals("树苗", text(a, R.id.tree_rank));
        click(a, R.id.real_name);
        EditText e = inDialog(R.id.edit_signature);
        // The emoji is a surrogate pair. The field drops it with a toast and keeps only the text
        // before it.
        e.setText("小明\uD83D\uDE00");
        assertEquals("不支持输入表情哦！", ShadowToast.getTextOfLatestToast());
        assertEquals("小明", e.getText().toString());
        inDialog(R.id.make_sure_signature).performClick();
        click(a, R.id.self_signature);
        e = inDialog(R.id.edit_signature);
        // Twenty-one letters: the field keeps the first 20, as the saved signature checked at the
        // end shows.
        e.setText("abcdefghijklmnopqrstu");
        assertEquals("最多只能输入20个字哦！", ShadowToast.getTextOfLatestToast());
        inDialog(R.id.make_sure_signature).performClick();
        // The edit reaches the server in the background, so the login reply is polled until it
        // carries the new real name.
        TestSupport.idleUntil(() -> "小明".equals(post(URL_LOGIN, "mobileNo", p, "password", "abc123")
                .getData().getJSONObject("results").getString("realName")));
        // Reloads the user from storage, so the fresh screen shows what was saved rather than the
        // in-memory object.
        JZApp.setCurrentUser(DataManager.getInstance().getUserService().loadCurrentUser(a));
        Activity b = Robolectric.setupActivity(UserCenterActivity.class);
        assertEquals("小明", text(b, R.id.real_name));
        assertEquals("abcdefghijklmnopqrst", text(b, R.id.self_signature));
    }

    @Test
    public void albumAvatarIsUploadedAndShown() throws Exception {
        signIn(phone());
        Activity a = Robolectric.setupActivity(UserCenterActivity.class);
        click(a, R.id.user_image);
        inDialog(R.id.from_album).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        File f = new File(a.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A real 900×700 PNG in the cache folder for the album result to point at.
            Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker result is handed back as a file URI, as an album app would return it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        View image = a.findViewById(R.id.user_image);
        TestSupport.idleUntil(() -> { // Picasso batches its results by the host's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return (int) ReflectionHelpers.getField(image, "strokeColor") == -1;
        });
        String icon = DataManager.getInstance().getUserService().loadCurrentUser(a).getIcon();
        // The stored icon is a path relative to the server's base URL, and fetching it must return
        // HTTP 200.
        assertTrue(icon.startsWith("files/icon/"));
        assertEquals(200, get(getBaseUrl() + icon).code());
    }

    @Test
    public void passwordChangeAndLogout() throws Exception {
        String p = phone();
        User u = signIn(p);
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        Activity a = Robolectric.setupActivity(UserCenterActivity.class);
        click(a, R.id.change_pwd);
        Activity c = Robolectric.buildActivity(ChangePwdActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("账号：" + p, text(c, R.id.change_pwd_phone));
        type(c, R.id.old_pwd, "abc999");
        type(c, R.id.new_pwd, "new456");
        type(c, R.id.confirm_pwd, "new456");
        click(c, R.id.change_pwd_submit);
        // A wrong old password is refused with a toast, and the screen stays open for a second
        // try.
        toast("原密码错误");
        type(c, R.id.old_pwd, "abc123");
        click(c, R.id.change_pwd_submit);
        TestSupport.idleUntil(c::isFinishing);
        assertEquals(1, post(URL_LOGIN, "mobileNo", p, "password", "new456").getCode());
        click(a, R.id.log_out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(a::isFinishing);
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
        // Logout switches to a fresh unregistered user with a new id, not back to any earlier one.
        assertNotEquals(u.getUserId(), JZApp.getCurrentUser().getUserId());
        click(m, R.id.me_text);
        assertEquals("点击登录，数据云端同步", text(m, R.id.mine_phone));
        // For an unregistered user, the user center hides the logout button.
        assertEquals(View.GONE, Robolectric.setupActivity(UserCenterActivity.class).findViewById(R.id.log_out).getVisibility());
    }

    /** The host's WebView draws nothing; this one has a page of 600 px at scale 1. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Without these overrides the content height and scale would be those of a WebView that
         * loads nothing. The year-end share path needs a page size for its image.
         */
        @Implementation
        protected int getContentHeight() {
            return 600;
        }

        @Implementation
        protected float getScale() {
            return 1f;
        }
    }

    @Test
    @Config(shadows = PageWebView.class)
    public void yearEndCardOpensThePageAndItsCommandsWork() throws Exception {
        User u = signIn(phone());
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        click(m, R.id.iv_end_summary);
        Activity a = Robolectric.buildActivity(EndSummaryActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        WebView w = a.findViewById(R.id.web_end_summary);
        // The page address is the base URL plus a fixed path, carrying the user id as the cuserId
        // parameter.
        String url = getBaseUrl() + "5/zd/?cuserId=" + u.getUserId();
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        // The served page links to the share command that is then passed to the web client below.
        assertTrue(get(url).body().string().contains("https://accounting.example/sharemybillok"));
        // No layout pass gives the view a width, so 320 px is set directly. With the shadowed 600
        // px height, the shared image has a real size.
        ReflectionHelpers.setField(w, "mRight", 320);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // Calling the client directly acts like the page navigating to the share command, which
        // opens the share dialog.
        client.shouldOverrideUrlLoading(w, "https://accounting.example/sharemybillok");
        TestSupport.idleUntil(() -> inDialog(R.id.share_image_send) != null);
        inDialog(R.id.share_image_send).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // The chooser wraps a JPEG send intent whose stream file exists and is non-empty.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // Any RESULT_OK from the chooser is reported as a successful share.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(w, "https://accounting.example/lastpage");
        // The last-page command hides the year-end card on the main screen.
        assertFalse(m.findViewById(R.id.iv_end_summary).isShown());
        client.shouldOverrideUrlLoading(w, "https://accounting.example/backtolast");
        // The back command finishes the summary screen.
        assertTrue(a.isFinishing());
    }
}
