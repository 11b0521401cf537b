/*
 * Gates access to a shared camera behind a password passed in at construction. The constructor
 * builds a dialog that back and outside touches cannot close. Each show call adds a
 * number-password field whose entry must match the stored password exactly. On a match the
 * listener hears onSuccess, and it hears onCanceled from the cancel button.
 */
package dialog;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;

import cn.pedant.SweetAlert.SweetDialog;

/** Asks for a shared camera's password; success only when the entry matches it. */
public class PasswordDialog {
    public interface ResultListener {
        void onCanceled();

        void onSuccess();
    }

    private final Context context;
    private final String deviceName;
    private final String password;
    private final SweetDialog dialog;

    public PasswordDialog(Context context, String deviceName, String password) {
        this.context = context;
        this.deviceName = deviceName;
        this.password = password;
        this.dialog = new SweetDialog(context, SweetDialog.NORMAL_TYPE);
        dialog.setCanceledOnTouchOutside(false);
        // With both of these off, the buttons are the user's only way out, and each of them calls
        // the listener; the public dismiss closes the dialog without a callback.
        dialog.setCancelable(false);
    }

    public void show(final ResultListener listener) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        dialog.setTitleText(context.getString(R.string.Connect_Share_Device_1));
        dialog.setContentText(deviceName);
        dialog.setCustomView(input);
        dialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog d) {
                // The comparison is exact with no trimming, so "1234 " does not match "1234"; a
                // wrong entry keeps the dialog open after the toast.
                if (!input.getText().toString().equals(password)) {
                    Toast.makeText(context, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                d.dismiss();
                // The listener is called without a null check, so show needs a non-null one.
                listener.onSuccess();
            }
        });
        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog d) {
                d.dismiss();
                listener.onCanceled();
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
