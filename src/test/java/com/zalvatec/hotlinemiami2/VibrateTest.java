/*
 * Checks the activity and its Vibrate extension on Robolectric. Each test begins with start(),
 * which gives the display five modes and builds a fresh activity. Devices are then added through
 * plug(), which registers a device with the shadow input manager and notifies the extension. Input
 * reaches the extension only through the activity's dispatch methods, as on a device. The tests
 * first cover the four jobs, then the ranges, filters and mappings those jobs rest on, and the
 * helpers at the end play the host's part.
 */
package com.zalvatec.hotlinemiami2;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VibrateTest {

    /**
     * Gamepad plus joystick source, given to plugged devices and to every sent event.
     */
    private static final int PAD = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
    /**
     * Every axis the extension is tested on; plug gives each one a motion range.
     */
    private static final int[] AXES = {AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_RX, AXIS_RY,
            AXIS_HAT_X, AXIS_HAT_Y, AXIS_LTRIGGER, AXIS_RTRIGGER, AXIS_BRAKE, AXIS_GAS};

    private RunnerActivity activity;
    private Vibrate vibrate;
    private ShadowInputManager input;

    @Before public void start() {
        Display.Mode mode = ShadowDisplay.getDefaultDisplay().getMode();
        int w = mode.getPhysicalWidth(), h = mode.getPhysicalHeight();
        // Mode 2 is the only faster mode at the current size; modes 4 and 5 are faster still but
        // differ in height or width alone, so each half of the size check is exercised.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, w, h, 60f), new Display.Mode(2, w, h, 120f),
                new Display.Mode(3, w, h, 90f), new Display.Mode(4, w, 2 * h, 144f),
                new Display.Mode(5, 2 * w, h, 144f));
        activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        vibrate = activity.vibrate;
        input = shadowOf(activity.getSystemService(InputManager.class));
    }

    // ---- the jobs ----

    @Test public void startSetsActivityCutoutAndFastestModeOfCurrentSize() {
        assertSame(activity, RunnerActivity.CurrentActivity);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                params.layoutInDisplayCutoutMode);
        assertEquals(2, params.preferredDisplayModeId);
    }

    @Test public void vibrateOnceSendsDurationAndAmplitude() {
        vibrate.VibrateOnce(250, 0.5);
        assertEquals(250, vibrator().getMilliseconds());
        // 0.5 times 255 is 127.5, expected as 127, so the fraction is cut rather than rounded up.
        assertEquals(127 / 255f, amplitude(), 1e-6f);
    }

    @Test public void isControllerConnectedOnceAGamepadIs() {
        // Returns a double, 0 or 1, hence the zero delta.
        assertEquals(0, vibrate.isControllerConnected(), 0);
        plug(1, "Pad", "pad", PAD, AXES);
        assertEquals(1, vibrate.isControllerConnected(), 0);
    }

    @Test public void getControllerValueReadsInputDeliveredThroughTheActivity() {
        // A pad without hat axes: its D-pad sends keys, still held while the stick moves.
        InputDevice pad = plug(1, "Pad", "pad", PAD, AXIS_X, AXIS_Y);
        assertTrue(key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(move(pad, AXIS_X, 0.75f, AXIS_Y, -0.5f));
        // Index 9 is B; index 12 is the D-pad X value, -1 for left, and index 16 is its left flag.
        assertEquals(1, vibrate.getControllerValue(9), 0);
        assertEquals(0.75, vibrate.getControllerValue(0), 1e-6);
        assertEquals(-0.5, vibrate.getControllerValue(1), 1e-6);
        assertEquals(-1, vibrate.getControllerValue(12), 0);
        assertEquals(1, vibrate.getControllerValue(16), 0);
    }

    // ---- the rules they rest on ----

    @Test public void vibrateOnceHoldsItsRangesAndBranches() {
        vibrate.VibrateOnce(0, 0);
        // Duration is clamped to 1..10,000 ms and strength to amplitude 1..255, so 0 gives 1 ms at
        // 1/255, and 20,000 ms at strength 2 gives 10,000 ms at full amplitude.
        assertEquals(1, vibrator().getMilliseconds());
        assertEquals(1 / 255f, amplitude(), 1e-6f);
        vibrate.VibrateOnce(20_000, 2);
        assertEquals(10_000, vibrator().getMilliseconds());
        assertEquals(1f, amplitude(), 1e-6f);

        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 25, below the amplitude API; the finally restores the real level
        // even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            vibrate.VibrateOnce(300, 0.5);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(300, vibrator().getMilliseconds());
        assertEquals(-1f, amplitude(), 0); // the device's default amplitude

        // Before the activity exists nothing vibrates.
        RunnerActivity.CurrentActivity = null;
        // CurrentActivity was cleared and this activity is built without setup, so onCreate never
        // runs and the field stays null; the vibrator still shows the earlier 300 ms.
        Robolectric.buildActivity(RunnerActivity.class).get().vibrate.VibrateOnce(400, 1);
        assertEquals(300, vibrator().getMilliseconds());
    }

    @Test public void onlyRealGamepadsCount() {
        // Each of these is expected to be rejected: a negative id, the listed names and
        // descriptor, a keyboard-only source, and a gamepad source with neither axes nor gamepad
        // keys.
        plug(-2, "Virtual Pad", "virtual", PAD, AXES);
        plug(2, "uinput-fpc", "fpc", PAD, AXES);
        plug(3, "Fingerprint Reader", "fp", PAD, AXES);
        plug(4, "Pad Touch", "touch", PAD, AXES);
        plug(5, "Pad Sensor", "sensor", PAD, AXES);
        plug(6, "Pad", "x-uinput-fpc-y", PAD, AXES);
        plug(7, "Keyboard", "kbd", InputDevice.SOURCE_KEYBOARD, AXES);
        plug(8, "Bare Pad", "bare", InputDevice.SOURCE_GAMEPAD);
        assertEquals(0, vibrate.isControllerConnected(), 0);

        // A gamepad source alone with no axis but a gamepad key is enough.
        input.addInputDeviceKeys(8, new int[] {KeyEvent.KEYCODE_BUTTON_START});
        // The extension is notified again after the keys are added, so it examines device 8 with
        // its new key.
        vibrate.onInputDeviceAdded(8);
        assertEquals(1, vibrate.isControllerConnected(), 0);
    }

    @Test public void secondGamepadWaitsUntilTheFirstIsRemoved() {
        plug(1, "Pad One", "one", PAD, AXES);
        plug(2, "Pad Two", "two", PAD, AXES);
        // The first pad plugged stays the one the extension follows; input from the second is not
        // consumed and leaves index 8 (A) at 0.
        assertFalse(key(2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(0, vibrate.getControllerValue(8), 0);

        // The device leaves the input manager before the extension is told, the order the host
        // uses; the second pad then takes over without being plugged again.
        input.removeInputDevice(1);
        vibrate.onInputDeviceRemoved(1);
        assertEquals(1, vibrate.isControllerConnected(), 0);
        assertTrue(key(2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(1, vibrate.getControllerValue(8), 0);
    }

    @Test public void keysMapToTheirValues() {
        plug(1, "Pad", "pad", PAD, AXES);
        // Key code and the index it drives: Options (19) and Menu (18).
        int[][] keys = {{KeyEvent.KEYCODE_BACK, 19}, {KeyEvent.KEYCODE_BUTTON_SELECT, 19},
                {KeyEvent.KEYCODE_BUTTON_MODE, 19}, {KeyEvent.KEYCODE_BUTTON_START, 18},
                {KeyEvent.KEYCODE_MENU, 18}};
        // Each key is released before the next is pressed, so every check sees one key alone on
        // its index.
        for (int[] k : keys) {
            key(1, KeyEvent.ACTION_DOWN, k[0]);
            assertEquals(1, vibrate.getControllerValue(k[1]), 0);
            key(1, KeyEvent.ACTION_UP, k[0]);
            assertEquals(0, vibrate.getControllerValue(k[1]), 0);
        }

        // The last press wins; a release falls back to the opposite direction still held.
        key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, vibrate.getControllerValue(12), 0);
        key(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right is released while left is still held, so X falls back to -1 instead of 0.
        assertEquals(-1, vibrate.getControllerValue(12), 0);
        key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, vibrate.getControllerValue(12), 0);
        key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        // Up was pressed after down, so Y reads -1: up is the negative direction.
        assertEquals(-1, vibrate.getControllerValue(13), 0);
        key(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, vibrate.getControllerValue(13), 0);
        key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        key(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(-1, vibrate.getControllerValue(13), 0);

        // A letter key is not a gamepad key and is left to the activity.
        assertFalse(key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    }

    @Test public void motionAppliesDeadZoneFallbacksAndHat() {
        InputDevice pad = plug(1, "Pad", "pad", PAD, AXES);
        // X 0.03 lies inside the 0.05 flat and reads 0, while Y 0.06 lies outside it and passes
        // unchanged. Index 2 falls back to RX because Z is 0, and index 3 takes RZ over RY. Index
        // 4 falls back to the brake because the left trigger is 0. The signed right trigger -0.6
        // maps to (-0.6 + 1) / 2 = 0.2.
        move(pad, AXIS_X, 0.03f, AXIS_Y, 0.06f, AXIS_RX, 0.5f, AXIS_RZ, 0.3f, AXIS_RY, 0.9f,
                AXIS_BRAKE, 0.7f, AXIS_RTRIGGER, -0.6f, AXIS_HAT_X, -1f, AXIS_HAT_Y, 1f);
        float[] expected = {0f, 0.06f, 0.5f, 0.3f, 0.7f, 0.2f};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("index " + i, expected[i], vibrate.getControllerValue(i), 1e-6);
        }
        float[] dpad = {-1f, 1f, 0f, 1f, 1f, 0f}; // X, Y, up, down, left, right
        for (int i = 0; i < dpad.length; i++) {
            assertEquals("index " + (12 + i), dpad[i], vibrate.getControllerValue(12 + i), 0);
        }

        // The signed right trigger pressed past half-way.
        move(pad, AXIS_RTRIGGER, 0.2f);
        // (0.2 + 1) / 2 = 0.6, the same mapping that turned -0.6 into 0.2.
        assertEquals(0.6, vibrate.getControllerValue(5), 1e-6);
    }

    @Test public void getControllerValueIsZeroOutsideItsIndicesOrWithoutGamepad() {
        // No gamepad is plugged yet, so every index reads 0.
        assertEquals(0, vibrate.getControllerValue(8), 0);
        plug(1, "Pad", "pad", PAD, AXES);
        key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // The index is cut to an int: 8.9 reads index 8, the A button.
        assertEquals(1, vibrate.getControllerValue(8.9), 0);
        assertEquals(0, vibrate.getControllerValue(-1), 0);
        // -1 and 22 lie outside the indices and read 0 rather than throwing.
        assertEquals(0, vibrate.getControllerValue(22), 0);
    }

    // ---- the host's part ----

    private InputDevice plug(int id, String name, String descriptor, int sources, int... axes) {
        // Registers the device with the shadow input manager first and then tells the extension;
        // the sources apply both to the device and to each axis range.
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name)
                .setDescriptor(descriptor).setSources(sources);
        // The left trigger and the brake report 0..1; every other axis, the right trigger too,
        // -1..1.
        for (int axis : axes) {
            float min = (axis == AXIS_LTRIGGER || axis == AXIS_BRAKE) ? 0f : -1f;
            builder.addMotionRange(axis, sources, min, 1f, 0.05f, 0f, 0f);
        }
        InputDevice device = builder.build();
        input.addInputDevice(device);
        vibrate.onInputDeviceAdded(id);
        return device;
    }

    private boolean key(int deviceId, int action, int code) {
        // Both times are 0 and the source is the gamepad source; the result tells whether the
        // extension or the activity consumed the event.
        return activity.dispatchKeyEvent(
                new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, 0, PAD));
    }

    /** Delivers one motion of the device, given as pairs of axis and value. */
    private boolean move(InputDevice device, float... axisValues) {
        PointerCoords coords = new PointerCoords();
        // Axis numbers travel as floats and are cast back; the axis constants are small ints,
        // which floats hold exactly.
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        MotionEvent event = MotionEvent.obtain(0, 0, ACTION_MOVE, 1,
                new PointerProperties[] {new PointerProperties()}, new PointerCoords[] {coords},
                0, 0, 1f, 1f, device.getId(), 0, PAD, 0);
        // Attaches the plugged device, with the ranges plug gave it, to the event.
        shadowOf(event).setDevice(device);
        return activity.dispatchGenericMotionEvent(event);
    }

    private ShadowVibrator vibrator() {
        return shadowOf(activity.getSystemService(Vibrator.class));
    }

    private static float amplitude() {
        // The static list holds the segments of every vibration sent so far, so its last entry is
        // the latest one. That entry's amplitude is a 0..1 fraction, or -1 as the API 25 check
        // expects.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class,
                "vibrationEffectSegments");
        return ((StepSegment) segments.get(segments.size() - 1)).getAmplitude();
    }
}
