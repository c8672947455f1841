/*
 * Holds one banner: an image address, a link target, a title and two integer ids. fromJson fills
 * only the image and link from a JSONObject, and the title and both ids keep whatever their
 * setters stored.
 */
package com.cyvenia.data;

import org.json.JSONObject;

public class BannerInfo {
    private String bannerUrl;
    private String imageUrl;
    private String title;
    private int bannerDbId;
    private int bannerLocalId;

    public int getBannerLocalId() {
        return bannerLocalId;
    }

    public void setBannerLocalId(int bannerLocalId) {
        this.bannerLocalId = bannerLocalId;
    }


    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }



    public int getBannerDbId() {
        return bannerDbId;
    }

    public void setBannerDbId(int bannerDbId) {
        this.bannerDbId = bannerDbId;
    }

    /**
     * A null object leaves every field untouched. For a missing key optString yields an empty
     * string rather than null, so after any non-null parse both fields are non-null.
     */
    public void fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            setImageUrl(jsonObject.optString("img"));
            setBannerUrl(jsonObject.optString("url"));
        }
    }

    @Override
    public String toString() {
        // bannerLocalId is left out of this text even though the class stores it.
        return "BannerInfo{" +
                "bannerUrl='" + bannerUrl + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", title='" + title + '\'' +
                ", bannerDbId=" + bannerDbId +
                '}';
    }
}
