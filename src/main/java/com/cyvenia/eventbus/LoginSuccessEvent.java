/*
 * Wraps one user data object, set at construction and returned unchanged by its getter.
 */
package com.cyvenia.eventbus;

import com.cyvenia.data.WeChatUserData;

public class LoginSuccessEvent
{
    private WeChatUserData mUserData;

    public LoginSuccessEvent (WeChatUserData userData)
    {
        mUserData = userData;
    }

    public WeChatUserData getUserData() {
        return mUserData;
    }
}
