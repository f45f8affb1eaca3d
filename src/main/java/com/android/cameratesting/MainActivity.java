/*
 * Every picture, from the camera or the gallery, lands in the single cache file mCaptureFile and
 * goes through addPage, which decodes it, turns it upright by its EXIF tag and stores a view copy
 * scaled to the screen and a full-size process copy. onActivityResult routes by the REQ_* codes:
 * camera and gallery answers add a page, and a REQ_SCAN answer carrying KEY_SAVE_MODE is saved by
 * saveResult and closes the screen. Page state lives in Singelton's static fields, so resetPages
 * runs before a new single page or a mode switch to drop the old pages, orientations and results.
 * Batch pages are cropped at once by crop, which takes corners in view image pixels and the rate
 * that maps them onto the picture.
 */
package com.android.cameratesting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.cameratesting.multiselection.MultiScanSelectionActivity;
import com.android.cameratesting.opencv.image.processing.ImageProcess;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.dialogs.SaveAsDialog;
import com.teldelio.khanbi.utils.ExceptionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Entry of the scanner. Takes a photo or picks one from the gallery, one page or a batch, and
 * stores each as a Package4Image in Singelton. A single page goes to ROISelActivity for its
 * corners; batch pages are cropped here and reviewed in MultiScanSelectionActivity. The answer of
 * ResultActivity is written as a PNG or PDF file in the app's own storage, and its path goes back
 * to the caller as "SCANNED_FILE_PATH". Back answers RESULT_CANCELED.
 */
public class MainActivity extends AppCompatActivity {

    static {
        // Once per class loader, before any Mat exists.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    public static final String KEY_SCANNED_FILE_PATH = "SCANNED_FILE_PATH";
    /**
     * Request codes that onActivityResult tells apart; REQ_SCAN serves both ROISelActivity and
     * MultiScanSelectionActivity, whose answers are handled alike.
     */
    private static final int REQ_CAMERA = 1;
    private static final int REQ_GALLERY = 2;
    private static final int REQ_SCAN = 3;

    /** Where the camera writes, and where a picked image is copied to. */
    private File mCaptureFile;
    private Button mDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_main);

        // Singelton.initialize runs before resetPages clears its caches, and the mode flags then
        // start as single page from the camera.
        Singelton.initialize(this);
        resetPages();
        Singelton.isSingleMode = true;
        Singelton.isGalleryMode = false;
        Singelton.thumbHeight = getResources().getDimensionPixelSize(R.dimen.thumb_height);
        // A fixed name, so each new capture or picked image overwrites the last one; addPage reads
        // it as soon as the result arrives.
        mCaptureFile = new File(getCacheDir(), "capture.jpg");

        findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes through a content Uri from the FileProvider registered
                // under the package name plus ".provider"; the write grant lets it fill this app's
                // cache file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainActivity.this,
                        getPackageName() + ".provider", mCaptureFile));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQ_CAMERA);
            }
        });

        findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQ_GALLERY);
            }
        });

        ((CheckBox) findViewById(R.id.batch_mode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching mode drops every page taken so far, then refreshes the Done button's
                // visibility and count.
                Singelton.isSingleMode = !isChecked;
                resetPages();
                showPageCount();
            }
        });

        mDoneButton = (Button) findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Batch review; its answer comes back under REQ_SCAN, the same code the
                // single-page corner screen uses.
                startActivityForResult(new Intent(MainActivity.this, MultiScanSelectionActivity.class), REQ_SCAN);
            }
        });
        showPageCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything cancelled on the way leaves this screen open for another try.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            if (requestCode == REQ_CAMERA) {
                // The camera has already written the full picture into mCaptureFile through
                // EXTRA_OUTPUT.
                addPage(false);
            } else if (requestCode == REQ_GALLERY) {
                // The picked content is copied into mCaptureFile in 8 KiB reads until read returns
                // -1, so addPage can open it as a plain file together with its EXIF tag.
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(mCaptureFile);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                addPage(true);
            } else if (requestCode == REQ_SCAN && data != null && data.hasExtra("KEY_SAVE_MODE")) {
                File file = saveResult(data.getIntExtra("KEY_SAVE_MODE", 1),
                        data.getIntExtra("KEY_SELECTED_SAVE_METHOD", SaveAsDialog.METHOD_PDF));
                // The saved path goes back to this screen's caller, and the scanner closes.
                setResult(RESULT_OK, new Intent().putExtra(KEY_SCANNED_FILE_PATH, file.getAbsolutePath()));
                finish();
            }
        } catch (Exception e) {
            // Any failure, I/O or decoding included, is shown as a long toast and the screen stays
            // open.
            e.printStackTrace();
            Toast.makeText(this, ExceptionUtils.getErrorMessage(e), Toast.LENGTH_LONG).show();
        }
    }

    private void resetPages() {
        // Drops stored pages, orientations and results and points the selection back at page 0;
        // this method leaves curIndex alone, so file numbers keep counting up.
        Singelton.clearImageCache();
        Singelton.clearOrientations();
        Singelton.clearFinalResultCache();
        Singelton.selectedIndex = 0;
    }

    private void showPageCount() {
        // The Done button exists only in batch mode and shows how many pages are stored.
        mDoneButton.setVisibility(Singelton.isSingleMode ? View.GONE : View.VISIBLE);
        mDoneButton.setText(getString(R.string.review_pages, Singelton.lstImages.size()));
    }

    /**
     * Stores the picture in mCaptureFile, turned upright, as the next page. Views show the view
     * image turned a quarter clockwise, then back by orientation 0; the crop code takes the
     * process image in the turned frame (ROISelActivity turns it itself in single mode).
     */
    private void addPage(boolean fromGallery) throws Exception {
        Bitmap picture = BitmapFactory.decodeFile(mCaptureFile.getPath());
        int exif = new ExifInterface(mCaptureFile.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        // Only the three plain rotation tags are honoured; any other value, mirrored ones
        // included, counts as 0 degrees.
        int degrees = exif == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : exif == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : exif == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        picture = rotate(picture, degrees);

        // A single page replaces whatever was stored before it.
        if (Singelton.isSingleMode) {
            resetPages();
        }
        Singelton.isGalleryMode = fromGallery;

        android.graphics.Point screen = new android.graphics.Point();
        getWindowManager().getDefaultDisplay().getSize(screen);
        // Scales the longer side to the screen's longer side and never enlarges: a 4000x3000
        // picture on a 1920x1080 screen gives 1920/4000 = 0.48 and a 1920x1440 view image.
        double scale = Math.min(1.0, (double) Math.max(screen.x, screen.y)
                / Math.max(picture.getWidth(), picture.getHeight()));
        Bitmap view = Bitmap.createScaledBitmap(picture, (int) Math.round(picture.getWidth() * scale),
                (int) Math.round(picture.getHeight() * scale), true);

        // Files are numbered by curIndex, which deleting a page does not give back.
        int fileNumber = Singelton.curIndex++;
        Package4Image pack = new Package4Image();
        // The size before the add, so index equals the page's position in the list.
        pack.index = Singelton.lstImages.size();
        // Measured on the rounded view width, so it matches the stored view image: 4000/1920 ≈
        // 2.083 in the example above.
        pack.rate4Processing = (double) picture.getWidth() / view.getWidth();
        pack.strViewImage = Singelton.saveImageByType(this, view, Singelton.TYPE_VIEW_IMAGE, fileNumber);
        // Batch pages keep the process image turned a quarter clockwise, the frame the crop code
        // expects; single pages stay upright.
        Bitmap process = Singelton.isSingleMode ? picture : rotate(picture, 90);
        pack.strProcessImage = Singelton.saveImageByType(this, process, Singelton.TYPE_PROCESS_IMAGE, fileNumber);

        if (!Singelton.isSingleMode) {
            Mat mat = new Mat();
            Utils.bitmapToMat(view, mat);
            // Corners are searched on the small view image, so they come back in view pixels.
            Point[] corners = ImageProcess.getColorPaperRegion(mat);
            mat.release();
            // When no paper is found the whole view image is used, with corners top-left,
            // bottom-left, bottom-right, top-right.
            if (corners == null) {
                corners = new Point[] {new Point(0, 0), new Point(0, view.getHeight() - 1),
                        new Point(view.getWidth() - 1, view.getHeight() - 1), new Point(view.getWidth() - 1, 0)};
            }
            // The crop is taken from the full upright picture, its corners scaled up by
            // rate4Processing inside crop.
            pack.strCroppedImage = Singelton.saveImageByType(this, crop(picture, corners, pack.rate4Processing),
                    Singelton.TYPE_CROPPED_IMAGE, fileNumber);
            pack.lstROIPoints.addAll(Arrays.asList(corners));
            // Marks the page as cropped so the review screen takes its corners from lstROIPoints.
            pack.bPreProcessed = true;
        }

        Singelton.lstImages.add(pack);
        Singelton.saveOrientationForPicture(0, Singelton.lstImages.size());

        if (Singelton.isSingleMode) {
            // The corner screen works on the selected page, which after resetPages is the only
            // one, at 0.
            Singelton.selectedIndex = pack.index;
            Intent intent = new Intent(this, ROISelActivity.class);
            intent.putExtra("ORIENTATION", 0);
            startActivityForResult(intent, REQ_SCAN);
        } else {
            showPageCount();
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Zero returns the same bitmap, not a copy.
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With the rotation matrix, 90 and 270 give a bitmap with width and height swapped;
        // filtering smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Warps the quad (view image pixels, rate = picture pixels per view pixel) flat, at the
     * average lengths of its sides, as the crop screens do.
     */
    private static Bitmap crop(Bitmap picture, Point[] corners, double rate) {
        // Sorts the corners by sum and difference: top-left has the least x+y, bottom-right the
        // most, top-right the greatest x-y, bottom-left the least. For
        // (10,10),(10,90),(90,90),(90,10) the sums are 20,100,180,100 and the differences
        // 0,-80,0,80, giving tl (10,10), bl (10,90), br (90,90), tr (90,10); ties keep the earlier
        // point.
        Point tl = corners[0], bl = corners[0], br = corners[0], tr = corners[0];
        for (Point p : corners) {
            if (p.x + p.y < tl.x + tl.y) tl = p;
            if (p.x + p.y > br.x + br.y) br = p;
            if (p.x - p.y > tr.x - tr.y) tr = p;
            if (p.x - p.y < bl.x - bl.y) bl = p;
        }
        Point[] quad = {tl, bl, br, tr};
        for (int i = 0; i < 4; i++) {
            // View pixels to picture pixels; new Points leave the caller's corners unchanged.
            quad[i] = new Point(quad[i].x * rate, quad[i].y * rate);
        }
        // Output size is the mean of opposite sides: top and bottom give the width, left and right
        // the height; a quad with top 100 and bottom 120 is 110 wide.
        double width = (distance(quad[0], quad[3]) + distance(quad[1], quad[2])) / 2;
        double height = (distance(quad[0], quad[1]) + distance(quad[3], quad[2])) / 2;
        MatOfPoint2f target = new MatOfPoint2f(new Point(0, 0), new Point(0, height),
                new Point(width, height), new Point(width, 0));

        Mat mat = new Mat();
        Utils.bitmapToMat(picture, mat);
        // Maps the quad onto an upright rectangle in the same tl, bl, br, tr order; pixels from
        // outside the picture come out transparent black.
        Mat coeff = Calib3d.findHomography(new MatOfPoint2f(quad), target);
        Mat resMat = new Mat();
        Imgproc.warpPerspective(mat, resMat, coeff, new Size(width, height), Imgproc.INTER_LINEAR,
                Core.BORDER_CONSTANT, new Scalar(0, 0, 0, 0));
        // The bitmap takes the Mat's own size, since matToBitmap needs both to match.
        Bitmap result = Bitmap.createBitmap(resMat.cols(), resMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resMat, result);
        // Mats hold native memory, released here once the bitmap is filled.
        mat.release();
        coeff.release();
        resMat.release();
        return result;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Single mode (1) writes the page on show; batch (2) writes every page's result, in page
     * order, into one PDF.
     */
    private File saveResult(int saveMode, int method) throws Exception {
        List<Bitmap> pages = new ArrayList<>();
        // Pages without a result are skipped, so the PDF can have fewer pages than the list.
        if (saveMode == 1) {
            pages.add(Singelton.sFinalResult);
        } else {
            for (int i = 0; i < Singelton.lstImages.size(); i++) {
                if (Singelton.sFinalResults.get(i) != null) {
                    pages.add(Singelton.sFinalResults.get(i));
                }
            }
        }

        File dir = new File(getFilesDir(), "scans");
        dir.mkdirs();
        // Named by local time to the second, formatted with US digits whatever the device
        // language.
        String name = "scan_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file;
        if (method == SaveAsDialog.METHOD_PNG) {
            file = new File(dir, name + ".png");
            FileOutputStream fos = new FileOutputStream(file);
            // PNG keeps only the first page; a batch is kept whole only as PDF.
            pages.get(0).compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } else {
            file = new File(dir, name + ".pdf");
            Document document = new Document();
            // The writer is bound to the file before open, so every added image goes into it.
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();
            for (Bitmap page : pages) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // Each page is re-encoded as lossless PNG for iText, then scaled to fit between
                // the page margins with its aspect kept.
                Image img = Image.getInstance(stream.toByteArray());
                img.scaleToFit(document.right() - document.left(), document.top() - document.bottom());
                document.newPage();
                document.add(img);
            }
            document.close();
        }
        return file;
    }
}
