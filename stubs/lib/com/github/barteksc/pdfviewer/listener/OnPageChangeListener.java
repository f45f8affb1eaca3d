/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnPageChangeListener of the
 * android-pdf-viewer library (not served by any registry here): told the page PDFView shows
 * (counted from 1) and the document's number of pages.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
