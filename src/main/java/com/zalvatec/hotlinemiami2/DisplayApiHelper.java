/*
 * Static pass-throughs that fetch a runner activity's display and write the preferred display mode
 * id and the display cutout layout mode onto window layout parameters.
 */
package com.zalvatec.hotlinemiami2;

import android.view.Display;
import android.view.WindowManager;

public final class DisplayApiHelper {

    public static Display getDisplay(RunnerActivity activity) {
        return activity.getDisplay();
    }

    public static void setPreferredDisplayModeId(WindowManager.LayoutParams params, int modeId) {
        params.preferredDisplayModeId = modeId;
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
