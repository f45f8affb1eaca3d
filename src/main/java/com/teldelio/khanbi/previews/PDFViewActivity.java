/*
 * Renders a PDF natively with PDFView, taking the link from the intent extra. A link starting with
 * 'http' is opened on a background thread by PdfFetcher, and the stream goes to PDFView on the
 * main thread; any other link is treated as a local file path. Both paths set up the viewer the
 * same way and share two listeners. mOnLoadCompleteListener reveals the document and zoom controls
 * and hides the progress bar, and mOnPageChangeListener keeps the page label current. The zoom
 * buttons step the zoom by 1.0, between 1.0 and the viewer's maximum.
 */
package com.teldelio.khanbi.previews;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.logging.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PDFViewActivity extends BasePreviewActivity implements View.OnClickListener {
    
    private static final String TAG = PDFViewActivity.class.getSimpleName();
    
    private PDFView mPDFView;
    private ProgressBar mProgressBar;
    private RelativeLayout mPDFContainer;
    private TextView mPageCountLabel;
    private LinearLayout mZoomControlsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);
        String pdfLink = getIntent().getStringExtra(BasePreviewActivity.KEY_PREVIEW_LINK);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mPDFContainer = (RelativeLayout) findViewById(R.id.pdf_container);
        mPageCountLabel = (TextView) findViewById(R.id.page_count_label);
        mZoomControlsLayout = (LinearLayout) findViewById(R.id.zoom_controls);

        mPDFView = (PDFView) findViewById(R.id.pdfView);

        findViewById(R.id.zoom_in_button).setOnClickListener(this);
        findViewById(R.id.zoom_out_button).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
        // With no link nothing is loaded, and the progress bar keeps showing.
        if (pdfLink != null) {
            if (pdfLink.startsWith("http")) {
                new PdfFetcher().execute(pdfLink);
            } else {
                mPDFView.fromFile(new File(pdfLink)).enableSwipe(true) // allows to block changing pages using swipe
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
            }
        }
    }
    
    private OnLoadCompleteListener mOnLoadCompleteListener = new OnLoadCompleteListener() {
        @Override
        public void loadComplete(int nbPages) {
            mPDFContainer.setVisibility(View.VISIBLE);
            mZoomControlsLayout.setVisibility(View.VISIBLE);
            // isShown is false when the bar or one of its ancestors is not visible, and then the
            // bar is left as it is.
            if (mProgressBar != null && mProgressBar.isShown()) {
                mProgressBar.setVisibility(View.GONE);
            }
            // The label starts at page 1 of nbPages; a 12-page file fills the page_count format
            // with 1 and 12.
            mPageCountLabel.setText(String.format(getString(R.string.page_count), 1, nbPages));
        }
    };
    
    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageChanged(int page, int pageCount) {
            // Uses the page number and count reported by the viewer, in the same format as the
            // first label.
            mPageCountLabel.setText(String.format(getString(R.string.page_count), page, pageCount));
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.close_button:
                finish();
                break;
            case R.id.zoom_out_button:
                zoomOut();
                break;
            case R.id.zoom_in_button:
                zoomIn();
                break;
        }
    }

    /**
     * Zoom changes in steps of 1.0 and never goes below 1.0; for example 2.5 becomes 1.5, and then
     * 1.0.
     */
    private void zoomOut() {
        try {
            // Not zooming out below 1.0F
            if(mPDFView.getZoom() > 1.0F) {
                mPDFView.zoomWithAnimation(Math.max(1.0F, mPDFView.getZoom() - 1.0F));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds 1.0 only while the current zoom is below getMaxZoom; with a maximum of 3.0, zoom 1.0
     * goes to 2.0 and then 3.0, after which presses do nothing.
     */
    private void zoomIn() {
        try {
            Logger.d(TAG, "max zoom: "+mPDFView.getMaxZoom()+" current zoom: "+mPDFView.getZoom());
            if(mPDFView.getZoom() < mPDFView.getMaxZoom()) {
                mPDFView.zoomWithAnimation(mPDFView.getZoom() + 1.0F);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the connection and its input stream off the main thread and returns the stream unread;
     * PDFView reads it after onPostExecute hands it over. Any failure, such as a malformed URL or
     * a network error, is printed and yields null.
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
