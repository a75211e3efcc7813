package hw.app.bleecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private static void report(BluetoothDevice device) {
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DeviceScanActivity scanScreen() {
        AppFlow.readyForScan();
        return AppFlow.scanScreen(AppFlow.settings(AppFlow.mainScreen()));
    }

    @Test
    public void listsEachDeviceOnceAndAfterStopReturnsTheTappedOne() {
        DeviceScanActivity scan = scanScreen();
        assertTrue(scan.scanning);
        report(device("AA:BB:CC:DD:EE:01", null));
        report(device("AA:BB:CC:DD:EE:02", "XMF-ECG"));
        report(device("AA:BB:CC:DD:EE:01", null));
        ListView list = scan.findViewById(R.id.lv_bleList);
        assertEquals(2, list.getAdapter().getCount());
        TextView firstName = list.getAdapter().getView(0, null, list).findViewById(R.id.device_name);
        assertEquals("unknow-device", firstName.getText().toString());

        shadowOf(scan).clickMenuItem(R.id.menu_stop);
        assertFalse(scan.scanning);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        shadowOf(list).performItemClick(1);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("AA:BB:CC:DD:EE:02", shadowOf(scan).getResultIntent().getStringExtra("mac"));
        assertEquals("XMF-ECG", shadowOf(scan).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void scanStopsAfterSixtySecondsAndMenuFollowsIt() {
        DeviceScanActivity scan = scanScreen();
        Menu menu = AppFlow.menuOf(scan);
        assertFalse(menu.findItem(R.id.menu_scan).isVisible());
        assertTrue(menu.findItem(R.id.menu_stop).isVisible());
        assertNotNull(menu.findItem(R.id.menu_refresh).getActionView());
        report(device("AA:BB:CC:DD:EE:01", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(scan.scanning);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        menu = AppFlow.menuOf(scan);
        assertTrue(menu.findItem(R.id.menu_scan).isVisible());
        assertFalse(menu.findItem(R.id.menu_stop).isVisible());
        assertNull(menu.findItem(R.id.menu_refresh).getActionView());

        // The devices found stay listed until Scan starts again from an empty list.
        assertEquals(1, scan.listAdapter.getCount());
        shadowOf(scan).clickMenuItem(R.id.menu_scan);
        assertTrue(scan.scanning);
        assertEquals(0, scan.listAdapter.getCount());
    }

    @Test
    public void pausingWithBluetoothOffAsksToEnableItNoMore() {
        AppFlow.readyForScan();
        shadowOf(adapter()).setEnabled(false);
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        ShadowActivity scan = shadowOf(controller.get());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, scan.getNextStartedActivity().getAction());
        controller.pause();
        assertNull(scan.getNextStartedActivity());
    }

    @Test
    public void aScanThatCannotStartTellsTheListOfItsEmptiedDevices() {
        AppFlow.readyForScan();
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        report(device("AA:BB:CC:DD:EE:01", null));
        ListView list = controller.get().findViewById(R.id.lv_bleList);
        shadowOf(AppFlow.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller.pause().resume();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list.getCount());
    }

    @Test
    public void withoutBleOrAdapterTheScreenCloses() {
        AppFlow.readyForScan();
        shadowOf(AppFlow.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).create().get();
        assertTrue(scan.isFinishing());
        assertEquals(AppFlow.app().getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAreAskedOnceEachAndAGrantRestartsTheScan() {
        shadowOf(AppFlow.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        DeviceScanActivity scan = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
        AppFlow.answer(scan, false);
        assertEquals("BLUETOOTH_SCAN not granted", ShadowToast.getTextOfLatestToast());
        // Asked once: the next try only logs.
        scan.scanDevices(true);
        assertEquals(request, shadowOf(scan).getLastRequestedPermission());

        AppFlow.answer(scan, true);
        assertEquals("BLUETOOTH_SCAN granted", ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(scan).getLastRequestedPermission().requestCode);

        shadowOf(AppFlow.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppFlow.answer(scan, true);
        assertEquals("Location for scan granted", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.scanning);

        controller.pause();
        assertFalse(scan.scanning);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.scanning);
    }

    @Test
    public void locationOffAsksToOpenLocationSettings() {
        AppFlow.readyForScan();
        shadowOf(AppFlow.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        assertFalse(scan.scanning);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(scan).getNextStartedActivity().getAction());
    }
}
