/*
 * Sends every request through one shared AsyncHttpClient. Each URL is built from a base URL read
 * from the app manifest and ends with a common signed query string; the client also sets a user
 * agent and keeps cookies in a persistent store. All state is static, and init must run once with
 * a Context before get, post, postH5 or buildH5Url, since it loads the base URLs and API_ENV and
 * configures the client. The query string is rebuilt for every request, so each call gets a fresh
 * timestamp, random value and signature. syncCookie and clearCookies act on the WebView cookie
 * store, which is separate from the client's PersistentCookieStore.
 */
package com.bravelin.client.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.bravelin.client.db.AppPreferences;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.umeng.message.UmengRegistrar;

import cz.msebera.android.httpclient.cookie.Cookie;

public class HttpHelper {
    /**
     * Created in the static block, so it exists from class load; init only configures it.
     */
    private static AsyncHttpClient asyncClient;
    private static String baseServerUrl;
    private static String baseH5Url;
    /**
     * Read from the API_ENV manifest entry, and Bundle.getInt gives 0 when the entry is absent; it
     * is sent as env and also folded into the sc signature.
     */
    private static int apiEnv;
    private static PersistentCookieStore cookieStore;
    private static String tag = HttpHelper.class.getSimpleName();

    /**
     * The base URLs are filled only while they are still empty, so a value already loaded survives
     * later calls, but apiEnv is read again each time. A failed package lookup is only printed and
     * leaves all fields unchanged.
     */
    private static final void loadMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (TextUtils.isEmpty(baseServerUrl))
                baseServerUrl = info.metaData.getString("BASE_SERVER_URL", "");
            if (TextUtils.isEmpty(baseH5Url))
                baseH5Url = info.metaData.getString("BASE_SERVER_H5_URL", "");
            apiEnv = info.metaData.getInt("API_ENV");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the store on the first call and returns the same instance afterwards, so the Context
     * only matters on that first call.
     */
    public static PersistentCookieStore getCookieStore(Context context) {
        if (cookieStore == null) cookieStore = new PersistentCookieStore(context);
        return cookieStore;
    }

    public static String getBaseServerUrl() {
        return baseServerUrl;
    }

    public static String getBaseH5Url() {
        return baseH5Url;
    }

    public static final String getApiEnv() {
        return Integer.toString(apiEnv);
    }

    public static RequestParams createDefaultParams(Context context) {
        return createParams(context, null);
    }

    public static RequestParams createParams(Context context, String apiName) {
        RequestParams params = new RequestParams();
        return params;
    }

    static {
        // The arguments are the library's fixNoHttpResponseException flag (off here) and the HTTP
        // and HTTPS ports.
        asyncClient = new AsyncHttpClient(false, 80, 443);
    }

    /**
     * Until this runs, baseServerUrl and baseH5Url are null and the client keeps the library's
     * default timeout and cookie handling. The timeout is in milliseconds.
     */
    public static final void init(Context context) {
        loadMetaData(context);
        asyncClient.setUserAgent(buildUserAgent(context));
        asyncClient.setCookieStore(getCookieStore(context));
        asyncClient.setTimeout(15000);

    }

    public static String buildUserAgent(Context context) {
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e("", exception.getMessage());
        }
        // If the package lookup fails, versionName stays empty and the agent ends in "KuaibaApp/".
        return System.getProperty("http.agent") + " KuaibaApp/" + versionName;
    }

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        // The path is appended to the base URL unchanged, followed by the common query string.
        // params must not be null, because toString is called on it for logging.
        url = baseServerUrl + url + buildQueryString(context);
        Log.i("url-", url);
        Log.i("params", params.toString());
        asyncClient.get(url, params, handler);
    }

    public static void cancelRequests(Context context) {
        // Cancels the requests tied to this Context; true lets requests already running be
        // interrupted.
        asyncClient.cancelRequests(context, true);
    }

    /**
     * Works the same way as post, but builds the URL from baseH5Url.
     */
    public static void postH5(Context context, String url,
                              RequestParams params, AsyncHttpResponseHandler handler) {
        url = baseH5Url + url + buildQueryString(context);
        Log.i("url-", url);
        Log.i("params", params.toString());
        asyncClient.post(url, params, handler);
    }

    public static void post(Context context, String url, RequestParams params,
                            AsyncHttpResponseHandler handler) {
        url = baseServerUrl + url + buildQueryString(context);
        Log.i("url-", url);
        Log.i("params", params.toString());
        asyncClient.post(url, params, handler);
    }

    /**
     * Builds the common query string, including a signature (sc) hashed over the other values.
     */
    public static String buildQueryString(
            Context context) {
        StringBuffer params = new StringBuffer("?");
        String versionName = "";
        String channel = "kuaiba";
        try {
            // If the lookup fails, versionName stays "" and channel keeps "kuaiba".
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            channel = applicationInfo.metaData.getString("UMENG_CHANNEL", "kuaiba");
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e("", exception.getMessage());
        }
        params.append("opsrc=" + channel).append("&c=android").append("&ver=" + versionName).append("&env=" + apiEnv);
        String did = UmengRegistrar.getRegistrationId(context);
        params.append("&did=" + did);
        // st is the local clock in milliseconds, shifted by the stored server time difference.
        Long diff = AppPreferences.getServerTimeDiff(context);
        String st = String.valueOf(System.currentTimeMillis() - diff);
        params.append("&st=" + st);
        // Example: Math.random() returning 0.12345 formats as "0.1235", so sr is "1235".
        String randomStr = String.format("%.4f", Math.random());
        String sr = randomStr.substring(randomStr.lastIndexOf(".") + 1);
        params.append("&sr=" + sr);
        // The signed string has a fixed order: platform, version, env, channel, st, sr, did. A
        // null did counts as empty here, while the query string appends did unchanged.
        String encrptStr = "android" + versionName + apiEnv + channel + st + sr + (did != null ? did : "");
        // The modulus is the sum of these entries, 997, so hash stays below 997 and hash cubed (at
        // most 996^3, about 9.9e8) fits in an int.
        int[] nums = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 90, 7};
        int product = 0;
        for (int i = 0; i < nums.length; i++) product += nums[i];
        int hash = 0;
        // Each code point is added to the squared hash and the result is then cubed, with both
        // steps reduced modulo product. Example: encrptStr always starts with 'a' (97), so
        // starting from 0 the first round gives 97 and then 97^3 mod 997 = 418.
        for (int i = 0; i < encrptStr.length(); i++) {
            hash = ((hash * hash) + encrptStr.codePointAt(i)) % product;
            hash = (hash * (hash * hash)) % product;
        }
        // salt mixed into the hash (placeholder values)
        int[] nums1 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Runs the same two steps once per nums1 entry after the string, so changing either array,
        // its length or the round formula changes sc for identical inputs.
        for (int i = 0; i < nums1.length; i++) {
            hash = ((hash * hash) + nums1[i]) % product;
            hash = (hash * (hash * hash)) % product;
        }
        params.append("&sc=" + String.valueOf(hash));
        params.append("&tpDeviceNo=" + did);
        params.append("&tpSource=umeng");
        // Spaces are removed, so brand "ab" with model "c d" gives "ab_cd".
        params.append("&deviceModel=" + (Build.BRAND + "_" + Build.MODEL).replace(" ", ""));
        params.append("&osVersion=" + Build.VERSION.RELEASE);
        return params.toString();
    }

    public static String buildH5Url(Context context, String redirect) {
        // Returns the same URL that postH5 would request, for use in a WebView.
        return baseH5Url + redirect + buildQueryString(context);
    }

    /**
     * Copies one cookie into the WebView CookieManager for url and marks it httponly. Any
     * exception is logged and swallowed, so callers get no sign of failure.
     */
    public static void syncCookie(Context context, String url, Cookie cookie, WebView webView) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // setAcceptThirdPartyCookies exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            String cookieString = cookie.getName() + "=" + cookie.getValue()
                    + "; domain=" + cookie.getDomain() + "; path="
                    + cookie.getPath() + "; httponly=true";
            Log.i("webview_cookie", cookie.getName() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath());
            cookieManager.setCookie(url, cookieString);
            // Flushes the pending cookie change to persistent storage.
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            Log.e("Nat: webView", "syncCookie failed" + e.toString());
        }
    }

    /**
     * Removes every WebView cookie; the PersistentCookieStore used by the HTTP client is not
     * touched.
     */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
}
