/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener of the
 * android-pdf-viewer library (not served by any registry here): told when PDFView has read a
 * document, with its number of pages.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
