package com.lormevio.accounting.tinker.app;

/**
 * The app's build information.
 */
public class BaseBuildInfo {
    /** The version name, compared with the server's required version for the force-update dialog. */
    public static final String VERSION_NAME = "1.0.0";
}
