package com.selvevik.bubblepop;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. Notes which controller the player last used and installs the gamepad
 * cursor for the other activities.
 */
public class GamepadActivity extends UnityPlayerActivity {
  private static volatile int selectedDeviceId = -1;

  static boolean isController(InputDevice device) {
    return device != null
        && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
            || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
  }

  static int selectedDeviceId() {
    return selectedDeviceId;
  }

  /**
   * Returns the event's value on the axis, or 0 while it lies within the device's flat range.
   */
  static float axis(MotionEvent event, int axis) {
    float value = event.getAxisValue(axis);
    InputDevice device = event.getDevice();
    InputDevice.MotionRange range = device != null ? device.getMotionRange(axis, event.getSource()) : null;
    return range != null && Math.abs(value) <= range.getFlat() ? 0 : value;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GamepadNativeCursor.install(getApplication());
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    select(event.getDevice());
    return super.dispatchKeyEvent(event);
  }

  @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
    if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
      select(event.getDevice());
    }
    return super.dispatchGenericMotionEvent(event);
  }

  private static void select(InputDevice device) {
    if (isController(device)) {
      selectedDeviceId = device.getId();
    }
  }
}
