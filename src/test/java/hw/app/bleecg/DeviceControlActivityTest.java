package hw.app.bleecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.graph.gesture.ViewportBounds;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    private static String status() {
        return ((TextView) DeviceControlActivity.instance.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void connectsToTheSavedDevicePlotsItsFilteredSamplesAndFollowsANewMac() {
        BluetoothGattCharacteristic ecg = AppFlow.connectedMainScreen();
        DeviceControlActivity main = DeviceControlActivity.instance;
        BluetoothGatt gatt = AppFlow.gattOf(AppFlow.MAC);
        assertEquals("connected " + AppFlow.MAC, status());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                ecg.getDescriptor(DeviceControlActivity.CLIENT_CONFIG).getValue());

        // The baseline filter, on by default, takes the offset of 2000 away.
        AppFlow.notifySamples(gatt, ecg, 2010, 1990, 2030, 1970);
        AppFlow.notifySamples(gatt, ecg, 2100, 1900);
        assertEquals(6, main.sampleCount);
        assertEquals(-100, main.waveY[5], 0);
        assertEquals(5.0 / DeviceControlActivity.SAMPLE_RATE, main.waveX[5], 1e-9);
        ViewportBounds viewport = main.graphView.getViewport().viewport;
        assertEquals(main.waveX[5], viewport.right, 1e-9);
        assertEquals(main.waveX[5] - 6, viewport.left, 1e-9);
        assertEquals(100, viewport.top, 0);
        assertEquals(-100, viewport.bottom, 0);

        shadowOf(gatt).notifyDisconnection(AppFlow.MAC);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnected " + AppFlow.MAC, status());

        SettingsActivity settings = AppFlow.settings(main);
        String newMac = "AA:BB:CC:DD:EE:07";
        Intent picked = new Intent().putExtra("mac", newMac).putExtra("name", settings.getString(R.string.xmf_name));
        shadowOf(settings).callOnActivityResult(1, Activity.RESULT_OK, picked);
        ((SeekBar) settings.findViewById(R.id.seekBar_display_wave_length)).setProgress(0);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        AppFlow.returnResult(settings, main, DeviceControlActivity.REQUEST_SETTINGS);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("disconnected " + newMac, status());
        assertEquals(3, main.waveLength);
        assertEquals(main.waveX[5] - 3, viewport.left, 1e-9);

        BluetoothGatt newGatt = AppFlow.gattOf(newMac);
        shadowOf(newGatt).notifyConnection(newMac);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected " + newMac, status());
    }
}
