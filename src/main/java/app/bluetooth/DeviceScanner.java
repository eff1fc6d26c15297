/*
 * Gathers nearby Bluetooth devices from three sources into one list with no repeated addresses:
 * bonded devices, classic-discovery broadcasts, and BLE scan results on API 21 and later. Each
 * device goes through addDevice, which applies the optional filter and keeps a DeviceEntry list
 * and a string adapter in step, row for row. startDiscovery registers the broadcast receiver and
 * starts both scans. stopDiscovery cancels them and unregisters the receiver, so nothing more
 * arrives until the next start.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Set;

public class DeviceScanner {

    private final Activity activity;

    /**
     * Kept index-aligned with listAdapter: every add, rename, removal and clear changes both at
     * the same position, so getDevice(position) returns the entry behind the clicked row.
     */
    private ArrayList<DeviceEntry> devices;  //список обнаруженных устройств BluetoothDevice, хранится устройство и имя
    private ArrayAdapter<String> listAdapter;  //используется для отображения устройств, отображается текст в виде имя\nадрес

    /**
     * Null means every device with an address is accepted.
     */
    DeviceFilter filter;
    private BroadcastReceiver discoveryReceiver;

    /**
     * Created lazily and then reused, so stopScan receives the same instance that startScan
     * registered.
     */
    ScanCallback scanCallback;

    public DeviceScanner(Activity arActivity, boolean useCustomLayout) {
        scanCallback = null;
        activity = arActivity;

        devices = new ArrayList<DeviceEntry>();

        int layoutId;
        if (useCustomLayout)
            layoutId = DeviceLayout.layoutId;
        else
            layoutId = android.R.layout.simple_list_item_1;

        listAdapter = new ArrayAdapter<String>(activity, layoutId, new ArrayList<String>());

        filter = null;
    }

    // Добавляет устройство в список; возвращает true, если устройство добавлено впервые
    public boolean addDevice(BluetoothDevice newDevice) {
        // A missing name becomes "", so the isEmpty checks and the row text below never meet null.
        String newName = newDevice.getName();
        if (newName == null || newName.length() == 0)
            newName = "";


        // The filter sees the normalized name, and a rejected device never reaches either list.
        if (filter != null) {
            if (!filter.accept(newDevice, newName))
                return false;
        }

        if (null == devices) return false;
        String newAddress = newDevice.getAddress();
        // The address is the identity key, so a device without one cannot be deduplicated and is
        // dropped.
        if (newAddress == null || newAddress.length() == 0) {
            return false;
        }
        // A known address returns false. If the stored name is empty and the new one is not, the
        // entry and its row are renamed in place. For example, a device first stored as "" and
        // shown as "\n" plus its address, and later seen named "Meter", gets row i replaced by
        // "Meter\n" plus the address.
        for (int i = 0; i < devices.size(); i++)
            if (devices.get(i).device.getAddress().equals(newAddress)) {
                if (devices.get(i).name.isEmpty() && !newName.isEmpty()) {
                    devices.get(i).name = newName;
                    listAdapter.remove(listAdapter.getItem(i));

                    listAdapter.insert(newName + "\n" + newDevice.getAddress(), i);

                    // The filter is checked again with the new name; if it now rejects the device,
                    // the entry and its row are removed at the same index.
                    if (filter != null && !filter.accept(devices.get(i).device, devices.get(i).name)) {
                        devices.remove(i);
                        listAdapter.remove(listAdapter.getItem(i));
                    }
                }
                return false;
            }

        // New devices go on the end of both lists, which keeps their indices aligned.
        devices.add(new DeviceEntry(newDevice, newName));
        listAdapter.add(newName + "\n" + newDevice.getAddress());
        return true;
    }

    /**
     * Returns whether classic discovery was running before the call. The BLE scan is stopped only
     * if a callback was ever created, and the receiver is unregistered only if one is registered.
     */
    public boolean stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;

        boolean wasDiscovering = adapter.isDiscovering();

        if (wasDiscovering)
            adapter.cancelDiscovery();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (adapter.getBluetoothLeScanner() != null && scanCallback != null) {
                adapter.getBluetoothLeScanner().stopScan(scanCallback);
            }

        }

        if (discoveryReceiver != null && activity != null) {
            activity.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
        // Cleared in every case, so the next startDiscovery builds and registers a fresh receiver.
        discoveryReceiver = null;

        return wasDiscovering;
    }

    /**
     * Both lists are emptied in place, so the adapter keeps its layout and a list view showing it
     * stays in step with getDevice.
     */
    public void clear(){
        devices.clear();
        listAdapter.clear();
    }

    /**
     * Returns false only when the device has no Bluetooth adapter. Otherwise it restarts classic
     * discovery, starts a BLE scan where available, and lists bonded devices right away.
     */
    public boolean startDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;

        if (adapter.isDiscovering())
            adapter.cancelDiscovery();


        // Сканирование BLE-устройств (API 21+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (adapter.getBluetoothLeScanner() != null) {

                if (scanCallback == null)
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);

                            // BLE results count only while classic discovery is running, so BLE
                            // listing follows the classic discovery window.
                            if (!BluetoothAdapter.getDefaultAdapter().isDiscovering())
                                return;

                            BluetoothDevice newDevice = result.getDevice();

                            if (newDevice != null)
                                addDevice(newDevice);
                        }
                    };

                adapter.getBluetoothLeScanner().startScan(scanCallback);
            }
        }

        // Bonded devices are added at once from the adapter's own set, without waiting for any
        // discovery result.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        // If there are paired devices
        if (pairedDevices != null && pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice newDevice : pairedDevices) {
                addDevice(newDevice);
            }
        }

        // A receiver that is still registered is reused, so calling start twice without a stop
        // does not register it twice.
        if (discoveryReceiver == null) {
            discoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        addDevice(newDevice);
                    }
                }
            };

            // Register the broadcast receiver for the ACTION_FOUND Intent
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            if (discoveryReceiver != null)
                activity.registerReceiver(discoveryReceiver, intentFilter);
        }

        // Discovery runs asynchronously; found devices arrive later through the receiver as
        // ACTION_FOUND broadcasts.
        adapter.startDiscovery();

        return true;
    }


    /**
     * An out-of-range position returns null instead of throwing.
     */
    public DeviceEntry getDevice(int position) {
        if (position < 0 || position >= devices.size()) return null;
        return devices.get(position);
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Affects only later additions; entries already listed are not checked again.
     */
    public void setFilter(DeviceFilter filter) {
        this.filter = filter;
    }
}
