/*
 * Displays the URL given through setUrl in a JavaScript-enabled WebView and reloads it on swipe.
 * setUrl must be called before the view is created for the first load to happen; a later change is
 * picked up on the next swipe or view recreation. The instance is retained, so the WebView
 * reference outlives each view and is destroyed on replacement or in onDestroy. A static resumed
 * flag tracks onResume and onPause.
 */
package com.code.bluegeny.myhomeview.broadcast;

import android.app.Fragment;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class WebViewFragment  extends Fragment {
    private static String tag = "GN_Webview_frag";
    private static boolean resumed=false;
    private String url = null;
    private View rootView = null;
    private SwipeRefreshLayout refreshLayout = null;
    private WebView webView = null;

    public WebViewFragment()
    {
        super();
    }

    /**
     * Stores the address only; nothing is loaded until onCreateView or a swipe.
     */
    public void setUrl( String url)
    {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CrashReporter.logField(tag, "onCreateView()");

        rootView = inflater.inflate(R.layout.activity_webview_only_layout, container, false);
        setRetainInstance(true);

        if (!isAdded())
            CrashReporter.reportPairTrace(tag, "onCreateView():isAdded()=false", "Fragment Not Attached: Context=NULL");

        // Destroys the WebView left over from the previous view of this retained instance before a
        // new one is looked up.
        if( webView != null )
            webView.destroy();
        webView = (WebView) rootView.findViewById(R.id.webview_only);
        try {
            webView.getSettings().setJavaScriptEnabled(true);
        }catch( Exception e)
        {
            CrashReporter.recordException(e);
        }
        // The error callback only calls the default handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // 에러시 동작
                super.onReceivedError( view, request,error );
            }
        });

        // With no URL set, the WebView stays blank.
        if( url != null )
            webView.loadUrl(url);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_webview_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipes are ignored once the host activity is finishing or destroyed.
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed() )
                    return;

                // loadUrl starts the load and returns at once, so the spinner is turned off again
                // straight away rather than when the page finishes.
                refreshLayout.setRefreshing(true);
                if( url != null)
                    webView.loadUrl(url);
                refreshLayout.setRefreshing(false);
            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
    }

    @Override
    public void onDestroyView() {
        // Only the root view is cleared; the WebView stays referenced until the next onCreateView
        // or onDestroy.
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onDestroy() {
        // The last WebView and listener are released when the retained instance itself is
        // destroyed.
        if( refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
            refreshLayout = null;
        }
        if( webView != null ) {
            webView.destroy();
            webView = null;
        }
        url = null;
        resumed=false;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;
    }
}
