/*
 * Shows a spreadsheet by loading its URL-encoded link into Google's embedded document viewer
 * inside a WebView, with a progress bar showing until the page finishes. When loading finishes,
 * injected JavaScript removes the first element with a fixed class name, then the progress bar is
 * hidden and the WebView revealed. The close button finishes the activity, the download callbacks
 * only log, and the two viewer listener fields have empty bodies.
 */
package com.teldelio.khanbi.previews;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.utils.Downloader;

import java.io.File;

public class ExcelPreviewActivity extends BasePreviewActivity implements Downloader.DownloadListener {

    private final static String TAG = ExcelPreviewActivity.class.getSimpleName();
    private ProgressBar mProgressBar;
    private OnLoadCompleteListener mOnLoadCompleteListener = new OnLoadCompleteListener() {
        @Override
        public void loadComplete(int nbPages) {
        }
    };
    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageChanged(int page, int pageCount) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_excel_preview);
        String excelLink = getIntent().getStringExtra(BasePreviewActivity.KEY_PREVIEW_LINK);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        final WebView webView = (WebView) findViewById(R.id.web_view);
        // JavaScript must be on both for the viewer page and for the javascript: URL run in
        // onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);
        // Kept invisible until onPageFinished, so the page appears only after the script has been
        // issued.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // If no element has that class, [0] is undefined and the script throws inside the
                // page; the Java steps after it still run.
                view.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();" +
                        " })()");
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
        // Encoding the link keeps its own '&' and '?' characters from being read as parameters of
        // the viewer address.
        webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(excelLink));

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onDownloadComplete(File file) {
        Logger.d(TAG, "file downloaded: " + file.getAbsolutePath());
    }

    @Override
    public void onDownloadFailed(String message) {
        Logger.d(TAG, "download failed: " + message);
    }

}
