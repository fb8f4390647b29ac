/*
 * Binds static native routines from the jni_garralix_image library, loaded once when the class
 * initializes. Callers pass frames as int arrays. The two comparison routines fill index arrays
 * and return counts, and the other routines write a converted image into their output array.
 */
package com.garralix;

public class Image
{
	static {
		System.loadLibrary("jni_garralix_image");
	}

	public native static int NDKCBM( int[] cPreviousFrame, int[] cFrame, int[] errorArray, int[] movArray, int errorCount, int offSet, int freeError );
	public native static int NDKCBE( int[] cPreviousFrame, int[] cFrame, int[] errorArray, int freeError );
	// Dither Methods
	public native static void NDKDBest( int[] rgbInput , int[] output, int w, int h );
	public native static void NDKDGood( int[] rgbInput, int[] output, int w, int h );
	public native static void NDKDBasic( int[] rgbInput, int[] output, int w, int h );
	public native static void NDKDNone( int[] rgbInput, int[] output, int w, int h );
	/*
	 * Native Method to convert from YUV to RGB.
	 */
	public native static void NDKDecodeYUV( byte[] input, int[] output, int w, int h, int rot, int swap );
}
