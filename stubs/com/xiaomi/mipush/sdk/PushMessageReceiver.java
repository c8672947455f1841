// Stand-in for the Xiaomi push SDK (MiPush), a push service that is not rebuilt here; no registry serves it.
//
// onReceive hands a broadcast on to the overridable methods, at once and on the thread that delivers it:
//   extra "mipush_command" (MiPushCommandMessage): onCommandResult, then, for the command "register",
//       onReceiveRegisterResult. MiPushClient.registerPush sends such a broadcast.
//   extra "mipush_message" (MiPushMessage):
//       action com.xiaomi.mipush.MESSAGE_ARRIVED -> onNotificationMessageArrived;
//       otherwise, with boolean extra "mipush_clicked" true -> onNotificationMessageClicked;
//       otherwise (a pass-through message) -> onReceiveMessage, then onReceivePassThroughMessage.
// Send it to the app's package (setPackage), e.g. with action com.xiaomi.mipush.RECEIVE_MESSAGE.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";
    public static final String EXTRA_MESSAGE = "mipush_message";
    public static final String EXTRA_COMMAND = "mipush_command";
    public static final String EXTRA_CLICKED = "mipush_clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra(EXTRA_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            MiPushCommandMessage result = (MiPushCommandMessage) command;
            onCommandResult(context, result);
            if (MiPushClient.COMMAND_REGISTER.equals(result.getCommand())) {
                onReceiveRegisterResult(context, result);
            }
        }
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof MiPushMessage) {
            MiPushMessage msg = (MiPushMessage) message;
            if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
                onNotificationMessageArrived(context, msg);
            } else if (intent.getBooleanExtra(EXTRA_CLICKED, false)) {
                onNotificationMessageClicked(context, msg);
            } else {
                onReceiveMessage(context, msg);
                onReceivePassThroughMessage(context, msg);
            }
        }
    }

    /** @deprecated does nothing; use onReceivePassThroughMessage. */
    @Deprecated
    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
