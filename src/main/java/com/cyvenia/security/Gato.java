/*
 * Application class that holds process-wide state: a single otto Bus shared by all screens, and
 * the application context, both reached through static getters. onCreate stores the context and
 * starts Fresco and MiPush registration before any activity runs.
 */
package com.cyvenia.security;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.squareup.otto.Bus;
import com.xiaomi.mipush.sdk.MiPushClient;

public class Gato extends Application {
    private static final String XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID";
    private static final String XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";
    private static final Bus mBus = new Bus();
    /**
     * Null until onCreate runs, so getContext must not be called before the application is
     * created.
     */
    private static Context mContext;

    public static Bus getBus() {
        return mBus;
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        Fresco.initialize(this);
        MiPushClient.registerPush(this, XIAOMI_APP_ID, XIAOMI_APP_KEY);
    }
}
