/*
 * Holds a user summary of head image, nickname, and device and zone counts, filled from a JSON
 * object by fromJson.
 */
package com.cyvenia.data;

import org.json.JSONObject;

public class HomeData {
    private String headImg;
    private String deviceCount;
    /**
     * Filled from the JSON key "zoneCount", not "defenceCount".
     */
    private String defenceCount;
    private int allDeviceCount;
    private String nickName;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getAllDeviceCount() {
        return allDeviceCount;
    }

    public void setAllDeviceCount(int allDeviceCount) {
        this.allDeviceCount = allDeviceCount;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(String deviceCount) {
        this.deviceCount = deviceCount;
    }

    public String getDefenceCount() {
        return defenceCount;
    }

    public void setDefenceCount(String defenceCount) {
        this.defenceCount = defenceCount;
    }

    /**
     * Does nothing for a null object, keeping earlier values. Otherwise every setter runs, and the
     * opt methods return defaults instead of throwing for missing keys, so absent keys overwrite
     * earlier values.
     */
    public void fromJson(JSONObject msgObj) {
        if (null != msgObj) {
            setDefenceCount(msgObj.optString("zoneCount"));
            setHeadImg(msgObj.optString("headImg"));
            setDeviceCount(msgObj.optString("deviceCount"));
            // allDeviceCount is read as an int while deviceCount and the zone count stay strings;
            // a missing key gives 0.
            setAllDeviceCount(msgObj.optInt("allDeviceCount"));
            setNickName(msgObj.optString("nickName"));
        }
    }

    @Override
    public String toString() {
        return "HomeData{" +
                "headImg='" + headImg + '\'' +
                ", deviceCount='" + deviceCount + '\'' +
                ", defenceCount='" + defenceCount + '\'' +
                ", allDeviceCount='" + allDeviceCount + '\'' +
                ", nickName='" + nickName + '\'' +
                '}';
    }
}
