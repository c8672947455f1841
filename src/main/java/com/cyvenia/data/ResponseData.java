/*
 * Holds one server reply as three values that the constructor sets once and the getters only read:
 * a status code, a description and the raw body text.
 */
package com.cyvenia.data;

/**
 * 服务器返回的结果: code and desc are the reply's top-level keys, content is the whole reply body.
 */
public class ResponseData {
    private int code;
    private String desc;
    private String content;

    public ResponseData(int code, String desc, String content) {
        this.code = code;
        this.desc = desc;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Prints all three fields, so logging this object writes the whole reply body.
        return "ResponseData{code=" + code + ", desc=" + desc + ", content=" + content + "}";
    }
}
