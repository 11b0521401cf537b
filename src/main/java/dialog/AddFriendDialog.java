/*
 * Collects a friend's e-mail address in a reusable dialog and passes it to the listener only once
 * it passes validation. The constructor builds one SweetDialog, and each show call fills it with a
 * new EditText, title and button handlers. The listener is read when the user confirms, so
 * setOnAddListener works whether it is called before or after show.
 */
package dialog;

import android.app.Activity;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;

import cn.pedant.SweetAlert.SweetDialog;

/** Asks for a friend's e-mail address and hands a valid one to the listener. */
public class AddFriendDialog {
    public interface OnAddListener {
        void onAdd(String friendsEmail);
    }

    private final SweetDialog dialog;
    private OnAddListener listener;

    public AddFriendDialog(Activity activity) {
        dialog = new SweetDialog(activity, SweetDialog.NORMAL_TYPE);
        // Touching outside does not close the dialog, so only the two buttons or dismiss end it.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void setOnAddListener(OnAddListener listener) {
        this.listener = listener;
    }

    public void show(final Activity activity) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(R.string.friend_email_hint);
        dialog.setTitleText(activity.getString(R.string.add_friend_title));
        dialog.setCustomView(input);
        dialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog d) {
                String email = input.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(activity, R.string.friend_email_hint, Toast.LENGTH_SHORT).show();
                    // An invalid address leaves the dialog open with its text, so the user can
                    // correct it; the hint is repeated as a toast.
                    return;
                }
                d.dismiss();
                // With no listener set, confirming only closes the dialog.
                if (listener != null) listener.onAdd(email);
            }
        });
        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog d) {
                d.dismiss();
            }
        });
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
