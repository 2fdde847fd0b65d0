/*
 * Lazily created singleton of helpers: the server base URL, the hot-update unpack directory, the
 * resource version in use, full-screen flags and the start background image.
 */
package com.obronex.nhbx.mi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class Tools {
	private static Tools instance;

	public static Tools getInstance() {
		if (instance == null) {
			instance = new Tools();
		}
		return instance;
	}

	/**
	 * 服务器地址，不带结尾的"/"，调用处自己拼接"/index.php/..."
	 */
	public String SERVER_ADDRESS() {
		// Strips every trailing slash, so a value ending in "//" loses both and a path starting
		// with "/" joins without doubling.
		return StartActivity.SERVER_ADD.replaceAll("/+$", "");
	}

	/**
	 * 热更文件解压到的目录，引擎从这里预加载
	 */
	public String getPreloadPath(Context context) {
		// Ends with "/", ready for joining file names.
		return context.getFilesDir().getAbsolutePath() + "/preload/";
	}

	/**
	 * 游戏当前启动的资源版本：最后一次热更的版本，没有热更过就是包的版本
	 */
	public String gerCurVersion() {
		String version = UserBehaviourTools.getInstance().getSaveInfo("deviceInfo", "curVersion");
		// Falls back to the package's version name until downloadZip has saved one.
		return version.equals("") ? BuildConfig.VERSION_NAME : version;
	}

	//全屏游戏，隐藏系统导航键
	public void hideVirtualKeyboard(Activity activity) {
		// IMMERSIVE_STICKY lets the bars shown by a swipe hide again on their own.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	public void changeBgShow(ImageView bg, Context context) {
		bg.setImageDrawable(context.getResources().getDrawable(R.drawable.start_bg, context.getTheme()));
	}
}
