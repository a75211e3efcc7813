/*
 * Handles clicks on the settings screen. Link rows open web pages or the help screen. The
 * withdrawal row clears the stored privacy consent and restarts at the launch screen in a fresh
 * task. The scan button opens the device scan screen for a result. Scanning needs scan, location
 * and connect permissions, and each click made while one is missing shows an explanation snackbar
 * and requests only the first missing one, so the user may need several clicks before scanning
 * starts.
 */
package app.bluetooth.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import hw.app.bleecg.DeviceControlActivity;
import hw.app.bleecg.DeviceScanActivity;
import hw.app.bleecg.HelpActivity;
import hw.app.bleecg.LaunchActivity;
import hw.app.bleecg.R;
import hw.app.bleecg.SettingsActivity;

import androidx.core.app.ActivityCompat;

public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;

    @Override
    public final void onClick(View view) {
        String requestMessage;
        SettingsActivity activity = this.settingsActivity;
        int id = view.getId();
        // Every id other than the scan button goes through the switch; an unknown id leaves intent
        // null and nothing starts.
        if (id != R.id.btn_scan) {
            Intent intent = null;
            switch (id) {
                case R.id.tv_official_website:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
                    break;
                case R.id.tv_privacy_policy:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www2.vendor.example/policy/privacy_xmf_250501.html"));
                    break;
                case R.id.tv_user_agreement:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www2.vendor.example/policy/agreement_xmf_250501.html"));
                    break;
                case R.id.tv_user_mannual:
                    intent = new Intent();
                    intent.setClass(activity, HelpActivity.class);
                    break;
                case R.id.tv_withdrawal_agreement:
                    // Withdrawal writes privacy_agree=false to sp_privacy; apply() writes to disk
                    // asynchronously but updates the in-memory values at once, so the read-back
                    // for the toast already sees false.
                    SharedPreferences.Editor edit = activity.getSharedPreferences("sp_privacy", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("privacy_agree", false);
                    edit.apply();
                    Toast.makeText(activity, activity.getSharedPreferences("sp_privacy", Context.MODE_PRIVATE).getBoolean("privacy_agree", false) ? "checked" : "unchecked", Toast.LENGTH_LONG).show();
                    intent = new Intent();
                    intent.setClass(activity, LaunchActivity.class);
                    // NEW_TASK with CLEAR_TASK drops every activity in the current task, so back
                    // cannot return to settings after consent is withdrawn.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    break;
            }
            if (intent != null) {
                activity.startActivity(intent);
            }
        } else if (activity.checkBluetoothScanPermission() && activity.checkLocationPermission() && activity.checkBluetoothConnectPermission()) {
            if (activity.checkBluetoothScanPermission() && activity.checkLocationPermission() && activity.checkBluetoothConnectPermission()) {
                Intent scanIntent = new Intent();
                scanIntent.setClass(activity, DeviceScanActivity.class);
                // Request code 1 marks the scan result, which DeviceListClickListener fills with
                // the chosen device's mac and name.
                activity.startActivityForResult(scanIntent, 1);
                return;
            }
            Toast.makeText(DeviceControlActivity.instance, "Permission Needed", Toast.LENGTH_LONG).show();
            activity.logMessage("Permission Needed");
        } else if (!activity.checkBluetoothScanPermission()) {
            // The explanation snackbar is anchored on the edit_user_name view and shown before the
            // system dialog; its title and tip name the permission and its purpose.
            SnackbarHelper.showPermissionSnackbar(activity, activity.findViewById(R.id.edit_user_name), "蓝牙权限使用说明", "为实现扫描附近的蓝牙设备");
            // The requested flag only changes logging; the request is sent again on every click
            // while the permission is missing.
            if (activity.bluetoothPermissionRequested) {
                activity.logMessage("request Bluetooth Permission, already once");
            }
            activity.bluetoothPermissionRequested = true;
            // From API 31 scanning needs BLUETOOTH_SCAN; older releases use the BLUETOOTH and
            // BLUETOOTH_ADMIN pair, both under request code 2.
            if (Build.VERSION.SDK_INT >= 31) {
                activity.logMessage("request BLUETOOTH_SCAN Permission");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 2);
                return;
            }
            activity.logMessage("request BLUETOOTH and BLUETOOTH_ADMIN Permission");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, 2);
        } else if (!activity.checkLocationPermission()) {
            SnackbarHelper.showPermissionSnackbar(activity, activity.findViewById(R.id.edit_user_name), "位置权限使用说明", "为实现扫描附近的蓝牙设备");
            if (activity.locationPermissionRequested) {
                activity.logMessage("request Location Permission, already once");
            }
            activity.locationPermissionRequested = true;
            activity.logMessage("request ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION Permission");
            // Fine and coarse location are requested together under code 3.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
        } else if (!activity.checkBluetoothConnectPermission()) {
            SnackbarHelper.showPermissionSnackbar(activity, activity.findViewById(R.id.edit_user_name), "蓝牙权限使用说明", "为实现和蓝牙设备通信");
            if (activity.connectPermissionRequested) {
                activity.logMessage("request Bluetooth_connect Permission, already");
            }
            activity.connectPermissionRequested = true;
            // API 31 and later request BLUETOOTH_CONNECT under code 5; older releases request the
            // legacy Bluetooth pair under code 1.
            if (Build.VERSION.SDK_INT >= 31) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 5);
                requestMessage = "request BLUETOOTH_CONNECT Permission";
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, 1);
                requestMessage = "request BLUETOOTH Permission";
            }
            activity.logMessage(requestMessage);
        }
    }

    public SettingsClickListener(SettingsActivity activity) {
        this.settingsActivity = activity;
    }
}
