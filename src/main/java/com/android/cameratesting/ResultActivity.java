/*
 * Shows the outcome of a document scan: cropped pages sit in a pager of PhotoViews, an automatic
 * enhancement runs behind a scanning-line animation, and the user then picks one of six effect
 * thumbnails, tunes brightness or contrast, rotates, re-crops in a corner editor or saves.
 * MyWaiter delegates write shared bitmap fields and post a message code to handler, which updates
 * the views on the main thread. transformedBmp is the base image of the chosen effect and
 * transformedPhase2 is the one shown; the sliders rebuild transformedPhase2 from transformedBmp.
 * The pager's first pre-draw creates its adapter and starts loading the selected page.
 */
package com.android.cameratesting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cameratesting.math.basic.Line2DPlus;
import com.android.cameratesting.opencv.image.processing.ImageProcess;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.dialogs.SaveAsDialog;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.utils.ExceptionUtils;
import com.teldelio.khanbi.utils.TimeConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import uk.co.senab.photoview.PhotoView;

/**
 * Acts as an OnTouchListener whose onTouch pans and pinch-zooms an ImageView through an image
 * Matrix, clamped against the geometry that initialzeingAction records when a page loads.
 */
public class ResultActivity extends AppCompatActivity implements View.OnTouchListener {

  private static final String TAG = ResultActivity.class.getSimpleName();
  /**
   * Folders that saveResult writes into: the view image goes under the first, the cropped image
   * under the second and the shown result under the third; createRecordDir makes the three before
   * each save.
   */
  public static String CAPTURED_ORIGINAL_PICTURE_PATH = "/sdcard/PaperPictures/Original/";
  public static String CLIPPED_ORIGINAL_PICTURE_PATH = "/sdcard/PaperPictures/Clipped/";
  public static String CLIPPED_GRAY_PICTURE_PATH      = "/sdcard/PaperPictures/Gray/";
  public static String CAPTURED_BATCHTED_PATH = "/sdcard/BatchPictures/";
  /**
   * Message codes that the processing delegates send to handler; the automatic result uses the
   * literal 1, so these codes begin at 2.
   */
  public static final int REQ_ENHANCE    = 2;
  public static final int REQ_LIGHTEN    = 3;
  public static final int REQ_FOR_OCR    = 4;
  public static final int REQ_REMOVELINE = 5;
  public static final int REQ_INIT       = 6;
  public static final int REQ_CORNER       = 7;

  public static final int REQ_SETTING      = 1;

  /**
   * Number of pager pages: 1 in single mode, otherwise the size of Singelton.lstImages at the
   * moment the views are built.
   */
  public int contentCount;

  /**
   * One PhotoView per page, indexed by pager position. The adapter's destroyItem puts a fresh,
   * empty PhotoView in a removed page's slot, so a page scrolled far away comes back blank until
   * initialzeingAction fills it again.
   */
  public PhotoView[] contentViews = null;
  private NonSwipeableViewPager mPager;
  private MyPagerAdapter mPagerAdapter;

  /**
   * Bitmap put on screen by the effect, slider, rotate and handler paths; saveResult's third file
   * and onActivityResult write it, and every slider move recycles and rebuilds it.
   */
  Bitmap transformedPhase2  = null;
  /**
   * Copy of the automatic result made by processExtractText; thumbnails 0 and 5 are built from it.
   */
  Bitmap grayBmp = null;
  /**
   * Copy of the page's cropped image made in initialzeingAction; thumbnails 1 to 4 derive from it,
   * and it is recycled when the next page loads.
   */
  Bitmap originalBmp = null;

  /**
   * Base of the chosen effect. Both slider listeners and both reset buttons recompute
   * transformedPhase2 from it, so it has to be set before any of those run.
   */
  Bitmap transformedBmp = null;

  /**
   * View that receives result bitmaps; createContentView and initialzeingAction point it at the
   * page being shown.
   */
  PhotoView resultView;

  public RelativeLayout panelManualModify;

  /**
   * Index of the focused effect thumbnail; handler labels 0 auto, 1 original, 2 lighten, 3 magic
   * color, 4 gray and 5 with the effect_bw string, and the click switch follows the same order.
   */
  public int sel_tag = 0;
  public CustomImageFrameLayout[] thumbSelButton = null;
  /**
   * True while the brightness/contrast panel is open. The strip's touch listener returns it, so
   * the strip cannot scroll; thumbnail clicks are ignored; and the slider listeners act only when
   * it is true, so setProgress calls made with the panel closed change no image.
   */
  public boolean isScrollViewBlocked = false;

  /**
   * Slider positions on 0 to 100; 50 maps to a zero shift for brightness and a gain of 1 with
   * offset 0 for contrast.
   */
  public int nBrightness = 50;
  public int nContrast   = 50;
  public int nDetail     = 100;
  /**
   * Batch counter: starts at the page count and drops by one after each automatic result shown in
   * batch mode, feeding the n/total toast.
   */
  public int curShowBatchNum = 0;
  public int totalBatchNum = 0;
  public boolean isSingleMode = true;
  /**
   * Cleared when a thumbnail starts an effect. The synchronous effects set it back themselves;
   * lighten and enhance wait until handler processes their message, which resets it.
   */
  public boolean isClickPossible = true;
  public HorizontalScrollView scrView;
  /**
   * Geometry recorded when a page loads: fit ratio and offsets of the initial matrix plus bitmap
   * and view sizes. onTouch clamps panning against these and snaps back to the fit below
   * origRatio.
   */
  float origRatio;
  float origX_pos;
  float origY_pos;
  float orig_height;
  float orig_width;
  float orig_screenHeight;
  float orig_screenWidth;
  /**
   * Gesture state for onTouch: matrix is the live image transform, savedMatrix the transform at
   * gesture start, start the first touch point, mid the pinch centre and oldDist the pinch
   * distance at the second finger's down event.
   */
  Matrix matrix  = new Matrix();
  Matrix savedMatrix = new Matrix();
  int mode = NONE;
  PointF start = new PointF();
  PointF mid   = new PointF();
  float oldDist = 1f;
  float curScale = 1.0f;
  public  boolean isBrightnessControl = true;
  /**
   * When true, onTouch ignores gestures; set while a page loads and while the adjust panel is
   * open, cleared when the automatic result arrives.
   */
  public  boolean isImageTouchBlocking = false;
  public  ImageView scannerline = null;
  public  FrameLayout scannerPanel = null;
  /**
   * Set once either adjust panel opens; from then on onTouch treats the matrix scale as the plain
   * fit scale instead of the doubled one set at page load.
   */
  public  boolean     isFirstModify = false;
  /**
   * Values of mode: no gesture, one-finger pan, two-finger zoom.
   */
  static final int NONE   = 0;
  static final int DRAG   = 1;
  static final int ZOOM   = 2;
  public  boolean isCreated = false;
  /**
   * Chosen by the save-option buttons: true writes PNG files, false writes PDF documents holding
   * one image each.
   */
  public  boolean isSaveOptionPng = true;
  private Handler mHandler;
  /**
   * Request code matched in onActivityResult.
   */
  static int     SAVE_CODE        = 1;
  static int     RELOAD_CODE      = 999;
  // detection
  private Point[] corner;

  /**
   * Per-page result caches keyed by Singelton.selectedIndex for the enhance, lighten and automatic
   * effects. They hold private copies so recycling the working bitmaps leaves them intact, and the
   * scan button clears all three because a new crop makes them stale.
   */
  private Map<Integer, Bitmap> mEnhanceMap;
  private Map<Integer, Bitmap> mLightenMap;
  private Map<Integer, Bitmap> mAutoMap;
  /**
   * Start time of the automatic or enhance run, logged as elapsed time when handler gets the
   * result.
   */
  private long                 mProcessStartTime;
  /**
   * Becomes true when the scanner animation finishes its last repeat.
   */
  private boolean  mInitialized;

  /**
   * Cropped bitmap produced by displayCropResult; recycled once it has been saved.
   */
  private Bitmap            tmpROI   = null;
  /**
   * Corner-editing view bound in refreshROI_Interface; its indicator points, image rect, rate and
   * rotation feed getCroppedImage.
   */
  private CustomFrameLayout frmROIMain;
  private LineInformation lineInformation;
  /**
   * Orientation code from Singelton for the current picture, read when corners arrive; codes 0 to
   * 2 pick how the corner view is rotated.
   */
  private int             primaryOrientation = 1;

  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_result);
    // Both batch counters start at the page count; curShowBatchNum then counts down as automatic
    // results are shown.
    isSingleMode = Singelton.isSingleMode;
    curShowBatchNum = totalBatchNum = Singelton.lstImages.size();

    mEnhanceMap = new HashMap<>();
    mLightenMap = new HashMap<>();
    mAutoMap = new HashMap<>();
    mHandler = new Handler();
    mInitialized = false;

    isImageTouchBlocking = false;

    thumbSelButton = new CustomImageFrameLayout[6];

    // Looks up six frames by the ids thumbImageFrame0 to thumbImageFrame5 in activity_result; the
    // tag stored on each is what the click handler reads to pick the effect.
    for(int i=0;i<6;i++) {
      String frameID = "thumbImageFrame" + String.valueOf(i);
      int resID = this.getResources().getIdentifier(frameID,"id",this.getPackageName());
      thumbSelButton[i] = (CustomImageFrameLayout)findViewById(resID);
      thumbSelButton[i].tag = i;
    }

    scrView = (HorizontalScrollView)findViewById(R.id.scrollView);
    // Returning the flag as the touch result consumes strip touches while the adjust panel is
    // open, which stops the strip from scrolling under it.
    scrView.setOnTouchListener(new View.OnTouchListener(){
      public boolean onTouch(View v, MotionEvent event)
      {
        return isScrollViewBlocked;
      }
    });

    // Views and resultView exist before onPostCreate builds the adapter that hosts them.
    createContentView();

    scannerline = (ImageView)findViewById(R.id.scannerLine);
    scannerPanel = (FrameLayout)findViewById(R.id.scannerPanel);
  }


  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // initInterface only registers a pre-draw listener, so adapter creation and the first page
    // load run after layout; initCallBack runs right away and sets panelManualModify, which the
    // effect buttons read.
    initInterface();
    initCallBack();

    // Decodes each page's cropped file in the background and stores it as that page's final
    // multi-mode result, so pages the user never opens still have one. A page that fails to decode
    // is logged and skipped; an exception ends the loop. The thread-pool executor lets this run
    // beside the page-load task instead of queuing behind it.
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        try {
          List<Package4Image> lstImages = Singelton.lstImages;
          Logger.d(TAG, "Have " + lstImages.size() + " images to save for multiple results");
          for (int i = 0; i < lstImages.size(); i++) {
            Bitmap result = BitmapFactory.decodeFile(lstImages.get(i).strCroppedImage);
            if (result != null) {
              Singelton.saveFinalResultForMultiMode(i, result);
            }else{
              Logger.d(TAG, "No image to save for multiple results");
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  private void startProcessForLighten(){


  }

  private void startProcessForMagicColor(){

  }

  /**
   * Loads page index into its PhotoView, fits it, and starts the scanner animation plus the
   * automatic processing. onPreExecute reads the pager size on the main thread, doInBackground
   * builds the bitmap, matrix and animation, and onPostExecute shows them and hands the converted
   * Mat to processExtractText, which releases it.
   */
  public void initialzeingAction(int index) {
    new AsyncTask<Void, Void, Void>() {
      Drawable d;
      Mat mat = new Mat();
      int viewWidth, viewHeight;
      Matrix lineMatrix = new Matrix();
      TranslateAnimation mAnimation;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();

        viewWidth = mPager.getWidth();
        viewHeight = mPager.getHeight();
      }

      @Override
      protected Void doInBackground(Void... voids) {
        try {

          // Page swiping stays off until the auto result arrives (handler case 1 sets it back on)
          // or the image fails to load (onPostExecute).
          mPager.isEnable = false;

          // Images are loaded by the package's own index, which may differ from the pager position
          // used for contentViews.
          int realindex = Singelton.lstImages.get(index).index;

          // loading cropped(warpped) image
          Bitmap tmp = Singelton.loadImageByType(Singelton.TYPE_CROPPED_IMAGE, realindex);
          Logger.d("PictureSize", "cropped preview: width=" + tmp.getWidth() + " height=" + tmp.getHeight());
          // The Mat made here is what processExtractText processes when the page has no cached
          // automatic result.
          Utils.bitmapToMat(tmp, mat, true);

          resultView = contentViews[index];

          // Freed before replacement because each page load makes a new full-size copy.
          if (originalBmp != null && !originalBmp.isRecycled()) {
            originalBmp.recycle();
          }
          // clip source (display)
          originalBmp = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight());
          if (originalBmp == null) {
            Logger.d(TAG, "originalBmp is null: ");
          }

          d = new BitmapDrawable(originalBmp);

          // Gestures stay off until handler shows the automatic result.
          isImageTouchBlocking = true;

          int bmpWidth = originalBmp.getWidth();
          int bmpHeight = originalBmp.getHeight();

          float wRatio;
          float hRatio;

          // The fit ratio is doubled, and the offsets below halve the scaled size, so this
          // transform is twice the plain fit scale. The touch handler undoes this with
          // isFirstModify. Example: a 1000x1500 bitmap in a 1080x1920 view gives wRatio 2.16 and
          // hRatio 2.56, so ratio = 2.16; x_pos = 1080 and y_pos = 1620, and since neither is
          // under its view size, both offsets become 0.
          wRatio = ((float) viewWidth * 2) / (float) bmpWidth;
          hRatio = ((float) viewHeight * 2) / (float) bmpHeight;

          float ratio = Math.min(wRatio, hRatio);

          float x_pos = ((float) bmpWidth * ratio) / 2;
          float y_pos = ((float) bmpHeight * ratio) / 2;
          if (y_pos < viewHeight)
            y_pos = ((float) viewHeight - y_pos) / 2;
          else
            y_pos = 0;

          if (x_pos < viewWidth)
            x_pos = ((float) viewWidth - x_pos) / 2;
          else
            x_pos = 0;

          matrix = new Matrix();
          matrix.postScale(ratio, ratio, 0, 0);
          matrix.postTranslate(x_pos, y_pos);

          orig_width = bmpWidth;
          orig_height = bmpHeight;
          orig_screenWidth = viewWidth;
          orig_screenHeight = viewHeight;

          origRatio = ratio;
          origX_pos = x_pos;
          origY_pos = y_pos;

          // Scanner travel, traced for a 1080x1920 view with x_pos 0 and y_pos 0: iTranslate =
          // (1080 / 700) / 2 ≈ 0.771 and height = 500 × 0.771 × 2 ≈ 771, so the line moves from
          // about -771 to about 1149 pixels relative to its layout position.
          float iTranslate = ((orig_screenWidth - x_pos * 2) / 700) / 2;
          float height = 500 * iTranslate * 2;

          Matrix lineMatrix = new Matrix();
          lineMatrix.postScale(viewWidth, viewWidth, 0, 0);

          float init_y_pos = y_pos - height;
          float end_y_pos = orig_screenHeight - y_pos - height;
          mAnimation = new TranslateAnimation(
              TranslateAnimation.ABSOLUTE, 0.0f,
              TranslateAnimation.ABSOLUTE, 0.0f,
              TranslateAnimation.ABSOLUTE, init_y_pos,
              TranslateAnimation.ABSOLUTE, end_y_pos);

          // Each pass lasts 3 seconds and a repeat count of 15 plays 16 passes; the end listener
          // hides the panel and sets mInitialized.
          mAnimation.setDuration(3000);
          mAnimation.setRepeatCount(15);
          mAnimation.setInterpolator(new LinearInterpolator());

          mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              scannerPanel.setVisibility(View.GONE);
              mInitialized = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
          });


        } catch (Exception e) {
          Logger.d("kiki", "initialzeingAction");
          e.printStackTrace();
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The cropped image did not load: say so, and let the pages be turned again.
        if (mAnimation == null) {
          Toast.makeText(getApplicationContext(), R.string.preview_load_error, Toast.LENGTH_LONG).show();
          mPager.isEnable = true;
          return;
        }
        // Runs on the main thread, so the drawable and the animation are applied here and not in
        // doInBackground.
        resultView.setImageDrawable(d);

        scannerPanel.setVisibility(View.VISIBLE);
        scannerline.startAnimation(mAnimation);

        /**
         * process text extraction
         */
        // You must create the waiter per every thread and execute it.
        new MyWaiter(ResultActivity.this, processExtractText, null, "nothing...", index)
            .execute(mat);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Builds the page views the same way as createContentView but leaves resultView as it is.
   */
  public void initContentView() {
    if (Singelton.isSingleMode) {
      contentViews = new PhotoView[1];
      contentViews[0] = new PhotoView(this);
      contentCount = 1;
    } else {
      contentCount = Singelton.lstImages.size();
      contentViews = new PhotoView[contentCount];
      for (int i = 0; i < contentCount; i++) {
        contentViews[i] = new PhotoView(this);
      }
    }
  }

  /**
   * Builds one PhotoView per page and points resultView at the page for Singelton.selectedIndex;
   * in batch mode that page is found through the package's index field, which has to be below
   * contentCount.
   */
  public void createContentView() {
    if (Singelton.isSingleMode) {
      contentViews = new PhotoView[1];
      contentViews[0] = new PhotoView(this);
      resultView = contentViews[0];
      contentCount = 1;
    } else {
      contentCount = Singelton.lstImages.size();
      contentViews = new PhotoView[contentCount];
      for (int i = 0; i < contentCount; i++) {
        contentViews[i] = new PhotoView(this);
      }
      int realindex = Singelton.lstImages.get(Singelton.selectedIndex).index;
      resultView = contentViews[realindex];
    }
  }


  /**
   * Resets slider positions. setProgress reaches the slider listeners only when the value changes,
   * and they recompute the image only while isScrollViewBlocked is true.
   */
  public void initModifyValue(int brightness, int contrast ) {


    nBrightness = brightness;
    nContrast = contrast;
    nDetail = 100;

    SeekBar brightnessBar = (SeekBar)findViewById(R.id.prgBrightness);
    brightnessBar.setProgress(nBrightness);

    SeekBar contrastBar = (SeekBar)findViewById(R.id.prgContrast);
    contrastBar.setProgress(nContrast);

    if ( isBrightnessControl ) {
    }

  }

  public void initRatioForOrigin() {
  }

  public void initCallBack() {

    TextView btnSave = (TextView)findViewById(R.id.btnSave);
    btnSave.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick( View v) {
        // In batch mode the result is code 2 plus the chosen save method, leaving the saving to
        // the caller. In single mode the shown bitmap goes to Singelton.sFinalResult with code 1;
        // if the shown drawable holds no bitmap, the activity stays open.
        SaveAsDialog saveAsDialog = SaveAsDialog.newInstance()
            .setMultiMode(!Singelton.isSingleMode)
            .setSaveMethodListener(new SaveAsDialog.SaveMethodListener() {
              @Override
              public void onSaveMethodSelected(int selectedTabIndex, boolean isMultiMode) {
                Logger.d(TAG, "onSaveMethodSelected: " + selectedTabIndex + " isMultiMode: " + isMultiMode);
                if(isMultiMode){
                  Intent intent = new Intent();
                  intent.putExtra("KEY_SELECTED_SAVE_METHOD", selectedTabIndex);
                  intent.putExtra("KEY_SAVE_MODE", 2);
                  setResult(RESULT_OK, intent);
                  finish();
                }else{
                  BitmapDrawable drawable = (BitmapDrawable) resultView.getDrawable();
                  if (drawable.getBitmap() != null) {
                    Singelton.sFinalResult = drawable.getBitmap();
                    Intent intent = new Intent();
                    intent.putExtra("KEY_SELECTED_SAVE_METHOD", selectedTabIndex);
                    intent.putExtra("KEY_SAVE_MODE", 1);
                    setResult(RESULT_OK, intent);
                    finish();
                  }
                }
              }
            });
        saveAsDialog.show(ResultActivity.this.getSupportFragmentManager(), null);
      }
    });

    Button btnSavePng = (Button)findViewById(R.id.btnSavePng);
    // Both branches call saveResult; the PNG and PDF buttons differ only in the isSaveOptionPng
    // value they set.
    btnSavePng.setOnClickListener( new View.OnClickListener(){
      @Override
      public void onClick( View v) {
        findViewById(R.id.panelSaveOption).setVisibility( View.GONE);

        isSaveOptionPng = true;

        if ( !isSingleMode ) {
          saveResult();
        } else {
          saveResult();
        }
      }
    } );

    Button btnSavePdf = (Button)findViewById(R.id.btnSavePdf);
    btnSavePdf.setOnClickListener( new View.OnClickListener(){
      @Override
      public void onClick( View v) {
        findViewById(R.id.panelSaveOption).setVisibility( View.GONE );

        isSaveOptionPng = false;

        if ( !isSingleMode ) {

          saveResult();

        } else {
          saveResult();
        }
      }
    } );

    ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
    // Frees the four working bitmaps before finishing.
    btnBack.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick( View v) {
        if ( transformedPhase2 != null && !transformedPhase2.isRecycled() ) {
          transformedPhase2.recycle();
        }
        if ( grayBmp != null && !grayBmp.isRecycled() ) {
          grayBmp.recycle();
        }
        if ( originalBmp != null && !originalBmp.isRecycled() ) {
          originalBmp.recycle();
        }
        if ( transformedBmp != null && !transformedBmp.isRecycled() ) {
          transformedBmp.recycle();
        }

        finish();
      }
    } );

    ImageButton btnCrop = (ImageButton)findViewById(R.id.btnCrop);
    btnCrop.setVisibility(View.VISIBLE);

    // Switches to the corner editor. Page listeners are removed so no page load starts during
    // cropping; initInterface adds the listener back after a successful crop.
    btnCrop.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        findViewById(R.id.result_layout).setVisibility( View.INVISIBLE );
        findViewById( R.id.crop_layout).setVisibility( View.VISIBLE );
        findViewById(R.id.bottom_result_bar).setVisibility( View.INVISIBLE);
        findViewById(R.id.scan_bottom_bar).setVisibility(View.VISIBLE);

        mPager.clearOnPageChangeListeners();
        refreshROI_Interface();
      }
    });

    // Turns the working bitmaps 90° clockwise, since a positive postRotate turns clockwise on
    // screen. The local matrix shadows the gesture field of the same name, so the pan/zoom
    // transform is not touched.
    ImageButton btnRotateCW = (ImageButton) findViewById(R.id.btnRotateCW);
    btnRotateCW.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bitmap newProcBitmap = null;
        Bitmap newOrigBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        if (transformedPhase2 != null) {
          newProcBitmap = Bitmap.createBitmap(transformedPhase2, 0, 0, transformedPhase2.getWidth(), transformedPhase2.getHeight(), matrix, true);
          transformedPhase2 = newProcBitmap;
        }

        if (originalBmp != null) {
          newOrigBitmap = Bitmap.createBitmap(originalBmp, 0, 0, originalBmp.getWidth(), originalBmp.getHeight(), matrix, true);
          if (originalBmp != null && !originalBmp.isRecycled()) {
            originalBmp.recycle();
          }
          originalBmp = newOrigBitmap;
        }

        if (grayBmp != null) {
          Bitmap newGrayBitmap = Bitmap.createBitmap(grayBmp, 0, 0, grayBmp.getWidth(), grayBmp.getHeight(), matrix, true);
          if (grayBmp != null && !grayBmp.isRecycled()) {
            grayBmp.recycle();
          }
          grayBmp = newGrayBitmap;
        }

        if (transformedBmp != null) {
          Bitmap newTransformedBitmap = Bitmap.createBitmap(transformedBmp, 0, 0, transformedBmp.getWidth(), transformedBmp.getHeight(), matrix, true);
          if (transformedBmp != null && !transformedBmp.isRecycled()) {
            transformedBmp.recycle();
          }
          transformedBmp = newTransformedBitmap;
        }

        // The rotated shown image becomes the page's batch result too.
        resultView.setImageBitmap(transformedPhase2);
        if (!Singelton.isSingleMode) {
          Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
        }
      }
    });

    ImageButton btnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
    // Puts contrast back to 50 and restores the image from transformedBmp; because each slider
    // rebuilds from transformedBmp, the restored image carries no slider change.
    btnRefresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick( View v) {

        initModifyValue(nBrightness, 50);
        if ( transformedPhase2 != null && !transformedPhase2.isRecycled() ) {
          transformedPhase2.recycle();
        }

        transformedPhase2 = transformedBmp.copy(transformedBmp.getConfig(), transformedBmp.isMutable());


        resultView.setImageBitmap(transformedPhase2);
      }
    });

    // Same as refresh, but brightness returns to 50 and contrast keeps its value.
    findViewById(R.id.reset_brightness).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        initModifyValue(50, nContrast);
        if ( transformedPhase2 != null && !transformedPhase2.isRecycled() ) {
          transformedPhase2.recycle();
        }
        transformedPhase2 = transformedBmp.copy(transformedBmp.getConfig(), transformedBmp.isMutable());
        resultView.setImageBitmap(transformedPhase2);

      }
    });

    panelManualModify = (RelativeLayout)findViewById(R.id.panelManualModify);
    panelManualModify.setVisibility(View.GONE);

    ImageButton btnContrast = (ImageButton)findViewById(R.id.btnContrast);
    // Toggles the contrast panel: with the panel closed it opens on contrast; if contrast is
    // showing it closes; if brightness is showing it switches to contrast. isScrollViewBlocked is
    // set before the setProgress calls, so a changed value recomputes the image at once.
    btnContrast.setOnClickListener( new View.OnClickListener(){
      @Override
      public void onClick( View v) {
        int visibleState = panelManualModify.getVisibility();

        if ( visibleState == View.GONE ) {

          isImageTouchBlocking = true;
          panelManualModify.setVisibility(View.VISIBLE);

          isScrollViewBlocked = true;

          findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);

          findViewById(R.id.panelContrast).setVisibility( View.VISIBLE);
          findViewById(R.id.panelBrightness).setVisibility( View.INVISIBLE );

          SeekBar brightnessBar = (SeekBar)findViewById(R.id.prgBrightness);
          brightnessBar.setProgress(nBrightness);

          SeekBar contrastBar = (SeekBar)findViewById(R.id.prgContrast);
          contrastBar.setProgress(nContrast);

          isBrightnessControl = false;

          if ( !isFirstModify ) {
            isFirstModify = true;
          }

        } else {

          if ( !isBrightnessControl ) {
            isImageTouchBlocking = false;
            panelManualModify.setVisibility(View.GONE);
            isScrollViewBlocked = false;
            findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
          } else {
            isBrightnessControl = false;
            findViewById(R.id.panelBrightness).setVisibility( View.GONE);
            findViewById(R.id.panelContrast).setVisibility( View.VISIBLE );
          }
        }

      }
    });

    ImageButton btnBrightness = (ImageButton)findViewById(R.id.btnBrightness);
    // Mirror of the contrast button for the brightness panel, with isBrightnessControl deciding
    // whether a second press closes or switches.
    btnBrightness.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int visibleState = panelManualModify.getVisibility();

        if ( visibleState == View.GONE ) {

          isImageTouchBlocking = true;

          isBrightnessControl = true;
          panelManualModify.setVisibility(View.VISIBLE);

          isScrollViewBlocked = true;

          findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);

          findViewById(R.id.panelContrast).setVisibility( View.INVISIBLE);
          findViewById(R.id.panelBrightness).setVisibility( View.VISIBLE );

          SeekBar brightnessBar = (SeekBar)findViewById(R.id.prgBrightness);

          brightnessBar.setProgress(nBrightness);

          SeekBar contrastBar = (SeekBar)findViewById(R.id.prgContrast);
          contrastBar.setProgress(nContrast);


          if ( !isFirstModify ) {
            isFirstModify = true;
          }

        } else {

          if ( isBrightnessControl ) {
            isImageTouchBlocking = false;
            panelManualModify.setVisibility(View.GONE);
            isScrollViewBlocked = false;
            findViewById(R.id.scrollView).setVisibility(View.VISIBLE);

          } else {
            isBrightnessControl = true;
            findViewById(R.id.panelContrast).setVisibility( View.GONE);
            findViewById(R.id.panelBrightness).setVisibility( View.VISIBLE );
          }
        }
      }
    });

    ImageButton btnOption = (ImageButton)findViewById(R.id.btnOption);
    // Toggles the thumbnail strip. Showing it closes the adjust panel, lets the strip scroll and
    // blocks image gestures; hiding it lets onTouch handle gestures again.
    btnOption.setOnClickListener( new View.OnClickListener(){
      public void onClick( View v){
        int visibleState = findViewById(R.id.scrollView).getVisibility();
        if ( visibleState == View.GONE ) {

          isImageTouchBlocking = true;
          panelManualModify.setVisibility(View.GONE);

          isScrollViewBlocked = false;
          findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        } else {
          isImageTouchBlocking = false;
          findViewById(R.id.scrollView).setVisibility(View.GONE);
        }
      }
    } );

    SeekBar brightnessBar = (SeekBar)findViewById(R.id.prgBrightness);
    brightnessBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
      @Override
      public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        if (isScrollViewBlocked){
          nBrightness = progress;
          // Setting the same value again fires no further change callback.
          SeekBar brightnessBar = (SeekBar)findViewById(R.id.prgBrightness);
          brightnessBar.setProgress(nBrightness);



          // Maps position 0..100 to a shift of -100..100, e.g. 75 gives 50 and 50 gives 0. The
          // image is rebuilt from transformedBmp, not from the previous slider result, so moves do
          // not stack.
          float fModify = ((float)progress - 50.0f ) * 2.0f;

          if ( transformedPhase2 != null && !transformedPhase2.isRecycled() ) {
            transformedPhase2.recycle();
          }

          Mat mt = new Mat();
          {
            Utils.bitmapToMat(transformedBmp, mt, true);
            transformedPhase2 = ImageProcess.modifyBrightness(mt, fModify);
          }

          resultView.setImageBitmap(transformedPhase2);


          // In batch mode each brightness move is stored as the page's final result right away.
          if (!Singelton.isSingleMode) {
            Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
          }

        }
      }

      @Override
      public void onStartTrackingTouch (SeekBar seekBar){

      }

      @Override
      public void onStopTrackingTouch (SeekBar seekBar){

      }
    });

    SeekBar contrastBar = (SeekBar)findViewById(R.id.prgContrast);
    contrastBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
      @Override
      public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        if (isScrollViewBlocked){
          nContrast = progress;
          SeekBar contrastBar = (SeekBar)findViewById(R.id.prgContrast);
          contrastBar.setProgress(nContrast);

          // Position 0..100 maps to a gain of 0..2 and an offset of 128 - gain × 128, so gain ×
          // 128 + offset stays 128: 50 gives gain 1 and offset 0, 75 gives 1.5 and -64, 25 gives
          // 0.5 and 64.
          float fModifyContrast = progress;
          fModifyContrast = (fModifyContrast * 2) / 100;
          float fModifyBrightness = 128 - fModifyContrast * 128;

          Logger.d(TAG, "Contrast Value: " + fModifyContrast + " Brightness Value: " + fModifyBrightness);
          if ( transformedPhase2 != null && !transformedPhase2.isRecycled() ) {
            transformedPhase2.recycle();
          }

          Mat mt = new Mat();
          {
            Utils.bitmapToMat(transformedBmp, mt, true);
            transformedPhase2 = ImageProcess.modifyContrast(mt, fModifyContrast, fModifyBrightness);
          }

          resultView.setImageBitmap(transformedPhase2);

          if (!Singelton.isSingleMode) {
            Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
          }
        }
      }

      @Override
      public void onStartTrackingTouch (SeekBar seekBar){

      }

      @Override
      public void onStopTrackingTouch (SeekBar seekBar){

      }
    });



  }

  /**
   * Deferred to the pager's first pre-draw so the views have their sizes; the listener removes
   * itself, so the setup runs once per call. A second call, after cropping, creates a fresh
   * adapter, re-registers thumbnail clicks and reloads the selected page.
   */
  public void initInterface(){

    try {

      mPager = (NonSwipeableViewPager)findViewById(R.id.myviewpager);


      ViewTreeObserver viewTreeObserver = mPager.getViewTreeObserver();
      if (viewTreeObserver.isAlive())
      {
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
          @Override
          public boolean onPreDraw()
          {
            mPager.getViewTreeObserver().removeOnPreDrawListener(this);

            // Each thumbnail gets the strip height minus twice the top padding as its width, e.g.
            // 200 - 2 × 10 = 180 pixels.
            int scrollViewHeight = Singelton.thumbHeight;
            for (int i = 0; i < 6; i++) {
              LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)thumbSelButton[i].getLayoutParams();
              param.width = scrollViewHeight - scrView.getPaddingTop() * 2;

              thumbSelButton[i].setLayoutParams(param);

              thumbSelButton[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v) {

                  if (isScrollViewBlocked) {
                    return;
                  }

                  // Resyncs the slider positions with the stored values before the effect changes.
                  initModifyValue(nBrightness,nContrast);

                  int tag = ((CustomImageFrameLayout)v).tag;
                  // Repeated clicks on the focused thumbnail, or clicks while an effect is still
                  // running, do nothing.
                  if (sel_tag == tag || !isClickPossible) {
                    return;
                  }

                  isClickPossible = false;

                  sel_tag = tag;
                  for (int i = 0; i < 6; i++) {
                    thumbSelButton[i].releaseFocus();
                  }
                  ((CustomImageFrameLayout)v).setFocus();

                  try {
                    switch (sel_tag) {
                      // Automatic result: grayBmp holds it, and both the shown bitmap and the base
                      // are fresh copies, so slider recycling leaves grayBmp intact.
                      case 0: {
                        transformedPhase2 = grayBmp.copy(grayBmp.getConfig(), grayBmp.isMutable());
                        if (transformedBmp != null && !transformedBmp.isRecycled()) {
                          transformedBmp.recycle();
                        }
                        transformedBmp = grayBmp.copy(grayBmp.getConfig(), grayBmp.isMutable());
                        Drawable d = new BitmapDrawable(transformedPhase2);
                        resultView.setImageDrawable(d);
                        if (!Singelton.isSingleMode) {
                          Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
                        }

                        isClickPossible = true;
                        break;
                      }
                      case 1: {
                        transformedPhase2 = originalBmp.copy(originalBmp.getConfig(), originalBmp.isMutable());
                        if (transformedBmp != null && !transformedBmp.isRecycled()) {
                          transformedBmp.recycle();
                        }
                        transformedBmp = originalBmp.copy(originalBmp.getConfig(), originalBmp.isMutable());
                        Drawable d = new BitmapDrawable(transformedPhase2);
                        resultView.setImageDrawable(d);


                        if (!Singelton.isSingleMode) {
                          Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
                        }

                        isClickPossible = true;
                        break;
                      }
                      // Lighten runs through MyWaiter on a Mat of the cropped image; handler's
                      // REQ_LIGHTEN case shows it and, by resetting isClickPossible, unlocks the
                      // strip.
                      case 2: {
                        Mat mat = new Mat();
                        Utils.bitmapToMat(originalBmp, mat, true);
                        new MyWaiter(ResultActivity.this, processLighten, null, getString(R.string.processing),
                            mPager.getCurrentItem()).execute(mat);
                        break;
                      }
                      // Enhance works like lighten, with its own cache and the REQ_ENHANCE
                      // message.
                      case 3: {
                        Mat mat = new Mat();
                        Utils.bitmapToMat(originalBmp, mat, true);
                        new MyWaiter(ResultActivity.this, processEnhance, null, getString(R.string.processing),
                            mPager.getCurrentItem()).execute(mat);
                        break;
                      }
                      case 4: {
                        Mat mat = new Mat();
                        Utils.bitmapToMat(originalBmp, mat, true);

                        // Gray is computed here on the calling thread, so the strip unlocks at the
                        // end of this case.
                        transformedPhase2 = ImageProcess.getGray(mat);

                        if (transformedBmp != null && !transformedBmp.isRecycled()) {
                          transformedBmp.recycle();
                        }
                        transformedBmp = transformedPhase2.copy(transformedPhase2.getConfig(), transformedPhase2.isMutable());

                        Drawable d = new BitmapDrawable(transformedPhase2);
                        resultView.setImageDrawable(d);

                        mat.release();

                        if (!Singelton.isSingleMode) {
                          Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
                        }

                        isClickPossible = true;
                      }
                      break;
                      case 5: {
                        Mat mat = new Mat();
                        Utils.bitmapToMat(grayBmp, mat, true);
                        // binarize at the mean intensity
                        float nTh = (float) Core.mean(mat).val[0];
                        // On the four-channel RGBA Mat the threshold applies to each channel using
                        // the first channel's mean; with a mean of 140, values above 140 become
                        // 255 and the rest 0, so opaque alpha stays 255.
                        Imgproc.threshold(mat, mat, nTh, 255.0, Imgproc.THRESH_BINARY);

                        transformedPhase2 = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(mat, transformedPhase2);
                        if (transformedBmp != null && !transformedBmp.isRecycled()) {
                          transformedBmp.recycle();
                        }
                        transformedBmp = transformedPhase2.copy(transformedPhase2.getConfig(), transformedPhase2.isMutable());


                        mat.release();

                        Drawable d = new BitmapDrawable(transformedPhase2);
                        resultView.setImageDrawable(d);

                        if (!Singelton.isSingleMode) {
                          Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
                        }

                        isClickPossible = true;

                      }
                      break;
                    }
                  } catch ( Exception e ) {
                    e.printStackTrace();
                    Logger.d("kiki_result_click", "here === " + sel_tag);
                  }


                }
              });

            }

            mPagerAdapter = new MyPagerAdapter(getApplicationContext(), contentCount);
            isCreated = true;
            mPager.setAdapter(mPagerAdapter);

            int realindex = Singelton.lstImages.get(Singelton.selectedIndex).index;
            mPager.setCurrentItem(realindex, true);
            initialzeingAction(Singelton.selectedIndex);

            // The page listener is added after setCurrentItem, so that jump does not start a
            // second load beside initialzeingAction.
            mPager.addOnPageChangeListener(mPageChangeListener);


            return true;
          }
        });
      }


    } catch (Exception e) {
      e.printStackTrace();
      Logger.d("kiki", "hehe = initInterface");
    }
  }


  /**
   * Writes three files named with a second-resolution timestamp: the view image, the cropped image
   * and the shown result. Each write has its own try, so one failure leaves the others to run;
   * saving twice within one second overwrites the earlier files.
   */
  public void saveResult()
  {
    createRecordDir();

    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
    String strDate = sdf.format(calendar.getTime());


    int realindex = Singelton.lstImages.get(Singelton.selectedIndex).index;

    try{

      String originalPaperFilePath = CAPTURED_ORIGINAL_PICTURE_PATH;
      if ( isSaveOptionPng  ) {
        String fileName = originalPaperFilePath + "orig_" + strDate + ".png";
        File saveFile = new File(fileName);
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream fos = new FileOutputStream(saveFile)) {

          Bitmap tmp = Singelton.loadImageByType(Singelton.TYPE_VIEW_IMAGE, realindex);
          tmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
          tmp.recycle();


        }


        Toast.makeText( getApplicationContext(), "Success: " + fileName, Toast.LENGTH_LONG).show();
      } else {

        // PDF branch: the bitmap is encoded as PNG in memory and added as the document's single
        // image.
        Document document = new Document();
        String pdfFileName = originalPaperFilePath + "orig_" + strDate + ".pdf";

        PdfWriter.getInstance(document, new FileOutputStream(pdfFileName));
        document.open();

        Bitmap tmpBmp = Singelton.loadImageByType(Singelton.TYPE_VIEW_IMAGE, realindex);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        tmpBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);


        Image img = Image.getInstance(stream.toByteArray());
        document.add(img);
        document.close();
      }

    }
    catch ( Exception e ) {
      e.printStackTrace();
      Toast.makeText( getApplicationContext(), "Failed: Permission denied or wrong path.", Toast.LENGTH_LONG).show();
    }

    // Clipped Paper Saving
    try{
      String clippedPaperFilePath = CLIPPED_ORIGINAL_PICTURE_PATH;
      if ( isSaveOptionPng  ) {
        String fileName = clippedPaperFilePath + "clip_" + strDate + ".png";
        File saveFile = new File(fileName);
        try (FileOutputStream fos = new FileOutputStream(saveFile)) {



          Bitmap tmp = Singelton.loadImageByType(Singelton.TYPE_CROPPED_IMAGE, realindex);
          tmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
          tmp.recycle();


        }
        Toast.makeText( getApplicationContext(), "Success: " + fileName, Toast.LENGTH_LONG).show();
      } else {

        Document document = new Document();
        String pdfFileName = clippedPaperFilePath + "clip_" + strDate + ".pdf";

        PdfWriter.getInstance( document, new FileOutputStream(pdfFileName));
        document.open();

        Bitmap tmpBmp = Singelton.loadImageByType(Singelton.TYPE_CROPPED_IMAGE, realindex);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        tmpBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);


        Image img = Image.getInstance(stream.toByteArray());
        document.add(img);
        document.close();

      }

    }
    catch ( Exception e ) {
      Toast.makeText( getApplicationContext(), "Failed: Permission denied or wrong path.", Toast.LENGTH_LONG).show();
    }


    // Gray Paper Saving
    try {
      String grayPaperFilePath = CLIPPED_GRAY_PICTURE_PATH;
      if ( isSaveOptionPng ) {
        String fileName = grayPaperFilePath + "gray_" + strDate + ".png";
        File saveFile = new File(fileName);

        try (FileOutputStream fos = new FileOutputStream(saveFile)) {

          transformedPhase2.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }

        Toast.makeText(getApplicationContext(), "Success: " + fileName, Toast.LENGTH_LONG).show();
      } else {

        Document document = new Document();
        String pdfFileName = grayPaperFilePath + "gray_" + strDate + ".pdf";

        PdfWriter.getInstance(document, new FileOutputStream(pdfFileName));
        document.open();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        transformedPhase2.compress(Bitmap.CompressFormat.PNG, 100, stream);
        Image img = Image.getInstance(stream.toByteArray());
        document.add(img);
        document.close();

      }

    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), "Failed: Permission denied or wrong path.", Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Creates the three save folders if absent; a folder that cannot be made leads to the failure
   * toast in saveResult.
   */
  private void createRecordDir(){
    String dirRecPath = CAPTURED_ORIGINAL_PICTURE_PATH;
    File file = new File(dirRecPath);
    if (!file.exists())
      file.mkdirs();
    if (!file.exists()) {

    }

    dirRecPath = CLIPPED_ORIGINAL_PICTURE_PATH;

    File file1 = new File(dirRecPath);
    if (!file1.exists())
      file1.mkdirs();

    dirRecPath = CLIPPED_GRAY_PICTURE_PATH;

    File file2 = new File(dirRecPath);
    if (!file2.exists())
      file2.mkdirs();
  }



  /**
   * For SAVE_CODE with RESULT_OK, writes the shown bitmap as JPEG at quality 80 to the path in the
   * chosenDir extra and reports success or failure by toast.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == SAVE_CODE) {
      if (resultCode == RESULT_OK) {

        String path = data.getExtras().getString("chosenDir");

        boolean bSuccess = true;
        try {
          File saveFile = new File(path);
          try (FileOutputStream fos = new FileOutputStream(saveFile)) {

            transformedPhase2.compress(Bitmap.CompressFormat.JPEG, 80, fos);
          }
        } catch (Exception e) {
          bSuccess = false;
        }

        if (bSuccess) {


          Toast.makeText(getApplicationContext(), "Success: " + path, Toast.LENGTH_LONG).show();

        } else {
          Toast.makeText(getApplicationContext(), "Failed: Permission denied or wrong path.", Toast.LENGTH_LONG).show();
        }
      }
    }

    return;
  }

  @Override
  public void onStart() {
    super.onStart();
  }


  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Distance between the first two pointers, e.g. (0,0) and (30,40) give 50; the event needs at
   * least two pointers.
   */
  private float spacing(MotionEvent event){
    float x, y;
    x = event.getX(0) - event.getX(1);
    y = event.getY(0) - event.getY(1);

    return (float)(Math.sqrt(x * x + y * y));
  }

  /**
   * Writes the centre of the first two pointers into point instead of allocating a new one.
   */
  private void midPoint(PointF point, MotionEvent event){
    float x,y;
    x = event.getX(0) + event.getX(1);
    y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }

  /**
   * Pans with one finger and pinch-zooms with two by editing matrix. After each step the
   * translation is clamped: a dimension smaller than the view is centred, a larger one may not
   * leave a gap at either edge. Returns true so the view keeps receiving the gesture.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (!isImageTouchBlocking){
      ImageView view = (ImageView) v;
      view.setScaleType(ImageView.ScaleType.MATRIX);
      float scale;
      Matrix temp_matrix = new Matrix();

      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
          // The pan is measured from this saved transform and start point, not accumulated move by
          // move.
          savedMatrix.set(matrix);
          start.set(event.getX(), event.getY());
          mode = DRAG;

          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
          mode = NONE;
          break;

        case MotionEvent.ACTION_MOVE:
          if (mode == DRAG) {
            temp_matrix.set(savedMatrix);

            temp_matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

            float[] matrix_val = new float[9];
            temp_matrix.getValues(matrix_val);
            float temp_scale = matrix_val[0];

            float temp_width, temp_height;
            if (!isFirstModify) {
              temp_width = ((orig_width * temp_scale) / 2);
              temp_height = ((orig_height * temp_scale) / 2);
            } else {
              temp_width = (orig_width *temp_scale);
              temp_height = (orig_height * temp_scale);
            }


            float max_width = temp_width - orig_screenWidth;
            float max_height = temp_height - orig_screenHeight;

            float temp_x = matrix_val[2];
            float temp_y = matrix_val[5];

            // Example with isFirstModify true: a 1000-pixel-wide image at scale 1.5 is 1500 wide;
            // in a 1080 view max_width is 420, so a translation of -500 becomes -420 and +30
            // becomes 0.
            if (max_width < 0)
              matrix_val[2] = ((max_width * (-1)) / 2);
            else if (temp_x > 0)
              matrix_val[2] = 0;
            else if (Math.abs(matrix_val[2]) > max_width)
              matrix_val[2] = (max_width * (-1));

            if (max_height < 0)
              matrix_val[5] = ((max_height * (-1)) / 2);
            else if (temp_y > 0)
              matrix_val[5] = 0;
            else if (Math.abs(matrix_val[5]) > max_height)
              matrix_val[5] = (max_height * (-1));

            matrix.setValues(matrix_val);

            view.setImageMatrix(matrix);

          } else if (mode == ZOOM){
            float newDist = spacing(event);
            // Pinches with fingers within 10 pixels are ignored, matching the guard at
            // pointer-down.
            if (newDist > 10f){
              matrix.set(savedMatrix);
              temp_matrix.set(savedMatrix);
              scale = newDist / oldDist;
              temp_matrix.postScale(scale, scale, mid.x, mid.y);

              float[] matrix_val = new float[9];
              temp_matrix.getValues(matrix_val);

              float temp_scale = matrix_val[0];

              // At or below the initial fit scale the transform snaps back to the fit and the
              // pager may swipe; above it the pager is locked so panning a zoomed page does not
              // turn pages.
              if (temp_scale <= origRatio){

                temp_matrix = new Matrix();

                int bmpWidth = transformedPhase2.getWidth();
                int bmpHeight = transformedPhase2.getHeight();
                int viewWidth = resultView.getWidth();
                int viewHeight = resultView.getHeight();

                float wRatio;
                float hRatio;
                if (!isFirstModify) {
                  wRatio = ((float) viewWidth * 2) / (float) bmpWidth;
                  hRatio = ((float) viewHeight * 2) / (float) bmpHeight;
                } else {
                  wRatio = (float)viewWidth / (float)bmpWidth ;
                  hRatio = (float)viewHeight / (float)bmpHeight ;
                }

                float ratio = Math.min(wRatio, hRatio);

                float x_pos = ((float) bmpWidth * ratio) / 2;
                float y_pos = ((float) bmpHeight * ratio) / 2;
                if (y_pos < viewHeight)
                  y_pos = ((float) viewHeight - y_pos) / 2;
                else
                  y_pos = 0;

                if (x_pos < viewWidth)
                  x_pos = ((float) viewWidth - x_pos) / 2;
                else
                  x_pos = 0;

                temp_matrix.postScale(ratio, ratio, 0, 0);
                temp_matrix.postTranslate(x_pos, y_pos);

                mPager.isEnable = true;
              } else {
                mPager.isEnable = false;
              }

              temp_matrix.getValues(matrix_val);
              temp_scale = matrix_val[0];

              float temp_width, temp_height;
              if (!isFirstModify) {
                temp_width = ((orig_width * temp_scale) / 2);
                temp_height = ((orig_height * temp_scale) / 2);
              } else {
                temp_width = (orig_width *temp_scale);
                temp_height = (orig_height *temp_scale);
              }

              float max_width = temp_width - orig_screenWidth;
              float max_height = temp_height - orig_screenHeight;

              float temp_x = matrix_val[2];
              float temp_y = matrix_val[5];

              if (max_width < 0)
                matrix_val[2] = ((max_width * (-1)) / 2);
              else if (temp_x > 0)
                matrix_val[2] = 0;
              else if (Math.abs(matrix_val[2]) > max_width)
                matrix_val[2] = (max_width * (-1));

              if (max_height < 0)
                matrix_val[5] = ((max_height * (-1)) / 2);
              else if (temp_y > 0)
                matrix_val[5] = 0;
              else if (Math.abs(matrix_val[5]) > max_height)
                matrix_val[5] = (max_height * (-1));


              temp_matrix.setValues(matrix_val);

              matrix.set(temp_matrix);
              view.setImageMatrix(matrix);
            }

          }
          break;

        case MotionEvent.ACTION_POINTER_DOWN:
          oldDist = spacing(event);
          // A second finger starts zoom only if it lands more than 10 pixels from the first; the
          // current transform and the midpoint anchor the pinch.
          if (oldDist > 10f){
            savedMatrix.set(matrix);
            midPoint(mid, event);
            mode = ZOOM;
          }
          break;
      }
    }
    return true;
  }


  /**
   * Prepares the corner editor after its next layout: loads the view image, turns it, hands it to
   * the frame and runs processExtractCorner_ROI, whose REQ_CORNER message places the points. Also
   * sets the scan button to run the crop.
   */
  public void refreshROI_Interface(){
    frmROIMain = (CustomFrameLayout)findViewById(R.id.capture_view);
    ViewTreeObserver viewTreeObserver = frmROIMain.getViewTreeObserver();
    if ( viewTreeObserver.isAlive() ) {
      viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {

          frmROIMain.getViewTreeObserver().removeOnPreDrawListener(this);
          try {
            // display background image to process
            Mat matBk = new Mat();
            Bitmap tmp = Singelton.loadImageByType(Singelton.TYPE_VIEW_IMAGE, Singelton.selectedIndex);

            Utils.bitmapToMat(tmp, matBk, true);
            tmp.recycle();

            // Transpose followed by a flip around the vertical axis turns the Mat 90° clockwise;
            // the loop adds one more quarter turn per 90 degrees of rotateDegree, so 180 gives
            // 270° in all.
            Core.flip(matBk.t(), matBk, 1);
            // plus the page's turn from the corner screen, the frame its stored corners lie in
            int rotateDegree = Singelton.getPackageWithIndex(Singelton.selectedIndex).rotateDegree;
            for (int degree = 0; degree < rotateDegree; degree += 90) {
              Core.flip(matBk.t(), matBk, 1);
            }

            Bitmap bmp = null;
            if (bmp != null && !bmp.isRecycled()) {
              bmp.recycle();
            }

            bmp = Bitmap.createBitmap(matBk.width(), matBk.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(matBk, bmp, true);
            matBk.release();

            frmROIMain.SETPARENT(ResultActivity.this);
            frmROIMain.SETBACKGROUND(bmp);
            // Stored as quarter turns, e.g. 180 becomes 2; getCroppedImage turns the processing
            // image by the same count.
            frmROIMain.rotationAngle = rotateDegree / 90;

            // The eight frame points are copied into new Point objects.
            Point[] tmpPoints = frmROIMain.GETWHOLEPOINTS();
            for (int i = 0; i < 8; i++) {
              frmROIMain.ptsWhole[i] = new Point();
              frmROIMain.ptsWhole[i].x = tmpPoints[i].x;
              frmROIMain.ptsWhole[i].y = tmpPoints[i].y;
            }

            // This Mat goes to processExtractCorner_ROI, which releases it.
            Mat mat = new Mat();
            Utils.bitmapToMat(bmp, mat, true);

            lineInformation = new LineInformation();


            /*
              display corner of ROI
                            */
            new MyWaiter(ResultActivity.this, processExtractCorner_ROI, null, getString(R.string.processing))
                .execute(mat, lineInformation);

          } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), ExceptionUtils.getErrorMessage(e), Toast.LENGTH_LONG).show();
          }

          return true;
        }
      });
    }

    findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // A new crop changes the page's image, so the cached effects for every index are dropped.
        mAutoMap.clear();
        mLightenMap.clear();
        mEnhanceMap.clear();

        displayCropResult();
      }
    });

  }

  /**
   * Crops with the corner editor's points behind a non-cancelable progress dialog, saves the
   * result as the page's cropped image and marks the page preprocessed. On success the result
   * layout returns and initInterface reloads the page; on failure the editor stays.
   */
  private void displayCropResult(){
    new AsyncTask<Void, Void, Boolean>(){
      ProgressDialog mProgressDialog;
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(ResultActivity.this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.show();
      }

      @Override
      protected Boolean doInBackground(Void... params) {
        // Frees a previous crop before making a new one.
        if ( tmpROI != null && !tmpROI.isRecycled() ) {
          tmpROI.recycle();
        }
        tmpROI = null;

        tmpROI = getCroppedImage(frmROIMain.ptsIndicator,
            frmROIMain.bkImageRect, frmROIMain.rate, frmROIMain.rotationAngle);

        try {
          if (tmpROI != null) {

            Logger.d(TAG, "Cropped Image width: " + tmpROI.getWidth() + " Height: " +tmpROI.getHeight());

            Singelton.getPackageWithIndex(Singelton.selectedIndex).strCroppedImage = Singelton.saveImageByType(
                ResultActivity.this,
                tmpROI,
                Singelton.TYPE_CROPPED_IMAGE, Singelton.selectedIndex);
            Singelton.getPackageWithIndex(Singelton.selectedIndex).bPreProcessed = true;
            tmpROI.recycle();
            return true;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        return false;
      }

      @Override
      protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        if ( mProgressDialog != null && mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
        }

        if (aBoolean) {
          findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
          findViewById(R.id.crop_layout).setVisibility(View.INVISIBLE);
          findViewById(R.id.bottom_result_bar).setVisibility(View.VISIBLE);
          findViewById(R.id.scan_bottom_bar).setVisibility(View.GONE);

          initInterface();
        }
      }
    }.execute();
  }

  /**
   * Maps the eight editor points into the processing image, picks the four corners and warps that
   * quadrilateral into a rectangle sized by the mean side lengths. The corners, divided back by
   * rate4Processing, are stored in the page's lstROIPoints. ptsIndicator is reordered in place
   * when its direction is reversed.
   */
  private Bitmap getCroppedImage(
                                Point[] ptsIndicator,
                                RectF bkImageRect,
                                float rate,
                                int rotationAngle){
    Display display = getWindowManager().getDefaultDisplay();
    android.graphics.Point screenSize   = new android.graphics.Point();
    display.getSize(screenSize);
    Package4Image pack = Singelton.lstImages.get(Singelton.selectedIndex);
    double rate4Process = pack.rate4Processing;
    Logger.d("PictureSize", "rate4Process: " + rate4Process);

    int direction = Line2DPlus.getNConvexPolydirection(ptsIndicator, 8);
    // For direction -1 points 1/7, 2/6 and 3/5 are swapped, reversing the walk while 0 and 4 stay
    // put.
    if (direction == -1) {
      Point tmp = ptsIndicator[7].clone();
      ptsIndicator[7] = ptsIndicator[1];
      ptsIndicator[1] = tmp;

      tmp = ptsIndicator[6].clone();
      ptsIndicator[6] = ptsIndicator[2];
      ptsIndicator[2] = tmp;

      tmp = ptsIndicator[5].clone();
      ptsIndicator[5] = ptsIndicator[3];
      ptsIndicator[3] = tmp;
    }
    Point [] smlPtrs  = new Point[4];
    int firPtIndex = getRootPointerIndex(ptsIndicator);
    // Even indexes are corners, taken in order from the root index. Each maps from screen to
    // processing pixels as (x - left) / rate × rate4Process, e.g. x 300, left 60, rate 0.5 and
    // rate4Process 2 give 960.
    for (int i = 0; i < 8; i += 2) {
      smlPtrs[i / 2] = new Point();
      smlPtrs[i / 2].x = (ptsIndicator[(firPtIndex + i) % 8].x - bkImageRect.left) / rate * rate4Process ;
      smlPtrs[i / 2].y = (ptsIndicator[(firPtIndex + i) % 8].y - bkImageRect.top) / rate * rate4Process;
    }

    Matrix matrix = new Matrix();
    Logger.d(TAG, "Rotation Angle: " + rotationAngle);
    // Quarter turns from rotationAngle: 1 is 90°, 2 is 180°, 3 is -90°, and other values leave the
    // image unturned.
    switch (rotationAngle){
      case 0:
        break;
      case 1:
        matrix.postRotate(90);
        break;
      case 2:
        matrix.postRotate(180);
        break;
      case 3:
        matrix.postRotate(-90);
        break;
    }

    Bitmap tmp = Singelton.loadImageByType(Singelton.TYPE_PROCESS_IMAGE, Singelton.selectedIndex);
    Logger.d("PictureSize", "Original bitmap for processing: w: " + tmp.getWidth() + " h: " + tmp.getHeight());

    Bitmap rotateProcessingBitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);
    Logger.d("PictureSize", "Bitmap after rotating: w: " + rotateProcessingBitmap.getWidth() + " h: " + rotateProcessingBitmap.getHeight());

    Mat mat = new Mat();
    // init bitmap for processing
    if (rotateProcessingBitmap.getConfig() != null) {
      Logger.d("PictureSize", "updating image config to ARGB_8888");

      // A bitmap with a known config other than ARGB_8888 is copied to ARGB_8888 and the old one
      // recycled before conversion to a Mat.
      if (rotateProcessingBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
        Bitmap bmp32 = rotateProcessingBitmap.copy(Bitmap.Config.ARGB_8888, true);
        rotateProcessingBitmap.recycle();
        rotateProcessingBitmap = bmp32;
      }
    }

    Utils.bitmapToMat(rotateProcessingBitmap, mat, true);
    rotateProcessingBitmap.recycle();

    // calculate w, h
    Line2DPlus line02 = new Line2DPlus(smlPtrs[0], smlPtrs[1]);
    Line2DPlus line24 = new Line2DPlus(smlPtrs[1], smlPtrs[2]);
    Line2DPlus line46 = new Line2DPlus(smlPtrs[2], smlPtrs[3]);
    Line2DPlus line60 = new Line2DPlus(smlPtrs[3], smlPtrs[0]);

    // Target corner 0 maps to the top-left and 1 to the bottom-left, so sides 0-1 and 2-3 are
    // vertical and give the height while 1-2 and 3-0 give the width; e.g. widths 1000 and 980
    // average 990.
    double srcWidth = (line24.getLength() + line60.getLength()) / 2.0;
    double srcHeight = (line02.getLength() + line46.getLength()) / 2.0;

    Point []cvtPtrs = new Point[4];
    cvtPtrs[0] = new Point(0.0, 0.0);
    cvtPtrs[1] = new Point(0.0, screenSize.y);
    cvtPtrs[2] = new Point(screenSize.x, screenSize.y);
    cvtPtrs[3] = new Point(screenSize.x, 0.0);

    MatOfPoint2f sample = new MatOfPoint2f();
    // fromArray copies the coordinates into the Mat, so dividing smlPtrs below does not change the
    // homography input.
    sample.fromArray(smlPtrs);

    Singelton.lstImages.get(Singelton.selectedIndex).lstROIPoints.clear();
    for(int i=0; i<8; i += 2) {
      smlPtrs[i / 2].x = smlPtrs[i / 2].x/rate4Process;
      smlPtrs[i / 2].y = smlPtrs[i / 2].y/rate4Process;

      Singelton.lstImages.get(Singelton.selectedIndex).lstROIPoints.add(smlPtrs[i / 2]);
    }

    Singelton.lstImages.get(Singelton.selectedIndex).bPreProcessed = true;

    MatOfPoint2f target = new MatOfPoint2f();
    target.fromArray(cvtPtrs);

    Mat coeff = Calib3d.findHomography(sample, target);
    Mat resMat = new Mat();
    // Warps to screen size first, then resizes to the measured width and height; area outside the
    // source is filled with zero in all four channels.
    Imgproc.warpPerspective(mat, resMat, coeff, new Size(screenSize.x, screenSize.y), Imgproc.INTER_LINEAR | Imgproc.WARP_FILL_OUTLIERS,
        Core.BORDER_CONSTANT, new Scalar(0.0, 0.0, 0.0, 0.0));

    Imgproc.resize(resMat, resMat, new Size(srcWidth, srcHeight));


    Bitmap tempBitmap = Bitmap.createBitmap((int)srcWidth, (int)srcHeight, Bitmap.Config.ARGB_8888);
    Utils.matToBitmap(resMat, tempBitmap, true);


    resMat.release();
    mat.release();
    coeff.release();

    return tempBitmap;
  }

  /**
   * Finds the corner that starts the walk. Diagonals 0-4 and 2-6 cross at a centre; each even
   * corner gets an angle from aCoef of its line to the centre, negated for corners right of it and
   * folded to π - |angle| with the original sign for corners left of it, while vertical lines give
   * π/2, negative below the centre. The largest angle above 0 wins, with 0 as the default.
   */
  private int getRootPointerIndex(Point[] ptsIndicator){
    double maxAngle = 0;
    int idxPt = 0;

    Line2DPlus line04 = new Line2DPlus(ptsIndicator[0], ptsIndicator[4]);
    Line2DPlus line26 = new Line2DPlus(ptsIndicator[2], ptsIndicator[6]);
    Point intersectPt = Line2DPlus.getIntersectPoint(line04, line26);
    for(int i=0; i<8; i+=2){
      Line2DPlus tmpLine = new Line2DPlus(ptsIndicator[i], intersectPt);
      double angle;
      if(tmpLine.isVertical){
        angle = Math.PI/2;
        if(ptsIndicator[i].y > intersectPt.y){
          angle = -angle;
        }
      }else{
        angle = Math.atan(tmpLine.aCoef);
        if(ptsIndicator[i].x > intersectPt.x){
          angle = -angle;
        }else{
          // If aCoef is 4/3 and the corner is left of the centre, atan gives 0.927 and the angle
          // becomes π - 0.927 ≈ 2.214; an angle of 0 gives 0/0, which is NaN and loses every
          // comparison.
          double coef = angle/Math.abs(angle);
          angle = (Math.PI-Math.abs(angle)) * coef;
        }
      }
      if(angle > maxAngle){
        maxAngle = angle;
        idxPt = i;
      }
    }
    return idxPt;
  }



  /**
   * Pager adapter over contentViews: the pages are the activity's PhotoViews themselves.
   */
  private class MyPagerAdapter extends PagerAdapter{
    private Context mContext;
    public int NumberOfPages;

    public MyPagerAdapter(Context context, int contentCount){
      mContext = context;
      this.NumberOfPages = contentCount;
    }

    @Override
    public int getCount() {
      return NumberOfPages;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the view, so the key object and the page view are the same.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){


      ImageView imageView = contentViews[position];

      try{
        LinearLayout.LayoutParams contentparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        imageView.setLayoutParams(contentparam);

        container.addView( imageView);

      } catch( Exception e ) {
        e.printStackTrace();

        Logger.d("kiki", "here = instantiateItem");
      }

      return imageView;
    }

    /**
     * Detaches the page and puts a new PhotoView in its slot, so a re-created page starts empty.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      try {
        container.removeView((View)object);

        contentViews[position] = new PhotoView(ResultActivity.this);

      } catch( Exception e ) {
        e.printStackTrace();
        Logger.d("kiki", "here = _destroyItem");
      }
    }



  }
  //================= image process ====================================================================================

  private final MyWaiter.WaiterDelegate processEnhance = new MyWaiter.WaiterDelegate() {

    // Takes the enhance result for selectedIndex from the cache or computes it from the Mat, then
    // posts REQ_ENHANCE. Cache reads and writes copy the bitmap, so later recycling of
    // transformedPhase2 leaves the cache usable. The Mat is released on cache hits too.
    @Override
    public Object OnWaiterWork(MyWaiter waiter, Object... params) {
      mProcessStartTime = System.currentTimeMillis();

      boolean cacheHit = false;
      if (mEnhanceMap.containsKey(Singelton.selectedIndex)) {
        transformedPhase2 = mEnhanceMap.get(Singelton.selectedIndex).copy(Bitmap.Config.ARGB_8888, true);
        cacheHit = true;
      }


      if (!cacheHit) {
        transformedPhase2 = ImageProcess.getEnhance((Mat) params[0]);
        mEnhanceMap.put(Singelton.selectedIndex, transformedPhase2.copy(Bitmap.Config.ARGB_8888, true));
      }

      ((Mat) params[0]).release();

      handler.sendEmptyMessage(REQ_ENHANCE);

      return null;
    }
  };

  /**
   * Runs ImageProcess.TextLineDetect on the Mat, releases it and posts REQ_FOR_OCR.
   */
  private final MyWaiter.WaiterDelegate processForOCR = new MyWaiter.WaiterDelegate() {

    @Override
    public Object OnWaiterWork(MyWaiter waiter, Object... params) {
      transformedPhase2 = ImageProcess.TextLineDetect((Mat) params[0]);

      ((Mat) params[0]).release();

      handler.sendEmptyMessage(REQ_FOR_OCR);

      return null;
    }
  };

  /**
   * Runs ImageProcess.removeLine on the Mat, releases it and posts REQ_REMOVELINE.
   */
  private final MyWaiter.WaiterDelegate processRemoveLine = new MyWaiter.WaiterDelegate() {

    @Override
    public Object OnWaiterWork(MyWaiter waiter, Object... params) {
      transformedPhase2 = ImageProcess.removeLine((Mat) params[0]);

      ((Mat) params[0]).release();

      handler.sendEmptyMessage(REQ_REMOVELINE);

      return null;
    }
  };


  /**
   * Same cache-or-compute flow as processEnhance, using mLightenMap and ImageProcess.getLighten,
   * without the timing.
   */
  private final MyWaiter.WaiterDelegate processLighten = new MyWaiter.WaiterDelegate() {

    @Override
    public Object OnWaiterWork(MyWaiter waiter, Object... params) {
      boolean cacheHit = false;
      if (mLightenMap.containsKey(Singelton.selectedIndex)) {
        transformedPhase2 = mLightenMap.get(Singelton.selectedIndex).copy(Bitmap.Config.ARGB_8888, true);
        cacheHit = true;
      }

      if (!cacheHit) {
        transformedPhase2 = ImageProcess.getLighten((Mat) params[0]);
        mLightenMap.put(Singelton.selectedIndex, transformedPhase2.copy(Bitmap.Config.ARGB_8888, true));
      }

      ((Mat) params[0]).release();

      handler.sendEmptyMessage(REQ_LIGHTEN);

      return null;
    }
  };

  /**
   * Produces the automatic result: for a cached page from mAutoMap, after
   * ImageProcess.generateThumbs runs on originalBmp and the cached bitmap, otherwise from
   * ImageProcess.getResultImage. The result is copied into transformedPhase2 and grayBmp, the Mat
   * released and message 1 posted. If something throws, no message goes out, so the pager stays
   * locked and gestures blocked.
   */
  private final MyWaiter.WaiterDelegate processExtractText = new MyWaiter.WaiterDelegate() {
    @Override
    public Object OnWaiterWork(MyWaiter waiter, Object... params) {

      mProcessStartTime = System.currentTimeMillis();
      Logger.d(TAG, "Result start time: "+ mProcessStartTime);
      try {
        Bitmap tempBitmap = null;
        if (mAutoMap.containsKey(Singelton.selectedIndex)) {
          tempBitmap = mAutoMap.get(Singelton.selectedIndex);

          Mat src = new Mat();
          Utils.bitmapToMat(originalBmp, src);

          ImageProcess.generateThumbs(src, tempBitmap);
        } else {
          tempBitmap = ImageProcess.getResultImage((Mat) params[0]);
        }

        transformedPhase2 = tempBitmap.copy(tempBitmap.getConfig(), tempBitmap.isMutable());

        if (transformedPhase2 == null) {
          Logger.d(TAG, "transformedPhase2 is null");
        } else {
          Logger.d(TAG, "transformedPhase2 is not null");
        }

        if (grayBmp != null && !grayBmp.isRecycled()) {
          grayBmp.recycle();
        }
        grayBmp = transformedPhase2.copy(transformedPhase2.getConfig(), transformedPhase2.isMutable());

        ((Mat) params[0]).release();

        // message 1 shows the auto result
        handler.sendEmptyMessage(1);

      } catch (Exception e) {
        e.printStackTrace();
        Logger.d(TAG, "processExtractText : " + e.toString());
      }
      return null;
    }
  };

  /**
   * Supplies four corners for the editor: the stored ROI points reordered 2,1,0,3 for a page
   * already cropped, or ImageProcess.getColorPaperRegion otherwise; then posts REQ_CORNER.
   */
  private final MyWaiter.WaiterDelegate processExtractCorner_ROI = new MyWaiter.WaiterDelegate() {

    @Override
    public Object OnWaiterWork(MyWaiter waiter, Object... params) {

      Package4Image pack = Singelton.getPackageWithIndex(Singelton.selectedIndex);

      if ( pack.bPreProcessed ) {

        corner = new Point[4];
        corner[2] = pack.lstROIPoints.get(0);
        corner[1] = pack.lstROIPoints.get(1);
        corner[0] = pack.lstROIPoints.get(2);
        corner[3] = pack.lstROIPoints.get(3);

      } else {
        corner = ImageProcess.getColorPaperRegion((Mat) params[0]);
      }
      ((Mat) params[0]).release();

      handler.sendEmptyMessage(REQ_CORNER);

      return null;
    }
  };

  /**
   * handling for messages coming from child threads
   */
  private final Handler handler = new Handler() {
    // Runs on the main thread and applies the results the delegates left in shared fields.
    // isClickPossible is reset after each message, which unlocks the thumbnail strip.
    @Override
    public void handleMessage(Message msg) {
      try {

        switch (msg.what) {
          case 1: {
            try {
              long endTime = System.currentTimeMillis();
              Logger.d(TAG, "Result end time: " + endTime);
              Logger.d(TAG, "Took " + TimeConverter.milliSecondsToReadableTime(endTime - mProcessStartTime) + " to process auto image.");

              Drawable d = new BitmapDrawable(transformedPhase2);
              resultView.setImageDrawable(d);

              // Caches a copy for revisits, since transformedPhase2 itself is later recycled by
              // slider moves.
              mAutoMap.put(Singelton.selectedIndex, transformedPhase2.copy(Bitmap.Config.ARGB_8888, true));

              startProcessForLighten();

              // Thumbnail images come from BitmapBuffer.thumbBitmap, and focus returns to the
              // automatic effect.
              for (int i = 0; i < 6; i++) {
                thumbSelButton[i].setImageValue(BitmapBuffer.thumbBitmap[i]);
                thumbSelButton[i].releaseFocus();
              }
              thumbSelButton[0].setFocus();
              sel_tag = 0;
              thumbSelButton[0].setTextValue(getString(R.string.effect_auto));
              thumbSelButton[1].setTextValue(getString(R.string.effect_original));
              thumbSelButton[2].setTextValue(getString(R.string.effect_lighten));
              thumbSelButton[3].setTextValue(getString(R.string.effect_magic_color));
              thumbSelButton[4].setTextValue(getString(R.string.effect_gray));
              thumbSelButton[5].setTextValue(getString(R.string.effect_bw));

              if (!isSingleMode) {
                // With three pages the first result toasts 3/3 and the next 2/3; revisiting a page
                // counts down again.
                Toast.makeText(getApplicationContext(), curShowBatchNum + "/" + totalBatchNum,
                    Toast.LENGTH_LONG).show();
                curShowBatchNum--;
              }

              if ( transformedBmp != null && !transformedBmp.isRecycled() ) {
                transformedBmp.recycle();
              }

              // The automatic result becomes the base that sliders and resets start from.
              transformedBmp = transformedPhase2.copy(transformedPhase2.getConfig(), transformedPhase2.isMutable());
              isImageTouchBlocking = false;

              if ( !Singelton.isSingleMode ) {
                Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
              }

              scannerPanel.setVisibility(View.GONE);

              // Page swiping resumes now that the page is fully loaded.
              mPager.isEnable = true;
            } catch ( Exception e ) {
              e.printStackTrace();
            }
          }
          break;
          case REQ_ENHANCE: {
            try {
              long endTime = System.currentTimeMillis();
              Logger.d(TAG, "Took " + TimeConverter.milliSecondsToReadableTime( endTime - mProcessStartTime ) + " to process magic color image.");


              Drawable d = new BitmapDrawable(transformedPhase2);
              resultView.setImageDrawable(d);

              if (transformedBmp != null && !transformedBmp.isRecycled()) {
                transformedBmp.recycle();
              }

              transformedBmp = transformedPhase2.copy(transformedPhase2.getConfig(), transformedPhase2.isMutable());

              if (!Singelton.isSingleMode) {
                Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
              }
            }catch (Exception e) {
              e.printStackTrace();
            }
          }
          break;
          case REQ_LIGHTEN: {
            try {
              Drawable d = new BitmapDrawable(transformedPhase2);
              resultView.setImageDrawable(d);


              if ( transformedBmp != null && !transformedBmp.isRecycled() ) {
                transformedBmp.recycle();
              }

              transformedBmp = transformedPhase2.copy(transformedPhase2.getConfig(), transformedPhase2.isMutable());


              if (!Singelton.isSingleMode) {
                Singelton.saveFinalResultForMultiMode(Singelton.selectedIndex, transformedPhase2);
              }

            }catch ( Exception e) {
              e.printStackTrace();
            }
          }
          break;

          case REQ_FOR_OCR: {
            try {
              resultView.setImageBitmap(transformedPhase2);

              if ( transformedBmp != null && !transformedBmp.isRecycled() ) {
                transformedBmp.recycle();
              }

              transformedBmp = transformedPhase2.copy(transformedPhase2.getConfig(), transformedPhase2.isMutable());

            }catch ( Exception e ) {
              e.printStackTrace();
            }
          }
          break;
          case REQ_REMOVELINE: {
            try {
              resultView.setImageBitmap(transformedPhase2);

              if (transformedBmp != null && !transformedBmp.isRecycled()) {
                transformedBmp.recycle();
              }

              transformedBmp = transformedPhase2.copy(transformedPhase2.getConfig(), transformedPhase2.isMutable());

            }catch ( Exception e) {
              e.printStackTrace();
            }

          }
          break;

          case REQ_INIT:
            createContentView();
            break;
          case REQ_CORNER: {
            try {
              if (corner != null) {
                // Corners are placed here only when exactly four came back.
                if ( corner.length == 4 ) {
                  Point[] setPoint = new Point[4];

                  for (int i = 0; i < 4; i++) {
                    setPoint[i] = new Point();
                  }
                  // Undoes the 2,1,0,3 reordering: for a cropped page setPoint[0..3] equal
                  // lstROIPoints[0..3].
                  setPoint[0].x = corner[2].x;
                  setPoint[0].y = corner[2].y;
                  Logger.d(TAG, "setPoint[0].x: " + setPoint[0].x + " setPoint[0].y: " + setPoint[0].y);

                  setPoint[1].x = corner[1].x;
                  setPoint[1].y = corner[1].y;
                  Logger.d(TAG, "setPoint[1].x: " + setPoint[1].x + " setPoint[1].y: " + setPoint[1].y);

                  setPoint[2].x = corner[0].x;
                  setPoint[2].y = corner[0].y;
                  Logger.d(TAG, "setPoint[2].x: " + setPoint[2].x + " setPoint[2].y: " + setPoint[2].y);

                  setPoint[3].x = corner[3].x;
                  setPoint[3].y = corner[3].y;
                  Logger.d(TAG, "setPoint[3].x: " + setPoint[3].x + " setPoint[3].y: " + setPoint[3].y);

                  frmROIMain.SETPOINTS(setPoint);
                }
              }

              // Backs up the eight indicator points after the first placement and before any
              // rotation below.
              for (int k = 0; k < 8; k++) {
                frmROIMain.ptsBackup[k] = new Point();
                frmROIMain.ptsBackup[k].x = frmROIMain.ptsIndicator[k].x;
                frmROIMain.ptsBackup[k].y = frmROIMain.ptsIndicator[k].y;
              }

              primaryOrientation = Singelton.getOrientationForPicture(Singelton.selectedIndex);

              // Code 0, and code 1 for gallery images, reset rotation and place corner again in
              // its raw order; code 2 rotates with true unless the picture came from the gallery;
              // other codes leave the view as set above.
              switch (primaryOrientation) {
                case 0: //Rotation is 0. So Angle is 0.
                  frmROIMain.ROTATEIMAGE(false, false);
                  if (corner != null){
                    frmROIMain.SETPOINTS(corner);
                  }
                  break;
                case 1:
                  if (Singelton.isGalleryMode) {
                    Logger.d(TAG, "Image was selected from gallery, rotating...");
                    frmROIMain.ROTATEIMAGE(false, false);
                    if (corner != null){
                      frmROIMain.SETPOINTS(corner);
                    }
                  }
                  break;
                case 2:
                  //Rotation is 180. So Angle is clock wise 180
                  if (Singelton.isGalleryMode) {
                    frmROIMain.ROTATEIMAGE(false, false);
                  } else {
                    frmROIMain.ROTATEIMAGE(true, false);
                  }
                  if (corner != null) {
                    frmROIMain.SETPOINTS(corner);
                  }
                  break;
              }
            } catch ( Exception e ) {
              e.printStackTrace();
            }

          }
          break;

        }

        isClickPossible = true;

      } catch ( Exception e){
        e.printStackTrace();
        Logger.d(TAG, "Herre == " + msg.what);
      }
    }
  };

  /**
   * Each selected page triggers a full load. selectedIndex becomes that page's package index, and
   * handler, which runs later on the main thread, keys the automatic cache with it.
   */
  private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener(){

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      Logger.d(TAG, "onPageSelected: " + position);
      initialzeingAction(position);
      Singelton.selectedIndex = Singelton.lstImages.get(position).index;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  };
}
