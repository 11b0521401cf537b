/*
 * Builds an alert with a title, an optional message and warning, and a checkbox whose state is
 * saved to AppPrefs under a caller-given key. show() inflates the layout and hides each part whose
 * text is not set. It then shows the dialog and applies the touch-outside rule.
 */
package com.code.bluegeny.myhomeview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

public class NoMoreDialogBuilder extends AlertDialog.Builder{
    private Context context;
    /**
     * Holds the dialog returned by the last show(); each call inflates a new view and creates a
     * new dialog.
     */
    private AlertDialog dialog;
    private String prefKey;
    private boolean cancelOnTouchOutside=false;
    private String title;
    private String message;
    private String warning;
    private boolean showWarning;
    private LinearLayout warningLayout;
    private TextView warningText;
    private CheckBox checkBox;

    @Override
    public AlertDialog show() {

        // Inflated with a null parent because AlertDialog attaches the view through setView.
        View checkBoxView = LayoutInflater.from(context).inflate(R.layout.dialog_nomore_layout, null);
        setTitle(title);
        setView(checkBoxView);
        checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox_nomore_dialog);
        TextView textView = (TextView)checkBoxView.findViewById(R.id.textView_nomore_dialog_message);

        textView.setVisibility(View.GONE);
        // A null or empty message keeps the text view gone.
        if(message != null && !message.isEmpty())
        {
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
        }
        warningText = (TextView)checkBoxView.findViewById(R.id.textView_nomore_dlg_warn_msg);
        warningText.setVisibility(View.GONE);
        if(warning != null && !warning.isEmpty())
        {
            warningText.setText(warning);
            warningText.setVisibility(View.VISIBLE);
        }

        warningLayout = (LinearLayout)checkBoxView.findViewById(R.id.linearlayout_nomore_dlg_warn);
        // The warning layout's visibility follows showWarning alone, regardless of whether any
        // warning text is set.
        if(showWarning)
            warningLayout.setVisibility(View.VISIBLE);
        else
            warningLayout.setVisibility(View.GONE);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored value is the inverse of the check: checked writes false under
                // prefKey, and unchecked writes true.
                if(checkBox.isChecked())
                {
                    AppPrefs appPrefs = new AppPrefs(context);
                    appPrefs.putBoolean(prefKey, false);
                }
                else{
                    AppPrefs appPrefs = new AppPrefs(context);
                    appPrefs.putBoolean(prefKey, true);
                }
            }
        });

        dialog = super.show();
        // The builder has no touch-outside setting, so it is applied to the created dialog after
        // super.show().
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    protected NoMoreDialogBuilder(Context context, String prefKey, String title, String message) {
        super(context);
        this.context = context;
        this.prefKey = prefKey;
        this.title = title;
        this.message = message;
    }
}
