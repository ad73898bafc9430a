/*
 * Shows a full-screen WebView, built in code, that loads one fixed site with scripts, DOM storage,
 * databases and multiple windows switched on. Windows the page opens go to PopupChromeClient. It
 * gives each one a child WebView that is never attached to a layout here. That child catches each
 * link it tries to load and passes links with a fixed prefix to SexWebActivity. onCreate creates
 * and attaches the WebView before setUpWebView configures it, and onDestroy releases it.
 */
package com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SexMyFreeMp3sActivity extends AppCompatActivity {
     private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        setUpWebView();

    }


    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the field must not be used after
        // this call.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    protected void setUpWebView() {
        webView.setWebViewClient(new PageLoadClient());
        webView.setWebChromeClient(new PopupChromeClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            }
        });
        // The user agent is read and written back unchanged, so the page sees the WebView's
        // default string.
        String oldUA = webView.getSettings().getUserAgentString();


        final WebSettings settings = webView.getSettings();
        settings.setUserAgentString(oldUA);
        settings.setJavaScriptEnabled(true);
        // With multiple-window support and automatic window opening both on, window-opening calls
        // from page scripts reach PopupChromeClient.onCreateWindow instead of loading in this
        // view.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl("https://my-free-mp3s.com/");
    }


    class PageLoadClient extends WebViewClient {



        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);



        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }



        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

        }
    }



    class PopupChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The child WebView goes back to the engine through the WebViewTransport in resultMsg.
            // Sending the message completes the handoff, and returning true reports that a window
            // was created.
            final WebView sonWebView = new WebView(webView.getContext());
            sonWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Every navigation in the child returns true, so the child itself never loads a
                // page. Matching links open in SexWebActivity with a prompt text, and all other
                // links are dropped.
                if (url.startsWith("https://unrefs.me/")) {

                    SexWebActivity.start(view.getContext(), url, "MP3 download,click \"ENTER\"");
                }
                    return true;
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(sonWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView webView) {
            super.onCloseWindow(webView);
        }
    }
}
