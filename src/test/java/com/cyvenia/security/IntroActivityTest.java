/*
 * Checks that the app object is Gato and that the intro screen's two buttons start login and phone
 * registration. Also checks that a screen's dialog helpers tolerate unpaired show and dismiss
 * calls, and that its toolbar home arrow finishes it.
 */
package com.cyvenia.security;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IntroActivityTest extends AppTestBase {

    @Test
    public void startsWithGatoAndOpensLoginAndRegister() {
        assertTrue(app() instanceof Gato);
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        click(intro, R.id.intro_login);
        assertEquals(LoginActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        click(intro, R.id.intro_reg);
        assertEquals(PhoneRegActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
    }

    @Test
    public void backArrowFinishesAScreenAndTheDialogIsSafeUnpaired() {
        ActivityController<FeedBackActivity> controller = Robolectric.buildActivity(FeedBackActivity.class).setup();
        FeedBackActivity screen = controller.get();
        // Dismissing before any show, then showing twice and dismissing once, must neither throw
        // nor stop the screen.
        screen.dismissDialog();
        screen.showDialog();
        screen.showDialog();
        screen.dismissDialog();
        assertFalse(screen.isStop());
        // clickMenuItem returns true only when the screen handled the home item.
        assertTrue(org.robolectric.Shadows.shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        // Destroyed here because the controller was built by hand rather than through a shared
        // helper.
        controller.destroy();
    }
}
