// Stand-in for the Xiaomi push SDK (MiPush), a push service that is not rebuilt here; no registry serves it.
//
// registerPush makes a regId from appId and the package name ("mi-" + UUID.nameUUIDFromBytes(appId + "/" +
// packageName)) and sends the result as a broadcast with action com.xiaomi.mipush.RECEIVE_MESSAGE to the app's own
// package, carrying a MiPushCommandMessage("register", [regId], 0, null) in the extra "mipush_command"; the app's
// PushMessageReceiver then gets onCommandResult and onReceiveRegisterResult. An empty appId or appKey gives result
// code 1 ("invalid appId or appKey") and no arguments instead.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public final class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        String packageName = context.getPackageName();
        MiPushCommandMessage result;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result = new MiPushCommandMessage(COMMAND_REGISTER, null, 1L, "invalid appId or appKey");
        } else {
            byte[] seed = (appId + "/" + packageName).getBytes(StandardCharsets.UTF_8);
            String regId = "mi-" + UUID.nameUUIDFromBytes(seed);
            result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), 0L, null);
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(packageName);
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, result);
        context.sendBroadcast(intent);
    }
}
