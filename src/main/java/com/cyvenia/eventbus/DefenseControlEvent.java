/*
 * Holds a zone number, a new and an old int state, and a group position, all fixed at
 * construction.
 */
package com.cyvenia.eventbus;

public class DefenseControlEvent
{
    private String zoneNo;
    private int state;
    private int groupPosition;
    private int oldstate;

    /**
     * The old state is the third argument and the group position the fourth; since both are int,
     * swapping them still compiles.
     */
    public DefenseControlEvent (String zoneNo, int state, int oldstate, int groupPosition)
    {
        this.state = state;
        this.zoneNo = zoneNo;
        this.oldstate = oldstate;
        this.groupPosition = groupPosition;
    }

    public String getDefenseZoneNo ()
    {
        return zoneNo;
    }

    public int getState ()
    {
        return state;
    }

    public int getOldstate ()
    {
        return oldstate;
    }

    public int getGroupPosition() {
        return groupPosition;
    }
}
