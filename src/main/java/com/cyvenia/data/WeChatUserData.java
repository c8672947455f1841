/*
 * Read-only holder of two strings, nickname and headimgurl; no code in this class assigns either
 * field.
 */
package com.cyvenia.data;

/**
 * 微信用户信息
 */
public class WeChatUserData {
    private String nickname;
    private String headimgurl;

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
