/*
 * Static helpers for an Android app: a lazily opened private preferences store that holds login
 * tokens, a cached install source and a server time offset, plus device queries, formatting,
 * stream and file helpers, intents for dialing, browsing and SMS, a notification builder, a WeChat
 * text share and a phone-number check. Every preference reader and writer calls checkSp first,
 * which opens the store once and keeps one shared editor, so the first Context passed decides the
 * store for the process. Writes use commit, so they finish on the calling thread before returning.
 * getSource combines manifest meta-data with that store: the first value it sees is persisted and
 * wins afterwards.
 */
package com.cyvenia.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cyvenia.data.UserInfo;
import com.cyvenia.security.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public final class Utility {
    private static final String TAG = "Utility";
    public static final boolean DEBUG = true;
    /**
     * 默认（源码）
     */
    private static final int DEFAULT_APP_SOURCE = 1000;
    /**
     * Opened once by checkSp and shared by every static accessor; null until the first preferences
     * call.
     */
    private static SharedPreferences mSp;
    /**
     * Reused editor for every write; each writer commits right after its put, so no change is left
     * pending between calls.
     */
    private static SharedPreferences.Editor mEditor;

    /**
     * Names the manifest meta-data entry read by getSourceValue; getSource caches the value under
     * the same literal "SOURCE" as its preference key.
     */
    private static final String SOURCE_KEY = "SOURCE";
    /**
     * Same name that checkSp opens as a literal.
     */
    public static final String SHARED_FILE_NAME = "UserInfo";

    /**
     * Private so the class is used only through its static members.
     */
    private Utility() {
    }

    /**
     * Reads the integer meta-data under SOURCE from this app's manifest entry. It falls back to
     * DEFAULT_APP_SOURCE only when the package lookup fails or there is no meta-data bundle; if
     * the bundle exists but lacks SOURCE or holds it as a non-integer, Bundle.getInt yields 0.
     */
    private static int getSourceValue(Context context) {
        int source = DEFAULT_APP_SOURCE;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = null;
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                source = metaData.getInt(SOURCE_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        return source;
    }

    /**
     * True only when a context is given and the active network is reported available; any
     * exception while querying is logged and yields false. Being available does not prove that
     * traffic actually gets through.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean flag = false;
        if (context == null) {
            return flag;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isAvailable()) {
                    flag = true;
                } else {
                    flag = false;
                }
            }
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
        return flag;
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns false on null arguments or a missing service, otherwise whatever showSoftInput
     * reports for this view.
     */
    public static boolean showInputMethod(Context context, View view) {
        boolean flag = false;
        if (context == null || view == null) {
            return false;
        }

        InputMethodManager inp = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inp != null) {
            flag = inp.showSoftInput(view, 0);
        }
        return flag;
    }

    /**
     * Hides through the view's window token, so the view must be attached to a window for this to
     * take effect.
     */
    public static boolean hideInputMethod(Context context, View view) {
        boolean flag = false;
        if (context == null || view == null) {
            return false;
        }

        InputMethodManager inp = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inp != null) {
            flag = inp.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return flag;
    }

    /**
     * Manifest value first, then the cache: a non-empty stored SOURCE replaces the manifest value,
     * otherwise the manifest value is written once. After the first call, changing the manifest
     * meta-data does not change the result until the stored entry is cleared. Example: meta-data
     * 1000 and an empty store stores "1000" and returns it.
     */
    public static String getSource(Context context) {
        String source = "" + getSourceValue(context);
        if (TextUtils.isEmpty(source)) {
            source = "1000";
        }
        // 找缓存中的
        checkSp(context);
        String sourceFromStorage = mSp.getString("SOURCE", "");

        if (TextUtils.isEmpty(sourceFromStorage)) {
            mEditor.putString("SOURCE", source);
            mEditor.commit();
        } else {
            source = sourceFromStorage;
        }

        Log.v(TAG, "GET source:" + source);

        return source;
    }

    /**
     * -1 signals that the package lookup failed.
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = -1;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Lazy initialization; once mSp exists, later contexts are ignored.
     */
    private static void checkSp(Context context) {
        if (mSp == null) {
            mSp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            mEditor = mSp.edit();
        }
    }

    /**
     * commit blocks until the value is written, so a following read sees it.
     */
    public static void setSpData(Context context, String key, String value) {
        checkSp(context);
        mEditor.putString(key, value);
        mEditor.commit();
    }

    public static void setSpData(Context context, String key, int value) {
        checkSp(context);
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    /**
     * Stores a caller-computed offset; getServerTimeDelta returns 0 until one is stored.
     */
    public static void setServerTimeDelta(Context ctx, long time) {
        checkSp(ctx);
        mEditor.putLong("SERVER_TIME_DELTA", time).commit();
    }

    public static long getServerTimeDelta(Context ctx) {
        checkSp(ctx);
        return mSp.getLong("SERVER_TIME_DELTA", 0);
    }

    /**
     * Missing keys read as "".
     */
    public static String getSpData(Context context, String key) {
        checkSp(context);
        return mSp.getString(key, "");
    }

    /**
     * A missing key reads as 0; a key stored as a string makes getInt throw ClassCastException.
     */
    public static int getSpInt(Context context, String key) {
        checkSp(context);
        return mSp.getInt(key, 0);
    }

    public static int getSpInt(Context context, String key, int defaultValue) {
        checkSp(context);
        return mSp.getInt(key, defaultValue);
    }

    public static String getSpData(Context context, String key, String defValue) {
        checkSp(context);
        return mSp.getString(key, defValue);
    }

    /**
     * 时间格式
     *
     * @param timeFormat 时间转换格式，如yyyy-MM-dd HH:mm
     */
    public static String getCurrentTime(String timeFormat) {
        // Formats the current time in the default locale and time zone; a malformed pattern throws
        // IllegalArgumentException.
        return new SimpleDateFormat(timeFormat).format(new Date(System.currentTimeMillis()));
    }

    /**
     * Counts each char in U+4E00–U+9FA5 as two and every other char as one, so "ab" plus one such
     * ideograph gives 1 + 1 + 2 = 4. It walks UTF-16 chars, so a character outside the BMP counts
     * as two ones. Null input throws.
     */
    public static int getActualStringLength(String s) {
        int valueLength = 0;
        String chinese = "[\u4e00-\u9fa5]";
        for (int i = 0; i < s.length(); i++) {
            if (s.substring(i, i + 1).matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        return valueLength;
    }

    /**
     * 简单判断用户是否登录
     *
     * @return true 如果登录
     */
    public static boolean isLogined(Context context) {
        // Both keys must be non-empty; a missing key reads as "" and yields false. The application
        // context matters only if this is the first preferences call.
        String appid = getSpData(context.getApplicationContext(), "appId");
        String token = getSpData(context.getApplicationContext(), "accessToken");
        return !TextUtils.isEmpty(appid) && !TextUtils.isEmpty(token);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest integer: 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String fillUrl(String url) {
        if (url == null) {
            url = "";
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://acloud.example:8088" + url;
        }
        return url;
    }

    /**
     * 递归删除文件或文件夹(可删除空文件夹)
     */
    public static void recursionDeleteFile(File file) {
        // Children are deleted first because File.delete cannot remove a non-empty directory.
        // listFiles returns null on an I/O error, and then only the directory itself is attempted.
        // A path that is neither a file nor a directory is left alone, and delete results are not
        // checked.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File fileArr[] = file.listFiles();
            if (fileArr == null || fileArr.length == 0) {
                file.delete();
                return;
            }
            for (File subFile : fileArr) {
                recursionDeleteFile(subFile);
            }
            file.delete();
        }
    }

    public static void makeCall(Context mContext, String number) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call;
            // NEW_TASK lets a non-Activity context start it.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Utility", e.toString());
            Toast.makeText(mContext, "抱歉，未找到打电话的应用", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("Utility", e.toString());
        }
    }

    public static void openWebKit(Context mContext, String url) {
        try {
            // There is no NEW_TASK flag here, so with a non-Activity context startActivity throws
            // a runtime exception, which the second catch turns into the generic error toast.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(it);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "抱歉，未找到浏览器", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(mContext, "抱歉，调用浏览器异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 转换时间格式
     */
    public static String dateExchange(String formerFormat, String currentFormat, String time) {
        // Returns null when either format is empty or the text does not parse. Example: converting
        // from "HH:mm:ss" to "HH:mm" turns "08:30:15" into "08:30".
        String result = null;
        if (!TextUtils.isEmpty(currentFormat) && !TextUtils.isEmpty(formerFormat)) {
            SimpleDateFormat sdfBefore = new SimpleDateFormat(formerFormat);
            SimpleDateFormat sdf = new SimpleDateFormat(currentFormat);
            try {
                result = sdf.format(sdfBefore.parse(time));
                if (result != null) {
                    Log.v(TAG, result);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 把输入流转换成String
     */
    public static String getStringFromInput(InputStream inputStream) {
        // Decodes with the platform default charset; returns null only for a null stream, and an
        // empty stream gives "".
        String resultStr = null;
        byte[] buf = getByteFromInputStream(inputStream);
        if (buf != null) {
            resultStr = new String(buf);
        }
        return resultStr;
    }

    /**
     * 把输入流转换成byte数组
     *
     * @return 正常读取到了数据返回字节数组，否则返回null
     */
    public static byte[] getByteFromInputStream(InputStream inputStream) {
        // Reads in 1024-byte chunks until read returns -1. An IOException ends the loop but keeps
        // the bytes read so far. The stream itself is not closed here.
        byte[] bs = null;
        if (inputStream != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            do {
                int len = 0;
                try {
                    len = inputStream.read(buffer, 0, buffer.length);
                } catch (IOException e) {
                    e.printStackTrace();
                    // stop reading instead of retrying a failing stream forever
                    len = -1;
                }
                if (len == -1) {
                    break;
                }
                bos.write(buffer, 0, len);
            } while (true);

            bs = bos.toByteArray();
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bs;
    }

    /**
     * 设置用户的信息数据
     */
    public static void setUserToken(Context mContext, UserInfo info) {
        // A null info or an empty token sets both entries to "" rather than removing them, so
        // later getSpData reads return empty strings.
        if (info == null || TextUtils.isEmpty(info.getToken())) {
            setSpData(mContext, "token", "");
            setSpData(mContext, "userId", "");
        } else {
            // With DEBUG true, the user info's toString output goes to the log.
            if (DEBUG) {
                Log.i(TAG, "setUserToken:" + info.toString());
            }
            setSpData(mContext, "token", info.getToken());
            setSpData(mContext, "userId", info.getUserId());
        }
    }

    /**
     * 将字符串md5加密（只针对英文）
     *
     * @param isToUpper 是否大写
     */
    public static String getMd5(String str, boolean isToUpper) {
        // Hashes the string's bytes in the platform default charset via MD5Utill.md5Hex; isToUpper
        // changes only the letter case of the returned text.
        if (isToUpper) {
            return MD5Utill.md5Hex(str.getBytes()).toUpperCase();
        } else {
            return MD5Utill.md5Hex(str.getBytes());
        }
    }

    public static Notification getNotification(Context context, PendingIntent
            pendingIntent, String title, String text) {
        // BigTextStyle shows the full text when expanded, while setContentText gives the collapsed
        // single-line view.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(text)
                .setBigContentTitle(title);
        // DEFAULT_ALL asks for default sound, vibration and lights, and auto-cancel dismisses the
        // notification on tap. The logo bitmap is decoded again on each call.
        return new NotificationCompat.Builder(context).setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo))
                .setAutoCancel(true)
                .setStyle(bigStyle)
                .build();
    }

    public static void shareToSMS(Context mContext, String msg) {
        // Opens a messaging app with msg prefilled through the sms_body extra. There is no catch
        // here, so when no handler exists, ActivityNotFoundException reaches the caller.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", msg);
        sendIntent.setType("vnd.android-dir/mms-sms");
        mContext.startActivity(sendIntent);
    }

    public static void shareToWeiXin(Context context, String msg) {
        // The third argument true asks the SDK to check the app's signature.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);

        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = msg;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msgWx = new WXMediaMessage();
        msgWx.mediaObject = textObj;
        // 发送文本类型的消息时，title字段不起作用
        msgWx.description = msg;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        req.message = msgWx;
        // WXSceneSession targets a chat; the transaction value tags this request so a response can
        // be matched to it.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        req.transaction = buildTransaction("text");
        // 调用api接口发送数据到微信
        wxApi.sendReq(req);
    }

    /**
     * Example: type "text" at millisecond 123 gives "text123"; a null type gives only the
     * milliseconds.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Alternatives cover 11-digit strings beginning with 13, 14, 15, 17 or 18; checkIsPhoneNumber
     * uses matches, so the whole input must fit one alternative.
     */
    public static final Pattern PHONE = Pattern.compile("17\\d{9}||13\\d{9}||14\\d{9}||15\\d{9}||18\\d{9}$");

    public static boolean checkIsPhoneNumber(String phoneNum) {
        // Null or empty input is rejected before the pattern runs.
        if (TextUtils.isEmpty(phoneNum)) return false;
        return PHONE.matcher(phoneNum).matches();
    }

}
