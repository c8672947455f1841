/*
 * Base for Robolectric tests of signed-in screens: it clears static database helpers before each
 * test and turns real view animations on for the test's length. newUser registers a user with
 * device bindings on the server and signs in; text, row and alert find what the screen shows;
 * answer, tap and drag act on it. drag sends a down, moves and an up through the window's root
 * view, running the main looper after each event. It then advances the clock in 25 ms steps and
 * draws the root into an offscreen bitmap after each step, so animations and scrolls progress.
 */
package com.cyvenia.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvenia.db.BannerControl;
import com.cyvenia.db.DBControl;
import com.cyvenia.ui.SwipeListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Screens after login, on a phone-sized screen, touched as a finger does; frames drawn as a device does. */
@Config(qualifiers = "w360dp-h640dp")
public abstract class ScreenTestBase extends AppTestBase {
    @Before
    public void freshDatabase() throws Exception {
        ShadowView.setUseRealViewAnimations(true); // they run on the frames drawn in drag()
        // the banner store keeps its helper in statics; each test has a new app and data dir
        for (Field f : new Field[]{BannerControl.class.getDeclaredField("sInstance"),
                DBControl.DbOpenHelper.class.getDeclaredField("mDbOpenHelper")}) {
            f.setAccessible(true);
            // Only a BannerControl value is closed first; the DbOpenHelper field, or a field that
            // is already null, is simply cleared.
            if (f.get(null) instanceof BannerControl) {
                ((BannerControl) f.get(null)).close();
            }
            f.set(null, null);
        }
    }

    /**
     * The switch is static in ShadowView, so each test turns it back off rather than leave it on
     * for the next test.
     */
    @After
    public void resetAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    /** A new user, signed in, administrator of the given devices. */
    protected static BackendServer.User newUser(String mobile, String... deviceNos) {
        // The id derives from the number: 13800138000 gives U13800138000. Bindings are added
        // before the user is registered and signed in.
        BackendServer.User u = new BackendServer.User();
        u.userId = "U" + mobile;
        u.mobileNo = mobile;
        for (String no : deviceNos) {
            bind(u, no);
        }
        server.users.put(u.userId, u);
        return signIn(mobile);
    }

    protected static void bind(BackendServer.User u, String deviceNo) {
        BackendServer.Binding b = new BackendServer.Binding();
        b.deviceNo = deviceNo;
        // Adds under the server object's lock, so it does not interleave with code that also
        // synchronizes on server.
        synchronized (server) {
            u.bindings.add(b);
        }
    }

    protected static String nameOf(String deviceNo) {
        return server.devices.get(deviceNo).deviceName;
    }

    /** Opens the screen the given one started last. */
    protected Activity follow(Activity from) throws Exception {
        // Needs an explicit component in the intent started last; the same intent is passed on, so
        // its extras reach the new screen.
        Intent next = nextStarted(from);
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The visible TextView showing exactly this text, or null. */
    protected static TextView text(View view, String text) {
        // Depth-first: an invisible view is neither matched nor searched inside, and the first
        // match in child order wins.
        TextView found = null;
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found = (TextView) view;
        }
        for (int i = 0; found == null && view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
                && i < ((ViewGroup) view).getChildCount(); i++) {
            found = text(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    protected static TextView text(Activity activity, String text) {
        // Searches only the activity's window; dialogs have windows of their own.
        return text(activity.getWindow().getDecorView(), text);
    }

    /** The row of the visible SwipeListView showing the device. */
    protected static View row(Activity activity, String deviceNo) {
        View view = text(activity, nameOf(deviceNo));
        // Climbs to the SwipeListView's direct child, which is the whole row; if the name is not
        // shown, text gives null and this throws.
        while (!(view.getParent() instanceof SwipeListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The alert dialog showing last, or null. */
    protected static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, skipping dismissed dialogs.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Types into the dialog's "input" field (if given) and presses its confirm button. */
    protected static void answer(AlertDialog dialog, String... input) {
        if (input.length > 0) {
            ((TextView) dialog.findViewById(R.id.input)).setText(input[0]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tap(View view) throws Exception {
        // Down and up at the centre, 105 ms apart in event time, followed by the same second of
        // frames.
        drag(view, 0, 0);
    }

    /**
     * One finger on the window through the (dx, dy) points, in pixels from the view's centre, in
     * small moves; then a second of frames, so scrolls and animations come to rest.
     */
    protected static void drag(View view, float... points) throws Exception {
        View root = view.getRootView(); // the touch may take the view out of the window
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A 200×50 view at (20, 100) in the window gives centre (120, 125); the first pair of
        // points places the down.
        float cx = at[0] + view.getWidth() / 2f, cy = at[1] + view.getHeight() / 2f;
        float x = cx + points[0], y = cy + points[1];
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y, 0);
        // Needs an even count; each later pair is reached in 10 equal moves, so (0, 0, -100, 0)
        // steps 10 px left each time.
        for (int p = 2; p < points.length; p += 2) {
            for (int step = 1; step <= 10; step++) {
                x = cx + points[p - 2] + (points[p] - points[p - 2]) * step / 10;
                y = cy + points[p - 1] + (points[p + 1] - points[p - 1]) * step / 10;
                // Event time is down + 5 × tick ms with tick p × 10 + step, so moves are 5 ms
                // apart and times keep rising: four values give ticks 21 to 30 and the up 41.
                touch(root, down, MotionEvent.ACTION_MOVE, x, y, p * 10 + step);
            }
        }
        touch(root, down, MotionEvent.ACTION_UP, x, y, points.length * 10 + 1);
        // The hidden drawing time is set to the advanced clock before each draw, for animations
        // that read it.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Field drawingTime = attachInfo.getType().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) { // the host draws no frames itself
            // 40 steps of 25 ms make the second; tasks due within each step run before the draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (attachInfo.get(root) != null) { // while the window shows
                drawingTime.set(attachInfo.get(root), SystemClock.uptimeMillis());
                root.draw(screen);
            }
        }
    }

    private static void touch(View root, long down, int action, float x, float y, int tick) {
        MotionEvent event = MotionEvent.obtain(down, down + 5 * tick, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        // Callbacks the view posts during one event run before the next event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
