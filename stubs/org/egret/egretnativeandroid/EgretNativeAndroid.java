// Stand-in for the Egret engine (not served): renders nothing. It keeps the page it loads, the
// interfaces the app registers and, in order, what the app sends the game; callFromGame plays the
// game page's part.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EgretNativeAndroid {
    /** The engine created last: the one the game page runs in. */
    public static volatile EgretNativeAndroid last;

    public final Config config = new Config();
    public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    public String url;
    public String state = "created";
    private final Map<String, INativePlayer.INativeInterface> interfaces = new ConcurrentHashMap<>();
    private final FrameLayout rootFrameLayout;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
        last = this;
    }

    public boolean initialize(String url) {
        this.url = url;
        state = "running";
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        sent.add(name + "|" + message);
        Log.d("Egret", "to game: " + name + "|" + message);
    }

    public void resume() {
        state = "running";
    }

    public void pause() {
        state = "paused";
    }

    public void exitGame() {
        state = "exited";
        if (rootFrameLayout.getParent() != null) {
            ((ViewGroup) rootFrameLayout.getParent()).removeView(rootFrameLayout);
        }
    }

    /** The game page calls the interface the app registered under this name. */
    public void callFromGame(String name, String message) {
        interfaces.get(name).callback(message);
    }
}
