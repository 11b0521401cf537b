/*
 * Tells the user they have no credit and offers to recommend the app. The confirm button opens a
 * system share chooser that carries a referral link, logs an invite event and closes the dialog.
 * Cancel only closes it.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.content.Intent;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.share.DeepLinkBuilder;

public class NoCreditDialog{
    private Context context = null;
    private SweetDialog dialog;
    private MainActivity mainActivity = null;

    /**
     * The context must be a MainActivity, because it is cast here and then used to build the
     * dialog. Any other context fails at this point with a ClassCastException.
     */
    public NoCreditDialog(Context context) {
        this.context = context;
        mainActivity = (MainActivity)context;
        dialog = new SweetDialog(mainActivity, SweetDialog.TRIANGLE_BUTTON_TYPE);
    }

    public void showNoCreditDialog(){
        String title = context.getString(R.string.gdialog_Share_Device_Connect_title_no_credit);
        String content =   context.getString(R.string.gdialog_Share_Device_Connect_msg_no_credit);

        dialog.setTitleText(title);
        dialog.setContentText(content);

        // 추천하기...
        dialog.setConfirmButton(R.string.alert_recommend, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                // A plain-text ACTION_SEND whose subject is a resource string and whose body is
                // the referral link from DeepLinkBuilder. The chooser lets the user pick any app
                // that accepts this intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.putExtra(Intent.EXTRA_SUBJECT,  context.getString(R.string.share_content));
                intent.putExtra(Intent.EXTRA_TEXT, new DeepLinkBuilder().buildReferralLink(context));
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)));
                // The event is logged right after the chooser starts, so it records the tap rather
                // than a completed share.
                new AnalyticsLogger(context).logInvite("RECOMMEND APP");
                sweetAlertDialog.dismiss();
            }
        });

        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });

        dialog.show();
    }
}
