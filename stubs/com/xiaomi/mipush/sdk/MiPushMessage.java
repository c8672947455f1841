// Stand-in for the Xiaomi push SDK (MiPush), a push service that is not rebuilt here; no registry serves it.
// A pushed message, carried to PushMessageReceiver in the intent extra "mipush_message" (see PushMessageReceiver).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String content;
    private String topic;
    private String alias;

    public MiPushMessage() {
    }

    public MiPushMessage(String content, String topic, String alias) {
        this.content = content;
        this.topic = topic;
        this.alias = alias;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", topic=" + topic + ", alias=" + alias + "}";
    }
}
