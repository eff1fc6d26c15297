/*
 * Checks that BluetoothConnection reports only its current attempt. A failure callback from
 * another thread arrives while the attempt's socket is still blocked in connect, and it is
 * dropped. Once connect is released, the recorder hears a single connected event and the state is
 * WORKED.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    /**
     * The list is synchronized because callbacks arrive on connection threads while the test
     * thread reads it.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    final ConnectionCallback recorder = new ConnectionCallback() {
        @Override
        public void onConnected(BluetoothSocket socket) {
            heard.add("connected");
        }

        @Override
        public void onConnectionFailed(IOException e) {
            heard.add("failed: " + e.getMessage());
        }
    };

    @Test
    public void onlyTheCurrentAttemptIsHeard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:18:D7:00:00:0A");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Robolectric's device hands out one socket until reset: the one the attempt will open
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Blocking connect holds the attempt open, so the stray failure below is delivered while
        // that attempt is still in progress.
        shadowOf(socket).blockConnect();

        BluetoothConnection connection = new BluetoothConnection();
        connection.connectDevice(device, recorder);
        // an earlier attempt's thread reports its failure while this one connects
        Thread earlier = new Thread(() -> connection.onConnectionFailed(new IOException("earlier attempt")));
        earlier.start();
        // join ensures the stray failure has been handled before connect is released, which fixes
        // the order of events.
        earlier.join();
        shadowOf(socket).unblockConnect();
        // Polls up to 100 times at 20 ms each, about 2 s, for the first callback.
        for (int i = 0; heard.isEmpty() && i < 100; i++)
            Thread.sleep(20);
        assertEquals(Collections.singletonList("connected"), heard);
        assertEquals(BluetoothConnection.ConnectionState.WORKED, connection.getState());
    }
}
