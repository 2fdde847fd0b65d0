/*
 * Bridges an Egret native web game and the Android host. initEngine creates the engine, registers
 * named external interfaces that the game's JavaScript calls, and attaches the engine's root view
 * to the activity layout. Incoming calls are routed to SDK login, payment, analytics and
 * hot-update helpers, while the public methods push results back through callExternalInterface
 * under names such as hotFixCb and payCallBack. Startup acts in checkAllLoaded only when both the
 * game's checkHotFix call has set isLoadFinish and HotFixTools reports its check finished. Payment
 * confirmation polls a server through Volley, with paySucc, checkOrder and the timer retries
 * sharing temp_order_id, temp_user_id and payStep.
 */
package com.obronex.nhbx.mi;

import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.Timer;
import java.util.TimerTask;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class GameController {
    /**
     * These codes come from the first &-separated field of a gameOperationCb message: the 1xx
     * codes make Android act, and 201 and 202 are sent back to the game unchanged through
     * downloadOperation.
     */
    public static final int A_2_G_ShowError = 201;//安卓->游戏  下载失败提示
    public static final int A_2_G_ShowExceotion = 202;//安卓->游戏  下载异常提示
    public static final int G_2_A_ReDownload = 104;//游戏->安卓  游戏通知安卓开始下载热更zip包
    public static final int G_2_A_ExitGame = 105;//游戏->安卓  游戏退出游戏
    public static final int G_2_A_SDKLogin = 106;//游戏->安卓  登录SDK

    //游戏主activity
    private StartActivity activity;
    //启动游戏的时候实例化的
    private EgretNativeAndroid nativeAndroid;

    //egret资源是否加载完成（注：指EgretEngine资源，而非游戏中用的资源）
    private boolean isLoadFinish = false;
    //订单重试次数
    private int payStep = 0;

    //cp订单号
    private String temp_order_id;
    //游戏内角色ID
    private String temp_user_id;

    private String productName;
    private String productAmount;

    /**
     * Must run before the other methods, because the listener registrations and most bridge calls
     * use nativeAndroid without a null check. The engine is created and its listeners registered
     * before its root FrameLayout is added to startGameLayer, filling it in both dimensions.
     */
    public void initEngine(StartActivity activity) {
        this.activity = activity;
        launchEngine();
        addListener();
        RelativeLayout rlGame = activity.findViewById(R.id.startGameLayer);
        FrameLayout.LayoutParams paramGame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rlGame.addView(nativeAndroid.getRootFrameLayout(), paramGame);
    }

    private void launchEngine() {
        nativeAndroid = new EgretNativeAndroid(activity);
        String preloadPath = Tools.getInstance().getPreloadPath(activity);
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.preloadPath = preloadPath;

        //初始化引擎，加载游戏入口页面
        nativeAndroid.initialize("https://cdn.game.example/gong3/test/index.html");
    }

    private void addListener() {
        //游戏初始化时下发应用信息
        addInitGameListener();
        //通知安卓游戏引擎加载完成,同时可以获取热更新信息回调给游戏
        addCheckHotFixListener();
        //游戏发起登出
        addSignOutListener();
        //游戏发起支付
        addPayListener();
        //游戏发起bug反馈
        addBugReportListener();
        //隐藏键盘
        addHideVirtualKeyboard();
        //游戏获取本地版本号,安卓返回是从哪个包启动游戏版本号
        addVersionListener();
        //游戏主动上报游戏内用户信息
        addUploadDataListener();
        //游戏主动上报用户等级
        addUploadLvlListener();
        //用户行为上报（含用户协议）
        addBehaviourListener();
        //游戏通知安卓执行操作（下载资源、退出、登录）
        addGameOperationListener();
        //游戏开始，隐藏启动背景
        addHideBackgroundListener();
    }

    /**
     * 游戏初始化时，向游戏下发应用信息
     */
    private void addInitGameListener() {
        // The game's message is ignored, and each initgame call is answered by setAppInfo.
        nativeAndroid.setExternalInterface("initgame", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                setAppInfo();
            }
        });
    }

    /**
     * Sends three fixed key/value pairs to the game as a JSON string; if any put throws
     * JSONException, nothing is sent.
     */
    private void setAppInfo() {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("MXTag", "xiaomi_wd");
            dataObj.put("startWay", 2);
            dataObj.put("app_yhxy", 1);
        } catch (JSONException e) {
            return;
        }
        nativeAndroid.callExternalInterface("setAppInfo", dataObj.toString());
    }

    /**
     * 游戏开始后隐藏启动背景
     */
    private void addHideBackgroundListener() {
        nativeAndroid.setExternalInterface("gameStart", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                activity.setBackgroundVisible(false);
            }
        });
    }

    /**
     * 游戏加载完成，第一次进行热更新判断，
     * 游戏要开始检查热更新,
     */
    private void addCheckHotFixListener() {
        nativeAndroid.setExternalInterface("checkHotFix", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // isLoadFinish is never reset here. checkAllLoaded does nothing until HotFixTools
                // also reports its check finished, so it must be called again after that for
                // startup to go on.
                isLoadFinish = true;
                checkAllLoaded();
            }
        });
    }

    /**
     * 游戏内切换/注销事件（暂无处理）
     */
    private void addSignOutListener() {
        nativeAndroid.setExternalInterface("signOut", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
            }
        });
    }

    /**
     * 游戏支付
     */
    private void addPayListener() {
        nativeAndroid.setExternalInterface("payProducts", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                payProducts(message);
            }
        });
    }

    //bug反馈
    private void addBugReportListener() {
        nativeAndroid.setExternalInterface("bugReport", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {

            }
        });
    }

    //当前包版本号
    private void addVersionListener() {
        nativeAndroid.setExternalInterface("getDownloadVersion", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //返回从哪个包启动游戏版本号
                String version = Tools.getInstance().gerCurVersion();
                // The version is not returned from the callback; it is sent as a separate call, so
                // the game must listen on downloadVersion.
                nativeAndroid.callExternalInterface("downloadVersion", version);
            }
        });
    }

    private void addHideVirtualKeyboard() {
        nativeAndroid.setExternalInterface("hideVirtualKeyboard", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Tools.getInstance().hideVirtualKeyboard(activity);
            }
        });
    }

    //游戏用户信息上报给TapDB
    private void addUploadDataListener() {
        nativeAndroid.setExternalInterface("uploadUserData", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    // Expects user&name&server. The setters run in order, so "42&Bob" sets the
                    // user and name, then the missing third field throws and the catch drops the
                    // error, leaving the server unset.
                    String[] argArr = message.split("&");
                    TapDbUtil.setUser(argArr[0]);
                    TapDbUtil.setName(argArr[1]);
                    TapDbUtil.setServer(argArr[2]);
                } catch (Exception e) {

                }
            }
        });
    }

    //上报用户等级给TapDB
    private void addUploadLvlListener() {
        nativeAndroid.setExternalInterface("uploadUserLevel", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message must be a plain decimal integer such as "12"; Integer.parseInt
                // throws NumberFormatException otherwise, and this callback has no catch.
                TapDbUtil.setLevel(Integer.parseInt(message));
            }
        });
    }

    //用户行为数据上报
    private void addBehaviourListener() {
        nativeAndroid.setExternalInterface("uploadLaunchStep", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Expects step|clickType, with the pipe escaped because split takes a regex. For
                // example "startScene|1" becomes funId "320" with clickType 1, while a step name
                // not listed below is uploaded with its own name as funId.
                String[] argArr = message.split("\\|");
                String funId = argArr[0];
                int clickType = Integer.parseInt(argArr[1]);
                if (argArr[0].equals("Launchyhxy")) {
                    if (clickType == 1) {
                        // Agreement is saved before the gate below, so this same Launchyhxy event,
                        // with clickType 1, is already uploaded as funId "120". Any other
                        // clickType leaves agreement unsaved.
                        MiCommplatform.getInstance().onUserAgreed(activity);
                        UserBehaviourTools.getInstance().saveInfo("deviceInfo", "Launchyhxy", "1");
                    }
                    funId = "120";
                } else if (argArr[0].equals("startScene")) {
                    funId = "320";
                } else if (argArr[0].equals("shiming")) {
                    funId = "330";
                } else if (argArr[0].equals("createRole")) {
                    funId = "340";
                } else if (argArr[0].equals("initRole")) {
                    UserBehaviourTools.getInstance().createRole();
                    funId = "345";
                }
                String isUserAgreed = UserBehaviourTools.getInstance().getSaveInfo("deviceInfo", "Launchyhxy");
                // Events sent before agreement is saved are dropped, not queued.
                if (!isUserAgreed.equals("1")) return;
                UserBehaviourTools.getInstance().uploadBehaviour(funId, clickType, "");
            }
        });
    }

    //游戏通知安卓执行操作
    private void addGameOperationListener() {
        nativeAndroid.setExternalInterface("gameOperationCb", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                gameOperationCb(message);
            }
        });
    }

    public void gameOperationCb(String message) {
        // Only the text before the first & selects the action. The whole message is kept, so
        // "201&reason" reaches downloadOperation intact. An unknown code matches no case and does
        // nothing.
        int gameOperationType = Integer.parseInt(message.split("&")[0]);
        switch (gameOperationType) {
            //游戏通知安卓登录SDK
            case G_2_A_SDKLogin:
                activity.sdkLogin();
                break;
            //游戏提出重下整包
            case G_2_A_ReDownload:
                HotFixTools.getInstance().downloadZip();
                break;
            //游戏通知返回安卓退出游戏
            case G_2_A_ExitGame:
                NHBXApplication.appExit();
                break;
            //安卓通知游戏下载失败
            case A_2_G_ShowError:
            //安卓通知游戏下载异常
            case A_2_G_ShowExceotion:
                Log.d("WSNBB", "A_2_G_ShowExceotion");
                Log.d("WSNBB", message);
                nativeAndroid.callExternalInterface("downloadOperation", message);
                break;
        }
    }

    /**
     * 热更新进度
     */
    public void hotfixProcess(int process, int progress, long currentFileSize, long totalFileSize, String errorMsg) {
        // Joins the values with pipes, e.g. 1|50|1024|2048|null, because string concatenation
        // writes a null errorMsg as the text null.
        String progressStr = process + "|" + progress + "|" + currentFileSize + "|" + totalFileSize + "|" + errorMsg;
        nativeAndroid.callExternalInterface("hotFixProgress", progressStr);
    }

    //发起支付
    private void payProducts(String message) {
        SDKTools.getInstance().purchase(message);
    }

    /**
     * Resets payStep so each order gets the full retry budget. checkOrder reads the order and user
     * from the fields, so calling paySucc again during polling makes the remaining retries query
     * the new order.
     */
    public void paySucc(String temp_order_id, String temp_user_id) {
        this.temp_order_id = temp_order_id;
        this.temp_user_id = temp_user_id;
        payStep = 0;
        checkOrder();
    }

    private void checkOrder() {
        // The ids are joined into the query string without URL encoding, and the request is a POST
        // with that URL.
        String params = "order_id=" + temp_order_id + "&user_id=" + temp_user_id;
        String url = "https://pay.game.example/index.php/Pay/pb_log?" + params;
        // A Volley error shows a tip and ends polling, because only the success handler schedules
        // a retry.
        StringFormRequest orderStringRequest = new StringFormRequest(Request.Method.POST, url,
                response -> {
                    // The body must be a bare integer. A status of 4, or any value outside 1 to 5,
                    // ends polling with no message to the game. Status 5 sends the same "mxfs"
                    // payload as payCallBack().
                    int mPayStatus = Integer.parseInt(response);
                    if (mPayStatus == 4)
                        return;
                    if (mPayStatus < 1 || mPayStatus > 5)
                        return;
                    switch (mPayStatus) {
                        case 3: //订单未完成，定时重新查询
                            // Code 3 re-queries every 1600 ms up to 40 times, so the game waits
                            // about 64 seconds before getting "订单超时". Each order starts its
                            // count from 0 in paySucc.
                            if (payStep < 40) {
                                payStep++;
                                queryTimer();
                            } else {
                                payStep = 0;
                                nativeAndroid.callExternalInterface("payCallBack", "订单超时");
                            }
                            break;
                        case 1:
                            nativeAndroid.callExternalInterface("payCallBack", "参数错误");
                            break;
                        case 2:
                            nativeAndroid.callExternalInterface("payCallBack", "订单不存在");
                            break;
                        case 5:
                            nativeAndroid.callExternalInterface("payCallBack", "mxfs");
                            break;
                    }
                },
                error -> activity.showTips(" pay error : " + error.toString()));
        // Caching is off so each poll reaches the server instead of reusing an earlier status-3
        // answer.
        orderStringRequest.setShouldCache(false);
        // Every query, including each timer retry, goes on the app's one Volley queue.
        UserBehaviourTools.getInstance().getRequestQueue().add(orderStringRequest);
    }

    public void queryTimer() {
        // Each retry creates its own Timer and cancels it when its one task runs, so the thread
        // ends. checkOrder then runs on the Timer thread, not on the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                checkOrder();
            }
        }, 1600L);
    }

    /**
     * 热更新的检查
     * 两次检查,
     * 1:egret引擎已经加载完成，已经调用过初始化和热更新接口
     * 2:热更新内部加载完成
     */
    public void checkAllLoaded() {
        //当游戏加载完成以及Egret封装的热更新加载完成后才进行热更新和游戏启动验证
        if (isLoadFinish && HotFixTools.getInstance().isCheckFinish()) {
            //如果游戏需要热更新
            if (HotFixTools.getInstance().isNeedHotFix()) {
                //需要热更新通知游戏
                String[] update = HotFixTools.getInstance().getUpdateSize().split("&");
                // getUpdateSize must hold two &-separated values; "300&5" reaches the game as
                // "1|300|5".
                nativeAndroid.callExternalInterface("hotFixCb", "1|" + update[0] + "|" + update[1]);
            } else {
                // If agreement is not yet saved, this branch saves it and returns before SDK init.
                // initSDK2 and SDKTools.init run only when the flag was already "1" on entry, so
                // they need a later checkAllLoaded call.
                String isUserAgreed = UserBehaviourTools.getInstance().getSaveInfo("deviceInfo", "Launchyhxy");
                if (!isUserAgreed.equals("1")) {
                    MiCommplatform.getInstance().onUserAgreed(activity);
                    UserBehaviourTools.getInstance().saveInfo("deviceInfo", "Launchyhxy", "1");
                    return;
                }
                activity.initSDK2();
                SDKTools.getInstance().init(activity);
            }
        }
    }

    /**
     * The hotFixCb codes sent from this class are 0 here, 1 with sizes when an update is needed,
     * and 2 from updateEnd.
     */
    public void showLogin() {
        nativeAndroid.callExternalInterface("hotFixCb", "0");
    }

    public void updateEnd() {
        nativeAndroid.callExternalInterface("hotFixCb", "2");
    }

    public void enterGame(String memberID) {
        nativeAndroid.callExternalInterface("switch_memberID", memberID);
    }

    public void payCallBack() {
        nativeAndroid.callExternalInterface("payCallBack", "mxfs");
    }

    public void unziping() {
        nativeAndroid.callExternalInterface("unziping", "");
    }

    /**
     * Tells the game to turn music on before resuming the engine. The null check covers calls made
     * before initEngine or after exitGame.
     */
    public void Resume() {
        if (nativeAndroid != null) {
            Log.d("WSNBB", "nativeResume");
            nativeAndroid.callExternalInterface("musicCallBack", "open");
            nativeAndroid.resume();
        }
    }

    public void Pause() {
        if (nativeAndroid != null) {
            // The music-off message goes to the game before the engine pauses.
            nativeAndroid.callExternalInterface("musicCallBack", "close");
            nativeAndroid.pause();
        }
    }

    //是否进入游戏
    public boolean isEnterGame() {
        // True once the game has called checkHotFix; it says nothing about login or SDK state.
        return isLoadFinish;
    }

    //-----------框架控件------------------
    //游戏退出
    public void exitGame() {
        if (nativeAndroid != null) {
            nativeAndroid.exitGame();
            // Clearing the reference turns later Resume and Pause calls into no-ops; the other
            // methods here do not check for null.
            nativeAndroid = null;
        }
    }

}
