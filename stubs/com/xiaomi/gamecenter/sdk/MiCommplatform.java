// Stand-in for the Xiaomi game SDK (not served): no sign-in or billing service. Sign-in answers
// loginCode (0: an account made here, uid settable), billing answers unpaid unless a test calls setPaid(true),
// exit answers exitCode.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
    public static final int PAID = 0;
    public static final int UNPAID = -1;
    public static int loginCode = 0;
    public static int exitCode = 10001;
    private static boolean paid = false;
    private static MiCommplatform instance;

    public boolean userAgreed;
    public MiBuyInfo lastBuyInfo;
    public String uid = UUID.randomUUID().toString().substring(0, 8);

    public static MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public static void setPaid(boolean paid) {
        MiCommplatform.paid = paid;
    }

    public void onUserAgreed(Activity activity) {
        userAgreed = true;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        MiAccountInfo account = loginCode == 0 ? new MiAccountInfo(uid, UUID.randomUUID().toString()) : null;
        listener.finishLoginProcess(loginCode, account);
    }

    /**
     * Calls the listener at once on the caller's thread with PAID or UNPAID, unlike the Xiaomi
     * SDK, which answers only after its own payment screen closes.
     */
    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        lastBuyInfo = buyInfo;
        listener.finishPayProcess(paid ? PAID : UNPAID);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(exitCode);
    }
}
