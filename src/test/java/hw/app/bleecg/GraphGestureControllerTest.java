/*
 * Drives the graph with synthetic touch events and reads its live viewport after each gesture.
 * Setup stores a two-second wave length, plots the samples through the connected main screen and
 * keeps the graph and viewport. The helpers build whole gestures at a fixed y, so the gestures
 * steer only x, and the graph refits y to the samples in view.
 */
package hw.app.bleecg;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.graph.gesture.ViewportBounds;
import hw.app.gview.GraphView;

/**
 * Drags and pinches on the main screen's graph, which holds five seconds of samples: second k
 * swings by (5 - k) * 10 around 0 between a first and last sample of 0, and the graph shows the
 * newest two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphGestureControllerTest {
    private GraphView graph;
    private ViewportBounds viewport;

    @Before
    public void plotFiveSeconds() {
        // The wave length of 2 is what makes the graph show two seconds. It is stored before any
        // sample is plotted.
        AppFlow.app().getSharedPreferences(AppFlow.app().getString(R.string.share_file_name), 0).edit()
                .putInt(AppFlow.app().getString(R.string.share_wave_length), 2).apply();
        BluetoothGattCharacteristic ecg = AppFlow.connectedMainScreen();
        int rate = DeviceControlActivity.SAMPLE_RATE;
        for (int second = 0; second < 5; second++) {
            int[] samples = new int[rate];
            for (int i = 0; i < rate; i++) {
                // For example, the inner samples of second 3 alternate 2030 and 1970, while the
                // first and last stay at 2000.
                samples[i] = i == 0 || i == rate - 1 ? 2000 : 2000 + (i % 2 == 0 ? 1 : -1) * (5 - second) * 10;
            }
            AppFlow.notifySamples(AppFlow.gattOf(AppFlow.MAC), ecg, samples);
        }
        graph = DeviceControlActivity.instance.graphView;
        viewport = graph.getViewport().viewport;
        // 320 pixels hold two seconds, so 160 pixels, half the width, is one second. The viewport
        // ends at the last sample, just under 5. The two newest seconds swing by 20 and 10, so top
        // is 20.
        assertEquals(320, graph.getGraphContentWidth());
        assertEquals(4.996, viewport.right, 1e-9);
        assertEquals(20, viewport.top, 0);
    }

    /**
     * Builds an event with one pointer per x, with ids counting up from 0, all at y 100. Down and
     * event time are both now, and the other fields are 0 with precision 1.
     */
    private static MotionEvent event(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void drag(float dx) {
        graph.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 160));
        graph.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 160 + dx));
        graph.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 160 + dx));
    }

    private void pinch(float fromSpan, float toSpan) {
        // The high bits of a pointer action carry the index of the finger going down or up; index
        // 1 is the second finger.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        graph.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 160 - fromSpan / 2));
        graph.dispatchTouchEvent(event(secondDown, 160 - fromSpan / 2, 160 + fromSpan / 2));
        // The first move widens the span by 40 pixels. The expected numbers fit a zoom of toSpan
        // over this span: 480 / 240 = 2, not 480 / 200.
        float beginSpan = fromSpan + 40;
        graph.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 160 - beginSpan / 2, 160 + beginSpan / 2));
        graph.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 160 - toSpan / 2, 160 + toSpan / 2));
        graph.dispatchTouchEvent(event(secondUp, 160 - toSpan / 2, 160 + toSpan / 2));
        graph.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 160 - toSpan / 2));
    }

    @Test
    public void dragMovesXInsideTheContentAndFitsY() {
        // Half the width to the left: no later second is there, so the graph stays. (The edge
        // glows can't be seen here: Robolectric turns edge effects off from Android S on.)
        drag(-160);
        assertEquals(4.996, viewport.right, 1e-9);

        // Half the width to the right: one second earlier.
        drag(160);
        // 160 pixels is one second, so both edges move back by 1. Second 2, which swings by 30, is
        // now in view and sets y to ±30.
        assertEquals(1.996, viewport.left, 1e-9);
        assertEquals(3.996, viewport.right, 1e-9);
        assertEquals(30, viewport.top, 0);
        assertEquals(-30, viewport.bottom, 0);

        // Far past the start: stops at 0.
        drag(2000);
        // 2000 pixels would be 12.5 seconds back. The left edge is held at 0 and the width stays
        // 2, so second 0's swing of 50 sets y.
        assertEquals(0, viewport.left, 1e-9);
        assertEquals(2, viewport.right, 1e-9);
        assertEquals(50, viewport.top, 0);
        assertEquals(-50, viewport.bottom, 0);
    }

    @Test
    public void pinchZoomsXAroundItsCentreAndFitsY() {
        pinch(200, 480);
        // Going from a span of 240 to 480 zooms in by 2. The window shrinks from 2 seconds to 1
        // around its centre 3.996, giving 3.496 to 4.496.
        assertEquals(3.496, viewport.left, 1e-9);
        assertEquals(4.496, viewport.right, 1e-9);
        assertEquals(20, viewport.top, 0);
        assertEquals(-20, viewport.bottom, 0);

        // Zooming far out stops at the content's range.
        pinch(560, 180);
        pinch(560, 180);
        // Each pinch from 600 to 180 zooms out by 10/3, so two pinches ask for about 11 seconds.
        // The window is cut to the content, 0 to 4.996.
        assertEquals(0, viewport.left, 1e-9);
        assertEquals(4.996, viewport.right, 1e-9);
        assertEquals(50, viewport.top, 0);
    }
}
