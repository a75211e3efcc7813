/*
 * Loads the native library "jni" when the class initialises and declares one native method,
 * datafilt, which that library implements.
 */
package hw.app.bleecg;

public class Jni {
	static {
		System.loadLibrary("jni");
	}
	public static native int datafilt(int mode, int array[], int outputarray[], int width, int height, int tri,
            boolean bold, boolean bcan4, boolean bNoise, boolean bBase, int templet2[], int unQRSTh, int outdata);
}
