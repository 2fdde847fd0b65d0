/*
 * Tests StartActivity's bridge to the game page. This covers engine setup, the initgame handshake
 * and other messages, and the hot-update check. It also covers login and member id, TapDB reports,
 * launch-step uploads and exit handling. Each test sends messages as the game page would and
 * checks what reached the engine, the server and TapDB.
 */
package com.obronex.nhbx.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tds.tapdb.sdk.TapDB;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class GameTest extends AppTestBase {

    @Test
    public void theEngineLoadsTheGameFillingTheLayer() {
        launch(true);
        // The engine preloads from the same directory that hot updates unpack into.
        assertEquals(Tools.getInstance().getPreloadPath(activity), engine().config.preloadPath);
        assertEquals("running", engine().state);
        View root = engine().getRootFrameLayout();
        assertSame(activity.findViewById(R.id.startGameLayer), root.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().height);
        // The test ends only after the version check has finished.
        waitFor(() -> HotFixTools.getInstance().isCheckFinish());
    }

    @Test
    public void theHandshakeAnswersTheGame() throws Exception {
        launch(true);
        game("initgame", "");
        JSONObject appInfo = new JSONObject(engine().sent.stream()
                .filter(s -> s.startsWith("setAppInfo|")).findFirst().get().substring("setAppInfo|".length()));
        assertEquals("xiaomi_wd", appInfo.getString("MXTag"));
        game("getDownloadVersion", "");
        assertTrue(gameGot("downloadVersion|" + BuildConfig.VERSION_NAME));
        game("gameStart", "");
        assertEquals(View.GONE, activity.findViewById(R.id.background).getVisibility());
        // Clearing the flags first shows that hideVirtualKeyboard sets them again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        game("hideVirtualKeyboard", "");
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        controller.pause();
        // Pausing the activity tells the game to stop its music and pauses the engine.
        assertTrue(gameGot("musicCallBack|close"));
        assertEquals("paused", engine().state);
        controller.resume();
        // On resume the last message sent is musicCallBack|open.
        assertTrue(engine().sent.get(engine().sent.size() - 1).equals("musicCallBack|open"));
        assertEquals("running", engine().state);
    }

    @Test
    public void withNoUpdateTheGateStartsTapDbTheDeviceAndLogin() {
        enterGame();
        assertEquals(BuildConfig.VERSION_NAME, TapDB.version);
        waitFor(() -> !server("/index.php/Device/register").isEmpty());
        // The member id is "m_" followed by the login uid.
        String memberId = "m_" + MiCommplatform.getInstance().uid;
        assertTrue(gameGot("switch_memberID|" + memberId));
        game("uploadLaunchStep", "startScene|1");
        // After login, behaviour uploads carry that member id; startScene maps to fun_id 320.
        waitFor(() -> server("/index.php/Behaviour/upload").stream()
                .anyMatch(r -> r.get("fun_id").equals("320") && r.get("member_id").equals(memberId)));

        engine().sent.clear();
        game("gameOperationCb", "106");
        // With sent cleared, 106 is shown to log in again and resend the member id.
        waitFor(() -> gameGot("switch_memberID|" + memberId));
    }

    @Test
    public void withAnUpdateTheGameIsToldItsSize() {
        GameServer.files.put("/files/a.zip", new byte[300]);
        GameServer.files.put("/files/b.zip", new byte[200]);
        GameServer.versions.add(new String[]{"4.16.9.2", "/files/a.zip"});
        GameServer.versions.add(new String[]{"4.16.9.3", "/files/b.zip"});
        // Only the two packages shown to be newer count toward the total.
        GameServer.versions.add(new String[]{"4.16.9.1", "/files/old.zip"});
        launch(true);
        game("initgame", "");
        game("checkHotFix", "");
        // 300 plus 200 bytes over 2 packages gives "500|2", as getUpdateSize builds it.
        waitFor(() -> gameGot("hotFixCb|1|500|2"));
        // Login does not start while an update is waiting.
        assertFalse(gameGot("switch_memberID"));
    }

    @Test
    public void loginFailuresAreReported() {
        MiCommplatform.loginCode = -102;
        launch(true);
        game("initgame", "");
        game("checkHotFix", "");
        // Even with login failing, the check still reports hotFixCb|0.
        waitFor(() -> gameGot("hotFixCb|0"));

        MiCommplatform.loginCode = 0;
        // A null uid with code 0 makes login fail.
        MiCommplatform.getInstance().uid = null;
        game("gameOperationCb", "106");
        waitFor(() -> behaviour("310", -1));
        // The failure shows a toast and a 310 behaviour with click type -1.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(" login fail : "));
        assertFalse(gameGot("switch_memberID"));
    }

    @Test
    public void userDataAndLevelReachTapDb() {
        enterGame();
        game("uploadUserData", "u1&name1&s1");
        game("uploadUserLevel", "12");
        assertEquals("u1", TapDB.user);
        assertEquals("name1", TapDB.name);
        assertEquals("s1", TapDB.server);
        assertEquals(12, TapDB.level);
        game("uploadUserData", "u2&name2");
        assertEquals("u2", TapDB.user);
        // "u2&name2" has no third field, so the server stays "s1".
        assertEquals("name2", TapDB.name);
        assertEquals("s1", TapDB.server);
    }

    @Test
    public void launchStepsAreUploadedOnlyOnceAgreed() {
        launch(true);
        // Launchyhxy is cleared, so the startScene step sent next is not uploaded.
        UserBehaviourTools.getInstance().saveInfo("deviceInfo", "Launchyhxy", "");
        game("uploadLaunchStep", "startScene|1");
        game("uploadLaunchStep", "Launchyhxy|1");
        // The Launchyhxy step saves "1".
        assertEquals("1", UserBehaviourTools.getInstance().getSaveInfo("deviceInfo", "Launchyhxy"));
        game("uploadLaunchStep", "initRole|1");
        waitFor(() -> behaviour("345", 1) && behaviour("120", 1) && !server("/index.php/Role/create").isEmpty());
        // startScene was sent while Launchyhxy was empty, so no 320 went out.
        assertFalse(behaviour("320", 1));
    }

    @Test
    public void exitFollowsTheGame() {
        launch(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Before checkHotFix, the back key is consumed without closing the activity.
        assertFalse(activity.isFinishing());

        game("checkHotFix", "");
        game("gameOperationCb", "201&no file");
        // The game's "201&no file" comes back unchanged as downloadOperation.
        assertTrue(gameGot("downloadOperation|201&no file"));
        MiCommplatform.exitCode = 10003;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Exit code 10003 keeps the activity open.
        assertFalse(activity.isFinishing());
        MiCommplatform.exitCode = 10001;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        // Exit code 10001 finishes the activity and kills the process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void theGameCanCloseTheApp() {
        launch(true);
        // 105 closes the activity directly.
        game("gameOperationCb", "105");
        assertTrue(activity.isFinishing());
    }
}
