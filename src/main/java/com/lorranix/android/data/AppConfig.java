/*
 * Static app-wide settings shared by the client and the screens. init fills the server address and
 * app name, while login and the config fetch fill the session, account type and brand name. Every
 * request updates the error message.
 */
package com.lorranix.android.data;

import android.content.Context;

import com.lorranix.android.res.R;

/** App-wide state: the server address, session, account type, app and brand names, last error. */
public class AppConfig {
    /** The account type of a logged-in pro user. */
    public static final String proAccountType = "PRO";
    /** Base URL of the listing server, ending with "/". */
    public static String baseUrl;
    /** Session of the logged-in user, null for a guest. */
    public static String sessionId;
    public static String accountType = "GUEST";
    public static String currentEndpoint = "";
    public static String defaultEndpoint = "";
    public static String appName = "";
    /** Name of the brand in the config reply. */
    public static String brandName = "";
    /**
     * Volatile because requests write it on worker threads and screens read it on the UI thread.
     */
    private static volatile String errorMessage = "";

    /** Reads the server address and app name from the resources; that address is the default endpoint. */
    public static void init(Context ctx) {
        // All three endpoint fields start as the same address from the resources.
        baseUrl = currentEndpoint = defaultEndpoint = ctx.getString(R.string.base_url);
        appName = ctx.getString(R.string.app_name);
    }

    /** The last server error; empty after a successful request. */
    public static String getErrorMessage() { return errorMessage; }

    public static void setErrorMessage(String message) { errorMessage = message; }
}
