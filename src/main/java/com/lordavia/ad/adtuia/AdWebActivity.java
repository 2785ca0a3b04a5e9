/*
 * Shows a web page in a WebView inside an activity, taking the address from the "url" intent
 * extra. onCreate wires the views, enables JavaScript and installs two clients: the page callbacks
 * show the loading overlay when a page starts and hide it when it finishes, while the progress
 * callback moves the progress bar and hides both bar and overlay at 100. Links clicked in the page
 * load in the same WebView. Both the back button and the hardware back key step through its
 * history before leaving.
 */
package com.lordavia.ad.adtuia;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavia.ad.util.AdLog;

public class AdWebActivity extends FragmentActivity {
    private TextView titleView;
    private ProgressBar progressBar;
    private WebView webView;
    private View loadingView;
    private View retryView;

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * At 100 the bar and the overlay are hidden together. Any lower value shows the bar again if
     * an earlier 100 hid it, so a new page load shows progress again.
     */
    private void setLoadProgress(int newProgress) {
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * Called on each page start: the bar restarts from 0 and the retry view is hidden. Only the
     * loading overlay then shows until progress or onPageFinished hides it.
     */
    private void showLoadingView() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the address from the launching intent's "url" extra. It is called once at the end of
     * onCreate, after both WebView clients are set, so the first load already reports progress.
     */
    private void loadInitialUrl() {
        retryView.setVisibility(View.GONE);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tuia_web);
        titleView = (TextView) findViewById(R.id.tv_title);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        loadingView = findViewById(R.id.view_loading);
        retryView = findViewById(R.id.view_retry);
        webView = (WebView) findViewById(R.id.webView1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d("AdWebActivity", "newProgress" +newProgress);

                setLoadProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoadingView();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoadingView();
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            // Returning true after loading the URL here keeps every link navigation inside this
            // WebView instead of passing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AdLog.info("AdWebActivity", url);
                view.loadUrl(url);
                return true;
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Does nothing when there is no history, so unlike the close button this never leaves the
        // activity.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) webView.goBack();
            }
        });

        // Reloads the current page; onPageStarted then calls showLoadingView, which hides the
        // retry view again.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        loadInitialUrl();
    }

    /**
     * With history, back goes back a page and consumes the key. Otherwise the default handling
     * runs, which finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
