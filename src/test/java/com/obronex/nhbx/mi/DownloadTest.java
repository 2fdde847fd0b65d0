/*
 * Tests a full package update: a server answer naming an apk makes StartActivity start
 * DownloadActivity. That activity downloads the file, reports progress and commits an install
 * session. A second test checks that a failed download shows the failure tip.
 */
package com.obronex.nhbx.mi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class DownloadTest extends AppTestBase {

    @Test
    public void aNewPackageIsDownloadedAndHandedToTheInstaller() throws Exception {
        // 50000 bytes need seven 8192-byte reads, and the nonzero last byte makes a truncated copy
        // differ.
        byte[] apk = new byte[50000];
        apk[49999] = 7;
        GameServer.files.put("/files/new.apk", apk);
        GameServer.apk = "/files/new.apk";
        launch(true);
        // Robolectric only records the intent, so the test builds DownloadActivity from it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        // The installer's session is committed: it answers to DownloadActivity.
        waitFor(() -> shadowOf(download).peekNextStartedActivity() != null);
        assertEquals(DownloadActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(apk, Files.readAllBytes(new File(download.getFilesDir(), "update.apk").toPath()));
        // All 50000 of 50000 bytes read gives 100.
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.downloadProgress)).getProgress());
    }

    @Test
    public void aFailedDownloadShowsATip() {
        // apkSize is a string here and getLong still accepts it; the download fails, so only the
        // tip should change.
        Intent intent = new Intent().putExtra("apkData", "{\"url\":\"https://cdn.game.example/files/none.apk\",\"apkSize\":\"10\",\"downloadType\":1}");
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        StorkeTextView tip = download.findViewById(R.id.downloadTip);
        waitFor(() -> tip.getText().toString().startsWith("下载失败"));
    }
}
