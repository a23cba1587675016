/*
 * A compound view that inflates a label and two read-only text fields, then shows a bit count
 * beside the power of two it gives. Callers set the label and bit count, and getBitValue reads
 * back the bit field's text as shown.
 */
package com.gardetor.ipaddrcalc.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardetor.ipaddrcalc.R;

import java.math.BigInteger;

public class ValueDisplay extends LinearLayout {

    View  rootView;
    private TextView labelTextView;
    private EditText bitsEditText;
    private EditText unitsEditText;

    public ValueDisplay(Context context) {
        super(context);
        init();
    }

    public ValueDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ValueDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        rootView = inflate(getContext(), R.layout.value_display, this);
        labelTextView = rootView.findViewById(R.id.labelTextView);
        bitsEditText = rootView.findViewById(R.id.bitsEditText);
        unitsEditText = rootView.findViewById(R.id.unitsEditText);

        // Clearing the key listeners stops keyboard editing, so these fields show only the values
        // set in code.
        bitsEditText.setKeyListener(null);
        unitsEditText.setKeyListener(null);
    }

    public void setBitValue(int bitValue) {
        bitsEditText.setText(String.valueOf(bitValue));
        // Units are 2^bits, shown as 0 when no bits are set
        BigInteger units = (bitValue == 0) ? BigInteger.ZERO : BigInteger.ONE.shiftLeft(bitValue);
        unitsEditText.setText(String.valueOf(units));
    }

    public void setLabelValue(String labelValue) {
        labelTextView.setText(labelValue);
    }

    /**
     * Returns the displayed text without parsing it into a number.
     */
    public String getBitValue() {
        return bitsEditText.getText().toString();
    }
}
