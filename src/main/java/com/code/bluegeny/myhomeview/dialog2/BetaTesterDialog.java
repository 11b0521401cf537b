/*
 * Shows a prompt inviting the user to beta testing and, when the user confirms, records them as a
 * beta tester in the user database. The constructor reads the user id and sets the texts, and
 * show() adds the confirm handler and displays the dialog. On confirm the dialog switches to a
 * progress state and reads the user's beta tester node. If the node is absent, it writes the
 * email, registration id and system language there; if it exists, it only reports that the user is
 * already registered.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class BetaTesterDialog {

    private SweetDialog    dialog;
    private Context                context;
    private String userId;


    public BetaTesterDialog(Context context)
    {
        this.context  = context;
        // The user id is read once here, and every database call made from show() uses this value.
        this.userId = new AppPrefs(context).getUserIdOrExit();
        this.dialog    = new SweetDialog(context , SweetDialog.NORMAL_TYPE);
        this.dialog.setTitleText(R.string.betatester_title);
        this.dialog.setContentText(R.string.betatester_contents);
        this.dialog.setContentTipText(R.string.betatester_tip);
    }


    public void show()
    {
        this.dialog.setConfirmButton(R.string.betatester_ok, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetDialog sweetDialog) {
                // The progress type keeps the dialog open while the database answer is pending;
                // one of the two callbacks below then moves it to success or dismisses it.
                sweetDialog.changeAlertType(SweetDialog.PROGRESS_TYPE);
                UserDatabase userDatabase = new UserDatabase();
                userDatabase.listenBetaTester(userId, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // This is registered before either success branch, so the dialog closes
                        // itself once its success animation finishes.
                        sweetDialog.setmOnSuccessTypeFinishListener(new SweetDialog.OnSuccessTypeFinishListener() {
                            @Override
                            public void onComplete(SweetDialog sweetDialog) {
                                sweetDialog.dismiss();
                            }
                        });
                        // An existing node means this user registered earlier, so in that case
                        // nothing is written.
                        boolean alreadyConfirmed = dataSnapshot.exists();
                        if (alreadyConfirmed == false) {
                        //Beta tester가 아닌경우
                            try {
                                sweetDialog.changeAlertType(SweetDialog.SUCCESS_TYPE);
                                Toast.makeText(context, R.string.betatester_confirmed, Toast.LENGTH_SHORT).show();
                                BetaTesterInfo info = new BetaTesterInfo();
                                info.email = (new AppPrefs(context)).getUserEmail();
                                info.gcmRegId = (new AppPrefs(context)).getRegistrationId();
                                info.localLang = DeviceUtils.getSystemLanguageName();
                                // updateChildren sets only the three keys from toMap on this node
                                // and leaves its other children as they are.
                                dataSnapshot.getRef().updateChildren(info.toMap());

                            } catch (Exception ex) {
                                // If reading preferences or starting the write throws, the message
                                // is logged and the exception recorded; the success state and the
                                // confirmed toast have already been shown by then.
                                CrashReporter.logJson("Beta Tester Dialog", "Save", ex.getMessage());
                                CrashReporter.recordException(ex);
                            }

                        } else {
                        //Beta tester인 경우
                            sweetDialog.changeAlertType(SweetDialog.SUCCESS_TYPE);
                            Toast.makeText(context, R.string.betatester_already_confirmed, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Reported, and the dialog is dismissed so it does not stay in progress.
                        CrashReporter.recordException(databaseError.toException());
                        sweetDialog.dismiss();
                    }
                });
            }
        });
        this.dialog.show();
    }

    public boolean isShowing(){
        return (this.dialog != null ) ? this.dialog.isShowing() : false;
    }

    public void dismiss(){
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    public class BetaTesterInfo {
        public String email;
        public String gcmRegId;
        public String localLang;

        @Exclude
        public Map<String, Object> toMap() {
            HashMap<String, Object> result = new HashMap<>();
            // Readers of this node must use these key names, not the field names.
            result.put("email", email);
            result.put("GCM_RegID", gcmRegId);
            result.put("local_lang", localLang);

            return result;
        }
    }
}
