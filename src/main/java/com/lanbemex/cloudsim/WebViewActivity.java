/*
 * Loads the page named by the "url" extra into a WebView under the "title" extra as heading. A
 * progress bar stays visible until the first page finishes loading.
 */
package com.lanbemex.cloudsim;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hexin.hexincard.R;

/**
 * Shows the page of the "url" extra under the "title" extra; links open inside it.
 */
public class WebViewActivity extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        TextView title = (TextView) findViewById(R.id.headertitle);
        title.setText(getIntent().getStringExtra("title"));
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        WebView webView = (WebView) findViewById(R.id.webview);
        // Script on the loaded pages runs.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links load inside this WebView instead of going to another
        // app; this client only hides the bar on finish.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // The bar is shown before loading starts. It is final so the client above can hide it when
        // the page is done.
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
