/*
 * Sends form or multipart posts to the app's server. It adds the current user's id and token when
 * they are present and turns every outcome into a NetResponse. The asynchronous entry points build
 * the body and hand it to post. post runs the blocking execute inside an Rx Observable, and
 * workerThreadChange chooses the threads for the call and the callback. The public execute skips
 * that wrapping for callers already on a worker thread.
 */
package com.lormevio.accounting.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.data.NetResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Action1;

/**
 * Posts to the app's server. Every request carries the current user's "userId" and "token"
 * fields; answers reach the callback on the main thread, and a network or parse failure arrives
 * as a NetResponse with code 0 and a message.
 */
public class HttpClient {
    private static final Logger log = new Logger("HttpClient");

    /** Posts the form on a worker thread. */
    public static void request(Context context, String url, FormBody.Builder form, ResponseCallback callback) {
        // addUser appends to the caller's builder, so reusing one builder for a second request
        // adds userId and token a second time.
        addUser(form);
        post(url, form.build(), callback);
    }

    /** Posts the multipart form (e.g. a file part) on a worker thread. */
    public static void postMultipart(Context context, String url, MultipartBody.Builder builder, ResponseCallback callback) {
        User user = JZApp.getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getUserId())) {
            builder.addFormDataPart("userId", user.getUserId());
        }
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            builder.addFormDataPart("token", user.getToken());
        }
        // Without the FORM type, the multipart body would not be sent as form data that the server
        // can read as named fields.
        builder.setType(MultipartBody.FORM);
        post(url, builder.build(), callback);
    }

    /** Posts the form on the calling thread (not the main one) and returns the answer. */
    public static NetResponse execute(String url, FormBody.Builder form) {
        addUser(form);
        return execute(url, form.build());
    }

    private static void addUser(FormBody.Builder form) {
        User user = JZApp.getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getUserId())) {
            // A missing user, or an empty id or token, leaves that field out of the request;
            // nothing fails.
            form.add("userId", user.getUserId());
        }
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            form.add("token", user.getToken());
        }
    }

    private static void post(final String url, final RequestBody body, final ResponseCallback callback) {
        Observable.fromCallable(new Callable<NetResponse>() {
            @Override
            public NetResponse call() {
                // execute runs only once the Observable is subscribed, on whatever thread
                // workerThreadChange assigns to it.
                return execute(url, body);
            }
        }).compose(JZApp.<NetResponse>workerThreadChange()).subscribe(new Action1<NetResponse>() {
            @Override
            public void call(NetResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    private static NetResponse execute(String url, RequestBody body) {
        // formatUrl is applied even to the ApiConstants addresses. They are already absolute, so
        // they pass through unchanged unless they start with the production origin.
        Request request = new Request.Builder().url(AppUtils.formatUrl(url)).post(body).build();
        // The try-with-resources block closes the response, and its body, on every path.
        try (Response response = JZApp.getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                log.warn("request " + url + " failed: HTTP " + response.code());
                // A non-2xx status is not parsed. It yields code 0 with a fixed message, just as a
                // network failure does below.
                return new NetResponse(0, "服务器繁忙，请稍后再试", null);
            }
            // A body that is not valid JSON makes parse throw JSONException, which is reported as
            // code 0 below.
            return NetResponse.parse(response.body().string());
        } catch (IOException | JSONException e) {
            log.warn("request " + url + " failed", e);
            return new NetResponse(0, "网络不给力，请稍后再试", null);
        }
    }
}
