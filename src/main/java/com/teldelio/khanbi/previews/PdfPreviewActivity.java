/*
 * Shows a PDF by loading its URL-encoded link into Google's embedded document viewer in a WebView.
 * Once the page finishes loading, the WebView is revealed and the progress bar hidden. As in the
 * spreadsheet preview, onPageFinished runs a script that removes the first element with a fixed
 * class name. The class also declares native rendering pieces: PdfFetcher opens a link's stream on
 * a background thread and hands it to PDFView, whose load and page listeners show the container
 * and keep the page label current.
 */
package com.teldelio.khanbi.previews;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.teldelio.khanbi.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PdfPreviewActivity extends BasePreviewActivity {
    
    public static final String TAG = PdfPreviewActivity.class.getSimpleName();

    private PDFView mPDFView;
    private ProgressBar mProgressBar;
    private RelativeLayout mPDFContainer;
    private TextView mPageCountLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_pdf_preview);
        String pdfLink = getIntent().getStringExtra(BasePreviewActivity.KEY_PREVIEW_LINK);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mPDFContainer = (RelativeLayout) findViewById(R.id.pdf_container);
        mPageCountLabel = (TextView) findViewById(R.id.page_count_label);
        final WebView webView = (WebView) findViewById(R.id.web_view);
        // Stays invisible until onPageFinished, so the page appears only after the script has been
        // issued.
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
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
        webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(pdfLink));

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    
    /**
     * Shows the container and sets the label to page 1 of nbPages; 12 pages fill the page_count
     * format with 1 and 12.
     */
    private OnLoadCompleteListener mOnLoadCompleteListener = new OnLoadCompleteListener() {
        @Override
        public void loadComplete(int nbPages) {
            mPDFContainer.setVisibility(View.VISIBLE);
            mPageCountLabel.setText(String.format(getString(R.string.page_count), 1, nbPages));
        }
    };
    
    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageChanged(int page, int pageCount) {
            mPageCountLabel.setText(String.format(getString(R.string.page_count), page, pageCount));
        }
    };

    /**
     * Opens the connection and its input stream off the main thread and returns the stream unread,
     * for PDFView to read in onPostExecute. Any failure, such as a malformed URL or a network
     * error, is printed and yields null.
     */
    private class PdfFetcher extends AsyncTask<String, Void, InputStream> {
        
        @Override
        protected InputStream doInBackground(String... urls) {
            InputStream inputStream = null;
            try {
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                inputStream = urlConnection.getInputStream();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            super.onPostExecute(inputStream);
            // A null stream means the fetch failed, so an alert with the preview_load_error text
            // appears instead of the document.
            if (inputStream != null) {
                mPDFView.fromStream(inputStream).enableSwipe(true) // allows to block changing pages using swipe
                        .enableDoubletap(true)
                        .swipeVertical(true)
                        .defaultPage(1)
                        .onLoad(mOnLoadCompleteListener)
                        .onPageChange(mOnPageChangeListener)
                        .showMinimap(false)
                        .enableAnnotationRendering(false)
                        .password(null)
                        .showPageWithAnimation(false)
                        .load();
            } else {
                showAlertMessage(getString(R.string.preview_load_error), false);
            }
        }
    }
}
