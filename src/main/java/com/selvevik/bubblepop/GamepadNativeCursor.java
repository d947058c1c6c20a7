/*
 * Registers one set of activity lifecycle callbacks per process and, whenever an activity other
 * than GamepadActivity resumes while a controller is connected, posts the creation of a Cursor
 * view onto that activity's decor view. The cursor replaces the window's callback with a dynamic
 * proxy that intercepts key, generic motion, touch and focus events. Stick, hat and D-pad input
 * move a point once per animation frame, and the confirm buttons turn into synthetic touch
 * gestures sent to the original callback. Pausing or destroying the tracked activity, or losing
 * every controller, removes the view and restores the callback. The resumed and cursor fields are
 * shared between the lifecycle callbacks and the posted attach task.
 */
package com.selvevik.bubblepop;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Draws a gamepad-driven cursor over resumed activities other than {@link GamepadActivity}
 * and turns confirm button presses into touches on their window.
 */
public final class GamepadNativeCursor implements Application.ActivityLifecycleCallbacks {
  private static final String TAG = "GamepadNativeCursor";
  /**
   * Set only after registration succeeds, so a failed registration can be tried again on a later
   * call.
   */
  private static boolean installed;

  private Activity resumed;
  private Cursor cursor;

  private GamepadNativeCursor() {
  }

  static boolean anyController() {
    return hasController();
  }

  private static boolean hasController() {
    // Scans every current input device and stops at the first one that
    // GamepadActivity.isController accepts.
    for (int id : InputDevice.getDeviceIds()) {
      if (GamepadActivity.isController(InputDevice.getDevice(id))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Repeated calls after a successful registration do nothing, and a registration failure is
   * logged rather than thrown.
   */
  static void install(Application application) {
    if (installed) {
      return;
    }
    try {
      application.registerActivityLifecycleCallbacks(new GamepadNativeCursor());
      installed = true;
    } catch (RuntimeException e) {
      Log.e(TAG, "Cannot register SDK cursor", e);
    }
  }

  /**
   * Clearing resumed first makes any attach task still queued see a mismatch and do nothing;
   * closing the cursor restores the window callback.
   */
  private void release() {
    resumed = null;
    if (cursor != null) {
      cursor.close();
      cursor = null;
    }
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override public void onActivityStarted(Activity activity) {
  }

  @Override public void onActivityResumed(Activity activity) {
    // Releasing first keeps at most one cursor alive, even if the previous activity's pause was
    // never matched.
    release();
    if (activity instanceof GamepadActivity || !hasController()) {
      return;
    }
    resumed = activity;
    // Attach later on the UI thread, only if the activity is still the resumed one and has no cursor yet.
    activity.getWindow().getDecorView().post(() -> {
      // Conditions are checked again because the activity may have paused or finished, or
      // controllers may have gone, between the post and the run.
      if (resumed != activity || cursor != null || activity.isFinishing()
          || activity.isDestroyed() || !hasController()) {
        return;
      }
      try {
        cursor = new Cursor(activity);
        cursor.attach();
      } catch (RuntimeException e) {
        Log.e(TAG, "Cannot attach SDK cursor", e);
        // Release closes the half-built cursor, which puts the original callback back if attach
        // had already swapped it.
        release();
      }
    });
  }

  @Override public void onActivityPaused(Activity activity) {
    // Only the tracked activity triggers a release; pauses of other activities leave the current
    // cursor in place.
    if (resumed == activity) {
      release();
    }
  }

  @Override public void onActivityStopped(Activity activity) {
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override public void onActivityDestroyed(Activity activity) {
    if (resumed == activity) {
      release();
    }
  }

  /**
   * Serves at once as the drawn view, as the handler behind the proxied Window.Callback, and as
   * the per-frame Runnable.
   */
  private static final class Cursor extends View implements InvocationHandler, Runnable {
    private final Window window;
    private final ViewGroup root;
    /**
     * Synthetic touches go straight to this callback, not through the proxy, so they never reach
     * the proxy's touch branch that would cancel the gesture.
     */
    private final Window.Callback original;
    private final Window.Callback callback;
    private final float density;
    /**
     * 32 dp rounded up, e.g. density 2.75 gives 88 px.
     */
    private final int cursorSize;
    private final Rect bounds = new Rect();
    /**
     * Screen location of the decor view, used to move the visible frame into view coordinates.
     */
    private final int[] origin = new int[2];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stays false until non-empty bounds have supplied the starting centre; the cursor stays
     * hidden until then.
     */
    private boolean positioned;
    private boolean visible;
    private boolean running;
    private boolean touching;
    private int deviceId;
    /**
     * Bit mask of held D-pad keys: 1 left, 2 right, 4 up, 8 down.
     */
    private int directions;
    private float x;
    private float y;
    private float stickX;
    private float stickY;
    private float hatX;
    private float hatY;
    private long lastFrame;
    private long touchStart;
    // Key presses that went down before this time are ignored.
    private long epoch;
    /**
     * Down time of the B press passed through, or -1; only events with this same down time are
     * passed on.
     */
    private long backDownTime = -1;
    private int confirmKey = -1;

    private Cursor(Activity activity) {
      super(activity);
      window = activity.getWindow();
      root = (ViewGroup) window.getDecorView();
      original = window.getCallback();
      callback = (Window.Callback) Proxy.newProxyInstance(GamepadNativeCursor.class.getClassLoader(),
          new Class<?>[]{Window.Callback.class}, this);
      density = getResources().getDisplayMetrics().density;
      cursorSize = (int) Math.ceil(32 * density);
      setClickable(false);
      setFocusable(false);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      deviceId = GamepadActivity.selectedDeviceId();
      updateBounds();
      // Starting the epoch here ignores buttons already held when the cursor appears.
      epoch = lastFrame = SystemClock.uptimeMillis();
    }

    private void attach() {
      running = true;
      // Fixed-size view at the top left; render positions it through translation.
      root.addView(this, new FrameLayout.LayoutParams(cursorSize, cursorSize, Gravity.TOP | Gravity.LEFT));
      render();
      window.setCallback(callback);
      root.postOnAnimation(this);
      Log.d(TAG, "Attached to " + getContext().getClass().getName());
    }

    /**
     * Returns false to pass B to the original callback and true to consume it. A fresh press
     * cancels cursor input and is passed on, and its repeats and release pass only while their
     * down time matches. A press that began before the epoch is consumed, so its release finds no
     * match and is consumed as well.
     */
    private boolean back(KeyEvent event, boolean down) {
      if (down && event.getRepeatCount() == 0) {
        if (event.getDownTime() < epoch) {
          return true;
        }
        cancelInput();
        backDownTime = event.getDownTime();
        visible = true;
        render();
        invalidate();
      } else if (backDownTime < 0 || backDownTime != event.getDownTime()) {
        return true;
      }
      if (!down) {
        backDownTime = -1;
      }
      return false;
    }

    /**
     * Moving the epoch forward ignores keys held now until they are pressed again; an active
     * synthetic touch ends with ACTION_CANCEL.
     */
    private void cancelInput() {
      epoch = SystemClock.uptimeMillis();
      backDownTime = -1;
      directions = 0;
      stickX = stickY = hatX = hatY = 0;
      if (touching) {
        touching = false;
        confirmKey = -1;
        touch(MotionEvent.ACTION_CANCEL);
        invalidate();
      }
    }

    /**
     * Clearing running first turns the proxy into a pure pass-through and stops the frame loop.
     */
    private void close() {
      running = false;
      try {
        cancelInput();
      } catch (RuntimeException e) {
        Log.e(TAG, "Cannot cancel SDK gesture", e);
      }
      root.removeCallbacks(this);
      root.removeView(this);
      // The original is restored only while our proxy is still installed, leaving any later
      // replacement in place.
      if (window.getCallback() == callback) {
        window.setCallback(original);
      }
    }

    /**
     * A press starts a touch at the cursor only when the visible bounds are non-empty. Only the
     * release of the same key ends it, so releasing D-pad centre does not end a touch begun with
     * A.
     */
    private void confirm(int key, boolean down) {
      if (down && !touching) {
        updateBounds();
        if (bounds.isEmpty()) {
          return;
        }
        touching = true;
        confirmKey = key;
        touchStart = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN);
      } else if (!down && touching && confirmKey == key) {
        touching = false;
        confirmKey = -1;
        touch(MotionEvent.ACTION_UP);
      }
    }

    /**
     * Returns true to consume the event. Keys outside the A–MODE and D-pad ranges, or from
     * non-controllers, pass through, and matching keys are consumed while the window lacks focus.
     * A fresh press from a non-selected controller selects it and does nothing else.
     */
    private boolean key(KeyEvent event) {
      int key = event.getKeyCode();
      if ((key < KeyEvent.KEYCODE_BUTTON_A || key > KeyEvent.KEYCODE_BUTTON_MODE)
          && (key < KeyEvent.KEYCODE_DPAD_UP || key > KeyEvent.KEYCODE_DPAD_CENTER)
          || !GamepadActivity.isController(event.getDevice())) {
        return false;
      }
      if (!root.hasWindowFocus()) {
        return true;
      }
      if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) {
        return true;
      }
      boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
      if (event.getDevice().getId() != deviceId) {
        if (down && event.getDownTime() >= epoch && !event.isCanceled() && event.getRepeatCount() == 0) {
          select(event.getDevice());
        }
        return true;
      }
      if (event.isCanceled()) {
        cancelInput();
        return true;
      }
      if (key == KeyEvent.KEYCODE_BUTTON_B) {
        return back(event, down);
      }
      // Releases are handled whatever their down time; presses from before the epoch and all
      // repeats are ignored.
      if ((!down || event.getDownTime() >= epoch) && event.getRepeatCount() == 0) {
        if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_DPAD_CENTER) {
          // A confirm press while hidden only reveals the cursor, and the next press touches.
          if (!down || visible) {
            confirm(key, down);
          }
        } else {
          // Other buttons, such as X or Y, map to 0 and only reveal the cursor.
          int direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? 1
              : key == KeyEvent.KEYCODE_DPAD_RIGHT ? 2
              : key == KeyEvent.KEYCODE_DPAD_UP ? 4
              : key == KeyEvent.KEYCODE_DPAD_DOWN ? 8 : 0;
          if (down) {
            directions |= direction;
          } else {
            directions &= ~direction;
          }
        }
        if (down) {
          visible = true;
        }
        render();
        invalidate();
      }
      return true;
    }

    /**
     * Radius 0.18 is the stick dead zone. A non-selected controller with a centred stick and hat
     * is consumed without being selected, so an idle second pad does not take over.
     */
    private boolean motion(MotionEvent event) {
      if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
          || event.getAction() != MotionEvent.ACTION_MOVE
          || !GamepadActivity.isController(event.getDevice())) {
        return false;
      }
      float x = GamepadActivity.axis(event, MotionEvent.AXIS_X);
      float y = GamepadActivity.axis(event, MotionEvent.AXIS_Y);
      float hx = GamepadActivity.axis(event, MotionEvent.AXIS_HAT_X);
      float hy = GamepadActivity.axis(event, MotionEvent.AXIS_HAT_Y);
      float length = (float) Math.sqrt(x * x + y * y);
      if (event.getDevice().getId() != deviceId && length <= .18f
          && hx == 0 && hy == 0) {
        return true;
      }
      select(event.getDevice());
      // Maps radius 0.18–1 onto 0–1 and keeps the direction: x 0.59, y 0 gives length 0.59,
      // (0.59−0.18)/0.82 = 0.5, so stickX is 0.5. Lengths above 1 clamp to 1.
      float scale = length <= .18f ? 0
          : Math.min(1f, (length - .18f) / .82f) / length;
      stickX = x * scale;
      stickY = y * scale;
      hatX = hx;
      hatY = hy;
      if (length > .18f || hx != 0 || hy != 0) {
        visible = true;
      }
      render();
      return true;
    }
    private void render() {
      // Translation centres the view on (x, y).
      setVisibility(visible && positioned ? VISIBLE : GONE);
      setTranslationX(x - cursorSize * .5f);
      setTranslationY(y - cursorSize * .5f);
    }

    /**
     * Switching controllers cancels the old one's input and shows the cursor; returns true only
     * when the device was already selected.
     */
    private boolean select(InputDevice selected) {
      if (deviceId == selected.getId()) {
        return true;
      }
      cancelInput();
      deviceId = selected.getId();
      visible = true;
      render();
      return false;
    }
    private void touch(int action) {
      // Every event of a gesture shares the down time touchStart, so DOWN, MOVE and UP form one
      // single-pointer gesture.
      MotionEvent event = MotionEvent.obtain(touchStart, SystemClock.uptimeMillis(), action, x, y, 0);
      event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
      try {
        original.dispatchTouchEvent(event);
      } finally {
        event.recycle();
      }
    }

    /**
     * Bounds are the visible display frame in decor-view coordinates, clipped to the view, or the
     * whole view when they do not overlap. A change after positioning cancels input because the
     * gesture's coordinates no longer fit. The first non-empty bounds centre the cursor.
     */
    private void updateBounds() {
      int left = bounds.left;
      int top = bounds.top;
      int right = bounds.right;
      int bottom = bounds.bottom;
      root.getWindowVisibleDisplayFrame(bounds);
      root.getLocationOnScreen(origin);
      bounds.offset(-origin[0], -origin[1]);
      if (!bounds.intersect(0, 0, root.getWidth(), root.getHeight())) {
        bounds.set(0, 0, root.getWidth(), root.getHeight());
      }
      if (positioned && (left != bounds.left || top != bounds.top || right != bounds.right
          || bottom != bounds.bottom)) {
        cancelInput();
      }
      if (!positioned && !bounds.isEmpty()) {
        x = bounds.exactCenterX();
        y = bounds.exactCenterY();
        positioned = true;
      }
    }

    /**
     * While running, joystick motion and matching keys are consumed. Mouse motion, real touches
     * and focus changes hide the cursor and are passed on, and everything else is forwarded. A
     * failure closes the cursor, and key or motion events are then consumed.
     */
    @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (!running) {
        return invokeOriginal(method, args);
      }
      String name = method.getName();
      try {
        if (name.equals("dispatchGenericMotionEvent")) {
          MotionEvent event = (MotionEvent) args[0];
          if (motion(event)) {
            return true;
          }
          if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            cancelInput();
            visible = false;
            render();
          }
        }
        if (name.equals("dispatchKeyEvent") && key((KeyEvent) args[0])) {
          return true;
        }
        if (name.equals("dispatchTouchEvent") || name.equals("onWindowFocusChanged")) {
          cancelInput();
          visible = false;
          render();
        }
      } catch (RuntimeException e) {
        Log.e(TAG, "SDK cursor input failed", e);
        close();
        if (name.equals("dispatchKeyEvent") || name.equals("dispatchGenericMotionEvent")) {
          return true;
        }
      }
      return invokeOriginal(method, args);
    }

    private Object invokeOriginal(Method method, Object[] args) throws Throwable {
      try {
        return method.invoke(original, args);
      } catch (InvocationTargetException e) {
        // Unwrapping rethrows the original callback's own exception to the caller.
        throw e.getCause();
      }
    }

    /**
     * A 4 dp black ring under a 2 dp ring and a centre dot, white normally and cyan while
     * touching.
     */
    @Override protected void onDraw(Canvas canvas) {
      if (!visible || !positioned) {
        return;
      }
      float center = cursorSize * .5f;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(4 * density);
      paint.setColor(Color.BLACK);
      canvas.drawCircle(center, center, 12 * density, paint);
      paint.setStrokeWidth(2 * density);
      paint.setColor(touching ? 0xff55ffff : Color.WHITE);
      canvas.drawCircle(center, center, 12 * density, paint);
      canvas.drawCircle(center, center, 2 * density, paint);
    }

    @Override public void run() {
      if (!running) {
        return;
      }
      try {
        if (!anyController()) {
          close();
          return;
        }
        long now = SystemClock.uptimeMillis();
        // Capped at 0.05 s, so a 300 ms stall moves the cursor as if 50 ms had passed.
        float seconds = Math.min(.05f, Math.max(0, now - lastFrame) / 1000f);
        lastFrame = now;
        // Losing the device or the window focus hides the cursor; a vanished device is forgotten.
        if (deviceId >= 0 && InputDevice.getDevice(deviceId) == null || !root.hasWindowFocus()) {
          cancelInput();
          visible = false;
          if (InputDevice.getDevice(deviceId) == null) {
            deviceId = -1;
          }
        }
        updateBounds();
        // Empty bounds keep the loop alive without moving.
        if (bounds.isEmpty()) {
          render();
          root.postOnAnimation(this);
          return;
        }
        // The hat overrides the D-pad on each axis; the stick is used only when both digital axes
        // are zero.
        float cx = hatX != 0 ? hatX : ((directions & 2) != 0 ? 1 : 0) - ((directions & 1) != 0 ? 1 : 0);
        float cy = hatY != 0 ? hatY : ((directions & 8) != 0 ? 1 : 0) - ((directions & 4) != 0 ? 1 : 0);
        if (cx == 0 && cy == 0) {
          cx = stickX;
          cy = stickY;
        }
        float strength = (float) Math.sqrt(cx * cx + cy * cy);
        // Full deflection moves 0.75 of the bounds height per second. Strength above 1 is divided
        // out: for a height of 2000 and a 16 ms frame the step is 24 px, and a diagonal D-pad
        // gives 24/√2 ≈ 17 px per axis, still 24 px overall.
        float distance = bounds.height() * .75f * seconds / Math.max(1, strength);
        float nextX = Math.max(bounds.left, Math.min(bounds.right - 1, x + cx * distance));
        float nextY = Math.max(bounds.top, Math.min(bounds.bottom - 1, y + cy * distance));
        boolean moved = nextX != x || nextY != y;
        x = nextX;
        y = nextY;
        // MOVE is sent only when touching and the position actually changed.
        if (moved && touching) {
          touch(MotionEvent.ACTION_MOVE);
        }
        render();
        root.postOnAnimation(this);
      } catch (RuntimeException e) {
        Log.e(TAG, "SDK cursor frame failed", e);
        close();
      }
    }
  }
}
