/*
 * Stands in for the rest of the phone under Robolectric. setUp mounts external storage and
 * registers gallery and camera activities for the pick and capture intents. It also installs a
 * media provider under the media authority. draw, allow and answer then play the user's finger,
 * the user's consent and the other apps' replies. answer follows the two ways those apps reply: it
 * writes into EXTRA_OUTPUT when the intent named one, and returns the picture as result data
 * otherwise.
 */
package com.cyvenia.security;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app, for AppShell and the tests: an SD card, a gallery and a camera app
 * (other apps: they answer the intents the app sends), the user's finger on a lock pattern and
 * the user's "allow" on a permission request.
 */
final class Phone {
    /**
     * Only static helpers; never instantiated.
     */
    private Phone() {
    }

    static void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each row holds an intent action, a MIME type or null, and a name that gives both the
        // package ("other." plus the name in lower case) and the class, e.g.
        // other.gallery/Gallery.
        String[][] apps = {{Intent.ACTION_PICK, "image/*", "Gallery"}, {MediaStore.ACTION_IMAGE_CAPTURE, null, "Camera"}};
        for (String[] app : apps) {
            ComponentName name = new ComponentName("other." + app[2].toLowerCase(), app[2]);
            IntentFilter filter = new IntentFilter(app[0]);
            // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without
            // it would not match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The camera row has no type because a capture intent carries none.
            if (app[1] != null) {
                filter.addDataType(app[1]);
            }
            pm.addActivityIfNotPresent(name);
            pm.addIntentFilterForActivity(name, filter);
        }
        // Registering under MediaStore.AUTHORITY routes the platform's media calls to
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** A finger links the points (1..9, e.g. "1-2-3-6") of a 3 x 3 lock pattern view. */
    static void draw(View view, String points) {
        String[] p = points.split("-");
        long time = SystemClock.uptimeMillis();
        // Runs one step more than there are points: step 0 is ACTION_DOWN on the first point, then
        // each step moves on, and the last repeats the final point as ACTION_UP. All events share
        // one timestamp.
        for (int i = 0; i <= p.length; i++) {
            int n = Integer.parseInt(p[Math.min(i, p.length - 1)]) - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Point n (zero-based) sits at column n % 3 and row n / 3, at the cell's centre; for
            // "6" on a 300 x 300 view, n = 5 gives x = 250 and y = 150.
            float x = (n % 3 + 0.5f) * view.getWidth() / 3, y = (n / 3 + 0.5f) * view.getHeight() / 3;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        }
    }

    /** The user allows what the screen last asked for. */
    static void allow(Activity activity) {
        // Must follow a permission request by the screen, since it answers the last one.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A zero-filled result array reports every permission as PERMISSION_GRANTED, whose value
        // is 0.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    /** The gallery or the camera hands the picture back for the intent the caller sent it. */
    static void answer(Activity caller, Intent asked, File picture) throws IOException {
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = null;
        if (output != null) {
            // A camera given EXTRA_OUTPUT writes to that file and returns no data, so the picture
            // is copied there, replacing any earlier file.
            Files.copy(picture.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            data = new Intent().setData(Uri.fromFile(picture.getAbsoluteFile()));
        }
        // Delivers RESULT_OK for the caller's original intent, as the other app would.
        shadowOf(caller).receiveResult(asked, Activity.RESULT_OK, data);
    }

    /** The media provider's file scan, which the platform asks when a file:// URI goes to the camera. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call with a file URI for the path given in arg, under EXTRA_STREAM; its
            // other operations return null or 0.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
