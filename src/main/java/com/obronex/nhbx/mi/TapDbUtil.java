/*
 * Static wrappers that pass user, name, level, server and custom events straight to TapDB. init
 * has to run first; it registers the app with a fixed channel string and the current version from
 * Tools.
 */
package com.obronex.nhbx.mi;

import android.content.Context;

import com.tds.tapdb.sdk.TapDB;

import org.json.JSONObject;

public class TapDbUtil {
    public static void init(Context context) {
        TapDB.init(context,"YOUR_TAPDB_APP_ID","xiaomi_wd", Tools.getInstance().gerCurVersion());
    }

    public static void setUser(String accountId) {
        TapDB.setUser(accountId);
    }

    public static void setName(String name) {
        TapDB.setName(name);
    }

    public static void setLevel(int level) {
        TapDB.setLevel(level);
    }

    public static void onCharge(String orderID, String item, long cash, String payment) {
    }

    public static void setServer(String server) {
        TapDB.setServer(server);
    }

    public static void trackEvent(String key,JSONObject extra) {
        TapDB.trackEvent(key,extra);
    }
}
