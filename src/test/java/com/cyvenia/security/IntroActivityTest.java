package com.cyvenia.security;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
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
}
