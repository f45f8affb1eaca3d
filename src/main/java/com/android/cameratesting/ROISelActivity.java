/*
 * Lets the user pick the paper region of the selected picture and saves it as that page's crop. On
 * the first layout pass it loads the page's view image, turns it 90° clockwise, shows it as the
 * frame background, and hands a copy to a waiter. That waiter either reuses the page's stored ROI
 * points or detects the paper region with OpenCV. It then posts REQ_SETTING_CORNER, and the
 * handler places the corners, backs them up, applies the starting orientation and sets
 * isOperatable. The select, retrieve and rotate buttons do nothing until then; select saves the
 * crop and turn into the page package and opens the result screen.
 */
package com.android.cameratesting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.cameratesting.opencv.image.processing.ImageProcess;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.utils.ExceptionUtils;

import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public class ROISelActivity extends Activity{
	
	private CustomFrameLayout frmMain =null;
	private ThumbView thumb = null;
	private ImageView thumb_border = null;
	
	private int thumbWidth = 0;
	private int thumbHeight = 0;
	
	private boolean isDefaultRefresh = true;
	private Bitmap tmpROI = null;

	private Point []corner;
	private LineInformation lineInformation;
	
	/**
	 * Starting orientation from the intent extra; the handler maps 0 and 2 to a turn of the frame,
	 * and any other value leaves it as is.
	 */
	private int primaryOrientation = 1;
	private List<Point> origCorner = null;
	/**
	 * Degrees added by the rotate button, kept in 0..270; only that button changes it, and select
	 * stores it in the page package.
	 */
	private int rotateDegree = 0;
	
	
	public static final int REQ_SETTING_CORNER = 1;
	
	
	
	
	
	/**
	 * The handler is created while the activity is constructed, so it is bound to the main
	 * thread's looper; REQ_SETTING_CORNER is therefore always handled on the UI thread, whichever
	 * thread the waiter work runs on.
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQ_SETTING_CORNER:
				// If detection gave null or not exactly four points, the frame keeps its own
				// points, but the backup, the orientation turn and isOperatable below still
				// happen.
				if (corner != null)
				{
					if (corner.length == 4)
					{
						// Fresh Point objects keep the frame from sharing instances with corner,
						// which may hold the package's own ROI points. Swapping 0 and 2 undoes the
						// same swap in processExtractCorner, so a stored page gets setPoint[0] =
						// corner[2] = lstROIPoints.get(0) and so on.
						Point []setPoint = new Point[4];
						
						for (int i=0; i<4; i++)
							setPoint[i] = new Point();
						
						// detected corners are stored in a different order than the frame expects
						setPoint[0].x = corner[2].x;
						setPoint[0].y = corner[2].y;
						setPoint[1].x = corner[1].x;
						setPoint[1].y = corner[1].y;
						setPoint[2].x = corner[0].x;
						setPoint[2].y = corner[0].y;
						setPoint[3].x = corner[3].x;
						setPoint[3].y = corner[3].y;
						
						frmMain.SETPOINTS(setPoint);
					}
				}
				
				// Copies all 8 indicator points into new objects, so later dragging does not alter
				// the backup that retrieveBackupPoints restores.
				for (int i=0; i<8; i++) {
					frmMain.ptsBackup[i] = new Point();
					frmMain.ptsBackup[i].x = frmMain.ptsIndicator[i].x;
					frmMain.ptsBackup[i].y = frmMain.ptsIndicator[i].y;
				}
				
				switch (primaryOrientation) 
				{
	            case 0:
	            	frmMain.ROTATEIMAGE(false, true);					
					break;

				case 2:
					frmMain.ROTATEIMAGE(true, true);
					break;
				default:
					break;
	            }
				
				// Set last, so the buttons stay inert until the frame holds its points and turn.
				isOperatable = true;
				break;				
			default:
				break;
			}
		}
	};
	
	/**
	 * Shows bm in the thumbnail with offset dx, dy, shows the border only when bm is non-null, and
	 * pins both views to the frame's left edge or right edge. The border reuses the thumb's params
	 * object, so the two views always move together.
	 */
	public void SETTHUMBIMAGE(Bitmap bm, boolean isLeft, int dx, int dy)
	{
		thumb.SETIMAGE(bm, dx, dy);
		
		if (bm != null)
			thumb_border.setVisibility(ImageView.VISIBLE);
		else
			thumb_border.setVisibility(ImageView.INVISIBLE);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumb.getLayoutParams();
		if (isLeft) {			
			params.leftMargin = 0;
		}
		else {			
			params.leftMargin = frmMain.getWidth() - thumb.getWidth();
		}	
		
		thumb.setLayoutParams(params);
		thumb_border.setLayoutParams(params);
	}
	
	/**
	 * False until REQ_SETTING_CORNER has been handled; it gates select, retrieve and rotate, while
	 * back ignores it.
	 */
	public
	boolean isOperatable = false;
	/**
	 * For a page already cropped once, it rebuilds corner from lstROIPoints with 0 and 2 swapped.
	 * Otherwise it detects the region in the Mat passed as parms[0]. In both cases it releases
	 * that Mat, because this Mat is a copy made only for this work.
	 */
	private final MyWaiter.WaiterDelegate processExtractCorner = new MyWaiter.WaiterDelegate() {
		@Override
		public Object OnWaiterWork(MyWaiter owner, Object... parms) {
			
			Package4Image pack = Singelton.getPackageWithIndex(Singelton.selectedIndex);			
			if (pack.bPreProcessed)
			{
				corner = new Point[4];
				corner[2] = pack.lstROIPoints.get(0);
				corner[1] = pack.lstROIPoints.get(1);
				corner[0] = pack.lstROIPoints.get(2);
				corner[3] = pack.lstROIPoints.get(3);				
			}
			else
			{
				corner = ImageProcess.getColorPaperRegion((Mat)parms[0]);			
			}
			((Mat)parms[0]).release();

			handler.sendEmptyMessage(REQ_SETTING_CORNER);
			return null;	    	
		}
	};
	
	
	/**
	 * Turned view image shown as the frame background; it is recycled before each replacement and
	 * on back.
	 */
	public Bitmap bmp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.activity_roisel);
		
		thumb = (ThumbView)findViewById(R.id.thumb_view);
		thumb_border = (ImageView)findViewById(R.id.thumb_border_view);
		
		
		frmMain = (CustomFrameLayout)findViewById(R.id.capture_view);
		frmMain.SETPARENT(this);
		ViewTreeObserver viewTreeObserver = frmMain.getViewTreeObserver();

		try {
			// If the intent has no extras, the exception falls back to 1. A bundle that lacks the
			// key returns 0 instead, which selects the case 0 turn.
			primaryOrientation = getIntent().getExtras().getInt("ORIENTATION"); 
		}
		catch(Exception e) {
			primaryOrientation = 1;
		}
		

		if (viewTreeObserver.isAlive()) 
		{
			// Runs once, before the first draw, when the views have their sizes; the listener
			// removes itself first so the image is not reloaded on every frame.
			viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
				
				@Override
				public boolean onPreDraw() {					
					
					frmMain.getViewTreeObserver().removeOnPreDrawListener(this);
					
					// The thumbnail is made square, with its width set to its measured height, and
					// anchored at the top-right corner of the frame.
					thumbHeight = thumb.getHeight();
					thumbWidth = thumbHeight;
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumb.getLayoutParams();
					params.leftMargin = frmMain.getWidth() - thumbWidth;
					params.topMargin = 0;
					params.width = thumbWidth;
					thumb.setLayoutParams(params);
					thumb_border.setLayoutParams(params);
					
					try {
						Mat matBk = new Mat();
						Bitmap tmp = Singelton.loadImageByType(Singelton.TYPE_VIEW_IMAGE, Singelton.selectedIndex);
						Utils.bitmapToMat(tmp, matBk, true);
						tmp.recycle();
						
					
						// A transpose followed by a horizontal flip turns the image 90° clockwise;
						// a 1200x1600 (w x h) image becomes 1600x1200.
						Core.flip(matBk.t(), matBk, 1);
					
					if (bmp != null)
						if (!bmp.isRecycled())
							bmp.recycle();
													
					bmp = Bitmap.createBitmap(matBk.width(), matBk.height(), Bitmap.Config.ARGB_8888);
					
					Utils.matToBitmap(matBk, bmp, true);
					matBk.release();
					
					frmMain.SETTHUMBINFOR(thumb.getMeasuredHeight(), thumb.getMeasuredHeight());
					
					frmMain.SETBACKGROUND(bmp);
					
					// Keeps copies of the frame's 8 full-image points in ptsWhole for the retrieve
					// button's whole-image mode.
					Point[] tmpPoints = frmMain.GETWHOLEPOINTS();
					
					for (int i=0; i<8; i++)
					{
						frmMain.ptsWhole[i] = new Point();
						frmMain.ptsWhole[i].x = tmpPoints[i].x;
						frmMain.ptsWhole[i].y = tmpPoints[i].y;
					}
					
					Mat mat = new Mat();
					
					// A separate Mat is made from bmp because matBk is already released; the
					// waiter work releases this one.
					Utils.bitmapToMat(bmp, mat, true);					
					lineInformation = new LineInformation();
										
					MyWaiter waiter = new MyWaiter(ROISelActivity.this, processExtractCorner, null, "Detecting Paper Region...");
					waiter.execute(mat, lineInformation);
					
					// In single mode the process image gets the same turn and is saved over its
					// old path. The package then holds whatever saveImageByType returned,
					// including an "ERROR:" text on failure.
					if (Singelton.isSingleMode)
					{
						Mat matProcess = new Mat();
						tmp = Singelton.loadImageByType(Singelton.TYPE_PROCESS_IMAGE, Singelton.selectedIndex);
						Utils.bitmapToMat(tmp, matProcess, true);
						tmp.recycle();
						
						Core.flip(matProcess.t(), matProcess, 1);
						Bitmap bmp4Process = Bitmap.createBitmap(matProcess.width(), matProcess.height(), Bitmap.Config.ARGB_8888);
						Utils.matToBitmap(matProcess, bmp4Process, true);
						matProcess.release();
						
						
						Singelton.getPackageWithIndex(Singelton.selectedIndex).strProcessImage = Singelton.saveImageByType(getApplicationContext(), 
								bmp4Process, Singelton.TYPE_PROCESS_IMAGE, Singelton.selectedIndex);
						bmp4Process.recycle();					
					}
				}
				catch (Exception e)
				{
					// Any load or conversion failure sends the user back to the main screen and
					// closes this one.
					Toast.makeText(getApplicationContext(), "Failed: ROI selection Error", Toast.LENGTH_LONG).show();
					
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					Runtime.getRuntime().gc();
					finish();
					return true;																		
														
				}
					return true;
				}				
			});
		}
		
		ImageButton btnSelect = (ImageButton)findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (isOperatable)
				{
					// The previous crop bitmap is recycled before GETROIIMAGE is asked for a new
					// one; if it returns null, nothing is saved and the screen stays.
					if (tmpROI != null)
						if (!tmpROI.isRecycled())
							tmpROI.recycle();
					
					tmpROI = null;
					tmpROI = frmMain.GETROIIMAGE();		
					
					try {
						if (tmpROI != null)
						{
							Singelton.getPackageWithIndex(Singelton.selectedIndex).strCroppedImage = Singelton.saveImageByType(getApplicationContext(), 
									tmpROI, Singelton.TYPE_CROPPED_IMAGE, Singelton.selectedIndex);
			
							Singelton.getPackageWithIndex(Singelton.selectedIndex).bPreProcessed = true;
							// The stored corners lie in the turned frame, so the page keeps the turn too.
							Singelton.getPackageWithIndex(Singelton.selectedIndex).rotateDegree = rotateDegree;
					
							tmpROI.recycle();
					
							// Both branches open the result screen and finish this activity; in
							// single mode the result screen answers whoever started this one.
							if (Singelton.isSingleMode)
							{
								Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
								startActivity(intent);
								finish();
							}
							else
							{
								Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
								startActivity(intent);
								finish();				
							}
						}
					}
					catch(Exception e)
					{
						Logger.d("kiki_ROI_SEL", "here ===");
						Toast.makeText(getApplicationContext(), ExceptionUtils.getErrorMessage(e), Toast.LENGTH_LONG).show();
					}
				}
					
			}
		});
		
		final ImageButton btnRetrieve = (ImageButton)findViewById(R.id.btnRetrieve);
		btnRetrieve.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (isOperatable)
				{
					// Toggles between the two point sets: the first press loads the full-image
					// points and shows the auto icon, and the next press restores the detected
					// backup.
					if (isDefaultRefresh)
					{
						btnRetrieve.setImageDrawable(getResources().getDrawable(R.drawable.auto_retrieve));
						isDefaultRefresh = false;	
						frmMain.retrieveWholePoints();
					}
					else
					{
						btnRetrieve.setImageDrawable(getResources().getDrawable(R.drawable.default_retrieve));
						isDefaultRefresh = true;
						frmMain.retrieveBackupPoints();					
					}	
				}
				
			}
		});	
		
		ImageButton btnRotCW = (ImageButton)findViewById(R.id.btnRotCW);
		btnRotCW.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
							
				if (isOperatable)
				{
					frmMain.ROTATEIMAGE(true, true);
					// Keeps the angle in step with the frame's clockwise turn, e.g. 270 becomes
					// (270 + 90) % 360 = 0.
					rotateDegree = (rotateDegree + 90) % 360;
				}
				
			}
		});	
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {						

				// Frees both bitmaps and the frame's bitmaps and drops the view references, even
				// before detection has finished.
				if (tmpROI != null)
					if (!tmpROI.isRecycled())
						tmpROI.recycle();

				if (bmp != null)
					if (!bmp.isRecycled())
						bmp.recycle();


				frmMain.RELEASEBITMAP();

				frmMain = null;
				thumb = null;
				thumb_border = null;
				origCorner = null;
				corner = null;
				lineInformation = null;				


				// In batch mode it simply finishes and returns to whatever started this screen.
				if (Singelton.isSingleMode)
				{
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(intent);
				}

				ROISelActivity.this.finish();	
				
			}
		});	
	}	
	

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Unlike the on-screen back button, this opens the main screen in both modes.
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);

		ROISelActivity.this.finish();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
}
