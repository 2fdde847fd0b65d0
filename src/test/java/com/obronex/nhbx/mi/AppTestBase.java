/*
 * Runs Robolectric tests that drive the app through its real activity start. GameServer starts
 * once per class; before each test, static state kept by Robolectric is cleared so the test begins
 * like a new process. launch stores the terms answer and runs the StartActivity lifecycle. game
 * delivers a message as the game page would and drains the main looper. Replies and downloads
 * arrive on other threads, so waitFor polls a condition while idling the looper. gameGot and
 * server read what the app sent to the game and to the server.
 */
package com.obronex.nhbx.mi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tds.tapdb.sdk.TapDB;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import gameserver.GameServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Launches the app as Android does, with the server and engine stand-ins; the test plays the game page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Kept so tests can pause, resume or destroy the activity.
     */
    protected ActivityController<StartActivity> controller;
    protected StartActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        GameServer.start();
    }

    @Before
    public void clearStatics() throws Exception {
        // Robolectric keeps static fields between tests: start each one as a new process would.
        // The application has already started and sent its first requests.
        GameServer.reset(UserBehaviourTools.getInstance().getSaveInfo("deviceInfo", "deviceId"));
        NHBXApplication.finishAllActivity();
        // Nulling these singleton fields makes the next getInstance build fresh objects, with no
        // lists or activity from the previous test.
        setStatic(StartActivity.class, "selfInstance");
        setStatic(HotFixTools.class, "instance");
        setStatic(SDKTools.class, "instance");
        setStatic(MiCommplatform.class, "instance");
        UserBehaviourTools.getInstance().saveMid("");
        MiCommplatform.loginCode = 0;
        // 10001 is the exit code under which exitFollowsTheGame sees the back key end the app.
        MiCommplatform.exitCode = 10001;
        MiCommplatform.setPaid(false);
        TapDB.version = null;
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target is allowed because the fields are static.
        field.set(null, null);
    }

    protected StartActivity launch(boolean agreed) {
        NHBXApplication.getContext().getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE)
                .edit().putBoolean("userAgreementResult", agreed).commit();
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches with the terms agreed and plays the game page until the server's member id reaches it. */
    protected void enterGame() {
        launch(true);
        game("initgame", "");
        game("checkHotFix", "");
        // Login is done once a switch_memberID message with the "m_" prefix reaches the engine.
        waitFor(() -> gameGot("switch_memberID|m_"));
    }

    protected EgretNativeAndroid engine() {
        return EgretNativeAndroid.last;
    }

    protected void game(String name, String message) {
        // Idling afterwards runs the main-thread work the message posted before the test checks
        // anything.
        engine().callFromGame(name, message);
        idle();
    }

    protected boolean gameGot(String prefix) {
        // The scan holds the list's lock, since a stream over a list changed meanwhile can throw
        // ConcurrentModificationException.
        synchronized (engine().sent) {
            return engine().sent.stream().anyMatch(s -> s.startsWith(prefix));
        }
    }

    /** What this install sent to a path of the server. */
    protected List<Map<String, String>> server(String path) {
        String device = UserBehaviourTools.getInstance().getSaveInfo("deviceInfo", "deviceId");
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (GameServer.requests) {
            for (Map<String, String> request : GameServer.requests) {
                // Only requests whose path and device field match this install's stored id count.
                if (request.get("path").equals(path) && device.equals(request.get("device"))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    protected boolean behaviour(String funId, int clickType) {
        // Both fields are compared as strings, so behaviour("120", -1) matches click_type "-1".
        return server("/index.php/Behaviour/upload").stream().anyMatch(r -> r.get("fun_id").equals(funId)
                && r.get("click_type").equals(String.valueOf(clickType)));
    }

    protected static void idle() {
        // Robolectric queues main-looper tasks until idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            // The condition is checked before the deadline, so one that becomes true on the last
            // pass still passes.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives worker threads time between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
