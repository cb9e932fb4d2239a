/*
 * Holds app-wide screen size, density and typefaces, built once from the first Context passed to
 * getInstance. Every later call returns that same instance and ignores its argument. Rows and
 * tables use dp for sizes and the light typeface for text.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class UiMetrics {
	//Singleton
	protected static UiMetrics instance;
	
	//Measured
	protected int screenWidth;
	protected int screenHeight;
	
	//Device multiplier
	protected float density;
	
	//Typefaces
	protected Typeface lightTypeface;
	protected Typeface mediumTypeface;
	protected Typeface proximaTypeface;
	
	private UiMetrics(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point ss = new Point();
		display.getSize(ss);
		// The screen size is read once at creation and is not refreshed afterward.
		screenWidth = ss.x;
		screenHeight = ss.y;
		
		//Get device baseline density (e.g: 2x)
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;
				
		//Load required fonts
		lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Light.ttf");
		mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf");
		proximaTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaLight.otf");
	}
	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized UiMetrics getInstance(Context context) {
		if (instance == null) {
			instance = new UiMetrics(context);
		}
	
		return instance;
	}
	
	public Typeface getLightTypeface()
	{
		//Returns the light typeface
		return lightTypeface;
	}
	public Typeface getMediumTypeface()
	{
		//Returns the medium typeface
		return mediumTypeface;
	}
	/**
	 * Scales by the display density and truncates the result. For example, a density of 2.75 turns
	 * dp(5) into 13.
	 */
	public int dp(int base)
	{
		//Translate baseline pixels to device pixels
		return (int)(base * density);
	}
	public int getScreenHeight()
	{
		return screenHeight;
	}
	public int getScreenWidth()
	{
		return screenWidth;
	}

}
