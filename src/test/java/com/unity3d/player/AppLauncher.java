/*
 * Drives the app's launcher activity through a scripted session and reports on standard output
 * instead of asserting. run starts the activity, then hands each key from the press property to
 * press. press clicks a dialog button or sends back, then drains the main looper, and run prints
 * the dialog, finishing, started-activity and stored-consent state after each key. start sets the
 * activity and dialog fields and press reads them, so start must run before any press. A last
 * start after the keys shows what a relaunch does with whatever consent is stored by then.
 */
package com.unity3d.player;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android would, under Robolectric, and presses the keys named in -Dpress
 * (accept, reject, back), printing what the screen shows after each. Its name keeps it out of
 * mvn test; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private Application app;
    private Activity activity;
    private AlertDialog dialog;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Makes Robolectric fail any startActivity whose intent resolves to no manifest activity,
        // so a wrong target shows up as an error instead of being silently recorded.
        shadowOf(app).checkActivities(true);
        start("start");
        // A missing or empty property splits into one blank entry, which the loop skips; entries
        // are trimmed, so -Dpress="accept, back" gives two presses.
        for (String key : System.getProperty("press", "").split(",")) {
            if (key.isBlank()) {
                continue;
            }
            press(key.trim());
            System.out.println("after " + key.trim() + ": dialog "
                    + (dialog != null && dialog.isShowing() ? "showing" : "not showing")
                    + ", activity " + (activity.isFinishing() ? "finished" : "running")
                    + ", started " + started() + ", PrivacyAcceptedKey " + storedConsent());
        }
        start("second start");
    }

    /** Resolves the launcher activity from the manifest, starts it and prints what it shows. */
    @SuppressWarnings("unchecked")
    private void start(String label) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        System.out.println("== " + label + ": " + info.activityInfo.name);
        // The latest dialog is remembered across starts, so it is taken before this start;
        // comparing against it below keeps the second start from reporting the first start's
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        activity = Robolectric.buildActivity(type, intent).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog == before || !dialog.isShowing()) {
            dialog = null;
            System.out.println("no dialog; started " + started());
            return;
        }
        WebView webView = (WebView) shadowOf(dialog).getView();
        System.out.println("dialog: " + shadowOf(dialog).getTitle());
        // Prints only the text before the first <br> of the HTML the WebView loaded, which keeps
        // the output short.
        System.out.println("policy: " + shadowOf(webView).getLastLoadData().data.split("<br>")[0] + " ...");
        System.out.println("buttons: [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()
                + "] [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
    }

    private void press(String key) {
        boolean showing = dialog != null && dialog.isShowing();
        switch (key) {
            case "accept":
            case "reject":
                if (!showing) {
                    System.out.println(key + ": no dialog to press it on");
                    return;
                }
                int which = key.equals("accept") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
                dialog.getButton(which).performClick();
                break;
            case "back":
                if (showing) {
                    // A showing dialog gets back first, so the dialog's own cancel handling
                    // decides the outcome; without a dialog, back goes to the activity.
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown key " + key + ": use accept, reject or back");
        }
        // Runs whatever the click or back posted to the main thread, so the report that follows
        // sees the resulting state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started() {
        // getNextStartedActivity removes the intent it returns, so each report shows only what was
        // started since the previous call.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? "nothing" : next.getComponent().getClassName();
    }

    private String storedConsent() {
        SharedPreferences prefs = app.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
        // Checking contains first separates a stored false from no value at all, which getBoolean
        // with a default of false alone could not.
        return prefs.contains("PrivacyAcceptedKey") ? String.valueOf(prefs.getBoolean("PrivacyAcceptedKey", false)) : "not stored";
    }
}
