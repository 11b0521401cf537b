/*
 * Lets the user type text and sends it over an RtcSession as one command string. The last sent
 * text is stored in AppPrefs under tts_input, so the next dialog starts with it. The AlertDialog
 * made by the latest show() is kept in the dialog field and returned.
 */
package com.code.bluegeny.myhomeview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

/**
 * Builder that rebuilds its content on every show() and sends the typed text through the given
 * RtcSession.
 */
public class TtsInputDialog extends AlertDialog.Builder {

    private Context context;
    private AlertDialog dialog;
    private EditText ttsInput;
    private RtcSession sender;


    public TtsInputDialog(Context context, RtcSession sender) {
        super(context);
        this.context = context;
        this.sender = sender;
    }

    @Override
    public AlertDialog show() {
        // setup text input
        LayoutInflater inflater = LayoutInflater.from(context);
        View ll = inflater.inflate(R.layout.dialog_tts_input_layout, null);

        setTitle("TTS: Text to Speech Mode");
        setView(ll);

        ttsInput = (EditText) ll.findViewById(R.id.editText_tts);

        final AppPrefs prefs = new AppPrefs(context);
        ttsInput.setText(prefs.getString("tts_input"));

        setPositiveButton(context.getString(R.string.alert_ok).toString(),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Text is read when OK is clicked; a non-empty entry such as hello is sent as
                // tts_send_speak_tts,hello and then saved.
                String ttsMessage = ttsInput.getText().toString();
                if(ttsMessage == null || ttsMessage .isEmpty() || ttsMessage.equals("")) {
                    Toast.makeText(context,"Please type valid text for speech",Toast.LENGTH_SHORT).show();
                    // The OK click has already closed this dialog, so calling show() again builds
                    // a fresh one, prefilled with the last saved text rather than the rejected
                    // entry.
                    show();
                }
                else{
                    // send the text to be spoken
                    sender.sendData("tts_send_speak_tts,"+ttsMessage);

                    // remember the last input
                    prefs.putString("tts_input", ttsMessage);
                }

            }
        });

        setNegativeButton(context.getString(R.string.alert_cancle).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismisses the dialog field, which is the one built by the most recent show().
                dialog.dismiss();
            }
        });

        dialog = super.show();
        // Touching outside no longer closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
