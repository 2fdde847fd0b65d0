/*
 * Tests startup: activity tracking in NHBXApplication, the background image and the terms dialog
 * with both answers. It also covers skipping the dialog on later launches and the no-network tip
 * shown through DownloadActivity. The activity-stack helpers, the signature check and the privacy
 * dialog are tested too.
 */
package com.obronex.nhbx.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.nhbx.mi.util.SignCheckUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.security.MessageDigest;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchTracksTheActivityShowsTheBackgroundAndUploads110() {
        launch(true);
        assertNotNull(NHBXApplication.getContext());
        assertSame(activity, NHBXApplication.currentActivity());
        assertNotNull(((ImageView) activity.findViewById(R.id.background)).getDrawable());
        // A launch uploads behaviour 110 with click type 1.
        waitFor(() -> behaviour("110", 1));
    }

    @Test
    public void agreeingSavesTheFlagTellsTheSdkAndStartsTheGame() {
        launch(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // LinkMovementMethod makes links in the terms text tappable.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getMovementMethod() instanceof LinkMovementMethod);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).getBoolean("userAgreementResult", false));
        assertTrue(MiCommplatform.getInstance().userAgreed);
        assertEquals("1", UserBehaviourTools.getInstance().getSaveInfo("deviceInfo", "Launchyhxy"));
        assertNotNull(engine());
        // Agreeing uploads 120 twice, with click types 0 and 1.
        waitFor(() -> behaviour("120", 0) && behaviour("120", 1));
    }

    @Test
    public void refusingUploadsAndExits() {
        launch(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Refusing uploads 120 with click type -1.
        waitFor(() -> behaviour("120", -1));
    }

    @Test
    public void laterLaunchesSkipTheTerms() {
        launch(true);
        // No dialog when the flag was already saved as agreed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(MiCommplatform.getInstance().userAgreed);
        assertNotNull(engine());
        // After a back exit or a config change the next activity shows the game again.
        EgretNativeAndroid first = engine();
        controller.pause().stop().destroy();
        launch(true);
        assertFalse(activity.isFinishing());
        // A new activity after a destroy builds a new engine and stays open.
        assertNotSame(first, engine());
    }

    @Test
    public void withoutNetworkTheTipIsShown() {
        ConnectivityManager cm = (ConnectivityManager) NHBXApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Without a network, StartActivity starts DownloadActivity to show the tip.
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        String tip = ((StorkeTextView) download.findViewById(R.id.downloadTip)).getText().toString();
        assertTrue(tip.startsWith("陛下,您似乎没有可用的网路哦"));
        // The back key is consumed on StartActivity while the tip is shown.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        download.findViewById(R.id.downloadExit).performClick();
        // The exit button closes both activities.
        assertTrue(download.isFinishing() && activity.isFinishing());
    }

    @Test
    public void theActivityStackFindsAndFinishesActivities() {
        NHBXApplication application = (NHBXApplication) NHBXApplication.getContext();
        assertNull(NHBXApplication.currentActivity());
        // Nothing is tracked before the first launch.
        assertNull(application.getTopActivity());
        launch(true);
        // downloadType 10086 only shows "tip", so no download thread starts.
        Intent intent = new Intent().putExtra("apkData", "{\"url\":\"tip\",\"apkSize\":1,\"downloadType\":10086}");
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        assertSame(download, application.getTopActivity());
        assertEquals(DownloadActivity.class.getName(), application.getTopActivityName());
        assertSame(activity, NHBXApplication.findActivity(StartActivity.class));

        // Finishing by class leaves StartActivity as the current activity.
        NHBXApplication.finishActivity(DownloadActivity.class);
        assertTrue(download.isFinishing());
        assertSame(activity, NHBXApplication.currentActivity());
        NHBXApplication.finishCurrentActivity();
        assertTrue(activity.isFinishing());
        // A finished activity is no longer found.
        assertNull(NHBXApplication.findActivity(StartActivity.class));

        DownloadActivity other = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        NHBXApplication.finishActivity(other);
        assertTrue(other.isFinishing());
        // Finishing the only tracked activity leaves none current.
        assertNull(NHBXApplication.currentActivity());
    }

    @Test
    public void theSignatureMustMatch() throws Exception {
        launch(true);
        Signature signature = new Signature("3082010a0282010100c4");
        // The package's signatures are replaced, and the fingerprint below is built the same way
        // SignCheckUtil builds it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{signature};
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(signature.toByteArray())) {
            sha1.append(sha1.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        assertTrue(new SignCheckUtil(activity, sha1.toString()).check());

        // checkSign compares against StartActivity's own expected fingerprint and shows a dialog
        // for this signature.
        activity.checkSign();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog cannot be cancelled; its positive button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePrivacyDialogHasTwoButtonsAndStays() {
        launch(true);
        PrivacyDialog dialog = new PrivacyDialog(activity);
        dialog.show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("拒绝", ((Button) dialog.findViewById(R.id.cancelBtn)).getText().toString());
        assertEquals("同意", ((Button) dialog.findViewById(R.id.ensureBtn)).getText().toString());
        // A color of 0 means a fully transparent window background.
        assertEquals(0, ((ColorDrawable) shadowOf(dialog.getWindow()).getBackgroundDrawable()).getColor());
        // Not cancellable, so back and outside touches leave it open.
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
