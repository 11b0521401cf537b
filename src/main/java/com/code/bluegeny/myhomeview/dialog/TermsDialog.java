/*
 * Presents the terms of service and privacy policy for consent in a full-screen dialog that the
 * back key and outside touches cannot close. onCreate loads each page online, with a fallback to a
 * bundled asset. The agree button opens a confirmation alert whose positive button stores
 * consent_terms in AppPrefs and closes the terms; the deny button runs a caller-supplied listener.
 * A static shown flag is set in show and cleared in the constructor and in dismiss.
 */
package com.code.bluegeny.myhomeview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

public class TermsDialog extends Dialog {
    private Context context;
    private AlertDialog confirmDialog;
    private boolean agreed = false;
    /**
     * This flag is static, so it is shared by every instance, and constructing any TermsDialog
     * resets it to false.
     */
    private static boolean shown = false;
    private String logTag = "GN_Privacy_local_Dialog";
    /**
     * Installed on the deny button in onCreate, so it must be set before the first show.
     */
    private View.OnClickListener denyListener;

    public TermsDialog(Context context, View.OnClickListener denyListener) {
        super(context);
        shown = false;
        this.context = context;
        this.denyListener = denyListener;
    }

    /** The terms to read only: the deny button closes them. */
    public TermsDialog(Context context) {
        this(context, null);
        // Replaces the null passed above; onCreate runs later, at the first show, so the deny
        // button gets this listener.
        this.denyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls this TermsDialog's dismiss, closing the terms without storing anything.
                dismiss();
            }
        };
    }

    public void show(){
        shown = true;
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        CrashReporter.logField(logTag, "onCreate");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        // With cancelling disabled, the back key and outside touches do nothing, and the dialog
        // closes only through dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The listener does nothing, since cancelling is already disabled above.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                return;
            }
        });

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_terms_of_policy);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        String privacy_cloud = "https://www.appmaker.example/privacy/terms_privacy_en.html";
        String service_cloud = "https://www.appmaker.example/privacy/terms_service_en.html";

        String privacy_local = "file:///android_asset/terms_privacy_en.html";
        String service_local = "file:///android_asset/terms_service_en.html";

        // When DeviceUtils.isKorean is true, all four addresses switch to the Korean pages.
        if(DeviceUtils.isKorean(context))
        {
            privacy_cloud = "https://www.appmaker.example/privacy/terms_privacy_kr.html";
            service_cloud = "https://www.appmaker.example/privacy/terms_service_kr.html";

            privacy_local = "file:///android_asset/terms_privacy_kr.html";
            service_local = "file:///android_asset/terms_service_kr.html";
        }



        Button buttonAgree = (Button)findViewById(R.id.button_agree);

        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener localListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which){
                            // Stores consent_terms as true; dismiss here resolves to the terms
                            // dialog's own, because the listener interface declares none.
                            case DialogInterface.BUTTON_POSITIVE:{
                                AppPrefs prefs = new AppPrefs(context);
                                prefs.putBoolean("consent_terms", true);
                                dismiss();
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Closes only the confirmation and leaves the terms open.
                                dialog.dismiss();
                                break;
                            }
                        }

                    }
                };

                showConfirm(context.getString(R.string.terms_of_agree_dialog), localListener);
            }
        });

        Button buttonDeny = (Button)findViewById(R.id.button_deny);

        // This listener is null only if a caller passes null to the two-argument constructor, and
        // then the button does nothing.
        buttonDeny.setOnClickListener(denyListener);


        WebView webviewService = (WebView)findViewById(R.id.webview_service);
        webviewService.getSettings().setJavaScriptEnabled(true);
        final String backup_url1 = service_local;
        // This onReceivedError overload also fires for failed subresources, so any failure swaps
        // the whole page for the bundled asset.
        webviewService.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                webviewService.loadUrl(backup_url1);
            }
        });
        webviewService.loadUrl(service_cloud);

        WebView webviewPrivacy = (WebView)findViewById(R.id.webview_privacy);

        webviewPrivacy.getSettings().setJavaScriptEnabled(true);
        final String backup_url2 = privacy_local;
        webviewPrivacy.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                webviewPrivacy.loadUrl(backup_url2);
            }
        });
        webviewPrivacy.loadUrl(privacy_cloud);

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Reset on every dismiss path, including agreement and the read-only deny listener.
        shown = false;

    }

    private void showConfirm(final String message, DialogInterface.OnClickListener listener )
    {
        // The alert is built once and reused, so the message and listener of the first call apply
        // to every later call.
        if(confirmDialog == null) {
            confirmDialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.agree_button), listener)
                    .setNegativeButton(context.getString(R.string.alert_cancle), listener)
                    .create();
        }

        // Skips show when the alert is already visible, so repeated agree taps open a single
        // confirmation.
        if(!confirmDialog.isShowing()){
            confirmDialog.show();
        }
    }
}
