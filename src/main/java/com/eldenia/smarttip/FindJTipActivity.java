/*
 * Lists nearby Bluetooth devices that pass a filter, opens a connection to the one the user taps,
 * and hands that connection to the next screen. onCreate builds a DeviceScanner with the filter,
 * feeds its adapter to the list and starts discovery, then creates the handler last. A tap calls
 * connectDevice, which shows a spinner and starts SmartTipManager.connectDevice with this activity
 * as the callback. onConnected, onConnectionFailed and onCancel post messages 1 or -1 to the
 * handler, which closes the spinner and shows either a toast or a confirmation dialog. Confirming
 * passes the connection on, chosen by the "Start12" extra, and nulls the field so releaseResources
 * does not disconnect it.
 */
package com.eldenia.smarttip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.ConnectionCallback;
import app.bluetooth.DeviceFilter;
import app.bluetooth.DeviceScanner;

import java.io.IOException;

import app.cyterel.SmartTipManager;

import app.storage.ThemeManager;
import app.storage.ThemedActivity;

public class FindJTipActivity extends ThemedActivity implements ConnectionCallback, DialogInterface.OnCancelListener {
	
    private DeviceScanner deviceScanner = null;
    private BluetoothDevice selectedDevice;
    private Handler handler;

    private ProgressDialog progressDialog;
    
    SmartTipManager connection;

    
    /**
     * Builds the spinner shown while connecting. Back cannot dismiss it, so its Cancel button is
     * the only exit, and it routes through onCancel so cancel cleanup lives in one place. The
     * dialog is kept in progressDialog so the handler can dismiss it later.
     */
    private void showConnectingDialog(){
    	ProgressDialog dialog1 = new ProgressDialog(this);
		dialog1.setTitle(translate("Conecting..."));
		dialog1.setMessage(translate("Please wait"));
		dialog1.setCancelable(false);
		dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, translate("Cancel"), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onCancel(dialog);
					}
		});
		dialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog = dialog1;
		progressDialog.show();
    }
    
    String startMode;
    /**
     * Try to connect to a device.
     */
    private boolean connectDevice(BluetoothDevice device) {
        selectedDevice = device;
        showConnectingDialog();
        connection = new SmartTipManager();
        connection.connectDevice(device, this);
        
        return true;
    }

    @Override
    protected void releaseResources(){
    	if(connection!=null){
    		connection.disconnect();
    		connection = null;
    	}
    	if(deviceScanner!=null){
    		deviceScanner.stopDiscovery();
    	}
    }

	@Override
	public void onConnected(BluetoothSocket socket) {
		if(handler!=null){
			Message.obtain(handler, 1).sendToTarget();
		}
	}

	@Override
	public void onConnectionFailed(IOException error) {
		if(handler!=null){
			// With a null error the handler's toast shows the fixed text "Error!" instead of the
			// exception message.
			Message.obtain(handler, -1, error!=null?error.getLocalizedMessage():"Error!").sendToTarget();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Without a handler there is no message route, so cleanup is done directly here. With one,
		// the attempt is ended too, so it cannot connect after the user cancelled it.
		if(handler!=null){
			if(connection!=null)
				connection.disconnect();
			Message.obtain(handler, -1, translate("Cancelled by user")).sendToTarget();
		}else{
	    	if(connection!=null){
	    		connection.disconnect();
	    		connection = null;
	    	}
			if(progressDialog!=null)
				progressDialog.dismiss();
		}
	}
	
    @Override protected void onCreate(Bundle savedInstanceState) {
    	// Sets the layout, so it must run before findViewById below.
    	super.initActivity(savedInstanceState, LayoutIds.activityFind);
    	
    	// Without the extra, startMode stays null and a confirmed connection opens
    	// SmartTipActivity; the value "2" returns to the caller instead.
    	if(getIntent().hasExtra("Start12")){
    		startMode = getIntent().getStringExtra("Start12");
    	}
        ListView lv = (ListView)findViewById(ViewIds.deviceList);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("BluetoothTest", "itemClick: position = " + position + ", id = " + id);
                // The position indexes the scanner's own list, since the ListView's adapter comes
                // from the same scanner.
                selectedDevice = deviceScanner.getDevice(position).device;
                if(selectedDevice!=null)
                	connectDevice(selectedDevice);
                
            }
        });
        
        deviceScanner = new DeviceScanner(this, isBlackTheme());
        deviceScanner.setFilter(new DeviceFilter() {
        	
			@Override
			public boolean accept(BluetoothDevice device, String name) {
				if(device==null)
					return false;
				String MAC= device.getAddress();
				if(MAC==null||MAC.length()==0)
					return false;
				String deviceName = device.getName();
				String deviceClass = device.getBluetoothClass().toString();
				// Only devices whose class string is exactly "1f00" can pass. When the name is
				// empty, the name passed in is used.
				if(deviceClass!=null && deviceClass.equals("1f00")){
					if((deviceName==null || deviceName.length()==0) && name!=null && name.length()>0)
						deviceName = name;
					if(deviceName!=null && deviceName.length()>0){
						// indexOf(...)==0 is a prefix test, so "TRIUMPH" is rejected only at the
						// start of the name.
						if(deviceName.indexOf("TRIUMPH")==0)
							return false;
						if(deviceName.indexOf("Mi ")==0 || deviceName.indexOf("Redmi")==0)
							return false;
						// Here "J-TIP" may appear anywhere in the name, unlike the prefix checks
						// above.
						return deviceName.indexOf("J-TIP")!=-1;
					}else{
						// The address is upper-cased first, so "00:18:d7" written in lower case
						// matches too.
						return MAC.toUpperCase().indexOf("00:18:D7") != -1;
					}
				}
				
				return false;
			}
		});
        deviceScanner.startDiscovery();
        // Only the light theme gets a fixed list background; the black theme keeps the layout's
        // own.
        if(!ThemeManager.isBlackTheme()){
        	lv.setBackgroundColor(Color.parseColor("#87cefa"));
        }
        lv.setAdapter(deviceScanner.getListAdapter());
        
    	// Created after discovery starts; callbacks that arrive before this assignment see a null
    	// handler and post nothing.
    	handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// what is -1 for failure or cancel with a String text, 1 for connected, and 2 to
				// replace the spinner's text with a String in obj.
				switch(msg.what){
				case -1:
					// Clears any device held by SmartTipActivity, so a failed or cancelled attempt
					// leaves none set.
					SmartTipActivity.setSmartTipDevice(null);
			    	if(progressDialog!=null)
			    		progressDialog.dismiss();
			    	progressDialog = null;
					String errorString = (String)msg.obj;
					Toast.makeText(FindJTipActivity.this, errorString, Toast.LENGTH_LONG).show();
					break;
				case 1:
			    	if(progressDialog!=null)
			    		progressDialog.dismiss();
			    	progressDialog = null;
			        // Empties and stops the scanner, then sets its adapter on the list again so
			        // the list shows the cleared scanner.
			        deviceScanner.clear();
			        deviceScanner.stopDiscovery();
			        ListAdapter list = deviceScanner.getListAdapter();
			        ListView lv = (ListView)findViewById(ViewIds.deviceList);
			        lv.setAdapter(list);
					
					String connectedTo = selectedDevice.getName();
					String MAC = selectedDevice.getAddress();

					// Stores the chosen device's address and name on the connection before it is
					// handed on.
					connection.setIdentity(MAC, connectedTo);

					AlertDialog.Builder builder = new AlertDialog.Builder(FindJTipActivity.this);
		    		builder.setTitle(translate("Connected to J-Tip"));
		    		builder.setMessage(String.format(translate("Successfully connected to %s"), connectedTo)); 
		    		builder.setPositiveButton(translate("Close"), new DialogInterface.OnClickListener() {
			    		
					   public void onClick(DialogInterface dialog, int id) {
						   // Both branches give the connection to another screen and null the
						   // field here, which transfers ownership. Mode "2" sends RESULT_OK with
						   // the starting intent and finishes; otherwise SmartTipActivity starts
						   // and this screen stays on the stack.
						   if(startMode!=null && startMode.equals("2")){
							   JTipActivity2.setDevice(connection);
							   connection = null;
							   setResult(Activity.RESULT_OK, getIntent());
							   finish();
					   		}else{
							   SmartTipActivity.setSmartTipDevice(connection);
							   connection = null;
							   Intent jtipIntent = new Intent(FindJTipActivity.this, SmartTipActivity.class);
							   startActivity(jtipIntent);
					   		}
				       }
				    });
		    		builder.show();
					break;
				case 2:

			    	if(progressDialog!=null){
						String text = (String)msg.obj;
			    		progressDialog.setMessage(text);
			    	}
					break;
				default:
					break;
				}
			}
    		
    	};
    }
    
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
    	return super.createOptionsMenu(menu, MenuIds.main);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Home is consumed without any action.
        if (itemId == ViewIds.homeItem) {
            return true;
        } else if (itemId == ViewIds.scanItem) {
        	// Scan restarts discovery on the same scanner and filter.
        	if(deviceScanner!=null)
        		deviceScanner.startDiscovery();
            return true;
        } else if (itemId == ViewIds.aboutItem) {
            Intent aboutIntent = new Intent(this, AboutJTipActivity.class);
            startActivity(aboutIntent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    @Override public void onPause() {
        super.onPause();
    }
    @Override public void onResume() {
        super.onResume(); 
    }
}
