/*
 * Plays one-shot vibrations through the current activity's vibrator and tracks a single active
 * gamepad, whose buttons, sticks, triggers and D-pad values are read back by index. Key and
 * generic motion events from the active device write volatile fields, and getControllerValue
 * returns them. Events from any other device return false. A device becomes active on its first
 * input when none is active, on a device-added callback, or through a scan of all input devices. A
 * change of active device clears every value through resetState. ensureListener registers the
 * device listener on the main thread, and the query methods call it before reading state.
 */
package com.zalvatec.hotlinemiami2;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class Vibrate extends ExtensionBase
        implements InputManager.InputDeviceListener {

    private static final String TAG = "yoyo";

    /**
     * Handler on the main looper; ensureListener posts the listener registration here when it is
     * called from another thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ---- Public API ----
    public void VibrateOnce(double duration, double force) {
        // Returns silently when there is no current activity or no vibrator service, and nothing
        // is queued for later.
        Activity act = RunnerActivity.CurrentActivity;
        if (act == null) return;

        Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;

        // Duration is in milliseconds and held to 1..10000. The cast cuts off the fraction, so 2.7
        // becomes 2.
        long ms = (long) clamp(duration, 1, 10_000);

        // Force 0..1 maps to amplitude 1..255
        int amplitude = (int) clamp(force * 255.0, 1, 255);

        // VibrationEffect needs API 26. Force 0.5 gives 127.5, which is cast to 127. Force 0 or
        // below gives 1, and force above 1 caps at 255, which keeps the amplitude inside the
        // 1..255 range createOneShot accepts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(ms, amplitude));
        } else {
            // pre-O: no amplitude control
            v.vibrate(ms);
        }
    }

    // Returns 1 if active gamepad exists, else 0
    public double isControllerConnected() {
        // Registration may be posted to the main thread, so the first call can run before any
        // device callback has arrived.
        ensureListener();

        // Fast path: an active id that still resolves to a gamepad answers 1 without scanning.
        if (activeDeviceId != -1 && isGamepadDevice(activeDeviceId)) return 1;

        long now = SystemClock.uptimeMillis();
        // Scans run at most once per SCAN_INTERVAL_MS. Between scans, the answer only reflects
        // whether an id is set.
        if (now - lastScanMs >= SCAN_INTERVAL_MS) {
            lastScanMs = now;
            scanAndPickActiveIfNeeded();
        }

        return (activeDeviceId == -1) ? 0 : 1;
    }

    // Controller values: 0..1 (triggers), -1..1 (sticks/dpad)
    //
    // 0  = Left Stick X
    // 1  = Left Stick Y
    // 2  = Right Stick X
    // 3  = Right Stick Y
    // 4  = Left Trigger       (0..1)
    // 5  = Right Trigger      (0..1)
    // 6  = Left Shoulder
    // 7  = Right Shoulder
    // 8  = A
    // 9  = B
    // 10 = X
    // 11 = Y
    // 12 = DPad X (left/right)
    // 13 = DPad Y (up/down)
    // 14 = DPad Up    (0..1)
    // 15 = DPad Down  (0..1)
    // 16 = DPad Left  (0..1)
    // 17 = DPad Right (0..1)
    // 18 = Menu
    // 19 = Options
    // 20 = Left Stick Button
    // 21 = Right Stick Button
    public double getControllerValue(double i) {
        // Every index returns 0 when no device is active. The index is truncated toward zero, so
        // 2.9 reads right stick X.
        ensureListener();
        if (activeDeviceId == -1) return 0;

        switch ((int) i) {
            case 0: return leftStickX;
            case 1: return leftStickY;
            case 2: return rightStickX;
            case 3: return rightStickY;
            case 4: return leftTrigger;
            case 5: return rightTrigger;

            case 6: return leftBumper;
            case 7: return rightBumper;

            case 8: return buttonA;
            case 9: return buttonB;
            case 10: return buttonX;
            case 11: return buttonY;

            case 12: return dpadX;
            case 13: return dpadY;

            case 14: return dpadUp;
            case 15: return dpadDown;
            case 16: return dpadLeft;
            case 17: return dpadRight;

            case 18: return menu;
            case 19: return options;
            case 20: return leftStickButton;
            case 21: return rightStickButton;
        }
        // Indices outside 0..21 return 0 instead of failing.
        return 0;
    }

    // ---- Inner state ----
    private volatile int activeDeviceId = -1;

    /**
     * All input state is written by the event callbacks and read by the query methods. Volatile
     * makes each write visible across threads. Stick values are already passed through the flat
     * dead zone in getCenteredAxis.
     */
    private volatile float leftStickX, leftStickY;
    private volatile float rightStickX, rightStickY;
    private volatile float leftTrigger, rightTrigger;

    /**
     * Each D-pad direction is 0 or 1. dpadX and dpadY combine them into -1, 0 or 1, with negative
     * meaning left or up.
     */
    private volatile float dpadUp, dpadDown, dpadLeft, dpadRight;

    private volatile float buttonA, buttonB, buttonX, buttonY;
    private volatile float leftBumper, rightBumper;
    private volatile float menu, options;
    private volatile float leftStickButton, rightStickButton;

    private volatile float dpadX, dpadY;

    /**
     * listenerRegistering blocks a second registration while one is posted but has not yet run.
     */
    private volatile boolean listenerRegistered = false;
    private volatile boolean listenerRegistering = false;

    /**
     * Uptime in milliseconds of the last throttled scan in isControllerConnected.
     */
    private volatile long lastScanMs = 0;
    private static final long SCAN_INTERVAL_MS = 1000;

    /**
     * A reading whose magnitude is within this threshold counts as zero when choosing between
     * fallback axes.
     */
    private static final float EPS = 0.0001f;

    // ---- InputDeviceListener ----
    @Override public void onInputDeviceAdded(int deviceId) {
        // Only a gamepad added while none is active takes the slot. Later ones are logged but not
        // selected.
        if (!isGamepadDevice(deviceId)) return;
        Log.i(TAG, "[Vibrate] gamepad added id=" + deviceId);
        if (activeDeviceId == -1) {
            activeDeviceId = deviceId;
            resetState();
        }
    }

    @Override public void onInputDeviceRemoved(int deviceId) {
        Log.i(TAG, "[Vibrate] device removed id=" + deviceId);
        // Removing a non-active device changes nothing. Removing the active one clears all values
        // and falls back to the first gamepad a scan finds, or to none.
        if (deviceId == activeDeviceId) {
            activeDeviceId = -1;
            resetState();
            scanAndPickActiveIfNeeded();
        }
    }

    /**
     * Device changes neither switch nor reset the active device.
     */
    @Override public void onInputDeviceChanged(int deviceId) {
        // no-op
    }

    // ---- Key events ----
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int deviceId = event.getDeviceId();
        // Events from non-gamepad devices are left unhandled.
        if (!isGamepadDevice(deviceId)) return false;

        // A key from a gamepad claims the slot when none is active, so the first controller
        // pressed becomes the one read.
        if (activeDeviceId == -1) {
            activeDeviceId = deviceId;
            resetState();
        }
        // While one gamepad is active, keys from other gamepads are not consumed.
        if (deviceId != activeDeviceId) return false;

        // Any action other than ACTION_DOWN counts as a release, and repeated downs just rewrite
        // 1.
        boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
        float v = down ? 1f : 0f;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A: buttonA = v; return true;
            case KeyEvent.KEYCODE_BUTTON_B: buttonB = v; return true;
            case KeyEvent.KEYCODE_BUTTON_X: buttonX = v; return true;
            case KeyEvent.KEYCODE_BUTTON_Y: buttonY = v; return true;

            case KeyEvent.KEYCODE_BUTTON_L1: leftBumper = v; return true;
            case KeyEvent.KEYCODE_BUTTON_R1: rightBumper = v; return true;

            case KeyEvent.KEYCODE_BUTTON_THUMBL: leftStickButton = v; return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: rightStickButton = v; return true;

            // Several keys share one value. Releasing any of them sets it to 0, even while another
            // mapped key is still held.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_MODE:
                options = v;
                return true;

            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_MENU:
                menu = v;
                return true;

            // The axis takes the newest pressed direction and, on release, falls back to the
            // opposite direction if it is still held. Pressing up, then down, then releasing down
            // leaves dpadY at -1.
            case KeyEvent.KEYCODE_DPAD_UP:
                dpadUp = v;
                if (down) dpadY = -1f; else dpadY = (dpadDown > 0.5f) ? 1f : 0f;
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                dpadDown = v;
                if (down) dpadY = 1f; else dpadY = (dpadUp > 0.5f) ? -1f : 0f;
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                dpadLeft = v;
                if (down) dpadX = -1f; else dpadX = (dpadRight > 0.5f) ? 1f : 0f;
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                dpadRight = v;
                if (down) dpadX = 1f; else dpadX = (dpadLeft > 0.5f) ? -1f : 0f;
                return true;
        }

        // Unmapped keys from the active gamepad return false.
        return false;
    }

    // ---- Motion (sticks + triggers + hat) ----
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        int deviceId = event.getDeviceId();
        if (!isGamepadDevice(deviceId)) return false;

        int source = event.getSource();
        // The event's own source must contain every bit of joystick or of gamepad. Events a
        // gamepad sends from other sources are not handled.
        boolean isJoystick =
                (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                        (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;

        if (!isJoystick) return false;

        if (activeDeviceId == -1) {
            activeDeviceId = deviceId;
            resetState();
        }
        if (deviceId != activeDeviceId) return false;

        InputDevice device = event.getDevice();
        // A null device leaves every value as it was and the event unconsumed.
        if (device == null) return false;

        // Each handled event rewrites all stick and trigger values, so any axis the device lacks
        // for this source reads 0.
        leftStickX  = getCenteredAxis(event, device, MotionEvent.AXIS_X);
        leftStickY  = getCenteredAxis(event, device, MotionEvent.AXIS_Y);

        // The right stick may come on Z/RZ or on RX/RY. Z/RZ wins when its magnitude is above EPS;
        // otherwise RX/RY is used. For example, zX 0 with rX 0.4 gives 0.4.
        float zX = getCenteredAxis(event, device, MotionEvent.AXIS_Z);
        float zY = getCenteredAxis(event, device, MotionEvent.AXIS_RZ);
        float rX = getCenteredAxis(event, device, MotionEvent.AXIS_RX);
        float rY = getCenteredAxis(event, device, MotionEvent.AXIS_RY);

        rightStickX = (Math.abs(zX) > EPS) ? zX : rX;
        rightStickY = (Math.abs(zY) > EPS) ? zY : rY;

        // On a device with hat axes, they overwrite the D-pad values set by key events. Without
        // them the D-pad keys' values stay. Hat Y is negative for up, matching the key mapping.
        if (device.getMotionRange(MotionEvent.AXIS_HAT_X, source) != null
                || device.getMotionRange(MotionEvent.AXIS_HAT_Y, source) != null) {
            dpadX = getAxis(event, device, MotionEvent.AXIS_HAT_X);
            dpadY = getAxis(event, device, MotionEvent.AXIS_HAT_Y);

            dpadLeft  = (dpadX < -0.5f) ? 1f : 0f;
            dpadRight = (dpadX >  0.5f) ? 1f : 0f;
            dpadUp    = (dpadY < -0.5f) ? 1f : 0f;
            dpadDown  = (dpadY >  0.5f) ? 1f : 0f;
        }

        // Triggers use their own fallback axes and range conversion in getTrigger.
        leftTrigger  = getTrigger(event, device, true);
        rightTrigger = getTrigger(event, device, false);

        return true;
    }

    // ---- Listener registration ----
    private void ensureListener() {
        // A missing InputManager leaves listenerRegistered false and clears listenerRegistering,
        // so a later call tries again.
        if (listenerRegistered || listenerRegistering) return;

        Activity act = RunnerActivity.CurrentActivity;
        // With no current activity no flag is set, so the next call retries.
        if (act == null) return;

        // Set before the runnable runs, so calls made in between do not post it again.
        listenerRegistering = true;

        Runnable r = () -> {
            try {
                // Rechecked inside the runnable because a posted runnable runs later than the
                // check above.
                if (listenerRegistered) return;

                InputManager im = (InputManager) act.getSystemService(Context.INPUT_SERVICE);
                if (im != null) {
                    // A null handler delivers callbacks on the calling thread's looper, which here
                    // is the main one.
                    im.registerInputDeviceListener(this, null);
                    listenerRegistered = true;
                    Log.i(TAG, "[Vibrate] InputDeviceListener registered");
                }
                // The scan runs even without the service, so a gamepad that is already connected
                // becomes active at once.
                scanAndPickActiveIfNeeded();
            } finally {
                // Cleared in finally so that an exception does not block later attempts.
                listenerRegistering = false;
            }
        };

        // Runs inline on the main thread and otherwise posts there, so registration and this scan
        // always happen on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    private void scanAndPickActiveIfNeeded() {
        // A valid active device is kept. Only a missing or no-longer-valid one is replaced.
        if (activeDeviceId != -1 && isGamepadDevice(activeDeviceId)) return;

        int picked = -1;
        // The first id, in getDeviceIds order, that passes isGamepadDevice is chosen.
        for (int id : InputDevice.getDeviceIds()) {
            if (isGamepadDevice(id)) { picked = id; break; }
        }

        // Values are reset only when the choice changes. If nothing is found, an invalid active id
        // becomes -1.
        if (picked != activeDeviceId) {
            activeDeviceId = picked;
            resetState();
            if (picked != -1) Log.i(TAG, "[Vibrate] active gamepad id=" + picked);
        }
    }

    private boolean isGamepadDevice(int deviceId) {
        // Unknown ids yield null and are not gamepads. The checks run in order, and the first
        // exclusion wins.
        InputDevice d = InputDevice.getDevice(deviceId);
        if (d == null) return false;

        // 0) Hard blacklist virtual devices
        if (d.isVirtual()) return false;

        String name = d.getName();
        String desc = d.getDescriptor();

        // These are substring matches on the lowercased name, so any name containing touch or
        // sensor is rejected even when the device reports gamepad sources.
        if (name != null) {
            String n = name.toLowerCase();
            if (n.contains("uinput-fpc")) return false;     // fingerprint sensor fake input
            if (n.contains("fingerprint")) return false;
            if (n.contains("touchscreen")) return false;
            if (n.contains("touch"))       return false;
            if (n.contains("sensor"))      return false;
        }

        if (desc != null) {
            String dd = desc.toLowerCase();
            if (dd.contains("uinput-fpc")) return false;
        }

        // 1) Must *explicitly* look like joystick/gamepad
        int sources = d.getSources();
        // The source mask must contain every bit of SOURCE_GAMEPAD or of SOURCE_JOYSTICK; a
        // partial overlap is not enough.
        boolean isJoy =
                ((sources & InputDevice.SOURCE_GAMEPAD)  == InputDevice.SOURCE_GAMEPAD) ||
                        ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);

        if (!isJoy) return false;

        // 2) Require controller axes or at least one gamepad button
        boolean hasPad =
                (d.getMotionRange(MotionEvent.AXIS_X) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_Y) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_Z) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_RZ) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_RX) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_RY) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_HAT_X) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_HAT_Y) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_BRAKE) != null) ||
                        (d.getMotionRange(MotionEvent.AXIS_GAS) != null);

        // Any one of these axes, looked up across all sources, is enough. Otherwise key support
        // decides.
        if (hasPad) return true;

        // An exception from hasKeys is swallowed and treated as having no keys, so the device is
        // rejected.
        try {
            boolean[] keys = d.hasKeys(
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_BUTTON_B,
                    KeyEvent.KEYCODE_BUTTON_X,
                    KeyEvent.KEYCODE_BUTTON_Y,
                    KeyEvent.KEYCODE_BUTTON_L1,
                    KeyEvent.KEYCODE_BUTTON_R1,
                    KeyEvent.KEYCODE_BUTTON_START,
                    KeyEvent.KEYCODE_DPAD_UP
            );

            // hasKeys returns one flag per code in the same order, and one true flag is enough.
            for (boolean hasKey : keys) {
                if (hasKey) return true;
            }
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * Zeroes every value getControllerValue returns, so a newly chosen device starts from rest
     * instead of inheriting the previous device's input.
     */
    private void resetState() {
        leftStickX = leftStickY = 0f;
        rightStickX = rightStickY = 0f;
        leftTrigger = rightTrigger = 0f;
        dpadY = 0f;
        dpadX = 0f;

        dpadUp = dpadDown = dpadLeft = dpadRight = 0f;

        buttonA = buttonB = buttonX = buttonY = 0f;
        leftBumper = rightBumper = 0f;
        menu = options = 0f;
        leftStickButton = rightStickButton = 0f;
    }

    // ---- Axis helpers ----
    private float getAxis(MotionEvent ev, InputDevice dev, int axis) {
        // Returns the raw value only when the device reports the axis for this event's source;
        // otherwise it returns 0.
        InputDevice.MotionRange mr = dev.getMotionRange(axis, ev.getSource());
        if (mr == null) return 0f;
        return ev.getAxisValue(axis);
    }

    private float getCenteredAxis(MotionEvent ev, InputDevice dev, int axis) {
        InputDevice.MotionRange mr = dev.getMotionRange(axis, ev.getSource());
        if (mr == null) return 0f;
        float v = ev.getAxisValue(axis);
        // Values inside the flat band count as centered. With flat 0.1, 0.08 gives 0 and 0.15
        // stays 0.15.
        return (Math.abs(v) > mr.getFlat()) ? v : 0f;
    }

    // Use trigger axes when available, falling back to brake/gas.
    private float getTrigger(MotionEvent ev, InputDevice dev, boolean left) {
        // A trigger axis reading near 0 falls back to brake (left) or gas (right).
        float v;
        if (left) {
            v = getAxis(ev, dev, MotionEvent.AXIS_LTRIGGER);
            if (Math.abs(v) < EPS) v = getAxis(ev, dev, MotionEvent.AXIS_BRAKE);
        } else {
            v = getAxis(ev, dev, MotionEvent.AXIS_RTRIGGER);
            if (Math.abs(v) < EPS) v = getAxis(ev, dev, MotionEvent.AXIS_GAS);
        }

        // Convert [-1..1] -> [0..1] if device reports signed triggers (the trigger axis's range
        // starts below 0)
        InputDevice.MotionRange mr = dev.getMotionRange(
                left ? MotionEvent.AXIS_LTRIGGER : MotionEvent.AXIS_RTRIGGER, ev.getSource());
        // The signed check reads the trigger axis's range even when the value came from brake or
        // gas. With no trigger range on this source, no conversion happens.
        if (mr != null && mr.getMin() < -EPS) v = (v + 1f) * 0.5f;

        // A signed trigger at -1 (rest) maps to 0, -0.6 to 0.2 and 0.2 to 0.6. Unsigned values
        // are left as they are, and the result is held to 0..1.
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        return v;
    }

    /**
     * Inclusive clamp, used by VibrateOnce for both duration and amplitude.
     */
    private double clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
