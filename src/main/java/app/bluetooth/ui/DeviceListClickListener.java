/*
 * Turns a tap on a row of the device scan list into that screen's result: the chosen device's
 * address and name go back as the "mac" and "name" extras with RESULT_OK, and the scan screen is
 * finished. An empty adapter or a null device at that row is only logged, and the screen stays
 * open.
 */
package app.bluetooth.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import hw.app.bleecg.DeviceScanActivity;

public final class DeviceListClickListener implements AdapterView.OnItemClickListener {
    public final DeviceScanActivity scanActivity;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        String message;
        if (scanActivity.listAdapter.getCount() > 0) {
            // position indexes the adapter's devices list directly, so it must match the row order
            // the adapter shows.
            BluetoothDevice bluetoothDevice = scanActivity.listAdapter.devices.get(position);
            if (bluetoothDevice != null) {
                Intent intent = new Intent();
                intent.putExtra("mac", bluetoothDevice.getAddress());
                intent.putExtra("name", bluetoothDevice.getName());
                DeviceScanActivity.instance.setResult(Activity.RESULT_OK, intent);
                DeviceScanActivity.instance.finish();
                return;
            }
            message = "btDevice is null";
        } else {
            message = "list count is 0";
        }
        scanActivity.log(message);
    }

    public DeviceListClickListener(DeviceScanActivity deviceScanActivity) {
        this.scanActivity = deviceScanActivity;
    }
}
