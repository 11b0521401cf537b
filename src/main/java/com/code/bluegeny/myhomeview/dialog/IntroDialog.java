/*
 * Shows a full-screen intro page chosen by device language, with an optional checkbox that marks
 * the intro as finished. onCreate decodes a Base64 address from URLhelper, loads it with a
 * progress bar and pull-to-refresh, and shows or hides the checkbox based on the constructor flag.
 * The same flag makes dismiss show a short toast after closing, whichever control closed the
 * dialog.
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
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class IntroDialog extends Dialog {
    private Context context;
    private String logTag = "GN_Instruct_Dialog";
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private String url;
    /**
     * Set once in the constructor, this flag controls both the checkbox visibility and the toast
     * in dismiss.
     */
    private boolean showCheckBox;



    public IntroDialog(Context context, boolean showCheckBox) {
        super(context);
        this.context = context;
        this.showCheckBox = showCheckBox;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CrashReporter.logField(logTag, "onCreate");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only "ko" gets the Intro page; every other language gets IntroEN.
        if (!context.getResources().getConfiguration().locale.getLanguage().equals("ko"))
        {
            // Addresses are stored Base64-encoded and are decoded here with the platform default
            // charset.
            url = new String(Base64.decode(URLhelper.IntroEN(), Base64.DEFAULT));
        }
        else
        {
            url = new String(Base64.decode(URLhelper.Intro(), Base64.DEFAULT));
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This must precede setContentView; setFeatureInt then turns the indicator on with -1, the
        // value of Window.PROGRESS_VISIBILITY_ON.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.dialog_instruction_layout);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, -1);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // Clears the blur-behind bit without touching the other flags.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView textViewCloseMent = (TextView)findViewById(R.id.textView_intro_close);

        textViewCloseMent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_intro_donotshow);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click stores is_intro_finish as true and closes the dialog, whether the box
                // is checked or not.
                AppPrefs appPrefs = new AppPrefs(context);
                appPrefs.putBoolean("is_intro_finish", true);
                dismiss();
            }
        });

        // When the checkbox is hidden it cannot be clicked, so is_intro_finish is not written from
        // this dialog.
        if(showCheckBox){
            checkBox.setVisibility(View.VISIBLE);
        }
        else
        {
            checkBox.setVisibility(View.GONE);
        }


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
                // Hides the bar when loading reaches 100; a refresh makes it visible again.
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
                // The spinner is turned on and off at once, so only the progress bar shows the
                // reload.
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
        // The toast appears after the close text, the checkbox or the back key, since each of them
        // ends in dismiss.
        if(showCheckBox) {
            // Both the string and the toast use the context captured at construction.
            String message = context.getString(R.string.Instruct_Dialog_1);
            int showTime = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, message, showTime);

            toast.show();
        }

    }
}
