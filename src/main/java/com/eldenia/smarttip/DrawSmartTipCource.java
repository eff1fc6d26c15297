/*
 * Plots a half-circle of readings by heading, with north straight up from the bottom centre of the
 * view. The 180 slots hold headings 270 to 359 and 0 to 89, and NaN marks a slot with no reading.
 * clearValues resets the slots, setAngleValue fills them, and onDraw reads them, all under the
 * shared lock. onDraw scales each stored value between the current minimum and maximum and draws a
 * green ray whose length is proportional to it.
 */
package com.eldenia.smarttip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.storage.ThemeManager;

class DrawSmartTipCource extends ImageView {
	Paint paint = new Paint();
	Context context;
	float radius;
	boolean isLandscape;
	Rect clipRect = new Rect();
	double[] values;
	// object for thread safe operations
	String lock = new String("");

	public DrawSmartTipCource(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void clearValues() {
		synchronized (lock) {
			values = new double[180];
			for (int i = 0; i < 180; i++) {
				values[i] = Double.NaN;
			}
		}
	}

	// set a value 0=north
	public void setAngleValue(int angle, double value) {
		synchronized (lock) {
			// Heading 270 goes to slot 0, 359 to slot 89, 0 to slot 90 and 89 to slot 179; 360
			// lands in slot 90 like 0, and headings from 90 to 269 are ignored.
			if (angle >= (360 - 90) && angle <= 360)
				values[angle - (360 - 90)] = value;
			if (angle >= 0 && angle < 90)
				values[angle + 90] = value;
		}
	}

	// Draw graph
	@Override
	public void onDraw(Canvas canvas) {

		canvas.getClipBounds(clipRect);
		boolean isDarkMode = ThemeManager.isBlackTheme();
		
		paint.setColor(isDarkMode?Color.BLACK:Color.WHITE);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(clipRect, paint);



		int width = clipRect.width();
		// The radius is reset from the clip height on every draw, replacing the value set in init,
		// so the longest ray reaches the top edge.
		radius = clipRect.height();
		float center_x = (clipRect.left + clipRect.right) / 2.0F;
		float center_y = clipRect.bottom;

		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(8);
		synchronized (lock) {
			boolean first = true;
			double value_max = 0;
			double value_min = 0;
			// find max min
			for (int i = 0; i < 180; i++) {
				if (!Double.isNaN(values[i])) {
					if (values[i] < value_min || first)
						value_min = values[i];
					if (values[i] > value_max || first)
						value_max = values[i];
					first = false;
				}
			}
			// With no readings stored, first stays true and no rays are drawn.
			if (first == false)
				for (int i = 0; i < 180; i++) {
					double val = values[i];
					if (!Double.isNaN(val)) {
						float end_x, end_y;
						// The minimum value gets length 0 and the maximum gets the full radius.
						double mag = (float) (radius * ((val - value_min) / (value_max - value_min)));
						// Slot i is drawn at (180 - i) degrees: slot 0 (heading 270) points left,
						// slot 90 (north) points straight up, and slot 179 points almost right.
						double rad = (float) ((180 - i) * Math.PI / 180.0);
						end_x = (float) (center_x + Math.cos(rad) * mag);
						end_y = (float) (center_y - mag * Math.sin(rad));
						canvas.drawLine(center_x, center_y, end_x, end_y, paint);
					}
				}
		}
	}

	void init(Context context) {
		this.context = context;
		int w = Resources.getSystem().getDisplayMetrics().widthPixels;
		int h = Resources.getSystem().getDisplayMetrics().heightPixels;
		isLandscape = w >= h;
		// Uses the full screen size; the radius is replaced on each onDraw, and clearValues
		// allocates the slot array before any use.
		radius = w < h ? w / 2 : h / 2;

		clearValues();

	}
}
