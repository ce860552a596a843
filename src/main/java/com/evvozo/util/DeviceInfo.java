/*
 * Gathers device facts into one process-wide instance. The constructor reads the connection type,
 * emulator check, advertising ID, screen size and density, and country from the Activity first
 * passed to init. Later init calls reuse that instance and only replace the app ID, SDK name and
 * version when the new values are non-null. getDeviceInfo packs the hardware and network fields
 * into JSON for requests. The advertising ID is filled in by a background thread, so JSON built
 * right after init can carry an empty gaid.
 */
package com.evvozo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evvozo.internal.AdvertisingIdClient;
import com.evvozo.sdk.EvvoZo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static DeviceInfo _instance = null;

    private String appID = "";
    private String sdkName = "android";
    private String sdkVersion = "0.2.1";
    private String googleAdvertisingID = "";

    private String userCountry = "";

    private int screenWidth = 0;
    private int screenHeight = 0;
    private float screenDensity = 0;

    private int connType = 0; // 0 No Connection / 1 Wifi / 2 Cell / -1 other

    private boolean isSimulator = false;

    /**
     * Every value read here is a snapshot taken at construction and is not refreshed on later init
     * calls.
     */
    public DeviceInfo(Activity context) {
        setConnectionType(context);
        setDeviceType();
        setGoogleAdvertisingID(context);
        setScreenSize(context);
        setUserCountry(context);
    }

    public static void init(Activity context, String appID, String sdkName, String sdkVersion) {
        if (_instance == null) {
            _instance = new DeviceInfo(context);
        }
        // A null argument keeps the current value, so the app ID stays empty until a non-null one
        // is passed.
        _instance.appID = (appID == null) ? _instance.appID : appID;
        _instance.sdkName = (sdkName == null) ? _instance.sdkName : sdkName;
        _instance.sdkVersion = (sdkVersion == null) ?  _instance.sdkVersion : sdkVersion;
    }

    public static DeviceInfo getInstance() {
        return _instance;
    }

    public String getAppID() {
        return appID;
    }

    public String getSdkName() {
        return sdkName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void printDebugInfo() {
        AddictiveLog.Info("Addictive Ads UUID:    " + appID);
        AddictiveLog.Info("Addictive Ads SDK:     " + sdkName);
        AddictiveLog.Info("Addictive Ads Version: " + sdkVersion);
        AddictiveLog.Info("Addictive Ads Test:    " + EvvoZo.isTestMode());
        AddictiveLog.Info("Android API Level:     " + Build.VERSION.SDK_INT);
        AddictiveLog.Info("Android Version:       " + Build.VERSION.RELEASE);
        AddictiveLog.Info("Device Manufacturer:   " + Build.MANUFACTURER);
        AddictiveLog.Info("Device Model:          " + Build.MODEL);
        AddictiveLog.Info("Device Location:       " + userCountry);
        AddictiveLog.Info("Device GAID:           " + googleAdvertisingID);
        AddictiveLog.Info("Device Screen Size:    " + screenWidth + ", " + screenHeight);

    }

    /**
     * Excludes country, density and the app and SDK fields; connType uses the 0/1/2/-1 codes noted
     * on the field.
     */
    public JSONObject getDeviceInfo() throws JSONException {
        JSONObject postData = new JSONObject();

        postData.put("platform", "android");
        postData.put("api", Build.VERSION.SDK_INT);
        postData.put("os", Build.VERSION.RELEASE);
        postData.put("manufacturer", Build.MANUFACTURER);
        postData.put("model", Build.MODEL);
        postData.put("width", screenWidth);
        postData.put("height", screenHeight);
        postData.put("connType", connType);
        postData.put("gaid", googleAdvertisingID);

        return postData;
    }

    private void setGoogleAdvertisingID(final Activity context) {
        // Always empty on construction, so each new instance starts one lookup thread.
        if(googleAdvertisingID.equals("")){
            new Thread(new Runnable(){
                @Override
                public void run(){
                    try {
                        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                        // With limit-ad-tracking on, or on any exception, the ID stays empty.
                        if(!adInfo.isLimitAdTrackingEnabled()) {
                            googleAdvertisingID = adInfo.getId();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void setUserCountry(Activity context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = tm.getSimCountryIso();
        String networkCountry = tm.getNetworkCountryIso();

        // Prefers the SIM's two-letter code, then the network's code on non-CDMA phones, then the
        // default locale's country, which may itself be empty.
        if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
            userCountry = simCountry;
            AddictiveLog.Debug("SIM Country: " + userCountry);
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not a CDMA phone
            if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                userCountry = networkCountry;
                AddictiveLog.Debug("Network Country: " + userCountry);
            } else {
                userCountry = Locale.getDefault().getCountry();
                AddictiveLog.Debug("Default Country: " + userCountry);
            }
        } else {
            userCountry = Locale.getDefault().getCountry();
            AddictiveLog.Debug("Default Country: " + userCountry);
        }
    }

    public String getUserCountry() {
        return userCountry;
    }

    /**
     * The stored density drives dipToPixel and getStatusBarHeight, and isLandscape compares these
     * sizes, so they reflect orientation only as of the last call.
     */
    @SuppressWarnings("deprecation")
    public void setScreenSize(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			/* Includes screen decorations (statusbar/menu bar) */

            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            screenWidth = size.x;
            screenHeight = size.y;

        } else {

			/* Fallback for old devices: Excludes screen decorations (statusbar space) */

            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }

        // Also set the screen density
        screenDensity = context.getApplicationContext().getResources().getDisplayMetrics().density;

    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Rounds half up for positive inputs, e.g. 10 dip at density 2.75 gives 27.5 + 0.5 = 28.
     */
    public int dipToPixel(int dip) {
        return (int) ((dip * screenDensity) + 0.5f);
    }

    public int getStatusBarHeight() {
        // Reads flags from EvvoZo's main activity, not from the Activity passed to init.
        int flags = EvvoZo.getMainActivity().getWindow().getAttributes().flags;
        int result = 0;

        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            // Fullscreen - statusbar is hidden
            result = 0;
        } else {
            // Estimates the bar as 25 dip rounded up, e.g. density 1.5 gives 37.5, then 38 pixels.
            result = (int) Math.ceil(25 * screenDensity);
        }

        return result;
    }

    /**
     * Any active network counts here even if it is not yet connected; unknown types such as
     * ethernet map to -1.
     */
    @SuppressWarnings("deprecation")
    private void setConnectionType(Activity context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                connType = 1;
            else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                connType = 2;
            else
                connType =  -1;
        } else {
            connType = 0;
        }

    }

    /**
     * Queries live on each call and requires an actual connection, unlike the connection-type
     * snapshot.
     */
    public boolean isNetworkAvailable(Activity context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isPermissionAvailable(String permission, Activity context) {
        PackageManager pm = context.getPackageManager();
        return (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    /**
     * Marks an emulator when any one of these markers appears in the model or fingerprint.
     */
    private void setDeviceType() {
        isSimulator = Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK")
                || Build.FINGERPRINT.contains("generic")
                || Build.FINGERPRINT.contains("vbox");
    }

    public boolean isTheAppRunningOnSimulator() {
        return isSimulator;
    }

    /**
     * Both null and empty count as invalid, so this is false until init receives a non-empty app
     * ID.
     */
    public boolean isAppIDValid() {
        return appID != null && !appID.equals("");
    }
}
