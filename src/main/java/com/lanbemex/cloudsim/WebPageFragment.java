/*
 * Shows a web page inside MainActivity and saves linked .jpg images to the public Pictures folder
 * through the system download manager. The URL arrives in the fragment arguments, and the page
 * loads in a WebView whose client keeps all navigation inside it. A download-complete receiver
 * reports each result with a toast. progressBar is shared by page loads and image downloads: it is
 * shown when either starts and hidden when a page finishes or fails or when any download
 * completes.
 */
package com.lanbemex.cloudsim;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hexin.hexincard.R;

import java.io.File;

import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionUtils;

public class WebPageFragment extends BaseFragment implements Marker {
    private View rootView;
    private WebView webView;
    private ProgressBar progressBar;
    private String url;
    private Context activityContext;
    private static WebPageFragment instance;

    public WebPageFragment() {
        webView = null;
        progressBar = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a "url" string, because onCreateView calls url.contains without
        // a null check.
        url = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.webview, container, false);
        activityContext = getActivity();
        // A URL containing "grzx" gets the personal title; every other URL gets the payment title.
        if(url.contains("grzx"))
            ((TextView) rootView.findViewById(R.id.headertitle)).setText(R.string.personal);
        else
            ((TextView) rootView.findViewById(R.id.headertitle)).setText(R.string.paymenttitle);
        initWebView();
        // Registered here and unregistered in onDestroyView, so each view creation pairs one
        // registration with one removal.
        activityContext.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return rootView;
    }

    private void initWebView(){
        webView = (WebView) rootView.findViewById(R.id.webview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        webView.requestFocus();
        webView.requestFocusFromTouch();
        // Pages are always fetched fresh and scaled to the screen width, with JavaScript, DOM
        // storage, script-opened windows and file access enabled.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon){
                if(progressBar!=null)
                    progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (progressBar != null && progressBar.isShown())
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String url){
                if(progressBar!=null && progressBar.isShown())
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL keeps navigation in this WebView: .jpg links are
                // saved as images instead of opened, and all other URLs are loaded here
                // explicitly.
                if(progressBar!=null)
                    progressBar.setVisibility(View.GONE);
                if(webView!=null) {
                    if(url.contains(".jpg")) {
                        Log.e("webView", "url redirect");
                        saveImage(url);
                    }else {
                        webView.loadUrl(url);
                    }
                }
                return true;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.e("webView", "downloadListener");
                // Only .jpg downloads are acted on; any other download the page starts is ignored.
                if(url.contains(".jpg")) {
                    saveImage(url);
                }
            }
        });
        // The first load starts only after the client and download listener are set; the next line
        // casts the host to MainActivity, so any other host throws, and registers this fragment as
        // its SIM state listener.
        webView.loadUrl(url);
        ((MainActivity)activityContext).setSimStateListener(this);
    }

    public void stopPageLoading(){
        // The bar is visible only between onPageStarted and onPageFinished or onReceivedError, or
        // during a download, so loading is stopped only when something is in progress.
        if(progressBar!=null && progressBar.isShown()){
            webView.stopLoading();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPageLoading();
        activityContext.unregisterReceiver(downloadCompleteReceiver);
    }

    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every completed download broadcast hides the bar, since one bar tracks both page
            // loads and image saves.
            progressBar.setVisibility(View.GONE);
            // A broadcast without an id yields -1, which isDownloadSuccessful checks like any
            // other id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (isDownloadSuccessful(downloadId)) {
                Toast.makeText(activityContext, "二维码已保存到相册", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activityContext, "二维码保存相册失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private boolean isDownloadSuccessful(long downloadId) {
        DownloadManager downloadManager = (DownloadManager) activityContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        // A missing cursor or no row for the id counts as failure, and the status must be exactly
        // successful, so a failed or paused download also returns false.
        if (cursor != null && cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            cursor.close();
            return status == DownloadManager.STATUS_SUCCESSFUL;
        }
        return false;
    }

    private void saveImage(final String url) {
        // Both storage permissions must already be granted; otherwise only an informational dialog
        // is shown, no permission is requested and the image is not saved.
        if(PermissionUtils.isGranted(activityContext, PermissionEnum.WRITE_EXTERNAL_STORAGE, PermissionEnum.READ_EXTERNAL_STORAGE)) {
            enqueueImageDownload(url);
        }else{
            new AlertDialog.Builder(activityContext)
                    .setTitle(R.string.permission_needed)
                    .setMessage(R.string.permission_authorize)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void enqueueImageDownload(final String url) {
        progressBar.setVisibility(View.VISIBLE);
        DownloadManager downloadManager = (DownloadManager) activityContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file name is guessed from the URL and reused as the notification title; the file
        // goes to the public Pictures directory.
        File destinationFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), URLUtil.guessFileName(url, null, null));
        request.setTitle(URLUtil.guessFileName(url, null, null));
        request.setDescription("下载二维码...");
        // The notification stays visible during the download and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(destinationFile));
        downloadManager.enqueue(request);
    }

    public boolean handleBackPress(){
        // Returns false when the WebView handled back by going to the previous page, and true when
        // there is no history, so the caller should handle back itself.
        boolean doBackPressed;
        Log.e("webview", "doBackPressed="+url);
        if (webView.canGoBack()) {
            webView.goBack();
            doBackPressed = false;
        } else {
            doBackPressed = true;
        }
        return doBackPressed;
    }
}
