/*
 * Holds one ad parsed from a JSON reply: an id, a click URL, a landscape and a portrait image,
 * each with URL, width and height, and for VIDEO ads a video URL. The type is fixed at
 * construction and decides whether setData reads the video URL. The getters return the parsed
 * values, or "" and 0 before any parse has succeeded.
 */
package com.evvozo.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the server's sdk/ad reply describes it. A VIDEO ad also has a video URL.
 */
public class AdData {

    public enum AdType { BANNER, FULLSCREEN, VIDEO }

    private AdType type;
    private String id = "";
    private String clickUrl = "";
    private String landscapeUrl = "";
    private int landscapeWidth = 0;
    private int landscapeHeight = 0;
    private String portraitUrl = "";
    private int portraitWidth = 0;
    private int portraitHeight = 0;
    private String videoUrl = "";

    public AdData(AdType type) {
        this.type = type;
    }

    /**
     * Parses the ad reply. A reply that is not JSON, or lacks a field, throws.
     */
    public void setData(String data) throws JSONException {
        // Both nested objects are fetched first, so a reply without one of them changes nothing.
        // After that the fields are assigned one at a time, so a reply missing, say,
        // portrait.height throws after id, clickUrl and the landscape values have already been
        // overwritten.
        JSONObject json = new JSONObject(data);
        JSONObject landscape = json.getJSONObject("landscape");
        JSONObject portrait = json.getJSONObject("portrait");

        id = json.getString("id");
        clickUrl = json.getString("clickUrl");
        landscapeUrl = landscape.getString("url");
        landscapeWidth = landscape.getInt("width");
        landscapeHeight = landscape.getInt("height");
        portraitUrl = portrait.getString("url");
        portraitWidth = portrait.getInt("width");
        portraitHeight = portrait.getInt("height");
        if (type == AdType.VIDEO) {
            videoUrl = json.getString("videoUrl");
        }
    }

    public String getId() {
        return id;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getLandscapeUrl() {
        return landscapeUrl;
    }

    public int getLandscapeWidth() {
        return landscapeWidth;
    }

    public int getLandscapeHeight() {
        return landscapeHeight;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public int getPortraitWidth() {
        return portraitWidth;
    }

    public int getPortraitHeight() {
        return portraitHeight;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
