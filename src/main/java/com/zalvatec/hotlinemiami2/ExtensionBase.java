/*
 * Default input hooks for an extension: both return false, so an extension that overrides neither
 * leaves every event to the activity.
 */
package com.zalvatec.hotlinemiami2;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Base of the game's extensions. The activity hands them each input event first; an extension
 * returns true to consume it.
 */
public class ExtensionBase {

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }
}
