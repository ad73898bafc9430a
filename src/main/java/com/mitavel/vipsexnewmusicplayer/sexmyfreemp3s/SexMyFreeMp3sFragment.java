/*
 * Embeds the same fixed site in a fragment, using the WebView from the inflated layout and hiding
 * the placeholder text. setUpWebView loads the page, then schedules one reload a second later on
 * the main thread. Pop-ups go through FragmentPopupChromeClient, which blocks every load in the
 * pop-up and starts SexWebActivity for links with a fixed prefix. Whenever the fragment becomes
 * visible, showSearchIntroDialog may show a notice. A preference flag stops that notice from
 * showing twice.
 */
package com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.R;

public class SexMyFreeMp3sFragment extends Fragment {

    private WebView webView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sex_activity_my_free_mp3s, container, false);
        webView = view.findViewById(R.id.webView);
        setUpWebView();
        TextView tv_placeholder = view.findViewById(R.id.tv_sex_vip_majia_placeholder);
        tv_placeholder.setVisibility(View.GONE);
        return view;
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        // onHiddenChanged covers fragments shown and hidden by transactions, and
        // setUserVisibleHint covers pager pages. Both lead to the same one-time dialog.
        if (!hidden) {
            showSearchIntroDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clearCache(true) also removes disk cache files before destroy frees the view. This
        // relies on onCreateView having set webView.
        webView.clearCache(true);
        webView.destroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showSearchIntroDialog();
        }
    }

    // Shows the introduction dialog only once, remembered in the "setting" preferences
    private void showSearchIntroDialog() {
        // getActivity returns null while the fragment is detached, and setUserVisibleHint can
        // arrive then. In that case nothing happens and the flag stays true, so the dialog can
        // still show later.
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
            // The default of true means a fresh install shows the dialog once. The flag is written
            // false right after show(), not on Ok, so closing the dialog any other way also counts
            // as shown.
            if (preferences.getBoolean("isShowWebSearchIntroductionDialog",true)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("VIP Search Introduction")
                        .setMessage("Due to the huge VIP music resources, the search may not be responded. Please try again.Or please check the network and restart the app.")
                        .setPositiveButton("Ok", SexMyFreeMp3sFragment::onIntroDialogOk)
                        .show();
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                editor.putBoolean("isShowWebSearchIntroductionDialog", false);
                editor.apply();
            }
        }
    }

    /**
     * Left empty because the positive button closes the dialog by itself.
     */
    private static void onIntroDialogOk(DialogInterface dialog, int which) {
    }
    @SuppressLint("SetJavaScriptEnabled")
    protected void setUpWebView() {
        // A plain WebViewClient keeps page navigations inside this WebView instead of passing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new FragmentPopupChromeClient());
        String oldUA = webView.getSettings().getUserAgentString();

        final WebSettings settings = webView.getSettings();
        settings.setUserAgentString(oldUA);

        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.loadUrl("https://my-free-mp3s.com/");
        // Schedules one reload 1000 ms after the first load. The Handler is bound to the main
        // looper, so reload runs on the UI thread, which WebView needs.
        new Handler(Looper.getMainLooper())  .postDelayed(this::reloadWebView, 1000);
    }


    private void reloadWebView(){
        webView.reload();

    }
    class FragmentPopupChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            final WebView newWebView = new WebView(webView.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    // Returning true for every URL keeps the pop-up WebView empty. Only matching
                    // links start SexWebActivity, here with null as the third argument.
                    if (url.startsWith("https://unrefs.me/")) {
                        SexWebActivity.start(view.getContext(), url, null);
                    }

                    return true;
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView webView) {
            super.onCloseWindow(webView);
        }
    }
}
