/*
 * Drives a screen for a Bluetooth device with two three-axis magnetic sensors: each reading
 * becomes a field magnitude that is compared with a target window, and a continuously playing tone
 * follows how far it strays. A background reader thread polls the shared static SmartTipManager,
 * passes each sample through onSensorData and computeSensitivity, and hands the resulting level
 * and strength to ToneGenerator, which synthesizes audio on its own thread. A Timer posts a view
 * refresh to the UI thread every 100 ms through timerHandler, and nulling that handler or the
 * static device ends the reader loop. Calibration steps the device through positions 1, 3 and 5
 * while collecting per-axis extremes of both sensors. A firmware upload starts from a .bin file
 * chosen in the file picker, and its result comes back through uiHandler as a dialog.
 */
package com.eldenia.smarttip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionCallback;

import app.cyterel.Calibration;
import app.cyterel.Measurement;
import app.cyterel.SmartTipManager;
import app.cyterel.SmartTipManager.AxisMode;
import app.cyterel.SmartTipManager.MagneticSource;
import app.cyterel.SmartTipManager.SoundType;
import app.cyterel.StatusListener;

import app.storage.AppStorage;
import app.storage.ThemeManager;
import app.storage.ThemedActivity;

import filepicker.FilePickerActivity;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself is the listener for the phone's accelerometer and magnetometer, for firmware
 * upload status from SmartTipManager and for Bluetooth connection results.
 */
public class JTipActivity2  extends ThemedActivity implements SensorEventListener, StatusListener, ConnectionCallback  {
	/**
	 * Static, so a recreated screen finds the same link; setDevice disconnects whatever it
	 * replaces, and connectDevice fills it only when it is empty.
	 */
	private static SmartTipManager device;
	private SensorManager sensorManager;
	private Sensor magnetometer;
	private Sensor accelerometer;
	/**
	 * Latest raw arrays from the phone accelerometer and magnetometer; both must be non-null
	 * before onSensorChanged can compute an azimuth.
	 */
	float[] accelValues;
	float[] magValues;
	/**
	 * Most recent device sample; while it is null, updateCalibrationStatus shows "--- ---".
	 */
	Measurement lastData;
	/**
	 * Whether the last magnitude was above midLevel; with different-tone-for-negative on, it picks
	 * the sawtooth (above) or the square wave (below).
	 */
	private boolean above;
	/**
	 * Tone level 0–100 set by computeSensitivity; the reader thread maps it to pitch, 0 giving 20
	 * Hz and 100 giving 1000 Hz.
	 */
	double targetLevel;
	
	/**
	 * True from startCalibration until toggleCalibration ends the run; while set, the reader pulls
	 * getLatestSample instead of getCalibratedSample and strength is held at 30.
	 */
	boolean calibrating=false;
	/**
	 * Position in use before calibration began, restored when the run finishes or is stopped.
	 */
	int savedSensitivity=0;
	/**
	 * Per-sensor sample collectors for the position being calibrated; their calibrate() results
	 * replace the tracked extremes when the next step begins.
	 */
	SmartTipCalibration calibration1;
	SmartTipCalibration calibration2;
	/**
	 * Eight slots each, indexed directly by device position; calibrationsA holds sensor 1 and
	 * calibrationsB sensor 2, and a full run fills only slots 1, 3 and 5.
	 */
	Calibration[] calibrationsA;  
	Calibration[] calibrationsB;
	/**
	 * Once true, incoming samples are ignored and startCalibration does nothing but reset
	 * calibrationStep.
	 */
	boolean calibrationStopped;
	Thread pauseThread;
	/**
	 * Compass azimuth in degrees, from −180 to 180, and the azimuth taken as the reference; both
	 * stay NaN until the first valid orientation.
	 */
	private double currentAngle = Double.NaN;
	private double initialAngle = Double.NaN;
	/**
	 * Counts samples received after all twelve extremes are valid; once it passes 10, the run
	 * moves on to the next position.
	 */
	int calibrationStep;

	private double scaleFactor =0.1;  //sensitivity
	private double midLevel = 99; //target point
	private double minLevel=98; //min level limit in range window on right side
	private double maxLevel=102; //max level limit in range window on right side
	
	private double lowLimit=50;
	private double minReading=0;
	private double maxReading=100;
	
	int stepIndex;

	int windowStart;
	int windowSize;
	int offset;
	
	/**
	 * Field strength picked by the magnetic source; it is written per sample on the reader thread
	 * and drawn by updateDisplay every 100 ms.
	 */
	private double magnitude=0;
	/**
	 * Distance from midLevel as a fraction of the half-window on that side; 1.0 means the value
	 * sits exactly on minLevel or maxLevel.
	 */
	private double deviation=0;
	/**
	 * Dead zone in the same units as deviation, 0.0–2.0 from the scale slider; any deviation below
	 * it silences the tone.
	 */
	private double tolerance=0;
	
	ProgressDialog progressDialog;
	private Handler messageHandler;
	/**
	 * Set while a firmware file is picked or uploading; the reader thread then stops sampling and
	 * only sleeps 300 ms per turn.
	 */
	boolean fileSelected=false;
	/**
	 * Set by onActivityResult so that the next onResume starts the upload thread; cleared there so
	 * the upload starts once.
	 */
	boolean fileChosen=false;
	/**
	 * True while a connection is pending; the reader thread sleeps 1 s per turn until a connection
	 * message or callback clears it.
	 */
	boolean connecting=false;
	
	/**
	 * Carries upload results to the UI thread; onPause nulls it and onResume creates a new one.
	 */
	Handler uiHandler;
	/**
	 * Fires every 100 ms and posts the display refresh through timerHandler.
	 */
	Timer uiTimer;
	Thread versionThread;

	boolean cancelled=false;
	boolean uploadSuccess;
	
	/**
	 * Files queued for upload and the index of the one to send; onActivityResult queues exactly
	 * one.
	 */
	ArrayList<File> pendingFiles;
	int fileIndex;
	long fileLength;
	/**
	 * True once a centre/min/max window exists, either from a finished scan or seeded from the
	 * first magnitude; until then computeSensitivity gives full strength at level 5.
	 */
	boolean initialized=false;
	/**
	 * True while the histogram from resetScan is being filled; onSensorData clears it once a
	 * window has been derived.
	 */
	boolean scanning=false;
	int scanCount=0;

	private final float smoothing = 0.05f;
    
	private final int sampleRate=8000;
    private final int bufferSize = 400;
    private final double[] samples = new double[bufferSize];
    private double toneFrequency = 440;

	/**
	 * Window found by scanning and widened by later samples: centerValue is the target, minValue
	 * and maxValue the extremes seen, lowerBound and upperBound the starting edges; showThresholds
	 * copies them into midLevel, minLevel and maxLevel.
	 */
	double centerValue;
	double minValue;
	double maxValue;
	double lowerBound;
	double upperBound;
	/**
	 * Level and strength last sent to the tone generator; the reader sends a new tone only when
	 * either one moves by more than 1.
	 */
	double lastCenter=0;
    String ftmLabel=new String("FTM");
    String vtmLabel=new String("VTM");
    float gainScale=1.0f;

	private final byte audioBuffer[] =new byte [2*bufferSize];
    AudioTrack audioTrack;
	String mutexLabel=new String("Mutex");
    
	boolean debugMode=false;
    /**
     * One bin per whole unit of magnitude, 1000 bins after resetScan; magnitudes of 1000 or more
     * are not counted.
     */
    int[] histogram;
    Handler timerHandler=new Handler(); // readVersion, started from connectDevice early in onCreate, posts through it
    Thread readerThread;
    Handler handler=new Handler();
    boolean playing=false;
    boolean running=true;
    
    /**
     * MANUAL shows the edit fields and the apply button, SEMI_AUTO shows the auto toggle and
     * applies scan results by itself, and FULL_AUTO hides the scan button and toasts when the
     * field leaves a fixed range.
     */
    enum AssistMode{FULL_AUTO,SEMI_AUTO, MANUAL};
    	
    AssistMode assistMode=AssistMode.SEMI_AUTO;
    
    int tickCount=0;
    /**
     * Set whenever the window changes; updateCalibrationStatus applies the new thresholds when
     * autoCalibrate is on and then clears it.
     */
    boolean needsRedraw=false;
    
    /**
     * When true, scan results and window growth are applied to the thresholds automatically;
     * updateModeButtons ties it to SEMI_AUTO.
     */
    boolean autoCalibrate=true;
    /**
     * Time of the last out-of-range toast; another one needs more than 5000 ms to have passed.
     */
    long lastAutoTime=0;
    
    private ToneGenerator tonePlayer=new ToneGenerator(); // the reader thread can set a tone before onResume starts one
    
    /**
     * The label shows the current state: autoOn while autoCalibrate is true, autoOff otherwise.
     */
    void updateAutoButton(){
		Button btn=(Button)findViewById(ViewIds.autoButton);
		btn.setText(!autoCalibrate ? StringIds.autoOff : StringIds.autoOn);
    }
	DrawSmartTipCource courseView;
	
	/**
	 * Replaces the shared link. The old one is disconnected first, and a new one gets the
	 * sum-of-sensors source, sound by value, XYZ1 axis mode and both sound options off. Passing
	 * null only drops the current link.
	 */
	public static void setDevice(SmartTipManager device){
		if(JTipActivity2.device!=null){
			JTipActivity2.device.disconnect();
			JTipActivity2.device=null;
		}
		JTipActivity2.device=device;
		if(device!=null){
		  JTipActivity2.device.setMagneticSource(MagneticSource.MAG2_PLUS_MAG1);
		  JTipActivity2.device.setSoundType(SoundType.SOUND_BY_VALUE);
		  JTipActivity2.device.setAxisMode(AxisMode.XYZ1);
		  JTipActivity2.device.setNewSoundAlgorithm(false);
		  JTipActivity2.device.setSquareSensitivity(false);
		}
	}
	
	/**
	 * True only when all six min/max fields of both sensors at the current position are valid; the
	 * entries indexed by sensitivity must exist before this is called.
	 */
	boolean isCalibrationComplete(){
    	return isValid(this.calibrationsA[this.sensitivity].minX) && isValid(this.calibrationsA[this.sensitivity].maxX) &&
    		isValid(this.calibrationsA[this.sensitivity].minY) && isValid(this.calibrationsA[this.sensitivity].maxY) &&
    		isValid(this.calibrationsA[this.sensitivity].minZ) && isValid(this.calibrationsA[this.sensitivity].maxZ) &&
    		isValid(this.calibrationsB[this.sensitivity].minX) && isValid(this.calibrationsB[this.sensitivity].maxX) &&
    		isValid(this.calibrationsB[this.sensitivity].minY) && isValid(this.calibrationsB[this.sensitivity].maxY) &&
    		isValid(this.calibrationsB[this.sensitivity].minZ) && isValid(this.calibrationsB[this.sensitivity].maxZ);
    }
    
	/**
	 * A reading counts only if it is a number and not within 0.00001 of zero, so a field still at
	 * 0 reads as not yet captured.
	 */
	boolean isValid(double value){
    	return !Double.isNaN(value) && Math.abs(value)>0.00001;
    }
    
	/**
	 * Net change across the first lowCount entries of the low history; highSum does the same for
	 * the high history.
	 */
	double lowSum(){
		return sumDifferences(this.lowHistory, this.lowCount);
	}
	
	double highSum(){
		return sumDifferences(this.highHistory, this.highCount);
	}
	
	/**
	 * The differences telescope, so the result equals buffer[count-1] minus buffer[0]: for 1, 4, 6
	 * it is 3 + 2 = 5. A count of 0 or 1 gives 0.
	 */
	double sumDifferences(double[] buffer,int count){
		// Locks on the array itself, so a writer must hold the same array's monitor for the sum to
		// see a consistent buffer.
		synchronized(buffer){
			double sum=0.0;
			for(int i=1;i<count;i++){
				double a=buffer[i];
				double b=buffer[i-1];
				sum+=(a-b);
			}
			return sum;
		}
	}
    
    int strength=0;
    /**
     * Delegates to the themed base activity with this screen's menu resource; returning true shows
     * the menu.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.createOptionsMenu(menu,MenuIds.jtip);
	    return true;
	}
	
	double[] lowHistory=new double [7];
	int lowCount=0;
	double[] highHistory=new double [7];
	int highCount=0;

	int highestCount=0;
	boolean dialogShown=false;
	/**
	 * Runs on the reader thread for each sample. During calibration it widens each sensor's
	 * per-axis extremes. Otherwise it derives the magnitude, feeds either the background scan or
	 * the tracking window, and ends in computeSensitivity, which sets strength and targetLevel for
	 * the tone.
	 */
	void onSensorData(Measurement sample)	{
		SmartTipManager device=JTipActivity2.device;
		if(sample==null){
			lastData=null;
			strength=0;
			targetLevel=0;
			return;
		}
		lastData=sample;
		if(calibrating){
			if(!calibrationStopped){
				// The collectors receive the raw axes of each sensor, while the Calibration
				// entries below track the extremes of the same samples.
				if(calibration1!=null)  calibration1.addSample(sample.x1,sample.y1,sample.z1);
				if(calibration2!=null)  calibration2.addSample(sample.x2,sample.y2,sample.z2);		
				if(this.calibrationsA[sensitivity]!=null){
					// Calibration fields hold per-axis extremes of sensor 1, as the labels in
					// updateCalibrationStatus show. A NaN field takes the first sample.
					if(Double.isNaN(this.calibrationsA[sensitivity].minX) || lastData.x1 < this.calibrationsA[sensitivity].minX) this.calibrationsA[sensitivity].minX=lastData.x1;
					if(Double.isNaN(this.calibrationsA[sensitivity].maxX) || lastData.x1 > this.calibrationsA[sensitivity].maxX) this.calibrationsA[sensitivity].maxX=lastData.x1;
					
					if(Double.isNaN(this.calibrationsA[sensitivity].minY) || lastData.y1 < this.calibrationsA[sensitivity].minY) this.calibrationsA[sensitivity].minY=lastData.y1;
					if(Double.isNaN(this.calibrationsA[sensitivity].maxY) || lastData.y1 > this.calibrationsA[sensitivity].maxY) this.calibrationsA[sensitivity].maxY=lastData.y1;
					
					if(Double.isNaN(this.calibrationsA[sensitivity].minZ) || lastData.z1 < this.calibrationsA[sensitivity].minZ) this.calibrationsA[sensitivity].minZ=lastData.z1;
					if(Double.isNaN(this.calibrationsA[sensitivity].maxZ) || lastData.z1 > this.calibrationsA[sensitivity].maxZ) this.calibrationsA[sensitivity].maxZ=lastData.z1;
			
				}
				
				// The same extreme tracking for sensor 2, written into calibrationsB.
				if(this.calibrationsB[sensitivity]!=null){
					if(Double.isNaN(this.calibrationsB[sensitivity].minX) || lastData.x2 < this.calibrationsB[sensitivity].minX) this.calibrationsB[sensitivity].minX=lastData.x2;
					if(Double.isNaN(this.calibrationsB[sensitivity].maxX) || lastData.x2 > this.calibrationsB[sensitivity].maxX) this.calibrationsB[sensitivity].maxX=lastData.x2;
					
					if(Double.isNaN(this.calibrationsB[sensitivity].minY) || lastData.y2 < this.calibrationsB[sensitivity].minY) this.calibrationsB[sensitivity].minY=lastData.y2;
					if(Double.isNaN(this.calibrationsB[sensitivity].maxY) || lastData.y2 > this.calibrationsB[sensitivity].maxY) this.calibrationsB[sensitivity].maxY=lastData.y2;
					
					if(Double.isNaN(this.calibrationsB[sensitivity].minZ) || lastData.z2 < this.calibrationsB[sensitivity].minZ) this.calibrationsB[sensitivity].minZ=lastData.z2;
					if(Double.isNaN(this.calibrationsB[sensitivity].maxZ) || lastData.z2 > this.calibrationsB[sensitivity].maxZ) this.calibrationsB[sensitivity].maxZ=lastData.z2;
				}
				if(isCalibrationComplete()){
					// Each further complete sample counts one step, and the eleventh moves on
					// through startCalibration with the current position as the step, so 1 leads
					// to 3, 3 to 5, and 5 ends the run.
					if(++calibrationStep>10) startCalibration(sensitivity);
				}
			}
			
			// Strength 30 at level 0 gives the reader a steady 20 Hz tone at 30% amplitude while
			// calibrating.
			strength=30;
			targetLevel=0;	
		}else if(device==null) {
			// With no device, no magnitude is computed, and strength and level keep their last
			// values.
			return;
		}else{
			sampleTime=lastData.timestamp;
	        // mag1 is the field strength of sensor 1 and mag2 that of sensor 2; (3,4,0) gives 5. In Z
	        // mode only the absolute z components are used.
	        double mag1=Math.sqrt(sample.x1*sample.x1 + sample.y1*sample.y1 + sample.z1*sample.z1);
	        double mag2=Math.sqrt(lastData.x2*lastData.x2+ lastData.y2*lastData.y2+lastData.z2*lastData.z2);
	        if(device.getAxisMode()==AxisMode.Z){
	        	mag1=Math.abs(lastData.z1);
	        	mag2=Math.abs(lastData.z2);
	        }
	        
	        switch(device.getMagneticSource()){
	        case MAG2:magnitude=mag2;	break;
	        case MAG1:magnitude=mag1;	break;
	        // This is the average, not the sum: mag2 = 100 and mag1 = 96 give 98. Any other source
	        // leaves magnitude at its previous value.
	        case MAG2_PLUS_MAG1:magnitude=(mag2+mag1)/2.0;break;
	        // The difference is taken as an absolute value, so mag2 = 96 and mag1 = 100 give 4,
	        // the same as mag2 = 100 and mag1 = 96.
	        case MAG2_MINUS_MAG1:magnitude=Math.abs(mag2-mag1);break;
	        default: break;
	        }
	        
           // While scanning, each magnitude is counted into a one-unit bin, e.g. 98.7 into bin 98;
           // after more than 15 samples the histogram is tested for a usable background.
           if(scanning){
        	   scanCount++;
        	   int index=(int) magnitude;
        	   if(histogram!=null && index<histogram.length) histogram[index]++;
        	   // The test repeats on every sample after the 16th until a window is found, so
        	   // scanning lasts as long as it needs to.
        	   if(scanCount>15){
	        	   int count=0;
	        	   for(int i=0;i<histogram.length;i++){
	        		   // A result needs at least two bins with more than 15 hits each; the loop
	        		   // stops at the second one.
	        		   if(histogram[i]>15){
	        			   count++;
	        			   if(count>=2) break;
	        		   }
	        	   }
	        	   if(count>=2){
	        		   // peak of the histogram, and the first and last well-populated bins
		        	   int maxKey=0;
		        	   int first=-1;
		        	   int last=-1;
		        	   int max=-1;
		        	   for(int i=0;i<histogram.length;i++){
		        		   if(histogram[i]>max){
		        			   max=histogram[i];
		        			   maxKey=i;
		        		   }
		        		   if(histogram[i]>7 && first==-1) first=i;
		        		   if(histogram[i]>7) last=i;  
		        	   }
	        		   // A sharp peak of more than 40 hits fixes the window at the peak bin ±1,
	        		   // e.g. bin 97 gives limits 96–98 centred on 97.
	        		   if(max>40){
	        			   this.centerValue=maxKey; 
	        		       this.minValue=centerValue-1; 
	        		       this.maxValue=centerValue+1;  
	        		       lowerBound=this.minValue;
	        		       upperBound=this.maxValue;
	        		   }else{
	        			   // Otherwise the window spans the bins with more than 7 hits, plus one
	        			   // unit on each side: first 96 and last 100 give centre 98 and limits
	        			   // 95–101.
	        			   this.centerValue=(last+first)/2.0;
	        			   minValue=first-1;
	        			   maxValue=last+1;
	        			   lowerBound=this.minValue;
	        		       upperBound=this.maxValue;
	        		   }
	        		   // Finishing marks the window ready and asks the UI to apply it; scanning
	        		   // stops, so later samples only widen the window.
	        		   this.initialized=true;
	        		   this.needsRedraw=true;
	        		   this.scanning=false;
	        	   }
        	   }
           }else if(this.initialized){
				// After a scan, the limits only grow to take in each new extreme; they never
				// shrink until the next scan.
				if(magnitude<minValue){ 
					minValue=magnitude;
					this.needsRedraw=true;
				}
				if(magnitude>maxValue){
					maxValue=magnitude;
					this.needsRedraw=true;
				}
			}else{
				// With no scan done, the first magnitude seeds the centre and both limits.
				centerValue=magnitude;
				this.maxValue=magnitude;
				this.minValue=magnitude;
				this.initialized=true;
				this.needsRedraw=true;
			}		  

	        // computeSensitivity reads midLevel, minLevel and maxLevel, not the scan window, so
	        // scan results reach the tone only after showThresholds copies them across.
	        if(device!=null){
	          computeSensitivity(magnitude);
	        }
		}	
	}
	
	int tickCount2=0;

	long lastEvent=-1;
	long lastSampleTime=0;
	long startTime=0;
	/**
	 * Current device position: 1, 3 and 5 belong to the low, medium and high buttons, and 0 is set
	 * briefly when calibration starts.
	 */
	int sensitivity=1;
	double rawValue=0;

	int lastStrength;
	/**
	 * Keeps the newest accelerometer and magnetometer readings and, once both exist, converts them
	 * to a compass azimuth in degrees; the first valid azimuth becomes the reference that the
	 * reset-course button moves.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
         if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) accelValues=event.values;
         if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) magValues = event.values;
         if(accelValues!=null && magValues!=null){
        	 float[] rotationMatrix = new float[9];
        	 float[] inclinationMatrix = new float[9];
        	 // getRotationMatrix returns false when the readings cannot define an orientation,
        	 // such as in free fall, and the angle then keeps its previous value.
        	 if(SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magValues)){
        		 float orientation[] = new float[3];
        		 SensorManager.getOrientation(rotationMatrix, orientation);
                 
                 float azimuth = orientation[0];
        	      
                 // orientation[0] is the azimuth in radians from −π to π, so currentAngle spans
                 // −180° to 180°.
                 currentAngle=Math.toDegrees(azimuth);
        	      if(Double.isNaN(initialAngle)){
        	         initialAngle = currentAngle;
        	      }
        	 }
         }
	}
	
	/**
	 * Accuracy changes need no handling on this screen.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Returns false when no port is known or the connection cannot be started, and onCreate then
	 * closes the screen. A disconnected link is connected asynchronously and configured from the
	 * callback, while a link in any other state is configured at once.
	 */
	boolean connectDevice(){
		// A manager is created only when none is shared yet, so a recreated screen keeps the
		// existing link.
		if(device==null) device=new SmartTipManager();
		  if(!device.hasPort()){
		   return false;
		  }
		  
		if(device.getState()==BluetoothConnection.ConnectionState.DISCONNECTED){
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	  		BluetoothDevice btDevice;
			try {
				// The remote device is looked up by the address the manager stores; any exception
				// here, such as a missing adapter or a bad address, counts as failure.
				btDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
				// On success the callback clears connecting and applies the default modes; on
				// failure the screen closes.
				boolean b=device.connectDevice( btDevice, new ConnectionCallback(){
					@Override
					public void onConnected(BluetoothSocket socket) {
						connecting=false;
						configureDevice();
					}
					@Override
					public void onConnectionFailed(IOException e) {
						finishWithError();
					}					
				});
				if(!b) return false;						
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
			
		}else {
			connecting=false;
			configureDevice();
		}
		return true;
	}
	
	/**
	 * Maps seek bar progress 0–100 onto a gain of 0.0001–1.0: progress 50 gives (49.995 + 0.01) /
	 * 100 = 0.50005.
	 */
	void onScaleChanged(int progressValue){
		this.scaleFactor =(progressValue*99.99/100.0+0.01)/100.0;  //sensitivity
	  updateLabel();
	}
	
	/**
	 * Resets the tone window to fixed defaults for the axis mode: 0–100 around 50 in Z mode,
	 * 96–103 around 97 otherwise. The values stay local until scales are next written to the
	 * device.
	 */
	void updateRange(){
		if(device==null) return;
		if(device.getAxisMode()==AxisMode.Z){ //Z
			 midLevel = 50;
			 lowerBound=48;
			 upperBound=52;
		      maxLevel=100;
		      minLevel=0;      
		}else{
			midLevel = 97;
			 lowerBound=96;
			 upperBound=98;
		      maxLevel=103;
		      minLevel=96;
		}
		updateLabel();
	}
	
	/**
	 * Picks window settings from the current position: size 10 at offset −5 for position 1 or
	 * lower, 400 at −100 for 5 and above, and 50 at −20 in between.
	 */
	void configureWindow(){
		if(sensitivity<=1){
          stepIndex=0;
          windowSize=10;
          windowStart=0;
          offset=-5;
        }else{
          stepIndex=0;
          if(sensitivity>=5){
        	  windowSize=400;
        	  windowStart=0;
        	  offset=-100;
          }else{
        	  windowSize=50;
        	  windowStart=0;
        	  offset=-20;
          }
        }
	}
	
	
	/**
	 * Applies the scan window. It shows the limits in the edit fields, truncated to whole numbers,
	 * copies the centre and limits into the tone window, sends them with the current gain and
	 * tolerance to the manager returned by getInstance, and clears the signal graph.
	 */
	void showThresholds(){
		EditText txt1 = (EditText) findViewById(ViewIds.minLevelEdit);
	    EditText txt2 = (EditText) findViewById(ViewIds.maxLevelEdit);
	    txt1.setText("" + (int)minValue);
	    txt2.setText("" + (int)maxValue);
	    
	    midLevel = this.centerValue;
	    minLevel=this.minValue;
	    maxLevel=this.maxValue;
	    SmartTipManager.getInstance().setScales(scaleFactor, midLevel, minLevel, maxLevel, tolerance);

	   DrawJTipSignalVertical view=(DrawJTipSignalVertical)findViewById(ViewIds.signalView);
	   view.clearData();
		updateLabel();
	}
	
	
	/**
	 * Switches the device to a position and highlights its button; without a device, only the
	 * local value changes.
	 */
	void selectPosition(int position){
		sensitivity=position;
		if(device!=null){
			device.selectPosition((short) position);
			updateRangeButtons();
		}
	}
	
	/**
	 * Applies the default modes after a connection, then reads the firmware version on a
	 * background thread.
	 */
	void configureDevice() {
		device.setMagneticSource(MagneticSource.MAG2_PLUS_MAG1);
		device.setSoundType(SoundType.SOUND_BY_VALUE);
		device.setAxisMode(AxisMode.XYZ1);
		readVersion();
	}
	
	
	/**
	 * Shows either the live status text or the calibration text; callers always pass the two as
	 * opposites.
	 */
	void setTextVisibility(boolean statusVisible,boolean calibrationVisible){
		TextView statusText=(TextView)findViewById(ViewIds.statusText);
		TextView calibrationText=(TextView)findViewById(ViewIds.calibrationText);
		statusText.setVisibility(statusVisible?View.VISIBLE:View.GONE);
		calibrationText.setVisibility(calibrationVisible?View.VISIBLE:View.GONE);		
	}
	
	/**
	 * Ids with no view in the current layout are skipped.
	 */
	void setViewsVisible(int[] ids,boolean visible){
		for(int id:ids) {
			View view=findViewById(id);
			if(view!=null)
			view.setVisibility(visible?View.VISIBLE:View.GONE);
			
		}
	}
	
	/**
	 * Creates the upload progress dialog only if none is open, so repeated calls keep a single
	 * dialog; Cancel only sets the cancelled flag.
	 */
	void showUploadDialog(){
		if(progressDialog==null){
			cancelled=false;
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(translate("Please Wait!!"));
			progressDialog.setMessage(translate("Uploading firmware..."));
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, translate("Cancel"), new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	cancelled=true;
		        }
		    });
			progressDialog.show();
		}			
	}
	

	/**
	 * Scales are written to the device before setDevice(null), which disconnects and drops it.
	 * Nulling uiHandler and timerHandler ends the reader loop, and the display timer is cancelled.
	 */
	@Override
	protected void releaseResources() {
		if(device!=null){
		device.setScales(scaleFactor, this.midLevel, this.minLevel, this.maxLevel, this.tolerance);
		}
		// a screen recreated (theme, rotation) takes the link over
		if(!isChangingConfigurations()) setDevice(null);
		// Sensor listeners are removed the same way as in onPause, so whichever runs first does
		// the work and the other finds a null manager.
		if(sensorManager!=null){
			sensorManager.unregisterListener(this, magnetometer);
			sensorManager.unregisterListener(this, accelerometer);
	        magnetometer=null; 
	        accelerometer=null; 
	        sensorManager=null;
		}
	    // stop joins the audio thread, so this waits for its current buffer write to return.
	    if(tonePlayer!=null) tonePlayer.stop();
	        
	    uiHandler=null;
		timerHandler=null;
		if(uiTimer!=null) uiTimer.cancel();

	    fileSelected=false;
		dismissProgress();
	}
	
	/**
	 * Clears the file flag so that the reader thread resumes sampling, then shows a dialog whose
	 * text and icon depend on success.
	 */
	void showUpdateResult(boolean success){
		fileSelected=false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    builder.setTitle("Firmware Update");
	    String message=success?"Firmware have successfully updated":"Firmware update error!";
	    builder.setMessage(translate(message));
	    builder.setIcon(success?android.R.drawable.ic_dialog_info:android.R.drawable.ic_dialog_alert);
	    builder.setPositiveButton(translate("Close"),new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog,int which) {
	        }
	    });
	    builder.show();
	
	}
	
	/**
	 * A file chosen with RESULT_OK becomes the single-entry upload queue; the upload itself starts
	 * from onResume, which the platform runs after this result is delivered.
	 */
	@Override 
	public synchronized void onActivityResult(final int requestCode,int resultCode, final Intent data) { 
	    if(resultCode == Activity.RESULT_OK){
	    	  // Setting fileSelected here already pauses sampling in the reader thread.
	    	  fileSelected=true;
	            String fileName=data.getStringExtra("RESULT_PATH");
	            
	            pendingFiles = new ArrayList<File>();  
	            pendingFiles.add(new java.io.File(fileName));
	            fileIndex=0;
	            fileChosen=true;
	    } else if (resultCode == Activity.RESULT_CANCELED) {
	            Log.d("SelectFile", "file not selected");
	        }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Opens the file picker in the app folder, listing only .bin files with no directory
	 * selection; the result comes back to onActivityResult.
	 */
	void launchFilePicker(){
		File sdcard=AppStorage.getAppFolder();
		Intent chooseFile = new Intent(this.getBaseContext(),FilePickerActivity.class);
        chooseFile.putExtra("START_PATH", sdcard.getAbsolutePath());
        chooseFile.putExtra("CAN_SELECT_DIR", false);
        chooseFile.putExtra("FORMAT_FILTER", new String[] {"bin"});
        chooseFile.putExtra("SELECTION_MODE", 1);
        JTipActivity2.this.startActivityForResult(chooseFile, 0x0A);
	}
    
    long sampleTime;
	
	/**
	 * Runs on the UI thread every 100 ms: it passes the magnitude and tone window to the signal
	 * graph and shows the magnitude, rounded to a whole number, in the graph's colour.
	 */
	void updateDisplay(){
		
			DrawJTipSignalVertical view=(DrawJTipSignalVertical)findViewById(ViewIds.signalView);
			view.setRange(this.magnitude,this.midLevel,this.minLevel,this.maxLevel);
			ThemeManager.isBlackTheme();
			int color=view.getGraphColor();
			  Button ftm=(Button)findViewById(ViewIds.magnitudeButton);
			  ftm.setTextColor(color);
			  ftm.setText(String.format(Locale.US,"%.0f", magnitude));
		
	}
	
	/**
	 * Builds the range summary from midLevel, the lower and upper bounds and the limits. While
	 * scanning it shows instead the first and last bins with more than 5 hits, which stay −1 until
	 * at least two bins pass 2 hits.
	 */
	void updateLabel(){
		String result=String.format(translate("Mag: 0 = %1$.0f(%2$.0f-%3$.0f) \tmin = %4$.0f \t max = %5$.0f"),midLevel , lowerBound,upperBound,minLevel, maxLevel);
		
		if(scanning){
			int first=-1;
			int last=-1;
			int max=-1;
			int count=0;
			for(int i=0;i<histogram.length;i++){
	    		   if(histogram[i]>2){
	    			   count++;
	    		   }
	    	} 
			
			if(count>=2) {
				for(int i=0;i<histogram.length;i++){
		    		   if(histogram[i]>max){
		    			   max=histogram[i];
		    		   }
		    		   if(histogram[i]>5 && first==-1) first=i;
		    		   if(histogram[i]>5) last=i;  
		    	}
			}
			result=translate("Widen Scan!")+"\t"+String.format("%1$d/%2$d", first,last);
		}
		
		TextView label=(TextView)findViewById(ViewIds.rangeText);
		label.setText(result);
		
	}
	
	/**
	 * Shows the manual panels and apply button only in MANUAL, the scan button in every mode
	 * except FULL_AUTO, and the auto toggle only in SEMI_AUTO; autoCalibrate becomes true exactly
	 * in SEMI_AUTO.
	 */
	void updateModeButtons(){
		findViewById(ViewIds.manualPanel).setVisibility(this.assistMode==AssistMode.MANUAL?View.VISIBLE:View.GONE);
		findViewById(ViewIds.scanButton).setVisibility(this.assistMode!=AssistMode.FULL_AUTO?View.VISIBLE:View.GONE);
		findViewById(ViewIds.applyButton).setVisibility(this.assistMode==AssistMode.MANUAL?View.VISIBLE:View.GONE);
		findViewById(ViewIds.autoButton).setVisibility(this.assistMode==AssistMode.SEMI_AUTO?View.VISIBLE:View.GONE);
		findViewById(ViewIds.manualPanel2).setVisibility(this.assistMode==AssistMode.MANUAL?View.VISIBLE:View.GONE);
		autoCalibrate=this.assistMode==AssistMode.SEMI_AUTO;
	}
	
	/**
	 * Shows the tolerance with two decimals next to the scale label.
	 */
	void updateProgressLabel(){
		((TextView)findViewById(ViewIds.scaleText)).setText(getString(StringIds.scaleLabel)+" "+String.format("%.2f", tolerance));
	}
	
	/**
	 * Marks the active axis button red; any mode other than Z, including XYZ2, highlights the XYZ
	 * button. The calibrate button supplies the default text colour.
	 */
	void updateAxisButtons(){
		AxisMode axisMode=AxisMode.XYZ1;
		if(device!=null) axisMode=device.getAxisMode();
		Button buttonNormal=(Button)findViewById(ViewIds.calibrateButton);
		Button buttonZ=(Button)findViewById(ViewIds.axisZButton);
		Button buttonBoth=(Button)findViewById(ViewIds.axisXyzButton);
		buttonZ.setTextColor(axisMode==AxisMode.Z?Color.RED:buttonNormal.getTextColors().getDefaultColor());
		buttonBoth.setTextColor(axisMode==AxisMode.Z?buttonNormal.getTextColors().getDefaultColor():Color.RED);
		
	}
	
	/**
	 * Only positions 1, 3 and 5 have buttons; any other position leaves all three in the default
	 * colour.
	 */
	void updateRangeButtons(){
		Button buttonNormal=(Button)findViewById(ViewIds.calibrateButton);
		Button button1=(Button)findViewById(ViewIds.lowButton);
		Button button3=(Button)findViewById(ViewIds.mediumButton);
		Button button5=(Button)findViewById(ViewIds.highButton);
		
		button1.setTextColor(sensitivity==1?Color.RED:buttonNormal.getTextColors().getDefaultColor());
		button3.setTextColor(sensitivity==3?Color.RED:buttonNormal.getTextColors().getDefaultColor());
		button5.setTextColor(sensitivity==5?Color.RED:buttonNormal.getTextColors().getDefaultColor());
		
	}
	
	/**
	 * Runs every third timer tick. During calibration it lists both sensors' extremes for the
	 * current position. Otherwise it applies pending thresholds in auto mode and, in FULL_AUTO,
	 * toasts when sensor 1's field strength leaves the expected range, at most once every 5 s.
	 */
	void updateCalibrationStatus(){
		TextView statusText=(TextView)findViewById(ViewIds.statusText);
		TextView calibrationText=(TextView)findViewById(ViewIds.calibrationText);
		if(calibrating){
			String status;
			String calibrationName="";
			String complete="";
			if(this.calibrationsA[sensitivity]!=null && this.calibrationsB[sensitivity]!=null){
				if(isCalibrationComplete()) complete=translate("Calibration is complete."); 
				// Positions up to 2 are labelled low, 3 medium, and anything higher high.
				calibrationName=sensitivity<=2?getString(StringIds.sensitivityLow):(sensitivity<=3?getString(StringIds.sensitivityMedium):getString(StringIds.sensitivityHigh));
				status="Calibration for sensitivity "+calibrationName+"\n"+
		    		          "min1x="+this.calibrationsA[sensitivity].minX+"  max1x="+this.calibrationsA[sensitivity].maxX+"\n"+
		    		          "min1y="+this.calibrationsA[sensitivity].minY+"  max1y="+this.calibrationsA[sensitivity].maxY+"\n"+
		    		          "min1z="+this.calibrationsA[sensitivity].minZ+"  max1z="+this.calibrationsA[sensitivity].maxZ+"\n\n"+
		    		          
		    		          "min2x="+this.calibrationsB[sensitivity].minX+"  max2x="+this.calibrationsB[sensitivity].maxX+"\n"+
		    		          "min2y="+this.calibrationsB[sensitivity].minY+"  max2y="+this.calibrationsB[sensitivity].maxY+"\n"+
		    		          "min2z="+this.calibrationsB[sensitivity].minZ+"  max2z="+this.calibrationsB[sensitivity].maxZ+"\n"+
		    		          complete;
			}
			else status="---";
			calibrationText.setText(status);
		}else {//normal state
			if(lastData!=null){
				
				// Sensor 1's field strength; only this one drives the out-of-range check below.
				double m1=Math.sqrt(lastData.x1*lastData.x1+ lastData.y1*lastData.y1+lastData.z1*lastData.z1);
				Math.sqrt(lastData.x2*lastData.x2+ lastData.y2*lastData.y2+lastData.z2*lastData.z2);
				this.lowSum();
				this.highSum();
				statusText.setText("\t"+(scanning?"detect background":""));
				if(autoCalibrate && needsRedraw){
				  showThresholds();	
				  this.needsRedraw=false;
				}
				if(assistMode==AssistMode.FULL_AUTO){
					if(device!=null && device.getAxisMode()==AxisMode.XYZ1){
						// In XYZ1 mode the toast needs a strength below 45 or above 150 and 5 s
						// since the last one: 160 passes, 100 returns early.
						if(!(Math.abs(m1)<45||Math.abs(m1)>150) || System.currentTimeMillis()-lastAutoTime<=5000) return;
					}else if(device==null || device.getAxisMode()!=AxisMode.Z ||
						!(Math.abs(m1)<0||Math.abs(m1)>110) || System.currentTimeMillis()-lastAutoTime<=5000){
						// Reached unless the mode is Z, the strength is above 110 and 5 s have
						// passed; in XYZ2 mode, or with no device, no toast is shown.
						return;
					}
					lastAutoTime=System.currentTimeMillis();
					showToastResource(StringIds.outOfRange);
				}
				
			}else {
				statusText.setText("--- ---");
			}
			
		}
		
	}
	
	/**
	 * Runs on a background thread started by onResume. When the device accepts the file, the
	 * method returns and onStatus reports the result later. A missing file, no device or a refused
	 * upload posts a failure result instead, and an empty queue shows the current uploadSuccess
	 * value.
	 */
	void uploadFiles(){
		Runnable runnable=new Runnable(){
			@Override
			public void run() {
				dismissProgress();
				showUpdateResult(uploadSuccess);		
			}
		};
		
		if(pendingFiles!=null && fileIndex<pendingFiles.size()){
				File pendingFile=pendingFiles.get(fileIndex);
				boolean done=false;
				if(pendingFile.exists()){
					this.fileLength=pendingFile.length();
					// This activity is passed as the StatusListener, so progress, errors and the
					// final status arrive through onProgress, onError and onStatus.
					done=device!=null && device.uploadFirmware(pendingFile, this);
				}
				if(done) return;
			runnable=new Runnable(){
				@Override
				public void run() {
					uploadSuccess=false;
					dismissProgress();
					showUpdateResult(uploadSuccess);		
				}
			};
		}
		uiHandler.post(runnable);
		
	}
	
	/**
	 * Forwards message 1 to messageHandler, which handles the new link on the UI thread.
	 */
	@Override
	public void onConnected(BluetoothSocket socket) {
		if(messageHandler!=null) Message.obtain(messageHandler, 1).sendToTarget();
	}

	/**
	 * Shows an upload error message in the progress dialog, if one is open.
	 */
	@Override
	public void onError(final  String message) {
		if(progressDialog!=null) progressDialog.setMessage(message);
	}
	
	/**
	 * The final upload result is stored and shown on the UI thread through uiHandler; nothing is
	 * shown if uiHandler is null at that moment.
	 */
	@Override
	public void onStatus(final boolean success) {	
		if(uiHandler!=null) uiHandler.post(new Runnable(){
			@Override
			public void run() {
				uploadSuccess=success;		
				dismissProgress();
				showUpdateResult(uploadSuccess);		
			}});
	}

	@Override
	public void onProgress(final int progress2) {
		if(progressDialog!=null) progressDialog.setProgress(progress2);
	}
	
	/**
	 * Forwards message −1 with the error text, or "Error!" when no exception is given.
	 */
	@Override
	public void onConnectionFailed(IOException e) {
		if(messageHandler!=null) Message.obtain(messageHandler, -1, e!=null?e.getLocalizedMessage():"Error!").sendToTarget();
	}
	
	/**
	 * Connects first and closes the screen if that fails. It then wires every control, loads the
	 * tone window from the device, starts the reader thread and the 100 ms display timer, creates
	 * the connection message handler, and finally warns if the device lacks calibration.
	 */
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, LayoutIds.jtip);
		if(!connectDevice()){
			finishWithError();
			return;
		}
		// The version line shows only the app version until readVersion adds the hardware and
		// software numbers.
		String appVersion=getAppVersion();
		String format=translate("JTipApp: %1$s");
	    String versionString=String.format(format, appVersion);
	    ((TextView)findViewById(ViewIds.versionText)).setText(versionString);
	    
		this.calibrationsA=new Calibration[8]; 
	    this.calibrationsB=new Calibration[8]; 
	    
		// Tapping the magnitude button or the graph restarts the background scan.
		Button btn=(Button)findViewById(ViewIds.magnitudeButton);
		if(btn!=null) btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetScan();
			}
		});
		
		
		DrawJTipSignalVertical view=(DrawJTipSignalVertical)findViewById(ViewIds.signalView);
	    view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetScan();
			}
		});

		// Switching the axis resets the tone window to that mode's defaults and refreshes the menu
		// icon and the button highlight.
		btn=(Button)findViewById(ViewIds.axisZButton);
		if(btn!=null) btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(device!=null){
					device.setAxisMode(AxisMode.Z);
					updateRange();
					invalidateOptionsMenu();
					updateAxisButtons();
				}
			}
		});
		
		btn=(Button)findViewById(ViewIds.axisXyzButton);
		if(btn!=null) btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(device!=null){
					device.setAxisMode(AxisMode.XYZ1);
					updateRange();
					invalidateOptionsMenu();
					updateAxisButtons();
				}
			}
		});
		updateAxisButtons();
		
		btn=(Button)findViewById(ViewIds.calibrateButton);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCalibration();
			}
		});	
		// Calibration is off at creation, so the status text shows and the calibration text is
		// hidden.
		setTextVisibility(!calibrating,calibrating);

		btn=(Button)findViewById(ViewIds.lowButton);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPosition(1);
			}
		});
		
		btn=(Button)findViewById(ViewIds.mediumButton);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPosition(3);
			}
		});			
		btn=(Button)findViewById(ViewIds.highButton);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPosition(5);
			}
		});		
		
		// configureWindow reads sensitivity, so the low position must be set before it runs.
		sensitivity=1;
		configureWindow();
		
		updateRangeButtons();
		
	    // Inverse of the seek bar mapping below: tolerance 0 gives progress 100.
	    int progressValue=(int)((2.0-tolerance)*100.0/2.0);
		SeekBar seekBar=(SeekBar)findViewById(ViewIds.scaleSeekBar);
		seekBar.setProgress(progressValue);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Progress 0–100 maps inversely to tolerance 2.0–0.0: 0 gives 2.0, 50 gives 1.0
				// and 100 gives 0.0.
				tolerance=2.0-(progress*2)/100.0;
				updateProgressLabel();
				updateLabel();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}	
		});
		updateProgressLabel();
		
		// Disconnects the link and closes the screen.
		btn=(Button)findViewById(ViewIds.disconnectButton);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(device!=null){
					device.disconnect();
					finishWithError();
				}
			}
		});		
		
		// Sends a ping, then disconnects and closes the screen like the disconnect button.
		btn=(Button)findViewById(ViewIds.pingButton);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(device!=null){
					device.ping();
					device.disconnect();
					finishWithError();
				}
			}
		});		
		
	    // The volume slider is a 0–100 view of the music stream between its minimum and maximum:
	    // minimum 0, maximum 15 and current 6 give progress 40.
	    SeekBar soundSeekBar=(SeekBar)findViewById(ViewIds.volumeSeekBar);
	    AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // Raising a maximum below 10 to 10 keeps the divisor positive as long as the minimum stays
	    // under 10.
	    if(maxVolume<10) maxVolume=10;
	    int minVolume=0;
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) minVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
	    soundSeekBar.setProgress((int)(100.0*(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-minVolume)/(maxVolume-minVolume)));
	    soundSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if(maxVolume<10) maxVolume=10;
				int minVolume=0;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) minVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
				// The inverse mapping truncates to whole volume steps: progress 40 with a 0–15
				// range gives 6.
				int newVolume=minVolume+(int)(progress/100.0*(maxVolume-minVolume));
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,newVolume,0);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}	
		});
	    
	    // Makes the current heading the new reference and clears the drawn course.
	    btn=(Button)findViewById(ViewIds.resetCourseButton);
	    btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				initialAngle=currentAngle;
				if(courseView!=null){
					courseView.clearValues();
				}
			}
		});
	    
	    // Spinner rows are MAG1, MAG2, sum and difference, an order that differs from the menu
	    // dialog; the block below selects the row matching the device's source.
	    Spinner magneticSourceSpinner=(Spinner)findViewById(ViewIds.magneticSourceSpinner);
        magneticSourceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parent, View itemSelected,
					int selectedItemPosition, long selectedId) {
				MagneticSource source=MagneticSource.MAG1;
				switch(selectedItemPosition){
				case 0: source=MagneticSource.MAG1;	break;
				case 1: source=MagneticSource.MAG2;	break;
				case 2: source=MagneticSource.MAG2_PLUS_MAG1;	break;
				case 3: source=MagneticSource.MAG2_MINUS_MAG1;break;
				}
				if(device!=null) device.setMagneticSource(source);
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });
        
        if(device!=null){ 
        	MagneticSource source=device.getMagneticSource();
        	int index=0;
        	switch(source){
			case MAG2: index=1;	break;
			case MAG2_PLUS_MAG1: index=2;	break;
			case MAG2_MINUS_MAG1: index=3;break;
			default: index=0; break;
			}
        	if(index<magneticSourceSpinner.getCount()) magneticSourceSpinner.setSelection(index);
        }

        Spinner soundTypeSpinner=(Spinner)findViewById(ViewIds.soundTypeSpinner);
        soundTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int selectedItemPosition, long arg3) {
				// Row 0 is sound by value, row 1 sound by change, and any other row sound by
				// difference.
				if(device!=null) device.setSoundType(selectedItemPosition==0?SoundType.SOUND_BY_VALUE:(selectedItemPosition==1?SoundType.SOUND_BY_CHANGE:SoundType.SOUND_BY_DIFFERENCE));
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });

        if(device!=null){
	        SoundType soundType= device.getSoundType();
	        int index=soundType==SoundType.SOUND_BY_VALUE?0:(soundType==SoundType.SOUND_BY_CHANGE?1:2);
	    	if(index<soundTypeSpinner.getCount()) soundTypeSpinner.setSelection(index);
        }

        // Restarts background detection on demand.
        Button scanButton=(Button)findViewById(ViewIds.scanButton);
        scanButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetScan();
			}
		});


        // Copies the scan window into the tone window and sends it to the device.
        Button showThresholdsButton=(Button)findViewById(ViewIds.applyButton);
        showThresholdsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			  showThresholds();	
			}
		});
        
        Button autoButton=(Button)findViewById(ViewIds.autoButton);
        autoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				autoCalibrate=!autoCalibrate;
				updateAutoButton();
			}
		});
        autoButton.setText(!autoCalibrate ? StringIds.autoOff : StringIds.autoOn);
        updateAutoButton();
        
        courseView=(DrawSmartTipCource) findViewById(ViewIds.courseView);
        if(courseView!=null){
	        courseView.setBackgroundColor(Color.WHITE);
        }   
        
        // The row index passes straight through as the device position and becomes sensitivity;
        // without a device the selection has no effect.
        Spinner calibrationSpinner=(Spinner)findViewById(ViewIds.positionSpinner);
        calibrationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parent, View itemSelected,
					int selectedItemPosition, long selectedId) {
	    		short sen=(short) selectedItemPosition;
				if(device!=null) {
					device.selectPosition(sen);
					sensitivity=sen;
					updateRangeButtons();
				}
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });
        calibrationSpinner.setSelection(0);
        

        // The gain, tone window and tolerance come from the device's stored settings and replace
        // the field defaults; in FULL_AUTO a fixed window around 97 is used instead and written
        // back.
        if(device!=null){
          scaleFactor=device.getGain();        
          midLevel = device.getReferenceMag();
          minLevel = device.getMinMag();
          maxLevel = device.getMaxMag();
          tolerance=device.getNoToneLess();
          // the scale slider and its label were set from the default above
          ((SeekBar)findViewById(ViewIds.scaleSeekBar)).setProgress((int)((2.0-tolerance)*100.0/2.0));
    	  if(assistMode==AssistMode.FULL_AUTO){
    		  this.midLevel = 97;
    		  this.minLevel=96;
    		  this.maxLevel=104;
    		  this.lowerBound=96;
    		  this.upperBound=98;
    			device.setScales(scaleFactor, midLevel, minLevel, maxLevel, tolerance);
    		}
        }
        
 	    // This slider drives scaleFactor through onScaleChanged; it starts at the gain times 100.
 	    final SeekBar seekBar1=(SeekBar)findViewById(ViewIds.toleranceSeekBar);
	    seekBar1.setProgress((int)(scaleFactor*100));
	    seekBar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				onScaleChanged(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}	
		});
 	    
		// The edit fields show the tone window truncated to whole numbers.
		EditText txt1 = (EditText) findViewById(ViewIds.midLevelEdit);
		EditText txt2 = (EditText) findViewById(ViewIds.minLevelEdit);
		EditText txt3 = (EditText) findViewById(ViewIds.maxLevelEdit);
	    txt1.setText("" + (int)(midLevel));
	    txt2.setText("" + (int)(minLevel));
	    txt3.setText("" + (int)(maxLevel));
	    
	    // Each field is read on any focus change, whether focus is gained or lost; text that does
	    // not parse leaves the previous value, and the label is refreshed either way.
	    txt1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	      @Override
	      public void onFocusChange(View v, boolean hasFocus) {
	        EditText txt = (EditText) findViewById(ViewIds.midLevelEdit);
	        try {
	          midLevel = Double.parseDouble(txt.getText().toString().trim());
	        } catch (Exception ex) {
	        }
	      updateLabel();
	     }
	    });
	    
	    txt2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		      @Override
		      public void onFocusChange(View v, boolean hasFocus) {
		        EditText txt = (EditText) findViewById(ViewIds.minLevelEdit);
		        try {
		          minLevel = Double.parseDouble(txt.getText().toString().trim());
		        } catch (Exception ex) {
		        }
		      updateLabel();
		      }
		    });   
	    
	    txt3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		      @Override
		      public void onFocusChange(View v, boolean hasFocus) {
		        EditText txt = (EditText) findViewById(ViewIds.maxLevelEdit);
		        try {
		          maxLevel = Double.parseDouble(txt.getText().toString().trim());
		        } catch (Exception ex) {
		        }
		      updateLabel();
		      }
		    });

	 
	    updateLabel();
	    
	    // Applies panel visibility for the current assist mode and derives autoCalibrate from it.
	    updateModeButtons();
	    
	    // Both handlers bind to the UI thread's looper because onCreate runs there, so work posted
	    // to them runs on that thread.
	    uiHandler=new Handler();
	    timerHandler=new Handler();
	    // One reader thread per instance. It loops until the shared device or timerHandler becomes
	    // null; each turn it waits for a pending connection, starts one, idles during an upload,
	    // or pulls a sample and updates the tone. On exit it calls releaseAudio.
	    if(readerThread==null){
	        readerThread=new Thread(new Runnable() {
	        	@Override
	        	public void run() {
	        		while(device!=null && timerHandler!=null){
	        			// release nulls the static device on the UI thread, so each turn keeps its own
	        			SmartTipManager device=JTipActivity2.device;
	        			if(device==null) break;
	        			long sleepTimer;
	        			// While a connection is pending, the loop polls once a second.
	        			if(connecting) sleepTimer=1000;
	        			else if(device.isReady()){
	        				// device wants a (re)connection; retry right away
	        				if(device!=null){
	        					// connecting blocks further attempts until the message handler or
	        					// a connection callback clears it; connect is skipped while the
	        					// link is already connecting or disconnecting.
	        					connecting=true;  
	        					if(device.getState()!=BluetoothConnection.ConnectionState.CONNECTING && device.getState()!=BluetoothConnection.ConnectionState.DISCONNETING) {
	        						device.connect(JTipActivity2.this);
	        					}
	        				}
	        				// continue skips the sleep, so the next turn sees connecting set and
	        				// waits 1 s.
	        				continue;
	        			}else{
	        				if(fileSelected){
	        					sleepTimer=300;
	        				}
	        				else {
	        					// During calibration the uncorrected sample feeds the extreme
	        					// tracking; otherwise the calibrated one is used.
	        					Measurement sample=calibrating?device.getLatestSample():device.getCalibratedSample();
	        					if(sample!=null){
	        						onSensorData(sample);
	        						// The tone is updated only when level or strength moves by
	        						// more than 1, so small jitter does not resend it.
	        						if(Math.abs(JTipActivity2.this.targetLevel-lastCenter)>1 || Math.abs(JTipActivity2.this.strength-lastStrength)>1){
	        							lastCenter=JTipActivity2.this.targetLevel;
	        							lastStrength=JTipActivity2.this.strength;
	        							// Squaring gives a curved pitch scale: level 50 gives 0.25
	        							// and 265 Hz, level 100 gives 1.0 and 1000 Hz, and level 0
	        							// gives 20 Hz.
	        							double level=lastCenter*lastCenter/10000.0;
	        							
	        							double freq=20.0+980*level;
	        							// Strength 0–100 becomes an amplitude fraction 0–1, which
	        							// the tone generator scales to 16-bit samples.
	        							double ampl=lastStrength/100.0;
	        							// Waveform 1, the square wave, is used only when
	        							// different-tone-for-negative is on and the value is below
	        							// midLevel; in every other case it is 2, the sawtooth.
	        							int waveform=1;
	        							if(device.isDifferentToneForNegative()){
	        								if(above) waveform=2;
	        							}else waveform=2;
	        							tonePlayer.setTone(freq,ampl,waveform);
	        						}	 
	        						// About 20 polls a second while samples arrive, and one every
	        						// 150 ms when none is ready.
	        						sleepTimer=50;
	        					}else{
	        						sleepTimer=150;
	        					}	        					
	        				}
	        			}
	        			
	        			try {
	        			      Thread.sleep(sleepTimer);
						} catch (InterruptedException e) {}
	        		}
	        		// Frees the AudioTrack held in the field when the loop ends; ToneGenerator's
	        		// own track is released by its own thread.
	        		releaseAudio();
	        	}
	        });
	        readerThread.start();
	    }
	    
	    // The timer task runs on the Timer's thread, so it only posts; views are updated on the UI
	    // thread through timerHandler, and a null handler skips the tick.
	    if(uiTimer==null){
	    	TimerTask timerTask=new TimerTask() {
		    	@Override
		    	public void run() {
		    		if(timerHandler!=null){
		    			timerHandler.post(new Runnable(){
		    
		    				@Override
		    				public void run() {
		    					// The status text refreshes every third 100 ms tick, i.e. every
		    					// 300 ms, while the graph refreshes on every tick.
		    					if(tickCount++%3==0) updateCalibrationStatus();
		    					updateDisplay();
		    				}
		    				
		    			});
		    		}
		    	}
		    };
	    	uiTimer=new Timer();
	    	uiTimer.schedule(timerTask, 0, 100);
	    	updateCalibrationStatus();
	    }
	    
	    // Handles connection messages on the UI thread. Message 1 closes any progress dialog,
	    // reports the device name, re-reads the version and checks calibration; 2 replaces the
	    // dialog text; −1 closes the dialog and shows the error. Both 1 and −1 clear connecting,
	    // which ends the reader thread's 1 s waiting.
	    messageHandler=new Handler(){
	    	@Override
	    	public void handleMessage(Message message) {
	    		if(message.what==1){ //on connection succeed
	    			if(progressDialog!=null) progressDialog.dismiss();
				    progressDialog=null;
				    connecting=false;
				    if(device!=null){
					    String name=device.getName();
					    showToastMessage(String.format(translate("Successfully connected to %s"), name ));
						readVersion();
					    checkCalibration();
				    }
	    		}else if(message.what==2){ // progress text
	    				if(progressDialog!=null) progressDialog.setMessage((String) message.obj);

	    		}else if(message.what==-1){ //on connection error
	    			if(progressDialog!=null) progressDialog.dismiss();
				    progressDialog=null;
				    Toast.makeText(JTipActivity2.this,(String)message.obj,Toast.LENGTH_LONG).show();		
				    connecting=false;
					}
	    	}
	    };	    

	    checkCalibration();
	}
	
	
	/**
	 * When the device reports no valid calibration, shows a warning whose Calibrate button starts
	 * a calibration run.
	 */
	void checkCalibration(){
	    if(device!=null && !device.hasValidCalibration()){ 
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(translate("Warning"));
	        builder.setMessage(translate("Calibration is required!"));
	        builder.setIcon(android.R.drawable.ic_dialog_alert );
	        
	        builder.setPositiveButton(translate("Calibrate"),new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog,int which) {
	            	toggleCalibration();
	            }
	        });
	        
	        builder.setNegativeButton(translate("Close"), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog,int which) {
	            }
	        });
	        
	        builder.show();
	        }
	}

	/**
	 * Syncs menu titles, icons and check marks with the assist mode and device state each time the
	 * menu is prepared; the invalidateOptionsMenu calls elsewhere trigger this.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(menu.findItem(ViewIds.menuAssistMode)!=null){
	     	switch(assistMode){
	    	case FULL_AUTO:	
	    		menu.findItem(ViewIds.menuAssistMode).setTitle(StringIds.fullAuto); 
	    		menu.findItem(ViewIds.menuAssistMode).setIcon(DrawableIds.auto);
	    		break;
	    	case MANUAL:	
	    		menu.findItem(ViewIds.menuAssistMode).setTitle(StringIds.manual); 
	    		menu.findItem(ViewIds.menuAssistMode).setIcon(DrawableIds.manual);
	    		break;
			case SEMI_AUTO:	
				menu.findItem(ViewIds.menuAssistMode).setTitle(StringIds.semiAuto); 
				menu.findItem(ViewIds.menuAssistMode).setIcon(DrawableIds.auto);
				break;
			default:
				break;
	    }
		}
		if(menu.findItem(ViewIds.menuAxis)!=null){
			// The XYZ label and icon are the default, and only Z mode switches them, so XYZ2 also
			// shows as XYZ.
			int titleId=StringIds.axisXyz,iconId= DrawableIds.axisXyz;
			if(device!=null && device.getAxisMode()==AxisMode.Z){
				titleId=StringIds.axisZ;
				iconId=DrawableIds.axisZ;
				}
			menu.findItem(ViewIds.menuAxis).setTitle(titleId); 
			menu.findItem(ViewIds.menuAxis).setIcon(iconId);
		}
		
		if(menu.findItem(ViewIds.menuDifferentTone)!=null){
		   menu.findItem(ViewIds.menuDifferentTone).setChecked(device.isDifferentToneForNegative());
		}
		
		if(menu.findItem(ViewIds.menuMagneticSource)!=null){
			 // The sum icon is the default, also used when no device is connected.
			 int iconId=DrawableIds.mag2PlusMag1;
			if(device!=null ){
				switch(device.getMagneticSource()){
				 case MAG1: iconId=DrawableIds.mag1;break;
				 case MAG2: iconId=DrawableIds.mag2;break;
				 case MAG2_MINUS_MAG1: iconId=DrawableIds.mag2MinusMag1;break;
				 default: break;
				}
			}
			menu.findItem(ViewIds.menuMagneticSource).setIcon(iconId);
		}
		
		// Without a device, continuous mode reads as 0, so the off item is checked.
		int continuousMode=device!=null?device.getContinuousMode():0;
		
		if(menu.findItem(ViewIds.menuContinuousOff)!=null){
			menu.findItem(ViewIds.menuContinuousOff).setChecked(continuousMode==0);
		}
		
		if(menu.findItem(ViewIds.menuContinuousOn)!=null){
			menu.findItem(ViewIds.menuContinuousOn).setChecked(continuousMode==1);
		}
	    return super.onPrepareOptionsMenu(menu);
	}
	

	/**
	 * Dispatches menu actions. The assist-mode and magnetic-source dialogs act later, on the
	 * user's choice, while the axis, tone and continuous items act at once and refresh the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId=item.getItemId();
		AlertDialog.Builder builder;
	    if(itemId==ViewIds.menuHeader) return true;
		if(itemId==ViewIds.menuFirmware){
			launchFilePicker();
			return true;
		}
		else 
			if(itemId==ViewIds.menuAssistMode){
			builder = new AlertDialog.Builder(this);
			builder.setTitle(StringIds.assistModeTitle);
			// List order manual, semi-auto, full-auto matches the which values below.
			builder.setItems(new CharSequence[]{getString(StringIds.manual), getString(StringIds.semiAuto), getString(StringIds.fullAuto)}, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		              switch(which){
		               case 0 : 
		            	 assistMode=AssistMode.MANUAL;
		            	 autoCalibrate=false;
		            	 break;
		               case 1 : 
		            	   assistMode=AssistMode.SEMI_AUTO;
		            	   autoCalibrate=true;
		            	   break;
		               case 2 : 
		            	   assistMode=AssistMode.FULL_AUTO;	
		            	   autoCalibrate=false;
		            	   // Choosing FULL_AUTO also resets the tone window to the axis defaults.
		            	   updateRange();
		            	   break;
		              }
		              updateModeButtons();
		           }
		       });
					builder.create().show();	
					return true;
			}
		else
			 if(itemId==ViewIds.menuAxis){
			if(device!=null){
				// cycles XYZ1 -> Z -> XYZ2 -> XYZ1
				AxisMode axisMode=device.getAxisMode();
				AxisMode nextMode=AxisMode.XYZ1;
				if(axisMode==AxisMode.XYZ1) nextMode=AxisMode.Z;
				else if(axisMode==AxisMode.Z) nextMode=AxisMode.XYZ2;
				device.setAxisMode(nextMode);
				updateRange();
				invalidateOptionsMenu();
			}
			return super.onOptionsItemSelected(item);
		}else
		if(itemId==ViewIds.menuMagneticSource){
			builder = new AlertDialog.Builder(this);
			
					builder.setTitle(StringIds.magneticSourceTitle);
					// Dialog order is sum, MAG1, MAG2, difference; any choice restarts the
					// background scan, as the existing bins came from the old source.
					builder.setItems(new CharSequence[]{getString(StringIds.mag2PlusMag1), getString(StringIds.mag1), getString(StringIds.mag2), getString(StringIds.mag2MinusMag1)}, new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int which) {
				              if(device!=null){
					              switch(which){
					               case 0 : device.setMagneticSource(MagneticSource.MAG2_PLUS_MAG1); break;
					               case 1 : device.setMagneticSource(MagneticSource.MAG1); break;
					               case 2 : device.setMagneticSource(MagneticSource.MAG2); break;
					               case 3 : device.setMagneticSource(MagneticSource.MAG2_MINUS_MAG1); break;
					              }
					              resetScan();
				              }
				           }
				       });
							builder.create().show();
					return true;
			 }
		else
			if(itemId==ViewIds.menuDifferentTone){
	    		device.setDifferentToneForNegative(!device.isDifferentToneForNegative());
	    		invalidateOptionsMenu();
			}
		else
			if(itemId==ViewIds.menuContinuousOff){
	    		device.setContinuousMode((short)(0));	
	    		invalidateOptionsMenu();
			}
		else
			if(itemId==ViewIds.menuContinuousOn){
	    		device.setContinuousMode((short)(1));
	    		invalidateOptionsMenu();
			}
	    
	    return super.onOptionsItemSelected(item);
	}
	
	
	
	/**
	 * Stops the phone sensors, saves the device settings, and stops the audio thread, waiting for
	 * it to end. The reader thread and the display timer keep running, because neither the device
	 * nor timerHandler is cleared here.
	 */
	@Override
	protected void onPause() {
		if(sensorManager!=null){
			sensorManager.unregisterListener(this, magnetometer);
			sensorManager.unregisterListener(this, accelerometer);
	        magnetometer=null; 
	        accelerometer=null; 
	        sensorManager=null;
		}
		if(device!=null) device.saveSettings();
		running=false;
	    if(tonePlayer!=null) tonePlayer.stop();
		pauseThread=null;
	    if(uiHandler!=null){
	    	uiHandler=null;
	    }
		super.onPause();
	}

	/**
	 * Registers the compass sensors at UI rate, recreates uiHandler, starts a pending upload on
	 * its own thread, and restarts the audio thread that onPause stopped.
	 */
	@Override
	public void onResume() {
		super.onResume();
	    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	    accelerometer=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
	    sensorManager.registerListener(this, accelerometer,  SensorManager.SENSOR_DELAY_UI);
	    
	    // onPause drops uiHandler; the upload result is posted through it.
	    uiHandler=new Handler();
	    // fileChosen is cleared before the thread starts, so a later resume does not upload the
	    // same file again.
	    if(fileChosen){
			showUploadDialog();
			fileChosen=false;
			(new Thread(new Runnable(){
			@Override
			public void run() {
				uploadFiles();
			}
			})).start();
		}
	    tonePlayer.start();
	}
	
	/**
	 * Streams a continuous tone on its own thread. setTone changes frequency, amplitude and
	 * waveform under a lock, and the loop reads them once per buffer, moving each sample a small
	 * step toward them. start creates the thread and stop ends it.
	 */
	protected class ToneGenerator implements Runnable {
		/**
		 * The playback loop runs while this field is non-null, and stop nulls it.
		 */
		protected Thread thread;
		private AudioTrack track;
		//The waveform type for the next tone.
		protected int waveform=0;
		/**
		 * Stays true until the first setTone, holding the amplitude target at 0.
		 */
		protected boolean silent=true;
		protected double frequency=100.0;
		protected double amplitude=0.1;
		/**
		 * Phase 0.5 puts the square wave's switch point at angle 0, giving equal high and low
		 * halves.
		 */
		protected float phase=0.5f;
		private String lock=new String("DM");
		
		/**
		 * The amplitude set here is never heard because silent is still true; setTone later
		 * supplies a fraction 0–1 and clears silent.
		 */
		protected ToneGenerator(){
			frequency=440.0;
			amplitude=16384.0;
		}
	
		protected void generateTone(){
			// Uses the device's native output rate, not the activity's 8000 field.
			int sampleRate=AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
			int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
			
			// The buffer becomes the smallest listed size larger than the platform minimum, e.g. a
			// minimum of 3840 gives 4096, and 0 when the minimum is 32768 or more.
			int bufferSizes[]=new int[]{1024,2048,4096,8192, 16384, 32768};
			int limit=0;
			for(int size:bufferSizes){
				if(size>bufferSize){
					limit=size;
					break;
				}
			}
			bufferSize=limit;
			
		    // Converts Hz into a phase step per sample: 440 Hz at 48000 Hz advances about 0.0576
		    // radians per sample.
		    double factor=2.0*Math.PI/sampleRate;
		    // Each sample closes 1/4096 of the gap to the target; at 48000 Hz that is a time
		    // constant of about 85 ms.
		    double ratio=4096.0;

		    track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,AudioTrack.MODE_STREAM);
		    // Playback happens only if the track initialized; the track is released either way.
		    if (track.getState() == AudioTrack.STATE_INITIALIZED){
			    //Start the playback engine
			    track.play();  
			    short[] buffer = new short[bufferSize];
			    double currentFrequency=this.frequency;
			    // Amplitude starts at 0 and rises toward the target, so each new thread fades in.
			    double currentAmplitude=0;
			    double angle=0;
			    while(thread!=null){
			    	// Square-wave threshold in radians, recomputed each buffer; phase 0.5 gives 0.
			    	double audioPhase=phase*2.0*Math.PI-Math.PI;
			    	double targetFrequency;
			    	double targetAmplitude;
			    	int waveform1;
			    	// Copies the targets under the same lock that setTone uses, so a buffer never
			    	// mixes the frequency from one call with the amplitude from another.
			    	synchronized(lock){
			    		targetFrequency=frequency;
			    		targetAmplitude=amplitude;
			    		waveform1=waveform;
			    	}
			    	for(int i=0;i<bufferSize;i++)  {
			    		// glide smoothly towards the requested frequency and amplitude
			    		currentFrequency+=(targetFrequency-currentFrequency)/ratio; 
			        	// The amplitude target is the fraction times 16384, half the 16-bit range,
			        	// so full strength peaks near ±16384.
			        	currentAmplitude=((silent?0.0:targetAmplitude)*16384.0-currentAmplitude)/ratio+currentAmplitude;
			        	double angleDerivative=currentFrequency*factor;
					    // Keeps angle between −π and π: when the next step would reach π, one full
					    // turn is subtracted.
					    if(!(angle + angleDerivative < Math.PI)) angleDerivative-=2*Math.PI;
					    angle+=angleDerivative;
						// Waveform 0 is a sine, 1 a square at ±amplitude around audioPhase, and 2
						// a sawtooth rising from −amplitude to +amplitude each cycle.
						if(waveform1==0) buffer[i]=(short) Math.round(Math.sin(angle)*currentAmplitude);
						else if(waveform1==1) buffer[i]=(short) (angle>audioPhase?currentAmplitude:-currentAmplitude);
						else if(waveform1==2) buffer[i]=(short) Math.round(angle/Math.PI*currentAmplitude);
			    	}
				   // In stream mode, write blocks until the buffer is queued, which paces the loop
				   // to playback speed.
				   track.write(buffer, 0, bufferSize);
			    }
			    //stop the playback
			    track.stop();			
		    }
		    //Release resources associated with AudioTrack instance
	        track.release();
		}
	
		/**
		 * Called from the reader thread; it takes effect at the start of the next buffer and
		 * unmutes the generator.
		 */
		void setTone(double frequency1,double amplitude1,int waveform1){
			synchronized(lock){
			   this.frequency=frequency1;
			   this.amplitude=amplitude1;
			   this.waveform=waveform1;
			   this.silent=false;
			}
		}
		
		//Starts a new playback thread
		protected void start(){
			// Creates a new thread each time, and an older one runs on until stop nulls the field,
			// so every start follows a stop, as in onPause and onResume.
			thread=new Thread(this,"Audio");
			thread.start();
		}
		
		//Stop a playback if we have one in progress
		protected void stop(){
		    final Thread stoppingThread = thread;
		    // Nulling the field first makes the loop exit after its current write; join then waits
		    // for the thread to stop and release its track.
		    thread = null;
		    if(stoppingThread!=null){
		    	try{ 
		    		if(stoppingThread.isAlive())
		    			stoppingThread.join();
		    		}
		    	catch (Exception e){
		    	}
		    }
		}
		
		@Override
		public void run() {
			generateTone();
		}
		
	}
	  
	  /**
	   * Closes and forgets the progress dialog so that showUploadDialog can create a new one.
	   */
	  void dismissProgress(){
		  if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog=null; 
			}
	  }
	
	/**
	 * Starts or ends a calibration run. Starting remembers the position, hides the normal panels
	 * and begins at step 0. Ending restores the position if the run was stopped by hand, shows the
	 * normal text, and asks whether to send the collected calibrations to the device.
	 */
	void toggleCalibration(){
		Button btnCalibrate=(Button) findViewById(ViewIds.calibrateButton);
	    int[] viewIds=new int[]{ViewIds.normalPanel,ViewIds.normalPanel2,ViewIds.normalPanel3};
	    if(calibrating){
	    	// a run stopped by hand goes back to the position it started from too
	    	if(!calibrationStopped){
	    		calibrationStopped=true;
	    		selectPosition(savedSensitivity);
	    	}
	    	setTextVisibility(true,false);
			btnCalibrate.setText(translate("Calibration"));
			calibrating=false;
		    if(device!=null && calibrationsA!=null && calibrationsB!=null){
		    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setTitle(translate("Calibration is over"));
			        builder.setMessage(translate("Do you want to save the calibration?"));
			        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog,int which) {
			            	if(device!=null && calibrationsA!=null){
			            		// Both arrays are sent whole, all eight slots per sensor.
			            		device.setCalibration(calibrationsA, calibrationsB);
			            	}
			            }
			        });
			        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog,int which) {
			            	dialog.dismiss();
			            }
			        });
			        builder.setIcon(android.R.drawable.ic_dialog_alert );     
			        builder.show();
		    	setViewsVisible(viewIds, true);
			}
	    }
	    else{
	    	savedSensitivity=sensitivity;
	    	// Position 0 lasts only briefly, because startCalibration(0) moves to position 1
	    	// straight away.
	    	sensitivity=0; //low
	    	setTextVisibility(false,true);
	    	btnCalibrate.setText(translate("Stop Calibration"));
	    	setViewsVisible(viewIds, false);
		  	calibrationStopped=false;
			startCalibration(0);
	    }
	    
	}
	
	/**
	 * Advances calibration by one position. step is the position just finished, or 0 when
	 * starting; any step above 0 first stores each collector's calibrate() result at the current
	 * position. Step 0 leads to 1, 1 to 3 and 3 to 5, and any other step ends the run, restoring
	 * the saved position and posting toggleCalibration to the UI thread.
	 */
	void startCalibration(int step){
		if(calibrationStopped){
			calibrationStep=0;
			return;
		}
        // The calibrate() output replaces the extremes tracked for that position during sampling.
        if(step>0){
          if(calibration1!=null) {
        	  this.calibrationsA[sensitivity]=calibration1.calibrate();
        	  calibration1=null;
          }
          if(calibration2!=null) {
        	  this.calibrationsB[sensitivity]=calibration2.calibrate();
        	  calibration2=null;
          }
        }
		
		if(step<=0) sensitivity=1;//Low;
		else if(step==1) sensitivity=3;//Medium;
		else if(step==3) sensitivity=5;//High;
		else {
			//Calibration complete
			calibrationStopped=true;
			sensitivity=savedSensitivity;
			device.selectPosition((short)sensitivity);
			calibration1=null;
			calibration2=null;
			
			// This branch usually runs on the reader thread through onSensorData, so the UI toggle
			// is posted; calibrationStopped is already true, so toggleCalibration keeps the
			// restored position.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					toggleCalibration();
				}});
			
			return;
		}
		device.selectPosition((short)sensitivity);
		
		// Fresh entries for the new position collect extremes from scratch, and calibrationStep
		// restarts, so eleven more complete samples are needed.
		this.calibrationsA[sensitivity]=new Calibration();
		this.calibrationsB[sensitivity]=new Calibration();
		
		calibration1 =new SmartTipCalibration();
		calibration2=new SmartTipCalibration();
		
		calibration1.reset();
		calibration2.reset();
		
		calibrating=true;
		
		calibrationStep=0;
	}
	
	/**
	 * On a background thread, reads the firmware version only while the link is in the WORKED
	 * state, trying up to 10 times until a positive value comes back. The high byte is hardware
	 * and the low byte software, so 515 gives HW 2 SW 3. It then posts the text and sets the
	 * device's default position, threshold, reversal, display mode and continuous mode.
	 */
	void readVersion(){
		
		versionThread=new Thread(new Runnable(){
			@Override
			public void run() {
				SmartTipManager device=JTipActivity2.device;
				if(device!=null && device.getState()==BluetoothConnection.ConnectionState.WORKED )
				{ 	
					int deviceValue=0;
					for(int i=0;i<10;i++) {
						deviceValue=device.readVersion();
						if(deviceValue>0) break;
					}
					int hardwareVersion=deviceValue/256;
					int softwareVersion=deviceValue%256;
					String appVersion=getAppVersion();
				    String format=translate("JTipApp: %1$s\tJ-Tip HW:%2$d SW:%3$d");
				    String versionString=String.format(format, appVersion,hardwareVersion, softwareVersion);

				    final String text=versionString;
					  // The label is updated on the UI thread through timerHandler; if release has
					  // already nulled it, the text is skipped.
					  if(timerHandler!=null) timerHandler.post(new Runnable(){
	     				@Override
	     				public void run() {
	     					((TextView)findViewById(ViewIds.versionText)).setText(text);
					}});
					      
					// These defaults are sent after every successful version read, including each
					// one after a reconnect.
					device.selectPosition((short)1);
					device.setThreshold((short)50);
					device.setReversed(true);
					device.setDisplayMode((short)2);					      
					device.setContinuousMode((short)0); 
				}		
			}
	    });
		versionThread.start();

	}
	
	/**
	 * Restarts background detection: it clears the window, turns automatic thresholds on, and
	 * starts a fresh 1000-bin histogram.
	 */
	void resetScan(){
		this.initialized=false;
		autoCalibrate=true;
		scanCount=0;
		histogram=new int[1000];
		for(int i=0;i<histogram.length;i++) histogram[i]=0;
		// set last: the reader thread fills the histogram once it sees scanning
		scanning=true;
		DrawJTipSignalVertical view1=(DrawJTipSignalVertical)findViewById(ViewIds.signalView);
		view1.clearData();
		updateLabel();
	}
	
	/**
	 * Turns a magnitude into tone strength and level. Without a window it gives strength 100 at
	 * level 5. Otherwise the distance from midLevel is divided by the half-window on that side,
	 * and the result, scaled per position, becomes strength and level up to 100.
	 */
	void computeSensitivity(double value){
		int strength1;
		double centerTarget,targetLevel;
		if(!initialized){
			strength1=100;
			centerTarget=5.0;
			targetLevel=centerTarget;
		}else{
		  if(value>this.midLevel){
			  double diff=this.maxLevel-this.midLevel;
			  // A half-window under 1 counts as 1, so a collapsed window never divides by zero or
			  // a tiny number.
			  if(diff<1) diff=1;
			  this.deviation=(value-this.midLevel)/diff;
			  this.above=true;
		  }else{
			  double diff=this.midLevel-this.minLevel;
			  if(diff<1) diff=1;
			  this.deviation=(this.midLevel-value)/diff;
			  this.above=false;
		  }
		  
		  // Deviations below tolerance give strength 0 and level 0, so tolerance acts as a
		  // dead zone around midLevel.
		  if(Math.abs(this.deviation)<this.tolerance) {
			  strength1=0;
			  centerTarget=0.0;
			  targetLevel=centerTarget;
		  }else{
			  double scaledDeviation=Math.abs(this.deviation);
			  // Per-position multiplier: 0.95 at position 1 or lower, 1.0 at 3, and 1.1 otherwise.
			  // It is written into scaleFactor.
			  this.scaleFactor=(this.sensitivity<=1?0.95:(this.sensitivity==3?1.0:1.1));
			  scaledDeviation=scaledDeviation*this.scaleFactor;
			  // Below 0.5 the strength is doubled but the level is not. With midLevel 97, maxLevel
			  // 103 and position 3, value 98.5 gives deviation 0.25, strength 50 and level 25;
			  // value 100 gives 0.5, so strength and level are both 50.
			  if(scaledDeviation<0.5){
				  strength1=(int)(scaledDeviation*100.0*2.0);
				  centerTarget=(int)(scaledDeviation*100.0); 
			  }else{
				  strength1=(int)(scaledDeviation*100.0); 
				  centerTarget=strength1; 
			  }
			  // Both values are capped at 100, so any value past the limits reaches the cap:
			  // deviation 1.2 at position 3 gives 120, then 100.
			  if(strength1<0) strength1=0; 
			  if(strength1>100) strength1=100; 
			  if(centerTarget<0) centerTarget=1;  
			  if(centerTarget>100) centerTarget=100.0;  
			  targetLevel=centerTarget;  
			  
		  }

		}
		this.strength=strength1;
		this.targetLevel=targetLevel;
	}
	
	/**
	 * Stops the track if it is playing and releases it; the field ends null either way.
	 */
	void releaseAudio(){
		if(audioTrack!=null){
			 if(playing){
				audioTrack.stop();
				playing=false;
			}
			audioTrack.release();
			playing=false; 
	  }
		audioTrack=null;
	}
	
	/**
	 * Releases everything, reports RESULT_CANCELED to the caller and closes the screen; it runs on
	 * connection failure and from the disconnect and ping buttons.
	 */
	void finishWithError(){
		releaseResources();
	    setResult(Activity.RESULT_CANCELED, getIntent());
	    finish();
	}
	
	/**
	 * Returns the package versionName, or an empty string if the lookup fails.
	 */
	String getAppVersion(){
		String version="";
		try{
		      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			 version=String.format(translate("%1$s%2$s %3$s"), pInfo.versionName , "","");
		  }catch(Exception ex){
			ex.printStackTrace();  
		  }
		return version;
	}
}
