/*
 * Native module that JavaScript reaches as "RNBridgeModule". invokeFunc dispatches a string action
 * to screen navigation, a phone-call confirmation, URL building or a location request. postApi
 * sends form posts through HttpHelper and resolves the reply as a map, and stopLoc ends location
 * updates. Receivers registered in the constructor turn app broadcasts into JavaScript device
 * events, and onCatalystInstanceDestroy unregisters them. A post answered with code "304" is
 * parked in jsRequests while a login runs, and it is resent or rejected when the login result
 * arrives.
 */
package com.bravelin.client.rn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bravelin.client.R;
import com.bravelin.client.activity.CouponActivity;
import com.bravelin.client.activity.LoginActivity;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.activity.MessageToDriverActivity;
import com.bravelin.client.activity.WebViewActivity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.fragment.OrderFragment;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.CustomAlertDialog;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AMapLocationListener itself, so the single location client built in initLocClient
 * reports back to onLocationChanged in this class.
 */
public class RNBridgeModule
    extends ReactContextBaseJavaModule
    implements AMapLocationListener
{
    // A request that waits for the result of a login before it is sent again or rejected.
    class PendingRequest
    {
        /**
         * apiPath, params and promise are the original postApi arguments, kept so the same post
         * can be repeated with the same promise.
         */
        String apiPath;
        String params;
        Promise promise;
        /**
         * The raw JSON text of the 304 reply; it becomes the rejection message if the login fails.
         */
        String response;
        
        PendingRequest() {
        }
        
        public void setApiPath(final String apiPath) {
            this.apiPath = apiPath;
        }
        
        public void setParams(final String params) {
            this.params = params;
        }
        
        public void setPromise(final Promise promise) {
            this.promise = promise;
        }
        
        public void setResponse(final String response) {
            this.response = response;
        }
    }
    
    private static final String  METHOD_API_URL = "apiUrl";
    private static final String  METHOD_CALL = "makePhoneCall";
    private static final String  METHOD_COUPON = "routeToCouponPage";
    private static final String  METHOD_H5_URL = "h5Url";
    private static final String  METHOD_LOC = "getCurrentLocation";
    private static final String  METHOD_MESSAGE_TO_DRIVER = "routeToMessagePage";
    private static final String  METHOD_RENT_ORDERDETAIL = "routeToOrderDetail";
    private static final String  METHOD_RENT_ORDERLIST = "routeToOrderList";
    private static final String  METHOD_RENT_PAY = "routeToOrderPay";
    private static final String  METHOD_RENT_PRICECONTAINER = "routeToPriceContainer";
    private static final String  METHOD_RENT_TAB = "routeToRentTab";
    private static final String  METHOD_openurl = "openUrl";
    BroadcastReceiver          loginResultReceiver;
    private AMapLocationClientOption locationOption;
    private AMapLocationClient mLocationClient;
    /**
     * Only one location promise is held at a time: each loc call with a promise overwrites it, and
     * onLocationChanged settles whichever promise is stored when a fix arrives.
     */
    private Promise mPromise;
    /**
     * Posts parked after a 304 reply while they wait for a login outcome. postApi adds to it, and
     * both the autoLogin callback and loginResultReceiver take entries out.
     */
    private ArrayList<PendingRequest> jsRequests;
    BroadcastReceiver          rnTabResmeReceive;
    BroadcastReceiver          sendMessageToDriver;
    BroadcastReceiver          sendCouponMessage;
    BroadcastReceiver          pushPotifyRnreceive;
    
    public RNBridgeModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        // Handles "send_login_result" broadcasts, such as the one ReactFragment.onActivityResult
        // sends. On "login_ok", each parked request is posted again with its original promise. On
        // any other value, each parked promise is rejected with code "12" and the stored 304
        // reply. The list is then cleared, so this receiver acts on a parked request only once.
        this.loginResultReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getStringExtra("login_result").equals("login_ok")) {
                    for (final PendingRequest req:  jsRequests) {
                        postApi(req.apiPath, req.params, req.promise);
                    }
                }
                else {
                    for (final PendingRequest p: jsRequests) {
                        p.promise.reject("12", p.response);
                    }
                }
                jsRequests.clear();
            }
        };
        // The list is created before any receiver is registered, so the login receiver never runs
        // before it exists.
        this.jsRequests = new ArrayList<PendingRequest>();
        this.rnTabResmeReceive = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                // Fired by the "rnTabResume" broadcast that ReactFragment sends when it becomes
                // visible; the event carries an empty map.
                RNBridgeModule.this.sendEvent(RNBridgeModule.this.getReactApplicationContext(), "rnPageOnResume", Arguments.createMap());
            }
        };
        this.sendMessageToDriver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                // The "message" extra is forwarded unchanged as "lvMessage" in a
                // "notifyDriverLvMsg" event.
                final String exitMessage = intent.getStringExtra("message");
                final WritableMap map = Arguments.createMap();
                map.putString("lvMessage", exitMessage);
                RNBridgeModule.this.sendEvent(RNBridgeModule.this.getReactApplicationContext(), "notifyDriverLvMsg", map);
            }
        };
        this.sendCouponMessage = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                final String couponData = intent.getStringExtra("couponData");
                // If couponData is not valid JSON, the error is only printed and couponDataJson
                // stays null. convertJsonObject then returns null, so "couponMessage" is emitted
                // with null params.
                JSONObject couponDataJson = null;
                try {
                    couponDataJson = new JSONObject(couponData);
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
                final WritableMap map = JsonConverter.convertJsonObject(couponDataJson);
                Log.i("\u4f18\u60e0\u5238", couponData);
                RNBridgeModule.this.sendEvent(RNBridgeModule.this.getReactApplicationContext(), "couponMessage", map);
            }
        };
        this.pushPotifyRnreceive = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                // The "pushParams" extra is passed on unparsed, as a string under the same key, in
                // a "pushNotify" event.
                final String stringExtra = intent.getStringExtra("pushParams");
                final WritableMap map = Arguments.createMap();
                map.putString("pushParams", stringExtra);
                RNBridgeModule.this.sendEvent(RNBridgeModule.this.getReactApplicationContext(), "pushNotify", map);
            }
        };
        // The location client is built once here and reused by every loc call.
        this.initLocClient();
        // Each of the five broadcast actions gets its own filter and receiver, and
        // onCatalystInstanceDestroy unregisters the same five.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("send_login_result");
        registerAppReceiver(reactContext, this.loginResultReceiver, intentFilter);
        final IntentFilter pushPromptyFiletr = new IntentFilter();
        pushPromptyFiletr.addAction("push_notify_rn");
        registerAppReceiver(reactContext, this.pushPotifyRnreceive, pushPromptyFiletr);
        final IntentFilter messageToDriver = new IntentFilter();
        messageToDriver.addAction("send_message_driver");
        registerAppReceiver(reactContext, this.sendMessageToDriver, messageToDriver);
        final IntentFilter couponMessage = new IntentFilter();
        couponMessage.addAction("send_coupon_message");
        registerAppReceiver(reactContext, this.sendCouponMessage, couponMessage);
        final IntentFilter rnTabResmeIntentFiletr = new IntentFilter();
        rnTabResmeIntentFiletr.addAction("rnTabResume");
        registerAppReceiver(reactContext, this.rnTabResmeReceive, rnTabResmeIntentFiletr);
        reactContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            }
            
            @Override
            public void onNewIntent(final Intent intent) {
            }
        });
        reactContext.addLifecycleEventListener(new LifecycleEventListener() {
            public void onHostDestroy() {
            }
            
            public void onHostPause() {
            }
            
            public void onHostResume() {
            }
        });
    }
    
    // Registers a receiver that only accepts broadcasts sent by this app (RECEIVER_NOT_EXPORTED = 4, API 33+).
    private static void registerAppReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(receiver, filter);
        }
    }
    
    @Override
    public String getName() {
        // JavaScript finds this module through NativeModules under this name.
        return "RNBridgeModule";
    }
    
    @ReactMethod
    public void invokeFunc(final String action, final String params, final Promise promise) {
        if (action.equals("openUrl")) {
            final Intent intent = new Intent(this.getReactApplicationContext(), WebViewActivity.class);
            String Url = params;
            if (!Url.startsWith("http://") && !Url.startsWith("https://")) {
                Url = HttpHelper.getBaseH5Url() + Url;
            }
            // If the URL already has a query, every "?" in the built query string becomes "&", so
            // it joins the existing parameters. For example, "page?x=2" with a built string "?a=1"
            // gives "page?x=2&a=1".
            if (Url.contains("?")) {
                Url = Url + HttpHelper.buildQueryString(this.getReactApplicationContext()).replace("?", "&");
            }
            else {
                Url += HttpHelper.buildQueryString(this.getReactApplicationContext());
            }
            intent.putExtra("key_webview_url", Url);
            this.getCurrentActivity().startActivity(intent);
        }
        else if (action.equals("makePhoneCall")) {
            Log.i("React", "native make phone");
            Log.i("React", "ca --" + this.getCurrentActivity().getClass().getSimpleName());
            // The call starts only after the user confirms in the dialog. The positive button
            // fires an ACTION_CALL intent, which dials directly and needs the CALL_PHONE
            // permission.
            final CustomAlertDialog dialog = new CustomAlertDialog(this.getCurrentActivity());
            Log.i("React", "native make phone start");
            dialog.setMessage("\u60a8\u786e\u5b9a\u8981\u62e8\u6253" + params + "\u5417?");
            Log.i("native", "native make phone before setPositiveButton");
            dialog.setPositiveButton("\u62e8\u6253", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    final String phoneNum = params;
                    // params is used as the raw number after "tel:".
                    final Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNum));
                    RNBridgeModule.this.getCurrentActivity().startActivity(intent);
                }
            });
            dialog.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            Log.i("native", "native make phone before show");
            dialog.show();
            Log.i("native", "native make phone end");
        }
        else if (action.equals("routeToCouponPage")) {
            // A logged-out user is sent to LoginActivity instead of the coupon page.
            if (AppUtils.isLoggedIn(this.getReactApplicationContext())) {
                final Intent couponPageIntent = new Intent(this.getReactApplicationContext(), CouponActivity.class);
                // params must be a JSON object holding all ten keys read below. The first missing
                // or unconvertible key stops the copying, and the page still opens with only the
                // extras copied up to that point.
                try {
                    final JSONObject jsonObject = new JSONObject(params);
                    couponPageIntent.putExtra("flag", jsonObject.getInt("flag"));
                    couponPageIntent.putExtra("orderType", jsonObject.getInt("orderType"));
                    couponPageIntent.putExtra("startCounty", jsonObject.getString("startCounty"));
                    couponPageIntent.putExtra("startPoi", jsonObject.getString("startPoi"));
                    couponPageIntent.putExtra("arriveCounty", jsonObject.getString("arriveCounty"));
                    couponPageIntent.putExtra("arrivePoi", jsonObject.getString("arrivePoi"));
                    couponPageIntent.putExtra("orderPrice", jsonObject.getString("orderPrice"));
                    couponPageIntent.putExtra("startTime", jsonObject.getLong("startTime"));
                    couponPageIntent.putExtra("endTime", jsonObject.getLong("endTime"));
                    couponPageIntent.putExtra("couponId", jsonObject.getString("couponId"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                this.getCurrentActivity().startActivity(couponPageIntent);
            }
            else {
                final Intent loginIntent = new Intent(this.getCurrentActivity(), LoginActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and
                // removes the activities above it, instead of stacking a new copy.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                this.getCurrentActivity().startActivity(loginIntent);
            }
        }
        else if (action.equals("routeToMessagePage")) {
            final Intent messageToDriverIntent = new Intent(this.getReactApplicationContext(), MessageToDriverActivity.class);
            // The raw params string is passed on as the "exitMessage" extra.
            messageToDriverIntent.putExtra("exitMessage", params);
            this.getCurrentActivity().startActivity(messageToDriverIntent);
        }
        else if (action.equals("getCurrentLocation")) {
            // Asks for a single fix; the promise is settled later, from onLocationChanged.
            this.loc(promise);
        }
        else if (action.equals("routeToOrderList")) {
            final Intent orderListIntent = new Intent(this.getCurrentActivity(), MainTabActivity.class);
            orderListIntent.putExtra(MainTabActivity.KEY_TAB_ID, 2);
            orderListIntent.putExtra(OrderFragment.TAB_KEY, "tab_rent_orders");
            orderListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            orderListIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.getCurrentActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            this.getCurrentActivity().startActivity(orderListIntent);
        }
        else if (action.equals("apiUrl")) {
            // apiUrl and h5Url return a URL instead of opening a screen: the base URL, then
            // params, then the query string with every "?" replaced by "&". This fits a params
            // value that already has its own query; for example, "/x?id=1" plus a built "?v=2"
            // gives base + "/x?id=1&v=2".
            String url = HttpHelper.getBaseServerUrl() + params;
            url += HttpHelper.buildQueryString(this.getReactApplicationContext()).replace("?", "&");
            promise.resolve(url);
        }
        else if (action.equals("h5Url")) {
            String url = HttpHelper.getBaseH5Url() + params;
            url += HttpHelper.buildQueryString(this.getReactApplicationContext()).replace("?", "&");
            promise.resolve(url);
        }
        else if (action.equals("routeToOrderDetail")) {
            final Intent rentIntent = new Intent(this.getReactApplicationContext(), WebViewActivity.class);
            // params carries the order id and is appended without encoding, followed by
            // hide_header=1, after the URL that buildH5Url returns for the path.
            final String url = HttpHelper.buildH5Url(this.getReactApplicationContext(), "/rent/order") + "&orderid=" + params + "&hide_header=" + "1";
            rentIntent.putExtra("key_webview_url", url);
            this.getCurrentActivity().startActivity(rentIntent);
        }
        else if (action.equals("routeToOrderPay")) {
            final Intent rentIntent = new Intent(this.getReactApplicationContext(), WebViewActivity.class);
            final String url = HttpHelper.buildH5Url(this.getReactApplicationContext(), "/rent/pay") + "&orderid=" + params + "&hide_header=" + "1";
            rentIntent.putExtra("key_webview_url", url);
            this.getCurrentActivity().startActivity(rentIntent);
        }
        else if (action.equals("routeToRentTab")) {
            final Intent rentTabIntent = new Intent(this.getReactApplicationContext(), MainTabActivity.class);
            rentTabIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rentTabIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            rentTabIntent.putExtra(MainTabActivity.KEY_TAB_ID, 0);
            this.getCurrentActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            this.getCurrentActivity().startActivity(rentTabIntent);
        }
        else if (action.equals("routeToPriceContainer")) {
            // Opens a second React screen, the "PriceContainer" component hosted in
            // KbReactViewActivity, and passes params unchanged as "orderInfo".
            final Intent displayChargeIntent = new Intent(this.getReactApplicationContext(), KbReactViewActivity.class);
            displayChargeIntent.putExtra("key_component_name", "PriceContainer");
            displayChargeIntent.putExtra("key_title", "\u8d39\u7528\u660e\u7ec6");
            displayChargeIntent.putExtra("orderInfo", params);
            this.getCurrentActivity().startActivity(displayChargeIntent);
        }
    }
    
    /**
     * Sets high-accuracy mode with address lookup, which is what fills city, district and POI in
     * onLocationChanged. The option only reaches the client when loc calls setLocationOption.
     */
    private void initLocClient() {
        this.mLocationClient = new AMapLocationClient(this.getReactApplicationContext());
        this.mLocationClient.setLocationListener(this);
        (this.locationOption = new AMapLocationClientOption()).setNeedAddress(true);
        this.locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
    }
    
    /**
     * A duration of -1 asks for a single fix. Any other value turns on repeated fixes every
     * duration milliseconds, and each fix reaches onLocationChanged until stopLoc is called. A
     * null promise is ignored, so any running request and any stored promise stay as they were.
     */
    public void loc(final int duration, final Promise promise) {
        if (promise != null) {
            this.mPromise = promise;
            if (duration == -1) {
                this.locationOption.setOnceLocation(true);
            }
            else {
                this.locationOption.setOnceLocation(false);
                this.locationOption.setInterval(duration);
            }
            this.mLocationClient.setLocationOption(this.locationOption);
            this.mLocationClient.startLocation();
        }
    }
    
    /**
     * The form that invokeFunc uses for "getCurrentLocation".
     */
    public void loc(final Promise promise) {
        if (promise != null) {
            this.loc(-1, promise);
        }
    }
    
    @ReactMethod
    public void stopLoc() {
        // Any exception from the client is caught and dropped, so JavaScript never sees a failure
        // from this call.
        try {
            this.mLocationClient.stopLocation();
        }
        catch (Exception ex) {}
    }
    
    @Override
    public void onLocationChanged(final AMapLocation loc) {
        // Does nothing when no promise is stored. An error code of 0 is taken as success.
        if (this.mPromise != null) {
            if (loc != null && loc.getErrorCode() == 0) {
                // Coordinates are sent as decimal strings; for example, a latitude of 31.2304
                // becomes "31.2304".
                final String lat = Double.toString(loc.getLatitude());
                final String lng = Double.toString(loc.getLongitude());
                final String city = loc.getCity();
                final String poi = loc.getPoiName();
                final String district = loc.getDistrict();
                final WritableMap map = Arguments.createMap();
                map.putString("lat", lat);
                map.putString("lng", lng);
                map.putString("city", city);
                map.putString("poi", poi);
                map.putString("district", district);
                this.mPromise.resolve(map);
            }
            else if (loc == null) {
                this.mPromise.reject("", "");
            }
            else {
                // A failed fix rejects with its error code as text (error code 4 becomes "4") and
                // with the client's error info as the message.
                this.mPromise.reject("" + loc.getErrorCode(), loc.getErrorInfo());
            }
        }
    }
    
    @ReactMethod
    public void postApi(final String apiPath, final String paramString, final Promise promise) {
        final RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(paramString)) {
            final String[] paramStr = paramString.split("&");
            for (final String s : paramStr) {
                if (!TextUtils.isEmpty(s)) {
                    final String[] p = s.split("=", 2);
                    if (p.length == 2) {
                        params.put(p[0], p[1]);
                    }
                    else if (p.length == 1) {
                        params.put(p[0], "");
                    }
                    else {
                        throw new IllegalArgumentException("RnBridgeModule postApi params's format is not correct!");
                    }
                }
            }
        }
        // The handler runs later, when the response arrives. Every outcome settles the promise
        // except a 304 reply with a current activity, which hands the promise over to the login
        // flow.
        HttpHelper.post(this.getReactApplicationContext(), apiPath, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONObject data) {
                try {
                    Log.i("postApi.data", data.toString());
                    // Code 304: login is required; keep the request and retry it after logging in again.
                    if (data.getString("code").equals("304")) {
                        // The request is parked before autoLogin starts, so the login-result
                        // broadcast can resend or reject it. If there is no current activity, it
                        // is removed at once and rejected with code "12".
                        final PendingRequest req = new PendingRequest();
                        req.setParams(paramString);
                        req.setApiPath(apiPath);
                        req.setPromise(promise);
                        req.setResponse(data.toString());
                        RNBridgeModule.this.jsRequests.add(req);
                        final Activity activeActivity = RNBridgeModule.this.getCurrentActivity();
                        if (activeActivity == null) {
                            RNBridgeModule.this.jsRequests.remove(req);
                            promise.reject("12", "autologin failed because getActivity == null");
                        }
                        else {
                            // The callback ignores its result string, removes the parked entry and
                            // calls postApi again with the original arguments and promise. Request
                            // code 1110 matches the check in ReactFragment.onActivityResult, which
                            // broadcasts the login outcome.
                            ErrorHandler.autoLogin(activeActivity, new ErrorHandler.ResultCallback() {
                                @Override
                                public void onResult(final String result) {
                                    RNBridgeModule.this.jsRequests.remove(req);
                                    RNBridgeModule.this.postApi(apiPath, paramString, promise);
                                }
                            }, 1110);
                        }
                    }
                    else {
                        // Any other code resolves with the whole reply converted to a map,
                        // including its code field.
                        promise.resolve(JsonConverter.convertJsonObject(data));
                    }
                }
                catch (JSONException ex) {
                    Log.e("post_native_react", Log.getStackTraceString(ex));
                    promise.reject("11", ex);
                }
            }
            
            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable err, final JSONObject errData) {
                Log.e("post_native_react", Log.getStackTraceString(err));
                // Transport and HTTP failures reject with code "10" and the throwable. This keeps
                // them apart from parse errors ("11") and login failures ("12").
                promise.reject("10", err);
            }
        });
    }
    
    private void sendEvent(final ReactContext reactContext, final String eventName, final WritableMap params) {
        // Emits through RCTDeviceEventEmitter, so JavaScript subscribes with DeviceEventEmitter
        // under the same event name.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
    
    /**
     * Undoes the five registrations made in the constructor when the React instance is torn down.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * must run only once for each module instance.
     */
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        this.getReactApplicationContext().unregisterReceiver(this.loginResultReceiver);
        this.getReactApplicationContext().unregisterReceiver(this.pushPotifyRnreceive);
        this.getReactApplicationContext().unregisterReceiver(this.rnTabResmeReceive);
        this.getReactApplicationContext().unregisterReceiver(this.sendMessageToDriver);
        this.getReactApplicationContext().unregisterReceiver(this.sendCouponMessage);
    }
}
