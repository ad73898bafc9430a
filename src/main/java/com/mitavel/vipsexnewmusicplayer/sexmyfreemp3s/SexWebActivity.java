package com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.R;
import com.mitavel.vipsexnewmusicplayer.util.FileSaver;
import com.mitavel.vipsexnewmusicplayer.util.ToastUtils;

import java.io.File;

/** A download page under a title; its downloads go through DownloadManager into the web download folder. */
public class SexWebActivity extends AppCompatActivity {
    private WebView webView;

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, SexWebActivity.class).putExtra("url", url).putExtra("title", title);
        // Popup WebViews may pass a non-activity context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sex_activity_web);
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tv_title)).setText(title == null ? "Download" : title);
        findViewById(R.id.iv_lf_icon).setOnClickListener(v -> finish());

        webView = findViewById(R.id.webView);
        // Followed links stay in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            File dir = new File(FileSaver.getWebDownloadDir());
            dir.mkdirs();
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setMimeType(mimetype)
                        .addRequestHeader("User-Agent", userAgent).setTitle(fileName)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationUri(Uri.fromFile(new File(dir, fileName)));
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    request.addRequestHeader("Cookie", cookies);
                }
                ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            } catch (RuntimeException e) { // not http/https
                ToastUtils.showError(this);
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
