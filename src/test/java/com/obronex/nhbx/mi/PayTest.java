package com.obronex.nhbx.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.CacheDispatcher;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import gameserver.GameServer;

import org.junit.Test;

public class PayTest extends AppTestBase {

    private void pay(String orderId) {
        game("payProducts", "{\"price\":\"6\",\"orderId\":\"" + orderId + "\",\"balance\":\"0\",\"vip\":\"1\",\"level\":\"9\","
                + "\"name\":\"n\",\"serverName\":\"s1\",\"ghName\":\"g\",\"cpUserInfo\":\"info\",\"roleID\":\"r7\"}");
    }

    private boolean checked(String orderId) {
        // The stream must hold the synchronized list's lock, since server threads may add requests
        // meanwhile; any recorded request for this order from role r7 counts, whatever its path.
        synchronized (GameServer.requests) {
            return GameServer.requests.stream().anyMatch(r -> orderId.equals(r.get("order_id")) && "r7".equals(r.get("user_id")));
        }
    }

    @Test
    public void anUnpaidPurchaseChecksNoOrder() throws Exception {
        enterGame();
        GameServer.orderStatus.put("o0", 5);
        pay("o0");
        assertEquals(6, MiCommplatform.getInstance().lastBuyInfo.amount);
        assertEquals("info", MiCommplatform.getInstance().lastBuyInfo.cpUserInfo);
        // Leaves time for an order check, had the unpaid answer started one, before asserting that
        // none came.
        Thread.sleep(300);
        idle();
        assertFalse(checked("o0"));
        assertFalse(gameGot("payCallBack"));
    }

    @Test
    public void aPaidOrderIsCheckedUntilTheServerSettlesIt() throws Exception {
        enterGame();
        MiCommplatform.setPaid(true);
        GameServer.orderStatus.put("o1", 5);
        pay("o1");
        waitFor(() -> gameGot("payCallBack|mxfs"));
        long queues = volleyQueues();

        engine().sent.clear();
        GameServer.orderStatus.put("o2", 1);
        pay("o2");
        waitFor(() -> gameGot("payCallBack|参数错误"));

        engine().sent.clear();
        // As if an earlier order had used all 40 checks: this one still gets its own.
        java.lang.reflect.Field field = StartActivity.class.getDeclaredField("gameController");
        field.setAccessible(true);
        Object controller = field.get(activity);
        field = GameController.class.getDeclaredField("payStep");
        field.setAccessible(true);
        field.setInt(controller, 40);
        // Status 3 keeps the app checking despite payStep 40; switching to 5 ends it, and two or
        // more o3 requests show the check repeated.
        GameServer.orderStatus.put("o3", 3);
        pay("o3");
        waitFor(() -> checked("o3"));
        GameServer.orderStatus.put("o3", 5);
        waitFor(() -> gameGot("payCallBack|mxfs"));
        synchronized (GameServer.requests) {
            assertTrue(GameServer.requests.stream().filter(r -> "o3".equals(r.get("order_id"))).count() >= 2);
        }
        assertEquals(queues, volleyQueues());
    }

    /**
     * Every started Volley RequestQueue runs one CacheDispatcher thread, so equal counts before
     * and after mean the checks opened no new queue.
     */
    private static long volleyQueues() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
    }
}
