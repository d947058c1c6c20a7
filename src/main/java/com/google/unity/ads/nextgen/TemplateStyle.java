/*
 * Keeps one native-ad template style as plain mutable fields with a getter and setter each, with
 * no checks or copies: every setter stores its argument as given and every getter returns that
 * same object. The fields fall into backgrounds, typefaces, text colours and text sizes for the
 * primary, secondary, tertiary and call-to-action text, plus one main background.
 * TemplateView.setStyles reads the object, and its tests show set values applied and unset ones
 * leaving the view's own look in place.
 */
package com.google.unity.ads.nextgen;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

/**
 * Looks of a native-ad template: backgrounds, typefaces, text colours and sizes. A null colour,
 * typeface or background and a size of 0 mean unset.
 */
public final class TemplateStyle {
  /**
   * TemplateViewTest shows setStyles putting this same instance on both the ad_background view and
   * the secondary text view, so one drawable can end up on several views.
   */
  private ColorDrawable background;
  private ColorDrawable ctaBackground;
  private ColorDrawable primaryBackground;
  private ColorDrawable secondaryBackground;
  private ColorDrawable tertiaryBackground;
  /**
   * A null typeface leaves the view's own typeface; the test shows the secondary line keeping its
   * typeface while only the primary one is set.
   */
  private Typeface primaryTypeface;
  private Typeface secondaryTypeface;
  private Typeface tertiaryTypeface;
  private Typeface ctaTypeface;
  /**
   * Colours are boxed so that null, not 0, marks them unset; a value is a packed ARGB int such as
   * Color.YELLOW.
   */
  private Integer primaryTextColor;
  private Integer secondaryTextColor;
  private Integer tertiaryTextColor;
  private Integer ctaTextColor;
  /**
   * Sizes are primitives, so an unset size reads 0 and a size of 0 cannot be asked for. The test
   * shows setStyles taking sizes as scaled pixels: a CTA size of 30 becomes 30 × scaledDensity
   * pixels.
   */
  private float ctaTextSize;
  private float primaryTextSize;
  private float secondaryTextSize;
  private float tertiaryTextSize;

  public ColorDrawable getBackground() {
    return background;
  }

  public void setBackground(ColorDrawable background) {
    this.background = background;
  }

  public ColorDrawable getCtaBackground() {
    return ctaBackground;
  }

  public void setCtaBackground(ColorDrawable ctaBackground) {
    this.ctaBackground = ctaBackground;
  }

  public ColorDrawable getPrimaryBackground() {
    return primaryBackground;
  }

  public void setPrimaryBackground(ColorDrawable primaryBackground) {
    this.primaryBackground = primaryBackground;
  }

  public ColorDrawable getSecondaryBackground() {
    return secondaryBackground;
  }

  public void setSecondaryBackground(ColorDrawable secondaryBackground) {
    this.secondaryBackground = secondaryBackground;
  }

  public ColorDrawable getTertiaryBackground() {
    return tertiaryBackground;
  }

  public void setTertiaryBackground(ColorDrawable tertiaryBackground) {
    this.tertiaryBackground = tertiaryBackground;
  }

  public Typeface getPrimaryTypeface() {
    return primaryTypeface;
  }

  public void setPrimaryTypeface(Typeface primaryTypeface) {
    this.primaryTypeface = primaryTypeface;
  }

  public Typeface getSecondaryTypeface() {
    return secondaryTypeface;
  }

  public void setSecondaryTypeface(Typeface secondaryTypeface) {
    this.secondaryTypeface = secondaryTypeface;
  }

  public Typeface getTertiaryTypeface() {
    return tertiaryTypeface;
  }

  public void setTertiaryTypeface(Typeface tertiaryTypeface) {
    this.tertiaryTypeface = tertiaryTypeface;
  }

  public Typeface getCtaTypeface() {
    return ctaTypeface;
  }

  public void setCtaTypeface(Typeface ctaTypeface) {
    this.ctaTypeface = ctaTypeface;
  }

  public Integer getPrimaryTextColor() {
    return primaryTextColor;
  }

  public void setPrimaryTextColor(Integer primaryTextColor) {
    this.primaryTextColor = primaryTextColor;
  }

  public Integer getSecondaryTextColor() {
    return secondaryTextColor;
  }

  public void setSecondaryTextColor(Integer secondaryTextColor) {
    this.secondaryTextColor = secondaryTextColor;
  }

  public Integer getTertiaryTextColor() {
    return tertiaryTextColor;
  }

  public void setTertiaryTextColor(Integer tertiaryTextColor) {
    this.tertiaryTextColor = tertiaryTextColor;
  }

  public Integer getCtaTextColor() {
    return ctaTextColor;
  }

  public void setCtaTextColor(Integer ctaTextColor) {
    this.ctaTextColor = ctaTextColor;
  }

  public float getCtaTextSize() {
    return ctaTextSize;
  }

  public void setCtaTextSize(float ctaTextSize) {
    this.ctaTextSize = ctaTextSize;
  }

  public float getPrimaryTextSize() {
    return primaryTextSize;
  }

  public void setPrimaryTextSize(float primaryTextSize) {
    this.primaryTextSize = primaryTextSize;
  }

  public float getSecondaryTextSize() {
    return secondaryTextSize;
  }

  public void setSecondaryTextSize(float secondaryTextSize) {
    this.secondaryTextSize = secondaryTextSize;
  }

  public float getTertiaryTextSize() {
    return tertiaryTextSize;
  }

  public void setTertiaryTextSize(float tertiaryTextSize) {
    this.tertiaryTextSize = tertiaryTextSize;
  }
}
