/*
 * Carries one nickname string, fixed at construction and returned unchanged.
 */
package com.cyvenia.eventbus;

public class NickNameSuccessEvent
{
    private String nickname;

    public NickNameSuccessEvent (String nickname)
    {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}
