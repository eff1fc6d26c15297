/*
 * Holds one Bluetooth connection at a time. connectDevice first tears down any previous socket,
 * streams and pending attempt, then starts a BluetoothConnectThread that reports back through this
 * class's own ConnectionCallback methods. Reports from any thread other than the current
 * connectThread are dropped. On success the socket's streams are opened before the caller's
 * callback runs; on failure everything is torn down first. Both callbacks run on the connect
 * thread, not the caller's.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.cyterel.SerialReader;

public class BluetoothConnection implements ConnectionCallback {
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        DISCONNETING,
        CONNECTED,
        WORKED
    }
    BluetoothDevice device;
    BluetoothSocket socket;

    SerialReader dataReader = null;

    volatile Thread connectThread = null;

    ConnectionCallback callback;
    ConnectionState state = ConnectionState.DISCONNECTED;
	/**
	 * When false, disconnect closes only the socket and leaves the stream fields as they are;
	 * connectDevice sets it back to true only after its own disconnect has run.
	 */
	boolean cleanupStreams = true;

    protected InputStream inputStream;
    protected OutputStream outputStream;

    public boolean connectDevice(BluetoothDevice arDevice, ConnectionCallback arCallback) {
        callback = arCallback;
        device = arDevice;
        disconnect();
        state = ConnectionState.CONNECTING;

		this.cleanupStreams = true;
        // This object, not the caller's callback, is handed to the thread, so every result passes
        // the current-thread check before it is forwarded.
        connectThread = new BluetoothConnectThread(device, this);
        connectThread.start();
        return true;
    }

    public void disconnect() {
		if(this.cleanupStreams)
		{
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				inputStream = null;
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				outputStream = null;
			}
		}

        state = ConnectionState.DISCONNETING;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (connectThread != null) {
            // Cleared first, so the interrupted thread's own failure report is not heard.
            Thread stopping = connectThread;
            connectThread = null;
            stopping.interrupt();
        }
        state = ConnectionState.DISCONNECTED;
    }

    public ConnectionState getState() {
        return state;
    }


    public boolean connect(ConnectionCallback arCallback) {
        return connectDevice(device, arCallback);
    }


    /**
     * Returns true whenever a socket exists, even if fetching the streams threw; in that case one
     * or both stream fields stay null while state still becomes WORKED.
     */
    public boolean setupStreams() {
        inputStream = null;
        outputStream = null;
        if (socket == null)
            return false;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;


        //Get the input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
			Log.e("BluetoothConnectedDevice", e.getLocalizedMessage());
        }

        inputStream = tmpIn;
        outputStream = tmpOut;

        state = ConnectionState.WORKED;

        return true;
    }

    @Override
    public void onConnected(BluetoothSocket arSocket) {
        // Only the current attempt's thread counts; one replaced or cancelled is not heard.
        if (Thread.currentThread() != connectThread)
            return;
        // This state lasts only briefly, because setupStreams moves it on to WORKED before the
        // caller is told.
        state = ConnectionState.CONNECTED;
        socket = arSocket;
        setupStreams();

        if (callback != null)
            callback.onConnected(arSocket);
    }

    @Override
    public void onConnectionFailed(IOException e) {
        if (Thread.currentThread() != connectThread)
            return;
        // disconnect clears connectThread, so any further report from this same thread is ignored.
        disconnect();

        if (callback != null)
            callback.onConnectionFailed(e);
    }


}
