package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import app.storage.DebugLog;

// Пытаемся подключиться к устройству
public class BluetoothConnectThread extends Thread {
    private final BluetoothDevice device;
    private final ConnectionCallback callback;

    private volatile BluetoothSocket socket;
    private volatile boolean cancelled = false;
    /**
     * UUID passed to createRfcommSocketToServiceRecord; one value shared by every instance.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public BluetoothConnectThread(BluetoothDevice arDevice, ConnectionCallback arCallback)
    {
        device = arDevice;
        callback = arCallback;
        socket = null;
    }

    /**
     * Closing the socket from another thread makes a blocking connect() in run() throw
     * IOException. This does nothing before run() has created the socket.
     */
    public void cancelSocket()
    {
        if (socket == null)
            return;

        try {
            socket.close();
        } catch (IOException ignore) {}
    }

    /**
     * Used only by enableBluetooth; run() still reads the default adapter directly for the
     * discovery check.
     */
    protected BluetoothAdapter getAdapter()
	{
		return BluetoothAdapter.getDefaultAdapter();
	}

    // Если bluetooth не включен пытаемся его включить и дожидаемся его включения, если оно не включилось - возвращаем false
	boolean enableBluetooth()
	{
		BluetoothAdapter adapter = getAdapter();

		// If Bluetooth is not on, try to enable
		if (!adapter.isEnabled()) {
			try {
				adapter.enable();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// Check 60 secondes
			int iWaitCycles = 60;
			// Polls once a second with at most 60 checks, so this call can block the thread for
			// about a minute.
			for (int i = 0; i < iWaitCycles; i++) {
				if (adapter.isEnabled()) {
					return true;
				}

				// wait only 1 second
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
			}

			return false;
		} else {
			return false;
		}
	}

    /**
     * The socket is closed first so a pending connect() fails; the interrupt itself only ends the
     * sleep loops. A cancel before run() has made the socket stops it before it connects.
     */
    @Override
    public void interrupt()
    {
        cancelled = true;
        cancelSocket();
        super.interrupt();
    }

    @Override
    @SuppressLint("NewApi")
    public void run()
	{
		// The result is ignored; the connection attempt goes ahead whether or not the adapter came
		// on.
		enableBluetooth();

		int type = device.getType();

		Log.d("Bluetoothtype", String.valueOf(type));

		// Для BLE-устройств RFCOMM-сокет не создаётся
		if (type != BluetoothDevice.DEVICE_TYPE_LE)
		{
			try
			{
				socket = device.createRfcommSocketToServiceRecord(sppUuid);
			}
			catch (IOException e)
			{
				if (callback != null) {
					callback.onConnectionFailed(e);
				}
				socket = null;
				return;
			}

			// Discovery is cancelled before connecting because an ongoing inquiry slows
			// connection. Polls every 200 ms with at most 10 checks, about 2 s. An interrupt ends
			// the wait but not the attempt.
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null && btAdapter.isDiscovering()) {
				btAdapter.cancelDiscovery();

				// Wait 10 cycles maximum - i.e. 2 seconds
				int iWaitCycles = 10;
				for (int i = 0; i < iWaitCycles; i++) {
					if (!btAdapter.isDiscovering()) {
						break;
					}

					// wait 200 milliseconds
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}

			if (socket == null) {
				if (callback != null) {
					callback.onConnectionFailed(new IOException("socket is null"));
				}
				return;
			}

			// a cancel that came before the socket existed could not close it
			if (cancelled) {
				try {
					socket.close();
				} catch (IOException e) { }
				return;
			}

			if(socket.isConnected()) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try
			{
				socket.connect();
			}
			catch (IOException connectException)
			{
				if (DebugLog.isEnabled())
					DebugLog.writeSurveyDebug("connectException=" + connectException.getMessage());

				try {
					if (socket != null)
						socket.close();
				} catch (IOException closeException) { }

				if (callback != null) {
					callback.onConnectionFailed(connectException);
				}
				return;
			}
			catch (NullPointerException e)
			{
				try {
					if (socket != null)
						socket.close();
				} catch (Exception closeException) { }

				if (callback != null) {
					callback.onConnectionFailed(new IOException(e.getLocalizedMessage()));
				}
				return;
			}
		}

		if (callback != null)
			callback.onConnected(socket);
	}
};
