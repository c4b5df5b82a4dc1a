/*
 * Starts the app fresh as a phone or a TV and checks the first page each opens. Also checks that
 * switching to Arabic and back changes both the texts and the layout direction of the root view.
 */
package com.dalmero.player;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** J1 (the first screen with no source) and J6 (the language switch). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void phoneOpensTheLoginForm() {
        Host host = Host.start(false);
        assertEquals("login", host.main.get().page);
        for (String label : new String[] {"Server URL", "Username", "Password", "Connect"}) assertNotNull(host.await(label));
    }

    @Test public void tvOpensTheWelcomePage() {
        Host host = Host.start(true);
        assertEquals("welcome", host.main.get().page);
        host.await("Add using your phone");
        host.await("Add with the remote");
    }

    @Test public void languageSwitchTurnsThePageRightToLeftAndBack() {
        Host host = Host.start(true);
        host.tap("العربية");
        host.await("ابدأ المشاهدة");
        // Arabic lays the root view out right to left, and English restores left to right.
        assertEquals(View.LAYOUT_DIRECTION_RTL, host.main.get().root.getLayoutDirection());
        host.tap("English");
        host.await("Start watching");
        assertEquals(View.LAYOUT_DIRECTION_LTR, host.main.get().root.getLayoutDirection());
    }
}
