/*
 * Tests the gamepad cursor under Robolectric. A GamepadActivity installs it; then, over other
 * activities' windows, it adds a view to the decor and wraps the window callback, turning
 * controller buttons and sticks into touches and passing other keys through. Each test registers
 * fake controllers with the shadow InputManager, opens a Probe activity that records what reaches
 * it, and drives the wrapped callback with key and joystick events. Frames are advanced by hand
 * because the choreographer is paused. Cursor views are found by being classes nested in
 * GamepadNativeCursor.
 */
package com.selvevik.bubblepop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamepadNativeCursorTest {
  private static final int PAD = 7;
  private static final int OTHER_PAD = 8;

  /** Another app's screen, such as an ad, that records what reaches it. */
  public static class Probe extends Activity {
    /**
     * Each touch is stored as {action, x, y}, with the action cast to float.
     */
    final List<float[]> touches = new ArrayList<>();
    final List<Integer> keys = new ArrayList<>();

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
      touches.add(new float[] {event.getAction(), event.getX(), event.getY()});
      // Returning true marks every event as handled, so nothing is passed further.
      return true;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
      keys.add(event.getKeyCode());
      return true;
    }
  }

  @Before
  public void newApplication() throws Exception {
    // Robolectric keeps static fields across tests but gives each test a new Application.
    Field installed = GamepadNativeCursor.class.getDeclaredField("installed");
    installed.setAccessible(true);
    installed.setBoolean(null, false);
    // The cursor asks for a frame on every frame: frames come only as the clock moves.
    ShadowChoreographer.setPaused(true);
  }

  @Test
  public void cursorTurnsGamepadInputIntoTouchesOnAnotherActivity() {
    connect(PAD);
    // A second GamepadActivity is set up below, and the probe still gets a single cursor, so
    // installing twice adds no second one.
    Robolectric.buildActivity(GamepadActivity.class).setup();
    GamepadActivity game = Robolectric.buildActivity(GamepadActivity.class).setup().get();
    // An X press on PAD inside the game makes PAD the selected controller.
    game.dispatchKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
    ActivityController<Probe> controller = open();
    Probe probe = controller.get();

    assertEquals(1, cursors(probe).size());
    Window.Callback callback = probe.getWindow().getCallback();
    // The window's callback has been replaced by the cursor's wrapper.
    assertNotSame(probe, callback);

    // The first A press only shows the cursor; it sends no touch.
    press(callback, PAD, KeyEvent.KEYCODE_BUTTON_A);
    assertTrue(probe.touches.isEmpty());
    assertEquals(View.VISIBLE, cursors(probe).get(0).getVisibility());

    // The second A press sends a DOWN and an UP at the cursor, which starts at the middle of the
    // decor's width, within 1 pixel.
    press(callback, PAD, KeyEvent.KEYCODE_BUTTON_A);
    View decor = probe.getWindow().getDecorView();
    assertEquals(2, probe.touches.size());
    assertEquals(MotionEvent.ACTION_DOWN, (int) probe.touches.get(0)[0]);
    assertEquals(MotionEvent.ACTION_UP, (int) probe.touches.get(1)[0]);
    float middle = probe.touches.get(0)[1];
    assertEquals(decor.getWidth() / 2f, middle, 1f);

    // Holding d-pad right for five frames moves the cursor right, while y stays the same.
    callback.dispatchKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    frames(5);
    callback.dispatchKeyEvent(key(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    press(callback, PAD, KeyEvent.KEYCODE_BUTTON_A);
    assertTrue(probe.touches.get(2)[1] > middle);
    assertEquals(probe.touches.get(0)[2], probe.touches.get(2)[2], 0f);

    // B is not turned into a touch: its down and up both reach the probe as keys.
    press(callback, PAD, KeyEvent.KEYCODE_BUTTON_B);
    assertEquals(List.of(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_B), probe.keys);

    long now = SystemClock.uptimeMillis();
    // A real touch hides the cursor.
    callback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    assertEquals(View.GONE, cursors(probe).get(0).getVisibility());

    // Pausing removes the cursor view and gives the window back its own callback.
    controller.pause();
    assertTrue(cursors(probe).isEmpty());
    assertSame(probe, probe.getWindow().getCallback());
  }

  @Test
  public void cursorAttachesOnlyOverOtherActivitiesWhileAControllerIsConnected() {
    // With no controller connected, no cursor is added and the callback is left alone.
    Robolectric.buildActivity(GamepadActivity.class).setup();
    Probe unplugged = open().get();
    assertTrue(cursors(unplugged).isEmpty());
    assertSame(unplugged, unplugged.getWindow().getCallback());

    connect(PAD);
    // A pause and resume before the window is shown still leave exactly one cursor.
    ActivityController<Probe> twice = Robolectric.buildActivity(Probe.class)
        .create().start().resume().pause().resume().visible();
    frames(3);
    assertEquals(1, cursors(twice.get()).size());
    twice.pause();
    assertSame(twice.get(), twice.get().getWindow().getCallback());

    // The game's own window never gets a cursor.
    GamepadActivity game = Robolectric.buildActivity(GamepadActivity.class).setup().get();
    frames(3);
    assertTrue(cursors(game).isEmpty());
  }

  @Test
  public void stickWithinTheFlatRangeMovesNothing() {
    connect(PAD);
    Robolectric.buildActivity(GamepadActivity.class).setup();
    Probe probe = open().get();
    Window.Callback callback = probe.getWindow().getCallback();
    View cursor = cursors(probe).get(0);
    // A full push and release come first, and the start is read only after them, so the checks
    // below measure just the later events.
    callback.dispatchGenericMotionEvent(stick(PAD, 1f));
    callback.dispatchGenericMotionEvent(stick(PAD, 0f));
    float start = cursor.getTranslationX();

    // 0.2 lies inside the 0.25 flat range set in connect, so the axis reads 0 and nothing moves.
    callback.dispatchGenericMotionEvent(stick(PAD, .2f));
    frames(5);
    assertEquals(start, cursor.getTranslationX(), 0f);

    callback.dispatchGenericMotionEvent(stick(PAD, 1f));
    frames(5);
    assertTrue(cursor.getTranslationX() > start);
  }

  @Test
  public void gameControllerStaysSelectedUntilAnotherPresses() {
    connect(PAD);
    connect(OTHER_PAD);
    GamepadActivity game = Robolectric.buildActivity(GamepadActivity.class).setup().get();
    game.dispatchKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
    Probe probe = open().get();
    Window.Callback callback = probe.getWindow().getCallback();
    View cursor = cursors(probe).get(0);
    float start = cursor.getTranslationX();
    callback.dispatchKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    frames(5);
    callback.dispatchKeyEvent(key(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertTrue(cursor.getTranslationX() > start);

    // The first press from OTHER_PAD gives no touch.
    press(callback, OTHER_PAD, KeyEvent.KEYCODE_BUTTON_A);
    assertTrue(probe.touches.isEmpty());
    // After a PAD stick event inside the flat range, OTHER_PAD's next press gives a down and an
    // up, so that event did not hand control back to PAD.
    callback.dispatchGenericMotionEvent(stick(PAD, .1f));
    press(callback, OTHER_PAD, KeyEvent.KEYCODE_BUTTON_A);
    assertEquals(2, probe.touches.size());
  }

  /** Opens another activity with window focus, as a user sees it, and lets the cursor attach. */
  private static ActivityController<Probe> open() {
    ActivityController<Probe> controller = Robolectric.buildActivity(Probe.class).setup();
    frames(3);
    controller.windowFocusChanged(true);
    return controller;
  }

  private static void connect(int id) {
    // Both gamepad and joystick sources make GamepadActivity.isController accept the pad; X and Y
    // run from -1 to 1 with a flat range of 0.25, which axis treats as 0.
    InputDevice pad = new InputDevice.Builder()
        .setId(id)
        .setName("Pad " + id)
        .setDescriptor("pad-" + id)
        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
        .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, .25f, 0f, 0f)
        .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, .25f, 0f, 0f)
        .build();
    Context context = RuntimeEnvironment.getApplication();
    // Registering the pad lets InputDevice.getDevice find it by id.
    shadowOf((InputManager) context.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
  }

  private static KeyEvent key(int pad, int action, int code) {
    long now = SystemClock.uptimeMillis();
    KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, pad, 0, 0, InputDevice.SOURCE_GAMEPAD);
    // The event's device is set through the shadow so that getDevice returns the registered pad to
    // the cursor code.
    shadowOf(event).setDevice(InputDevice.getDevice(pad));
    return event;
  }

  private static void press(Window.Callback callback, int pad, int code) {
    callback.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, code));
    callback.dispatchKeyEvent(key(pad, KeyEvent.ACTION_UP, code));
  }

  private static MotionEvent stick(int pad, float x) {
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.setAxisValue(MotionEvent.AXIS_X, x);
    long now = SystemClock.uptimeMillis();
    // One pointer with only AXIS_X set, from the joystick source.
    MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
        new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
        0, 0, 1f, 1f, pad, 0, InputDevice.SOURCE_JOYSTICK, 0);
    shadowOf(event).setDevice(InputDevice.getDevice(pad));
    return event;
  }

  /** Each frame needs its own step of the clock. */
  private static void frames(int count) {
    for (int i = 0; i < count; i++) {
      // 16 ms per step, about one frame at 60 Hz.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  private static List<View> cursors(Activity activity) {
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    List<View> cursors = new ArrayList<>();
    for (int i = 0; i < decor.getChildCount(); i++) {
      // Matches any view class nested in GamepadNativeCursor.
      if (decor.getChildAt(i).getClass().getEnclosingClass() == GamepadNativeCursor.class) {
        cursors.add(decor.getChildAt(i));
      }
    }
    return cursors;
  }
}
