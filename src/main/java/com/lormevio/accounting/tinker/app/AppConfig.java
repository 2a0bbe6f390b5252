package com.lormevio.accounting.tinker.app;

/**
 * Build-time switches of the app.
 */
public class AppConfig {
    /** Extra debug logging. */
    public static final boolean DEBUG = false;
    /** Shares an image through ShareImageDialog rather than straight through the system chooser. */
    public static final boolean SHARE_DIALOG_ENABLED = true;
}
