package hw.app.bleecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Under Robolectric like the screens, so that the native library is loaded by one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class JniTest {

    /** Calls the filter as the main screen does. */
    private static int[] filter(int[] samples, boolean baseline, boolean muscle, boolean mains) {
        int[] out = new int[samples.length];
        assertEquals(samples.length, Jni.datafilt(0, samples, out, samples.length, 0, 0, false, mains, muscle, baseline, new int[0], 0, 0));
        return out;
    }

    @Test
    public void baselineRemovesTheDcOffsetAndNoFlagChangesNothing() {
        int[] samples = {1010, 990, 1030, 970, 1000, 1000};
        assertArrayEquals(new int[]{10, -10, 30, -30, 0, 0}, filter(samples, true, false, false));
        assertArrayEquals(samples, filter(samples, false, false, false));
    }

    @Test
    public void muscleAndMainsFiltersDampTheirNoise() {
        int[] jitter = new int[30];
        int[] hum = new int[30];
        for (int i = 0; i < 30; i++) {
            jitter[i] = i % 2 == 0 ? 30 : -30;
            // 50 Hz at 250 samples a second.
            hum[i] = (int) Math.round(100 * Math.sin(2 * Math.PI * i / 5));
        }
        int[] smoothed = filter(jitter, false, true, false);
        int[] quiet = filter(hum, false, false, true);
        for (int i = 5; i < 30; i++) {
            assertTrue(Math.abs(smoothed[i]) <= 10);
            assertTrue(Math.abs(quiet[i]) <= 1);
        }
    }
}
