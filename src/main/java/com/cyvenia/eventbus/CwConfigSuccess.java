/*
 * Holds either a defence list entry or four zone strings, depending on which constructor is used.
 * The fields that constructor does not set stay null, so a receiver must check which form it got.
 */
package com.cyvenia.eventbus;

import com.cyvenia.data.DefenceList;

public class CwConfigSuccess
{
    String zoneNo;
    private String work;
    private String lmd;
    private String dy;

    private DefenceList.ListEntity mData;

    public CwConfigSuccess(DefenceList.ListEntity data)
    {
        mData = data;
    }

    /**
     * The arguments come as zoneNo, work, dy, lmd, which differs from the order of the fields and
     * getters.
     */
    public CwConfigSuccess(String zoneNo, String work, String dy, String lmd)
    {
        this.zoneNo = zoneNo;
        this.work = work;
        this.dy = dy;
        this.lmd = lmd;
    }

    public DefenceList.ListEntity getData()
    {
        return mData;
    }


    public String getZoneNo()
    {
        return zoneNo;
    }

    public String getWork()
    {
        return work;
    }

    public String getLmd()
    {
        return lmd;
    }

    public String getDy()
    {
        return dy;
    }
}
