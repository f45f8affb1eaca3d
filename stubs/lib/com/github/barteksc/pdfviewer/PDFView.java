/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView of the android-pdf-viewer library (not
 * served by any registry here). fromFile/fromStream(...)...load() reads the PDF off the main
 * thread, counts its pages with iText and tells OnLoadCompleteListener the count;
 * pages are numbered from 1. Where the platform's PdfRenderer works, the current page is drawn
 * fitted to the view's width; a fling (up/down, or left/right when not swipeVertical) turns the
 * page and tells OnPageChangeListener, a double tap zooms, a drag moves the zoomed page.
 */
package com.github.barteksc.pdfviewer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the library, which draws pages through its own Pdfium-based renderer, this stub counts
 * pages with iText and draws only the current page with the platform's PdfRenderer, so what it
 * shows can differ from the real view.
 */
public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;
    private static final long ZOOM_DURATION = 200;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector mGestureDetector;
    private Configurator mConfig;
    private int mPageCount;
    private int mCurrentPage;
    private float mZoom = MIN_ZOOM;
    private float mPanX;
    private float mPanY;
    private ValueAnimator mZoomAnimator;
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mRenderer;
    private Bitmap mPageBitmap;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mConfig == null || !mConfig.mSwipe || mZoom > MIN_ZOOM) {
                    return false;
                }
                float velocity = mConfig.mSwipeVertical ? velocityY : velocityX;
                float other = mConfig.mSwipeVertical ? velocityX : velocityY;
                if (Math.abs(velocity) <= Math.abs(other)) {
                    return false;
                }
                showPage(velocity < 0 ? mCurrentPage + 1 : mCurrentPage - 1, true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mZoom <= MIN_ZOOM) {
                    return false;
                }
                mPanX -= distanceX;
                mPanY -= distanceY;
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mConfig == null || !mConfig.mDoubletap) {
                    return false;
                }
                zoomWithAnimation(mZoom > MIN_ZOOM ? MIN_ZOOM : 2 * MIN_ZOOM);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(null, stream);
    }

    public float getZoom() {
        return mZoom;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    /**
     * Zooms to the given factor (1 = the page fits the view's width) over a short animation.
     */
    public void zoomWithAnimation(float zoom) {
        if (mZoomAnimator != null) {
            mZoomAnimator.cancel();
        }
        mZoomAnimator = ValueAnimator.ofFloat(mZoom, Math.max(MIN_ZOOM, Math.min(zoom, MAX_ZOOM)));
        mZoomAnimator.setDuration(ZOOM_DURATION);
        mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mZoom = (Float) animation.getAnimatedValue();
                if (mZoom <= MIN_ZOOM) {
                    mPanX = 0;
                    mPanY = 0;
                }
                invalidate();
            }
        });
        mZoomAnimator.start();
    }

    private void load(final Configurator config) {
        closeRenderer();
        mConfig = config;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = config.mFile;
                    if (file == null) {
                        file = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
                        file.deleteOnExit();
                        copy(config.mStream, new FileOutputStream(file));
                    }
                    final int pageCount = countPages(file);
                    final File pdfFile = file;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mConfig == config) {
                                onLoaded(pdfFile, pageCount);
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "Cannot read the PDF", e);
                }
            }
        }).start();
    }

    /**
     * The page count iText reads from the file; a file that is no PDF has 0 pages.
     */
    private static int countPages(File file) {
        try {
            PdfReader reader = new PdfReader(file.getAbsolutePath());
            int pages = reader.getNumberOfPages();
            reader.close();
            return pages;
        } catch (IOException e) {
            return 0;
        }
    }

    private void onLoaded(File file, int pageCount) {
        mPageCount = pageCount;
        openRenderer(file);
        if (mPageCount == 0 && mRenderer != null) {
            mPageCount = mRenderer.getPageCount();
        }
        if (mConfig.mOnLoad != null) {
            mConfig.mOnLoad.loadComplete(mPageCount);
        }
        showPage(mConfig.mDefaultPage - 1, false);
    }

    private void openRenderer(File file) {
        // Below API 21 this stub draws nothing and only reports the page count, while the library
        // draws pages on those versions too through its own renderer.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        try {
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFileDescriptor);
        } catch (Throwable e) {
            // No renderer on this platform or for this file: pages are counted, not drawn.
            Log.w(TAG, "PdfRenderer unavailable: " + e);
            closeRenderer();
        }
    }

    private void closeRenderer() {
        try {
            if (mRenderer != null) {
                mRenderer.close();
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
            }
        } catch (Throwable e) {
            Log.w(TAG, "Closing the renderer: " + e);
        }
        mRenderer = null;
        mFileDescriptor = null;
        mPageBitmap = null;
    }

    /**
     * Shows the page (counted from 0), kept within the document.
     */
    private void showPage(int page, boolean notify) {
        if (mPageCount == 0) {
            return;
        }
        int target = Math.max(0, Math.min(page, mPageCount - 1));
        boolean changed = target != mCurrentPage;
        mCurrentPage = target;
        renderPage();
        if (notify && changed && mConfig.mOnPageChange != null) {
            mConfig.mOnPageChange.onPageChanged(mCurrentPage + 1, mPageCount);
        }
    }

    private void renderPage() {
        mPageBitmap = null;
        if (mRenderer != null && mCurrentPage < mRenderer.getPageCount()) {
            try {
                PdfRenderer.Page page = mRenderer.openPage(mCurrentPage);
                int width = Math.max(getWidth(), page.getWidth());
                int height = Math.round(width * (float) page.getHeight() / page.getWidth());
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                mPageBitmap = bitmap;
            } catch (Throwable e) {
                Log.w(TAG, "Cannot draw page " + (mCurrentPage + 1) + ": " + e);
            }
        }
        mPanX = 0;
        mPanY = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageBitmap == null || getWidth() == 0) {
            return;
        }
        float scale = getWidth() * mZoom / mPageBitmap.getWidth();
        float pageWidth = mPageBitmap.getWidth() * scale;
        float pageHeight = mPageBitmap.getHeight() * scale;
        // The zoomed page moves no further than its edges.
        float maxPanX = Math.max(0, (pageWidth - getWidth()) / 2);
        mPanX = Math.max(-maxPanX, Math.min(mPanX, maxPanX));
        float top = pageHeight < getHeight() ? (getHeight() - pageHeight) / 2 : 0;
        mPanY = Math.max(Math.min(0, getHeight() - pageHeight), Math.min(mPanY, 0));
        canvas.save();
        canvas.translate((getWidth() - pageWidth) / 2 + mPanX, top + mPanY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(mPageBitmap, 0, 0, mPaint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mRenderer != null) {
            // Drawn again at the new width.
            renderPage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeRenderer();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * What load() reads and how the view behaves; each setter returns this for chaining.
     */
    public class Configurator {

        private final File mFile;
        private final InputStream mStream;
        private boolean mSwipe = true;
        private boolean mDoubletap = true;
        private boolean mSwipeVertical;
        private int mDefaultPage = 1;
        private OnLoadCompleteListener mOnLoad;
        private OnPageChangeListener mOnPageChange;

        private Configurator(File file, InputStream stream) {
            mFile = file;
            mStream = stream;
        }

        /**
         * Whether a fling turns the page.
         */
        public Configurator enableSwipe(boolean enable) {
            mSwipe = enable;
            return this;
        }

        /**
         * Whether a double tap zooms.
         */
        public Configurator enableDoubletap(boolean enable) {
            mDoubletap = enable;
            return this;
        }

        /**
         * Pages turn with up/down flings instead of left/right ones.
         */
        public Configurator swipeVertical(boolean vertical) {
            mSwipeVertical = vertical;
            return this;
        }

        /**
         * The page shown first, counted from 1.
         */
        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            mOnLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mOnPageChange = listener;
            return this;
        }

        /**
         * This view draws no minimap either way.
         */
        public Configurator showMinimap(boolean show) {
            return this;
        }

        /**
         * Pages are drawn for display, which shows their annotations either way.
         */
        public Configurator enableAnnotationRendering(boolean enable) {
            // The flag is ignored here, while in the library it decides whether annotations are
            // drawn.
            return this;
        }

        /**
         * Only documents without a password can be drawn.
         */
        public Configurator password(String password) {
            // The password is ignored here, while the library passes it on so that encrypted
            // documents can be opened.
            return this;
        }

        /**
         * Pages change at once, without an animation, either way.
         */
        public Configurator showPageWithAnimation(boolean animate) {
            // The flag is ignored here, while in the library it makes a page change scroll with an
            // animation.
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
