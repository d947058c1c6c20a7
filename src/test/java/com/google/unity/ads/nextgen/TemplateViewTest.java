/*
 * Builds TemplateView under Robolectric from an attribute set that names a template layout, binds
 * NativeAd objects made from fixed assets, and checks the text, visibility and drawables of the
 * template's views along with the views its NativeAdView holds. Most tests go through inflated,
 * which calls onFinishInflate after the attribute constructor as a layout inflater does. One test
 * calls the constructor alone to check that destroyNativeAd still reaches an ad set before
 * onFinishInflate.
 */
package com.google.unity.ads.nextgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.Image;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.google.unity.ads.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateViewTest {
  private Activity activity;

  @Before
  public void openActivity() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void smallTemplateShowsTheBoundAd() {
    TemplateView template = inflated("@layout/nextgen_small_template_view");
    ColorDrawable icon = new ColorDrawable(Color.RED);
    // Arguments run headline, body, call to action, advertiser, store, star rating, icon; the icon
    // wraps the red drawable so the icon view can be checked by identity.
    NativeAd ad = new NativeAd("Pop bubbles", null, "Install", "Selvevik", "Play", 4.5, new Image(icon));

    template.setNativeAd(ad);

    assertEquals("small_template", template.getTemplateTypeName());
    assertEquals("Pop bubbles", text(template, R.id.primary));
    assertEquals("Install", text(template, R.id.cta));
    RatingBar rating = template.findViewById(R.id.rating_bar);
    assertEquals(View.VISIBLE, rating.getVisibility());
    assertEquals(4.5f, rating.getRating(), 0f);
    // Advertiser and store are both given, yet the secondary line is gone, because with a rating
    // of 4.5 the rating bar takes its place.
    assertEquals(View.GONE, template.findViewById(R.id.secondary).getVisibility());
    ImageView iconView = template.findViewById(R.id.ad_icon);
    assertEquals(View.VISIBLE, iconView.getVisibility());
    assertSame(icon, iconView.getDrawable());
    NativeAdView adView = template.getNativeAdView();
    assertSame(ad, adView.getNativeAd());
    // Each shown asset view is also registered with the NativeAdView, as the same instance found
    // by id.
    assertSame(template.findViewById(R.id.primary), adView.getHeadlineView());
    assertSame(template.findViewById(R.id.cta), adView.getCallToActionView());
    assertSame(rating, adView.getStarRatingView());
    assertSame(iconView, adView.getIconView());
  }

  @Test
  public void templateTypeComesFromTheAttributeAndDefaultsToMedium() {
    assertEquals(TemplateView.MEDIUM_TEMPLATE,
        inflated("@layout/nextgen_medium_template_view").getTemplateTypeName());
    // Attributes without gnt_template_type fall back to the medium layout, media view included,
    // while the Context-only constructor leaves the type name empty.
    TemplateView unnamed = new TemplateView(activity, Robolectric.buildAttributeSet().build());
    assertEquals(TemplateView.MEDIUM_TEMPLATE, unnamed.getTemplateTypeName());
    assertNotNull(unnamed.findViewById(R.id.media_view));
    assertEquals("", new TemplateView(activity).getTemplateTypeName());
  }

  @Test
  public void secondaryLineShowsAdvertiserElseStoreUnlessRated() {
    TemplateView template = inflated("@layout/nextgen_small_template_view");
    NativeAdView adView = template.getNativeAdView();

    // With a rating of 0 the secondary line takes the advertiser and is registered as the
    // advertiser view.
    template.setNativeAd(new NativeAd("Ad", null, "Go", "Selvevik", "Play", 0d, null));
    assertEquals("Selvevik", text(template, R.id.secondary));
    assertSame(template.findViewById(R.id.secondary), adView.getAdvertiserView());

    // A fresh template, so nothing registered by the first binding is still in place for the store
    // check.
    template = inflated("@layout/nextgen_small_template_view");
    adView = template.getNativeAdView();
    // No advertiser and a null rating: the store fills the secondary line, which stays visible
    // while the rating bar is hidden.
    template.setNativeAd(new NativeAd("Ad", null, "Go", null, "Play", null, null));
    assertEquals("Play", text(template, R.id.secondary));
    assertEquals(View.VISIBLE, template.findViewById(R.id.secondary).getVisibility());
    assertEquals(View.GONE, template.findViewById(R.id.rating_bar).getVisibility());
    assertSame(template.findViewById(R.id.secondary), adView.getStoreView());

    // Rebinding with neither advertiser nor store empties the line instead of keeping the earlier
    // store text.
    template.setNativeAd(new NativeAd("Ad", null, "Go", null, null, null, null));
    assertEquals("", text(template, R.id.secondary));
  }

  @Test
  public void mediumTemplateShowsBodyAndHidesMissingIcon() {
    TemplateView template = inflated("@layout/nextgen_medium_template_view");
    NativeAd ad = new NativeAd("Ad", "Pop them all", "Go", "Selvevik", null, null, null);

    template.setNativeAd(ad);

    assertEquals("Pop them all", text(template, R.id.body));
    assertSame(template.findViewById(R.id.body), template.getNativeAdView().getBodyView());
    // A null icon hides the icon view and leaves no icon view registered.
    assertEquals(View.GONE, template.findViewById(R.id.ad_icon).getVisibility());
    assertNull(template.getNativeAdView().getIconView());
    assertSame(template.findViewById(R.id.media_view), template.getNativeAdView().getMediaView());
  }

  @Test
  public void setStylesAppliesSetValuesAndSkipsUnsetOnes() {
    TemplateView template = inflated("@layout/nextgen_medium_template_view");
    TextView primary = template.findViewById(R.id.primary);
    TextView secondary = template.findViewById(R.id.secondary);
    TextView cta = template.findViewById(R.id.cta);
    // Defaults are read before styling so the checks below can show that unset values leave them
    // alone.
    int secondaryColor = secondary.getCurrentTextColor();
    float primarySize = primary.getTextSize();
    float secondarySize = secondary.getTextSize();
    ColorDrawable background = new ColorDrawable(Color.DKGRAY);
    ColorDrawable ctaBackground = new ColorDrawable(Color.GREEN);
    TemplateStyle style = new TemplateStyle();
    style.setBackground(background);
    style.setCtaBackground(ctaBackground);
    style.setPrimaryTypeface(Typeface.DEFAULT_BOLD);
    style.setPrimaryTextColor(Color.YELLOW);
    // Only five values are set; every other colour, typeface and background stays null and every
    // other size stays 0.
    style.setCtaTextSize(30f);

    template.setStyles(style);

    assertSame(background, template.findViewById(R.id.ad_background).getBackground());
    // The main background also lands on the secondary text view, as the same instance.
    assertSame(background, secondary.getBackground());
    assertSame(ctaBackground, cta.getBackground());
    assertSame(Typeface.DEFAULT_BOLD, primary.getTypeface());
    assertEquals(Color.YELLOW, primary.getCurrentTextColor());
    // The CTA size is taken in scaled pixels: 30 becomes 30 × scaledDensity pixels, checked to
    // within 0.01.
    assertEquals(30f * activity.getResources().getDisplayMetrics().scaledDensity, cta.getTextSize(), .01f);
    assertEquals(secondaryColor, secondary.getCurrentTextColor());
    assertEquals(primarySize, primary.getTextSize(), 0f);
    assertEquals(secondarySize, secondary.getTextSize(), 0f);
    assertNotEquals(Typeface.DEFAULT_BOLD, secondary.getTypeface());
  }

  @Test
  public void destroyNativeAdDestroysAnAdSetBeforeTheViewsExisted() {
    // Built without onFinishInflate.
    TemplateView template = new TemplateView(activity, attributes("@layout/nextgen_small_template_view"));
    NativeAd ad = new NativeAd("Ad", null, "Go", "Selvevik", null, null, null);

    template.setNativeAd(ad);
    template.destroyNativeAd();

    // isDestroyed only reports that destroy was called on the ad.
    assertTrue(ad.isDestroyed());
  }

  /** As a layout inflater makes it: the constructor with attributes, then onFinishInflate. */
  private TemplateView inflated(String layout) {
    TemplateView template = new TemplateView(activity, attributes(layout));
    template.onFinishInflate();
    return template;
  }

  private AttributeSet attributes(String layout) {
    // gnt_template_type carries a layout reference, and that layout decides the type name the
    // template reports.
    return Robolectric.buildAttributeSet().addAttribute(R.attr.gnt_template_type, layout).build();
  }

  private static String text(View root, int id) {
    // Casts without a check, so an id naming a view that is not a TextView throws
    // ClassCastException.
    return ((TextView) root.findViewById(id)).getText().toString();
  }
}
