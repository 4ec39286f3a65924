/*
 * Stand-in for MNPasswordEditText (not served by any registry here): the code input of the SMS
 * screen, a plain EditText limited to digits.
 */
package com.maning.pswedittextlibrary;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class MNPasswordEditText extends EditText {
    public MNPasswordEditText(Context context) {
        this(context, null);
    }

    public MNPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
