/*
 * Launch activity that holds the game back until the player has agreed to the user agreement and a
 * network is available, then starts the hot-update check and the game engine and passes game,
 * payment and hot-update events to a GameController. onCreate sets up the layout and the lists,
 * then alertUserAgreement either goes on at once when consent was saved earlier or shows a consent
 * dialog whose accept button saves consent and then calls goToGame. goToGame is static and works
 * through selfInstance, so it needs onCreate to have stored that reference. The forwarding methods
 * call gameController directly, so they expect launchEngine to have run first.
 */
package com.obronex.nhbx.mi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.nhbx.mi.util.SignCheckUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity{
    public static final String LOG_TAG = "WSNBB";

    private Context context;

    public static final String SERVER_ADD ="https://api.studio.example/";
    public static final String apptype="15";

    /**
     * Message codes built by offset from a base value: LOGIN_FAIL is 65537 and LOGIN_FAIL2 is
     * 65538.
     */
    public static final int LOGIN_SUCCESS = 65536;
    public static final int LOGIN_FAIL = LOGIN_SUCCESS +1;
    public static final int LOGIN_FAIL2 = LOGIN_SUCCESS +2;


    /**
     * Values here are 131072, 131073 and 131075; the step from UPDATE to EXCEPTION is 3, not 2.
     */
    public static final int UPDATE = 131072; // 更新
    public static final int NOT_UPDATE = UPDATE +1; // 不更新
    public static final int EXCEPTION = UPDATE +3;//有异常

    /**
     * Offsets are not in declaration order: NAMENOTFOUNDEXCEPTION is 8200, CONN_SERVER_FAIL is
     * 8201 and SERVER_RET_ERROR is 8208, so each code is distinct.
     */
    public static final int GAME_UPDATE = 8196;
    public static final int JSON_EXCEPTION = GAME_UPDATE+1;
    public static final int MALFORMEDURLEXCEPTION = GAME_UPDATE+2;
    public static final int IO_EXCEPTION = GAME_UPDATE+3;
    public static final int CONN_SERVER_FAIL= GAME_UPDATE+5;
    public static final int NAMENOTFOUNDEXCEPTION= GAME_UPDATE+4;
    public static final int SERVER_RET_ERROR = GAME_UPDATE + 12;

    /**
     * Copies of GameController's codes, so callers that only hold StartActivity use the same
     * values.
     */
    public static final int A_2_G_ShowError = GameController.A_2_G_ShowError;
    public static final int A_2_G_ShowExceotion = GameController.A_2_G_ShowExceotion;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed.
     */
    private static StartActivity selfInstance;

    public ArrayList<String> versionList;
    public ArrayList<String> zipDownloadList;
    public ArrayList<String> zipSizeList;
    /**
     * Null until launchEngine runs; onResume, onPause and onKeyDown check for null, while the
     * forwarding methods below need the engine to exist.
     */
    private GameController gameController=null;

    private android.app.AlertDialog exit_dialog;
    private boolean hotFixed=false;

    /**
     * 每个activity只会被调用一次
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A second instance finishes at once while the first lives, so the static selfInstance
        // keeps pointing at it; goToGame and showTips rely on that reference. onDestroy clears it.
        if(selfInstance!=null&&!selfInstance.equals(this)){
            Log.d(LOG_TAG,"Warning!Reduplicate game activity was detected.Activity will finish immediately.");
            finish();
            return;
        }else{
            selfInstance = this;
        }
        context = this;
        Tools.getInstance().hideVirtualKeyboard(selfInstance);
        // Layout and lists come before the consent step, because with saved consent
        // alertUserAgreement calls goToGame straight from this onCreate call.
        initLayer();
        initData();
        alertUserAgreement();
        Log.d(LOG_TAG,"Startactivity onCreate");
    }

    private void alertUserAgreement(){
        // Consent is kept in a private preferences file and key both named userAgreementResult; a
        // missing key reads as false, so a first launch always shows the dialog.
        SharedPreferences userAgreementResult = this.getSharedPreferences("userAgreementResult", MODE_PRIVATE);
        boolean havelook = userAgreementResult.getBoolean("userAgreementResult", false);
        if (havelook) {
            // Returning player: consent is reported to the SDK again on every launch before going
            // on to the game.
            MiCommplatform.getInstance().onUserAgreed(this);
            UserBehaviourTools.getInstance().saveInfo("deviceInfo", "Launchyhxy", "1");
            goToGame();
        } else {
            // Behaviour code "120" records the consent step: 0 when the dialog is shown, 1 on
            // accept and -1 on refuse.
            UserBehaviourTools.getInstance().uploadBehaviour("120", 0, "");
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            builder.setTitle("用户协议隐私政策");
            String message = "    我们依据最新的法律,向您说明本游戏的用户协议及隐私政策特此向您推送提示，请您阅读并充分理解相关条款。<br/><br/>我们承诺：<br/>我们会严格按照《网络安全法》等保护您的个人信息，如果未经您的授权，我们不会使用您的个人信息用于您未授权的其他途径或目的。<br/><br/>您点击同意，即表示您已经阅读并同意更新后的《用户协议》及《隐私政策》。<br/><br/>查看完整版<a href=\"https://cdn.studio.example/html/terms.html\">《用户协议》</a>和<a href=\"https://cdn.studio.example/html/privacy.html\">《隐私政策》</a>";
            builder.setMessage(Html.fromHtml(message));
            // Back presses and taps outside cannot close the dialog, so the player has to pick one
            // of the two buttons.
            builder.setCancelable(false);
            // 设置确认按钮
            builder.setPositiveButton("同意", (dialog, which) -> {
                // Consent is stored before going on, so the next launch skips the dialog; apply
                // writes in the background.
                SharedPreferences.Editor edit = userAgreementResult.edit();
                edit.putBoolean("userAgreementResult", true);
                edit.apply();
                dialog.dismiss();
                MiCommplatform.getInstance().onUserAgreed(StartActivity.this);
                UserBehaviourTools.getInstance().saveInfo("deviceInfo", "Launchyhxy", "1");
                UserBehaviourTools.getInstance().uploadBehaviour("120", 1, "");
                goToGame();
            });
            // 设置取消按钮
            builder.setNegativeButton("拒绝", (dialog, which) -> {
                UserBehaviourTools.getInstance().uploadBehaviour("120", -1, "");
                dialog.dismiss();
                // Refusing stores nothing, so the dialog appears again on the next launch.
                NHBXApplication.appExit();
            });
            // 显示对话框
            AlertDialog dialog = builder.create();
            dialog.show();
            // 查找消息文本视图并启用链接点击
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    /**
     * Checks the app signature with SHA1 and goes to the game on a match; otherwise a dialog that
     * cannot be cancelled offers only an exit button.
     */
    public void checkSign(){
        SignCheckUtil signCheck = new SignCheckUtil(context, "SHA1");
        if (signCheck.check()) {
            goToGame();
        } else {
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage("应用签名异常，请前往应用市场下载官方应用")
                    .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NHBXApplication.appExit();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    private void initLayer(){
		setContentView(R.layout.activity_start);
        //更换背景
        ImageView bg= findViewById(R.id.background);
        Tools.getInstance().changeBgShow(bg,this);
    }

    private void initData(){
        versionList = new ArrayList<String>();
        zipDownloadList = new ArrayList<String>();//http下载的列表
        zipSizeList = new ArrayList<String>();//http下载大小
    }

    /**
     * launchEngine runs as soon as checkAllVersion returns; this method does not wait for any
     * other signal from the hot-update check.
     */
    private void initSDK(){
        // step 1. 检测热更版本
        HotFixTools.getInstance().checkAllVersion(this);

        // step 2. 更新检测完毕 或者无需热更新直接加载引擎
        launchEngine();
    }

    /**
     * Starts TapDB analytics and then the device check of UserBehaviourTools.
     */
    public void initSDK2(){
        TapDbUtil.init(this);
        UserBehaviourTools.getInstance().checkDeviceExist(true);
    }

    /**
     * Builds a new controller on each call and starts the engine on the thread that reached
     * goToGame.
     */
    private void launchEngine(){
        gameController = new GameController();
        gameController.initEngine(this);

        Tools.getInstance().hideVirtualKeyboard(this);
    }

    /**
     * Restarts on the UI thread on the existing controller: shows the background again, exits the
     * current game and starts the engine again, so launchEngine must have run before.
     */
    public void launchRealEngine(){
        final StartActivity activity=this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBackgroundVisible(true);
                gameController.exitGame();
                gameController.initEngine(activity);
            }
        });
    }

    /**
     * 进入游戏（淡出脚底），开始游戏
     * @param mid　用户id
     */
    public void enterGame(String mid)
    {
        // The user id is saved for behaviour tracking before the controller enters the game with
        // it.
        UserBehaviourTools.getInstance().saveMid(mid);
        gameController.enterGame(mid);

        Tools.getInstance().hideVirtualKeyboard(this);
    }

    public void payCallBack(){
        gameController.payCallBack();
    }
    public void paySucc(String orderId,String userId){
        gameController.paySucc(orderId,userId);
    }
    /**
     * 联网检查、线检查
     */
    public static void goToGame()
    {
        // With no usable network the error screen opens and neither the hot-update check nor the
        // engine starts; selfInstance must already be set.
        if(!selfInstance.isNetworkConnected(selfInstance.context)){
            selfInstance.showTipError("陛下,您似乎没有可用的网路哦,重新启动后.开始游戏吧~~");
            return;
        }

        Log.d("wsnbb","goToGame");
        //热更、SDK初始化、启动引擎
        selfInstance.initSDK();
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * whether the active network is available.
     */
    private boolean isNetworkConnected(Context context) {
        if (context == null)
            return false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo != null)
            return networkInfo.isAvailable();

        return false;
    }

    /**
     * 显示连接错误界面
     * @param tip  提示内容
     */
    private void showTipError(String tip){
        // The error screen reuses DownloadActivity: the tip text goes in the url field, with
        // downloadType 10086 in place of the 1 that apkUpdate sends.
        JSONObject apkData=new JSONObject();
        try {
            apkData.put("url",tip);
            apkData.put("apkSize",1);
            apkData.put("downloadType",10086);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this,DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The JSON object is sent as a string extra named apkData, the same key that apkUpdate
        // uses.
        intent.putExtra("apkData",apkData.toString());
        startActivity(intent);
    }

    /**
     * 应用更新
     * @param url 更新包地址
     * @param apkSize 更新包大小
     */
    public void apkUpdate(String url,String apkSize){
        JSONObject apkData=new JSONObject();
        try {
            apkData.put("url",url);
            apkData.put("apkSize",apkSize);
            apkData.put("downloadType", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this,DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("apkData",apkData.toString());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG,"onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on so the SDK can handle requests it started.
        SDKTools.getInstance().ActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        Log.d(LOG_TAG,"onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume(){
        Log.d(LOG_TAG,"onResume");
        super.onResume();
        Tools.getInstance().hideVirtualKeyboard(this);

        // The controller and the SDK are resumed only once the engine exists; before goToGame gets
        // that far there is nothing to resume.
        if(gameController!=null){
            gameController.Resume();
            SDKTools.getInstance().Resume();
        }
    }

    //sdk登录
    public void sdkLogin(){
        // Each call starts a new background thread for the login, so two calls run two logins at
        // once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SDKTools.getInstance().sdkLogin();
            }
        }).start();
    }

    @Override
    protected void onPause(){
        Log.d(LOG_TAG,"onPause");
        super.onPause();
        if(gameController!=null){
            gameController.Pause();
            SDKTools.getInstance().Pause();
        }
    }

    @Override
    protected void onStop(){
        Log.d(LOG_TAG,"onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        Log.d(LOG_TAG,"onDestroy");
        super.onDestroy();
        // A duplicate instance that finished early in onCreate never matches here, so it cannot
        // clear the live reference.
        if(selfInstance==this){
            selfInstance = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(LOG_TAG,"onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            Tools.getInstance().hideVirtualKeyboard(this);
        }
    }

    public void showTips(final String txt){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toast uses selfInstance as its context rather than the Runnable's enclosing
                // instance.
                Toast.makeText(selfInstance, txt, Toast.LENGTH_LONG).show();
            }
        });
    }

    /*监听手机的返回事件*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is used up and does nothing until the player has entered the game, so it cannot
            // close the launch screen.
            if (gameController == null || !gameController.isEnterGame()) {
                return true;
            }
            // Exit goes through the SDK's exit prompt; any code other than 10001 leaves the game
            // running.
            MiCommplatform.getInstance().miAppExit(StartActivity.this, new OnExitListner() {
                @Override
                public void onExit(int code) {
                    // 10001: 用户确认退出
                    if (code == 10001) {
                        NHBXApplication.appExit();
                    }
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 取消离开游戏界面
     */
    private void cancelExitDialog() {
        exit_dialog.dismiss();
        Tools.getInstance().hideVirtualKeyboard(this);
    }

    public void setBackgroundVisible(boolean visible){
        ImageView background = findViewById(R.id.background);
        // GONE also removes the background from layout, unlike INVISIBLE.
        background.setVisibility(visible?View.VISIBLE:View.GONE);
    }


    public void checkUpdateFinfish(){
        //通知引擎更新结束
        gameController.checkAllLoaded();
    }

    public void gameShowTip(final int type, final String tip){
        // Type and tip are joined with '&', for example type 3 and tip "ok" become "3&ok"; an '&'
        // inside the tip is passed on unchanged.
        gameController.gameOperationCb(type+"&"+tip);
    }

    public void noticeGameDownPro(int state, int index, long loaded, long fileSize, String url){
        gameController.hotfixProcess(state,index,loaded,fileSize,url);
    }

    public void showLogin(){
        gameController.showLogin();
    }

    public void updateEnd(){
        gameController.updateEnd();
    }

    //通知引擎开始解压
    public void unziping(){
        gameController.unziping();
    }

    public boolean isHotFixed(){
        return hotFixed;
    }
}
