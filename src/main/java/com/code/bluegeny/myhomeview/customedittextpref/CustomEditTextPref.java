/*
 * EditTextPreference whose dialog uses the app's alert_dialog_custom style and which can also be
 * opened from code rather than by a click.
 */
package com.code.bluegeny.myhomeview.customedittextpref;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

import com.code.bluegeny.myhomeview.R;

public class CustomEditTextPref extends EditTextPreference {

	private Context context;
	
	
	  public CustomEditTextPref(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      
      this.context = context;
	  }
	  
	  public CustomEditTextPref(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      
	      this.context = context;
	  } 
	  
	  public CustomEditTextPref(Context context) {
		  super(context);
		  this.context = context;
	  }

	  @Override
	  protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	  {
      // The theme call comes before the superclass prepares the builder. The onBindView and
      // onClick overrides below only delegate to the superclass.
      builder.getContext().setTheme(R.style.alert_dialog_custom);
	    super.onPrepareDialogBuilder(builder);
	  }
	  
	  @Override
      protected void onBindView(View view) {
          super.onBindView(view);
      }

      @Override
      protected void onClick() {
          super.onClick();
      }
      
	
      /**
       * Opens the dialog without a preference click. The null argument means there is no saved
       * dialog state to restore.
       */
      public void showPreferenceDialog() {
    	showDialog(null);  
      }
}
