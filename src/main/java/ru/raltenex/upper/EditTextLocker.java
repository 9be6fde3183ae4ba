package ru.raltenex.upper;

import android.text.InputFilter;
import android.widget.TextView;

/**
 * Limits what can be typed into a text field.
 */
public class EditTextLocker {

    private final TextView textView;

    public EditTextLocker(TextView textView) {
        this.textView = textView;
    }

    /**
     * Text longer than count characters is cut to count, whether typed or set.
     */
    public void limitCharacters(int count) {
        // setFilters replaces any filters already on the view, so afterwards only this length
        // limit applies.
        textView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }
}
