/*
 * Stand-in for com.torvotia.currencyedittext.CurrencyEditText, a library not served by any
 * registry. An EditText for an amount typed digit by digit: every change is reformatted with the
 * default locale's grouping and decimal separators and the set number of decimal digits (2
 * unless the decimal_digits attribute or setDecimalDigits says otherwise), and the raw value is
 * the typed digits read as one long (with 2 decimals, "1,234.56" is 123456). With the
 * allow_negative_values attribute, typing '-' flips the sign. At most 18 digits are kept.
 */
package com.torvotia.currencyedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CurrencyEditText extends AppCompatEditText {

    private static final int MAX_DIGITS = 18;

    private boolean allowNegativeValues;
    private int decimalDigits = 2;
    private long rawValue;
    private boolean negative;
    private boolean formatting;

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CurrencyEditText);
        try {
            allowNegativeValues = attributes.getBoolean(
                    R.styleable.CurrencyEditText_allow_negative_values, false);
            decimalDigits = checkDecimalDigits(attributes.getInt(
                    R.styleable.CurrencyEditText_decimal_digits, decimalDigits));
        } finally {
            attributes.recycle();
        }
        setInputType(InputType.TYPE_CLASS_NUMBER
                | (allowNegativeValues ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!formatting) {
                    reformat(s);
                }
            }
        });
        if (getText() != null && getText().length() > 0) {
            reformat(getText());
        }
    }

    /**
     * How many of the digits are shown after the decimal separator (0 to 18). The raw value stays
     * the same; only its display changes.
     */
    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = checkDecimalDigits(decimalDigits);
        show(format(rawValue, negative));
    }

    /**
     * Shows the value as the raw value (the digits, without separators).
     */
    public void setValue(long value) {
        rawValue = value;
        negative = value < 0;
        show(format(rawValue, negative));
    }

    public long getRawValue() {
        return rawValue;
    }

    private static int checkDecimalDigits(int decimalDigits) {
        if (decimalDigits < 0 || decimalDigits > MAX_DIGITS) {
            throw new IllegalArgumentException("decimal digits must be 0 to " + MAX_DIGITS
                    + ": " + decimalDigits);
        }
        return decimalDigits;
    }

    /**
     * Reads the digits (and sign) of what was typed and writes them back formatted.
     */
    private void reformat(Editable text) {
        StringBuilder digits = new StringBuilder();
        int minusSigns = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                if (digits.length() > 0 || c != '0') {
                    digits.append(c);
                }
            } else if (c == '-') {
                minusSigns++;
            }
        }
        boolean hadDigits = hasDigit(text);
        if (digits.length() > MAX_DIGITS) {
            digits.setLength(MAX_DIGITS);
        }
        negative = allowNegativeValues && minusSigns % 2 == 1;
        long magnitude = digits.length() == 0 ? 0L : Long.parseLong(digits.toString());
        rawValue = negative ? -magnitude : magnitude;
        String formatted = (hadDigits || negative) ? format(rawValue, negative) : "";
        replaceText(text, formatted);
    }

    private static boolean hasDigit(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                return true;
            }
        }
        return false;
    }

    private void show(String formatted) {
        replaceText(getText(), formatted);
    }

    /**
     * Writes the formatted text over the old one, past the input filters: the number key
     * listener filters out the separators, which only the user's typing should be held to.
     * Leaves the cursor at the end.
     */
    private void replaceText(Editable text, String formatted) {
        if (!formatted.contentEquals(text)) {
            InputFilter[] filters = text.getFilters();
            formatting = true;
            try {
                text.setFilters(new InputFilter[0]);
                text.replace(0, text.length(), formatted);
            } finally {
                text.setFilters(filters);
                formatting = false;
            }
        }
        Selection.setSelection(text, text.length());
    }

    /**
     * The raw value with grouping separators and decimalDigits decimals, e.g. 123456 with 2
     * decimals gives "1,234.56" in English and "1.234,56" in Spanish.
     */
    private String format(long raw, boolean negativeSign) {
        String digits = Long.toString(raw);
        if (digits.startsWith("-")) {
            digits = digits.substring(1);
        }
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() < decimalDigits + 1) {
            padded.insert(0, '0');
        }
        int integerDigits = padded.length() - decimalDigits;
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        StringBuilder out = new StringBuilder();
        if (negativeSign) {
            out.append('-');
        }
        for (int i = 0; i < integerDigits; i++) {
            if (i > 0 && (integerDigits - i) % 3 == 0) {
                out.append(symbols.getGroupingSeparator());
            }
            out.append(padded.charAt(i));
        }
        if (decimalDigits > 0) {
            out.append(symbols.getDecimalSeparator()).append(padded, integerDigits, padded.length());
        }
        return out.toString();
    }
}
