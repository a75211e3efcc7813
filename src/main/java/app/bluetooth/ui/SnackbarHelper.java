/*
 * Shows an indefinite Snackbar restyled as a transparent, top-anchored host for an inflated
 * snack_bar_layout card with a title, a tip and a button that dismisses it. Any exception while
 * creating or restyling it is logged, and the snackbar is then not shown.
 */
package app.bluetooth.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import hw.app.bleecg.R;
import util.AppLog;

public final class SnackbarHelper {
    public static void showPermissionSnackbar(Activity activity, View view, String title, String tip) {
        Snackbar snackbar;
        try {
            // Snackbar.make throws when the view has no suitable parent to attach to; that case is
            // logged and nothing is shown.
            snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
        } catch (Exception e) {
            AppLog.log("abc");
            return;
        }
        View snackbarView = snackbar.getView();
        try {
            // Elevation, background and padding are cleared so only the inflated card is visible.
            snackbarView.setElevation(0.0f);
            snackbarView.setBackgroundColor(Color.TRANSPARENT);
            snackbarView.setPadding(0, 0, 0, 0);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbarView;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Pins the snackbar to the top of its parent across the full width instead of the
            // default bottom placement.
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            snackbarLayout.setLayoutParams(layoutParams);
            View layout = LayoutInflater.from(activity).inflate(R.layout.snack_bar_layout, null);
            ((TextView) layout.findViewById(R.id.snacl_bar_title)).setText(title);
            ((TextView) layout.findViewById(R.id.snacl_bar_tip)).setText(tip);
            snackbarLayout.addView(layout);
            ((Button) layout.findViewById(R.id.snackbar_action)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View button) {
                    // LENGTH_INDEFINITE keeps the snackbar up until this button dismisses it.
                    snackbar.dismiss();
                }
            });
            snackbar.show();
            return;
        } catch (Exception e2) {
            // failures while customising the snackbar are only logged below
        }
        AppLog.log("abc");
    }
}
