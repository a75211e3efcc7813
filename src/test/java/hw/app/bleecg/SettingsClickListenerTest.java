/*
 * Checks the settings click handlers that lead out of the screen. The three links start view
 * intents. Withdrawing consent clears the stored flag and restarts the consent screen in a fresh
 * task. The scan button asks for one missing permission per click, each under its own request
 * code, and only then starts the scan screen for a result.
 */
package hw.app.bleecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsClickListenerTest {

    /**
     * Clicks the link and checks that the next started activity is a view intent for the exact
     * URL.
     */
    private static void assertOpensInBrowser(SettingsActivity settings, int link, String url) {
        settings.findViewById(link).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void linksOpenInABrowserAndWithdrawingConsentRestartsAtTheConsentStep() {
        SettingsActivity settings = AppFlow.settings(AppFlow.mainScreen());
        assertOpensInBrowser(settings, R.id.tv_official_website, "https://www.vendor.example");
        assertOpensInBrowser(settings, R.id.tv_privacy_policy, "https://www2.vendor.example/policy/privacy_xmf_250501.html");
        assertOpensInBrowser(settings, R.id.tv_user_agreement, "https://www2.vendor.example/policy/agreement_xmf_250501.html");

        settings.findViewById(R.id.tv_withdrawal_agreement).performClick();
        // The default here is true, so a false result proves the flag was written, not just
        // missing.
        assertFalse(settings.getSharedPreferences("sp_privacy", 0).getBoolean("privacy_agree", true));
        assertEquals("unchecked", ShadowToast.getTextOfLatestToast());
        LaunchActivity launch = AppFlow.follow(settings, LaunchActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, and the restarted consent screen
        // shows its buttons again and starts nothing.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.getIntent().getFlags());
        assertNotNull(launch.findViewById(R.id.btn_agree));
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void scanAsksForEachMissingPermissionWithAnExplanationThenOpensTheScanScreen() {
        shadowOf(AppFlow.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SettingsActivity settings = AppFlow.settings(AppFlow.mainScreen());
        View scan = settings.findViewById(R.id.btn_scan);

        scan.performClick();
        // Idling the main looper lets the posted explanation snackbar appear.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = settings.findViewById(R.id.snacl_bar_title);
        assertEquals("蓝牙权限使用说明", title.getText().toString());
        assertEquals("为实现扫描附近的蓝牙设备", ((TextView) settings.findViewById(R.id.snacl_bar_tip)).getText().toString());
        // The title's parent is the custom layout, and that layout's parent is the snackbar view,
        // placed at the top centre.
        View snackbar = (View) title.getParent().getParent();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) snackbar.getLayoutParams()).gravity);
        assertTrue(snackbar.isShown());
        // The custom layout's button, not the hidden one of Material's own layout.
        ((View) title.getParent()).findViewById(R.id.snackbar_action).performClick();
        // A second of looper time lets the dismissal finish, after which the snackbar is detached
        // from its parent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(snackbar.getParent());

        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // The scan permission is asked for first, under request code 2.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
        AppFlow.answer(settings, true);
        assertEquals("BLUETOOTH_SCAN granted", ShadowToast.getTextOfLatestToast());

        scan.performClick();
        // With scan granted, the next click asks for location under code 3. A refusal is reported
        // as a toast, and the next click asks again under the same code.
        assertEquals(3, shadowOf(settings).getLastRequestedPermission().requestCode);
        AppFlow.answer(settings, false);
        assertEquals("Location for scan not granted", ShadowToast.getTextOfLatestToast());
        scan.performClick();
        assertEquals(3, shadowOf(settings).getLastRequestedPermission().requestCode);
        AppFlow.answer(settings, true);
        assertEquals("Location for scan granted", ShadowToast.getTextOfLatestToast());

        scan.performClick();
        request = shadowOf(settings).getLastRequestedPermission();
        // The connect permission comes last, under code 5.
        assertEquals(5, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        AppFlow.answer(settings, true);
        assertEquals("BLUETOOTH_CONNECT granted", ShadowToast.getTextOfLatestToast());

        // Earlier started activities are cleared, so the next one read is the one this click
        // starts. With every permission granted, that is the scan screen, started for request code
        // 1, the code a picked device comes back under.
        shadowOf(settings).clearNextStartedActivities();
        scan.performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(DeviceScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
    }
}
