/*
 * Finds the launcher activity through the package manager, builds it by reflection with its launch
 * intent, and checks that it is a GamepadActivity and is UnityPlayer.currentActivity.
 */
package com.selvevik.bubblepop;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the program: the manifest's launcher activity, in Robolectric as its host. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherActivityStartsAsTheGame() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Gives null when the package has no launcher activity, and the next line then throws
    // NullPointerException.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // asSubclass throws ClassCastException if the launcher class is not an Activity.
    Class<? extends Activity> type =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

    Activity activity = Robolectric.buildActivity(type, launch).setup().get();

    assertTrue(activity instanceof GamepadActivity);
    assertSame(activity, UnityPlayer.currentActivity);
    System.out.println("Started " + type.getName() + " as the Unity player's current activity");
  }
}
