/*
 * Base for Robolectric tests of the app against BackendServer: the class hooks start one server
 * per test class, point the plain-http proxy properties at it and stop it afterwards. Before each
 * test Utility's static preference fields are cleared; after each test every screen opened through
 * open is paused, stopped and destroyed, latest first. signIn puts a token straight into
 * preferences, while login drives LoginActivity. await and settle poll a condition for up to ten
 * seconds while running the main looper, settle also advancing its clock.
 */
package com.cyvenia.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import server.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in: the server starts before the app
 * sends anything and every plain-http request goes to it through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by all tests of a class, so changes such as signIn's token stay for later tests.
     */
    protected static BackendServer server;
    protected final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0, "stubs/server/seed.json");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetPreferences() throws Exception {
        // Utility keeps the first SharedPreferences it sees in static fields; each test has a new app.
        for (String name : new String[]{"mSp", "mEditor"}) {
            Field field = com.cyvenia.utils.Utility.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields, so the target object is null.
            field.set(null, null);
        }
    }

    @After
    public void closeScreens() {
        // Reversed so screens close in the opposite order to opening.
        Collections.reverse(opened);
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /** Opens a screen as the intent (none: the launcher) starts it; it is closed after the test. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // A given intent has its class set to type in place, so callers supply only action and
        // extras.
        ActivityController<T> c = Robolectric.buildActivity(type, intent == null ? null : intent.setClass(app(), type)).setup();
        opened.add(c);
        return c.get();
    }

    /** A signed-in user, as login leaves one: the stand-in's token in the app's preferences. */
    protected static BackendServer.User signIn(String mobile) {
        for (BackendServer.User u : server.users.values()) {
            if (u.mobileNo.equals(mobile)) {
                // The same token goes to the server's user record and to the app's preferences.
                u.token = "token-" + mobile;
                com.cyvenia.utils.Utility.setSpData(app(), "token", u.token);
                com.cyvenia.utils.Utility.setSpData(app(), "userId", u.userId);
                return u;
            }
        }
        // An unknown mobile fails at once.
        throw new IllegalArgumentException(mobile);
    }

    /** Logs in through the login screen, as a user does, and returns the user's id. */
    protected static String login(String mobile, String password) throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        type(controller.get(), R.id.reg_phone, mobile);
        type(controller.get(), R.id.login_pwd, password);
        click(controller.get(), R.id.next);
        // Waits for a non-empty token; a login that never stores one fails after ten seconds.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !com.cyvenia.utils.Utility.getSpData(app(), "token").isEmpty();
            }
        });
        // This screen is not in opened, so it is destroyed here.
        controller.destroy();
        return com.cyvenia.utils.Utility.getSpData(app(), "userId");
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while replies arrive from the stand-in. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline; idle runs only tasks already due, so the app's clock does not move.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** As await, while time goes on for the app too, so that what it posts for later runs. */
    protected static void settle(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so no time passes when it already holds.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    protected static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    protected static Intent nextStarted(Activity activity) {
        // Consumes the intent, so a second call returns the next one.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Idles so work posted by the click runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
