/*
 * Read-only holder of a token and user id; no code in this class assigns either field, and
 * toString prints both.
 */
package com.cyvenia.data;

public class UserInfo {
    private String token;
    private String userId;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "UserInfo{token=" + token + ", userId=" + userId + "}";
    }
}
