/*
 * Checks the consent gate behind the launcher activity under Robolectric. The manifest's launcher
 * must be PrivacyActivity, and a first start must show a non-cancelable policy dialog with the
 * activity's HTML in a WebView. Accepting must store PrivacyAcceptedKey as true in PlayerPrefs and
 * start SplashActivity. Rejecting must finish the activity, store and start nothing, and ask again
 * on the next start; stored consent must skip the dialog. The helpers share the application from
 * setUp: click drains the main looper before the asserts, and startedActivity takes the next
 * started intent off the queue.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With this set, starting an activity that the manifest does not declare fails the test
        // instead of passing unnoticed.
        shadowOf(app).checkActivities(true);
    }

    /** Starts the manifest's launcher activity as Android does. */
    private Activity start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Asserting the resolved name fails the test if the manifest stops declaring
        // PrivacyActivity as launcher, since the activity is then built from the class directly.
        assertEquals(PrivacyActivity.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work the click posted, so the finishing, storing and starting it
        // triggers are done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedActivity() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started since the last call.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void firstStartShowsPolicyDialogThatOnlyItsButtonsClose() throws Exception {
        PrivacyActivity activity = (PrivacyActivity) start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Not cancelable, so back must leave it open; the back press at the end of this test
        // checks that.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("【算术消消乐】隐私政策", shadowOf(dialog).getTitle().toString());
        assertEquals("拒绝", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        WebView webView = (WebView) shadowOf(dialog).getView();
        ShadowWebView.LoadData data = shadowOf(webView).getLastLoadData();
        // The WebView must hold exactly the activity's privacyContext string, loaded as UTF-8 HTML
        // and shown at default font size 12.
        assertEquals(activity.privacyContext, data.data);
        assertEquals("text/html", data.mimeType);
        assertEquals("utf-8", data.encoding);
        assertEquals(12, webView.getSettings().getDefaultFontSize());

        // Back on the dialog must neither close it nor start any activity.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertNull(startedActivity());
    }

    @Test
    public void acceptStoresConsentAndEntersSplash() throws Exception {
        Activity activity = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("PrivacyAcceptedKey", false));
        assertEquals(SplashActivity.class.getName(), startedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejectFinishesStoresNothingAndAsksAgain() throws Exception {
        Activity activity = start();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        click(first, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Uses contains rather than getBoolean because a stored false would also be wrong: reject
        // must leave no value at all.
        assertFalse(prefs().contains("PrivacyAcceptedKey"));
        assertNull(startedActivity());

        start();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // The second start must build a new dialog instead of leaving the rejected one as the
        // latest.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }

    @Test
    public void startWithStoredConsentGoesStraightToSplash() throws Exception {
        // commit writes synchronously, so the value is stored before start reads it.
        prefs().edit().putBoolean("PrivacyAcceptedKey", true).commit();
        Activity activity = start();
        // Robolectric resets the latest dialog between tests, so null means this start showed no
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(SplashActivity.class.getName(), startedActivity());
        assertTrue(activity.isFinishing());
    }
}
