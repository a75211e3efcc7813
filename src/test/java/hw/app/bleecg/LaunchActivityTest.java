/*
 * Runs the consent screen through the shared flow helpers. A first launch shows the buttons and
 * starts nothing until one is pressed. Agreeing stores the flag that sends later launches straight
 * to the main screen; disagreeing only finishes.
 */
package hw.app.bleecg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Reads the stored consent flag, which is false when it was never written.
     */
    private static boolean agreed() {
        return AppFlow.app().getSharedPreferences("sp_privacy", 0).getBoolean("privacy_agree", false);
    }

    @Test
    public void agreeingOpensTheMainScreenAndLaterStartsGoStraightThere() {
        LaunchActivity launch = AppFlow.launch();
        assertNotNull(launch.findViewById(R.id.btn_agree));
        assertNull(shadowOf(launch).getNextStartedActivity());

        launch.findViewById(R.id.btn_agree).performClick();
        assertTrue(agreed());
        assertTrue(launch.isFinishing());
        AppFlow.follow(launch, DeviceControlActivity.class);

        LaunchActivity next = AppFlow.launch();
        // Once consent is stored, the buttons are never shown, and the launch finishes at once
        // while starting the main screen.
        assertNull(next.findViewById(R.id.btn_agree));
        assertTrue(next.isFinishing());
        AppFlow.follow(next, DeviceControlActivity.class);
    }

    @Test
    public void disagreeingClosesTheApp() {
        LaunchActivity launch = AppFlow.launch();
        launch.findViewById(R.id.btn_disagree).performClick();
        assertTrue(launch.isFinishing());
        assertFalse(agreed());
        assertNull(shadowOf(launch).getNextStartedActivity());
    }
}
