/*
 * Gathers static helpers used across the screens. They cover one shared private preferences file,
 * money and date formatting, display names and character filtering, hashing and Base64 ids, and
 * turning server paths into full URLs. Other helpers open intents for web pages and apk installs,
 * and do view, keyboard, pixel and colour work. formatUrl is the link to ApiConstants: every
 * address it returns is based on the current getBaseUrl unless it is already an absolute address
 * elsewhere.
 */
package com.lormevio.accounting.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.lormevio.accounting.jz.EndSummaryActivity;
import com.lormevio.accounting.jz.WebActivity;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens. All preference calls read and write one store, so a flag written
 * under one call is read under any other.
 */
public class AppUtils {
    private static final String PREFS = "jz_preferences";
    /**
     * Eleven digits that start with 1.
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    // ---- preferences ----

    private static SharedPreferences prefs(Context context) {
        // Using the application context means no caller's activity is held by the store.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The string stored under key, or "" when there is none. */
    public static String getSpString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static boolean getSpBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean def) {
        return getSpBoolean(context, key, def);
    }

    /** Stores a boolean, an int, a long or (any other value) its string form. */
    public static void setSpValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A null value goes through putString with null, which SharedPreferences treats as
            // removing the key. Any other type, such as a Float, is stored as text: 1.5f becomes
            // "1.5".
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        // apply commits the change in memory at once and writes it to disk in the background.
        editor.apply();
    }

    public static void setPreference(Context context, String key, Object value) {
        setSpValue(context, key, value);
    }

    public static void putPreference(Context context, String key, Object value) {
        setSpValue(context, key, value);
    }

    // ---- money, dates and text ----

    /**
     * Two decimals, so 0 gives "0.00". trimZeros drops trailing zeros ("69.50" gives "69.5", "70.00"
     * gives "70"); grouping adds thousands separators.
     */
    public static String formatMoney(double money, boolean trimZeros, boolean grouping) {
        DecimalFormat format = new DecimalFormat(grouping ? "#,##0.00" : "0.00");
        String text = format.format(money);
        if (trimZeros && text.contains(".")) {
            // The zeros are stripped first, then a dot left at the end is removed. With grouping,
            // 1234.5 gives "1,234.50", which trims to "1,234.5".
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text;
    }

    /** Sets the time of day to midnight. */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Whole calendar days from one date to the other, whichever comes first. */
    public static long daysBetween(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        clearTime(c1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        clearTime(c2);
        // Both dates are moved to midnight before subtracting. Rounding then absorbs a 23- or
        // 25-hour daylight-saving day: 23 hours is 0.96 of a day and rounds to 1.
        return Math.abs(Math.round((c1.getTimeInMillis() - c2.getTimeInMillis()) / 86400000d));
    }

    /** A category or member name for a title; null gives "". */
    public static String formatName(String name) {
        return name == null ? "" : name.trim();
    }

    /** A user name for display: a phone number shows only its first three and last four digits. */
    public static String toDisplayName(String name) {
        if (isPhoneNumber(name)) {
            // The 11-digit match guarantees the indices. The first 3 digits, four stars, then the
            // digits from index 7 to 10, which are the last four.
            return name.substring(0, 3) + "****" + name.substring(7);
        }
        return name;
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text).matches();
    }

    /** False for the halves of a surrogate pair (emoji) and for other symbols and control chars. */
    public static boolean isAllowedChar(char c) {
        // A lone surrogate has the type SURROGATE rather than OTHER_SYMBOL, so without this check
        // each half of an emoji would pass.
        if (Character.isSurrogate(c)) {
            return false;
        }
        int type = Character.getType(c);
        return type != Character.OTHER_SYMBOL && type != Character.CONTROL && type != Character.PRIVATE_USE;
    }

    /** The MD5 digest of text as hex, upper-case if asked. */
    public static String hash(String text, boolean upperCase) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, with negative bytes formatted as
                // unsigned, so the result is always 32 characters.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return upperCase ? sb.toString().toUpperCase(Locale.US) : sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** URL-safe Base64 of the text, used to derive stable row ids. */
    public static String encode(String text) {
        // The URL-safe alphabet, with no line breaks and no '=' padding: "ab" gives "YWI".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    // ---- urls and intents ----

    /**
     * A server path becomes an address on the configured server, and so does an address on the
     * production origin; other absolute addresses stay as they are.
     */
    public static String formatUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith(ApiConstants.PRODUCTION_ORIGIN)) {
            // An address on the production origin keeps its path but moves to the configured base
            // URL.
            return ApiConstants.getBaseUrl() + url.substring(ApiConstants.PRODUCTION_ORIGIN.length());
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // A single leading slash is dropped so the base's trailing slash is not doubled:
        // "/user/icon" and "user/icon" give the same address.
        return ApiConstants.getBaseUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }

    /** Opens a web page: in the shareable full-screen page when doShare, else in WebActivity. */
    public static void openWebPage(Context context, String url, boolean doShare) {
        Intent intent;
        if (doShare) {
            intent = EndSummaryActivity.createIntent(context, formatUrl(url), "");
            intent.putExtra(EndSummaryActivity.EXTRA_DO_SHARE, true);
        } else {
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("WEBPAGE_URL", formatUrl(url));
            intent.putExtra("WEBPAGE_TITLE", "");
        }
        context.startActivity(intent);
    }

    /** The screen a web link of the app's own scheme stands for, or null when there is none. */
    public static Intent parseUriIntent(Context context, Uri uri) {
        // Only the "url" query parameter is read; a link without one opens nothing.
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("WEBPAGE_URL", formatUrl(url));
        intent.putExtra("WEBPAGE_TITLE", "");
        return intent;
    }

    /** Asks the package installer to install a downloaded apk. */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- views ----

    public static int dip2px(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 24 dp when the platform dimension cannot be found.
        return id > 0 ? res.getDimensionPixelSize(id) : dip2px(context, 24);
    }

    /** Mixes two colours: ratio 0 gives color1, 1 gives color2. */
    public static int blendColor(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        // Each channel is mixed on its own and truncated. Black and opaque white at 0.5 give 127
        // for each colour channel.
        return Color.argb((int) (Color.alpha(color1) * inverse + Color.alpha(color2) * ratio),
                (int) (Color.red(color1) * inverse + Color.red(color2) * ratio),
                (int) (Color.green(color1) * inverse + Color.green(color2) * ratio),
                (int) (Color.blue(color1) * inverse + Color.blue(color2) * ratio));
    }

    /** Removes the view from its parent, if any, and returns it. */
    public static View detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public static void showSoftInput(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A failure while closing is swallowed, and a null argument does nothing.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
