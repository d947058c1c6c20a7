/*
 * A frame layout that inflates a native-ad template chosen by an XML attribute, fills its child
 * views from a NativeAd, and applies optional style overrides. Constructors that receive
 * attributes read the template layout id and inflate it into this view. onFinishInflate then looks
 * up the child views by id and caches them in fields. setNativeAd copies the ad's assets into
 * those views, hands each view to the NativeAdView and registers the ad last. setStyles overrides
 * fonts, colors, sizes and backgrounds on whichever cached views exist.
 */
package com.google.unity.ads.nextgen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.libraries.ads.mobile.sdk.common.Image;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.google.unity.ads.R;

public final class TemplateView extends FrameLayout {

  private static final String TAG = TemplateView.class.getSimpleName();
  /**
   * Layout resource id taken from gnt_template_type, with the medium layout as the default; it
   * stays 0 when no attributes are given.
   */
  private int templateType;

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  static final String MEDIUM_TEMPLATE = "medium_template";

  private static final String SMALL_TEMPLATE = "small_template";
  private NativeAd nativeAd;
  private LayoutInflater layoutInflater;
  private TemplateStyle styles;
  private NativeAdView nativeAdView;
  private TextView primaryView;
  private TextView secondaryView;
  private TextView tertiaryView;
  private RatingBar ratingBar;
  private Button callToActionView;
  private ImageView iconView;
  private MediaView mediaView;
  private ConstraintLayout background;

  /**
   * Skips initView, so no template is inflated and templateType stays 0.
   */
  public TemplateView(Context context) {
    super(context);
  }

  public TemplateView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs);
  }

  public TemplateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context, attrs);
  }

  public TemplateView(
      Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initView(context, attrs);
  }

  /**
   * The injected inflater is stored before initView runs, because initView only creates one when
   * the field is still null.
   */
  @VisibleForTesting(otherwise = VisibleForTesting.NONE)
  public TemplateView(
      Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      LayoutInflater layoutInflater) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.layoutInflater = layoutInflater;
    initView(context, attrs);
  }

  /**
   * Destroys the ad last passed to setNativeAd and does nothing if none was set.
   */
  public void destroyNativeAd() {
    if (nativeAd != null) {
      nativeAd.destroy();
    }
  }

  public NativeAdView getNativeAdView() {
    return nativeAdView;
  }

  public TemplateStyle getStyles() {
    return styles;
  }

  /**
   * Any layout id other than the two known ones, including 0 from the context-only constructor,
   * gives "".
   */
  public String getTemplateTypeName() {
    if (templateType == R.layout.nextgen_medium_template_view) {
      return MEDIUM_TEMPLATE;
    } else if (templateType == R.layout.nextgen_small_template_view) {
      return SMALL_TEMPLATE;
    } else {
      return "";
    }
  }

  /**
   * Children missing from the inflated layout leave their fields null; the rating bar is disabled
   * so it only displays a value and takes no input.
   */
  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    nativeAdView = findViewById(R.id.native_ad_view);
    primaryView = findViewById(R.id.primary);
    secondaryView = findViewById(R.id.secondary);
    tertiaryView = findViewById(R.id.body);
    ratingBar = findViewById(R.id.rating_bar);
    if (ratingBar != null) {
      ratingBar.setEnabled(false);
    }
    callToActionView = findViewById(R.id.cta);
    iconView = findViewById(R.id.ad_icon);
    mediaView = findViewById(R.id.media_view);
    background = findViewById(R.id.ad_background);
  }

  /**
   * The ad is stored before the readiness check so destroyNativeAd can still reach it when the
   * views are not yet resolved.
   */
  public void setNativeAd(NativeAd nativeAd) {
    this.nativeAd = nativeAd;

    if (!areAllViewsInitialized()) {
      return;
    }

    final String store = nativeAd.getStore();
    String advertiser = nativeAd.getAdvertiser();
    final String headline = nativeAd.getHeadline();
    String body = nativeAd.getBody();
    String cta = nativeAd.getCallToAction();
    Double starRating = nativeAd.getStarRating();
    Image icon = nativeAd.getIcon();

    // The headline and call-to-action views are always assigned; the store, advertiser,
    // star-rating, icon and body views are assigned only in the branches below that use them.
    nativeAdView.setCallToActionView(callToActionView);
    nativeAdView.setHeadlineView(primaryView);
    String secondaryText = "";

    secondaryView.setVisibility(View.VISIBLE);
    // A store name is shown only when there is no advertiser, otherwise the advertiser is shown;
    // if both are empty the secondary text stays "".
    if (adHasOnlyStore(nativeAd)) {
      nativeAdView.setStoreView(secondaryView);
      secondaryText = store;
    } else if (!TextUtils.isEmpty(advertiser)) {
      nativeAdView.setAdvertiserView(secondaryView);
      secondaryText = advertiser;
    }

    primaryView.setText(headline);
    callToActionView.setText(cta);

    // A positive rating replaces the secondary line, for example 4.5 shows the bar at 4.5f and
    // hides the secondary text. This happens even when the layout has no rating bar. A null or
    // zero rating shows the secondary text instead.
    if (starRating != null && starRating > 0) {
      secondaryView.setVisibility(View.GONE);
      if (ratingBar != null) {
        ratingBar.setVisibility(View.VISIBLE);
        ratingBar.setRating(starRating.floatValue());
        nativeAdView.setStarRatingView(ratingBar);
      }
    } else {
      secondaryView.setText(secondaryText);
      secondaryView.setVisibility(View.VISIBLE);
      if (ratingBar != null) {
        ratingBar.setVisibility(View.GONE);
      }
    }

    // Without an icon the icon view is hidden and never assigned to the ad view.
    if (icon != null) {
      iconView.setVisibility(View.VISIBLE);
      iconView.setImageDrawable(icon.getDrawable());
      nativeAdView.setIconView(iconView);
    } else {
      iconView.setVisibility(View.GONE);
    }

    // The body view is optional in the layout, so the body text is dropped when it is missing.
    if (tertiaryView != null) {
      tertiaryView.setText(body);
      nativeAdView.setBodyView(tertiaryView);
    }

    // Registration comes after every asset view has been assigned above; mediaView may be null if
    // the layout lacks it.
    nativeAdView.registerNativeAd(nativeAd, mediaView);
  }

  /**
   * styles must be non-null because applyStyles reads it without a check, and overrides for views
   * not yet resolved are skipped and not applied again later.
   */
  public void setStyles(TemplateStyle styles) {
    this.styles = styles;
    applyStyles();
  }

  private void applyStyles() {
    ColorDrawable background = styles.getBackground();
    // The shared background goes on the container and the three text views first, so the per-view
    // backgrounds applied further down replace it on those views.
    if (background != null) {
      if (this.background != null) {
        this.background.setBackground(background);
      }
      if (primaryView != null) {
        primaryView.setBackground(background);
      }
      if (secondaryView != null) {
        secondaryView.setBackground(background);
      }
      if (tertiaryView != null) {
        tertiaryView.setBackground(background);
      }
    }

    Typeface primary = styles.getPrimaryTypeface();
    if (primary != null && this.primaryView != null) {
      primaryView.setTypeface(primary);
    }

    Typeface secondary = styles.getSecondaryTypeface();
    if (secondary != null && this.secondaryView != null) {
      secondaryView.setTypeface(secondary);
    }

    Typeface tertiary = styles.getTertiaryTypeface();
    if (tertiary != null && this.tertiaryView != null) {
      tertiaryView.setTypeface(tertiary);
    }

    Typeface ctaTypeface = styles.getCtaTypeface();
    if (ctaTypeface != null && this.callToActionView != null) {
      callToActionView.setTypeface(ctaTypeface);
    }

    if (styles.getPrimaryTextColor() != null && this.primaryView != null) {
      primaryView.setTextColor(styles.getPrimaryTextColor());
    }

    if (styles.getSecondaryTextColor() != null && this.secondaryView != null) {
      secondaryView.setTextColor(styles.getSecondaryTextColor());
    }

    if (styles.getTertiaryTextColor() != null && this.tertiaryView != null) {
      tertiaryView.setTextColor(styles.getTertiaryTextColor());
    }

    if (styles.getCtaTextColor() != null && this.callToActionView != null) {
      callToActionView.setTextColor(styles.getCtaTextColor());
    }

    // A size of zero or less leaves the layout's size unchanged; positive values go to
    // TextView.setTextSize, which takes scaled pixels.
    float ctaTextSize = styles.getCtaTextSize();

    if (ctaTextSize > 0 && this.callToActionView != null) {
      callToActionView.setTextSize(ctaTextSize);
    }

    float primaryTextSize = styles.getPrimaryTextSize();
    if (primaryTextSize > 0 && this.primaryView != null) {
      primaryView.setTextSize(primaryTextSize);
    }

    float secondaryTextSize = styles.getSecondaryTextSize();
    if (secondaryTextSize > 0 && this.secondaryView != null) {
      secondaryView.setTextSize(secondaryTextSize);
    }

    float tertiaryTextSize = styles.getTertiaryTextSize();
    if (tertiaryTextSize > 0 && this.tertiaryView != null) {
      tertiaryView.setTextSize(tertiaryTextSize);
    }

    ColorDrawable ctaBackground = styles.getCtaBackground();
    if (ctaBackground != null && this.callToActionView != null) {
      callToActionView.setBackground(ctaBackground);
    }

    ColorDrawable primaryBackground = styles.getPrimaryBackground();
    if (primaryBackground != null && this.primaryView != null) {
      primaryView.setBackground(primaryBackground);
    }

    ColorDrawable secondaryBackground = styles.getSecondaryBackground();
    if (secondaryBackground != null && this.secondaryView != null) {
      secondaryView.setBackground(secondaryBackground);
    }

    ColorDrawable tertiaryBackground = styles.getTertiaryBackground();
    if (tertiaryBackground != null && this.tertiaryView != null) {
      tertiaryView.setBackground(tertiaryBackground);
    }

    // Redraws and re-measures so the new fonts and sizes take effect.
    invalidate();
    requestLayout();
  }

  /**
   * Only these five views are required; the rating bar, body, media view and background container
   * are optional and are null-checked where they are used.
   */
  private boolean areAllViewsInitialized() {
    return this.nativeAdView != null
        && this.callToActionView != null
        && this.primaryView != null
        && this.secondaryView != null
        && this.iconView != null;
  }

  /**
   * Without attributes nothing is inflated. Otherwise the template id is read from the styled
   * attributes, and the TypedArray is recycled in finally even when the read throws. Read errors
   * are logged with both resource ids and rethrown. The chosen layout is then inflated and
   * attached directly to this view.
   */
  private void initView(Context context, @Nullable AttributeSet attributeSet) {
    if (attributeSet == null) {
      return;
    }

    TypedArray typedArray =
        context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.TemplateView, 0, 0);

    if (typedArray == null) {
      return;
    }

    try {
      int templateTypeResource = R.styleable.TemplateView_gnt_template_type;
      int templateViewResource = R.layout.nextgen_medium_template_view;
      templateType = typedArray.getResourceId(templateTypeResource, templateViewResource);
    } catch (RuntimeException e) {
      Log.e(
          TAG,
          String.format(
              "Failed to get template type from attribute resources "
                  + "(templateTypeResource: %d, templateViewResource: %d).",
              R.styleable.TemplateView_gnt_template_type,
              R.layout.nextgen_medium_template_view),
          e);
      throw e;
    } finally {
      typedArray.recycle();
    }

    if (layoutInflater == null) {
      setLayoutInflater(context);
    }
    layoutInflater.inflate(templateType, this);
  }

  /**
   * TextUtils.isEmpty treats null as empty, so a null advertiser with a non-empty store counts as
   * store-only.
   */
  private boolean adHasOnlyStore(NativeAd nativeAd) {
    String store = nativeAd.getStore();
    String advertiser = nativeAd.getAdvertiser();
    return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
  }

  private void setLayoutInflater(Context context) {
    layoutInflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

}
