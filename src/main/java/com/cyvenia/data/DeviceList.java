/*
 * Holds a response listing devices: a status code, a description, an untyped page value and a list
 * of device entries. Each entry carries identifiers and device login fields. It also holds
 * registration and add dates, both as long values and as separate strings, along with contact
 * fields typed as Object. Per-user counters and flags such as collect state, zone count, user type
 * and online complete the entry. It is a plain holder whose toString prints the wrapper and,
 * through each entry's own toString, every entry in list order.
 */
package com.cyvenia.data;

import java.util.List;

public class DeviceList {
    private String code;
    private String desc;
    /**
     * Typed as Object; DeviceList has no page class of its own, so callers must check and cast.
     */
    private Object page;
    /**
     * Null until setList is called; toString then prints "list=null".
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
        return "DeviceList{" +
                "code='" + code + '\'' +
                ", desc='" + desc + '\'' +
                ", page=" + page +
                ", list=" + list +
                '}';
    }

    /**
     * Entry fields fall into groups. Object-typed values (userId, appId, appVersion, token,
     * deviceLocal, version, contactPerson, cellphone, address, groupId) are stored and printed as
     * received. The rest are String device fields, long dates, and int counters and flags that
     * stay 0 when never set.
     */
    public static class ListEntity {
        private Object userId;
        private Object appId;
        private Object appVersion;
        private Object token;
        private String deviceNo;
        private String deviceName;
        private String deviceUserName;
        private String devicePwd;
        private Object deviceLocal;
        private Object version;
        /**
         * registerDate and registerTime are separate fields, as are addDate and addTime. Setting
         * one never updates its partner, so they can disagree.
         */
        private long registerDate;
        private Object contactPerson;
        private Object cellphone;
        private Object address;
        private long addDate;
        private Object groupId;
        private String registerTime;
        private String addTime;
        /**
         * collectState and collectId are set independently, and nothing here checks that they
         * agree.
         */
        private int collectState;
        private int zoneCount;
        private int userType;
        /**
         * checkPwdFlag and userType mirror the same-named int fields in DefenceList.ListEntity.
         * The two classes share no code, so each must be changed on its own.
         */
        private int checkPwdFlag;
        private String collectId;
        /**
         * online is an int, not a boolean, so any integer value is accepted as set.
         */
        private int online;

        public int getCheckPwdFlag() {
            return checkPwdFlag;
        }

        public void setCheckPwdFlag(int checkPwdFlag) {
            this.checkPwdFlag = checkPwdFlag;
        }

        public int getUserType() {
            return userType;
        }

        public void setUserType(int userType) {
            this.userType = userType;
        }

        public int getZoneCount() {
            return zoneCount;
        }

        public void setZoneCount(int zoneCount) {
            this.zoneCount = zoneCount;
        }

        public void setUserId(Object userId) {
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

        public void setDeviceNo(String deviceNo) {
            this.deviceNo = deviceNo;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setDeviceUserName(String deviceUserName) {
            this.deviceUserName = deviceUserName;
        }

        public void setDevicePwd(String devicePwd) {
            this.devicePwd = devicePwd;
        }

        public void setDeviceLocal(Object deviceLocal) {
            this.deviceLocal = deviceLocal;
        }

        public void setVersion(Object version) {
            this.version = version;
        }

        public void setRegisterDate(long registerDate) {
            this.registerDate = registerDate;
        }

        public void setContactPerson(Object contactPerson) {
            this.contactPerson = contactPerson;
        }

        public void setCellphone(Object cellphone) {
            this.cellphone = cellphone;
        }

        public void setAddress(Object address) {
            this.address = address;
        }

        public void setAddDate(long addDate) {
            this.addDate = addDate;
        }

        public void setGroupId(Object groupId) {
            this.groupId = groupId;
        }

        public void setRegisterTime(String registerTime) {
            this.registerTime = registerTime;
        }

        public void setAddTime(String addTime) {
            this.addTime = addTime;
        }

        public Object getUserId() {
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

        public String getDeviceNo() {
            return deviceNo;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceUserName() {
            return deviceUserName;
        }

        public String getDevicePwd() {
            return devicePwd;
        }

        public Object getDeviceLocal() {
            return deviceLocal;
        }

        public Object getVersion() {
            return version;
        }

        public long getRegisterDate() {
            return registerDate;
        }

        public Object getContactPerson() {
            return contactPerson;
        }

        public Object getCellphone() {
            return cellphone;
        }

        public Object getAddress() {
            return address;
        }

        public long getAddDate() {
            return addDate;
        }

        public Object getGroupId() {
            return groupId;
        }

        public String getRegisterTime() {
            return registerTime;
        }

        public String getAddTime() {
            return addTime;
        }

        public int getCollectState() {
            return collectState;
        }

        /**
         * The setters for collectState, collectId and online sit below the getters but behave like
         * the others: they store the value with no check.
         */
        public void setCollectState(int collectState) {
            this.collectState = collectState;
        }

        public String getCollectId() {
            return collectId;
        }

        public void setCollectId(String collectId) {
            this.collectId =
                    collectId;
        }

        public int getOnline() {
            return online;
        }

        public void setOnline(int online) {
            this.online = online;
        }

        @Override
        public String toString() {
            // Prints every field in declaration order. Object-typed fields print through their own
            // toString, and nulls print as "null".
            return "ListEntity{" +
                    "userId=" + userId +
                    ", appId=" + appId +
                    ", appVersion=" + appVersion +
                    ", token=" + token +
                    ", deviceNo='" + deviceNo + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", deviceUserName='" + deviceUserName + '\'' +
                    ", devicePwd='" + devicePwd + '\'' +
                    ", deviceLocal=" + deviceLocal +
                    ", version=" + version +
                    ", registerDate=" + registerDate +
                    ", contactPerson=" + contactPerson +
                    ", cellphone=" + cellphone +
                    ", address=" + address +
                    ", addDate=" + addDate +
                    ", groupId=" + groupId +
                    ", registerTime='" + registerTime + '\'' +
                    ", addTime='" + addTime + '\'' +
                    ", collectState=" + collectState +
                    ", collectId='" + collectId + '\'' +
                    ", online=" + online +
                    '}';
        }
    }
}
