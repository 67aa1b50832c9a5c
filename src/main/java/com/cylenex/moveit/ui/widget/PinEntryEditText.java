/*
 * An edit text that limits itself to numeric input of at most CODE_LENGTH characters, whatever its
 * layout XML says.
 */
package com.cylenex.moveit.ui.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A field for the 4-digit verification code: digits only, at most four.
 */
public class PinEntryEditText extends AppCompatEditText {

    private static final int CODE_LENGTH = 4;

    public PinEntryEditText(Context context) {
        super(context);
        init();
    }

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinEntryEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // init runs after the super constructor has applied the XML attributes, so this input type
        // and the filter array below replace any inputType or maxLength from the layout; a fifth
        // character is cut off by the length filter.
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
    }
}
