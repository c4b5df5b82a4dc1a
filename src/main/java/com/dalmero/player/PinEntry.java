/*
 * A padded layout holding one centred, masked, numeric EditText capped at four characters, which
 * takes the title as both hint and accessibility description. Callers work through the wrapper
 * methods and focus the exposed input directly.
 */
package com.dalmero.player;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A four-digit numeric PIN field, masked as it is typed. The caller reads and clears it through
 * getText() and setText(), and shows a problem with setError().
 */
final class PinEntry extends LinearLayout {
    /**
     * Exposed so callers can give the field focus once a dialog has been shown.
     */
    final EditText input;

    PinEntry(MainActivity host, String title) {
        super(host);
        setPadding(host.dp(24), host.dp(8), host.dp(24), host.dp(8));
        input = new EditText(host);
        // The numeric password variation brings up a digit keyboard, and the transformation masks
        // each digit.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The length filter cuts typing at four characters, but fewer can still be entered, so
        // callers check the length themselves.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        input.setSingleLine(true);
        input.setGravity(Gravity.CENTER);
        input.setTextSize(24);
        input.setTextColor(MainActivity.TEXT);
        input.setHint(title);
        input.setContentDescription(title);
        Visuals.typography(input, false);
        addView(input, new LinearLayout.LayoutParams(-1, -2));
    }

    Editable getText() { return input.getText(); }

    void setText(CharSequence value) { input.setText(value); }

    void setError(CharSequence message) {
        // EditText.setError shows its popup on the focused field, so focus is moved back to the
        // field here.
        input.setError(message);
        input.requestFocus();
    }
}
