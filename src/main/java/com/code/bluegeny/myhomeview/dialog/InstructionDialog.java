/*
 * Shows a full-screen web page chosen by device language, with optional text replacing the close
 * label. onCreate decodes a Base64 address from URLhelper, loads it into the web view with a
 * progress bar and pull-to-refresh, and hides the do-not-show checkbox. dismiss closes the window
 * and then notifies a DismissListener once, if one is held.
 */
package com.code.bluegeny.myhomeview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class InstructionDialog extends Dialog {
    private Context context;
    private String logTag = "GN_Instruct_Dialog";
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private String message;
    private String url;
    /**
     * This callback is fired by dismiss and cleared after its first call, so it runs at most once.
     */
    private InstructionDialog.DismissListener dismissListener;
    public interface DismissListener{
        void onDismissed();
    }


    /**
     * When message is non-null it replaces the close label's text; null keeps the layout's own
     * text.
     */
    public InstructionDialog(Context context, String message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CrashReporter.logField(logTag, "onCreate");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Any language other than "ko" gets the English page.
        if (!context.getResources().getConfiguration().locale.getLanguage().equals("ko"))
        {
            // URLhelper supplies the address Base64-encoded, and it is decoded here with the
            // platform default charset.
            url = new String(Base64.decode(URLhelper.BeforePurchaseEn(), Base64.DEFAULT));
        }
        else
        {
            url = new String(Base64.decode(URLhelper.BeforePurchaseKr(), Base64.DEFAULT));
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This must come before setContentView, as window features must; setFeatureInt then
        // switches the indicator on with -1, the value of Window.PROGRESS_VISIBILITY_ON.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.dialog_instruction_layout);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, -1);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // Clears only the blur-behind bit, keeping the other flags.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView textViewCloseMent = (TextView)findViewById(R.id.textView_intro_close);
        if(message!=null) textViewCloseMent.setText(message);
        textViewCloseMent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_intro_donotshow);
        // The shared layout's checkbox gets no listener here and is hidden.
        checkBox.setVisibility(View.GONE);

        //////////////////////////////////////////////////////////////////////////////////////////////
        //            Intro WebView
        //////////////////////////////////////////////////////////////////////////////////////////////
        progressBar = (ProgressBar)findViewById(R.id.progressBar_intro);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) findViewById(R.id.webview_intro);
        webView.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress)
            {
                progressBar.setProgress(progress);
                // The bar hides at 100 percent and is shown again by a refresh.
                if(progress == 100)
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_intro_web);
        swipeRefresh.setColorSchemeColors(android.graphics.Color.RED,android.graphics.Color.GREEN,android.graphics.Color.BLUE,android.graphics.Color.YELLOW);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is set and cleared in one call, so the progress bar stands in as the
                // load indicator.
                swipeRefresh.setRefreshing(true);
                webView.loadUrl(url);
                progressBar.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void dismiss() {
        CrashReporter.logField(logTag,"dismiss()");
        super.dismiss();
        // Super runs first, so the window is gone before the listener runs; nulling the field
        // keeps a second dismiss from calling it again.
        if(dismissListener != null)
        {
            dismissListener.onDismissed();
            dismissListener = null;
        }
    }
}
