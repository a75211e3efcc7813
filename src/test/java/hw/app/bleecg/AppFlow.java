package hw.app.bleecg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Walks the app from its start, as a user would, taking each screen from the intent that the
 * screen before it started.
 */
final class AppFlow {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity finished, Activity caller, int requestCode) {
        shadowOf(caller).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Answers the activity's last permission request, as the system does. */
    static void answer(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    /** The options menu that the activity builds. */
    static Menu menuOf(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The ECG device: a service with a characteristic that notifies, and its client config. */
    static BluetoothGattCharacteristic offerEcgService(BluetoothGatt gatt) {
        BluetoothGattCharacteristic ecg = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        ecg.addDescriptor(new BluetoothGattDescriptor(DeviceControlActivity.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(ecg);
        shadowOf(gatt).addDiscoverableService(service);
        return ecg;
    }

    static BluetoothGatt gattOf(String mac) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The device notifies the samples, little-endian signed 16-bit, as the framework hands them on. */
    static void notifySamples(BluetoothGatt gatt, BluetoothGattCharacteristic ecg, int... samples) {
        byte[] value = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            value[2 * i] = (byte) samples[i];
            value[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        ecg.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ecg, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen connected to the saved device, which notifies on its ECG characteristic. */
    static BluetoothGattCharacteristic connectedMainScreen() {
        saveMac(MAC);
        mainScreen();
        BluetoothGatt gatt = gattOf(MAC);
        BluetoothGattCharacteristic ecg = offerEcgService(gatt);
        shadowOf(gatt).notifyConnection(MAC);
        shadowOf(Looper.getMainLooper()).idle();
        return ecg;
    }

    static LaunchActivity launch() {
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    static void agree() {
        app().getSharedPreferences("sp_privacy", 0).edit().putBoolean("privacy_agree", true).apply();
    }

    static void saveMac(String mac) {
        app().getSharedPreferences(app().getString(R.string.share_file_name), 0).edit()
                .putString(app().getString(R.string.share_mac_address), mac).apply();
    }

    static DeviceControlActivity mainScreen() {
        agree();
        return follow(launch(), DeviceControlActivity.class);
    }

    static SettingsActivity settings(DeviceControlActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return follow(main, SettingsActivity.class);
    }

    /** The phone as the scan needs it: BLE, its permissions and location on. */
    static void readyForScan() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static DeviceScanActivity scanScreen(SettingsActivity settings) {
        settings.findViewById(R.id.btn_scan).performClick();
        return follow(settings, DeviceScanActivity.class);
    }
}
