/*
 * Builds the server addresses that the requests use. The base comes from the jz.server.url system
 * property, or a local default when that property is unset. Each endpoint constant is fixed once,
 * when the class is first loaded; getBaseUrl reads the property again on every call.
 */
package com.lormevio.accounting.utils;

/**
 * Addresses of the app's server. The base URL is the setting jz.server.url (a system property),
 * which points at the stand-in server on this machine unless set otherwise.
 */
public class ApiConstants {
    /** The production origin that URLs written into the code start with. */
    public static final String PRODUCTION_ORIGIN = "http://app.example/";

    public static String getBaseUrl() {
        String url = System.getProperty("jz.server.url", "http://localhost:8765/");
        // The base always ends in a slash, so a property value without one still joins cleanly
        // with the relative paths below.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * These constants are computed during class initialisation. Setting the property later changes
     * getBaseUrl and formatUrl, but not these strings.
     */
    public static final String URL_BANNER = getBaseUrl() + "config/banner";
    public static final String FORGOT_PWD_SEND_CODE = getBaseUrl() + "user/forgot/sendcode";
    public static final String FORGOT_PWD_CHECK_CODE = getBaseUrl() + "user/forgot/checkcode";
    public static final String URL_UPLOAD_ICON = getBaseUrl() + "user/icon";
    public static final String URL_LOGIN = getBaseUrl() + "user/login";
    public static final String URL_REGISTER_SEND_CODE = getBaseUrl() + "user/register/sendcode";
    public static final String URL_REGISTER = getBaseUrl() + "user/register";
    public static final String FORGOT_PWD_RESET = getBaseUrl() + "user/forgot/reset";
    public static final String URL_CHANGE_PWD = getBaseUrl() + "user/changepwd";
    public static final String URL_UPDATE_USER = getBaseUrl() + "user/update";
    public static final String URL_SYNC_CHARGES = getBaseUrl() + "sync/charges";
    public static final String URL_SERVER_TIME = getBaseUrl() + "config/time";
}
