/*
 * Shows either a fixed tip or a package download, chosen from the JSON in the "apkData" extra. For
 * a download, a worker thread streams the file into update.apk in the app's files directory and
 * posts percent progress to the UI thread. It then copies the file into a PackageInstaller session
 * and commits it with a PendingIntent aimed back at this activity. When that intent returns,
 * onNewIntent starts any confirmation screen it carries. The exit button hands off to
 * NHBXApplication.appExit().
 */
package com.obronex.nhbx.mi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无网络提示（downloadType 10086，url 即提示内容），或下载整包并交给系统安装（downloadType 1）
 */
public class DownloadActivity extends Activity {
    /**
     * Holds the tip text, the download notice, a JSON error or the failure message; it is only
     * written on the UI thread.
     */
    private StorkeTextView tipText;
    /**
     * Runs 0 to 100 in percent and is hidden in the tip case.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        Tools.getInstance().hideVirtualKeyboard(this);
        tipText = (StorkeTextView) findViewById(R.id.downloadTip);
        progressBar = (ProgressBar) findViewById(R.id.downloadProgress);
        findViewById(R.id.downloadExit).setOnClickListener(v -> NHBXApplication.appExit());
        try {
            // Malformed JSON or a missing key lands in the catch below, which shows the exception
            // text and starts no download.
            JSONObject apkData = new JSONObject(getIntent().getStringExtra("apkData"));
            // Every downloadType other than 10086 takes the download branch, not only 1.
            if (apkData.getInt("downloadType") == 10086) {
                tipText.setText(apkData.getString("url"));
                progressBar.setVisibility(View.GONE);
            } else {
                tipText.setText("正在下载新版本，请稍候...");
                // apkSize may be a JSON number or a numeric string such as "10", since org.json's
                // getLong converts either; the call returns at once.
                downloadApk(apkData.getString("url"), apkData.getLong("apkSize"));
            }
        } catch (JSONException e) {
            tipText.setText(e.toString());
        }
    }

    private void downloadApk(final String url, final long apkSize) {
        // Network I/O may not run on the main thread, so the whole download and install runs here
        // and views are touched only through runOnUiThread.
        new Thread(() -> {
            // The name is fixed, so each attempt truncates and overwrites the previous file.
            File apk = new File(getFilesDir(), "update.apk");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // A reply other than 200 becomes an IOException, so it reaches the same failure
                // tip as a network error.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(conn.getResponseCode() + " " + url);
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    long loaded = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        loaded += n;
                        // Computed in long arithmetic: 25000 of 50000 bytes gives 50, and the last
                        // chunk of a 50000-byte file gives 100. Math.max stops a zero size from
                        // dividing by zero; values above 100 are clamped by ProgressBar.
                        final int percent = (int) (loaded * 100 / Math.max(apkSize, 1));
                        // percent is a fresh final per chunk, so each posted task carries its own
                        // value, one post per 8 KB read.
                        runOnUiThread(() -> progressBar.setProgress(percent));
                    }
                }
                // Runs only after both streams are closed, so update.apk is complete when it is
                // copied.
                install(apk);
            } catch (Exception e) {
                // Any failure, including one inside install, shows this tip; a partial update.apk
                // stays on disk.
                runOnUiThread(() -> tipText.setText("下载失败，请检查网络后重新启动游戏"));
            }
        }).start();
    }

    //交给系统安装，安装结果回到 onNewIntent
    private void install(File apk) throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // The session id is also used as the PendingIntent request code, so each session gets a
        // distinct PendingIntent.
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The exact length is declared up front; "update.apk" names the entry inside the
            // session.
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // Forces the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(out);
            }
            Intent result = new Intent(this, DownloadActivity.class);
            // FLAG_MUTABLE lets the installer add its extras, such as the EXTRA_INTENT read in
            // onNewIntent. The enclosing try closes the session after commit.
            session.commit(PendingIntent.getActivity(this, sessionId, result, PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //系统要求用户确认安装
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Results without a nested intent, such as a final status, are ignored here.
        if (confirm != null) {
            startActivity(confirm);
        }
    }
}
