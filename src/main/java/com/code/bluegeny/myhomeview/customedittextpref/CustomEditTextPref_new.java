/*
 * An EditTextPreference whose public refreshSummary calls the protected notifyChanged, so code
 * holding the preference can make it rebind its views. Each constructor passes its arguments
 * unchanged to the matching superclass constructor.
 */
package com.code.bluegeny.myhomeview.customedittextpref;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class CustomEditTextPref_new extends EditTextPreference {

    public CustomEditTextPref_new(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditTextPref_new(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomEditTextPref_new(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomEditTextPref_new(Context context) {
        super(context);
    }

    /**
     * Only delegates to the superclass implementation.
     */
    @Override
    protected void notifyChanged() {
        super.notifyChanged();
    }

    // protected인 Z()를 외부에서 호출할 수 있도록 함
    public void refreshSummary() {
        notifyChanged();
    }

}
