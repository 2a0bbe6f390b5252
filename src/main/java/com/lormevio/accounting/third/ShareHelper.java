/*
 * Starts a chooser for sharing one JPEG file. Later, from onActivityResult, it maps that request's
 * Activity result to this class's own result codes for a callback. handleActivityResult can be
 * handed every result, because it filters by REQUEST_SHARE.
 */
package com.lormevio.accounting.third;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shares an image through the system chooser and reports how the share ended.
 */
public class ShareHelper {
    /** The request code of a share started here; other results are not ours. */
    public static final int REQUEST_SHARE = 0x5348;

    public static final int RESULT_OK = 0, RESULT_CANCEL = 1, RESULT_ERROR = 2;

    public interface ShareCallback {
        /** result: 0 ok, 1 cancel, 2 error. */
        void onResult(int code, int result);
    }

    /** Offers the JPEG at imagePath to the apps that take an image (ACTION_SEND chooser). */
    public static void shareImage(Activity activity, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        // A file Uri built from the path as given; the receiving app must open the file itself.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        activity.startActivityForResult(Intent.createChooser(intent, "分享方式"), REQUEST_SHARE);
    }

    /**
     * Passes the result of a share started by shareImage to the callback; returns false and does
     * nothing for any other request code.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, ShareCallback callback) {
        if (requestCode != REQUEST_SHARE) {
            return false;
        }
        // Activity.RESULT_OK maps to 0 and RESULT_CANCELED to 1; any other code, such as a custom
        // one, maps to 2.
        int result = resultCode == Activity.RESULT_OK ? RESULT_OK
                : resultCode == Activity.RESULT_CANCELED ? RESULT_CANCEL : RESULT_ERROR;
        if (callback != null) {
            // The callback's first argument is the request code, which is always REQUEST_SHARE at
            // this point.
            callback.onResult(requestCode, result);
        }
        return true;
    }
}
