package app.bluetooth.ui;

import android.graphics.Rect;

import app.graph.gesture.GraphGestureController;
import hw.app.bleecg.DeviceControlActivity;

/**
 * Keeps the graph's Y range fitted to the data in the visible X range. It is called after a
 * horizontal drag and once when a pinch ends.
 */
public final class ViewportSelectionListener implements GraphGestureController.ViewportListener {
    public final DeviceControlActivity control;

    public final void onViewportChanged(double minX, double maxX) {
        DeviceControlActivity deviceControlActivity = this.control;
        // Rect fields are ints, so the Y bounds applied to the viewport are whole numbers.
        Rect computeBounds = deviceControlActivity.computeBounds(minX, maxX);
        GraphGestureController viewport = deviceControlActivity.graphView.getViewport();
        double bottom = computeBounds.bottom;
        viewport.viewport.bottom = bottom;
        deviceControlActivity.graphView.getViewport().viewport.top = computeBounds.top;
        // Runs only after both Y edges are written, so the redraw sees a consistent viewport.
        deviceControlActivity.refreshWaveform(false);
    }

    public ViewportSelectionListener(DeviceControlActivity deviceControlActivity) {
        this.control = deviceControlActivity;
    }
}
