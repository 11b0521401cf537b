/*
 * Shows a full-screen web form picked by device language from a remote-config JSON value, with the
 * stored user email appended to its address. onCreate builds the URL, then wires the close text, a
 * checkbox that records completion in AppPrefs, a progress bar fed by page-load progress, and a
 * pull-to-refresh that reloads the URL. If the config is empty or yields no form address, onCreate
 * returns before any layout is set.
 */
package com.code.bluegeny.myhomeview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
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
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleFormDialog extends Dialog {
    private Context context;
    private String logTag = "GN_Instruct_Dialog";
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * This is the form address with the user email appended, set once in onCreate and read again
     * by the refresh listener; it stays null when onCreate returns early.
     */
    private String url;


    public GoogleFormDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void show(){
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashReporter.logField(logTag, "onCreate");

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this call and the
        // progress request come before it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String locale = context.getResources().getConfiguration().locale.getLanguage();
        RemoteConfigManager rc = new RemoteConfigManager();

        String googleForm = rc.getGoogleFormUrl();
        // Without a config value there is nothing to show, so the dialog is left without its
        // layout.
        if(googleForm == null || googleForm.isEmpty()) return;

        String googleForm_ko = null;
        String googleForm_en = null;
        try {
            JSONObject json = new JSONObject(googleForm);
            // Expects an object whose "url" array holds one-key objects, e.g.
            // {"url":[{"ko":K},{"en":E}]} gives googleForm_ko=K and googleForm_en=E.
            JSONArray array = json.getJSONArray("url");

            for (int i = 0; i < array.length(); i++) {
                json = array.getJSONObject(i);
                // An entry holding both keys counts only as "ko", and a later entry with the same
                // key overwrites an earlier one.
                if (json.has("ko")) {
                    googleForm_ko = json.getString("ko");
                } else if (json.has("en")) {
                    googleForm_en = json.getString("en");
                }
            }
        }
        catch (JSONException ex){
            // A malformed value is logged and reported, then execution continues with whatever
            // addresses were read before the failure.
            CrashReporter.logJson(logTag, "GoogleForm_Dialog() Exception", ex.getMessage());
            CrashReporter.recordException(ex);
        }

        if(googleForm_ko == null && googleForm_en == null) return;
        AppPrefs prefs = new AppPrefs(context);
        String localId = prefs.getUserEmail();

        // Korean devices prefer the ko form and all others the en form, each falling back to the
        // other; e.g. locale "fr" with only K present gives K followed by the email.
        if (locale.equals("ko")){
            url = (googleForm_ko != null ? googleForm_ko : googleForm_en) + localId;
        }
        else{
            url = (googleForm_en != null ? googleForm_en : googleForm_ko) + localId;
        }


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.dialog_instruction_layout);
        // -1 is the value of Window.PROGRESS_VISIBILITY_ON, which turns on the progress indicator
        // requested above.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, -1);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // Clears the blur-behind bit while keeping the other window flags.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView textViewCloseMent = (TextView)findViewById(R.id.textView_intro_close);

        textViewCloseMent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        CheckBox checkBoxFinish = (CheckBox) findViewById(R.id.checkBox_intro_donotshow);

        checkBoxFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPrefs prefs = new AppPrefs(context);
                // Any click records completion and closes the dialog, whether the box became
                // checked or unchecked.
                prefs.putBoolean("is_gooform_finish", true);
                dismiss();
            }
        });
        checkBoxFinish.setVisibility(View.VISIBLE);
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
                // Hides the bar once a load reports 100 percent; the refresh listener shows it
                // again.
                if(progress == 100)
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);



        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_intro_web);
        swipeRefresh.setColorSchemeColors(Color.RED,Color.GREEN,Color.BLUE,Color.YELLOW);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on and off in the same call, so the progress bar is the
                // visible load indicator.
                swipeRefresh.setRefreshing(true);
                if(url != null)
                    webView.loadUrl(url);
                progressBar.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            }
        });

        // Touches outside the window do not close the form; the close text, the checkbox or the
        // back key still do.
        setCanceledOnTouchOutside(false);
    }



    @Override
    public void dismiss() {
        super.dismiss();
    }
}
