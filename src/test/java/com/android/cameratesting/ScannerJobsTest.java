/*
 * Drives the scanner screens under Robolectric as a user would, starting from MainActivity and
 * handing on from screen to screen. The intent a screen started for a result is read from its
 * shadow, the next activity is built from it, and the finished screen's result is returned with
 * receiveResult against that same request. Pages travel between screens in Singelton.lstImages.
 * Background work is awaited with waitFor, which runs the main looper until fields such as
 * isOperatable, transformedBmp or isClickPossible change. The screens' photos come from writePhoto
 * and are judged by sampled brightness and the place of a dark mark, not by exact pixels.
 */
package com.android.cameratesting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.android.cameratesting.multiselection.MultiScanSelectionActivity;
import com.android.cameratesting.opencv.image.processing.ImageProcess;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.dialogs.SaveAsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The scanner's jobs, each run from MainActivity as the app starts it, on a photo of a light page
 * (380 x 580 px, a dark mark in its top-left corner) lying on a darker background.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest {

    /**
     * Page corners in the 600 x 800 photo, clockwise from top left. writePhoto draws the page from
     * them and onPageCorner accepts points within 15 px of any of them. The edges are about 380 px
     * (for example (120, 100) to (500, 120)) and 580 px long, the sizes the crop checks expect.
     */
    private static final double[][] PAGE = {{120, 100}, {500, 120}, {480, 700}, {100, 680}};

    /** FileProvider keeps the folders it has seen in a static map; every test has new ones. */
    @Before
    public void forgetEarlierTestFolders() throws Exception {
        // Reached by reflection because the field is private; without clearing it, a later test
        // would resolve content links against the folders of an earlier test's app.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void c1_photoOrGalleryPickOpensTheCornerScreen() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.camera_button).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(Singelton.lstImages.isEmpty());

        // takePhoto writes the photo to the camera's EXTRA_OUTPUT link, so this page takes the
        // camera path, which starts the corner screen with orientation 0.
        Intent corners = takePhoto(main);
        assertEquals(ROISelActivity.class.getName(), corners.getComponent().getClassName());
        assertEquals(0, corners.getIntExtra("ORIENTATION", -1));
        Package4Image page = Singelton.lstImages.get(0);
        Bitmap view = BitmapFactory.decodeFile(page.strViewImage);
        Bitmap process = BitmapFactory.decodeFile(page.strProcessImage);
        // The processing picture keeps the photo's full 600 x 800 while the view picture is
        // smaller; rate4Processing is the factor between their widths, e.g. a 450 px view picture
        // gives 600 / 450 ≈ 1.33.
        assertEquals(600, process.getWidth());
        assertEquals(800, process.getHeight());
        assertTrue(view.getHeight() < 800);
        assertEquals(600.0 / view.getWidth(), page.rate4Processing, 1e-9);
        assertFalse(Singelton.isGalleryMode);

        main.findViewById(R.id.gallery_button).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        File picked = new File(main.getCacheDir(), "picked.jpg");
        // The gallery answer is a plain file link into the app's cache, not the camera's provider
        // link.
        writePhoto(new FileOutputStream(picked));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(ROISelActivity.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(1, Singelton.lstImages.size());
        assertTrue(Singelton.isGalleryMode);

        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }

    @Test
    public void c2_cornersAreFoundMovedRotatedAndCropped() throws Exception {
        ROISelActivity roi = cornerScreen(start(MainActivity.class, null));
        CustomFrameLayout frame = (CustomFrameLayout) roi.findViewById(R.id.capture_view);
        double rate = Singelton.lstImages.get(0).rate4Processing;
        for (int i = 0; i < 8; i += 2) {
            // Handle to processing pixels: subtract the shown image's left or top, divide by the
            // frame's display rate to get view-picture pixels, then multiply by rate4Processing;
            // only the even entries, the corners, are read.
            double x = (frame.ptsIndicator[i].x - frame.bkImageRect.left) / frame.rate * rate;
            double y = (frame.ptsIndicator[i].y - frame.bkImageRect.top) / frame.rate * rate;
            assertTrue("corner at " + x + "," + y, onPageCorner(x, y));
        }

        // an outline dented at an upright left edge, whose opposite edge passes above it, stays as
        // dragged (the whole picture's corners: 0 bottom left, 2 bottom right, 4 top right, 6 top left)
        roi.findViewById(R.id.btnRetrieve).performClick();
        Point bottomRight = frame.ptsIndicator[2].clone();
        // In view pixels, handle 6 moves (+30, +100) and handle 0 (+30, 0), which keeps the left
        // edge upright; handle 4 then moves 1000 px left, far past that edge.
        drag(frame, 6, 30, 100);
        drag(frame, 0, 30, 0);
        drag(frame, 4, -1000, 0);
        assertEquals(bottomRight, frame.ptsIndicator[2]);
        // Retrieve again, so the next check starts from the whole picture's corners rather than
        // the outline made by the drags.
        roi.findViewById(R.id.btnRetrieve).performClick();

        Point before = frame.ptsIndicator[0].clone();
        View handle = frame.getChildAt(0);
        // Touch coordinates are relative to the handle, so a down at (5, 5) and a move to (8, 7)
        // must shift corner 0 by exactly (3, 2).
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 8, 7, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 8, 7, 0));
        assertEquals(before.x + 3, frame.ptsIndicator[0].x, 0.01);
        assertEquals(before.y + 2, frame.ptsIndicator[0].y, 0.01);

        roi.findViewById(R.id.btnRotCW).performClick();
        roi.findViewById(R.id.btnSelect).performClick();
        Intent next = shadowOf(roi).getNextStartedActivityForResult().intent;
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        // With FORWARD_RESULT the result screen's answer skips the corner screen, which finishes,
        // and goes to whoever started it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(roi.isFinishing());
        // turned a quarter clockwise: the page lies on its side with its mark at the top right
        Bitmap crop = BitmapFactory.decodeFile(Singelton.lstImages.get(0).strCroppedImage);
        // The 380 x 580 page comes out about 580 x 380; its mark, about 15% down the upright page,
        // is about 85% across after the clockwise quarter turn.
        assertEquals(580, crop.getWidth(), 30);
        assertEquals(380, crop.getHeight(), 30);
        assertPage(crop, 0.85, 0.2);
    }

    @Test
    public void c3_effectsBrightnessContrastRotateAndRecrop() throws Exception {
        // the page turned a quarter clockwise on the corner screen before Select
        ROISelActivity roi = cornerScreen(start(MainActivity.class, null));
        roi.findViewById(R.id.btnRotCW).performClick();
        roi.findViewById(R.id.btnSelect).performClick();
        ResultActivity result = resultScreen(shadowOf(roi).getNextStartedActivityForResult().intent);
        // Auto, tile 0, is the effect chosen when the result screen opens.
        assertEquals(0, highlighted(result));
        Bitmap auto = shown(result);
        // Each choice, including going back to 0 and 3, must produce a new bitmap of Auto's exact
        // size, so no effect crops or scales.
        for (int tag : new int[] {1, 2, 3, 4, 5, 0, 3}) {
            Bitmap previous = shown(result);
            chooseEffect(result, tag);
            assertNotSame(previous, shown(result));
            assertEquals(auto.getWidth(), shown(result).getWidth());
            assertEquals(auto.getHeight(), shown(result).getHeight());
        }
        chooseEffect(result, 4);
        // Tile 4's picture is grey: the middle pixel has equal red, green and blue.
        int pixel = shown(result).getPixel(auto.getWidth() / 2, auto.getHeight() / 2);
        assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        chooseEffect(result, 3);

        // magic is tile 3's sampled mean; brightness at 10 or contrast at 20 must each darken it
        // by more than 20 levels.
        double magic = mean(shown(result));
        result.findViewById(R.id.btnBrightness).performClick();
        ((SeekBar) result.findViewById(R.id.prgBrightness)).setProgress(10);
        assertTrue(mean(shown(result)) < magic - 20);
        result.findViewById(R.id.btnBrightness).performClick();
        result.findViewById(R.id.btnContrast).performClick();
        ((SeekBar) result.findViewById(R.id.prgContrast)).setProgress(20);
        assertTrue(mean(shown(result)) < magic - 20);
        result.findViewById(R.id.btnContrast).performClick();
        // the effect strip comes back through the effects button, pressed twice
        result.findViewById(R.id.btnOption).performClick();
        result.findViewById(R.id.btnOption).performClick();
        // an effect chosen again after an adjustment shows its own result again
        chooseEffect(result, 1);
        chooseEffect(result, 3);
        // The magic-colour picture must not be a bitmap recycled by the adjustments, and its mean
        // within 1 of the first one shows the slider settings are not applied to the effect chosen
        // again.
        assertFalse(shown(result).isRecycled());
        assertEquals(magic, mean(shown(result)), 1);

        // A clockwise turn swaps the shown picture's width and height.
        result.findViewById(R.id.btnRotateCW).performClick();
        assertEquals(auto.getHeight(), shown(result).getWidth());
        assertEquals(auto.getWidth(), shown(result).getHeight());

        // the re-crop shows the picture turned as on the corner screen, with the corners on the page
        recrop(result);
        Bitmap crop = BitmapFactory.decodeFile(Singelton.lstImages.get(0).strCroppedImage);
        assertEquals(580, crop.getWidth(), 30);
        assertEquals(380, crop.getHeight(), 30);
        assertPage(crop, 0.85, 0.2);
        // Within 2 px of Auto's width from before the result-screen turn: the re-crop keeps the
        // corner screen's quarter turn but not the later one.
        assertEquals(auto.getWidth(), shown(result).getWidth(), 2);
        // the Auto picture shows, and so does the Auto tile; Magic color can be chosen again
        assertEquals(0, highlighted(result));
        Bitmap recropped = shown(result);
        // A new bitmap for tile 3 after the re-crop shows the effect is computed again on the new
        // crop.
        chooseEffect(result, 3);
        assertNotSame(recropped, shown(result));
    }

    @Test
    public void c4_batchOfThreeIsReviewedAndOnePageDeleted() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        // Three photos in batch mode; each crop is upright, about 380 x 580, with the mark 18%
        // across and 15% down, as writePhoto draws it.
        MultiScanSelectionActivity review = review(main, 3);
        for (Package4Image page : Singelton.lstImages) {
            Bitmap crop = BitmapFactory.decodeFile(page.strCroppedImage);
            assertEquals(380, crop.getWidth(), 30);
            assertEquals(580, crop.getHeight(), 30);
            assertPage(crop, 0.18, 0.15);
        }
        RecyclerView list = (RecyclerView) review.findViewById(R.id.recyclerView);
        // a second tap before the list is laid out again does not crash the review
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        // Selecting a row shows the delete button; deleting must leave two rows and two pages.
        assertEquals(View.VISIBLE, review.findViewById(R.id.delete_button).getVisibility());
        review.findViewById(R.id.delete_button).performClick();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(2, Singelton.lstImages.size());

        ResultActivity result = pagesResult(review);
        // After the deletion, the second page's index is 1, so indices follow list positions.
        assertEquals(1, Singelton.lstImages.get(1).index);
        assertEquals(0, highlighted(result));
        chooseEffect(result, 4);
        assertEquals(4, highlighted(result));
        // the next page shows its Auto picture, and the Auto tile is the highlighted one
        showPage(result, 1);
        // sel_tag and the highlight start again from Auto on the new page instead of keeping page
        // 0's tile 4.
        assertEquals(0, result.sel_tag);
        assertEquals(0, highlighted(result));
        chooseEffect(result, 4);
        assertEquals(4, result.sel_tag);
        assertEquals(4, highlighted(result));

        // Re-cropping page 1 must write a new crop path for it, leave page 0's path as it was, and
        // bring the highlight back to Auto.
        String firstPage = Singelton.lstImages.get(0).strCroppedImage;
        recrop(result);
        assertEquals(0, highlighted(result));
        Bitmap crop = BitmapFactory.decodeFile(Singelton.lstImages.get(1).strCroppedImage);
        assertEquals(380, crop.getWidth(), 30);
        assertEquals(580, crop.getHeight(), 30);
        assertPage(crop, 0.18, 0.15);
        assertNotEquals(firstPage, Singelton.lstImages.get(1).strCroppedImage);
        assertEquals(firstPage, Singelton.lstImages.get(0).strCroppedImage);

        // a page whose cropped picture cannot be loaded says so, and the pages can still be turned
        assertTrue(new File(firstPage).delete());
        NonSwipeableViewPager pager = (NonSwipeableViewPager) result.findViewById(R.id.myviewpager);
        pager.setCurrentItem(0);
        waitFor(() -> "The file could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pager.isEnable);
    }

    @Test
    public void c5_savesTheCroppedPagesAsPngAndPdf() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ResultActivity result = singlePageResult(main);
        // The PNG answer of a single page goes to MainActivity under the corner request, thanks to
        // the forwarded result, and MainActivity then finishes with SCANNED_FILE_PATH.
        save(result, R.id.png_buton);
        answer(result, main, cornersIntent);
        File png = new File(savedFile(main));
        assertTrue(png.getName().endsWith(".png"));
        Bitmap page = BitmapFactory.decodeFile(png.getPath());
        assertEquals(380, page.getWidth(), 30);
        assertEquals(580, page.getHeight(), 30);
        assertPage(page, 0.18, 0.15);

        main = start(MainActivity.class, null);
        MultiScanSelectionActivity review = review(main, 2);
        // review and pagesResult set reviewIntent and resultIntent again for this second run.
        result = pagesResult(review);
        // recreated with the dialog open (by a configuration change, say), the screen shows no dialog
        // that cannot answer any more; Save opens one that does
        result.findViewById(R.id.btnSave).performClick();
        // Idle so the save dialog is really shown before the screen is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate tears the activity down and builds a new instance from the same controller;
        // result must then point to the new one.
        resultController.recreate();
        ResultActivity recreated = resultController.get();
        waitFor(() -> recreated.transformedBmp != null && recreated.isClickPossible);
        result = recreated;
        for (Fragment fragment : result.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof SaveAsDialog);
        }
        // Page 1 is turned before the PDF save, so the PDF's second image is about 580 x 380 while
        // the first stays 380 x 580.
        showPage(result, 1);
        result.findViewById(R.id.btnRotateCW).performClick();
        save(result, R.id.pdf_button);
        // The PDF answer goes back in two hops: from the result screen to review under
        // resultIntent, then from review to MainActivity under reviewIntent.
        answer(result, review, resultIntent);
        answer(review, main, reviewIntent);
        String pdf = savedFile(main);
        assertTrue(pdf.endsWith(".pdf"));
        PdfReader reader = new PdfReader(pdf);
        assertEquals(2, reader.getNumberOfPages());
        // one page per kept page, each the cropped page; the second one turned
        assertEquals(380, imageSize(reader, 1)[0], 30);
        assertEquals(580, imageSize(reader, 1)[1], 30);
        assertEquals(580, imageSize(reader, 2)[0], 30);
        assertEquals(380, imageSize(reader, 2)[1], 30);
    }

    @Test
    public void processingStepsNoScreenStartsYet() throws Exception {
        start(MainActivity.class, null);
        // a page is found where the table's hue or the page's saturation reads 128 or more
        MatOfPoint page = new MatOfPoint(Arrays.stream(PAGE).map(c -> new Point(c[0], c[1])).toArray(Point[]::new));
        double[][][] tableAndPage = {{{130, 110, 120}, {40, 200, 40}}, {{244, 244, 238}, {200, 40, 40}}};
        for (double[][] colours : tableAndPage) {
            Mat photo = new Mat(800, 600, CvType.CV_8UC4, new Scalar(colours[0][0], colours[0][1], colours[0][2], 255));
            Imgproc.fillPoly(photo, Arrays.asList(page), new Scalar(colours[1][0], colours[1][1], colours[1][2], 255));
            Point[] corners = ImageProcess.getColorPaperRegion_(photo);
            assertNotNull(corners);
            for (Point corner : corners) {
                assertTrue("corner at " + corner, onPageCorner(corner.x, corner.y));
            }
        }
        // the darkest text stays dark in the text extraction
        Mat text = new Mat(800, 600, CvType.CV_8UC4, Scalar.all(255));
        // A 2 px black bar from x 100 to 500 at y 300 to 302; its pixel at row 301, column 300
        // must read exactly 0 after textExtract.
        Imgproc.rectangle(text, new Point(100, 300), new Point(500, 302), new Scalar(0, 0, 0, 255), -1);
        assertEquals(0, ImageProcess.textExtract(text).get(301, 300)[0], 0);
        // a character taller than its line's first box, at the top edge, is aligned inside the image
        Mat line = new Mat(100, 200, CvType.CV_8UC4, Scalar.all(255));
        // A 7 x 7 box at y 6 to 13 opens the line; the 7 x 29 character at x 40 to 47 touches the
        // top edge, and its pixel (43, 25) must still be black in the returned bitmap.
        Imgproc.rectangle(line, new Point(20, 6), new Point(27, 13), new Scalar(0, 0, 0, 255), -1);
        Imgproc.rectangle(line, new Point(40, 0), new Point(47, 29), new Scalar(0, 0, 0, 255), -1);
        assertEquals(Color.BLACK, ImageProcess.TextLineDetect(line).getPixel(43, 25));
    }

    // ---- the app's steps, as a user takes them

    private Intent cornersIntent;
    /**
     * Requests that screens were started under, kept so answer() can deliver each result against
     * the right one; JUnit makes a new instance for each test, so they start null.
     */
    private Intent reviewIntent;
    private Intent resultIntent;

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Takes a photo through the camera button; returns the screen MainActivity opens next. */
    private static Intent takePhoto(MainActivity main) throws Exception {
        main.findViewById(R.id.camera_button).performClick();
        ShadowActivity shadow = shadowOf(main);
        // Writes the photo through the content resolver to the EXTRA_OUTPUT link, as a camera app
        // would, and answers RESULT_OK with no data.
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(main.getContentResolver().openOutputStream(output));
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        // Null when MainActivity starts nothing, as review() expects in batch mode.
        return next == null ? null : next.intent;
    }

    private ROISelActivity cornerScreen(MainActivity main) throws Exception {
        // Kept so c5 can return the result screen's answer under the request that opened the
        // corner screen.
        cornersIntent = takePhoto(main);
        ROISelActivity roi = start(ROISelActivity.class, cornersIntent);
        waitFor(() -> roi.isOperatable);
        return roi;
    }

    private ResultActivity singlePageResult(MainActivity main) throws Exception {
        ROISelActivity roi = cornerScreen(main);
        roi.findViewById(R.id.btnSelect).performClick();
        return resultScreen(shadowOf(roi).getNextStartedActivityForResult().intent);
    }

    private MultiScanSelectionActivity review(MainActivity main, int pages) throws Exception {
        main.findViewById(R.id.batch_mode).performClick();
        for (int i = 0; i < pages; i++) {
            // In batch mode no screen opens per photo, and the done button counts the pages, e.g.
            // "Review 3 pages".
            assertNull(takePhoto(main));
        }
        Button done = (Button) main.findViewById(R.id.done_button);
        assertEquals("Review " + pages + " pages", done.getText().toString());
        done.performClick();
        reviewIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        MultiScanSelectionActivity review = start(MultiScanSelectionActivity.class, reviewIntent);
        RecyclerView list = (RecyclerView) review.findViewById(R.id.recyclerView);
        // Waits until the list has one row per page before the review is used.
        waitFor(() -> list.getChildCount() == pages);
        return review;
    }

    private ResultActivity pagesResult(MultiScanSelectionActivity review) throws Exception {
        review.findViewById(R.id.done_button).performClick();
        resultIntent = shadowOf(review).getNextStartedActivityForResult().intent;
        return resultScreen(resultIntent);
    }

    /** The controller of the result screen started last. */
    private static ActivityController<ResultActivity> resultController;

    private static ResultActivity resultScreen(Intent intent) throws Exception {
        // resultController is static, so it keeps the last result screen built; c5 recreates that
        // screen through it.
        resultController = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        ResultActivity result = resultController.get();
        // Both are set only when the screen's background processing has finished; pressing buttons
        // earlier would race it.
        waitFor(() -> result.transformedBmp != null && result.isClickPossible);
        return result;
    }

    private static void chooseEffect(ResultActivity result, int tag) throws Exception {
        result.thumbSelButton[tag].performClick();
        // isClickPossible is waited on again because each effect is computed in the background.
        waitFor(() -> result.isClickPossible);
        assertEquals(tag, result.sel_tag);
    }

    private static void showPage(ResultActivity result, int page) throws Exception {
        Bitmap before = result.transformedBmp;
        ((NonSwipeableViewPager) result.findViewById(R.id.myviewpager)).setCurrentItem(page);
        // A different transformedBmp is the sign that the new page was processed;
        // Singelton.selectedIndex must then follow the pager.
        waitFor(() -> result.transformedBmp != before && result.isClickPossible);
        assertEquals(page, Singelton.selectedIndex);
    }

    /** Opens the re-crop, checks that its corners sit on the page's own, and crops again. */
    private static void recrop(ResultActivity result) throws Exception {
        result.findViewById(R.id.btnCrop).performClick();
        CustomFrameLayout frame = (CustomFrameLayout) result.findViewById(R.id.capture_view);
        // The re-crop frame counts as ready once entry 7 of ptsBackup is set.
        waitFor(() -> frame.ptsBackup[7] != null);
        assertCornersOnPage(frame);
        Bitmap before = result.transformedBmp;
        // scanButton applies the re-crop; the result layout must be visible again afterwards.
        result.findViewById(R.id.scanButton).performClick();
        waitFor(() -> result.transformedBmp != before && result.isClickPossible);
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_layout).getVisibility());
    }

    private static void drag(CustomFrameLayout frame, int handle, float dx, float dy) {
        View view = frame.getChildAt(handle);
        // A down at (0, 0) and a move to (dx, dy) drag the handle by (dx, dy), as the 3 and 2 px
        // check in c2 shows.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, dy, 0));
    }

    private static void save(ResultActivity result, int button) {
        result.findViewById(R.id.btnSave).performClick();
        // Idle so the save dialog exists before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Hands the answer of a finished screen to the screen that started it for a result. */
    private static void answer(Activity from, Activity to, Intent request) {
        // The sender must already be finishing, so its result code and intent are final when they
        // are delivered.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static String savedFile(MainActivity main) {
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        return shadowOf(main).getResultIntent().getStringExtra("SCANNED_FILE_PATH");
    }

    // ---- the photo and checks

    private static void writePhoto(OutputStream out) throws Exception {
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        // Grey table; the page path is near-white and anti-aliased, and the mark's centre (190,
        // 180) is 70 px right of and 80 px below (120, 100), giving 70/380 ≈ 0.18 and 80/580 ≈
        // 0.14, the fractions assertPage checks.
        canvas.drawColor(0xff505050);
        Path page = new Path();
        page.moveTo((float) PAGE[0][0], (float) PAGE[0][1]);
        for (int i = 1; i < 4; i++) {
            page.lineTo((float) PAGE[i][0], (float) PAGE[i][1]);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xfff4f4ee);
        canvas.drawPath(page, paint);
        paint.setColor(0xff101010);
        canvas.drawRect(150, 140, 230, 220, paint);
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        // The stream is closed here, so each caller passes a fresh one.
        out.close();
    }

    /**
     * Each corner handle of the frame sits on a corner of the page in the picture the frame shows:
     * 12 px from it towards the middle of the four is the light page, 12 px away is the background.
     */
    private static void assertCornersOnPage(CustomFrameLayout frame) {
        double[][] corners = new double[4][];
        double middleX = 0;
        double middleY = 0;
        for (int i = 0; i < 4; i++) {
            // Handle position minus the shown image's origin, divided by rate, gives pixels of
            // bkBitmap.
            corners[i] = new double[] {(frame.ptsIndicator[2 * i].x - frame.bkImageRect.left) / frame.rate,
                    (frame.ptsIndicator[2 * i].y - frame.bkImageRect.top) / frame.rate};
            middleX += corners[i][0] / 4;
            middleY += corners[i][1] / 4;
        }
        for (double[] corner : corners) {
            // A point 12 px along the line to the centroid: a corner at (0, 0) with the centroid
            // at (30, 40) has length 50 and steps (7.2, 9.6) inward; the inward point must be
            // light and the outward one dark.
            double length = Math.hypot(middleX - corner[0], middleY - corner[1]);
            double dx = (middleX - corner[0]) / length * 12;
            double dy = (middleY - corner[1]) / length * 12;
            String at = "corner at " + corner[0] + "," + corner[1];
            assertEquals(at, 1, brightness(frame.bkBitmap, corner[0] + dx, corner[1] + dy));
            assertEquals(at, -1, brightness(frame.bkBitmap, corner[0] - dx, corner[1] - dy));
        }
    }

    /** 1 where the picture is light, -1 where it is dark, 0 off the picture or in between. */
    private static int brightness(Bitmap picture, double x, double y) {
        if (x < 0 || y < 0 || x >= picture.getWidth() || y >= picture.getHeight()) {
            return 0;
        }
        int c = picture.getPixel((int) x, (int) y);
        int sum = Color.red(c) + Color.green(c) + Color.blue(c);
        // A channel sum above 600 (mean over 200) is light and below 400 dark; JPEG edge pixels in
        // between give 0 and fail both checks.
        return sum > 600 ? 1 : sum < 400 ? -1 : 0;
    }

    private static boolean onPageCorner(double x, double y) {
        for (double[] corner : PAGE) {
            // 15 px tolerance around any of the four drawn corners.
            if (Math.hypot(corner[0] - x, corner[1] - y) < 15) {
                return true;
            }
        }
        return false;
    }

    /** The one effect tile shown highlighted, or -1 when none is. */
    private static int highlighted(ResultActivity result) {
        int tile = -1;
        // Six effect tiles; a highlighted tile has a non-transparent ColorDrawable background, and
        // finding two fails the test.
        for (int i = 0; i < 6; i++) {
            Drawable background = result.thumbSelButton[i].getBackground();
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() != Color.TRANSPARENT) {
                assertEquals("tiles " + tile + " and " + i + " are both highlighted", -1, tile);
                tile = i;
            }
        }
        return tile;
    }

    private static Bitmap shown(ResultActivity result) {
        return ((BitmapDrawable) result.resultView.getDrawable()).getBitmap();
    }

    /** The whole picture is the light page, with the dark mark at (fx, fy) of its size. */
    private static void assertPage(Bitmap bitmap, double fx, double fy) {
        assertTrue(mean(bitmap) > 200);
        // fx and fy are fractions of the size: fx 0.18 on a 380 px wide crop looks at x 68.
        int c = bitmap.getPixel((int) (fx * bitmap.getWidth()), (int) (fy * bitmap.getHeight()));
        // A channel sum under 300, a mean under 100, means the dark mark rather than the page.
        assertTrue(Color.red(c) + Color.green(c) + Color.blue(c) < 300);
    }

    private static double mean(Bitmap bitmap) {
        double sum = 0;
        for (int i = 0; i < 400; i++) {
            // A 20 x 20 grid: i % 20 picks the column and i / 20 the row, scaled by width / 20 or
            // height / 20, so i = 21 samples (w/20, h/20) and the last twentieth of each side is
            // never read.
            int c = bitmap.getPixel(i % 20 * bitmap.getWidth() / 20, i / 20 * bitmap.getHeight() / 20);
            sum += (Color.red(c) + Color.green(c) + Color.blue(c)) / 3.0;
        }
        return sum / 400;
    }

    private static int[] imageSize(PdfReader reader, int page) {
        PdfDictionary images = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // Takes the first XObject in the page's resources as its image, so each page is expected
        // to hold one.
        PdfStream image = (PdfStream) PdfReader.getPdfObject(images.get(images.getKeys().iterator().next()));
        return new int[] {image.getAsNumber(PdfName.WIDTH).intValue(), image.getAsNumber(PdfName.HEIGHT).intValue()};
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 60 s real-time limit; each round runs main-looper tasks due within 50 ms of Robolectric
        // time, then sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
