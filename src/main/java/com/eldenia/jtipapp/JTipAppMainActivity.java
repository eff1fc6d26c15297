/*
 * Starts a Bluetooth-based activity only once the device has Bluetooth and the runtime permissions
 * for its SDK level are held, then passes control back and forth between two activities by their
 * results. Each onResume calls checkBluetoothAndStart. That method either requests the missing
 * permissions or starts JTipActivity2 with request code 111. onActivityResult sends a cancelled
 * 111 to FindJTipActivity (code 112) and an OK 112 back to JTipActivity2; any other result
 * finishes this activity. The flags permissionDenied and resultPending are shared by these
 * callbacks, so a resume after a refusal or after a handled result does not launch again.
 */
package com.eldenia.jtipapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import app.storage.AppStorage;
import app.storage.ThemedActivity;

import com.eldenia.smarttip.FindJTipActivity;
import com.eldenia.smarttip.JTipActivity2;

public class JTipAppMainActivity extends ThemedActivity {
	/**
	 * Set once any requested permission is refused and never cleared here, so this instance makes
	 * no further requests or launches.
	 */
	boolean permissionDenied = false;
	/**
	 * True while a launched activity is outstanding or its result has just been handled; the next
	 * checkBluetoothAndStart clears it and skips exactly one launch.
	 */
	boolean resultPending = false;

	/**
	 * Each code marks one SDK-dependent permission set; onRequestPermissionsResult handles all
	 * three the same way.
	 */
	final int legacyPermissionRequestCode = 105;
	final int locationPermissionRequestCode = 106;
	final int scanPermissionRequestCode = 107;

	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasPermission(String permission) {
		// Below API 23 permissions are granted at install time, so the check passes without
		// asking.
		return !isPermissionCheckNeeded()
				|| checkSelfPermission(permission) ==
				PackageManager.PERMISSION_GRANTED;
	}

	private boolean isPermissionCheckNeeded() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	/**
	 * Returns true when the needed permissions are already held. Otherwise it fires an
	 * asynchronous request and returns false, so the caller waits for the next resume. API 23 to
	 * 28 ask for BLUETOOTH plus coarse location, 29 and 30 for BLUETOOTH plus fine location, and
	 * 31 and above for BLUETOOTH_SCAN plus BLUETOOTH_CONNECT.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	boolean requestBluetoothPermissions() {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return true;

		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P) {
			boolean result = hasPermission(Manifest.permission.BLUETOOTH) &&
					hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			if (!result) {
				requestPermissions(new String[]{Manifest.permission.BLUETOOTH,
								Manifest.permission.ACCESS_COARSE_LOCATION},
						legacyPermissionRequestCode);
				return false;
			}
			return true;
		}
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S) {
			boolean result = hasPermission(Manifest.permission.BLUETOOTH) &&
					hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			if (!result) {
				requestPermissions(new String[]{Manifest.permission.BLUETOOTH,
								Manifest.permission.ACCESS_FINE_LOCATION},
						locationPermissionRequestCode);
				return false;
			}
			return true;
		}
		boolean result = hasPermission(Manifest.permission.BLUETOOTH_SCAN) &&
				hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
		if (!result) {
			requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
							Manifest.permission.BLUETOOTH_CONNECT},
					scanPermissionRequestCode);
			return false;
		}
		return true;
	}

	void checkBluetoothAndStart() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}
		// A refusal stops all further attempts, and a pending result swallows this one resume, so
		// returning from a child activity does not start it twice.
		if(permissionDenied) return;
		if(resultPending) {
			resultPending = false;
			return;
		}
		if(requestBluetoothPermissions()) {
			resultPending = true;
			startActivityForResult(new Intent(this, JTipActivity2.class), 111);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Marks the result as handled so the onResume that follows does not start JTipActivity2 a
		// second time.
		resultPending = true;
		if(requestCode==111) {
			// A cancelled JTipActivity2 leads to FindJTipActivity; any
			// other result finishes this activity.
			if(resultCode == Activity.RESULT_CANCELED) {
				Intent intent = new Intent(this, FindJTipActivity.class);
				intent.putExtra("Start12", "2");
				startActivityForResult(intent, 112);
			} else {
				finish();
			}
		} else if(requestCode==112) {
			if(resultCode == Activity.RESULT_OK) {
				startActivityForResult(new Intent(this, JTipActivity2.class), 111);
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AppStorage.saveStorageLocation(1, null, null);
	}
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
												String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == legacyPermissionRequestCode || requestCode == locationPermissionRequestCode
				|| requestCode == scanPermissionRequestCode) {
			boolean granted = true;
			// A single non-granted entry marks the whole set as denied; an empty grantResults
			// array leaves granted true.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
			if (granted == false) {
				permissionDenied = true;
				Toast.makeText(this, translate("Permission denied to use Bluetooth devices"),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every launch attempt starts here, including the retry when the activity resumes after a
		// permission request.
		checkBluetoothAndStart();
	}
}
