/*
 * An edit-text preference that applies android:inputType from its XML. The type is read once, in
 * the constructor. When one is given, it is set on a local EditText and also on the dialog's own
 * EditText each time the dialog binds it.
 */
package com.eldenia.utils.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public class JavadEditTextPreference extends EditTextPreference {
    private Context ctx;
    EditText editText;

    public JavadEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        editText = new EditText(ctx);

        TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.inputType});
        // TYPE_NULL is both the fallback when the attribute is absent and the sign that there is
        // no type to apply.
        int inputType = ta.getInt(0, InputType.TYPE_NULL);
        ta.recycle();
        if (inputType != InputType.TYPE_NULL) {
            editText.setInputType(inputType);
            // The dialog builds its own EditText, so the type is handed on when the dialog binds it.
            setOnBindEditTextListener(dialogEditText -> dialogEditText.setInputType(inputType));
        }

    }
}
