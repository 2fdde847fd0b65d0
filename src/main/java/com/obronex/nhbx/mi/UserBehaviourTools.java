/*
 * Shares server calls and stored values. setContext must run first: it takes the application
 * context and builds the one Volley queue used by this class and HotFixTools. Every request from
 * newRequest carries the device id, the member id last given to saveMid and the app type. Reports
 * sent before saveMid therefore go out with an empty member id. Stored values live in private
 * SharedPreferences files named by the caller.
 */
package com.obronex.nhbx.mi;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.UUID;

/**
 * 用户行为上报，应用的简单键值存储（SharedPreferences），以及全应用共用的 Volley 队列
 */
public class UserBehaviourTools {
	private static UserBehaviourTools instance;

	private Context context;
	private RequestQueue requestQueue;
	/**
	 * Stays empty until saveMid is called.
	 */
	private String mid = "";

	public static UserBehaviourTools getInstance() {
		if (instance == null) {
			instance = new UserBehaviourTools();
		}
		return instance;
	}

	public void setContext() {
		context = NHBXApplication.getContext();
		requestQueue = Volley.newRequestQueue(context);
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public void saveInfo(String name, String key, String value) {
		// apply writes to disk in the background, but getSaveInfo sees the new value at once.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public String getSaveInfo(String name, String key) {
		// A missing key reads as "", which callers here treat as unset.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
	}

	public void saveMid(String mid) {
		this.mid = mid;
	}

	//设备标识，第一次使用时生成并保存
	private String getDeviceId() {
		// The first call stores a random UUID, so the id stays the same across launches while app
		// data remains.
		String deviceId = getSaveInfo("deviceInfo", "deviceId");
		if (deviceId.equals("")) {
			deviceId = UUID.randomUUID().toString();
			saveInfo("deviceInfo", "deviceId", deviceId);
		}
		return deviceId;
	}

	public void uploadBehaviour(String funId, int clickType, String extra) {
		// The reply is ignored; failures are only logged by newRequest's error listener.
		StringFormRequest request = newRequest("/index.php/Behaviour/upload", response -> {});
		request.setParams("fun_id", funId);
		request.setParams("click_type", String.valueOf(clickType));
		request.setParams("extra", extra);
		// This is the hot-updated resource version, not only the package version.
		request.setParams("version", Tools.getInstance().gerCurVersion());
		requestQueue.add(request);
	}

	/**
	 * 查询设备是否已登记，未登记且 register 为 true 时登记设备
	 */
	public void checkDeviceExist(final boolean register) {
		requestQueue.add(newRequest("/index.php/Device/check", response -> {
			try {
				// Registers only when "exist" is 0 and register is true; a reply that is not JSON
				// or lacks "exist" is only logged.
				if (new JSONObject(response).getInt("exist") == 0 && register) {
					requestQueue.add(newRequest("/index.php/Device/register", r -> {}));
				}
			} catch (Exception e) {
				Log.d("WSNBB", "checkDeviceExist " + response);
			}
		}));
	}

	public void createRole() {
		requestQueue.add(newRequest("/index.php/Role/create", response -> {}));
	}

	//每个请求都带上设备、用户和包类型
	private StringFormRequest newRequest(String path, Response.Listener<String> listener) {
		StringFormRequest request = new StringFormRequest(Request.Method.POST, Tools.getInstance().SERVER_ADDRESS() + path,
				listener, error -> Log.d("WSNBB", path + " " + error));
		request.setParams("device", getDeviceId());
		// mid is read when the request is built, so a request built earlier keeps the old value.
		request.setParams("member_id", mid);
		request.setParams("apptype", StartActivity.apptype);
		request.setShouldCache(false);
		return request;
	}
}
