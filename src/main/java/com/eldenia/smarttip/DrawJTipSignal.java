/*
 * Draws a horizontal bar gauge that runs from a base value to the current magnitude, scaled
 * between a minimum and a maximum. setRange sets all four values at once, while setMag stretches
 * min and max to cover each new reading. Both setters write under lock and then invalidate, and
 * onDraw reads the values under the same lock. onDraw fills the background, draws the bar in a
 * colour chosen by how far the magnitude lies past the base, marks the base, and draws number
 * labels when hasData is set.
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

public class DrawJTipSignal extends View {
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
	/**
	 * A separate String instance used only as a monitor between the setters and onDraw.
	 */
	String lock = new String("mutex");
	boolean hasData = false;

	public DrawJTipSignal(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public static int getScreenSize() {
		int w = Resources.getSystem().getDisplayMetrics().widthPixels;
		int h = Resources.getSystem().getDisplayMetrics().heightPixels;
	    // Returns the shorter side of the display in pixels.
	    return w<h?w:h;
	}

	void init(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setColor(ThemeManager.isBlackTheme() ? Color.WHITE : Color.BLACK);
		hasData = false;

	}

	public void clearData() {
		// Hides the labels only; the stored values stay, so onDraw still draws the bar and marker
		// from them.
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
	 * Twelve colours: four shades each of green, then yellow, then red, indexed by the fraction of
	 * the range the magnitude lies above base.
	 */
	int [] gradient_list = new int[] {Color.rgb(0,64,0),Color.rgb(0,128,0), Color.rgb(0,192,0),Color.rgb(0,255,0),
	                                  Color.rgb(64,64,0),Color.rgb(128,128,0), Color.rgb(192,192,0),Color.rgb(255,255,0),
	                                  Color.rgb(64,0,0),Color.rgb(128,0,0), Color.rgb(192,0,0),Color.rgb(255,0,0)};
			
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.getClipBounds(clipRect);

		int backgroundColor = ThemeManager.isBlackTheme() ? Color.BLACK : Color.WHITE;
		int foregroundColor = ThemeManager.isBlackTheme() ? Color.WHITE : Color.BLACK;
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
		float base_x = 0;
		float magnitude_x = 0;
		double magnitude_percent = 0;

		synchronized (lock) {
			// A range under 0.0001 is not divided by; base_x and magnitude_x then stay 0, giving
			// an empty bar at the left edge in the first gradient colour.
			if ((maxValue - minValue) > 0.0001) {
				// Example: width 200, min 0, max 100, base 40 and magnitude 70 give base_x 80,
				// magnitude_percent 0.3 and magnitude_x 140.
				base_x = (float) (clipRect.width()* ((baseValue - minValue) / (maxValue - minValue)));
				magnitude_percent = (magnitude - baseValue) / (maxValue - minValue);
				magnitude_x = (float) ((clipRect.width()* (magnitude_percent)))+base_x;
			}
		}
		
		
		// Ordering the edges keeps the rectangle's width positive when the magnitude is below
		// base.
		barRect.left = base_x<magnitude_x?base_x:magnitude_x;
		barRect.right = base_x>magnitude_x?base_x:magnitude_x;
		barRect.top = innerRect.top;
		barRect.bottom = innerRect.bottom;

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		if(magnitude_percent>=0) {
			// Example: magnitude_percent 0.3 gives (int)(12 * 0.3) = 3, the brightest green; 1.0
			// gives 12 % 12 = 0, wrapping back to the darkest green.
			int part =(int)(gradient_list.length*magnitude_percent)%gradient_list.length;
			paint.setColor(gradient_list[part]);
		} else {
			paint.setColor(Color.LTGRAY);
		}
			
			canvas.drawRect(barRect, paint);
		
		
		// A 4-pixel-wide foreground strip marks the base position.
		markerRect.left = base_x - 2;
		markerRect.right = base_x + 2;
		markerRect.top = innerRect.top;
		markerRect.bottom = innerRect.bottom;
		paint.setColor(foregroundColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(markerRect, paint);
		
		if (hasData) {
			paint.setColor(foregroundColor);
			paint.setTextSize(20);

			{
				// Min is drawn at the left and max at the right, with base centred on its marker;
				// all baselines sit one text height below the vertical centre.
				String text = String.format("%.0f", minValue);
				paint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawText(text, clipRect.left, clipRect.centerY()
						+ textBounds.height(), paint);
			}
			{
				String text = String.format("%.0f", maxValue);
				paint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawText(text,
						clipRect.right - textBounds.width(), clipRect.centerY()
								+ textBounds.height(), paint);
			}
			{
				String text = String.format("%.0f", baseValue);
				paint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawText(text, base_x - textBounds.width() / 2,
						clipRect.centerY() + textBounds.height(), paint);

			}
			// The magnitude is drawn centred and larger, at 25 instead of 20.
			paint.setTextSize(25);
			{
				String text = String.format("%.0f", magnitude);
				paint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawText(text,
						clipRect.centerX() - textBounds.width() / 2,
						clipRect.centerY() + textBounds.height(), paint);

			}

			
		}

	}

	public void setMag(double mag) {
		 synchronized(lock)
		 {
		 magnitude = mag;
		 if(hasData)
		 {
		 // Example: a first call with 5 sets base, min and max to 5; a later 8 raises max to 8 and
		 // a 3 lowers min to 3, while base stays 5.
		 if(mag<minValue) minValue = mag;
		 if(mag>maxValue) maxValue = mag;
		 } else {
			 baseValue = maxValue = minValue = mag;
			 hasData = true;
		 }
		 }
		 invalidate();
	}
}
