/*
 * Runs one scripted session end to end and prints what the game would see. It gives the display
 * two modes at its size and a faster one at double size, then starts RunnerActivity so that its
 * onCreate chooses a mode. It registers a gamepad with the shadow input manager and sends a button
 * press and a stick motion through the activity. Finally it reads values back from the Vibrate
 * extension and asks it for a vibration, whose duration and amplitude it reads from the shadow
 * vibrator.
 */
package com.zalvatec.hotlinemiami2;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start, run by `mvn -q test -Dtest=GameExample`. Robolectric stands in for the
 * Android device, and this class for the host and the game engine: it gives the display its
 * modes, starts the activity, plugs in one gamepad, delivers its input, and calls the extension
 * as the game's scripts do.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test public void run() {
        // The device's display offers 60 and 120 Hz at its size, and 144 Hz at another.
        Display.Mode mode = ShadowDisplay.getDefaultDisplay().getMode();
        int w = mode.getPhysicalWidth(), h = mode.getPhysicalHeight();
        // The 144 Hz mode has a different size, so onCreate must settle on 120 Hz, mode id 2.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, w, h, 60f), new Display.Mode(2, w, h, 120f),
                new Display.Mode(3, w * 2, h * 2, 144f));

        // Android starts the launcher activity.
        RunnerActivity activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        // Read after setup, so these are the values onCreate wrote to the window.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        System.out.println("cutout mode: " + params.layoutInDisplayCutoutMode
                + ", preferred display mode id: " + params.preferredDisplayModeId);

        // The input system connects one gamepad and delivers a button press and a stick motion.
        int source = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        // Id 7 ties the key and motion events below to this device.
        InputDevice.Builder builder = new InputDevice.Builder().setId(7)
                .setName("Example Gamepad").setDescriptor("example-pad").setSources(source);
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ}) {
            // Sticks span -1..1 with a flat of 0.05, the dead zone under which a reading counts as
            // rest; the triggers below span 0..1 with no flat.
            builder.addMotionRange(axis, source, -1f, 1f, 0.05f, 0f, 0f);
        }
        builder.addMotionRange(MotionEvent.AXIS_LTRIGGER, source, 0f, 1f, 0f, 0f, 0f);
        builder.addMotionRange(MotionEvent.AXIS_RTRIGGER, source, 0f, 1f, 0f, 0f, 0f);
        InputDevice pad = builder.build();
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);

        long now = SystemClock.uptimeMillis();
        // After the key code come repeat 0, meta state 0, device id 7, scan code 0, flags 0 and
        // then the gamepad source.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, source));

        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.75f);
        coords.setAxisValue(MotionEvent.AXIS_Y, -0.5f);
        coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.4f);
        // One pointer; after the coordinates come meta state, button state, x and y precision,
        // device id 7, edge flags, source and flags.
        MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {props},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 7, 0, source, 0);
        // Attaches the pad, with the motion ranges set above, to the event so that asking the
        // event for its device returns it.
        shadowOf(motion).setDevice(pad);
        activity.dispatchGenericMotionEvent(motion);

        // The game's scripts poll the extension and ask for a vibration.
        Vibrate vibrate = activity.vibrate;
        System.out.println("controller connected: " + vibrate.isControllerConnected());
        String[] names = {"left stick x", "left stick y", "right trigger", "A"};
        // Indices the extension reads: 0 and 1 are the left stick, 5 the right trigger and 8 the A
        // button, so stick and button should show 0.75, -0.5 and 1.
        int[] indices = {0, 1, 5, 8};
        for (int k = 0; k < indices.length; k++) {
            System.out.println(names[k] + " (" + indices[k] + "): "
                    + vibrate.getControllerValue(indices[k]));
        }

        // 250 ms at half strength; 0.5 is stored as amplitude 127 of 255, which the printout
        // recovers by rounding the stored fraction times 255.
        vibrate.VibrateOnce(250, 0.5);
        // Robolectric keeps the effect segments it received in a static list; with one vibration
        // in this run, the first entry is that vibration.
        List<StepSegment> received = ReflectionHelpers.getStaticField(ShadowVibrator.class,
                "vibrationEffectSegments");
        System.out.println("vibrator: "
                + shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds()
                + " ms at amplitude " + Math.round(received.get(0).getAmplitude() * 255));
    }
}
