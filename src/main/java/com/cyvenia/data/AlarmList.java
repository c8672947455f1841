/*
 * Plain data holders for a paged alarm result: a code and description, a loosely typed list field,
 * and a PageEntity with paging counters and the alarm rows as ResultListEntity. Every accessor
 * stores or returns its field with no checks or conversion, so values read back exactly as set,
 * nulls included. Each row records a zone, a device, a warning type and dates, a handling state
 * and handler, contact details and an online flag. Only the row type implements Serializable.
 */
package com.cyvenia.data;

import java.io.Serializable;
import java.util.List;

@JsonObject
public class AlarmList {
    private String code;
    private String desc;
    /**
     * Typed as Object, so callers must check and cast whatever was stored; the alarm rows
     * themselves sit in page.resultList.
     */
    private Object list;
    private PageEntity page;

    @JsonObject
    public static class PageEntity {
        /**
         * Paging counters are kept exactly as set. Nothing here derives totalPages from totalRows
         * and numPerPage or checks that startIndex and lastIndex agree with currentPage.
         */
        private int currentPage;
        private int lastIndex;
        private int numPerPage;
        /**
         * Stays null until setResultList is called, so readers should check it before iterating.
         */
        private List<ResultListEntity> resultList;
        private int startIndex;
        private int totalPages;
        private int totalRows;

        public static class ResultListEntity implements Serializable {
            /**
             * The upper-case field names are mirrored exactly in their accessors, for example
             * WARNDATE with getWARNDATE and setWARNDATE, so renaming a field means renaming its
             * pair of accessors too.
             */
            private String HANDLEDATE;
            private String HANDLER;
            /**
             * ISTATE and online are primitive ints and read as 0 when never set, while every
             * String field reads as null.
             */
            private int ISTATE;
            private String WARNDATE;
            private String WARNINGID;
            private String WARNTYPE;
            private String ZONENO;
            private String devicename;
            private String memo;
            private int online;
            /**
             * zoneLoc and online have accessors placed apart from the other fields, but they
             * behave the same way: plain get and set.
             */
            private String zoneLoc;
            private String zonecontactor;
            private String zonename;
            private String zonephone;

            public String getZoneLoc() {
                return this.zoneLoc;
            }

            public int getOnline() {
                return online;
            }

            public void setOnline(int online) {
                this.online = online;
            }

            public void setZoneLoc(String zoneLoc) {
                this.zoneLoc = zoneLoc;
            }

            public String getWARNTYPE() {
                return this.WARNTYPE;
            }

            public void setWARNTYPE(String WARNTYPE) {
                this.WARNTYPE = WARNTYPE;
            }

            public void setWARNINGID(String WARNINGID) {
                this.WARNINGID = WARNINGID;
            }

            public void setZONENO(String ZONENO) {
                this.ZONENO = ZONENO;
            }

            public void setWARNDATE(String WARNDATE) {
                this.WARNDATE = WARNDATE;
            }

            public void setISTATE(int ISTATE) {
                this.ISTATE = ISTATE;
            }

            public void setHANDLER(String HANDLER) {
                this.HANDLER = HANDLER;
            }

            public void setHANDLEDATE(String HANDLEDATE) {
                this.HANDLEDATE = HANDLEDATE;
            }

            public void setMemo(String memo) {
                this.memo = memo;
            }

            public void setZonename(String zonename) {
                this.zonename = zonename;
            }

            public void setDevicename(String devicename) {
                this.devicename = devicename;
            }

            public void setZonecontactor(String zonecontactor) {
                this.zonecontactor = zonecontactor;
            }

            public void setZonephone(String zonephone) {
                this.zonephone = zonephone;
            }

            public String getWARNINGID() {
                return this.WARNINGID;
            }

            public String getZONENO() {
                return this.ZONENO;
            }

            public String getWARNDATE() {
                return this.WARNDATE;
            }

            public int getISTATE() {
                return this.ISTATE;
            }

            public String getHANDLER() {
                return this.HANDLER;
            }

            public String getHANDLEDATE() {
                return this.HANDLEDATE;
            }

            public String getMemo() {
                return this.memo;
            }

            public String getZonename() {
                return this.zonename;
            }

            public String getDevicename() {
                return this.devicename;
            }

            public String getZonecontactor() {
                return this.zonecontactor;
            }

            public String getZonephone() {
                return this.zonephone;
            }

            @Override
            public String toString() {
                // Writes all fourteen fields, with nulls shown as the text null. String values are
                // in single quotes, while ISTATE and online appear as bare numbers. The order
                // follows the accessors and not the field declarations.
                return "ResultListEntity{WARNINGID='" + this.WARNINGID + '\'' + ", ZONENO='" + this.ZONENO + '\'' + ", WARNDATE='" + this.WARNDATE + '\'' + ", ISTATE=" + this.ISTATE + ", HANDLER='" + this.HANDLER + '\'' + ", HANDLEDATE='" + this.HANDLEDATE + '\'' + ", memo='" + this.memo + '\'' + ", zonename='" + this.zonename + '\'' + ", devicename='" + this.devicename + '\'' + ", zonecontactor='" + this.zonecontactor + '\'' + ", zonephone='" + this.zonephone + '\'' + ", WARNTYPE='" + this.WARNTYPE + '\'' + ", zoneLoc='" + this.zoneLoc + '\'' + ", online=" + this.online + '}';
            }
        }

        public void setNumPerPage(int numPerPage) {
            this.numPerPage = numPerPage;
        }

        public void setTotalRows(int totalRows) {
            this.totalRows = totalRows;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        public void setCurrentPage(int currentPage) {
            this.currentPage = currentPage;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public void setLastIndex(int lastIndex) {
            this.lastIndex = lastIndex;
        }

        /**
         * Stores the caller's list reference as given, so later changes to that list show through
         * getResultList.
         */
        public void setResultList(List<ResultListEntity> resultList) {
            this.resultList = resultList;
        }

        public int getNumPerPage() {
            return this.numPerPage;
        }

        public int getTotalRows() {
            return this.totalRows;
        }

        public int getTotalPages() {
            return this.totalPages;
        }

        public int getCurrentPage() {
            return this.currentPage;
        }

        public int getStartIndex() {
            return this.startIndex;
        }

        public int getLastIndex() {
            return this.lastIndex;
        }

        public List<ResultListEntity> getResultList() {
            return this.resultList;
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPage(PageEntity page) {
        this.page = page;
    }

    public void setList(Object list) {
        this.list = list;
    }

    public String getCode() {
        return this.code;
    }

    public String getDesc() {
        return this.desc;
    }

    public PageEntity getPage() {
        return this.page;
    }

    /**
     * Returns the untyped list field unchanged; see getPage for the typed rows.
     */
    public Object getList() {
        return this.list;
    }
}
