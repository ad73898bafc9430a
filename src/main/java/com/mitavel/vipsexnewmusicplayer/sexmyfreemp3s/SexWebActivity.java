package com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.R;
import com.mitavel.vipsexnewmusicplayer.util.FileSaver;
import com.mitavel.vipsexnewmusicplayer.util.LogHelper;
import com.mitavel.vipsexnewmusicplayer.util.ToastUtils;

import java.io.File;

/**
 * Opens the download page in a WebView under a toolbar title. Whatever the page downloads is handed
 * to the system DownloadManager and saved in the web download folder, where
 * SexMyWebDownloadActivity lists it.
 */
public class SexWebActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String DEFAULT_TITLE = "Download";

    private final String logTag = LogHelper.getTag(SexWebActivity.class);
    private WebView webView;

    public static void start(Context context, String url, @Nullable String title) {
        Intent intent = new Intent(context, SexWebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        // The popup WebViews that call this may carry a non-activity context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sex_activity_web);

        ImageView backButton = (ImageView) findViewById(R.id.iv_lf_icon);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.webView);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        titleView.setText(title == null ? DEFAULT_TITLE : title);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setUpWebView();
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // A plain client keeps followed links inside this view instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                startDownload(url, userAgent, contentDisposition, mimetype);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Enqueues the file with the system DownloadManager into the web download folder, under the
     * name the server suggests, with the page's user agent and cookies.
     */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        File dir = new File(FileSaver.getWebDownloadDir());
        dir.mkdirs();
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            request.addRequestHeader("User-Agent", userAgent);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(new File(dir, fileName)));

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            ToastUtils.show(this, "Downloading " + fileName);
        } catch (RuntimeException e) {
            // A url DownloadManager can't fetch (not http/https) or a destination it refuses.
            LogHelper.logError(logTag, "download failed: " + e);
            ToastUtils.showError(this);
        }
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
