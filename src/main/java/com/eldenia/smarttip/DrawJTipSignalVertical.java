/*
 * Draws a vertical bar gauge from a base value to the current magnitude, scaled between a minimum
 * and a maximum, with y growing downward, so larger values sit higher. The setters write under
 * lock and onDraw reads under it, as in the horizontal gauge. The bar colour is picked under a
 * second monitor, graphLock, and kept in currentColor, so other threads can read it through
 * getGraphColor. Dark mode takes colours from reversePalette. Text sizes are scaled by the system
 * display density.
 */
package com.eldenia.smarttip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.storage.ThemeManager;

public class DrawJTipSignalVertical extends View {
	Paint paint;
	Context context;
	Rect clipRect = new Rect();
	Rect innerRect = new Rect();
	RectF barRect = new RectF();
	RectF markerRect = new RectF();
	Rect textBounds = new Rect();
	double minValue;
	double maxValue;
	double magnitude;
	double baseValue;
	String lock = new String("mutex");
	boolean hasData = false;

	public DrawJTipSignalVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public static int getScreenSize() {
		int w = Resources.getSystem().getDisplayMetrics().widthPixels;
		int h = Resources.getSystem().getDisplayMetrics().heightPixels;
	    return w<h?w:h;
	}

	float density;
	/**
	 * Multiplies by the system display density and truncates to a whole pixel; for example, 20 at
	 * density 2.75 gives 55.
	 */
	float scale(float px)
	{
		return (int) (px*density);
	}

	void init(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setColor(ThemeManager.isBlackTheme() ? Color.WHITE : Color.BLACK);
		hasData = false;
		density = Resources.getSystem().getDisplayMetrics().density;
	}

	public void clearData() {
		hasData = false;
		invalidate();
	}
	public void setRange(double mag, double base,  double nminValue, double nmaxValue) {
		synchronized (lock) {
			magnitude = mag;
			this.baseValue = base;
			this.minValue = nminValue;
			this.maxValue = nmaxValue;
			hasData = true;
		}
		invalidate();
	}

	/**
	 * Guards currentColor only, separately from lock, so reading the colour does not wait on value
	 * updates.
	 */
	String graphLock = new String("GC");
	int [] palette = new int[] {Color.rgb(0,64,0),Color.rgb(0,128,0), Color.rgb(0,192,0),Color.rgb(0,255,0),
							Color.rgb(64,64,0),Color.rgb(128,128,0), Color.rgb(192,192,0),Color.rgb(255,255,0),
							Color.rgb(64,0,0),Color.rgb(128,0,0), Color.rgb(192,0,0),Color.rgb(255,0,0)};
	/**
	 * Same colours as palette, with each group of four reversed, so in dark mode a small excess
	 * gets the brightest shade of its group.
	 */
	int [] reversePalette = new int[] {Color.rgb(0,255,0),Color.rgb(0,192,0), Color.rgb(0,128,0),Color.rgb(0,64,0),
			Color.rgb(255,255,0),Color.rgb(192,192,0), Color.rgb(128,128,0),Color.rgb(64,64,0),
			Color.rgb(255,0,0),Color.rgb(192,0,0), Color.rgb(128,0,0),Color.rgb(64,0,0)};
	int currentColor;
	/**
	 * Returns the colour chosen in the most recent onDraw; before the first draw this is the int
	 * default 0.
	 */
	public int getGraphColor() {
		synchronized (graphLock) {
			return currentColor;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean isDarkMode = ThemeManager.isBlackTheme();
		canvas.getClipBounds(clipRect);

		int backgroundColor = isDarkMode?Color.BLACK:Color.WHITE;
		int foregroundColor = isDarkMode?Color.WHITE:Color.BLACK;
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(clipRect, paint);

		paint.setColor(foregroundColor);
		paint.setStyle(Paint.Style.STROKE);
		innerRect.left = clipRect.left + 2;
		innerRect.right = clipRect.right - 2;
		innerRect.top = clipRect.top + 2;
		innerRect.bottom = clipRect.bottom - 2;
		canvas.drawRect(innerRect, paint);
		
		// get base value
		float base_y = 0;
		float magnitude_y = 0;
		double magnitude_percent = 0;

		synchronized (lock) {
			// A range under 0.0001 is not divided by; base_y and magnitude_y then stay 0, at the
			// top edge.
			if ((maxValue - minValue) > 0.0001) {
				// Example: height 200, min 0, max 100 and base 40 give base_y 120; magnitude 70
				// gives magnitude_percent 0.3 and magnitude_y 60, so the bar spans y 60 to 120.
				base_y = (float) clipRect.height() - (float) (clipRect.height()* ((baseValue - minValue) / (maxValue - minValue)));
				magnitude_percent = (magnitude - baseValue) / (maxValue - minValue);
				magnitude_y = base_y - (float) ((clipRect.height()* (magnitude_percent)));
			}
		}
		
		
		barRect.left = innerRect.left;
		barRect.right = innerRect.right;
		// A magnitude above base maps to a smaller y, so the edges are ordered to keep the
		// rectangle's height positive.
		barRect.top = base_y<magnitude_y?base_y:magnitude_y;
		barRect.bottom = base_y>magnitude_y?base_y:magnitude_y;

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		synchronized (graphLock) {
		if(magnitude_percent>=0) {
			currentColor = backgroundColor;
			if(isDarkMode) {
				// Example: magnitude_percent 0.5 gives index 6, which is rgb(128,128,0) in dark
				// mode and rgb(192,192,0) from palette in light mode; 1.0 wraps to index 0.
				int part = (int) (reversePalette.length * magnitude_percent) % reversePalette.length;
				currentColor=reversePalette[part];
			} else {
				int part = (int) (palette.length * magnitude_percent) % palette.length;
				currentColor=palette[part];
			}
		} else {
			// A magnitude below base gets light grey, whatever the theme.
			currentColor = Color.LTGRAY;
		}
		}
		paint.setColor(currentColor);
		canvas.drawRect(barRect, paint);
		
		
		markerRect.left = innerRect.left;
		markerRect.right = innerRect.right;
		// A 4-pixel-tall foreground strip across the full width marks the base position.
		markerRect.top = base_y - 2;
		markerRect.bottom = base_y + 2;
		paint.setColor(foregroundColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(markerRect, paint);
		
		if (hasData) {
			paint.setColor(foregroundColor);
			paint.setTextSize(scale(20));

			{
				// Max is labelled just below the top edge, min near the bottom, and base one text
				// height above its marker, all centred horizontally.
				String text = String.format("%.0f", maxValue);
				paint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawText(text,clipRect.centerX() - textBounds.width() / 2, clipRect.top
								+ textBounds.height()+5, paint);
			}
			{
				String text = String.format("%.0f", minValue);
				paint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawText(text, clipRect.centerX() - textBounds.width() / 2,
						clipRect.bottom - textBounds.height(), paint);
			}
			{
				String text = String.format("%.0f", baseValue);
				paint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawText(text, clipRect.centerX() - textBounds.width() / 2,
						base_y - textBounds.height(), paint);

			}
			paint.setTextSize(scale(25));
		}
	}

	public void setMag(double mag) {
		 synchronized(lock)
		 {
		 magnitude = mag;
		 if(hasData)
		 {
		 if(mag<minValue) minValue = mag;
		 if(mag>maxValue) maxValue = mag;
		 } else {
			 // The first reading sets base, min and max to the same value; later readings only
			 // widen min and max, and base stays fixed.
			 baseValue = maxValue = minValue = mag;
			 hasData = true;
		 }
		 }
		 invalidate();
	}
}
