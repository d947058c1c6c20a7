/*
 * Tests FoldableTopInsetBridge, a static bridge polled through request, result, version,
 * takeSignals and takeError, against a GamepadActivity whose window shows Robolectric's standard
 * status bar. Fold states are pushed through the WindowLayoutInfoPublisherRule, and the main
 * looper is idled by hand after each request so the work it queues has run before result is read.
 * Because the bridge's state is static, teardown finishes the activity, requests 0, releases,
 * drains signals and error and turns the status bar off, so that nothing carries into the next
 * test.
 */
package com.selvevik.bubblepop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.window.layout.FoldingFeature;
import androidx.window.testing.layout.DisplayFeatureTesting;
import androidx.window.testing.layout.WindowLayoutInfoPublisherRule;
import androidx.window.testing.layout.WindowLayoutInfoTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoldableTopInsetBridgeTest {
  private static final int[] EMPTY = new int[0];

  @Rule public WindowLayoutInfoPublisherRule publisher = new WindowLayoutInfoPublisherRule();

  private GamepadActivity activity;

  @Before
  public void startGameWithStatusBar() throws Exception {
    statusBar("STANDARD_STATUS_BAR");
    activity = Robolectric.buildActivity(GamepadActivity.class).setup().get();
    idle();
  }

  @After
  public void stopGame() throws Exception {
    activity.finish();
    FoldableTopInsetBridge.request(0);
    FoldableTopInsetBridge.release();
    idle();
    FoldableTopInsetBridge.takeSignals();
    FoldableTopInsetBridge.takeError();
    statusBar("NO_STATUS_BAR");
  }

  @Test
  public void foldedWindowPublishesItsStatusBarInset() {
    FoldableTopInsetBridge.request(1);
    idle();
    fold(FoldingFeature.State.FLAT);

    // Once a fold is known a new request is accepted, and the result holds four ints: 1, the
    // decor's width and height, and the status bar's top inset of 24.
    assertTrue(FoldableTopInsetBridge.request(1));
    idle();

    View decor = activity.getWindow().getDecorView();
    assertArrayEquals(new int[] {1, decor.getWidth(), decor.getHeight(), 24},
        FoldableTopInsetBridge.result());
  }

  @Test
  public void firstReadSignalsNewWindowAndFindsNoFold() {
    int version = FoldableTopInsetBridge.version();
    // A second request before the looper runs is refused, so at most one read waits at a time.
    assertTrue(FoldableTopInsetBridge.request(1));
    assertFalse(FoldableTopInsetBridge.request(1));
    idle();

    // The first read of a window sets SIGNAL_INVALIDATE and moves the version; with no fold
    // feature, the next result is empty and no error is left.
    assertEquals(FoldableTopInsetBridge.SIGNAL_INVALIDATE,
        FoldableTopInsetBridge.takeSignals() & FoldableTopInsetBridge.SIGNAL_INVALIDATE);
    assertNotEquals(version, FoldableTopInsetBridge.version());
    FoldableTopInsetBridge.request(1);
    idle();
    assertArrayEquals(EMPTY, FoldableTopInsetBridge.result());
    assertEquals("", FoldableTopInsetBridge.takeError());
  }

  @Test
  public void onlyAChangedFoldSignalsAndOnlyANewResultMovesVersion() {
    FoldableTopInsetBridge.request(1);
    idle();
    FoldableTopInsetBridge.takeSignals();

    fold(FoldingFeature.State.HALF_OPENED);
    // A changed fold state raises exactly SIGNAL_REFRESH, which takeSignals reads and clears.
    assertEquals(FoldableTopInsetBridge.SIGNAL_REFRESH, FoldableTopInsetBridge.takeSignals());
    FoldableTopInsetBridge.request(1);
    idle();
    int version = FoldableTopInsetBridge.version();

    // The same state again raises no signal, and the next request finds an unchanged result, so
    // version stays put.
    fold(FoldingFeature.State.HALF_OPENED);
    assertEquals(0, FoldableTopInsetBridge.takeSignals());
    FoldableTopInsetBridge.request(1);
    idle();
    assertEquals(version, FoldableTopInsetBridge.version());
  }

  @Test
  public void finishingActivityOrReleaseStopsListening() {
    FoldableTopInsetBridge.request(1);
    idle();
    fold(FoldingFeature.State.FLAT);
    FoldableTopInsetBridge.request(1);
    idle();
    // After release, fold changes raise no signals.
    FoldableTopInsetBridge.release();
    idle();
    FoldableTopInsetBridge.takeSignals();
    fold(FoldingFeature.State.HALF_OPENED);
    assertEquals(0, FoldableTopInsetBridge.takeSignals());

    // Once the activity finishes, a request gives an empty result and fold changes still raise
    // nothing.
    activity.finish();
    FoldableTopInsetBridge.request(1);
    idle();
    assertArrayEquals(EMPTY, FoldableTopInsetBridge.result());
    fold(FoldingFeature.State.FLAT);
    assertEquals(0, FoldableTopInsetBridge.takeSignals());
  }

  private void fold(FoldingFeature.State state) {
    // Publishes a single horizontal fold of zero size in the given state, then idles so that
    // listeners receive it.
    publisher.overrideWindowLayoutInfo(WindowLayoutInfoTesting.createWindowLayoutInfo(List.of(
        DisplayFeatureTesting.createFoldingFeature(activity, -1, 0, state,
            FoldingFeature.Orientation.HORIZONTAL))));
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Robolectric shows a status bar only through its package-private SystemUi. */
  private static void statusBar(String behavior) throws Exception {
    Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
    Field value = systemUi.getField(behavior);
    Method forDisplay = systemUi.getMethod("systemUiForDefaultDisplay");
    Method set = systemUi.getMethod("setStatusBarBehavior", value.getType());
    // SystemUi is package-private, so even its public members need setAccessible before reflection
    // from this package can use them.
    value.setAccessible(true);
    forDisplay.setAccessible(true);
    set.setAccessible(true);
    set.invoke(forDisplay.invoke(null), value.get(null));
  }
}
