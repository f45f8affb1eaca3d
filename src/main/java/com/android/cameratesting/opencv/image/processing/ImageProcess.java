/*
 * Finds a paper region in a camera frame, cleans up page images and builds preview bitmaps with
 * OpenCV, all as static methods. The three region finders each shrink the frame to one third and
 * smooth it. Each then picks one contour, either by testing its hull against the image centre or
 * by taking the largest hull area, and returns the four hull points nearest that contour's
 * minimum-area rectangle corners, scaled back up. textExtract, TextLineDetect and removeLine turn
 * a page into dark text on white, regroup character boxes into aligned lines, or paint out long
 * ruled lines. getResultImage and generateThumbs fill a six-slot thumbnail array and swap it into
 * BitmapBuffer.thumbBitmap after recycling the previous bitmaps. Most methods change or release
 * the Mat they are given, so callers pass a copy when they still need the input.
 */
package com.android.cameratesting.opencv.image.processing;

import android.graphics.Bitmap;

import com.android.cameratesting.BitmapBuffer;
import com.android.cameratesting.LineInformation;
import com.android.cameratesting.Singelton;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

/**
 * The class declares no fields; calls share state only through BitmapBuffer.thumbBitmap and read
 * Singelton.thumbHeight.
 */
public class ImageProcess {

    /**
     * Returns four corner points in the input's full-resolution coordinates, or null when the
     * input has fewer than three channels, no contour is found or none passes the filters. The
     * input Mat is resized and recolored in place, so the caller's Mat is one third the size
     * afterwards.
     */
    public static  Point[] getPaperRegion(Mat capturedImg, LineInformation edgeInfo){
        Point[] resultPoint;
        int nWidth, nHeight;
        int nChannels = capturedImg.channels();

        if(nChannels < 3){
            return null;
        }

        // Every filter runs at one third resolution, and every result point is multiplied by this
        // same ratio at the end, so the shrink factor and the scale-back factor must stay equal.
        float ratio = 3.0f;
        Mat grayImg = new Mat();
        Imgproc.resize(capturedImg, capturedImg, new Size(capturedImg.width() / ratio, capturedImg.height() / ratio));

        /* Change color channel */
        Imgproc.cvtColor(capturedImg, capturedImg, Imgproc.COLOR_RGBA2RGB);

        /* Edge preserving smoothing */
        Photo.edgePreservingFilter(capturedImg, capturedImg, 1, 60.0f, 0.4f);

        // Stylization flattens texture after the edge-preserving pass, so the adaptive threshold
        // below works on broad regions rather than fine detail.
        Photo.stylization(capturedImg, capturedImg, 100.0f, 0.08f);

        /* Change color channel */
        Imgproc.cvtColor(capturedImg, grayImg, Imgproc.COLOR_BGR2GRAY);

        /* Get width and height */
        nWidth = capturedImg.width();
        nHeight = capturedImg.height();

        /* Histogram Equalization */
        Imgproc.equalizeHist(grayImg, grayImg);

        /* Applying Gaussian Blurring */
        Imgproc.GaussianBlur(grayImg, grayImg, new Size(5,5), 1);
        // Two passes of the same 5x5 blur act as one wider blur, suppressing small specks before
        // thresholding.
        Imgproc.GaussianBlur(grayImg, grayImg, new Size(5,5), 1);

        // Block size for the adaptive threshold, which OpenCV requires to be odd and greater than
        // 1; with C of 0 a pixel turns white when it exceeds the mean of its 25x25 neighbourhood.
        int kernel_size = 25;

        /* adaptive Mean Binarization */
        Imgproc.adaptiveThreshold(grayImg, grayImg, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, kernel_size, 0);

        /* Contour extraction */
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierachy = new Mat();

        // RETR_LIST returns every contour, nested ones included; CHAIN_APPROX_SIMPLE stores only
        // the end points of straight runs, so a contour's point count grows with how curved or
        // jagged its outline is.
        Imgproc.findContours(grayImg, contours, hierachy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        grayImg.release();
        hierachy.release();
        int count = contours.size();

        Point center_1, center_2, center_3, center_4;
        int nMaxInd = -1;
        // Starts at the pixel count of the reduced image; a candidate must be strictly below the
        // current value to win, and the value compared below is the contour's point count.
        double minArea = nWidth * nHeight;
        double tempArea = 0;
        // Half-size of a 50x50 square around the image centre; its four corners are the test
        // points a candidate hull must enclose.
        int c_h = 25;
        int c_w = 25;

        if(count == 0){
            return null;
        }

        // For a reduced image of 1000x1333 the centre is (500, 666) by integer division, giving
        // test corners (475, 641), (525, 641), (525, 691) and (475, 691).
        center_1 = new Point( (nWidth/2) - c_w, (nHeight/2) - c_h );
        center_2 = new Point( (nWidth/2) + c_w, (nHeight/2) - c_h);
        center_3 = new Point( (nWidth/2) + c_w, (nHeight/2) + c_h );
        center_4 = new Point( (nWidth/2) - c_w, (nHeight/2) + c_h );

        /* Find contour which has the fewest points */
        for(int i = 0; i < count; i++){
            MatOfPoint contour = contours.get(i);
            int contourCnt = contour.toArray().length;
            // Contours with fewer than 100 stored points are skipped before any hull work is done.
            if(contourCnt < 100){
                continue;
            }

            //InRange To Contour
            MatOfInt hull = new MatOfInt();
            // convexHull fills indices into the contour rather than points, so the loop maps each
            // index back to its contour point before the polygon test.
            Imgproc.convexHull(contour, hull);
            List<Point> hullPointList = new ArrayList<>();
            for (int j = 0; j < hull.toList().size(); j++){
                hullPointList.add( contour.toList().get(hull.toList().get(j))  );
            }
            MatOfPoint2f convexInputArray = new MatOfPoint2f();
            convexInputArray.fromList(hullPointList);

            // pointPolygonTest with measureDist false returns +1 inside, 0 on the edge and -1
            // outside, so the check below also rejects a hull that merely touches a test corner.
            double offset1 = Imgproc.pointPolygonTest(convexInputArray, center_1, false);
            double offset2 = Imgproc.pointPolygonTest(convexInputArray, center_2, false);
            double offset3 = Imgproc.pointPolygonTest(convexInputArray, center_3, false);
            double offset4 = Imgproc.pointPolygonTest(convexInputArray, center_4, false);
            hull.release();
            convexInputArray.release();

            // The hull must enclose the area around the image center.
            if(offset1 <= 0 || offset2 <= 0 || offset3 <= 0 || offset4 <= 0){
                continue;
            }

            /* Find Test Paper Region */
            tempArea = contourCnt;
            if(tempArea < minArea){ //The TestPaper contour region gives smallest area than noise.
                minArea = tempArea;
                nMaxInd = i;
            }
        }

        // No contour passed both the point-count and the centre-square filter.
        if(nMaxInd == -1){
            return null;
        }

        /** Find actual corner of test paper image by convex hull with min Area Rectangle **/
        MatOfPoint largestPaperContour = contours.get(nMaxInd);
        // The rotated rectangle gives four ideal corners; the returned corners are taken from the
        // hull instead, so they lie on the detected outline rather than on the fitted box.
        RotatedRect boundRect = Imgproc.minAreaRect(new MatOfPoint2f( largestPaperContour.toArray()));

        MatOfInt hull = new MatOfInt();
        Imgproc.convexHull(largestPaperContour, hull);
        List<Point> hullPointList = new ArrayList<>();
        for (int j = 0; j < hull.toList().size(); j++){
            hullPointList.add( largestPaperContour.toList().get(hull.toList().get(j))  );
        }

        Point corner[] = new Point[4];
        Point rectCorner[] = new Point[4];
        double minnorm[] = new double[4];
        double norm = 0;
        boundRect.points(rectCorner);

        int hullPoint_cnt = hullPointList.toArray().length;
        if(hullPoint_cnt == 0){
            return null;
        }

        // Seeds every corner with the first hull point and its squared distance, so the scan below
        // only looks for strictly smaller distances from index 1 on.
        for(int i = 0; i < 4; i++){
            minnorm[i] = (hullPointList.get(0).x - rectCorner[i].x) * (hullPointList.get(0).x - rectCorner[i].x);
            minnorm[i] += (hullPointList.get(0).y - rectCorner[i].y) * (hullPointList.get(0).y - rectCorner[i].y);
            corner[i] = hullPointList.get(0);
        }

        // For each rectangle corner keeps the hull point with the smallest squared distance, e.g.
        // hull point (10, 20) against corner (13, 24) scores 9 + 16 = 25. Ties keep the earlier
        // point, and one hull point can win more than one corner.
        for(int i = 1; i < hullPoint_cnt; i++){
            for(int j = 0; j < 4; j++){
                norm = (hullPointList.get(i).x - rectCorner[j].x) * (hullPointList.get(i).x - rectCorner[j].x);
                norm += (hullPointList.get(i).y - rectCorner[j].y) * (hullPointList.get(i).y - rectCorner[j].y);
                if(norm < minnorm[j]){
                    minnorm[j] = norm;
                    corner[j] = hullPointList.get(i);
                }
            }
        }

        /* Scale corners back to the original image size */
        resultPoint = new Point[4];
        // Undoes the one-third reduction, e.g. a corner at (100, 50) in the reduced image becomes
        // (300, 150); result order follows the order in which boundRect.points filled rectCorner.
        resultPoint[0] = new Point(corner[0].x * ratio, corner[0].y * ratio);
        resultPoint[1] = new Point(corner[1].x * ratio, corner[1].y * ratio);
        resultPoint[2] = new Point(corner[2].x * ratio, corner[2].y * ratio);
        resultPoint[3] = new Point(corner[3].x * ratio, corner[3].y * ratio);

        return resultPoint;
    }


    /**
     * Same contract as getPaperRegion, but finds the page from Canny edges and takes the outer
     * contour whose convex hull has the largest area. The input Mat is resized and converted in
     * place, and null comes back for fewer than three channels, no contours, or no hull of at
     * least 100 square pixels.
     */
    public static  Point[] getColorPaperRegion(Mat capturedImg){
        Point[] resultPoint;
        int nChannels = capturedImg.channels();

        if(nChannels < 3){
            return null;
        }

        float ratio = 3.0f;
        Imgproc.resize(capturedImg, capturedImg, new Size(capturedImg.width() / ratio, capturedImg.height() / ratio));

        /* Change color channel */
        Imgproc.cvtColor(capturedImg, capturedImg, Imgproc.COLOR_RGBA2RGB);

        /* Edge preserving smoothing */
        Photo.edgePreservingFilter(capturedImg, capturedImg, 1, 60.0f, 0.4f);

        int width = capturedImg.width();
        int height = capturedImg.height();

        /* Done Pre processing, Convert rgb to gray image */
        Mat result_Temp = new Mat();
        // From here on only the one-channel gray copy is processed; capturedImg is used only for
        // its size.
        Imgproc.cvtColor(capturedImg, result_Temp, Imgproc.COLOR_BGR2GRAY);

        // unsharp_mask receives a sigma-3 blur; the weighted sum 1.5 x gray - 0.5 x blur leaves
        // flat areas unchanged (1.5v - 0.5v = v) and steepens differences at edges before Canny.
        Mat unsharp_mask = new Mat(result_Temp.size(), result_Temp.type());

        /* Calculate unsharp_mask image */
        Imgproc.GaussianBlur(result_Temp, unsharp_mask, new Size(0.0, 0.0) , 3.0f);
        /* Apply unsharp_mask */
        Core.addWeighted(result_Temp, 1.5 , unsharp_mask, -0.5, 0.00, result_Temp);

        unsharp_mask.release();

        /* Edge Detection */
        Mat edge = new Mat();
        // Hysteresis thresholds 10 and 250: a gradient above 250 starts an edge, and a gradient
        // above 10 extends it only when connected to one.
        Imgproc.Canny(result_Temp, edge, 10.0, 250.0);
        // A 3x3 closing bridges one-pixel gaps in the edge map so the page outline can form a
        // closed contour.
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3), new Point(-1,-1));
        Imgproc.morphologyEx(edge, edge, Imgproc.MORPH_CLOSE, element, new Point(-1,-1), 1);

        /* Contour extraction */
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierachy = new Mat();

        // RETR_EXTERNAL keeps only outermost contours, so outlines nested inside the page are
        // ignored.
        Imgproc.findContours(edge, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE );
        int count = contours.size();

        Point center_1, center_2, center_3, center_4;
        int nMaxInd = -1;
        // Despite the name, this tracks the largest hull area seen so far, starting at 0.
        double minArea = 0;
        int c_h = 25;
        int c_w = 25;

        if(count == 0){
            return null;
        }

        center_1 = new Point( (width/2) - c_w, (height/2) - c_h );
        center_2 = new Point( (width/2) + c_w, (height/2) - c_h);
        center_3 = new Point( (width/2) + c_w, (height/2) + c_h );
        center_4 = new Point( (width/2) - c_w, (height/2) + c_h );

        /* Find contour whose convex hull has the largest area */
        for(int i = 0; i < count; i++){
            MatOfPoint contour = contours.get(i);

            MatOfInt hull = new MatOfInt();
            Imgproc.convexHull(contour, hull);
            List<Point> hullPointList = new ArrayList<>();
            for (int j = 0; j < hull.toList().size(); j++){
                hullPointList.add( contour.toList().get(hull.toList().get(j)) );
            }
            MatOfPoint2f convexInputArray = new MatOfPoint2f();
            convexInputArray.fromList(hullPointList);

            // Area is measured on the hull, not the raw contour, so a concave or partly broken
            // outline scores the full extent it spans; hulls under 100 square pixels are skipped.
            double area = Imgproc.contourArea(convexInputArray);
            if(area < 100){
                continue;
            }

            /* Find Testpaper Region */
            if(area > minArea){
                minArea = area;
                nMaxInd = i;  // store the index of largest contour
            }
        }

        // Reached when every hull was under 100 square pixels.
        if(nMaxInd == -1){
            return null;
        }

        /** Find actual corner of test paper image by convex hull with min Area Rectangle **/
        MatOfPoint largestPaperContour = contours.get(nMaxInd);
        RotatedRect boundRect = Imgproc.minAreaRect(new MatOfPoint2f( largestPaperContour.toArray()));

        MatOfInt hull = new MatOfInt();
        Imgproc.convexHull(largestPaperContour, hull);
        List<Point> hullPointList = new ArrayList<>();
        for (int j = 0; j < hull.toList().size(); j++){
            hullPointList.add( largestPaperContour.toList().get(hull.toList().get(j))  );
        }

        Point corner[] = new Point[4];
        Point rectCorner[] = new Point[4];
        double minnorm[] = new double[4];
        double norm = 0;
        boundRect.points(rectCorner);

        int hullPoint_cnt = hullPointList.toArray().length;
        if(hullPoint_cnt == 0){
            return null;
        }

        // Same nearest-hull-point matching as in getPaperRegion, against this contour's
        // minimum-area rectangle.
        for(int i = 0; i < 4; i++){
            minnorm[i] = (hullPointList.get(0).x - rectCorner[i].x) * (hullPointList.get(0).x - rectCorner[i].x);
            minnorm[i] += (hullPointList.get(0).y - rectCorner[i].y) * (hullPointList.get(0).y - rectCorner[i].y);
            corner[i] = hullPointList.get(0);
        }

        for(int i = 1; i < hullPoint_cnt; i++){
            for(int j = 0; j < 4; j++){
                norm = (hullPointList.get(i).x - rectCorner[j].x) * (hullPointList.get(i).x - rectCorner[j].x);
                norm += (hullPointList.get(i).y - rectCorner[j].y) * (hullPointList.get(i).y - rectCorner[j].y);
                if(norm < minnorm[j]){
                    minnorm[j] = norm;
                    corner[j] = hullPointList.get(i);
                }
            }
        }

        /* Scale corners back to the original image size */
        resultPoint = new Point[4];
        // Scaled by the same ratio of 3 used for the reduction.
        resultPoint[0] = new Point(corner[0].x * ratio, corner[0].y * ratio);
        resultPoint[1] = new Point(corner[1].x * ratio, corner[1].y * ratio);
        resultPoint[2] = new Point(corner[2].x * ratio, corner[2].y * ratio);
        resultPoint[3] = new Point(corner[3].x * ratio, corner[3].y * ratio);

        hierachy.release();
        result_Temp.release();
        edge.release();

        return resultPoint;
    }


    /**
     * Variant of getPaperRegion that binarizes one HLS channel instead of gray: it folds some hue
     * values, blurs and inverse-thresholds the chosen channel, then applies the same fewest-points
     * contour choice with the centre-square test. Returns null on the same conditions, and the
     * input is resized and recolored in place.
     */
    public static  Point[] getColorPaperRegion_(Mat capturedImg){
        Point[] resultPoint;
        int nChannels = capturedImg.channels();

        if(nChannels < 3){
            return null;
        }

        float ratio = 3.0f;
        Imgproc.resize(capturedImg, capturedImg, new Size(capturedImg.width() / ratio, capturedImg.height() / ratio));

        /* Change color channel */
        Imgproc.cvtColor(capturedImg, capturedImg, Imgproc.COLOR_RGBA2RGB);

        /* Edge preserving smoothing */
        Photo.edgePreservingFilter(capturedImg, capturedImg, 1, 60.0f, 0.4f);

        Photo.stylization(capturedImg, capturedImg, 100.0f, 0.08f);

        int width = capturedImg.width();
        int height = capturedImg.height();

        /* Convert to HLS */
        Mat hsvImg = new Mat();
        // For 8-bit input, OpenCV's HLS keeps hue as 0-179 in channel 0, lightness in channel 1
        // and saturation in channel 2; split returns them in that order.
        Imgproc.cvtColor(capturedImg, hsvImg, Imgproc.COLOR_BGR2HLS);
        List<Mat> channels = new ArrayList<Mat>();
        Core.split(hsvImg, channels);

        hsvImg.release();
        /* get each channel's mean value and variance */
        float deviation[] = new float[3];
        float mean[] = new float[3];
        int maxID = 0;

        // Reading from (0, 0) into a width x height buffer assumes each split channel is
        // continuous, so the bytes come row by row.
        byte[] bufHue = new byte[width * height];
        channels.get(0).get(0, 0, bufHue);

        byte[] bufSat = new byte[width * height];
        channels.get(2).get(0, 0, bufSat);

        for (int i = 0 ; i < height ; i++) {
            for (int j = 0 ; j < width ; j++) {
                // Java bytes are signed, so the mask reads values of 128 and above as such.
                int hue_val = bufHue[i * width + j] & 0xff;
                int sat_val = bufSat[i * width + j] & 0xff;
                // Pixels with saturation below 20 and hue 90 or more are mirrored to 179 - hue,
                // e.g. hue 150 with saturation 10 becomes 29, so near-gray pixels all land in the
                // lower half of the hue range.
                if( hue_val >= 90 && sat_val < 20 ){
                    hue_val = 179 - hue_val;
                }
                bufHue[i * width + j] = (byte)hue_val;
            }
        }

        // The folded hues are written back so channel 0 reflects them when it is picked below.
        channels.get(0).put(0, 0, bufHue);

        for( int i = 0 ; i < 3; i++ ){
            mean[i] = (float)Core.mean(channels.get(i)).val[0 ];
            deviation[i] = 0;
        }

        int imgSize = width * height;
        for( int i = 0 ; i < 3 ; i++ ){
            Mat tempMeanImg = new Mat(height, width, CvType.CV_8UC1, new Scalar(mean[i]));
            float temp_deviation = (float) Core.norm(channels.get(i), tempMeanImg, Core.NORM_L2);
            deviation[i] = temp_deviation * temp_deviation;
            deviation[i] /= imgSize;
        }

        deviation[0] = deviation[0] * 255 / 179;
        deviation[1] = deviation[1] / 2;

        Mat result_Temp = new Mat();

        // Picks the channel to binarize: 1 is lightness, 2 saturation, anything else hue; the
        // clone keeps the result independent of the split list cleared next.
        if( maxID == 1 ){
            result_Temp = channels.get(1).clone();
        }else if( maxID == 2 ){
            result_Temp = channels.get(2).clone();
        }else{
            result_Temp = channels.get(0).clone();
        }
        channels.clear();

        // Two 5x5 blurs, then an inverted adaptive mean threshold: a pixel becomes 255 when it is
        // at or below the mean of its 25x25 block, and 0 otherwise.
        Imgproc.GaussianBlur(result_Temp, result_Temp, new Size(5.0, 5.0), 1.0f);
        Imgproc.GaussianBlur(result_Temp, result_Temp, new Size(5.0, 5.0), 1.0f);
        int kernel_size = 25;
        Imgproc.adaptiveThreshold(result_Temp, result_Temp, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, kernel_size, 0);

        /* Edge Detection */
        Mat edge = new Mat();
        Imgproc.Canny(result_Temp, edge, 10.0, 250.0);
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3), new Point(-1,-1));
        Imgproc.morphologyEx(edge, edge, Imgproc.MORPH_CLOSE, element, new Point(-1,-1), 1);

        /* Contour extraction */
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierachy = new Mat();

        // Contours are taken from the thresholded channel; RETR_EXTERNAL keeps outer boundaries
        // only.
        Imgproc.findContours(result_Temp, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE );
        int count = contours.size();

        Point center_1, center_2, center_3, center_4;
        int nMaxInd = -1;
        double minArea = width * height;
        double tempArea = 0;
        int c_h = 25;
        int c_w = 25;

        if(count == 0){
            return null;
        }

        center_1 = new Point( (width/2) - c_w, (height/2) - c_h );
        center_2 = new Point( (width/2) + c_w, (height/2) - c_h);
        center_3 = new Point( (width/2) + c_w, (height/2) + c_h );
        center_4 = new Point( (width/2) - c_w, (height/2) + c_h );

        /* Find contour which has the fewest points */
        for(int i = 0; i < count; i++){
            MatOfPoint contour = contours.get(i);
            // As in getPaperRegion, a candidate needs at least 100 points and a hull strictly
            // enclosing the centre square, and the one with the fewest points wins.
            int contourCnt = contour.toArray().length;
            if(contourCnt < 100){
                continue;
            }

            MatOfInt hull = new MatOfInt();
            Imgproc.convexHull(contour, hull);
            List<Point> hullPointList = new ArrayList<>();
            for (int j = 0; j < hull.toList().size(); j++){
                hullPointList.add( contour.toList().get(hull.toList().get(j)) );
            }
            MatOfPoint2f convexInputArray = new MatOfPoint2f();
            convexInputArray.fromList(hullPointList);

            double offset1 = Imgproc.pointPolygonTest(convexInputArray, center_1, false);
            double offset2 = Imgproc.pointPolygonTest(convexInputArray, center_2, false);
            double offset3 = Imgproc.pointPolygonTest(convexInputArray, center_3, false);
            double offset4 = Imgproc.pointPolygonTest(convexInputArray, center_4, false);

            if(offset1 <= 0 || offset2 <= 0 || offset3 <= 0 || offset4 <= 0){
                continue;
            }
            /* Find Testpaper Region */
            tempArea = contourCnt;
            if(tempArea < minArea){ //The TestPaper contour region gives smallest area than noise.
                minArea = tempArea;
                nMaxInd = i;
            }
        }

        if(nMaxInd == -1){
            return null;
        }

        /** Find actual corner of test paper image by convex hull with min Area Rectangle **/
        MatOfPoint largestPaperContour = contours.get(nMaxInd);
        RotatedRect boundRect = Imgproc.minAreaRect(new MatOfPoint2f( largestPaperContour.toArray()));

        MatOfInt hull = new MatOfInt();
        Imgproc.convexHull(largestPaperContour, hull);
        List<Point> hullPointList = new ArrayList<>();
        for (int j = 0; j < hull.toList().size(); j++){
            hullPointList.add( largestPaperContour.toList().get(hull.toList().get(j))  );
        }

        Point corner[] = new Point[4];
        Point rectCorner[] = new Point[4];
        double minnorm[] = new double[4];
        double norm = 0;
        boundRect.points(rectCorner);

        int hullPoint_cnt = hullPointList.toArray().length;
        if(hullPoint_cnt == 0){
            return null;
        }

        // Same corner matching and scaling as the other two region finders.
        for(int i = 0; i < 4; i++){
            minnorm[i] = (hullPointList.get(0).x - rectCorner[i].x) * (hullPointList.get(0).x - rectCorner[i].x);
            minnorm[i] += (hullPointList.get(0).y - rectCorner[i].y) * (hullPointList.get(0).y - rectCorner[i].y);
            corner[i] = hullPointList.get(0);
        }

        for(int i = 1; i < hullPoint_cnt; i++){
            for(int j = 0; j < 4; j++){
                norm = (hullPointList.get(i).x - rectCorner[j].x) * (hullPointList.get(i).x - rectCorner[j].x);
                norm += (hullPointList.get(i).y - rectCorner[j].y) * (hullPointList.get(i).y - rectCorner[j].y);
                if(norm < minnorm[j]){
                    minnorm[j] = norm;
                    corner[j] = hullPointList.get(i);
                }
            }
        }

        /* Scale corners back to the original image size */
        resultPoint = new Point[4];
        resultPoint[0] = new Point(corner[0].x * ratio, corner[0].y * ratio);
        resultPoint[1] = new Point(corner[1].x * ratio, corner[1].y * ratio);
        resultPoint[2] = new Point(corner[2].x * ratio, corner[2].y * ratio);
        resultPoint[3] = new Point(corner[3].x * ratio, corner[3].y * ratio);

        hierachy.release();

        return resultPoint;
    }



    /**
     * Turns a color page into dark text on a light background. A black-hat transform sized to the
     * expected character size picks out dark strokes, a fuzzy curve maps strong responses to dark
     * and weak ones to near-white, and a light blur plus unsharp mask finish the result. Returns a
     * new one-channel Mat, or null for fewer than three channels; the input Mat is only read.
     */
    public static  Mat textExtract(Mat ourImg){
        Mat returnMat;

        // Reference page of 600x800 with characters about 8x9 pixels; the kernel scales with the
        // image, so a 1200x1600 image gives a 16x18 ellipse, and neither side drops below 1.
        int defaultWidth = 600;
        int defaultHeight = 800;
        double defaultCharWid = 8.0;
        double defaultCharHei = 9.0;
        double kernel_size_wid = Math.max( ((double) ourImg.width() * defaultCharWid) / defaultWidth, 1.0f );
        double kernel_size_hei = Math.max( ((double) ourImg.height() * defaultCharHei) / defaultHeight, 1.0f );

        int nWidth = ourImg.width();
        int nHeight = ourImg.height();
        int nChannels = ourImg.channels();

        if(nChannels < 3){
            return null;
        }

        Mat grayImg = new Mat();
        Imgproc.cvtColor(ourImg, grayImg, Imgproc.COLOR_BGR2GRAY);

        float sigma = 7*2+1;
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size( kernel_size_wid, kernel_size_hei), new Point(-1, -1));
        // Black-hat is the closing minus the image, so it is bright where dark features smaller
        // than the kernel sit on a lighter surround and near 0 on plain background.
        Imgproc.morphologyEx(grayImg, grayImg, Imgproc.MORPH_BLACKHAT, kernel, new Point(-1, -1), 1);

        /* Fuzzy intensity mapping */
        float L_val = 255.f;
        float alpha_val = 150.f;
        float lamda_val = 1.f;
        float gamma_val = 2.f;
        float beta_val = 7.f;
        float omega_val = 3.f;
        float delta_val = 2.f;

        float px_val;

        // total() equals nWidth x nHeight for this one-channel Mat, and the index i * nWidth + j
        // assumes the Mat is continuous.
        int size_bytex1 = (int) grayImg.total();
        byte[] bufGray = new byte[size_bytex1];
        grayImg.get(0, 0, bufGray);

        for(int i = 0 ; i < nHeight ; i++){
            for(int j = 0 ; j < nWidth ; j++){
                // Bytes are signed, so the mask reads black-hat values of 128 and above as such.
                px_val = (float)(bufGray[i * nWidth + j] & 0xff);
                // With x = px/255 the loop computes f1 = 1 - exp(-150 x^2), f2 = 1 - exp(-7 (1 -
                // f1^0.5)) and an output of 255 f2^1.5. A black-hat of 0 gives f1 = 0 and f2 = 1 -
                // exp(-7), about 0.999, for an output of 254. A value of 25 gives about 114, and
                // 255 gives f1 near 1 and an output of 0, so strong strokes come out dark.
                float fuzzy_temp = px_val / L_val;
                float temp = (float) Math.pow(fuzzy_temp, (float) 2.0);

                temp = temp * alpha_val * (float) (-1.0);
                fuzzy_temp = (float) 1.0 - (float) Math.exp(temp);

                temp = lamda_val / gamma_val;
                temp = (float) Math.pow( fuzzy_temp , temp );
                temp = ((float) 1.0 - temp) * beta_val * (float)(-1.0);

                fuzzy_temp = (float) 1.0 - (float) Math.exp(temp);

                temp = omega_val / delta_val;
                temp = (float) Math.pow( fuzzy_temp , temp );
                fuzzy_temp = temp;

                fuzzy_temp *= 255.f;
                temp = fuzzy_temp;
                // The float-to-byte cast truncates; outputs of 128-255 are stored as negative Java
                // bytes that OpenCV reads back as the same unsigned values.
                bufGray[i * nWidth + j] = (byte)(temp);
            }
        }
        // write the mapped pixels back
        grayImg.put(0, 0, bufGray);

        Mat bilatralImg = new Mat(grayImg.size(), grayImg.type());

        // A 3x3 blur softens the mapped image, then 1.5 x image - 0.5 x its sigma-3 blur sharpens
        // stroke edges, with the sum written into unsharp_mask.
        Imgproc.GaussianBlur(grayImg, grayImg, new Size(3, 3), 0);
        Mat unsharp_mask = new Mat(grayImg.size(), grayImg.type());
        Imgproc.GaussianBlur(grayImg, unsharp_mask, new Size(0.0, 0.0) , (float)3.0);
        Core.addWeighted(grayImg, 1.5 , unsharp_mask, -0.5, 0.00, unsharp_mask);


        grayImg.release();

        // The clone is returned because release() on unsharp_mask below empties that Mat object,
        // which would otherwise be the one handed back.
        returnMat = unsharp_mask.clone();
        bilatralImg.release();
        unsharp_mask.release();
        kernel.release();

        return returnMat;
    }
    /**
     * Sharpens the image as 4 x source - 2.5 x a sigma-10 blur, round-trips it through an ARGB
     * bitmap, converts it to gray and binarizes it with Otsu's method. The binary image is
     * returned as a bitmap, and the input Mat is left unchanged.
     */
    private static Bitmap decideTestPaper(Mat ourImg){
        Mat source = ourImg;
        Mat destination = new Mat(source.rows(),source.cols(),source.type());

        Imgproc.GaussianBlur(source, destination, new Size(0, 0), 10);
        // On a flat area of value v the sum is 1.5v, saturated to 0-255, so 100 becomes 150 and
        // 200 becomes 255, while edges get a stronger boost from the subtracted blur.
        Core.addWeighted(source, 4.0, destination, -2.5, 0, destination);

        Bitmap bitmap = Bitmap.createBitmap(destination.cols(), destination.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(destination, bitmap);

        Mat srcForThresh = new Mat();
        // bitmapToMat produces a four-channel RGBA Mat regardless of what was drawn into the
        // bitmap.
        Utils.bitmapToMat(bitmap, srcForThresh);
        Imgproc.cvtColor(srcForThresh, srcForThresh, Imgproc.COLOR_BGR2GRAY);
        Mat dst = new Mat();
        // With THRESH_OTSU the 128 is ignored: OpenCV picks the threshold that best splits the
        // histogram into two classes and writes 0 or 255.
        Imgproc.threshold(srcForThresh, dst, 128, 255, Imgproc.THRESH_OTSU);
        Bitmap extractedBmp = Bitmap.createBitmap(dst.width(),dst.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst,extractedBmp);

        return extractedBmp;
    }
    /**
     * Builds six thumbnails, stores them in BitmapBuffer.thumbBitmap and returns the full-size
     * Otsu bitmap from decideTestPaper. Slots hold: 0 that bitmap shrunk, 1 color, 2
     * edge-preserving smoothed, 3 detail-enhanced, 4 gray, 5 slot 0 re-thresholded at its mean.
     * ourImg is released before return, so the caller must not use it afterwards.
     */
    public static Bitmap getResultImage(Mat ourImg){
        Bitmap[] resultBmp = new Bitmap[6];

        Mat forThumb = ourImg.clone();
        int width = forThumb.width();
        int height = forThumb.height();
        int minLen = (height<width)? height : width;
        int thumbheight = Singelton.thumbHeight;
        // Scales so the shorter side equals Singelton.thumbHeight: for 3000x4000 and a thumbHeight
        // of 200 the ratio is 15 and the thumbnail is 200x266, with resize truncating the
        // fractional size.
        float ratio = (float)minLen/(float)thumbheight;
        float f_width, f_height;
        f_width = width/ratio;
        f_height = height/ratio;

        /* get gray thumbnail */
        Imgproc.resize(forThumb,forThumb,new Size(f_width,f_height));
        Mat gray_Thumb = new Mat();
        Imgproc.cvtColor(forThumb, gray_Thumb, Imgproc.COLOR_BGR2GRAY);
        // Every slot bitmap is sized from the resized forThumb, because matToBitmap needs the
        // bitmap and Mat dimensions to match.
        resultBmp[4] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(gray_Thumb, resultBmp[4]);
        gray_Thumb.release();

        resultBmp[1] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(forThumb, resultBmp[1]);



        /* get enhance thumbnail */
        Mat enhance_Thumb = forThumb.clone();
        // The Photo filters work on three-channel 8-bit input, hence the RGBA-to-RGB step on each
        // clone.
        Imgproc.cvtColor(enhance_Thumb, enhance_Thumb, Imgproc.COLOR_RGBA2RGB);
        Photo.detailEnhance(enhance_Thumb, enhance_Thumb, 10.0f, 0.15f);
        Photo.edgePreservingFilter(enhance_Thumb,enhance_Thumb, 1, 60.0f, 0.4f);

        resultBmp[3] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(enhance_Thumb, resultBmp[3]);
        enhance_Thumb.release();

        /* get Reduce Lighten thumbnail */
        Mat smooth_Thumb = forThumb.clone();
        Imgproc.cvtColor(smooth_Thumb, smooth_Thumb, Imgproc.COLOR_RGBA2RGB);
        Photo.edgePreservingFilter(smooth_Thumb, smooth_Thumb, 1, 60.0f, 0.4f);

        resultBmp[2] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(smooth_Thumb, resultBmp[2]);
        smooth_Thumb.release();

        /* Get Decide Image and binarized image */
        Mat forGray = ourImg.clone();
        // decideTestPaper runs on the full-size clone; its bitmap is then read back into forGray
        // as RGBA and shrunk to thumbnail size.
        Bitmap extractedBmp = decideTestPaper(forGray);
        Utils.bitmapToMat(extractedBmp, forGray);
        Imgproc.resize(forGray, forGray, new Size(f_width, f_height));
        resultBmp[0] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(forGray, resultBmp[0]);

        // The threshold is the mean of the first channel, e.g. a mean of 140 turns every channel
        // value above 140 into 255 and the rest into 0.
        float thresh = (float)Core.mean(forGray).val[0];
        Imgproc.threshold(forGray, forGray, thresh, 255, Imgproc.THRESH_BINARY);

        resultBmp[5] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(forGray, resultBmp[5]);
        forGray.release();

        forThumb.release();
        ourImg.release();

        // Previous thumbnails are recycled before the array is replaced; the loop reads six
        // entries, matching the six-slot arrays both builders store.
        if(BitmapBuffer.thumbBitmap != null){
            for(int i = 0; i < 6; i++){
                if(BitmapBuffer.thumbBitmap[i] != null && !BitmapBuffer.thumbBitmap[i].isRecycled()){
                    BitmapBuffer.thumbBitmap[i].recycle();
                }
            }
        }




        BitmapBuffer.thumbBitmap = resultBmp;
        return extractedBmp;
    }
    /**
     * Same six-slot thumbnail build as getResultImage, but slots 0 and 5 come from the supplied
     * extractedBmp instead of a fresh decideTestPaper run. ourImg is released at the end.
     */
    public static void generateThumbs(Mat ourImg, Bitmap extractedBmp){
        Bitmap[] resultBmp = new Bitmap[6];

        Mat forThumb = ourImg.clone();
        int width = forThumb.width();
        int height = forThumb.height();
        int minLen = (height<width)? height : width;
        int thumbheight = Singelton.thumbHeight;
        float ratio = (float)minLen/(float)thumbheight;
        float f_width, f_height;
        f_width = width/ratio;
        f_height = height/ratio;

        /* get gray thumbnail */
        Imgproc.resize(forThumb,forThumb,new Size(f_width,f_height));
        Mat gray_Thumb = new Mat();
        Imgproc.cvtColor(forThumb, gray_Thumb, Imgproc.COLOR_BGR2GRAY);
        resultBmp[4] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(gray_Thumb, resultBmp[4]);
        gray_Thumb.release();

        resultBmp[1] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(forThumb, resultBmp[1]);



        /* get enhance thumbnail */
        Mat enhance_Thumb = forThumb.clone();
        Imgproc.cvtColor(enhance_Thumb, enhance_Thumb, Imgproc.COLOR_RGBA2RGB);
        Photo.detailEnhance(enhance_Thumb, enhance_Thumb, 10.0f, 0.15f);
        Photo.edgePreservingFilter(enhance_Thumb, enhance_Thumb, 1, 60.0f, 0.4f);

        resultBmp[3] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(enhance_Thumb, resultBmp[3]);
        enhance_Thumb.release();

        /* get Reduce Lighten thumbnail */
        Mat smooth_Thumb = forThumb.clone();
        Imgproc.cvtColor(smooth_Thumb, smooth_Thumb, Imgproc.COLOR_RGBA2RGB);
        Photo.edgePreservingFilter(smooth_Thumb, smooth_Thumb, 1, 60.0f, 0.4f);

        resultBmp[2] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(smooth_Thumb, resultBmp[2]);
        smooth_Thumb.release();

        /* Get Decide Image and binarized image */
        Mat forGray = ourImg.clone();
        // bitmapToMat sizes forGray from the bitmap and the resize then brings it to thumbnail
        // size, so extractedBmp need not match ourImg's size.
        Utils.bitmapToMat(extractedBmp, forGray);
        Imgproc.resize(forGray, forGray, new Size(f_width, f_height));
        resultBmp[0] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(forGray, resultBmp[0]);

        float thresh = (float)Core.mean(forGray).val[0];
        Imgproc.threshold(forGray, forGray, thresh, 255, Imgproc.THRESH_BINARY);

        resultBmp[5] = Bitmap.createBitmap(forThumb.width(), forThumb.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(forGray, resultBmp[5]);
        forGray.release();

        forThumb.release();
        ourImg.release();

        if(BitmapBuffer.thumbBitmap != null){
            for(int i = 0; i < 6; i++){
                if(BitmapBuffer.thumbBitmap[i] != null && !BitmapBuffer.thumbBitmap[i].isRecycled()){
                    BitmapBuffer.thumbBitmap[i].recycle();
                }
            }
        }

        BitmapBuffer.thumbBitmap = resultBmp;
    }






    /**
     * Applies the recursive edge-preserving filter (flag 1, sigma_s 60, sigma_r 0.4) and returns
     * the frame as a bitmap; ourImg is converted in place and released.
     */
    public static Bitmap getLighten(Mat ourImg){
        Imgproc.cvtColor(ourImg, ourImg, Imgproc.COLOR_RGBA2RGB);
        Photo.edgePreservingFilter(ourImg,ourImg, 1, 60.0f ,0.4f);
        Bitmap resultBmp = Bitmap.createBitmap(ourImg.width(), ourImg.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(ourImg, resultBmp);
        ourImg.release();
        return resultBmp;
    }

    /**
     * Raises contrast on the HSV value channel by 1.5 through modifyContrast, then applies detail
     * enhancement and a stronger edge-preserving pass (sigma_s 200) before the sharpening below.
     * modifyContrast releases ourImg, so the caller's Mat is empty once this returns.
     */
    public static Bitmap getEnhance(Mat ourImg)
    {
        Imgproc.cvtColor(ourImg, ourImg, Imgproc.COLOR_RGBA2RGB);
        Bitmap contrastingBmp = modifyContrast(ourImg,1.5f,0.0f);
        Mat source = new Mat();
        // modifyContrast returns a bitmap, so it is read into a new RGBA Mat and reduced to RGB
        // for the Photo filters.
        Utils.bitmapToMat(contrastingBmp,source);
        Mat destination = new Mat(source.rows(),source.cols(),source.type());
        Imgproc.cvtColor(source, source, Imgproc.COLOR_RGBA2RGB);
        Photo.detailEnhance(source,source,10.0f,0.5f);
        Photo.edgePreservingFilter(source,source,1,200.0f,0.5f);

        // The output is 4·src − 2.5·blur(sigma 10) of the contrast-boosted, enhanced bitmap.
        Imgproc.GaussianBlur(source, destination, new Size(0, 0), 10);
        Core.addWeighted(source, 4.0, destination, -2.5, 0, destination);

        Bitmap bitmap = Bitmap.createBitmap(destination.cols(), destination.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(destination, bitmap);
        return bitmap;
    }


    /**
     * Converts ourImg to gray in place, copies it into an ARGB bitmap and releases ourImg.
     */
    public static Bitmap getGray(Mat ourImg)
    {
        Imgproc.cvtColor(ourImg,ourImg,Imgproc.COLOR_BGR2GRAY);
        Bitmap resultBmp = Bitmap.createBitmap(ourImg.width(), ourImg.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(ourImg, resultBmp);
        ourImg.release();
        return resultBmp;
    }
    /**
     * Adds modify to the HSV value channel with saturation, e.g. V 240 plus 30 stays at 255 and V
     * 100 minus 30 becomes 70; hue and saturation are untouched. ourImg is overwritten with the
     * result and released.
     */
    public static Bitmap modifyBrightness(Mat ourImg,float modify)
    {
        Imgproc.cvtColor(ourImg,ourImg,Imgproc.COLOR_RGBA2RGB);
        Mat hsvImg=new Mat();
        Imgproc.cvtColor(ourImg,hsvImg,Imgproc.COLOR_BGR2HSV);
        List<Mat> channels = new ArrayList<Mat>();
        Core.split(hsvImg, channels);
        // convertTo with type -1 keeps 8-bit depth, so out-of-range sums clamp to 0-255.
        channels.get(2).convertTo(channels.get(2), -1, 1.0f, modify);
        Core.merge(channels, hsvImg);
        Imgproc.cvtColor(hsvImg,ourImg,Imgproc.COLOR_HSV2BGR);
        hsvImg.release();
        for (Mat channel : channels)
            channel.release();
        Bitmap resultBmp = Bitmap.createBitmap(ourImg.width(), ourImg.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(ourImg, resultBmp);
        ourImg.release();
        return  resultBmp;
    }
    /**
     * Scales and shifts the HSV value channel as V x alpha + beta with 8-bit saturation: with
     * alpha 1.5 and beta 0, V 100 becomes 150 and V 200 becomes 255. ourImg receives the result
     * and is released.
     */
    public static Bitmap modifyContrast(Mat ourImg,float modify_alpha,float modify_beta)
    {
        Imgproc.cvtColor(ourImg,ourImg,Imgproc.COLOR_RGBA2RGB);
        Mat hsvImg=new Mat();
        Imgproc.cvtColor(ourImg,hsvImg,Imgproc.COLOR_BGR2HSV);
        List<Mat> channels = new ArrayList<Mat>();
        Core.split(hsvImg, channels);
        channels.get(2).convertTo(channels.get(2), -1, modify_alpha,modify_beta);
        Core.merge(channels, hsvImg);
        Imgproc.cvtColor(hsvImg,ourImg,Imgproc.COLOR_HSV2BGR);
        hsvImg.release();
        for (Mat channel : channels)
            channel.release();
        Bitmap resultBmp = Bitmap.createBitmap(ourImg.width(), ourImg.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(ourImg, resultBmp);
        ourImg.release();
        return  resultBmp;
    }

    /**
     * Regroups character boxes into text lines and redraws them on a white page, moving each box
     * vertically to its line's alignment. It keeps character-sized contours, merges touching boxes
     * and paints each box's index into a label image. It then chains boxes left to right into
     * lines, sorts the lines by top edge and copies each box's gray pixels to its aligned spot.
     * The input is converted in place and released.
     */
    public static Bitmap TextLineDetect(Mat textOutImg)
    {
        // Contours with a perimeter above 300 or below 18 pixels are dropped, merged boxes taller
        // than 40 are dropped, and a line searches up to 50 columns right of its last box.
        int limit_for_Img = 300;
        int limit_for_Noise = 18;
        int height_limit = 40;
        int search_width = 50;
        /* 0: align to top, 1: align to bottom, otherwise: align to center */
        int text_alignOption = 2;

        int width = textOutImg.width();
        int height = textOutImg.height();

        Imgproc.cvtColor(textOutImg, textOutImg, Imgproc.COLOR_BGR2GRAY);
        Mat grayOut = textOutImg.clone();
        // The inverted threshold makes dark ink 255 so findContours traces characters; grayOut
        // keeps the gray pixels for the final copy.
        Imgproc.threshold(textOutImg, textOutImg, 128, 255, Imgproc.THRESH_BINARY_INV);

        /* Contour extraction */
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierachy = new Mat();
        // findContours gets a clone, so textOutImg keeps its binary content.
        Imgproc.findContours(textOutImg.clone(), contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        List<Rect> rect_list = new ArrayList<>();
        /* Each pixel holds (index in rect_list + 1) of the rectangle covering it, 0 for none */
        Mat index_Image = new Mat(height, width, CvType.CV_32SC1, new Scalar(0));
        int total = 0;

        /* Keep bounding rectangles of character sized contours */
        for(int i = 0; i < contours.size(); i++){
            Point[] points = contours.get(i).toArray();
            MatOfPoint2f fContours = new MatOfPoint2f(points);
            // A 10x12 character box traces a perimeter of about 40 pixels and is kept, while a 2x3
            // speck traces about 6 and is dropped.
            double len = Imgproc.arcLength(fContours, true);
            if((int) len > limit_for_Img || (int) len < limit_for_Noise){
                continue;
            }

            Rect boundRect = Imgproc.boundingRect(contours.get(i));
            boolean isDrawTop = false;
            boolean isDrawBottom = false;
            Point[] contour = contours.get(i).toArray();
            for(int j = 0; j < contour.length; j++){
                Point contourPoint = contour[j];
                if(contourPoint.y == boundRect.y){
                    isDrawTop = true;
                }
                if(contourPoint.y == boundRect.y + boundRect.height - 1){
                    isDrawBottom = true;
                }
                if(isDrawTop && isDrawBottom){
                    break;
                }
            }
            rect_list.add(boundRect);
            total++;
        }

        /* Merge rectangles that touch each other */
        int margin = 1;
        // Each box i is grown by one pixel on every side, clipped to the image, and any later box
        // j with a corner inside it is absorbed; i becomes the union and j-- re-examines the
        // element that slides into slot j. Example: (10, 10, 5, 5) grows to (9, 9, 7, 7), and a
        // box at (15, 12, 4, 4) has corner (15, 12) inside it, so the union is (9, 9, 10, 7).
        for(int i = 0; i < rect_list.size(); i++){
            for(int j = i + 1; j < rect_list.size(); j++){
                Rect first = rect_list.get(i);
                Rect sec = rect_list.get(j);
                int t_x = first.x - margin;
                int t_y = first.y - margin;
                int t_height = first.height + 2;
                int t_width = first.width + 2;
                if(t_x < 0){
                    t_x = 0;
                    t_width -= margin;
                }
                if(t_y < 0){
                    t_y = 0;
                    t_height -= margin;
                }
                if(t_x + t_width >= width){
                    t_width = width - 1 - t_x;
                }
                if(t_y + t_height >= height){
                    t_height = height - 1 - t_y;
                }
                Rect first1 = new Rect(t_x, t_y, t_width, t_height);

                if(isIntersect(first1, sec)){
                    rect_list.remove(j);
                    int left = (first1.x < sec.x) ? first1.x : sec.x;
                    int top = (first1.y < sec.y) ? first1.y : sec.y;
                    int right = (first1.x + first1.width > sec.x + sec.width) ? first1.x + first1.width : sec.x + sec.width;
                    int bottom = (first1.y + first1.height > sec.y + sec.height) ? first1.y + first1.height : sec.y + sec.height;
                    Rect newRect = new Rect(left, top, right - left, bottom - top);
                    rect_list.remove(i);
                    rect_list.add(i, newRect);
                    j--;
                }
            }
        }

        /* Paint rectangle indices, dropping rectangles that are too tall */
        for(int i = 0; i < rect_list.size(); i++){
            Rect rect = rect_list.get(i);
            Point topLeft = new Point(rect.x, rect.y);
            Point bottomRight = new Point(rect.x + rect.width, rect.y + rect.height);
            if(rect.height > height_limit){
                Imgproc.rectangle(index_Image, topLeft, bottomRight, Scalar.all(0), -1);
                rect_list.remove(i);
                i--;
            }else{
                Imgproc.rectangle(index_Image, topLeft, bottomRight, Scalar.all(i + 1), -1);
            }
        }

        int[] bufIndex = new int[width * height];
        index_Image.get(0, 0, bufIndex);

        /* Scan columns left to right and chain rectangles into text lines */
        List<List<Rect>> textLine = new ArrayList<>();
        int i;
        int j;
        // Scans column by column from the left, top to bottom within a column. The first labelled
        // pixel starts a new line with its box, and each box taken is painted back to 0 and the
        // buffer re-read so the outer scan never picks it again.
        for(j = 0; j < width; j++){
            for(i = 0; i < height; i++){
                int index = bufIndex[i * width + j];
                if(index == 0){
                    continue;
                }
                List<Rect> new_Line = new ArrayList<>();
                index--;
                Rect rect = rect_list.get(index);
                if(rect.height > height_limit){
                    Imgproc.rectangle(index_Image, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), Scalar.all(0), -1);
                    index_Image.get(0, 0, bufIndex);
                }else{
                    new_Line.add(rect);
                    Imgproc.rectangle(index_Image, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), Scalar.all(0), -1);
                    index_Image.get(0, 0, bufIndex);

                    // The search window starts at the box's right edge and spans up to 50 columns
                    // and the box's own rows, clipped to the image; pixels inside it are read
                    // straight from index_Image rather than the buffer.
                    int start_x = rect.x + rect.width;
                    int start_y = rect.y;
                    int search_height = rect.height;
                    int search_limit_w = start_x + search_width;
                    if(search_limit_w > width){
                        search_limit_w = width;
                    }
                    int search_limit_h = start_y + search_height;
                    if(search_limit_h > height){
                        search_limit_h = height;
                    }

                    // On a hit the window is re-anchored on the found box while m keeps counting
                    // up; the found box is already erased, so its own columns read as empty. A box
                    // that fails the height check is erased without joining the line.
                    for(int m = start_x; m < search_limit_w; m++){
                        for(int k = start_y; k < search_limit_h; k++){
                            index = (int) index_Image.get(k, m)[0];
                            if(index == 0){
                                continue;
                            }
                            index--;
                            Rect found = rect_list.get(index);
                            if(found.height <= height_limit){
                                new_Line.add(found);
                                Imgproc.rectangle(index_Image, new Point(found.x, found.y), new Point(found.x + found.width, found.y + found.height), Scalar.all(0), -1);
                                index_Image.get(0, 0, bufIndex);

                                start_x = found.x + found.width;
                                start_y = found.y;
                                search_height = found.height;
                                search_limit_w = start_x + search_width;
                                if(search_limit_w > width){
                                    search_limit_w = width;
                                }
                                search_limit_h = start_y + search_height;
                                if(search_limit_h > height){
                                    search_limit_h = height;
                                }
                                break;
                            }
                            Imgproc.rectangle(index_Image, new Point(found.x, found.y), new Point(found.x + found.width, found.y + found.height), Scalar.all(0), -1);
                            index_Image.get(0, 0, bufIndex);
                        }
                    }
                    textLine.add(new_Line);
                }
            }
        }

        /* Sort text lines by the top of their first rectangle */
        int total_line_num = textLine.size();
        // Insertion sort by the top y of each line's first box, with an equal top placed before
        // the line already present; tops 30, 10, 20 come out as 10, 20, 30.
        List<List<Rect>> new_list = new ArrayList<>();
        if(total_line_num > 0){
            new_list.add(textLine.get(0));
        }
        for(i = 1; i < total_line_num; i++){
            for(j = i; j > 0 && new_list.get(j - 1).get(0).y >= textLine.get(i).get(0).y; j--){
            }
            if(j == i){
                new_list.add(textLine.get(i));
            }else{
                new_list.add(j, textLine.get(i));
            }
        }
        textLine = new_list;

        /* Copy every character onto a white image aligned to its line */
        Mat newImg = new Mat(height, width, CvType.CV_8UC1, new Scalar(255));
        for(i = 0; i < total_line_num; i++){
            int top = textLine.get(i).get(0).y;
            int center = top + textLine.get(i).get(0).height / 2;
            int bottom = top + textLine.get(i).get(0).height;
            int lineSize = textLine.get(i).size();
            for(j = 0; j < lineSize; j++){
                Rect srcRect = textLine.get(i).get(j);
                int diff;
                // With the center option, diff moves a box so its middle matches the first box's
                // middle: a first box at y 100 with height 20 centres at 110, and a box at y 104
                // with height 10 centres at 109, so it moves down 1 to y 105.
                if(text_alignOption == 0){
                    diff = top - srcRect.y;
                }else if(text_alignOption == 1){
                    diff = bottom - (srcRect.y + srcRect.height);
                }else{
                    int srcCenter = srcRect.y + srcRect.height / 2;
                    diff = center - srcCenter;
                }
                // A box that diff would move past the top or bottom edge stops at that edge.
                Rect dstRect = new Rect(srcRect.x, Math.max(0, Math.min(srcRect.y + diff, height - srcRect.height)), srcRect.width, srcRect.height);
                // submat shares memory with its parent, so copyTo writes straight into newImg at
                // dstRect.
                Mat tempROI = grayOut.submat(srcRect);
                tempROI.copyTo(newImg.submat(dstRect));
            }
        }

        grayOut.release();
        textOutImg.release();

        Bitmap extractedBmp = Bitmap.createBitmap(newImg.width(), newImg.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(newImg, extractedBmp);
        return extractedBmp;
    }

    /**
     * Rect.contains is half-open, x <= px < x + width, so the tested corners are sec's last pixel
     * row and column. Only sec's corners are tested, so swapping the arguments can change the
     * result; a small fir lying wholly inside sec gives false.
     */
    public static boolean isIntersect(Rect fir, Rect sec)
    {
        /* True when any corner of sec lies inside fir */
        return fir.contains(new Point(sec.x, sec.y))
                || fir.contains(new Point(sec.x, sec.y + sec.height - 1))
                || fir.contains(new Point(sec.x + sec.width - 1, sec.y))
                || fir.contains(new Point(sec.x + sec.width - 1, sec.y + sec.height - 1));
    }

    /**
     * Paints long horizontal and vertical ruled lines white while leaving text gray. It builds a
     * marker image where line pixels are 255, background 128 and ink 0, lets watershed spread
     * those labels over the ink, and keeps what ends up above 128 after dilation. That mask is
     * added to the gray image so masked areas saturate to white. The input is converted in place
     * and released.
     */
    public static Bitmap removeLine(Mat textOutImg)
    {
        Bitmap extractedBmp;

        int width = textOutImg.width();
        int height = textOutImg.height();

        //convert image to gray scale image
        Imgproc.cvtColor(textOutImg, textOutImg, Imgproc.COLOR_BGR2GRAY);
        Mat grayOut = textOutImg.clone();

        /* threshold */
        Imgproc.threshold(textOutImg, textOutImg, 128, 255, Imgproc.THRESH_BINARY_INV);

        /* Canny Edge */
        Mat edge = new Mat();
        // Canny on the binary image marks ink boundaries, a 3x3 dilation thickens them, and ANDing
        // with the binary keeps only edge pixels that are ink.
        Imgproc.Canny(textOutImg, edge, 10.0, 250.0);
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3.0, 3.0));
        Imgproc.dilate(edge, edge, element, new Point(-1, -1), 1);

        /* Get Edge Picture */
        Core.bitwise_and(textOutImg, edge, edge);

        /* threshold */
        Imgproc.threshold(textOutImg, textOutImg, 128, 128, Imgproc.THRESH_BINARY_INV);

        // After the second threshold (max 128, inverted), ink is 0 and background 128. An opening
        // with a 50x1 kernel keeps only horizontal runs at least 50 pixels long, and 1x50 does the
        // same vertically, so letters shorter than 50 pixels drop out of both.
        int horizontalSize = 50;
        int verticalSize = 50;

        Mat horizontal = edge.clone();
        Mat vertical = edge.clone();
        Mat kernel;
        element.release();

        /* For Horizantal Structure */
        kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(horizontalSize, 1.0), new Point(-1.0, -1.0));
        /* Apply Erode and dilate to leave horizontal line */
        Imgproc.erode(horizontal, horizontal, kernel, new Point(-1.0, -1.0), 1);
        Imgproc.dilate(horizontal, horizontal, kernel, new Point(-1.0, -1.0), 1);

        kernel.release();
        kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1.0, verticalSize), new Point(-1.0, -1.0));
        /* Apply Erode and dilate to leave vertical line */
        Imgproc.erode(vertical, vertical, kernel, new Point(-1.0, -1.0), 1);
        Imgproc.dilate(vertical, vertical, kernel, new Point(-1.0, -1.0), 1);

        kernel.release();
        kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));

        /* Merge horizontal and vertical line */
        /* Temporally horizontal Store Merged */
        Core.bitwise_or(horizontal, vertical, horizontal);
        vertical.release();

        // Eroding textOutImg shrinks the 128 background by a pixel and widens the 0 ink. Adding
        // the line mask then gives 255 on any line pixel (128 + 255 saturates), 128 on background
        // and 0 on ink.
        Mat resultImg = new Mat(height, width, CvType.CV_8UC1, new Scalar(0));
        /* For Filling Text Area */
        Imgproc.erode(textOutImg, textOutImg, kernel, new Point(-1, -1), 1);
        Core.add(textOutImg, horizontal, resultImg);

        horizontal.release();

        /* Apply watershed for line removal effet*/
        /* w_marker type should be CV_32SC1 */
        Mat w_marker = new Mat();
        // watershed needs 32-bit signed markers and an 8-bit three-channel image; marker pixels of
        // 0 are filled from neighbouring labels, and boundaries between regions become -1.
        resultImg.convertTo(w_marker, CvType.CV_32SC1);

        /* w_colorImg type should be CV_8UC3 */
        Mat w_colorImg = new Mat();
        Imgproc.cvtColor(textOutImg, w_colorImg, Imgproc.COLOR_GRAY2BGR);

        /* Apply watershed Algorithm */
        Imgproc.watershed(w_colorImg, w_marker);

        w_colorImg.release();

        // Converting back to 8 bits saturates the -1 boundaries to 0, while labels 128 and 255
        // keep their values.
        w_marker.convertTo(resultImg, CvType.CV_8UC1);

        // Two 3x3 dilations widen the line label; the threshold then keeps only pixels above 128,
        // the line regions, as 255.
        Imgproc.dilate(resultImg, resultImg, kernel, new Point(-1, -1), 2);
        w_marker.release();

        textOutImg.release();
        horizontal.release();

        Imgproc.threshold(resultImg, resultImg, 128, 255, Imgproc.THRESH_BINARY);

        // Saturating add: masked pixels become 255 whatever their gray value, and all other pixels
        // keep grayOut's value.
        Core.add(grayOut, resultImg, resultImg);
        grayOut.release();

        //convert Mat to Bitmap
        extractedBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resultImg, extractedBmp);

        return extractedBmp;
    }

}
