/*
 * Holds a response listing zones: a status code, a description, an untyped page value and a list
 * of zone entries. Each entry carries zone number, state and online flag, its device number and
 * name, user type, checkPwdFlag, and voltage level, work mode and sensitivity as separate strings.
 * Unlike ChannelState's zone record, these three are plain fields with no parsing from a combined
 * parameter string. Only the entries are Serializable, so single entries can go through Java
 * serialization while the wrapper cannot.
 */
package com.cyvenia.data;

import java.io.Serializable;
import java.util.List;

/**
 * There is no toString here, so printing a DefenceList shows only the default class name and hash.
 */
public class DefenceList {

    private String code;
    private String desc;
    private Object page;
    /**
     * Null until setList is called; getList returns the stored reference without copying.
     */
    private List<ListEntity> list;

    public Object getPage() {
        return page;
    }

    public void setPage(Object page) {
        this.page = page;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;

    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<ListEntity> getList() {
        return list;
    }

    public void setList(List<ListEntity> list) {
        this.list = list;
    }

    /**
     * Implements Serializable without declaring serialVersionUID, so the runtime derives the id
     * from the class shape. Adding, removing or retyping a field changes that id, and entries
     * serialized earlier will no longer deserialize.
     */
    public static class ListEntity implements Serializable {
        private int checkPwdFlag;
        /**
         * The Object-typed fields (userId, xmAppId, appId, appVersion, token, zoneName, zoneDesc,
         * zoneContactor, zoneLoc, zonePhone) are serialized with whatever runtime value they hold.
         * A value that is not Serializable makes writeObject throw NotSerializableException.
         */
        private Object userId;
        private Object xmAppId;
        private Object appId;
        private Object appVersion;
        private Object token;
        private String zoneNo;
        private String deviceNo;
        private String deviceName;
        private int userType;
        private int zoneOnline;
        private String zoneState;
        /**
         * zoneName is typed Object while zoneNo and zoneState are String, so reading it as text
         * needs a check or String.valueOf.
         */
        private Object zoneName;
        private Object zoneDesc;
        /**
         * addDate and addTime are set separately, and nothing keeps them in step.
         */
        private long addDate;
        private Object zoneContactor;
        private Object zoneLoc;
        private Object zonePhone;
        private String addTime;
        private String zoneVmp;
        private String zoneStrainVpt;
        private int zoneType;
        /**
         * zoneStyle and zoneType are separate int fields; neither setter touches the other.
         */
        private int zoneStyle;
        private String zoneStrain;
        private int operator;
        /**
         * Each of these three is set on its own, and no setter here derives one from another.
         */
        private String voltlev;
        private String workmod;
        private String senslev;

        public int getZoneStyle() {
            return zoneStyle;
        }

        public void setZoneStyle(int zoneStyle) {
            this.zoneStyle = zoneStyle;
        }

        public int getUserType() {
            return userType;
        }

        public void setUserType(int userType) {
            this.userType = userType;
        }

        public String getVoltlev() {
            return voltlev;
        }

        public void setVoltlev(String voltlev) {
            this.voltlev = voltlev;
        }

        public String getWorkmod() {
            return workmod;
        }

        public void setWorkmod(String workmod) {
            this.workmod = workmod;
        }

        public String getSenslev() {
            return senslev;
        }

        public void setSenslev(String senslev) {
            this.senslev = senslev;
        }

        /**
         * checkPwdFlag stays 0 when never set, since it is a primitive int; the same holds for
         * every int and long field here.
         */
        public int getCheckPwdFlag() {
            return checkPwdFlag;
        }

        public void setCheckPwdFlag(int checkPwdFlag) {
            this.checkPwdFlag = checkPwdFlag;
        }

        public String getZoneNo() {
            return zoneNo;
        }

        public void setZoneNo(String zoneNo) {
            this.zoneNo = zoneNo;
        }

        public String getDeviceNo() {
            return deviceNo;
        }

        public void setDeviceNo(String deviceNo) {
            this.deviceNo = deviceNo;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public int getZoneOnline() {
            return zoneOnline;
        }

        public void setZoneOnline(int zoneOnline) {
            this.zoneOnline = zoneOnline;
        }

        public String getZoneState() {
            return zoneState;
        }

        public void setZoneState(String zoneState) {
            this.zoneState = zoneState;
        }

        public Object getZoneName() {
            return zoneName;
        }

        public void setZoneName(Object zoneName) {
            this.zoneName = zoneName;
        }

        public Object getZoneDesc() {
            return zoneDesc;
        }

        public void setZoneDesc(Object zoneDesc) {
            this.zoneDesc = zoneDesc;
        }

        public long getAddDate() {
            return addDate;
        }

        public void setAddDate(long addDate) {
            this.addDate = addDate;
        }

        public Object getZoneContactor() {
            return zoneContactor;
        }

        public void setZoneContactor(Object zoneContactor) {
            this.zoneContactor = zoneContactor;
        }

        public Object getZoneLoc() {
            return zoneLoc;
        }

        public void setZoneLoc(Object zoneLoc) {
            this.zoneLoc = zoneLoc;
        }

        public Object getZonePhone() {
            return zonePhone;
        }

        public void setZonePhone(Object zonePhone) {
            this.zonePhone = zonePhone;
        }

        public String getAddTime() {
            return addTime;
        }

        public void setAddTime(String addTime) {
            this.addTime = addTime;
        }

        public String getZoneVmp() {
            return zoneVmp;
        }

        public void setZoneVmp(String zoneVmp) {
            this.zoneVmp = zoneVmp;
        }

        public String getZoneStrainVpt() {
            return zoneStrainVpt;
        }

        public void setZoneStrainVpt(String zoneStrainVpt) {
            this.zoneStrainVpt = zoneStrainVpt;
        }

        public int getZoneType() {
            return zoneType;
        }

        public void setZoneType(int zoneType) {
            this.zoneType = zoneType;
        }

        public String getZoneStrain() {
            return zoneStrain;
        }

        public void setZoneStrain(String zoneStrain) {
            this.zoneStrain = zoneStrain;
        }

        public int getOperator() {
            return operator;
        }

        public void setOperator(int operator) {
            this.operator = operator;
        }

        public Object getToken() {
            return token;
        }

        public void setToken(Object token) {
            this.token = token;
        }

        public Object getUserId() {
            return userId;
        }

        public void setUserId(Object userId) {
            this.userId = userId;
        }

        public Object getXmAppId() {
            return xmAppId;
        }

        public void setXmAppId(Object xmAppId) {
            this.xmAppId = xmAppId;
        }

        public Object getAppId() {
            return appId;
        }

        public void setAppId(Object appId) {
            this.appId = appId;
        }

        public Object getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(Object appVersion) {
            this.appVersion = appVersion;
        }
    }
}
