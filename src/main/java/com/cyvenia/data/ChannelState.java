/*
 * Holds one deserialized response: a status code and description, an untyped list field, and a
 * page object whose resultList carries per-zone records. Values come in only through the setters.
 * Setting a zone's parameter string also fills its voltage level, sensitivity and work mode
 * fields, so those three can come from either place, and whichever setter runs last wins. Each
 * toString calls the next one down, so printing a ChannelState prints the page and every record in
 * its result list.
 */
package com.cyvenia.data;

import android.util.Log;

import java.util.List;

/**
 * The annotation has CLASS retention, so it is kept in the class file but cannot be read through
 * runtime reflection. In this file only ChannelState and PageEntity carry it; ResultListEntity
 * does not.
 */
@JsonObject
public class ChannelState {
    private String code;
    /**
     * Typed as Object, so callers must check and cast whatever value was set. The paged records
     * live in page.resultList, not here.
     */
    private Object list;
    /**
     * Null until setPage is called; getPage then returns null, and callers reaching into
     * resultList must guard for it.
     */
    private PageEntity page;
    private String desc;

    @Override
    public String toString() {
        // Delegates to page.toString(), which in turn prints every ResultListEntity, so the string
        // grows with the number of records on the page; a null page prints as "null".
        return "ChannelState{" +
                "code='" + code + '\'' +
                ", list=" + list +
                ", page=" + page +
                ", desc='" + desc + '\'' +
                '}';
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Object getList() {
        return list;
    }

    public void setList(Object list) {
        this.list = list;
    }

    public PageEntity getPage() {
        return page;
    }

    public void setPage(PageEntity page) {
        this.page = page;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
    /**
     * Paging block. The six int counters are stored as given, with no check that they agree with
     * each other or with the size of resultList, and they stay 0 when never set.
     */
    @JsonObject
    public static class PageEntity {
        private int lastIndex;
        private int startIndex;
        private int numPerPage;
        private int currentPage;
        private int totalPages;
        private int totalRows;
        /**
         * Null until setResultList is called. The setter keeps the caller's list reference, so
         * later changes to that list show through getResultList.
         */
        private List<ResultListEntity> resultList;

        public int getLastIndex() {
            return lastIndex;
        }

        public void setLastIndex(int lastIndex) {
            this.lastIndex = lastIndex;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getNumPerPage() {
            return numPerPage;
        }

        public void setNumPerPage(int numPerPage) {
            this.numPerPage = numPerPage;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public void setCurrentPage(int currentPage) {
            this.currentPage = currentPage;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        public int getTotalRows() {
            return totalRows;
        }

        public void setTotalRows(int totalRows) {
            this.totalRows = totalRows;
        }

        public List<ResultListEntity> getResultList() {
            return resultList;
        }

        public void setResultList(List<ResultListEntity> resultList) {
            this.resultList = resultList;
        }

        @Override
        public String toString() {
            // A null resultList prints as "null"; otherwise the list's own toString prints each
            // record in order.
            return "PageEntity{" +
                    "lastIndex=" + lastIndex +
                    ", startIndex=" + startIndex +
                    ", numPerPage=" + numPerPage +
                    ", currentPage=" + currentPage +
                    ", totalPages=" + totalPages +
                    ", totalRows=" + totalRows +
                    ", resultList=" + resultList +
                    '}';
        }

        /**
         * One zone record. Several fields keep upper-case names while their accessors use camel
         * case, so the field name and the accessor name do not match for those.
         */
        public static class ResultListEntity {
            private String zoneNo;
            private String zoneName;
            private String zoneState;
            private long addDate;
            private int operator;
            private String zoneDesc;
            private String zoneContactor;
            private String zonePhone;
            private String zoneLoc;
            private String DEVICENO;
            private int ZONETYPE;
            private String ZONEVMP;
            private String ZONESTRAIN;
            private String ZONESTRAINVPT;
            private int ZONEONLINE;
            private String devicename;
            private int useType;
            private int zoneStyle;//防区属性
            private String voltlev;//电压等级
            private String workmod;//工作模式
            private String senslev;//灵敏度
            private String zoneParam;//防区参数

            public String getZoneParam() {
                return zoneParam;
            }

            /**
             * Stores the raw string first, then splits it on commas. Only an exact three-part
             * result updates the derived fields, and a later direct call to setVoltlev, setSenslev
             * or setWorkmod overwrites what was taken from here.
             */
            public void setZoneParam(String zoneParam) {
                this.zoneParam = zoneParam;
                // A null zoneParam makes split throw NullPointerException. It is caught below
                // after the field has already been set to null, and the three derived fields keep
                // their previous values.
                try {
                    String[] strs = zoneParam.split(",");
                    // Example: "2,5,1" gives three parts and updates all three fields, while "2,5"
                    // leaves them unchanged. split drops trailing empty parts, so "2,5," also
                    // counts as two parts and changes nothing.
                    if(strs.length==3){
                        // The second part goes to senslev and the third to workmod, which is not
                        // the order the fields are declared in.
                        setVoltlev(strs[0]);
                        setSenslev(strs[1]);
                        setWorkmod(strs[2]);
                    }
                }catch (Exception e){
                    // Logs with an empty tag and swallows the exception, so callers never see a
                    // parse failure.
                    Log.e("", e.toString());
                }
            }

            public int getZoneStyle() {
                return zoneStyle;
            }

            public void setZoneStyle(int zoneStyle) {
                this.zoneStyle = zoneStyle;
            }

            public int getUseType() {
                return useType;
            }

            public void setUseType(int useType) {
                this.useType = useType;
            }

            public String getZoneNo() {
                return zoneNo;
            }

            public void setZoneNo(String zoneNo) {
                this.zoneNo = zoneNo;
            }

            public String getZoneName() {
                return zoneName;
            }

            public void setZoneName(String zoneName) {
                this.zoneName = zoneName;
            }

            public String getZoneState() {
                return zoneState;
            }

            public void setZoneState(String zoneState) {
                this.zoneState = zoneState;
            }

            public long getAddDate() {
                return addDate;
            }

            public void setAddDate(long addDate) {
                this.addDate = addDate;
            }

            public int getOperator() {
                return operator;
            }

            public void setOperator(int operator) {
                this.operator = operator;
            }

            public String getZoneDesc() {
                return zoneDesc;
            }

            public void setZoneDesc(String zoneDesc) {
                this.zoneDesc = zoneDesc;
            }

            public String getZoneContactor() {
                return zoneContactor;
            }

            public void setZoneContactor(String zoneContactor) {
                this.zoneContactor = zoneContactor;
            }

            public String getZonePhone() {
                return zonePhone;
            }

            public void setZonePhone(String zonePhone) {
                this.zonePhone = zonePhone;
            }

            public String getZoneLoc() {
                return zoneLoc;
            }

            public void setZoneLoc(String zoneLoc) {
                this.zoneLoc = zoneLoc;
            }

            /**
             * Reads the same field as getDEVICENO/setDEVICENO below; a value set through either
             * pair is returned by both getters.
             */
            public String getDeviceNo() {
                return DEVICENO;
            }

            public void setDeviceNo(String DEVICENO) {
                this.DEVICENO = DEVICENO;
            }

            public int getZoneType() {
                return ZONETYPE;
            }

            public void setZoneType(int ZONETYPE) {
                this.ZONETYPE = ZONETYPE;
            }

            public String getZoneVmp() {
                return ZONEVMP;
            }

            public void setZoneVmp(String ZONEVMP) {
                this.ZONEVMP = ZONEVMP;
            }

            public String getZoneStrain() {
                return ZONESTRAIN;
            }

            public void setZoneStrain(String ZONESTRAIN) {
                this.ZONESTRAIN = ZONESTRAIN;
            }

            public String getZoneStrainVpt() {
                return ZONESTRAINVPT;
            }

            public void setZoneStrainVpt(String ZONESTRAINVPT) {
                this.ZONESTRAINVPT = ZONESTRAINVPT;
            }

            public int getZoneOnline() {
                return ZONEONLINE;
            }

            public void setZoneOnline(int ZONEONLINE) {
                this.ZONEONLINE = ZONEONLINE;
            }

            public String getDevicename() {
                return devicename;
            }

            public void setDevicename(String devicename) {
                this.devicename = devicename;
            }

            public String getDEVICENO() {
                return DEVICENO;
            }

            public void setDEVICENO(String DEVICENO) {
                this.DEVICENO = DEVICENO;
            }

            public String getVoltlev() {
                return voltlev;
            }

            /**
             * Together with workmod and senslev, this field is also overwritten by setZoneParam
             * when its string has exactly three parts.
             */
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

            @Override
            public String toString() {
                // Lists every field except zoneParam; its three parts show through voltlev,
                // workmod and senslev when they were split out.
                return "ResultListEntity{" +
                        "zoneNo='" + zoneNo + '\'' +
                        ", zoneName='" + zoneName + '\'' +
                        ", zoneState='" + zoneState + '\'' +
                        ", addDate=" + addDate +
                        ", operator=" + operator +
                        ", zoneDesc='" + zoneDesc + '\'' +
                        ", zoneContactor='" + zoneContactor + '\'' +
                        ", zonePhone='" + zonePhone + '\'' +
                        ", zoneLoc='" + zoneLoc + '\'' +
                        ", DEVICENO='" + DEVICENO + '\'' +
                        ", ZONETYPE=" + ZONETYPE +
                        ", ZONEVMP='" + ZONEVMP + '\'' +
                        ", ZONESTRAIN='" + ZONESTRAIN + '\'' +
                        ", ZONESTRAINVPT='" + ZONESTRAINVPT + '\'' +
                        ", ZONEONLINE=" + ZONEONLINE +
                        ", devicename='" + devicename + '\'' +
                        ", useType=" + useType +
                        ", zoneStyle=" + zoneStyle +
                        ", voltlev='" + voltlev + '\'' +
                        ", workmod='" + workmod + '\'' +
                        ", senslev='" + senslev + '\'' +
                        '}';
            }
        }
    }
}
