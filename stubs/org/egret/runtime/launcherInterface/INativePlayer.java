// Stand-in for the Egret engine's INativePlayer (the engine is not served): only the callback type the app registers.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
