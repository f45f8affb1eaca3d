/*
 * Shows a photo letterboxed inside the layout and lets the user drag eight handle views to outline
 * a four-sided region, which is then cut out with a perspective warp. Even indices of ptsIndicator
 * are corners and odd indices are edge midpoints, all in screen coordinates inside bkImageRect;
 * rate and the rectangle's origin convert them to and from bitmap pixels. SETBACKGROUND must run
 * after layout and before the drawing, touch and conversion methods, because it fixes the scale,
 * rectangle and handle size they all read. Touching a handle either moves a corner or shifts a
 * whole edge, and on release the corners are reordered if the outline crosses itself, while onDraw
 * strokes the outline over the image. GETROIIMAGE maps the corners onto the selected image from
 * Singelton, turned to match ROTATEIMAGE's quarter turns, and warps that region to an upright
 * bitmap.
 */
package com.android.cameratesting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.cameratesting.math.basic.Line2DPlus;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.logging.Logger;

import java.util.List;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class CustomFrameLayout extends FrameLayout implements View.OnTouchListener
{
	/**
	 * The bitmap drawn behind the handles; this view recycles it whenever it is replaced or
	 * rotated.
	 */
	Bitmap bkBitmap = null;
	/**
	 * Eight outline points in screen coordinates, ordered as SETBACKGROUND places them: top-left
	 * corner, down the left side, across the bottom, up the right side. Each odd index is the
	 * midpoint of the corners on either side, so index 7 sits between 6 and 0.
	 */
	public Point[] ptsIndicator = new Point[8];
	/**
	 * Same eight-point layout as ptsIndicator, filled through SETPOINTSBACKUP and restored by
	 * retrieveBackupPoints.
	 */
	public Point[] ptsBackup = new Point[8];
	/**
	 * Same eight-point layout again, filled through SETPOINTSWHOLE and restored by
	 * retrieveWholePoints.
	 */
	public Point[] ptsWhole = new Point[8];
	int wid = 0;
	int hei = 0;
	/**
	 * Side length in pixels of each square handle, the view width divided by rImgWidth; a 1080 px
	 * wide view gives 120.
	 */
	int imgWidth = 0;
	int rImgWidth = 9;
	float xRate =1.0f;
	float yRate=1.0f;
	/**
	 * Uniform scale from bitmap pixels to screen pixels: screen = bitmap * rate + bkImageRect
	 * origin.
	 */
	float rate = 1.0f;
	Bitmap thumBitmap = null;
	int thumbWidth = 0;
	int thumbHeight = 0;
	/**
	 * Screen rectangle the bitmap is drawn into; dragged points are clamped to it, with right and
	 * bottom exclusive so points stop at right-1 and bottom-1.
	 */
	RectF bkImageRect = null;
	/**
	 * Read only by GETROIIMAGE for the display size, so SETPARENT has to be called before that.
	 */
	Activity parent = null;
	private static final String TAG = CustomFrameLayout.class.getSimpleName();

	public List<MatOfInt> listEdgeLine;


	public void SETPARENT(Activity roi)
	{
		parent = roi;
	}
	
	public void SETTHUMBINFOR(int w,int h)
	{
		thumbWidth = w;
		thumbHeight = h;
	}
	
	/**
	 * Reads the current view size, so it has to run after layout; with a width of zero, rate
	 * becomes zero and the image rectangle collapses to a point.
	 */
	public void SETBACKGROUND(Bitmap bm)
	{
		wid = this.getWidth();
		hei = this.getHeight();
		imgWidth = wid/rImgWidth;

		if(bkBitmap!=null && !bkBitmap.isRecycled())
			bkBitmap.recycle();
		bkBitmap = bm;
		// A new image starts unrotated, so GETROIIMAGE applies no turn until ROTATEIMAGE is
		// called.
		rotationAngle = 0;

		this.setBackgroundColor(Color.BLACK);
		xRate = (float)(wid)/bkBitmap.getWidth();
		yRate = (float)(hei)/bkBitmap.getHeight();
		// The smaller ratio letterboxes the image: a 1080x1920 view and a 3000x4000 bitmap give
		// xRate 0.36 and yRate 0.48, so rate is 0.36 and the image fills the width at 1440 px
		// tall.
		rate = xRate>yRate?yRate:xRate;
				Logger.d(TAG,"SETBACKGROUND rate: "+rate);
		// Centres the scaled image; with the numbers above the rectangle spans 0..1080 across and
		// 240..1680 down.
		bkImageRect = new RectF((wid - bkBitmap.getWidth()*rate)/2, (hei - bkBitmap.getHeight()*rate)/2,
								(wid + bkBitmap.getWidth()*rate)/2, (hei + bkBitmap.getHeight()*rate)/2);
		// Default handles are inset from the image edges by imgWidth/2*marginRate, 120 px for
		// imgWidth 120; the integer division makes it 118 for an imgWidth of 119.
		int marginRate = 2;
		ptsIndicator[0].x = bkImageRect.left + imgWidth/2*marginRate;
		ptsIndicator[0].y = bkImageRect.top + imgWidth/2*marginRate;
		ptsIndicator[1].x = bkImageRect.left + imgWidth/2*marginRate;
		ptsIndicator[1].y = (bkImageRect.top + bkImageRect.bottom)/2;
		ptsIndicator[2].x = bkImageRect.left + imgWidth/2*marginRate;
		ptsIndicator[2].y = bkImageRect.bottom - imgWidth/2*marginRate;
		ptsIndicator[3].x = (bkImageRect.left + bkImageRect.right)/2;
		ptsIndicator[3].y = bkImageRect.bottom - imgWidth/2*marginRate;
		ptsIndicator[4].x = bkImageRect.right - imgWidth/2*marginRate;
		ptsIndicator[4].y = bkImageRect.bottom - imgWidth/2*marginRate;
		ptsIndicator[5].x = bkImageRect.right - imgWidth/2*marginRate;
		ptsIndicator[5].y = (bkImageRect.top + bkImageRect.bottom)/2;
		ptsIndicator[6].x = bkImageRect.right - imgWidth/2*marginRate;
		ptsIndicator[6].y = bkImageRect.top + imgWidth/2*marginRate;
		ptsIndicator[7].x = (bkImageRect.left + bkImageRect.right)/2;
		ptsIndicator[7].y = bkImageRect.top + imgWidth/2*marginRate;

		setImageViewPosition();
	}
	
	/**
	 * Returns the full image rectangle as eight points in ptsIndicator order, in screen
	 * coordinates, using right-1 and bottom-1 so every point lies inside bkImageRect as the drag
	 * clamping expects.
	 */
	public Point[] GETWHOLEPOINTS()
	{
		Point[] resPt = { new Point(bkImageRect.left, bkImageRect.top), new Point(bkImageRect.left, (bkImageRect.top+bkImageRect.bottom)/2), new Point(bkImageRect.left, bkImageRect.bottom-1),
				new Point((bkImageRect.left+bkImageRect.right)/2, bkImageRect.bottom-1), new Point(bkImageRect.right-1, bkImageRect.bottom-1), new Point(bkImageRect.right-1, (bkImageRect.top+bkImageRect.bottom)/2),
				new Point(bkImageRect.right-1, bkImageRect.top), new Point((bkImageRect.left+bkImageRect.right)/2, bkImageRect.top) };
		return resPt;
	}
	/**
	 * Takes four corners in bitmap pixels, in outline order, and writes corners[k] to index 2k;
	 * corner (1000, 500) with rate 0.36 and origin (0, 240) becomes (360, 420). Arrays of any
	 * other length are ignored, and midpoints and handle views are refreshed afterwards.
	 */
	public void SETPOINTS(Point[] corners)
	{
		if(corners.length==4)
		{
			for(int i=0;i<8;i+=2)
			{
				ptsIndicator[i].x = corners[i/2].x*rate + bkImageRect.left;
				ptsIndicator[i].y = corners[i/2].y*rate + bkImageRect.top;
			}
			setMiddlePositions();
		}
	}
	
	/**
	 * Same mapping as SETPOINTS, written into the existing Point objects of ptsBackup; the visible
	 * handles are not moved.
	 */
	public void SETPOINTSBACKUP(Point[] corners)
	{
		if(corners.length==4)
		{
			for(int i=0;i<8;i+=2)
			{
				ptsBackup[i].x = corners[i/2].x*rate + bkImageRect.left;
				ptsBackup[i].y = corners[i/2].y*rate + bkImageRect.top;
			}
			setMiddlePositionsBackup();
		}
	}
	
	/**
	 * Same mapping into ptsWhole; like the backup variant it leaves the visible handles untouched.
	 */
	public void SETPOINTSWHOLE(Point[] corners)
	{
		if(corners.length == 4)
		{
			for(int i=0;i<8;i+=2)
			{
				ptsWhole[i].x = corners[i/2].x*rate + bkImageRect.left;
				ptsWhole[i].y = corners[i/2].y*rate + bkImageRect.top;
			}
			setMiddlePositionsWhole();
		}
	}
	
	/**
	 * Recycles the background without clearing the field; the isRecycled check keeps a later
	 * SETBACKGROUND from recycling it a second time.
	 */
	public void RELEASEBITMAP()
	{
		if(bkBitmap != null && !bkBitmap.isRecycled())
			bkBitmap.recycle();
	}
	
	/**
	 * Every constructor runs init, so the eight indicator points and handle views exist before any
	 * other call.
	 */
	public CustomFrameLayout(Context context) {
        super(context);
        init();
    }
    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * One handle view per ptsIndicator entry with the same index; onTouch finds the dragged point
     * by comparing the touched view against this array.
     */
    ImageView[] imgPts = new ImageView[8];
    /**
     * addView without explicit params gives each handle FrameLayout layout params, which
     * setImageViewPosition casts and edits.
     */
    private void init(){
    	for(int i=0;i<8;i++)
    	{
    		ptsIndicator[i] = new Point();
    		imgPts[i] = new ImageView(getContext());
    		imgPts[i].setScaleType(ImageView.ScaleType.FIT_XY);
    		imgPts[i].setImageDrawable(getResources().getDrawable(R.drawable.pointer));
    		addView(imgPts[i]);
			imgPts[i].setOnTouchListener(this);
    	}
    }
    
    /**
     * Centres each handle on its point through margins set to the point minus half the handle
     * size; a point at (360, 420) with imgWidth 120 gets margins 300 and 360.
     */
    private void setImageViewPosition()
    {
    	for(int i=0;i<8;i++)
    	{
    		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)imgPts[i].getLayoutParams();
    		param.leftMargin = (int) (ptsIndicator[i].x-imgWidth/2);
    		param.topMargin = (int)(ptsIndicator[i].y-imgWidth/2);
    		param.width = imgWidth;
    		param.height = imgWidth;
    		imgPts[i].setLayoutParams(param);
    	}
    	// Triggers onDraw so the stroked outline follows the moved points.
    	this.postInvalidate();
    }
    
    /**
     * Recomputes the odd slots of ptsBackup as the average of the neighbouring corners, without
     * touching any view.
     */
    private void setMiddlePositionsBackup()
    {
    	for(int i=1;i<8;i+=2)
    	{
    		ptsBackup[i].x = (ptsBackup[(i-1)%8].x + ptsBackup[(i+1)%8].x)/2;
    		ptsBackup[i].y = (ptsBackup[(i-1)%8].y + ptsBackup[(i+1)%8].y)/2;
    	}
    }
    
    /**
     * Recomputes the odd slots of ptsWhole the same way, without touching any view.
     */
    private void setMiddlePositionsWhole()
    {
    	for(int i=1;i<8;i+=2)
    	{
    		ptsWhole[i].x = (ptsWhole[(i-1)%8].x + ptsWhole[(i+1)%8].x)/2;
    		ptsWhole[i].y = (ptsWhole[(i-1)%8].y + ptsWhole[(i+1)%8].y)/2;
    	}
    }
    
    /**
     * For index 7, (i+1)%8 wraps to corner 0, so that midpoint lands halfway between corners 6 and
     * 0. The handles are repositioned afterwards, so every corner change routed through here also
     * refreshes the views.
     */
    private void setMiddlePositions()
    {
    	for(int i=1;i<8;i+=2)
    	{
    		ptsIndicator[i].x = (ptsIndicator[(i-1)%8].x + ptsIndicator[(i+1)%8].x)/2;
    		ptsIndicator[i].y = (ptsIndicator[(i-1)%8].y + ptsIndicator[(i+1)%8].y)/2;
    	}
    	setImageViewPosition();
    }
    
    /**
     * Handles a drag of the midpoint at an odd index: the edge's corners at index-1 and index+1
     * slide along the neighbouring sides to where those meet parelLine, which is built from the
     * edge line and the moved midpoint. For index 7, firLine runs through corners 6 and 4 (the
     * right side) and secLine through 0 and 2 (the left side), so dragging the top midpoint moves
     * both top corners along the sides.
     */
    private void setCornerPositions(int index)
    {
    	Point firPt = ptsIndicator[(index + 8 -1)%8];
    	Point _firPt = ptsIndicator[(index + 8 - 3 )%8];
    	Point secPt = ptsIndicator[(index + 1 )%8];
    	Point _secPt = ptsIndicator[(index + 3 )%8];
    	Line2DPlus orgLine = new Line2DPlus(firPt,secPt);
    	Line2DPlus parelLine = new Line2DPlus(orgLine, ptsIndicator[index]);
    	
    	Line2DPlus firLine = new Line2DPlus(firPt,_firPt);
    	Line2DPlus secLine = new Line2DPlus(secPt,_secPt);

    	Point pTmpFirst = Line2DPlus.getIntersectPoint(firLine, parelLine);
    	Point pTmpSecond = Line2DPlus.getIntersectPoint(secLine, parelLine);
    	
    	// If either adjacent edge is parallel to the moved edge, there is no intersection and the
    	// quad is left unchanged, with the dragged midpoint put back between its corners.
    	if(pTmpFirst!=null && pTmpSecond!=null)
    	{
    		// Each new corner is pulled back inside the image along parelLine; when
    		// getPointInScreen returns null, the slot keeps its old corner.
    		ptsIndicator[(index + 8 -1)%8] = getPointInScreen(pTmpFirst,parelLine)!=null?getPointInScreen(pTmpFirst,parelLine):ptsIndicator[(index + 8 -1)%8];
    		ptsIndicator[(index + 1 )%8] = getPointInScreen(pTmpSecond,parelLine)!=null?getPointInScreen(pTmpSecond,parelLine):ptsIndicator[(index + 1 )%8];
    	}

    	// Also moves the dragged midpoint back to the middle of its new edge.
    	setMiddlePositions();
    }
    
    /**
     * Brings a point outside bkImageRect back to the border along parelLine, editing pt itself.
     * Only the first violated side is handled, x before y; after x is clamped, y is simply limited
     * to the rectangle. Because pt changes in place, the second call in setCornerPositions
     * receives an already clamped point and returns it as it is.
     */
    private Point getPointInScreen(Point pt,Line2DPlus parelLine)
    {
    	Point resPt = pt;
    	if(pt.x < bkImageRect.left )
		{
    		resPt.x = bkImageRect.left;
    		resPt.y = parelLine.getY(resPt.x);
    		resPt.y = resPt.y < bkImageRect.top?bkImageRect.top:resPt.y;
    		resPt.y = resPt.y >= bkImageRect.bottom?bkImageRect.bottom-1:resPt.y;
		}
		else if(pt.x >= bkImageRect.right )
		{
			resPt.x = bkImageRect.right-1;
			resPt.y = parelLine.getY(resPt.x);
			resPt.y = resPt.y < bkImageRect.top?bkImageRect.top:resPt.y;
    		resPt.y = resPt.y >= bkImageRect.bottom?bkImageRect.bottom-1:resPt.y;
		}
		else if(pt.y < bkImageRect.top )
		{
			resPt.y = bkImageRect.top;
			// With aCoef zero the line gives no x for a fixed y, so the point cannot slide along
			// it; null tells the caller to keep the old corner.
			if(parelLine.aCoef==0)
				resPt = null;
			else
			{
				resPt.x = parelLine.getX(resPt.y);
				resPt.x = resPt.x < bkImageRect.left?bkImageRect.left:resPt.x;
				resPt.x = resPt.x >= bkImageRect.right?bkImageRect.right-1:resPt.x;
			}
		}
		else if(pt.y >= bkImageRect.bottom )
		{
			resPt.y = bkImageRect.bottom-1;
			if(parelLine.aCoef==0)
				resPt = null;
			else
			{
				resPt.x = parelLine.getX(resPt.y);
				resPt.x = resPt.x < bkImageRect.left?bkImageRect.left:resPt.x;
				resPt.x = resPt.x >= bkImageRect.right?bkImageRect.right-1:resPt.x;
			}
		}
    	return resPt;
    }
    
    /**
     * Chooses the corner that becomes the output's top-left. Each corner's direction from the
     * crossing of the diagonals is turned into a polar angle with y pointing up, in (-π, π]. The
     * corner with the largest positive angle wins, and index 0 is returned if no angle is
     * positive.
     */
    private int getRootPointerIndex()
    {
    	int idxPt = 0;
    	Line2DPlus line04 = new Line2DPlus(ptsIndicator[0],ptsIndicator[4]);
    	Line2DPlus line26 = new Line2DPlus(ptsIndicator[2],ptsIndicator[6]);
		Point intersectPt = Line2DPlus.getIntersectPoint(line04, line26);
		double maxAngle = 0;
		for(int i=0;i<8;i+=2)
		{
			Line2DPlus tmpLine = new Line2DPlus(ptsIndicator[i],intersectPt);
			double angle;
			if(tmpLine.isVertical)
			{
				angle = Math.PI / 2;
				angle = ptsIndicator[i].y > intersectPt.y ? -angle : angle;
			}
			else
			{
				// Taking aCoef as the slope, with the centre at (500, 500): corner (700, 300) lies
				// to the right with slope -1, giving π/4; corner (300, 300) lies to the left with
				// slope 1, giving π - π/4 = 3π/4; corner (300, 700) gives -3π/4, so the upper-left
				// corner wins.
				angle = Math.atan(tmpLine.aCoef);
				if(ptsIndicator[i].x > intersectPt.x )
				{
					angle = -angle;
				}
				else
				{
					// A corner exactly level to the left has angle 0, and 0/0 yields NaN, which
					// never passes the comparison below.
					double coef = angle/Math.abs(angle);
					angle = coef * (Math.PI - Math.abs(angle));
				}
			}
			if(angle > maxAngle)
			{
				maxAngle = angle;
				idxPt = i;
			}
		}
    	return idxPt;
    }
    /**
     * Draws the whole bitmap scaled into bkImageRect, then strokes the closed outline through
     * corners 0, 2, 4 and 6, where i reaching 8 wraps back to 0. Midpoints lie on the edges and
     * are not part of the path.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    	canvas.drawBitmap(bkBitmap, new Rect(0,0,bkBitmap.getWidth(),bkBitmap.getHeight()), bkImageRect, null);

    	Path path = new Path();
    	path.moveTo((float)ptsIndicator[0].x, (float)ptsIndicator[0].y);
    	for(int i=2;i<=8;i+=2)
    		path.lineTo((float)ptsIndicator[i%8].x, (float)ptsIndicator[i%8].y);
    	
        Paint pt = new Paint();
        pt.setColor(Color.parseColor("#19bafa"));
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeWidth(3);
        canvas.drawPath(path, pt);
    }

    /**
     * Touch position at ACTION_DOWN, in the touched handle's own coordinates.
     */
    PointF sPoint = new PointF();
    public int sel_edgeIndex=-1;
    private Line2DPlus getNearestEdge(Point curPoint_1, Point curPoint_2)
    {
    	Line2DPlus edgeline;
    	if(listEdgeLine==null)
    		return null;
    	
    	
    	int edgeCnt = listEdgeLine.size();
    	if(edgeCnt==0)
    		return null;

    	double delta = 25.0;
    	double limitedAngle;
    	Point cur_1 = new Point();
    	Point cur_2 = new Point();
    	cur_1.x = (curPoint_1.x-bkImageRect.left)/rate;
    	cur_1.y = (curPoint_1.y-bkImageRect.top)/rate;
    	cur_2.x = (curPoint_2.x-bkImageRect.left)/rate;
    	cur_2.y = (curPoint_2.y-bkImageRect.top)/rate;
    	Line2DPlus cur_line = new Line2DPlus(cur_1, cur_2);

    	Point edgePnt_1 = new Point();
    	Point edgePnt_2 = new Point();
    	Point intersectPnt;
    	double min, max, distance, angle;
    	for(int i=0;i<edgeCnt;i++)
    	{
    		MatOfInt element = listEdgeLine.get(i);
    		int[] edgeLineValue = element.toArray();
    		
    		edgePnt_1.x = edgeLineValue[0];
    		edgePnt_1.y = edgeLineValue[1];
    		edgePnt_2.x = edgeLineValue[2];
    		edgePnt_2.y = edgeLineValue[3];
    		edgeline = new Line2DPlus(edgePnt_1, edgePnt_2);
    		intersectPnt = Line2DPlus.getIntersectPoint(cur_line, edgeline);
    		if(edgePnt_1.x < edgePnt_2.x){min = edgePnt_1.x;max = edgePnt_2.x;}
    		else {min = edgePnt_2.x;max = edgePnt_1.x;}
    		
    		if(intersectPnt==null || intersectPnt.x < min || intersectPnt.x>max)
    			continue;
    		
    		if(edgePnt_1.y < edgePnt_2.y){min = edgePnt_1.y;max = edgePnt_2.y;}
    		else {min = edgePnt_2.y;max = edgePnt_1.y;}
    		
    		if(intersectPnt.y < min || intersectPnt.y>max)
    			continue;
    		// squared distance, compared against delta
    		distance = (intersectPnt.x - cur_1.x)*(intersectPnt.x - cur_1.x) + (intersectPnt.y - cur_1.y)*(intersectPnt.y - cur_1.y);
    		if(distance < delta)
    		{
    			limitedAngle = 30.0/180.0*Math.PI;
    			angle = Line2DPlus.getAngleBetweenLines(cur_line, edgeline);
    			if(angle < limitedAngle && sel_edgeIndex!=i)
    			{
    				sel_edgeIndex=i;
    				return edgeline;
    			}
    		}
    	}
    	return null;
    }
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; MOVE events are ignored while it is false.
     */
    boolean bDrag = false;
    /**
     * Quarter turns applied by ROTATEIMAGE, from 0 to 3, with 1 meaning 90 degrees clockwise;
     * SETBACKGROUND resets it and GETROIIMAGE turns the processing image by the same amount.
     */
    public int rotationAngle = 0;
    @Override
    public boolean onTouch(View view, MotionEvent event) 
    {
		// Even handles move a corner and odd handles shift an edge; returning true for a handle
		// keeps its later MOVE and UP events coming here, while touches on any other view return
		// false.
		for(int i=0;i<8;i+=2)
		{
			if(imgPts[i] == view)
			{
				switch(event.getAction() & MotionEvent.ACTION_MASK)
				{

				case MotionEvent.ACTION_DOWN:
			        sPoint.set(event.getX(), event.getY());
					bDrag = true;
				break;
    	        case MotionEvent.ACTION_MOVE:
    	            if(bDrag)
    	            {
    	            	// Event coordinates are local to the handle, and the handle is re-centred
    	            	// on its point after each move, so the offset from the down position acts
    	            	// as the step since the last move.
    	            	float xPos = event.getX() - sPoint.x;
    	            	float yPos = event.getY() - sPoint.y;
                		// Clamps to [left, right-1]: with right at 1080, x at 1070 and a step of
                		// 20, the corner stops at 1079 instead of 1090.
                		if((ptsIndicator[i].x + xPos) >= bkImageRect.right)
    	                	ptsIndicator[i].x = bkImageRect.right-1;
    	                else if((ptsIndicator[i].x + xPos) < bkImageRect.left)
    	                	ptsIndicator[i].x = bkImageRect.left;
    	                else
    	                	ptsIndicator[i].x += xPos;
    	            	
    	                if((ptsIndicator[i].y + yPos) >= bkImageRect.bottom )
    	                	ptsIndicator[i].y = bkImageRect.bottom-1;
    	                else if((ptsIndicator[i].y + yPos) < bkImageRect.top )
    	                	ptsIndicator[i].y = bkImageRect.top;
    	                else
    	                	ptsIndicator[i].y += yPos;
    	                
        				// Refreshes the midpoints and handle views; the corner order is checked
        				// only on release.
        				setMiddlePositions();
    	            }
    	        break;
    	        case MotionEvent.ACTION_UP:
    	        	bDrag = false;
    	        	// Reorders the corners if the drag left the outline crossing itself.
    	        	setCornerPointOrder();
    	        break;
				}
				return true;
			}
		}
		for(int i=1;i<8;i+=2)
		{
			if(imgPts[i] == view)
			{
				switch(event.getAction() & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_DOWN:
			        sPoint.set(event.getX(), event.getY());
					bDrag = true;
				break;
				case MotionEvent.ACTION_MOVE:
    	            if(bDrag)
    	            	try{
    	            	float xPos = event.getX() - sPoint.x;
    	            	float yPos = event.getY() - sPoint.y;
                		if((ptsIndicator[i].x + xPos) >= bkImageRect.right)
    	                	ptsIndicator[i].x = bkImageRect.right-1;
    	                else if((ptsIndicator[i].x + xPos) < bkImageRect.left)
    	                	ptsIndicator[i].x = bkImageRect.left;
    	                else
    	                	ptsIndicator[i].x += xPos;
    	            	
    	                if((ptsIndicator[i].y + yPos) >= bkImageRect.bottom )
    	                	ptsIndicator[i].y = bkImageRect.bottom-1;
    	                else if((ptsIndicator[i].y + yPos) < bkImageRect.top )
    	                	ptsIndicator[i].y = bkImageRect.top;
    	                else
    	                	ptsIndicator[i].y += yPos;
    	                // Turns the midpoint move into a shift of its edge, rewriting the two
    	                // adjacent corners.
    	                setCornerPositions(i);
    	            	}catch(Exception e)
    	            	{
    	            		e.printStackTrace();
    	            	}
				break;
				case MotionEvent.ACTION_UP:
    	        	bDrag = false;
    	        	setCornerPointOrder();
				break;
				}
				return true;
			}
		}
    	return false;
    }
    
    /**
     * If the left side 0-2 crosses the right side 4-6, corners 2 and 4 swap; otherwise, if the top
     * 6-0 crosses the bottom 2-4, slots 2, 4 and 6 take the old 4, 6 and 2. That second order, 0
     * then old 4, 6, 2, gives an uncrossed outline that may run the other way round, which the
     * direction check in GETROIIMAGE reverses. Coordinates are copied into the existing Point
     * objects.
     */
    private void setCornerPointOrder()
    {
    	boolean bIntersected = false;
    	Line2DPlus line = new Line2DPlus(ptsIndicator[0],ptsIndicator[2]);
    	Line2DPlus line1 = new Line2DPlus(ptsIndicator[4],ptsIndicator[6]);
    	if(Line2DPlus.isInteresected(line, line1))
    	{
    		Point tmp = new Point(ptsIndicator[4].x,ptsIndicator[4].y);
    		ptsIndicator[4].x = ptsIndicator[2].x;ptsIndicator[4].y = ptsIndicator[2].y; ptsIndicator[2].x = tmp.x;ptsIndicator[2].y = tmp.y;
    		bIntersected = true;
    	}
    	if(!bIntersected)
    	{
        	line = new Line2DPlus(ptsIndicator[0],ptsIndicator[6]);
        	line1 = new Line2DPlus(ptsIndicator[2],ptsIndicator[4]);
        	if(Line2DPlus.isInteresected(line, line1))
        	{
        		Point tmp = new Point(ptsIndicator[2].x,ptsIndicator[2].y);
        		ptsIndicator[2].x = ptsIndicator[4].x;ptsIndicator[2].y = ptsIndicator[4].y; 
        		ptsIndicator[4].x = ptsIndicator[6].x;ptsIndicator[4].y = ptsIndicator[6].y; 
        		ptsIndicator[6].x = tmp.x;ptsIndicator[6].y = tmp.y;
        		bIntersected = true;
        	}
    	}
    	// Midpoints and views are refreshed only when a swap happened.
    	if(bIntersected)
    		setMiddlePositions();
    }
    
    /**
     * Needs SETPARENT, a background and a selected entry in Singelton.lstImages. It puts
     * ptsIndicator into a fixed winding, maps the corners into the processing image, warps that
     * region onto a rectangle, records the corners on the image entry and returns a new ARGB_8888
     * bitmap whose longer side is capped at 3000 px.
     */
    public Bitmap GETROIIMAGE() {
        Logger.d("PictureSize", "getting result from GETROIIMAGE");
        Display display = parent.getWindowManager().getDefaultDisplay();


        android.graphics.Point screenSize = new android.graphics.Point();
        display.getSize(screenSize);


        Package4Image pack = Singelton.lstImages.get(Singelton.selectedIndex);
        double rate4Process = pack.rate4Processing;

        Logger.d("PictureSize", "rate4Process: " + rate4Process);

        //step1: find out orientation of new polygon
        int direction = Line2DPlus.getNConvexPolydirection(ptsIndicator, 8);
        // A direction of -1 mirrors the order about index 0 by swapping 1 with 7, 2 with 6 and 3
        // with 5; the Point objects themselves move between slots.
        if (direction == -1) { //reverse the point order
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

        Point[] smlPtrs = new Point[4];
        // step2: find out the corner point is root of two main axes //
        int firPtIndex = getRootPointerIndex();
        Logger.d("PictureSize", "rate: " + this.rate);

        for (int i = 0; i < 8; i += 2) {
            smlPtrs[i / 2] = new Point();
            // Screen to displayed-bitmap pixels (minus the rectangle origin, divided by rate),
            // then multiplied by rate4Processing; x 300 with left 0, rate 0.36 and rate4Process 2
            // gives about 1666.7.
            smlPtrs[i / 2].x = (this.ptsIndicator[(firPtIndex + i) % 8].x - this.bkImageRect.left) / this.rate * rate4Process;
            smlPtrs[i / 2].y = (this.ptsIndicator[(firPtIndex + i) % 8].y - this.bkImageRect.top) / this.rate * rate4Process;
        }


        Matrix matrix = new Matrix();
        Logger.d(TAG, "Rotation Angle: " + rotationAngle);
        // Turns the processing image by the same quarter turns as the display, because the corners
        // were picked on the rotated view.
        switch(rotationAngle)
        {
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

        // here we need the very original size bitmap
        Bitmap tmp = Singelton.loadImageByType(Singelton.TYPE_PROCESS_IMAGE, Singelton.selectedIndex);
        Logger.d("PictureSize", "Original bitmap for processing: w: "+tmp.getWidth()+" h: "+tmp.getHeight());
        Bitmap rotateProcessingBitmap = Bitmap.createBitmap(tmp, 0, 0,
                tmp.getWidth(), tmp.getHeight(), matrix, true);

        Logger.d("PictureSize", "Bitmap after rotating: w: "+rotateProcessingBitmap.getWidth()+" h: "+rotateProcessingBitmap.getHeight());

        Mat mat = new Mat();

        // Any config other than ARGB_8888 is copied to ARGB_8888 before Utils.bitmapToMat; a null
        // config passes through unchanged.
        if (rotateProcessingBitmap.getConfig() != null) {
            Logger.d("PictureSize", "updating image config to ARGB_8888");
            if (rotateProcessingBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap bmp32 = rotateProcessingBitmap.copy(Bitmap.Config.ARGB_8888, true);
                rotateProcessingBitmap.recycle();
                rotateProcessingBitmap = bmp32;
            }
        }


        Utils.bitmapToMat(rotateProcessingBitmap, mat, true);
        // The rotated copy is not needed once mat holds its pixels.
        rotateProcessingBitmap.recycle();

        // With corner 0 at top-left and the order running down the left side, line02 and line46
        // are the left and right sides and line24 and line60 the bottom and top, so width and
        // height each average two opposite sides.
        Line2DPlus line02 = new Line2DPlus(smlPtrs[0], smlPtrs[1]);
        Line2DPlus line24 = new Line2DPlus(smlPtrs[1], smlPtrs[2]);
        Line2DPlus line46 = new Line2DPlus(smlPtrs[2], smlPtrs[3]);
        Line2DPlus line60 = new Line2DPlus(smlPtrs[3], smlPtrs[0]);

        double r;

        double srcWidth = (line24.getLength() + line60.getLength()) / 2;
        double srcHeight = (line02.getLength() + line46.getLength()) / 2;

        double maxValue = Math.max(srcWidth, srcHeight);

        // limit the max witdh and height to 3000px
        r = maxValue / 3000;

        Logger.d("PictureSize", " maxValue: "+maxValue+" r: "+r);
        Point [] cvtPtrs = new Point[4];
        // Target corners in the same order as smlPtrs: top-left, bottom-left, bottom-right and
        // top-right of a screen-sized rectangle.
        cvtPtrs[0] = new Point(0, 0);
        cvtPtrs[1] = new Point(0, (double)screenSize.y);
        cvtPtrs[2] = new Point((double)screenSize.x,(double)screenSize.y);
        cvtPtrs[3] = new Point((double)screenSize.x,0);

        org.opencv.core.MatOfPoint2f sample = new org.opencv.core.MatOfPoint2f();
        sample.fromArray(smlPtrs);

        // save the smlPtrs to ROIList of image
        Singelton.lstImages.get(Singelton.selectedIndex).lstROIPoints.clear();

        for(int i=0;i<8;i+=2)
        {
            smlPtrs[i/2].x /= rate4Process;
            smlPtrs[i/2].y /= rate4Process;
            Singelton.lstImages.get(Singelton.selectedIndex).lstROIPoints.add(smlPtrs[i/2]);
        }
        Singelton.lstImages.get(Singelton.selectedIndex).bPreProcessed = true;

        org.opencv.core.MatOfPoint2f target = new org.opencv.core.MatOfPoint2f();
        target.fromArray(cvtPtrs);

        Mat coeff = Calib3d.findHomography(sample, target);
        Mat resMat = new Mat();

        // Warps into a screen-sized image and fills uncovered pixels with transparent black; the
        // resize below then gives the averaged side lengths, so the result keeps the outline's
        // proportions.
        Imgproc.warpPerspective(mat, resMat, coeff, new org.opencv.core.Size((double)screenSize.x, (double)screenSize.y), Imgproc.INTER_LINEAR + Imgproc.CV_WARP_FILL_OUTLIERS, org.opencv.core.Core.BORDER_CONSTANT, new Scalar(0, 0, 0, 0));

        Bitmap bmpResult;
        if (r > 1.0) {
            Imgproc.resize(resMat, resMat, new org.opencv.core.Size(srcWidth / r, srcHeight / r));
            bmpResult = Bitmap.createBitmap((int) (srcWidth / r), (int) (srcHeight / r), Bitmap.Config.ARGB_8888);
            Logger.d("PictureSize", "r > 1.0 resizing to w"+srcWidth+" h "+srcHeight);
        } else {
            Logger.d("PictureSize", "else: resizing to w"+srcWidth+" h "+srcHeight);
            Imgproc.resize(resMat, resMat, new org.opencv.core.Size(srcWidth, srcHeight));
            bmpResult = Bitmap.createBitmap((int) srcWidth, (int) srcHeight, Bitmap.Config.ARGB_8888);
        }

        // The native mats are released here, and the returned bitmap belongs to the caller.
        Utils.matToBitmap(resMat, bmpResult, true);
        resMat.release();
        mat.release();
        coeff.release();

        return bmpResult;
    }
    
    /**
     * Turns the displayed bitmap a quarter turn and carries the three point sets along. Points go
     * back to bitmap pixels with the old rate and rectangle before those are recomputed for the
     * new shape, then they are rotated and mapped back through SETPOINTS and its two variants. The
     * slots keep their indices, so index 0 may no longer be the top-left corner.
     */
    public void ROTATEIMAGE(boolean isCW, boolean resetPoints)
    {
    	Matrix matrix = new Matrix( );
        if(isCW)
        {
        	matrix.postRotate(90);
        	rotationAngle = (rotationAngle + 1) % 4;
        }
        else
        {
        	matrix.postRotate(-90);
        	// Adding 3 instead of subtracting 1 keeps the count non-negative, so one
        	// counter-clockwise turn from 0 gives 3.
        	rotationAngle = (rotationAngle + 4 - 1) % 4;
        }
        Bitmap rotatedBitmap = Bitmap.createBitmap(bkBitmap, 0, 0,
                                bkBitmap.getWidth(), bkBitmap.getHeight(), matrix, true);
        if(bkBitmap != null && !bkBitmap.isRecycled())
        	bkBitmap.recycle();
        bkBitmap = rotatedBitmap;
        
        Point[] pts = new Point[4];
        Point[] ptsbackup = new Point[4];
        Point[] ptswhole = new Point[4];

        for(int i=0;i<4;i++)
        {
        	pts[i] = new Point((ptsIndicator[i*2].x-bkImageRect.left)/rate,(ptsIndicator[i*2].y-bkImageRect.top)/rate);
        	ptsbackup[i] = new Point((ptsBackup[i*2].x-bkImageRect.left)/rate,(ptsBackup[i*2].y-bkImageRect.top)/rate);
        	ptswhole[i] = new Point((ptsWhole[i*2].x-bkImageRect.left)/rate,(ptsWhole[i*2].y-bkImageRect.top)/rate);
        }

        // Unlike SETBACKGROUND, this fit leaves half a handle of margin; with wid 1080 and
        // imgWidth 120 the width budget is 1020 px.
        xRate = (float)(wid - imgWidth/2f)/bkBitmap.getWidth();
		yRate = (float)(hei - imgWidth/2f)/bkBitmap.getHeight();
		rate = xRate>yRate?yRate:xRate;
        bkImageRect = new RectF((wid - bkBitmap.getWidth()*rate)/2, (hei - bkBitmap.getHeight()*rate)/2,
				(wid + bkBitmap.getWidth()*rate)/2, (hei + bkBitmap.getHeight()*rate)/2);

        Point[] rotatedPts = new Point[4];
        Point[] rotatedPtsBackup = new Point[4];
        Point[] rotatedPtsWhole = new Point[4];

        if(!isCW)
        	for(int i=0;i<4;i++)
        	{
        		// Counter-clockwise: (x, y) goes to (y, newHeight - 1 - x), where the new height
        		// is the old width.
        		rotatedPts[i] = new Point(pts[i].y, bkBitmap.getHeight()-pts[i].x-1);
        		rotatedPtsBackup[i] = new Point(ptsbackup[i].y, bkBitmap.getHeight()-ptsbackup[i].x-1);
        		rotatedPtsWhole[i] = new Point(ptswhole[i].y, bkBitmap.getHeight()-ptswhole[i].x-1);
        	}
        else
        	for(int i=0;i<4;i++)
        	{
        		// Clockwise: (x, y) goes to (newWidth - 1 - y, x); in a 3000x4000 bitmap the old
        		// top-left (0, 0) becomes (3999, 0), the new top-right.
        		rotatedPts[i] = new Point(bkBitmap.getWidth()-pts[i].y-1, pts[i].x);
        		rotatedPtsBackup[i] = new Point(bkBitmap.getWidth()-ptsbackup[i].y-1, ptsbackup[i].x);
        		rotatedPtsWhole[i] = new Point(bkBitmap.getWidth()-ptswhole[i].y-1, ptswhole[i].x);
        	}
    		SETPOINTS(rotatedPts);
    		SETPOINTSBACKUP(rotatedPtsBackup);
    		SETPOINTSWHOLE(rotatedPtsWhole);

        	setImageViewPosition();
    }
    
    /**
     * Copies the backup outline's coordinates into the existing indicator points and moves the
     * handles; the values are screen positions for the current rate and rectangle.
     */
    public void retrieveBackupPoints()
    {
    	for(int i=0;i<8;i++)
    	{
    		ptsIndicator[i].x = ptsBackup[i].x;
    		ptsIndicator[i].y = ptsBackup[i].y;
    	}
    	setImageViewPosition();
    }
    
    /**
     * Restores the indicator points from ptsWhole in the same way.
     */
    public void retrieveWholePoints()
    {
    	for(int i=0;i<8;i++)
    	{
    		ptsIndicator[i].x = ptsWhole[i].x;
    		ptsIndicator[i].y = ptsWhole[i].y;
    	}
    	setImageViewPosition();
    }
    
}
