// Stand-in for the Mobile Ads SDK's native ad, which is not served, and no ad service is run:
// it holds the assets it is made with.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.Image;

public class NativeAd {
  private final String headline;
  private final String body;
  private final String callToAction;
  private final String advertiser;
  private final String store;
  private final Double starRating;
  private final Image icon;
  private boolean destroyed;

  public NativeAd(String headline, String body, String callToAction, String advertiser,
      String store, Double starRating, Image icon) {
    this.headline = headline;
    this.body = body;
    this.callToAction = callToAction;
    this.advertiser = advertiser;
    this.store = store;
    this.starRating = starRating;
    this.icon = icon;
  }

  public String getHeadline() {
    return headline;
  }

  public String getBody() {
    return body;
  }

  public String getCallToAction() {
    return callToAction;
  }

  public String getAdvertiser() {
    return advertiser;
  }

  public String getStore() {
    return store;
  }

  public Double getStarRating() {
    return starRating;
  }

  public Image getIcon() {
    return icon;
  }

  public void destroy() {
    destroyed = true;
  }

  public boolean isDestroyed() {
    return destroyed;
  }
}
