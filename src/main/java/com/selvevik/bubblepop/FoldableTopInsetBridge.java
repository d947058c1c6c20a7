/*
 * Reports the status-bar top inset of the current Unity activity's window while a foldable device
 * is flat or half-opened. request posts a read to the main thread, and the read registers a
 * window-layout listener for that window. The read publishes [mode, width, height, topInset], or
 * an empty array when there is no such fold, when a display cutout is present, or when the inset
 * is out of range. Callers poll version to see when the result, error or signals changed, then
 * read them with result, takeError and takeSignals. The fields that are not atomic are changed
 * only by code run on the main looper, while the atomics and the volatile result can be read from
 * any thread.
 */
package com.selvevik.bubblepop;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.WindowInsets;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Window insets types, getInsetsIgnoringVisibility and getCurrentWindowMetrics all need API level
 * 30.
 */
@TargetApi(Build.VERSION_CODES.R)
public final class FoldableTopInsetBridge {
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Allows at most one queued read at a time.
   */
  private static final AtomicBoolean pending = new AtomicBoolean();
  /**
   * Incremented whenever the published result changes, an error is set or a signal is raised, so
   * pollers compare it with the last value they saw.
   */
  private static final AtomicInteger version = new AtomicInteger();
  /**
   * Bit flags joined with OR until takeSignals clears them.
   */
  private static final AtomicInteger signals = new AtomicInteger();
  private static final AtomicReference<String> error = new AtomicReference<>();
  private static final int[] EMPTY = new int[0];
  private static volatile int[] result = EMPTY;
  private static WindowKey windowKey;
  private static WindowInfoTrackerCallbackAdapter adapter;
  private static Listener listener;
  private static Activity activity;
  private static IBinder windowToken;
  public static final int SIGNAL_REFRESH = 0x1;
  public static final int SIGNAL_INVALIDATE = 0x2;

  private FoldableTopInsetBridge() {
  }

  /**
   * The arrays are compared by content, so reading [1, 1080, 2400, 84] twice in a row bumps the
   * version only once.
   */
  private static void publish(int[] value) {
    if (!Arrays.equals(result, value)) {
      result = value;
      version.incrementAndGet();
    }
  }

  /**
   * A missing activity or an unattached window keeps the last result, while a destroyed or
   * finishing activity clears it.
   */
  private static int[] read(int mode) {
    var currentActivity = UnityPlayer.currentActivity;
    if (currentActivity == null) {
      stop();
      return result;
    }
    if (currentActivity.isDestroyed() || currentActivity.isFinishing()) {
      stop();
      return EMPTY;
    }
    var window = currentActivity.getWindow();
    var decorView = window != null ? window.getDecorView() : null;
    var currentToken = decorView != null ? decorView.getWindowToken() : null;
    var display = decorView != null ? decorView.getDisplay() : null;
    var width = decorView != null ? decorView.getWidth() : 0;
    var height = decorView != null ? decorView.getHeight() : 0;
    if (currentToken == null || display == null || width <= 0 || height <= 0) {
      stop();
      return result;
    }
    var key = new WindowKey(System.identityHashCode(currentActivity),
                            System.identityHashCode(currentToken), width, height,
                            display.getRotation(), display.getDisplayId(),
                            currentActivity.getWindowManager().getCurrentWindowMetrics().getBounds());
    // The window changed when its geometry differs or the tracked activity/token no longer match.
    var changed = !key.equals(windowKey) ||
      (activity != null && (activity != currentActivity || windowToken != currentToken));
    // listener is non-null whenever activity is, because both are set together here and cleared
    // together in stop.
    if (activity == null || listener.failed || changed) {
      stop();
      // On the first read windowKey is null, so changed is true and INVALIDATE is raised then as
      // well.
      if (changed)
        signal(SIGNAL_INVALIDATE);
      activity = currentActivity;
      windowToken = currentToken;
      windowKey = key;
      adapter = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(currentActivity));
      listener = new Listener();
      adapter.addWindowLayoutInfoListener(currentActivity, currentActivity.getMainExecutor(), listener);
    }
    // Until the listener's first callback arrives, the previous result is kept.
    if (!listener.hasResult)
      return result;
    if (!listener.hasFold)
      return EMPTY;
    var insets = decorView.getRootWindowInsets();
    if (insets == null)
      return result;
    if (insets.getDisplayCutout() != null)
      return EMPTY;
    var statusBars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());
    // The inset must lie strictly between 0 and the window height.
    if (statusBars.top <= 0 || statusBars.top >= height)
      return EMPTY;
    return new int[] {
      mode, width, height, statusBars.top
    };
  }

  public static String takeError() {
    var current = error.getAndSet(null);
    return current == null ? "" : current;
  }

  public static int takeSignals() {
    return signals.getAndSet(0);
  }

  public static void release() {
    main.post(FoldableTopInsetBridge::stop);
  }

  /**
   * Returns false without queuing anything while an earlier read is still pending. If the read
   * throws, it publishes an empty result, records the error and detaches, and pending is cleared
   * in finally so later requests can run.
   */
  public static boolean request(int mode) {
    if (!pending.compareAndSet(false, true))
      return false;
    var requested = main.post(() -> {
      try {
        publish(read(mode));
      } catch (Throwable e) {
        try {
          publish(EMPTY);
          setError(Log.getStackTraceString(e));
          stop();
        } finally {
          pending.set(false);
        }
        return;
      }
      pending.set(false);
    });
    // Handler.post returns false when the main looper is exiting, so pending is reset here because
    // no read will ever clear it.
    if (!requested) {
      pending.set(false);
      setError("Android UI queue is closed.");
    }
    return requested;
  }

  public static int[] result() {
    return result;
  }

  private static void setError(String next) {
    error.set(next);
    version.incrementAndGet();
  }

  /**
   * The compare-and-set loop ORs the flags without losing concurrent bits, for example pending
   * REFRESH 1 plus INVALIDATE 2 gives 3.
   */
  private static void signal(int flags) {
    while (true) {
      var current = signals.get();
      if (signals.compareAndSet(current, current | flags))
        break;
    }
    version.incrementAndGet();
  }

  public static int version() {
    return version.get();
  }

  /**
   * Nulling listener first makes any late callback from the old listener return early. A removal
   * error is stored only when no error is already waiting. windowKey is kept so the next read can
   * still detect a window change.
   */
  private static void stop() {
    var current = listener;
    listener = null;
    try {
      if (adapter != null && current != null)
        adapter.removeWindowLayoutInfoListener(current);
    } catch (Throwable e) {
      if (error.compareAndSet(null, Log.getStackTraceString(e)))
        version.incrementAndGet();
    } finally {
      adapter = null;
      activity = null;
      windowToken = null;
    }
  }

  /**
   * Identifies a window by identity hashes of the activity and its token plus its size, rotation,
   * display id and bounds; the bounds are copied so later changes to the caller's Rect cannot
   * alter the key.
   */
  private static final class WindowKey {
    private final int activity;
    private final int token;
    private final int width;
    private final int height;
    private final int rotation;
    private final int display;
    private final Rect bounds;

    WindowKey(int activity, int token, int width, int height, int rotation, int display, Rect bounds) {
      this.activity = activity;
      this.token = token;
      this.width = width;
      this.height = height;
      this.rotation = rotation;
      this.display = display;
      this.bounds = new Rect(bounds);
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof WindowKey))
        return false;
      var key = (WindowKey)other;
      return activity == key.activity && token == key.token && width == key.width &&
        height == key.height && rotation == key.rotation && display == key.display &&
        bounds.equals(key.bounds);
    }

    @Override
    public int hashCode() {
      return Objects.hash(activity, token, width, height, rotation, display, bounds);
    }
  }

  private static final class Listener implements Consumer<WindowLayoutInfo> {
    boolean failed;
    boolean hasResult;
    boolean hasFold;
    private String foldingState;

    @Override
    public void accept(WindowLayoutInfo layoutInfo) {
      boolean changed;
      try {
        if (this != listener)
          return;
        String nextFoldingState = null;
        for (var feature : layoutInfo.getDisplayFeatures()) {
          if (!(feature instanceof FoldingFeature))
            continue;
          var state = ((FoldingFeature)feature).getState();
          if (FoldingFeature.State.FLAT.equals(state) || FoldingFeature.State.HALF_OPENED.equals(state)) {
            nextFoldingState = state.toString();
            break;
          }
        }
        changed = !hasResult || failed || !Objects.equals(foldingState, nextFoldingState);
        hasResult = true;
        hasFold = nextFoldingState != null;
        foldingState = nextFoldingState;
        failed = false;
      } catch (Throwable e) {
        // failed is already true by the finally block, so a current listener always signals
        // INVALIDATE, and the next read re-registers because failed is set.
        try {
          hasFold = false;
          failed = true;
          setError(Log.getStackTraceString(e));
        } finally {
          if (this == listener)
            signal(!failed ? SIGNAL_REFRESH : SIGNAL_INVALIDATE);
        }
        return;
      }
      if (changed && this == listener)
        signal(SIGNAL_REFRESH);
    }
  }
}
