/*
 * Exercises DeviceScanner's list as a scan would fill it. addDevice returns true only when it adds
 * a new row, rows render as name, newline and address, and getDevice indexes the same rows as the
 * adapter.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {
    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void filterDuplicatesAndLaterNames() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        DeviceScanner scanner = new DeviceScanner(Robolectric.buildActivity(Activity.class).get(), false);
        // The device with a null name is accepted below, so a missing name reaches this filter as
        // an empty string and the filter keeps it. The "Phone" device is rejected.
        scanner.setFilter((device, name) -> name.isEmpty() || name.contains("J-TIP"));
        String a = "00:18:D7:00:00:0A", b = "00:18:D7:00:00:0B", c = "00:18:D7:00:00:0C";

        assertFalse(scanner.addDevice(device(a, "Phone")));
        assertTrue(scanner.addDevice(device(b, null)));
        assertTrue(scanner.addDevice(device(c, "J-TIP 3")));
        // A repeated address returns false even with the same name, so duplicate scan results
        // never add a second row.
        assertFalse(scanner.addDevice(device(c, "J-TIP 3")));
        // a later name fills the unnamed row in place
        assertFalse(scanner.addDevice(device(b, "J-TIP 2")));

        ListAdapter rows = scanner.getListAdapter();
        // There are two rows, not three: b was updated in place and keeps its original position.
        assertEquals(2, rows.getCount());
        assertEquals("J-TIP 2\n" + b, rows.getItem(0));
        assertEquals("J-TIP 3\n" + c, rows.getItem(1));
        assertEquals("J-TIP 2", scanner.getDevice(0).name);
        assertEquals(c, scanner.getDevice(1).device.getAddress());

        // clear empties the list a view already shows, which keeps matching getDevice
        scanner.clear();
        assertSame(rows, scanner.getListAdapter());
        assertEquals(0, rows.getCount());
        // After clear, an address seen before counts as new again, and it takes index 0 in both
        // the adapter and getDevice.
        assertTrue(scanner.addDevice(device(c, "J-TIP 3")));
        assertEquals("J-TIP 3\n" + c, rows.getItem(0));
        assertEquals(c, scanner.getDevice(0).device.getAddress());
    }
}
