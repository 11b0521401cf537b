/*
 * EditTextPreference subclass that keeps all four superclass constructors and makes the protected
 * method X callable from outside through refreshText, which does nothing but call it.
 */
package com.code.bluegeny.myhomeview.global_helper_class.customedittextpref;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class CustomEditTextPref_new extends EditTextPreference {
    public CustomEditTextPref_new(Context context) {
        super(context);
    }

    public CustomEditTextPref_new(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditTextPref_new(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomEditTextPref_new(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Overridden only to delegate to the superclass, adding no behaviour.
     */
    @Override
    protected void X() {
        super.X();
    }

    public void refreshText() {
        X();
    }

}
