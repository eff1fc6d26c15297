/*
 * Reports how one connection attempt ended: a connected socket, or the error.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public interface ConnectionCallback {
    void onConnected(BluetoothSocket socket);
    void onConnectionFailed(IOException e);
}
