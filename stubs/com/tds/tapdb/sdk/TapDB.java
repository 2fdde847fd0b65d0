// Stand-in for TapDB (not served): keeps and logs what the app reports.
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each value in a static field and each event in a list, and writes them to the log; it
 * sends nothing, unlike TapDB, which reports them to its analytics service.
 */
public class TapDB {
    public static String appId, channel, version, user, name, server;
    public static int level;
    public static final List<String> events = new ArrayList<String>();

    public static void init(Context context, String appId, String channel, String version) {
        TapDB.appId = appId;
        TapDB.channel = channel;
        TapDB.version = version;
        Log.d("TapDB", "init " + appId + " " + channel + " " + version);
    }

    public static void setUser(String user) {
        TapDB.user = user;
        Log.d("TapDB", "user " + user);
    }

    public static void setName(String name) {
        TapDB.name = name;
        Log.d("TapDB", "name " + name);
    }

    public static void setLevel(int level) {
        TapDB.level = level;
        Log.d("TapDB", "level " + level);
    }

    public static void setServer(String server) {
        TapDB.server = server;
        Log.d("TapDB", "server " + server);
    }

    public static void trackEvent(String key, JSONObject extra) {
        events.add(key + " " + extra);
        Log.d("TapDB", "event " + key + " " + extra);
    }
}
