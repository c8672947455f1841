/*
 * Wraps one alarm result entry, set once in the constructor and returned unchanged by its getter.
 */
package com.cyvenia.eventbus;

import com.cyvenia.data.AlarmList;

public class AlarmDealSuccessEvent
{

    private AlarmList.PageEntity.ResultListEntity entity;

    public AlarmDealSuccessEvent(AlarmList.PageEntity.ResultListEntity entity) {
        this.entity = entity;
    }

    public AlarmList.PageEntity.ResultListEntity getEntity() {
        return entity;
    }
}
