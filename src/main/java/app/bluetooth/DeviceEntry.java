/*
 * Pairs a found Bluetooth device with its display name, which may be empty.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public class DeviceEntry {
    public DeviceEntry(BluetoothDevice arDevice, String arName)
    {
        device = arDevice;
        name = arName;
    }
    public BluetoothDevice device;
    public String name;
}
