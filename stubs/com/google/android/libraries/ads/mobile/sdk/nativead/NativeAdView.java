// Stand-in for the Mobile Ads SDK's native ad view, which is not served, and no ad service is run:
// a frame that keeps the asset views, the ad and the media view it is handed.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
  private View headlineView;
  private View bodyView;
  private View callToActionView;
  private View advertiserView;
  private View storeView;
  private View starRatingView;
  private View iconView;
  private NativeAd nativeAd;
  private MediaView mediaView;

  public NativeAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setHeadlineView(View view) {
    headlineView = view;
  }

  public void setBodyView(View view) {
    bodyView = view;
  }

  public void setCallToActionView(View view) {
    callToActionView = view;
  }

  public void setAdvertiserView(View view) {
    advertiserView = view;
  }

  public void setStoreView(View view) {
    storeView = view;
  }

  public void setStarRatingView(View view) {
    starRatingView = view;
  }

  public void setIconView(View view) {
    iconView = view;
  }

  /**
   * This stub only stores the ad and media view; the SDK's NativeAdView also binds the ad to the
   * view so that its asset views handle clicks and impressions.
   */
  public void registerNativeAd(NativeAd nativeAd, MediaView mediaView) {
    this.nativeAd = nativeAd;
    this.mediaView = mediaView;
  }

  public View getHeadlineView() {
    return headlineView;
  }

  public View getBodyView() {
    return bodyView;
  }

  public View getCallToActionView() {
    return callToActionView;
  }

  public View getAdvertiserView() {
    return advertiserView;
  }

  public View getStoreView() {
    return storeView;
  }

  public View getStarRatingView() {
    return starRatingView;
  }

  public View getIconView() {
    return iconView;
  }

  public NativeAd getNativeAd() {
    return nativeAd;
  }

  public MediaView getMediaView() {
    return mediaView;
  }
}
