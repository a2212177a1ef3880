/*
 * Sets up the game window when created and offers every key and generic motion event to the
 * Vibrate extension before the default dispatch. onCreate stores the activity in a static field.
 * On API 28 and up it lets content into short-edge cutouts, and on API 30 and up it picks a
 * display mode. Both changes go into one copy of the window attributes, which is written back once
 * at the end.
 */
package com.zalvatec.hotlinemiami2;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * The game's activity: it creates the game's extension and hands it every input event before
 * normal handling.
 */
public class RunnerActivity extends Activity {

    /**
     * Set in onCreate and never cleared here, so it stays null until an instance has been created.
     */
    public static Activity CurrentActivity;

    // The extension that the game's scripts call.
    public final Vibrate vibrate = new Vibrate();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayApiHelper.setLayoutInDisplayCutoutMode(params,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The fastest mode of the current physical size.
            Display display = DisplayApiHelper.getDisplay(this);
            Display.Mode best = display.getMode();
            // Only modes that match both physical width and height compete, and only a strictly
            // higher refresh rate wins, so ties keep the current mode. With 60, 120 and 90 Hz at
            // the current size and 144 Hz at a larger one, 120 Hz is picked.
            for (Display.Mode m : display.getSupportedModes()) {
                if (m.getPhysicalWidth() == best.getPhysicalWidth()
                        && m.getPhysicalHeight() == best.getPhysicalHeight()
                        && m.getRefreshRate() > best.getRefreshRate()) best = m;
            }
            DisplayApiHelper.setPreferredDisplayModeId(params, best.getModeId());
        }
        getWindow().setAttributes(params);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Short-circuit: an event the extension consumes never reaches the activity's default
        // handling.
        return vibrate.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return vibrate.dispatchGenericMotionEvent(event) || super.dispatchGenericMotionEvent(event);
    }
}
