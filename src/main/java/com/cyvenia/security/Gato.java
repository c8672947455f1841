package com.cyvenia.security;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.squareup.otto.Bus;

public class Gato extends Application {
    private static final Bus mBus = new Bus();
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
    }
}
