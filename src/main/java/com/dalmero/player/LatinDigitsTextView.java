/*
 * A TextView whose every setText passes the text through Visuals.latinDigits, keeping any spans of
 * styled text.
 */
package com.dalmero.player;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A narrowly-scoped display component: every text assigned to this control is
 * rendered with ASCII digits while the underlying model values remain unchanged.
 */
public final class LatinDigitsTextView extends TextView {
    public LatinDigitsTextView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        CharSequence display = text;
        if (text != null) {
            String latin = Visuals.latinDigits(text.toString());
            // A new object is built only when the conversion changed something; otherwise the
            // caller's text, spans included, is passed on unchanged.
            if (!TextUtils.equals(text, latin)) {
                if (text instanceof Spanned) {
                    SpannableString spanned = new SpannableString(latin);
                    // Every span type is copied onto the converted string at its original offsets.
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, spanned, 0);
                    display = spanned;
                } else {
                    display = latin;
                }
            }
        }
        super.setText(display, type);
    }
}
