/*
 * On each reported x-range change, asks the control activity for bounds matching minX..maxX,
 * copies only their bottom and top into the graph viewport's y extent, and redraws the waveform;
 * the x extent stays as the gesture left it.
 */
package app.bluetooth.ui;

import android.graphics.Rect;

import app.graph.gesture.GraphGestureController;
import hw.app.bleecg.DeviceControlActivity;

public final class ViewportSelectionListener implements GraphGestureController.ViewportListener {
    public final DeviceControlActivity control;

    @Override
    public final void onViewportChanged(double minX, double maxX) {
        Rect bounds = control.computeBounds(minX, maxX);
        control.graphView.getViewport().viewport.bottom = bounds.bottom;
        control.graphView.getViewport().viewport.top = bounds.top;
        control.refreshWaveform(false);
    }

    public ViewportSelectionListener(DeviceControlActivity deviceControlActivity) {
        this.control = deviceControlActivity;
    }
}
