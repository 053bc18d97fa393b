/*
 * Applies one asset font to spanned text; the typeface is fetched once, at construction, through
 * TypefaceLoader's shared cache.
 */
package com.eldelin.fuugo.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws its text in a font from the assets.
 */
public final class FontSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	public FontSpan(Context context, String fontName) {
		typeface = TypefaceLoader.load(context, fontName);
	}

	/**
	 * Setting the typeface for measuring as well as drawing keeps the measured widths matched to
	 * the drawn glyphs.
	 */
	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}
}
