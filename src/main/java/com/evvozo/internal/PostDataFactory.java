package com.evvozo.internal;

import com.evvozo.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body of a POST: the app, the SDK, the user's country and the device details,
 * then the request type and the ad id it is about ("" when none).
 */
public class PostDataFactory {

    public enum PostDataType { SESSION, BANNER, FULLSCREEN, VIDEO, CLICK, IMPRESSION }

    public static JSONObject getPostData(String postDataType, String id) throws JSONException {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        JSONObject postData = new JSONObject();

        postData.put("appID", deviceInfo.getAppID());
        postData.put("sdk", deviceInfo.getSdkName());
        postData.put("sdkVersion", deviceInfo.getSdkVersion());
        postData.put("country", deviceInfo.getUserCountry());
        postData.put("device", deviceInfo.getDeviceInfo());
        postData.put("type", postDataType);
        postData.put("id", id);

        return postData;
    }
}
