/*
 * Drives the app's screens under Robolectric from a semicolon-separated script in the steps system
 * property, keeping its own back stack of activities with their controllers and callers. run
 * starts BackendServer, points the plain-http proxy properties at it, opens the first screen and,
 * for each step, performs one action and then calls settle and show. settle runs the main looper
 * and draws frames, opens screens a screen started, records intents sent to other apps and pops
 * finished screens, handing results back. find takes a word as an id name first, then as visible
 * text or hint, under root, which prefers a showing popup, then a dialog of the top screen.
 */
package com.cyvenia.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import com.google.gson.Gson;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, against the backend stand-in, and plays the steps of
 * -Dsteps="click 登录; type reg_phone 13800138000; click next; back; show" as a user would,
 * printing each screen's texts, pictures and toasts. A screen that finishes with a result hands it to
 * the screen that started it; frames are drawn while the app settles, so scrolls and animations run.
 * Not run by the plain test run (its name is no *Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppShell {
    /**
     * Open screens, bottom first; top() is the last entry and every step acts on it.
     */
    private final List<Activity> stack = new ArrayList<>();
    /**
     * Maps each screen to the one that started it so settle can deliver its result when it
     * finishes; screens opened directly through open have no entry.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * Kept per activity instance so that turn can recreate the top screen through its controller.
     */
    private final Map<Activity, ActivityController<Activity>> controllers = new HashMap<>();
    private BackendServer server;
    /** The last intent sent to another app (no component), and the screen that sent it. */
    private Intent otherApp;
    /**
     * Both stay null until settle sees a started intent without a component.
     */
    private Activity otherAppCaller;

    @Test
    public void run() throws Exception {
        // The port actually used is read back from getPort for the proxy setting, so the default
        // of 0 is passed on unchanged.
        int port = Integer.parseInt(System.getProperty("port", "0"));
        server = BackendServer.start(port, System.getProperty("seed", "stubs/server/seed.json"));
        // Real view animations are needed so they advance on the frames drawFrame draws.
        ShadowView.setUseRealViewAnimations(true);
        // The proxy properties send the app's plain-http requests to the server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            Phone.setUp();
            // A fully qualified activity class name; IntroActivity when none is given.
            String screen = System.getProperty("screen", IntroActivity.class.getName());
            open(new Intent(RuntimeEnvironment.getApplication(), Class.forName(screen)));
            // Each step is trimmed and split into at most three words, so the last word of type
            // may contain spaces.
            for (String step : System.getProperty("steps", "show").split(";")) {
                step = step.trim();
                System.out.println("> " + step);
                String[] words = step.split(" ", 3);
                switch (words[0]) {
                    case "click":
                        // click uses everything after the first six characters, so a text with
                        // spaces can be clicked by its full text.
                        View view = find(step.substring(6).trim());
                        if (view == null) {
                            System.out.println("no such view");
                        } else {
                            tap(view);
                        }
                        break;
                    case "type":
                        ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                        break;
                    case "turn": // the phone turns: the top screen is made again from its saved state
                        // All three maps key on the activity instance, so the controller, caller
                        // link and stack slot are each moved to the recreated one; top() still
                        // returns the old activity until stack.set runs, which is why that comes
                        // last.
                        ActivityController<Activity> turned = controllers.remove(top());
                        callers.put(turned.recreate().get(), callers.remove(top()));
                        controllers.put(turned.get(), turned);
                        stack.set(stack.size() - 1, turned.get());
                        break;
                    case "back":
                        top().onBackPressed();
                        break;
                    case "open":
                        // open takes a simple class name, resolved in this class's package.
                        open(new Intent(RuntimeEnvironment.getApplication(), Class.forName(AppShell.class.getPackage().getName() + "." + words[1])));
                        break;
                    case "draw": // draw <view id> 1-2-3-6: a finger links those points of a lock pattern
                        Phone.draw(find(words[1]), words[2]);
                        break;
                    case "drag": // drag <view id> 0,0 -100,0: a finger through points in dp from the view's centre
                        drag(find(words[1]), words[2].trim().split(" +"));
                        break;
                    case "code": // code <view id> <mobile>: types the SMS code the stand-in last sent there
                        ((EditText) find(words[1])).setText(server.lastSmsCode(words[2]));
                        break;
                    case "allow": // the user allows the permissions the screen asked for
                        Phone.allow(top());
                        break;
                    case "answer": // answer <file>: the other app (gallery, camera) hands back that picture
                        Phone.answer(otherAppCaller, otherApp, new File(words[1]));
                        break;
                    case "scroll":
                        RecyclerView list = (RecyclerView) find(words[1]);
                        // Scrolls to the adapter's last position.
                        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
                        break;
                    case "pull":
                        View pulled = find(words[1]);
                        // One gesture at x=100 with a single timestamp: a down at y=10, moves
                        // every 100 px from 110 to 2910, and an up at 3010.
                        long t = SystemClock.uptimeMillis();
                        for (int y = 0; y <= 3000; y += 100) {
                            pulled.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : y == 3000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
                        }
                        // Robolectric draws nothing, so the spinner's view animation never reports its end
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                        // onAnimationEnd is invoked by reflection on each direct child, so the
                        // pulled view must be a ViewGroup.
                        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
                        ended.setAccessible(true);
                        for (int i = 0; i < ((ViewGroup) pulled).getChildCount(); i++) {
                            ended.invoke(((ViewGroup) pulled).getChildAt(i));
                        }
                        break;
                    case "pick":
                        String[] ymd = words[1].split("-");
                        ((DatePicker) findType(root(), DatePicker.class)).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                        break;
                    case "enter":
                        TextView box = (TextView) find(words[1]);
                        // Fires the box's own IME action, masked out of its imeOptions, as the
                        // keyboard's action key would.
                        box.onEditorAction(box.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                        break;
                    case "state": // the stand-in's record, e.g. "state zones MK1001-03"
                        // The named field must be a public Map on BackendServer; the record is
                        // printed as JSON.
                        Object map = BackendServer.class.getField(words[1]).get(server);
                        System.out.println("  " + new Gson().toJson(((Map<?, ?>) map).get(words[2])));
                        // continue skips settle and show, since state only reads the server.
                        continue;
                    case "wait":
                        Thread.sleep(Long.parseLong(words[1]));
                        // Sleeps in real time so replies can arrive, then advances the looper
                        // clock by the same amount so delayed tasks run.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                        break;
                    default:
                        break;
                }
                settle();
                show();
            }
        } finally {
            // The server is stopped even when a step throws.
            server.stop();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private void open(Intent intent) {
        // setup runs the activity through its full start-up before it is pushed; no caller is
        // recorded here.
        ActivityController<Activity> c = Robolectric.buildActivity(loadClass(intent.getComponent().getClassName()), intent).setup();
        controllers.put(c.get(), c);
        stack.add(c.get());
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> loadClass(String name) {
        try {
            return (Class<Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets replies arrive, opens started screens and drops finished ones. */
    private void settle() throws InterruptedException {
        // Forty rounds of 25 ms looper time and 25 ms real sleep give about a second of each, with
        // one frame drawn per round.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            drawFrame(top().getWindow().getDecorView());
            Thread.sleep(25);
        }
        // Checked from the top down; the first started screen with a component is opened and
        // linked to its caller, then settle recurses and returns, so the finished-screen pass runs
        // only in the innermost call.
        for (int i = stack.size() - 1; i >= 0; i--) {
            // getNextStartedActivity consumes the intent, so each one is handled once.
            Intent next = shadowOf(stack.get(i)).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("started other app: " + next.getAction() + " " + next.getDataString() + " " + next.getExtras());
                otherApp = next;
                otherAppCaller = stack.get(i);
            }
            if (next != null && next.getComponent() != null) {
                System.out.println("started " + next.getComponent().getShortClassName());
                Activity caller = stack.get(i);
                open(next);
                callers.put(top(), caller);
                settle();
                return;
            }
        }
        // Finished screens are dropped from any position, not only the top.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity done = stack.get(i);
            if (done.isFinishing()) {
                stack.remove(i);
                Activity caller = callers.remove(done);
                // A result is delivered only when the caller is known and a result intent was set.
                if (caller != null && shadowOf(done).getResultIntent() != null) {
                    // The caller receives it with the finished screen's own starting intent.
                    shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
            }
        }
    }

    /** The host draws no frames itself: scrolls and view animations run on the ones drawn here. */
    private static void drawFrame(View root) {
        try {
            // mAttachInfo.mDrawingTime is set to the current uptime before drawing, so animations
            // compute their progress from the current time.
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Field drawingTime = attachInfo.getType().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            if (attachInfo.get(root) == null) {
                return; // the window is gone
            }
            drawingTime.set(attachInfo.get(root), SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The bitmap is thrown away; only the draw pass matters.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Touches the window along the given points, in dp from the view's centre, as one finger. */
    private void drag(View view, String[] points) {
        // Points are placed relative to the view's window location, and the events go to the root
        // view, so whatever lies on top at that point receives them.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float density = view.getResources().getDisplayMetrics().density;
        View window = view.getRootView();
        long time = SystemClock.uptimeMillis();
        float lastX = 0, lastY = 0;
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            // With density 2, a view at (0,100) sized 200x80 and point "-100,0": x = 0 + 100 - 200
            // = -100, y = 100 + 40 + 0 = 140.
            float x = at[0] + view.getWidth() / 2f + Float.parseFloat(xy[0]) * density;
            float y = at[1] + view.getHeight() / 2f + Float.parseFloat(xy[1]) * density;
            // The first point gets only step 10, a single down; each later point gets ten moves
            // interpolated from the previous one, so from x 100 to 300 it moves by 20.
            for (int step = i == 0 ? 10 : 1; step <= 10; step++) { // a finger reports the way between points
                touch(window, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                        lastX + (x - lastX) * step / 10, lastY + (y - lastY) * step / 10, i * 10 + step);
            }
            lastX = x;
            lastY = y;
        }
        // The up comes at the same tick as the last move, at the last point.
        touch(window, time, MotionEvent.ACTION_UP, lastX, lastY, points.length * 10);
    }

    private static void touch(View window, long down, int action, float x, float y, int tick) {
        // Event time grows 5 ms per tick from the down time; the looper is idled after each event
        // so work posted by the touch runs before the next.
        MotionEvent event = MotionEvent.obtain(down, down + 5 * tick, action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As a touch does: the nearest clickable view from the one found, or the list row it sits in. */
    private static void tap(View view) {
        // Climbs parents until one is not a View, i.e. the view root.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) { // a disabled one takes the touch and does nothing
                if (v.isEnabled()) {
                    v.performClick();
                }
                return;
            }
            // Checked only for non-clickable views, so a clickable child inside a row takes the
            // click instead of the row.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Reached only when nothing on the way up was clickable or inside an AdapterView.
        view.performClick();
    }

    private View root() {
        // A showing popup wins over any dialog and the screen.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog != null ? dialog.getContext() : null;
        // A dialog's context may be wrapped; unwrapping to the Activity lets it be compared with
        // the top screen.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext(); // a dialog of a screen underneath stays hidden
        }
        if (dialog != null && dialog.isShowing() && owner == top()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private View find(String what) {
        // getIdentifier gives 0 when the word names no id in the app's package.
        int id = top().getResources().getIdentifier(what, "id", top().getPackageName());
        View view = id != 0 ? root().findViewById(id) : null;
        if (view == null && id != 0) {
            // An id not under root, such as a screen view while a popup shows, is looked up on the
            // whole top screen.
            view = top().findViewById(id);
        }
        // Otherwise the first visible TextView with exactly that text, or EditText with that hint,
        // in depth-first order.
        return view != null ? view : findText(root(), what);
    }

    /**
     * Depth-first, and unlike findText it also searches hidden views.
     */
    private static View findType(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return null; // no one can tap what does not show
        }
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || view instanceof EditText && ((TextView) view).getHint() != null && text.equals(((TextView) view).getHint().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() {
        System.out.println("[" + top().getClass().getSimpleName() + "]");
        print(root(), "  ");
        // The last SendMessageToWX request's description is printed once, then cleared.
        if (WXAPIFactory.getLastRequest() instanceof SendMessageToWX.Req) {
            System.out.println("  wechat: " + ((SendMessageToWX.Req) WXAPIFactory.getLastRequest()).message.description);
            WXAPIFactory.clearLastRequest();
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Reset after each show so a toast is printed only after the step that raised it.
        ShadowToast.reset();
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditTexts print even when empty, showing their hint in parentheses; other TextViews only
        // when they have text.
        if (view instanceof TextView && (view instanceof EditText || ((TextView) view).getText().length() > 0)) {
            // Only views with an id above 0x7f000000 are prefixed with their id's entry name.
            String name = view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            TextView text = (TextView) view;
            System.out.println(indent + name + (text.length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : text.getText()));
        }
        if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // Printed only when the image has such an id and a drawable Robolectric recorded as
        // created from a resource.
        if (view instanceof ImageView && view.getId() > 0x7f000000 && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() > 0) {
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + ": @drawable/"
                    + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
