/*
 * Lists nearby Bluetooth LE devices found by a scan and hands row taps to DeviceListClickListener.
 * onResume starts a scan and onPause stops it, both through scanDevices, which checks the
 * Bluetooth scan permission, the adapter, the location permission and GPS in that order. At each
 * missing item it asks the user and returns early. After a permission grant,
 * onRequestPermissionsResult calls scanDevices(true) again. ScanCallback sends each result through
 * runOnUiThread to AddDeviceTask, which adds unseen devices to DeviceListAdapter's list. The
 * scanning flag decides which menu items show, and a Handler stops the scan after 60 seconds.
 */
package hw.app.bleecg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bluetooth.ui.DeviceListClickListener;

import java.util.ArrayList;

public class DeviceScanActivity extends AppCompatActivity implements View.OnClickListener{

	// 蓝牙权限请求码
	private static final int REQUEST_BLEDEVICE_PERMISSIONS_CODE = 2;

	// 定位权限请求码
	private static final int REQUEST_LOCATION_PERMISSIONS_CODE = 3;

	public DeviceListAdapter listAdapter;

	public BluetoothAdapter bluetoothAdapter;

	/**
	 * True between startLeScan and the matching stop; onCreateOptionsMenu reads it when
	 * invalidateOptionsMenu rebuilds the menu.
	 */
	public boolean scanning;

	/**
	 * Created in onCreate, so its posted runnables run on the thread that created the activity; it
	 * carries the 60-second stop.
	 */
	public Handler handler;

	public ActionBar actionBar;

	public ListView deviceList;

	/**
	 * Assigned only after the Bluetooth adapter check passes.
	 */
	public static DeviceScanActivity instance;

	/**
	 * 是否进行过打开蓝牙权限申请
	 */
	public boolean bluetoothPermissionRequested = false;

	/**
	 * 是否进行过位置权限申请
	 */
	public boolean locationPermissionRequested = false;

	/**
	 * The same callback object goes to startLeScan and stopLeScan, since stopLeScan identifies the
	 * scan to end by its callback.
	 */
	public final ScanCallback scanCallback = new ScanCallback(this);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.device_scan);
		
		// With setDisplayOptions(options, mask) only the bits in the mask change, so the two zero
		// calls clear the home icon and the up arrow, and the third turns the title on.
		actionBar = getSupportActionBar();
		// 设置标题栏显示选项
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(getResources().getString(R.string.title_scan_device));
		
		handler = new Handler();
		
		if (!getPackageManager().hasSystemFeature(
		//先判断设备是否支持BLE
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		deviceList = (ListView) findViewById(R.id.lv_bleList);
		instance = this;
		
		listAdapter = new DeviceListAdapter();
		deviceList.setAdapter(listAdapter);
		deviceList.setOnItemClickListener(new DeviceListClickListener(this));
		
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Scanning runs only while the activity is in the foreground; leaving and returning starts
		// a fresh scan.
		scanDevices(true);
	}

	@Override
	public final void onPause() {
		super.onPause();
		scanDevices(false);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// When idle, the scan item shows without a spinner; while scanning, the stop item shows
		// and the refresh item carries the indeterminate progress layout as its action view.
		if (!scanning) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		} else {
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_refresh).setActionView(
					R.layout.actionbar_indeterminate_progress);
			menu.findItem(R.id.menu_refresh).setVisible(true);
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_scan:
			scanDevices(true);
			listAdapter.devices.clear();
			listAdapter.notifyDataSetChanged();
			break;
		case R.id.menu_stop:
			scanDevices(false);
			break;
		case android.R.id.home:
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Stop calls (false) pass through the same permission checks as starts. Each early return
	 * leaves the menu as it was, because invalidateOptionsMenu is reached only at the end.
	 */
	public final void scanDevices(final boolean shouldEnable) {
		// A new scan starts from an empty list. A stop keeps the devices found, so that they can
		// still be picked.
		if (shouldEnable) {
			listAdapter.devices.clear();
			listAdapter.notifyDataSetChanged();
		}
		boolean hasPermission = false;
		log("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
		// From API 31 the single runtime permission BLUETOOTH_SCAN governs scanning. Below it,
		// BLUETOOTH and BLUETOOTH_ADMIN must both be granted: for example, granted plus denied
		// gives false.
		if (Build.VERSION.SDK_INT >= 31) {
			hasPermission = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
			log(hasPermission ?"BLUETOOTH_SCAN Permission Granted":
					"BLUETOOTH_SCAN Permission not Granted");
		}
		else
		{
			boolean hasBluetooth = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
			hasPermission = hasBluetooth;
			boolean hasBluetoothAdmin = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
			hasPermission = hasPermission && hasBluetoothAdmin; 
			log((hasPermission?  "BLUETOOTH and BLUETOOTH_ADMIN for Scan Granted" :
				"BLUETOOTH and BLUETOOTH_ADMIN for Scan not Granted"));
		}
		if(!hasPermission)
		{
			// The flag allows one request per activity instance. When onResume runs again after
			// the request closes, a still-missing permission is only logged, so the user is not
			// asked in a loop.
			if(!bluetoothPermissionRequested)
			{
				bluetoothPermissionRequested = true;
				if (Build.VERSION.SDK_INT >= 31) {
					log("request BLUETOOTH_SCAN Permission");
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, REQUEST_BLEDEVICE_PERMISSIONS_CODE);
				}
				else
				{
					log("request BLUETOOTH and BLUETOOTH_ADMIN Permission");
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_BLEDEVICE_PERMISSIONS_CODE);
				}
			}
			else
			{
				log("request Bluetooth Permission, already once");
			}
			return;
		}
		// 蓝牙未打开，请求打开蓝牙
		if (shouldEnable && !bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableBtIntent, null);
		}
		
		// 没有定位权限，请求定位权限
		boolean mayDetermineLocation = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
				&& (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION));
		// Fine and coarse location must both be granted; either one alone counts as missing. This
		// request uses its own code and flag, separate from the Bluetooth one.
		if(!mayDetermineLocation)
		{
			log("Location Permission not granted");
			if(!locationPermissionRequested)
			{
				locationPermissionRequested = true;
				log("request ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION Permission");
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSIONS_CODE);
			}
			else{
				log("request Location Permission, already once");
			}
			return;
		}
		else{
			log("Location Permission granted");
		}
		
		LocationManager locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 没有打开GPS定位，请求打开GPS
		boolean isProviderEnabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Only starts are blocked by GPS being off; a stop still goes on to stopLeScan.
		if(shouldEnable && !isProviderEnabled)
		{
			// Confirming opens the system location settings; cancelling just closes the dialog.
			// Neither path scans now, but the onResume after returning runs the checks again.
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("开启定位功能");
			builder.setMessage("扫描附近设备需要开启定位功能。您可以点击（确定）直接进入开启定位功能设置界面；或者点击（取消）手动从系统设置开启定位功能。");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {									
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			builder.setNegativeButton("取消", new CancelClickListener());
			builder.create().show();
			return;
		}
		
		if (shouldEnable) {
			// 目前不超过60秒停止扫描
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs on the handler's thread, so the flag and menu update from the same
					// thread as the rest of the activity.
					scanning = false;
					log("postDelay LEScan, stopLeScan.");
					bluetoothAdapter.stopLeScan(scanCallback);
					invalidateOptionsMenu();
				}
			}, 60*1000);
			scanning = true;
			bluetoothAdapter.startLeScan(scanCallback);
			log("LEScan started");
		} else {
			scanning = false;
			bluetoothAdapter.stopLeScan(scanCallback);
			log("LEScan stoped");
		}
		// Rebuilds the menu so the scan and stop items match the new scanning value.
		invalidateOptionsMenu();
	}

	public final void log(String s) {
		// Every message is logged at error level under the tag "hwlog".
		Log.e("hwlog", s);
	}
	
	
	/**
	 * Backs the ListView. A row's position is its index in devices and doubles as its item id.
	 */
	public final class DeviceListAdapter extends BaseAdapter {
		public final ArrayList<BluetoothDevice> devices = new ArrayList<>();

		@Override
		public final int getCount() {
			return devices.size();
		}

		@Override
		public final Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Reassigned on every getView call, so it only holds the current row's holder.
		 */
		public ViewHolder holder;

		@SuppressLint("InflateParams")
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated once and keep their looked-up TextViews as a tag; recycled
			// rows read the tag back instead of searching the layout again.
			if (convertView == null) {
				LayoutInflater inflator = LayoutInflater
						.from(DeviceScanActivity.this);
				convertView = inflator.inflate(R.layout.listitem_device, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.device_name);
				holder.addressView = (TextView) convertView
						.findViewById(R.id.device_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BluetoothDevice blueDevice = devices.get(position);

			final String name = blueDevice.getName();
			// A null or empty name shows as "unknow-device"; the address is always shown.
			if (name != null && name.length() > 0) {
				holder.nameView.setText(name);
			} else {
				holder.nameView.setText("unknow-device");
			}
			holder.addressView.setText(blueDevice.getAddress());
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView nameView;
		public TextView addressView;
	}

	/**
	 * Static, with an explicit activity reference, so it can be created as a field initialiser in
	 * the activity.
	 */
	public static final class ScanCallback implements BluetoothAdapter.LeScanCallback {
		private final DeviceScanActivity activity;

		public ScanCallback(DeviceScanActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onLeScan(final BluetoothDevice blueDevice, int rssi,
				byte[] scanRecord) {
			
			// The signal strength and raw scan record are not used; only the device is forwarded.
			AddDeviceTask addTask=new AddDeviceTask(this, blueDevice);
			activity.runOnUiThread(addTask);
		}
	}
	
	public static final class AddDeviceTask implements Runnable{
		private final ScanCallback scanCallback;
		private final BluetoothDevice device;
		
		public AddDeviceTask(ScanCallback scanTask, BluetoothDevice device) {
			this.scanCallback = scanTask;
			this.device = device;
		}

		@Override
		public final void run() {
			ArrayList<BluetoothDevice> devices = scanCallback.activity.listAdapter.devices;
			// BluetoothDevice equality compares hardware addresses, so a device that advertises
			// many times appears in the list once.
			if (!devices.contains(device)) {
				devices.add(device);
			}
			scanCallback.activity.listAdapter.notifyDataSetChanged();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public final void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the first result is checked. For the two-permission requests, the outcome therefore
		// follows BLUETOOTH or ACCESS_FINE_LOCATION. The scanDevices(true) that follows re-checks
		// everything.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		String msg=null;
		if(requestCode==REQUEST_BLEDEVICE_PERMISSIONS_CODE){
			// An empty result array, as from a cancelled request, takes the not-granted branch.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= 31) {
					msg = "BLUETOOTH_SCAN granted";
					Toast.makeText(getWindow().getContext(), msg, Toast.LENGTH_SHORT).show();
				} else {
					msg = "BLUETOOTH BLUETOOTH_ADMIN granted";
					Toast.makeText(getWindow().getContext(), msg, Toast.LENGTH_SHORT).show();
				}
				scanDevices(true);//请求完权限后扫描
			} else {
				if (Build.VERSION.SDK_INT >= 31) {
					msg = "BLUETOOTH_SCAN not granted";
					Toast.makeText(getWindow().getContext(), msg, Toast.LENGTH_SHORT).show();
				} else {
					msg = "BLUETOOTH BLUETOOTH_ADMIN not granted";
					Toast.makeText(getWindow().getContext(), msg, Toast.LENGTH_SHORT).show();
				}
			} 
			log(msg);
		}
		// The two request codes differ, so at most one of these branches runs per result.
		if(requestCode==REQUEST_LOCATION_PERMISSIONS_CODE){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				msg = "Location for scan granted";
				Toast.makeText(getWindow().getContext(), "Location for scan granted", Toast.LENGTH_SHORT).show();
				scanDevices(true);//请求完权限后扫描
			} else {
				msg = "Location for scan not granted";
				Toast.makeText(getWindow().getContext(), "Location for scan not granted", Toast.LENGTH_SHORT).show();
			}
			log(msg);
		}
		
	}

	@Override
	public void onClick(View v) {
		log("onClick v:" + v.toString());
		// The switch has only a default case, so a click is logged and nothing else happens.
		switch (v.getId()) {
		default:
			break;
		}
		
	}

}
