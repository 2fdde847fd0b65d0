/*
 * Accepts the terms dialog, then sends the game page's initgame and checkHotFix calls. It prints
 * the engine's page, its preload path and every message the app sent the game, once
 * switch_memberID arrives or the wait runs out.
 */
package com.obronex.nhbx.mi;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example (README: the start command), left out of the test run: the app launched as
 * Android launches it, with the server and engine stand-ins; this plays the user and the game page.
 * It asserts nothing.
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch(false);
        System.out.println("terms shown: " + ShadowAlertDialog.getLatestAlertDialog().isShowing() + "; tapping 同意");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("engine loads " + engine().url + " preloading " + engine().config.preloadPath);
        game("initgame", "");
        game("checkHotFix", "");
        // Up to 500 rounds of a 10 ms sleep plus idle(), at least five seconds in all, stopping
        // early once switch_memberID has been sent.
        for (int i = 0; i < 500 && !gameGot("switch_memberID"); i++) {
            Thread.sleep(10);
            idle();
        }
        System.out.println("the app sent the game:");
        for (String message : engine().sent) {
            System.out.println("  " + message);
        }
    }
}
