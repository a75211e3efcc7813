/*
 * Opens settings from the main screen, changes its controls and checks which way of leaving keeps
 * the edits. The home item finishes with RESULT_OK, carries the MAC and wave length back to the
 * main screen and keeps the other edits for the next opening. Back finishes with RESULT_CANCELED
 * and drops the edits. The file also covers the help entries and how a device picked on the scan
 * screen is accepted or refused.
 */
package hw.app.bleecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void editsSavedWithHomeComeBackAndReturnMacAndWaveLength() {
        DeviceControlActivity main = AppFlow.mainScreen();
        SettingsActivity settings = AppFlow.settings(main);
        assertEquals("00:00:00:00:00:00", text(settings, R.id.mac_address));
        // On a first opening the wave length is 6, the baseline filter is on, the muscle filter is
        // off and no gender is picked.
        assertEquals("6", text(settings, R.id.display_wave_length));
        assertTrue(checked(settings, R.id.checkbox_filter_baseline));
        assertTrue(!checked(settings, R.id.checkbox_filter_muscle));
        assertTrue(checked(settings, R.id.user_gender_none));

        settings.findViewById(R.id.checkbox_filter_muscle).performClick();
        // This click turns the SDNN option off, and the reopened screen later shows it unchecked.
        settings.findViewById(R.id.hrv_sdnn).performClick();
        ((EditText) settings.findViewById(R.id.edit_user_name)).setText("Ann");
        EditText age = settings.findViewById(R.id.edit_user_age);
        // Text that is not a number leaves the stored age at 0. The valid 42 then replaces it.
        age.setText("forty");
        assertEquals(0, settings.userAge);
        age.setText("42");
        settings.findViewById(R.id.user_gender_female).performClick();
        settings.findViewById(R.id.lead_model_a).performClick();
        ((SeekBar) settings.findViewById(R.id.seekBar_display_wave_length)).setProgress(4);
        assertEquals("7", text(settings, R.id.display_wave_length));

        // Only the home item saves: it finishes with the OK result that the main screen reads.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("00:00:00:00:00:00", result.getStringExtra(settings.getString(R.string.share_mac_address)));
        assertEquals(7, result.getIntExtra(settings.getString(R.string.share_wave_length), 0));
        // Delivers the result under the main screen's request code. The main screen takes the new
        // wave length and also picks up the muscle filter change.
        AppFlow.returnResult(settings, main, DeviceControlActivity.REQUEST_SETTINGS);
        assertEquals(7, main.waveLength);
        assertTrue(main.filterMuscle);

        // A fresh settings screen restores every edit, down to the slider position.
        SettingsActivity again = AppFlow.settings(main);
        assertTrue(checked(again, R.id.checkbox_filter_muscle));
        assertTrue(!checked(again, R.id.hrv_sdnn));
        assertEquals("Ann", text(again, R.id.edit_user_name));
        assertEquals("42", text(again, R.id.edit_user_age));
        assertTrue(checked(again, R.id.user_gender_female));
        assertTrue(checked(again, R.id.lead_model_a));
        assertEquals("7", text(again, R.id.display_wave_length));
        assertEquals(4, ((SeekBar) again.findViewById(R.id.seekBar_display_wave_length)).getProgress());
    }

    @Test
    public void leavingWithoutHomeDropsTheEdits() {
        DeviceControlActivity main = AppFlow.mainScreen();
        SettingsActivity settings = AppFlow.settings(main);
        ((EditText) settings.findViewById(R.id.edit_user_name)).setText("Ann");
        settings.findViewById(R.id.checkbox_filter_baseline).performClick();
        // Back finishes without an OK result, so neither the name nor the unchecked baseline
        // filter is kept.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

        SettingsActivity again = AppFlow.settings(main);
        // The defaults are back: a single-space name and the baseline filter on.
        assertEquals(" ", text(again, R.id.edit_user_name));
        assertTrue(checked(again, R.id.checkbox_filter_baseline));
    }

    @Test
    public void helpMenuAndManualLinkOpenTheManual() {
        SettingsActivity settings = AppFlow.settings(AppFlow.mainScreen());
        // The help menu item and the manual link each start the help screen, whose text includes
        // the user manual string.
        shadowOf(settings).clickMenuItem(R.id.menu_help);
        HelpActivity help = AppFlow.follow(settings, HelpActivity.class);
        assertTrue(shadowOf(help.getWindow().getDecorView()).innerText().contains(help.getString(R.string.user_manual)));

        settings.findViewById(R.id.tv_user_mannual).performClick();
        AppFlow.follow(settings, HelpActivity.class);
    }

    @Test
    public void aPickedDeviceIsTakenRepeatedOrRefusedByNameAndMac() {
        AppFlow.readyForScan();
        SettingsActivity settings = AppFlow.settings(AppFlow.mainScreen());
        DeviceScanActivity scan = AppFlow.scanScreen(settings);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppFlow.MAC);
        shadowOf(device).setName(settings.getString(R.string.xmf_name));
        // A device at the flow's MAC, named like the supported device, is reported by the running
        // LE scan. Idling the main looper lets the list show it before item 0 is clicked.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) scan.findViewById(R.id.lv_bleList)).performItemClick(0);
        // The scan screen's result comes back under request code 1. A new device fills in the MAC
        // and shows the new-device notice.
        AppFlow.returnResult(scan, settings, 1);
        assertEquals(AppFlow.MAC, text(settings, R.id.mac_address));
        assertEquals(settings.getString(R.string.notice_new_xiaomifeng), ShadowToast.getTextOfLatestToast());

        // Returning the same device again shows the same-device notice instead.
        AppFlow.returnResult(scan, settings, 1);
        assertEquals(settings.getString(R.string.notice_same_xiaomifeng), ShadowToast.getTextOfLatestToast());

        // A hand-built result with the "mac" and "name" extras but another name is refused, and
        // the MAC stays as it was.
        Intent other = new Intent().putExtra("mac", "AA:BB:CC:DD:EE:09").putExtra("name", "headphones");
        shadowOf(settings).callOnActivityResult(1, Activity.RESULT_OK, other);
        assertEquals(settings.getString(R.string.notice_invalid_xiaomifeng), ShadowToast.getTextOfLatestToast());
        assertEquals(AppFlow.MAC, text(settings, R.id.mac_address));
    }
}
