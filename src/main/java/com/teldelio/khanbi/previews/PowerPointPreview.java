package com.teldelio.khanbi.previews;

/**
 * Shows a presentation link the way ExcelPreviewActivity shows spreadsheets and documents: in the
 * Google Docs viewer inside a WebView.
 */
public class PowerPointPreview extends ExcelPreviewActivity {
}
