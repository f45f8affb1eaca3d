package com.android.cameratesting;

import org.opencv.core.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * One scanned page, kept as files: the view image (display size), the process image (full size)
 * and the cropped image (after perspective correction), as written by Singelton.saveImage.
 */
public class Package4Image {
	/** Number of the page; the screens expect it to equal the page's position in the list. */
	public int index;
	/** Set once the page has been cropped; lstROIPoints then holds its four corners. */
	public boolean bPreProcessed = false;
	/** Corners of the last crop in displayed-bitmap pixels, in ring order. */
	public List<Point> lstROIPoints = new ArrayList<Point>();
	/** Clockwise turn, in degrees, added on the corner screen; lstROIPoints lie in that turned frame. */
	public int rotateDegree = 0;
	/**
	 * Paths returned by Singelton.saveImageByType. The view image fits the screen's longer side.
	 */
	public String strViewImage;
	public String strProcessImage;
	/**
	 * Set when the page is cropped; MainActivity sets it when it adds a batch page.
	 */
	public String strCroppedImage;
	/** Process image pixels per view image pixel. */
	public double rate4Processing = 1.0;
}
