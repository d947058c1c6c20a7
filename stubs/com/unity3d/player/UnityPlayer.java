// Stand-in for the Unity engine's player: only the member this project reads. Unity itself is not rebuilt.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
  public static Activity currentActivity;
}
