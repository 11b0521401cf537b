/*
 * Shows the terms of service and privacy policy in two web views inside a full-screen dialog that
 * an agree button closes. onCreate picks Korean or English pages via DeviceUtils.isKorean and
 * loads the online copy of each. On a load error it switches that view to the matching bundled
 * asset. Agreeing only dismisses the dialog; nothing is stored.
 */
package com.code.bluegeny.myhomeview.dialog;

import android.app.Dialog;
import android.content.Context;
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
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

public class PrivacyPolicyDialog extends Dialog {
    private Context context;
    private String logTag = "GN_Privacy_Dialog_New";

    public PrivacyPolicyDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Passes straight through to Dialog.show; onCreate runs on the first show.
     */
    public void show(){
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashReporter.logField(logTag, "onCreate");

        super.onCreate(savedInstanceState);

        // Requested before setContentView, where window features must be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_terms_of_policy_main);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // English pages are the default, and the Korean branch replaces all four addresses.
        String privacy_cloud = "https://www.appmaker.example/privacy/terms_privacy_en.html";
        String service_cloud = "https://www.appmaker.example/privacy/terms_service_en.html";

        String privacy_local = "file:///android_asset/terms_privacy_en.html";
        String service_local = "file:///android_asset/terms_service_en.html";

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

                // Only closes the dialog; no consent is recorded here.
                dismiss();
            }
        });



        WebView webviewService = (WebView)findViewById(R.id.webview_service);
        webviewService.getSettings().setJavaScriptEnabled(true);
        // Copied to a final local because service_local is reassigned above and the anonymous
        // client can only capture a final value.
        final String backup_url1 = service_local;
        // This onReceivedError overload also fires for failed subresources, so any such failure
        // replaces the whole page with the bundled copy.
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
        // Uses the same fallback as the service view: an error loads the bundled privacy page.
        webviewPrivacy.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                webviewPrivacy.loadUrl(backup_url2);
            }
        });
        // Both views start with the online page, and the assets are used only after an error.
        webviewPrivacy.loadUrl(privacy_cloud);

    }





    @Override
    public void dismiss() {
        super.dismiss();
    }
}
