/*
 * Wraps one user data object, set at construction and returned unchanged by its getter.
 */
package com.cyvenia.eventbus;

import com.cyvenia.data.WeChatUserData;

public class GetInfoEvent
{
    private WeChatUserData userData;

    public GetInfoEvent (WeChatUserData userData)
    {
        this.userData = userData;
    }

    public WeChatUserData getUserData() {
        return userData;
    }
}
