/*
 * Button that takes its typeface from the Fonts styleable font attribute in XML; constructors that
 * receive attributes apply it through TypefaceLoader, while the code-only constructor keeps the
 * default typeface.
 */
package com.eldelin.fuugo.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.eldelin.fuugo.core.R;

public class FontButton extends Button {

    public FontButton(final Context context) {
        super(context);
    }

    public FontButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public FontButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context, attrs);
    }

    private void applyFont(final Context context, final AttributeSet attrs) {

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Fonts);
        String font = array.getString(R.styleable.Fonts_font);
        // The string has already been read, so the array can be returned to the pool here.
        array.recycle();

        boolean dflt = font == null || font.isEmpty();
        if (!dflt) {
            // The suffix check is case-sensitive and throws during inflation, so a value such as
            // title.TTF fails; a null or empty value keeps the default typeface.
            if (!font.endsWith(".ttf") && !font.endsWith(".otf")) {
                throw new IllegalArgumentException("Invalid typeface name: (must end with .ttf or .otf) " + font);
            }
        }

        if (!dflt) {
            setTypeface(TypefaceLoader.load(context, font));
        }
    }
}
