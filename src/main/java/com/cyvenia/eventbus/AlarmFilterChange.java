/*
 * Holds one int state, fixed at construction and read back unchanged.
 */
package com.cyvenia.eventbus;

public class AlarmFilterChange
{

    private int state;

    public AlarmFilterChange (int state)
    {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
