/*
 * Checks the resource version with the server and applies hot-update zips one at a time.
 * checkAllVersion either hands off to a full package update or fills three lists on StartActivity
 * that run in parallel by index: versions, URLs and sizes. The other methods read these lists and
 * drain them. downloadZip needs a successful check first. On a worker thread it always takes the
 * head of the lists, downloads it to hotfix.zip and unpacks it into the preload directory. It then
 * saves that version as current and removes the head, repeating until the lists are empty.
 */
package com.obronex.nhbx.mi;

import com.android.volley.Request;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热更新：检查版本，下载并解压热更 zip 到引擎的预加载目录
 */
public class HotFixTools {
	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static HotFixTools instance;

	/**
	 * Set by checkAllVersion; the other methods read the lists through it, so they must not run
	 * before it.
	 */
	private StartActivity activity;
	/**
	 * Becomes true only after the list has been read without error; it stays false when a full
	 * package update is required or the reply cannot be parsed.
	 */
	private boolean checkFinish = false;

	public static HotFixTools getInstance() {
		if (instance == null) {
			instance = new HotFixTools();
		}
		return instance;
	}

	/**
	 * 向服务器查询比当前版本新的资源版本；需要先更新整包时转到 apkUpdate，不再继续
	 */
	public void checkAllVersion(final StartActivity activity) {
		this.activity = activity;
		// Reset so a repeated check reports unfinished until its own reply arrives.
		checkFinish = false;
		String url = Tools.getInstance().SERVER_ADDRESS() + "/index.php/Version/check";
		StringFormRequest request = new StringFormRequest(Request.Method.POST, url, response -> {
			try {
				JSONObject js = new JSONObject(response);
				JSONObject apk = js.optJSONObject("apk");
				// An "apk" entry takes priority: the zip list is not read and checkFinish stays
				// false.
				if (apk != null) {
					activity.apkUpdate(apk.getString("url"), apk.getString("size"));
					return;
				}
				JSONArray list = js.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject zip = list.getJSONObject(i);
					// The lists are appended to, not cleared, and the server's order is the order
					// of application.
					activity.versionList.add(zip.getString("version"));
					activity.zipDownloadList.add(zip.getString("url"));
					activity.zipSizeList.add(zip.getString("size"));
				}
				checkFinish = true;
				activity.checkUpdateFinfish();
			} catch (Exception e) {
				// Any parse failure, including a missing "list", sends the raw reply to the game.
				activity.gameShowTip(StartActivity.A_2_G_ShowExceotion, "version check: " + response);
			}
		}, error -> activity.gameShowTip(StartActivity.A_2_G_ShowExceotion, "version check: " + error));
		request.setParams("apptype", StartActivity.apptype);
		request.setParams("version", Tools.getInstance().gerCurVersion());
		// Caching is off so each check asks the server again.
		request.setShouldCache(false);
		UserBehaviourTools.getInstance().getRequestQueue().add(request);
	}

	public boolean isCheckFinish() {
		return checkFinish;
	}

	//还有未应用的热更包
	public boolean isNeedHotFix() {
		// downloadZip's loop ends when this turns false, which needs each applied package removed
		// from the lists.
		return !activity.zipDownloadList.isEmpty();
	}

	//"总字节数&包个数"
	public String getUpdateSize() {
		long total = 0;
		for (String size : activity.zipSizeList) {
			// Sizes are summed as longs, so "300" and "200" give "500&2". A non-numeric size
			// throws NumberFormatException.
			total += Long.parseLong(size);
		}
		return total + "&" + activity.zipDownloadList.size();
	}

	/**
	 * 依次下载、解压每个热更包，全部完成后通知游戏并重启引擎
	 */
	public void downloadZip() {
		new Thread(() -> {
			try {
				// index counts packages already applied and is used only for progress; the data
				// always comes from position 0.
				for (int index = 0; isNeedHotFix(); index++) {
					File zip = new File(activity.getFilesDir(), "hotfix.zip");
					if (!download(index, zip)) {
						// download has already told the game about the failure, so the thread just
						// stops. That package and later ones stay in the lists for another call.
						return;
					}
					activity.unziping();
					// Files overwrite same-named ones already in the preload directory, so a later
					// package replaces an earlier one's files.
					unzip(zip, new File(Tools.getInstance().getPreloadPath(activity)));
					zip.delete();
					// Each version is saved before the next package starts, so packages already
					// applied stay recorded if a later one fails. The three removals keep the
					// lists aligned.
					UserBehaviourTools.getInstance().saveInfo("deviceInfo", "curVersion", activity.versionList.remove(0));
					activity.zipDownloadList.remove(0);
					activity.zipSizeList.remove(0);
				}
				// Reached only once the lists are empty.
				activity.updateEnd();
				activity.launchRealEngine();
			} catch (Exception e) {
				// A broken zip or I/O error leaves the package at the head and does not save its
				// version.
				activity.gameShowTip(StartActivity.A_2_G_ShowExceotion, e.toString());
			}
		}).start();
	}

	//下载列表中的第一个包，index 只用于进度通知
	private boolean download(int index, File file) throws Exception {
		String url = activity.zipDownloadList.get(0);
		long size = Long.parseLong(activity.zipSizeList.get(0));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			activity.gameShowTip(StartActivity.A_2_G_ShowError, conn.getResponseCode() + " " + url);
			return false;
		}
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long loaded = 0;
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				loaded += n;
				// Sent after every chunk with bytes loaded and total; the second package reports
				// index 1.
				activity.noticeGameDownPro(1, index, loaded, size, "");
			}
		}
		return true;
	}

	private void unzip(File zip, File dir) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry = in.getNextEntry();
			// Bytes without a valid entry header yield no entry, so a corrupt download fails here
			// instead of passing as an empty update.
			if (entry == null) {
				throw new ZipException("empty zip " + zip);
			}
			for (; entry != null; entry = in.getNextEntry()) {
				// Entry names are resolved relative to dir.
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parents are created even when the zip has no directory entries or lists them
				// after the files.
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					byte[] buffer = new byte[8192];
					// ZipInputStream.read stops at the end of the current entry's data.
					for (int n; (n = in.read(buffer)) > 0; ) {
						os.write(buffer, 0, n);
					}
				}
			}
		}
	}
}
