/*
 * Holds a response listing entries: a status code and description, an untyped page value, and a
 * list of entries. Each entry carries a collect id, device number and name, user id and add date
 * and time. It is a plain holder: values arrive only through the setters, and toString prints the
 * wrapper with each entry in list order.
 */
package com.cyvenia.data;

import java.util.List;

public class CollectionData {
    private String code;
    private String desc;
    /**
     * Typed as Object, so any page value must be checked and cast by the caller. Unlike
     * ChannelState, there is no page class here.
     */
    private Object page;
    /**
     * Null until setList is called. The reference passed in is kept as is, so toString prints
     * "list=null" and iteration needs a null check.
     */
    private List<ListEntity> list;

    public void setCode(String code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPage(Object page) {
        this.page = page;
    }

    public void setList(List<ListEntity> list) {
        this.list = list;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public Object getPage() {
        return page;
    }

    public List<ListEntity> getList() {
        return list;
    }

    @Override
    public String toString() {
        // Each ListEntity in list prints through its own toString, in list order.
        return "CollectionData{" +
                "code='" + code + '\'' +
                ", desc='" + desc + '\'' +
                ", page=" + page +
                ", list=" + list +
                '}';
    }

    public static class ListEntity {
        private String userId;
        /**
         * appId, appVersion and token are typed Object, so whatever the setter received is stored
         * and printed through its own toString.
         */
        private Object appId;
        private Object appVersion;
        private Object token;
        private String collectId;
        private String deviceNo;
        /**
         * addDate and addTime are independent fields; setting one never updates the other.
         */
        private long addDate;
        private String deviceName;
        private String addTime;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setAppId(Object appId) {
            this.appId = appId;
        }

        public void setAppVersion(Object appVersion) {
            this.appVersion = appVersion;
        }

        public void setToken(Object token) {
            this.token = token;
        }

        public void setCollectId(String collectId) {
            this.collectId = collectId;
        }

        public void setDeviceNo(String deviceNo) {
            this.deviceNo = deviceNo;
        }

        public void setAddDate(long addDate) {
            this.addDate = addDate;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setAddTime(String addTime) {
            this.addTime = addTime;
        }

        public String getUserId() {
            return userId;
        }

        public Object getAppId() {
            return appId;
        }

        public Object getAppVersion() {
            return appVersion;
        }

        public Object getToken() {
            return token;
        }

        public String getCollectId() {
            return collectId;
        }

        public String getDeviceNo() {
            return deviceNo;
        }

        public long getAddDate() {
            return addDate;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getAddTime() {
            return addTime;
        }

        @Override
        public String toString() {
            return "ListEntity{" +
                    "userId='" + userId + '\'' +
                    ", appId=" + appId +
                    ", appVersion=" + appVersion +
                    ", token=" + token +
                    ", collectId='" + collectId + '\'' +
                    ", deviceNo='" + deviceNo + '\'' +
                    ", addDate=" + addDate +
                    ", deviceName='" + deviceName + '\'' +
                    ", addTime='" + addTime + '\'' +
                    '}';
        }
    }
}
