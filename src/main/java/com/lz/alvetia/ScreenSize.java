/*
 * Holds the screen width and height in static fields, zero until setSize is called.
 */
package com.lz.alvetia;

public class ScreenSize {
	
	public static int width = 0;
	
	public static int height = 0;
	
	
	public static void setSize(int w, int h) {
		width = w;
		height  = h;
	}
	
	
}
