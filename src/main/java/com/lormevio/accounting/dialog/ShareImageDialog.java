/*
 * Keeps a bottom-anchored, full-width dialog holding an image path. Cancel is wired at
 * construction, but the send button is wired only in show, because sharing needs the activity
 * passed there. Pressing send closes the dialog and then calls ShareHelper.shareImage with that
 * activity and path.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lormevio.accounting.R;
import com.lormevio.accounting.third.ShareHelper;

/**
 * A small bottom dialog that offers to share a JPEG image or to cancel.
 */
public class ShareImageDialog {
    private final Dialog dialog;
    private final String imagePath;

    public ShareImageDialog(Activity activity, String imagePath) {
        this.imagePath = imagePath;
        dialog = new Dialog(activity, R.style.dialog2);
        dialog.setContentView(R.layout.view_share_image);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Setting the width to MATCH_PARENT and writing the attributes back makes the window span
        // the screen along the bottom edge.
        window.setGravity(Gravity.BOTTOM);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        dialog.findViewById(R.id.share_image_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /** Shows the dialog; sharing starts the chooser from that activity, which gets the result. */
    public void show(final Activity activity) {
        // Set again on every show, so each call replaces the previous send listener with one bound
        // to the latest activity.
        dialog.findViewById(R.id.share_image_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before sharing, so the dialog is not left open behind whatever sharing
                // shows.
                dialog.dismiss();
                ShareHelper.shareImage(activity, imagePath);
            }
        });
        dialog.show();
    }
}
