/*
 * Covers the app's third-party hooks as run under test doubles. These are the Xiaomi push
 * registration ID and how it reaches the server, a push message shown as a notification, a WeChat
 * share request, and WXEntryActivity's handling of auth versus share commands. To count
 * WeChatCallbackEvent posts, the test object registers itself on Gato's bus for the one test that
 * needs it. It unregisters at that test's end.
 */
package com.cyvenia.security;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cyvenia.eventbus.WeChatCallbackEvent;
import com.cyvenia.security.wxapi.WXEntryActivity;
import com.cyvenia.utils.Utility;
import com.squareup.otto.Subscribe;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushAndWeChatTest extends AppTestBase {
    /**
     * Filled by onWeChatCallback only while this object is registered on the bus.
     */
    private final List<WeChatCallbackEvent> events = new ArrayList<>();

    @Subscribe
    public void onWeChatCallback(WeChatCallbackEvent event) {
        events.add(event);
    }

    @Test
    public void theRegIdFromStartIsStoredSentAtLoginAndUpdated() throws Exception {
        // Running the main looper's pending work lets the registration started with the app store
        // its reg ID.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final String regId = Utility.getSpData(app(), "XIAOMI_PUSH_REGID");
        assertFalse(regId.isEmpty());
        final String userId = login("13800138000", "123456");
        // Login sends the stored reg ID to the server as xmAppId.
        assertEquals(regId, server.users.get(userId).xmAppId);

        // Cleared so that only a fresh registration can put the ID back.
        server.users.get(userId).xmAppId = "";
        MiPushClient.registerPush(app(), "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return regId.equals(server.users.get(userId).xmAppId);
            }
        });
    }

    @Test
    public void aPushMessageIsShownAsANotificationThatOpensTheHome() {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app().getPackageName());
        // The message's content becomes the notification's text.
        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("MK1001 防区1 报警", null, null));
        app().sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("MK1001 防区1 报警", shadowOf(shown.get(0)).getContentText().toString());
        // The notification's pending intent opens GlaxyActivity.
        Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(GlaxyActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void shareRequestCarriesTheText() {
        Utility.shareToWeiXin(app(), "报警信息");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals("报警信息", ((WXTextObject) req.message.mediaObject).text);
        // The share goes to a chat session.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void anAuthResponsePostsItsEventAndFinishes() {
        Gato.getBus().register(this);
        Intent intent = new Intent(app(), WXEntryActivity.class);
        intent.putExtra(WXAPIFactory.EXTRA_COMMAND_TYPE, WXAPIFactory.COMMAND_SENDAUTH);
        // An auth response with error code -2 must still finish the activity and post exactly one
        // event.
        intent.putExtra(WXAPIFactory.EXTRA_ERRCODE, -2);
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(1, events.size());

        // The same intent switched to a share command leaves the activity open and posts nothing,
        // so the count stays 1.
        intent.putExtra(WXAPIFactory.EXTRA_COMMAND_TYPE, WXAPIFactory.COMMAND_SENDMESSAGE_TO_WX);
        ActivityController<WXEntryActivity> share = Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        assertFalse(share.get().isFinishing());
        assertEquals(1, events.size());
        controller.destroy();
        share.destroy();
        // Unregistering keeps this test object from receiving later tests' events.
        Gato.getBus().unregister(this);
    }
}
