// Stand-in for the Mobile Ads SDK's ad image, which is not served: it wraps a Drawable.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.graphics.drawable.Drawable;

public class Image {
  private final Drawable drawable;

  public Image(Drawable drawable) {
    this.drawable = drawable;
  }

  public Drawable getDrawable() {
    return drawable;
  }
}
