/*
 * Web page screen. The title extra stays fixed for the whole visit; when it is empty or missing,
 * the WebChromeClient copies each loaded page's own title into the toolbar.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormevio.accounting.R;

/**
 * Shows the web page of extra "WEBPAGE_URL" under the title "WEBPAGE_TITLE" (the page's own title
 * when that is empty).
 */
public class WebActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final String title = getIntent().getStringExtra("WEBPAGE_TITLE");
        setTitle(TextUtils.isEmpty(title) ? "" : title);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that are followed inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (TextUtils.isEmpty(title)) {
                    setTitle(pageTitle);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("WEBPAGE_URL"));
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and closes the screen only when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
