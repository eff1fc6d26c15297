/*
 * Gathers three-axis samples and turns them into a Calibration through a native routine that works
 * on files. addSample appends to the list; calibrate writes every sample as a tab-separated line,
 * tracks per-axis minimum and maximum, and calls doSmartTipCalibration with the input and output
 * paths. On status 1 it reads three offsets and a 3x3 matrix from the output file into the result.
 * It returns null when the library did not load, on an I/O error, on any other status, or when the
 * output file is missing; samples persist until reset.
 */
package com.eldenia.smarttip;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import app.cyterel.Calibration;

import app.storage.AppStorage;

class SmartTipCalibration {

	/**
	 * A failed library load is only logged and leaves libraryLoaded false, so calibrate returns
	 * null instead of calling the native method.
	 */
	public SmartTipCalibration(){
		libraryLoaded = false;
		
		try{
			System.loadLibrary("smarttip");
			libraryLoaded = true;
		}catch(UnsatisfiedLinkError err){
			err.printStackTrace();
		}
		reset();
	}
	
	
	ArrayList<Sample> samples;
	double[][] offsets;
	double[][] matrix;
	
	boolean libraryLoaded = false;
	
	/**
	 * Unparseable text yields 0, e.g. "abc" becomes 0.0, so a bad field does not abort the read.
	 */
	double parseDouble(String str){
		try{
			return Double.parseDouble(str);
		}catch(NumberFormatException err){
			return 0;
		}
	}
	
	public Calibration calibrate(){
		
		if(!libraryLoaded)
			return null;
		
		// Both files are deleted first so output left by an earlier run cannot be read as this
		// run's result.
		File calibrationFile = new File(AppStorage.getAppFolder(), "calibration_data.txt");
		File correctParametersFile = new File(AppStorage.getAppFolder(), "calibration_parameters.txt");
		if(calibrationFile.exists()){
			AppStorage.delete(calibrationFile);
		}
		if(correctParametersFile.exists()){
			AppStorage.delete(correctParametersFile);
		}
		
		Calibration result = new Calibration();
		try {

			OutputStream out = AppStorage.openOutputStream(calibrationFile);
			
			for(Sample sample : samples){
				// String.format uses the default locale, so 1.5 may come out as "1,500000"; the
				// replace turns it into "1.500000" for the native reader.
				String sampleLine = String.format("%f\t%f\t%f\n", sample.xAxis, sample.yAxis, sample.zAxis).replace(",", ".");
				out.write(sampleLine.getBytes());
				
				// Per axis, NaN counts as unset.
				if(Double.isNaN(result.minX) || sample.xAxis<result.minX)
					result.minX = sample.xAxis;
				if(Double.isNaN(result.maxX) || sample.xAxis>result.maxX)
					result.maxX = sample.xAxis;
				if(Double.isNaN(result.minY) || sample.yAxis<result.minY)
					result.minY = sample.yAxis;
				if(Double.isNaN(result.maxY) || sample.yAxis>result.maxY)
					result.maxY = sample.yAxis;
				if(Double.isNaN(result.minZ) || sample.zAxis<result.minZ)
					result.minZ = sample.zAxis;
				if(Double.isNaN(result.maxZ) || sample.zAxis>result.maxZ)
					result.maxZ = sample.zAxis;
					
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// The native routine reads the data file and writes the parameters file; only status 1
		// counts as success.
		int status = doSmartTipCalibration(calibrationFile.getAbsolutePath(), correctParametersFile.getAbsolutePath());
		
		if(status==1){
			
			if(correctParametersFile.exists()){
			    try {
					
					// Three offset lines followed by three matrix rows
					BufferedReader reader = new BufferedReader(new InputStreamReader(AppStorage.openInputStream(correctParametersFile)));
					String offsetX = reader.readLine().trim();
					String offsetY = reader.readLine().trim();
					String offsetZ = reader.readLine().trim();
					
					String line1 = reader.readLine().trim();
					String line2 = reader.readLine().trim();
					String line3 = reader.readLine().trim();
					
					// Splits on single spaces, e.g. "1.0 0.0 0.0" gives three tokens for one
					// matrix row.
					String[] floatStrings1 = line1.split("\\ ");
					String[] floatStrings2 = line2.split("\\ ");
					String[] floatStrings3 = line3.split("\\ ");

				    reader.close();

				    
					// The offsets are stored as one row of three, x then y then z.
					offsets = new double[1][3];
					offsets[0] = new double[3];
					offsets[0][0] = parseDouble(offsetX);
					offsets[0][1] = parseDouble(offsetY);
					offsets[0][2] = parseDouble(offsetZ);
					
					matrix = new double[3][3];
					for(int i=0;i<3;i++){
						matrix[i] = new double[3];
					}
					matrix[0][0] = parseDouble(floatStrings1[0]);
					matrix[0][1] = parseDouble(floatStrings1[1]);
					matrix[0][2] = parseDouble(floatStrings1[2]);
					
					matrix[1][0] = parseDouble(floatStrings2[0]);
					matrix[1][1] = parseDouble(floatStrings2[1]);
					matrix[1][2] = parseDouble(floatStrings2[2]);
					
					matrix[2][0] = parseDouble(floatStrings3[0]);
					matrix[2][1] = parseDouble(floatStrings3[1]);
					matrix[2][2] = parseDouble(floatStrings3[2]);
					
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}else{
				return null;
			}

			// The min and max values set in the loop stay on the result; offsets and matrix are
			// also kept in this object's fields.
			result.bias = offsets;
			result.matrix = matrix;
			
		}else{
			return null;
		}
		
		return result;
	}
	
	native int doSmartTipCalibration(String inputFile, String outputFile);
	
	public void reset(){
		// Starts an empty list, so the next calibrate uses only samples added after this call.
		samples = new ArrayList<Sample>();
	}
	
	public void addSample(double x, double y, double z){
		// Creates the list on demand if it is null.
		if(samples==null){
			samples = new ArrayList<Sample>();
		}
		samples.add(new Sample(x, y, z));
	}

	class Sample {
		/**
		 * The time is taken when the sample is made; calibrate writes only the three axes.
		 */
		public Sample(double x, double y, double z){
			xAxis = x;
			yAxis = y;
			zAxis = z;
			timeMillis = System.currentTimeMillis();
		}
		public double xAxis;
		public double yAxis;
		public double zAxis;
		
		public long timeMillis;
	}
}
