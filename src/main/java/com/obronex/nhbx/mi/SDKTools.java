/*
 * A singleton that drives the Xiaomi game-center login and payment for StartActivity. init stores
 * the activity and calls sdkInit, which leads through checkUpdate to sdkLogin. A successful
 * miLogin passes the uid and session to getMemberID, which posts them to the game server; when the
 * reply has ret 1 it calls enterGame with the returned member ID, and failures go to showLogin or
 * showTips. purchase parses an order JSON, keeps the order and role IDs in fields, and calls
 * miUniPay. init must run first, because every callback uses the activity field, which starts out
 * null.
 */
package com.obronex.nhbx.mi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKTools {
	private static SDKTools instance;

	private StartActivity activity = null;

	private String  memberKey;
	private String memberID = "";

	//支付时需要使用到
	private String temp_order_id;
	private String temp_user_id;

	private int payStep = 0;

	/**
	 * The instance is created on the first call, and later calls return that same object.
	 */
	public static SDKTools getInstance() {
		if (instance == null) {
			instance = new SDKTools();
		}
		return instance;
	}

	public void init(StartActivity activity) {
		this.activity = activity;
		sdkInit();
	}

	/*
	 * 通用的提示框
	 * @param type 为1时，取消后重新初始化SDK
	 */
	private void showDialog(String str, final int type) {
		// Because the dialog is not cancelable, the user must choose one of its two buttons.
		AlertDialog dialog = new AlertDialog.Builder(this.activity, android.R.style.Theme_Material_Light_Dialog_Alert)
				.setMessage(str)
				.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NHBXApplication.appExit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Type 1 restarts the flow through sdkInit, which means the login runs
						// again; any other type just closes the dialog.
						if (type == 1) {
							sdkInit();
						}
					}
				}).setCancelable(false).create();
		dialog.show();

	}

	private void showLog(String str) {
		Log.d("WSNBB", str);
	}

	private void sdkInit() {
		checkUpdate();
	}

	/*
	 * 检查更新，目前直接进入登录
	 */
	private void checkUpdate() {
		sdkLogin();
	}

	/*
	 * 未成年人防沉迷提示，确定后退出游戏
	 */
	private void showAntiadd() {
		// The only button exits the app, and cancelling is disabled, so this dialog always ends
		// the game.
		AlertDialog dialog = new AlertDialog.Builder(this.activity, android.R.style.Theme_Material_Light_Dialog_Alert)
				.setMessage("亲爱的陛下，您的身份验证为未成年，根据相关要求，仅可在周五、周六、周日及法定节假日20时至21时进入游戏，请合理安排游戏时间。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NHBXApplication.appExit();
					}
				}).setCancelable(false).create();
		dialog.show();
	}

	/*
	 * 小米SDK登录函数
	 */
	public void sdkLogin() {
		Log.d("WSNBB","pre login ");
		// Behaviour "230" with status 0 marks the start of a login attempt.
		UserBehaviourTools.getInstance().uploadBehaviour("230", 0, "");
		MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
				Log.i("WSNBB","loginre" + code);
				// Code 0 continues to the server login. Code -18006 does nothing, and every other
				// code, -102 and -12 included, reopens the login screen through showLogin.
				switch (code) {
					case 0:
						// 登录成功
						// 获取用户的登录后的 UID (用户的唯一标识)
						final String uid = accountInfo.getUid();
						// 获取用户的登录的 Session
						final String session = accountInfo.getSessionId();
						getMemberID(uid, session);
						break;
					case -102:
						activity.showLogin();
						// 登录失败
						break;
					case -12:
						activity.showLogin();

						break;
					case -18006:
						break;
					default:
						activity.showLogin();
						break;
				}

			}
		});

	}

	private void getMemberID(String uid, String session) {
		UserBehaviourTools.getInstance().uploadBehaviour("310", 0, "");
		// The server's base address with the platform login path appended.
		String url = Tools.getInstance().SERVER_ADDRESS()+"/index.php/Login/platform_login";
		StringFormRequest mRequest = new StringFormRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject js = new JSONObject(response);
					// For behaviour "310", status 0 marks the request, -1 a reply without ret 1,
					// -2 a reply that cannot be parsed as JSON, and -3 a network error.
					if(js.getInt("ret") == 1){
						memberID = js.getString("member_id");
						activity.enterGame(memberID);

					}else{
						activity.showTips(" login fail : "+js.getString("msg"));
						UserBehaviourTools.getInstance().uploadBehaviour("310", -1, "");
					}
				} catch (Exception e) {
					e.printStackTrace();
					activity.showTips(" login fail : "+response);
					UserBehaviourTools.getInstance().uploadBehaviour("310", -2, "");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				activity.showTips(" login failed "+error.toString());
				UserBehaviourTools.getInstance().uploadBehaviour("310", -3, "");
			}
		});
		mRequest.setParams("platform_id", "15");

		// The uid and session travel together as one JSON string in the form field "query", for
		// example {"uid":"123","session":"abc"}.
		JSONObject js = new JSONObject();
		try {
			js.put("uid", uid);
			js.put("session", session);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mRequest.setParams("query", js.toString());

		// Caching is turned off so Volley never answers a login with a stored response.
		mRequest.setShouldCache(false);
		// Every login request, retries included, goes on the app's one Volley queue.
		UserBehaviourTools.getInstance().getRequestQueue().add(mRequest);
	}

	public void purchase(String json) {

		// These defaults apply to any field not reached before a JSONException. If "vip" is
		// missing, for example, price and cpOrder are already read but cpUserInfo and user stay
		// "1", and the payment still goes ahead.
		String price = "1";
		String cpOrder = "";
		String cpUserInfo = "1";
		String user = "1";
		try {
			JSONObject js = new JSONObject(json);
			price = js.getString("price");
			cpOrder = js.getString("orderId");
			// These values are read only so that a missing key stops parsing; the results are
			// discarded.
			js.getString("balance");
			js.getString("vip");
			js.getString("level");
			js.getString("name");
			js.getString("serverName");
			js.getString("ghName");
			cpUserInfo = js.getString("cpUserInfo");
			user = js.getString("roleID");
		} catch (JSONException e) {
			e.printStackTrace();
			activity.showTips("订单异常，请稍后再试");
		}
		// The IDs are stored in fields so the pay callback can read them, and a second purchase
		// before the first callback overwrites them.
		temp_order_id = cpOrder;
		temp_user_id = user;

		final MiBuyInfo miBuyInfo = new MiBuyInfo();
		miBuyInfo.setCpOrderId(cpOrder);
		miBuyInfo.setCpUserInfo(cpUserInfo);
		// The price string becomes the amount directly, so "12" gives 12; a value that is not a
		// whole number throws NumberFormatException here.
		miBuyInfo.setAmount(Integer.valueOf(price));
		MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, new OnPayProcessListener() {
			@Override
			public void finishPayProcess(int code) {
				switch (code) {
					// Only code 0 reports the stored order and role IDs to paySucc; every other
					// result code is ignored here.
					case 0:
						activity.paySucc(temp_order_id, temp_user_id);

					default:
						break;
				}
				// 如果关闭了 SDK 的 Toast ，可在此处理返回信息。可根据返回值
				// 处理 UI。如果没有关闭 SDK 的 Toast，则此处不需要处理。
			}
		});

	}

	/**
	 * Pause, Resume and ActivityResult are empty, so calling them has no effect.
	 */
	public void Pause() {

	}

	public void Resume() {

	}

	public void ActivityResult(int requestCode, int resultCode, Intent data) {

	}
}
