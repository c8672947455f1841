/*
 * Receives Xiaomi push SDK callbacks. Message bodies become local notifications that open
 * GlaxyActivity. Command and registration results are recorded in instance fields. On a successful
 * "register" command, the registration id is posted to the server through OkhttpUtils. On a
 * successful register result, the id is instead stored under XIAOMI_PUSH_REGID through
 * Utility.setSpData. The string fields only hold the last value seen on this receiver instance;
 * apart from mRegId feeding the upload and the stored value, the shown code writes them but never
 * reads them.
 */
package com.cyvenia.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cyvenia.data.ResponseData;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.security.GlaxyActivity;
import com.cyvenia.security.R;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.squareup.okhttp.FormEncodingBuilder;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class XiaomiMessageReceiver extends PushMessageReceiver {
	private static final boolean DEBUG = true;
    private static final String TAG = XiaomiMessageReceiver.class.getSimpleName();
    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;
    
    /**
     * Notification id counter, starting at 1000. showMessage takes the current value and
     * increments it, so each notification from this instance gets a distinct id and does not
     * replace an earlier one.
     */
    int id = 1000;

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        super.onReceiveMessage(context, message);
        Log.i(TAG, "onReceivemessgae. " + message.toString());
        // showMessage declares Exception, so any failure while building or posting the
        // notification is logged here and not thrown back into the push SDK.
        try {
			showMessage(context, message.getContent());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.v(TAG, "onReceivePassThroughMessage is called. " + message.toString());
        Log.i(TAG, "CONTNET:"+message.getContent());
        // Topic takes precedence: when both topic and alias are set, only mTopic is updated. When
        // neither is set, both fields are left unchanged.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.v(TAG, "onNotificationMessageClicked is called. " + message.toString());
        Log.i(TAG, message.getContent());
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.v(TAG, "onNotificationMessageArrived is called. " + message.toString());
        Log.i(TAG, message.getContent());
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.v(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // cmdArg1 and cmdArg2 are null when the argument list is missing or too short. The
        // branches below assign them only when the result code is 0, which is treated as success.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.i(TAG, "mRegId:"+mRegId);
                // The registration id is sent as form field xmAppId. The callback only logs a
                // non-null response, so a failed upload is neither retried nor reported.
                FormEncodingBuilder param = new FormEncodingBuilder();
                param.add("xmAppId",
                        mRegId);
                OkhttpUtils.postRequest(context, "http://api.example:8088/user/updateXmAppId.do",
                		param,
                        new CyHttpInterface() {

                            @SuppressWarnings("static-access")
							@Override
                            public void postResult(ResponseData result) {
                                if (result != null) {
                                    if(DEBUG)
                                    	Log.d(TAG, result.toString());
                                }
                            }

                        });
            } else {
            	Log.i(TAG, "mRegId failed");
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
            }
        } else if ("accept-time".equals(command)) {
            // For accept-time, the first argument is stored as the start time and the second as
            // the end time; either may be null when fewer arguments arrived.
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
            message.getReason();
        }
    }
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.v(TAG, "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Same success test as onCommandResult, but here the id is persisted locally and not
        // uploaded.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.i(TAG, "reg id:"+mRegId);
                Utility.setSpData(context.getApplicationContext(), "XIAOMI_PUSH_REGID", mRegId);
            } else {
            	Log.i(TAG, "not get reg id");
            }
        } else {
            message.getReason();
        }
    }
    /**
     * Formats the current time with the 12-hour "hh" pattern and no AM/PM marker, so 14:05:09
     * comes out as 02:05:09.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getSimpleDate() {
        SimpleDateFormat df = new SimpleDateFormat("MM-dd hh:mm:ss");
        return df.format(new Date());
    }

	public void showMessage(Context context, String text)
			throws Exception {
		// A null or empty body only logs "null msg" and posts no notification; it does not consume
		// an id.
		if (TextUtils.isEmpty(text)) {
			Log.i(TAG, "null msg");
		} else {
			Intent intent = new Intent(context, GlaxyActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with the same target and FLAG_UPDATE_CURRENT makes every notification
			// share one PendingIntent, updated in place. Only the notification id differs between
			// posts.
			showNotification(context, context.getString(R.string.app_name), text, id++,
					PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}
	
	/**
	 * The notification object comes from Utility.getNotification. Posting it with an id already in
	 * use replaces that notification.
	 */
	private void showNotification(Context context, String title, String text, int id,
			PendingIntent pendingIntent) {
		Notification note = Utility.getNotification(context, pendingIntent, title, text);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.notify(id, note);
	}
}
