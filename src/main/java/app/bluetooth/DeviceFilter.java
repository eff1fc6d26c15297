/*
 * Decides whether a found device, given its name, is listed.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface DeviceFilter {
    boolean accept(BluetoothDevice device, String name);
}
