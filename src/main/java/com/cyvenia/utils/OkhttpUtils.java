/*
 * Posts form or multipart requests through one shared OkHttpClient and adds the stored token and
 * userId fields to every body before sending. postRequest and postFileRequest resolve a Context,
 * append those fields and pass the built body to send, which enqueues the call. Both completion
 * paths reduce the reply to a ResponseData and go through deliver, which runs the callback on the
 * main thread. Any failure gives code -1 with an empty desc and null content: a network error, a
 * non-2xx status, or a body that cannot be read or parsed as JSON. Callers therefore test the code
 * and never see an exception.
 */
package com.cyvenia.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvenia.data.ResponseData;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.security.Gato;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;

/**
 * 网络请求: every request carries the user's token and userId; the callback runs once, on the main thread.
 */
public final class OkhttpUtils {
    private static final String TAG = "OkhttpUtils";
    private static final int NET_ERROR_CODE = -1;
    /**
     * One client serves every call, so all requests share its dispatcher and connection pool.
     */
    private static final OkHttpClient mClient = new OkHttpClient();
    /**
     * The Handler is bound to the main looper, so postResult may touch views whichever OkHttp
     * thread finished the call.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private OkhttpUtils() {
    }

    public static void postRequest(Context ctx, String url, FormEncodingBuilder body, CyHttpInterface callback) {
        Context context = appContext(ctx);
        // A null builder is replaced, so token and userId still go out in an otherwise empty form.
        if (body == null) {
            body = new FormEncodingBuilder();
        }
        body.add("token", Utility.getSpData(context, "token"));
        body.add("userId", Utility.getSpData(context, "userId"));
        send(url, body.build(), callback);
    }

    /**
     * Unlike postRequest, a null builder is not handled here. FORM makes the body
     * multipart/form-data, so the fields below travel as ordinary form parts.
     */
    public static void postFileRequest(Context ctx, String url, MultipartBuilder body, CyHttpInterface callback) {
        Context context = appContext(ctx);
        body.type(MultipartBuilder.FORM);
        body.addFormDataPart("token", Utility.getSpData(context, "token"));
        body.addFormDataPart("userId", Utility.getSpData(context, "userId"));
        send(url, body.build(), callback);
    }

    private static Context appContext(Context ctx) {
        return ctx == null ? Gato.getContext() : ctx.getApplicationContext();
    }

    private static void send(String url, RequestBody body, final CyHttpInterface callback) {
        Request request = new Request.Builder().url(url).post(body).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, request.urlString() + " " + e);
                deliver(callback, new ResponseData(NET_ERROR_CODE, "", null));
            }

            @Override
            public void onResponse(Response response) {
                ResponseData result;
                try {
                    // The body is read before the status check, so it is consumed on both paths.
                    // string() also closes it.
                    String content = response.body().string();
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(content);
                        // A reply without "code" gets -1, so a 200 with no code looks like a
                        // failure. For example {"code":0,"desc":"ok"} gives ResponseData(0, "ok",
                        // raw text), and the caller can parse the raw JSON further.
                        result = new ResponseData(json.optInt("code", NET_ERROR_CODE), json.optString("desc"), content);
                    } else {
                        result = new ResponseData(NET_ERROR_CODE, "", null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, response.request().urlString() + " " + e);
                    result = new ResponseData(NET_ERROR_CODE, "", null);
                }
                deliver(callback, result);
            }
        });
    }

    private static void deliver(final CyHttpInterface callback, final ResponseData result) {
        // Each of the two paths in send calls deliver exactly once, so the callback runs once per
        // request.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.postResult(result);
            }
        });
    }
}
