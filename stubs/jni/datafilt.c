/*
 * Stand-in for the ECG device maker's native "jni" library, which can't be had: it implements
 * hw.app.bleecg.Jni.datafilt with three simple filters of its own, chosen by flag. Samples are
 * taken to come at 250 Hz, DeviceControlActivity.SAMPLE_RATE. The arguments that the main screen
 * passes as 0, false or empty (mode, height, tri, bold, templet2, unQRSTh, outdata) are unused.
 */
#include <jni.h>
#include <stdlib.h>

/* One period of 50 Hz mains at 250 Hz. */
#define MAINS_PERIOD 5
#define MUSCLE_WINDOW 3

/* Replaces each sample by the mean of the window that ends at it (shorter at the start). */
static void moving_average(double *data, int width, int window) {
	double *copy = malloc(sizeof(double) * width);
	double sum = 0;
	int i;
	for (i = 0; i < width; i++) {
		copy[i] = data[i];
		sum += copy[i];
		if (i >= window) {
			sum -= copy[i - window];
		}
		data[i] = sum / (i < window ? i + 1 : window);
	}
	free(copy);
}

JNIEXPORT jint JNICALL Java_hw_app_bleecg_Jni_datafilt(JNIEnv *env, jclass cls, jint mode, jintArray array,
		jintArray outputarray, jint width, jint height, jint tri, jboolean bold, jboolean bcan4, jboolean bNoise,
		jboolean bBase, jintArray templet2, jint unQRSTh, jint outdata) {
	jint *in;
	jint *out;
	double *data;
	int i;
	if (width <= 0) {
		return 0;
	}
	in = (*env)->GetIntArrayElements(env, array, NULL);
	data = malloc(sizeof(double) * width);
	for (i = 0; i < width; i++) {
		data[i] = in[i];
	}
	(*env)->ReleaseIntArrayElements(env, array, in, JNI_ABORT);

	/* Baseline: removes the batch's mean, its DC offset. */
	if (bBase) {
		double mean = 0;
		for (i = 0; i < width; i++) {
			mean += data[i];
		}
		mean /= width;
		for (i = 0; i < width; i++) {
			data[i] -= mean;
		}
	}
	/* Muscle noise: a short moving average smooths the fast jitter. */
	if (bNoise) {
		moving_average(data, width, MUSCLE_WINDOW);
	}
	/* Mains hum: the mean over one mains period cancels 50 Hz and its harmonics. */
	if (bcan4) {
		moving_average(data, width, MAINS_PERIOD);
	}

	out = (*env)->GetIntArrayElements(env, outputarray, NULL);
	for (i = 0; i < width; i++) {
		out[i] = (jint) (data[i] < 0 ? data[i] - 0.5 : data[i] + 0.5);
	}
	(*env)->ReleaseIntArrayElements(env, outputarray, out, 0);
	free(data);
	return width;
}
