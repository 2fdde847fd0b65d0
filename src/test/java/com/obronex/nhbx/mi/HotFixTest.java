/*
 * Tests hot updates end to end. Zips on GameServer are downloaded in order and unpacked into the
 * preload directory. Their version is saved and the engine is replaced. Other tests check that a
 * missing file or a corrupt zip is reported to the game and saves no version.
 */
package com.obronex.nhbx.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HotFixTest extends AppTestBase {

    /**
     * Builds an in-memory zip holding one UTF-8 text entry.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private void startWithUpdate() {
        launch(true);
        game("initgame", "");
        game("checkHotFix", "");
        // "hotFixCb|1|" means an update was found.
        waitFor(() -> gameGot("hotFixCb|1|"));
    }

    @Test
    public void anUpdateIsUnzippedIntoThePreloadPathAndTheEngineRelaunched() throws Exception {
        GameServer.files.put("/files/a.zip", zip("resource/a.json", "a2"));
        GameServer.files.put("/files/b.zip", zip("resource/b.json", "b3"));
        GameServer.versions.add(new String[]{"4.16.9.2", "/files/a.zip"});
        GameServer.versions.add(new String[]{"4.16.9.3", "/files/b.zip"});
        startWithUpdate();
        EgretNativeAndroid first = engine();
        // 104 starts downloadZip.
        game("gameOperationCb", "104");
        // A different engine instance means the engine was relaunched after the last package.
        waitFor(() -> engine() != first);
        idle();
        // The last progress message belongs to the second package, index 1, with loaded and total
        // both equal to b.zip's length.
        assertTrue(first.sent.contains("hotFixProgress|1|1|" + GameServer.files.get("/files/b.zip").length
                + "|" + GameServer.files.get("/files/b.zip").length + "|"));
        assertTrue(first.sent.contains("unziping|"));
        assertTrue(first.sent.contains("hotFixCb|2"));
        assertEquals("exited", first.state);
        String preload = Tools.getInstance().getPreloadPath(activity);
        assertEquals("a2", new String(Files.readAllBytes(new File(preload, "resource/a.json").toPath())));
        // Both files remain, so a later package does not remove an earlier package's files.
        assertEquals("b3", new String(Files.readAllBytes(new File(preload, "resource/b.json").toPath())));

        game("getDownloadVersion", "");
        // The saved version is that of the last package applied.
        assertTrue(gameGot("downloadVersion|4.16.9.3"));
        game("checkHotFix", "");
        // With no package left, the check goes on to login.
        waitFor(() -> gameGot("switch_memberID|"));
    }

    @Test
    public void aMissingOrBrokenZipIsReportedToTheGame() {
        GameServer.versions.add(new String[]{"4.16.9.2", "/files/missing.zip"});
        startWithUpdate();
        game("gameOperationCb", "104");
        // A 404 reply reaches the game as 201 with the status code.
        waitFor(() -> gameGot("downloadOperation|201&404"));
        // Three bytes are not a zip, so unzip finds no entry and throws; the game gets 202.
        GameServer.files.put("/files/missing.zip", new byte[]{1, 2, 3});
        game("gameOperationCb", "104");
        waitFor(() -> gameGot("downloadOperation|202&"));
        // The version is unchanged, since it is saved only after a successful unzip.
        assertEquals(BuildConfig.VERSION_NAME, Tools.getInstance().gerCurVersion());
    }
}
