/*
 * Runnable that resolves titleResId to a string, stores it as the control activity's recordName
 * and refreshes its status text, so the title change can be posted to run later.
 */
package app.bluetooth.ui;

import hw.app.bleecg.DeviceControlActivity;

public final class TitleUpdater implements Runnable {
    public final DeviceControlActivity activity;
    public final int titleResId;

    @Override
    public final void run() {
        activity.recordName = activity.getResources().getString(titleResId);
        activity.updateStatusText();
    }

    public TitleUpdater(DeviceControlActivity deviceControlActivity, int titleResId) {
        this.activity = deviceControlActivity;
        this.titleResId = titleResId;
    }
}
