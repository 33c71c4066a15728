/*
 * Starts the main activity through its whole launch and checks that the bridge has a WebView, that
 * the screen is locked to portrait and kept on, and what the app name resource holds. Clearing the
 * keep-screen-on flag and then pausing and resuming checks that resume sets the flag again.
 */
package ru.selravio.griazemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * True when the window's layout flags include keep-screen-on.
     */
    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startsWithBridgeInPortraitAndKeepsScreenOnAfterResume() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertNotNull(activity.getBridge().getWebView());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(keepsScreenOn(activity));
        assertEquals("ГРЯЗЕМЕС", activity.getString(R.string.app_name));

        // The flag is cleared by hand so the assertion after resume proves that resume restores
        // it.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.pause().resume();
        assertTrue(keepsScreenOn(activity));
    }
}
