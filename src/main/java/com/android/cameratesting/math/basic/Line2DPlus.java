/*
 * Represents a 2D line as y = aCoef·x + bCoef, or as x = vertValue when vertical, optionally
 * bounded by two endpoints that make it a segment. Lines built from a line and a point are
 * unbounded copies, and lines built from two points are segments. The static helpers combine
 * lines: getIntersectPoint finds a crossing point and isInteresected keeps it only inside every
 * operand's endpoints, while others give angles, distances and polygon winding.
 */
package com.android.cameratesting.math.basic;

import org.opencv.core.Point;

public class Line2DPlus {
    //y=ax+b
    public double   aCoef = 1.0;                  //y=ax+b
    public double   bCoef = 0.0;                  //y=ax+b
    public boolean  isVertical = false;
    public boolean  isPoint = false;
    public boolean  isSegment = false;            //if it is a segment
    public double   vertValue = 0.0;
    public Point    firPt = null;                  //if it is a segment
    public Point    secPt = null;                  //if it is a segment

    /**
     * Makes the line through pt parallel to line; for slope 2 through (1, 5), b = 5 - 2·1 = 3.
     * firPt and secPt stay null, so isInteresected treats the result as unbounded.
     */
    public Line2DPlus(Line2DPlus line, Point pt)
    {
        if(line.isVertical) {
            this.isVertical = true;
            this.vertValue = pt.x;
        }else {
            this.aCoef = line.aCoef;
            this.bCoef = pt.y-this.aCoef*pt.x;
        }
        this.isSegment = false;
        this.isPoint = false;
    }

    public Line2DPlus(Point fir, Point sec)
    {
        // Coincident points become the horizontal line y = fir.y with isPoint set, so the
        // intersection helpers treat them as a slope-0 line.
        if(fir.x == sec.x && fir.y == sec.y) {
            this.isPoint = true;
            this.aCoef = 0;
            this.bCoef = fir.y;
        }
        else{
            if(fir.x == sec.x) {
                this.isVertical = true;
                this.vertValue = fir.x;
            }else {
                // e.g. (0, 1) and (2, 5) give a = 2 and b = 1.
                this.aCoef = (fir.y - sec.y) / (fir.x - sec.x);
                this.bCoef = fir.y - this.aCoef * fir.x;
            }
        }
        this.firPt = fir.clone();
        this.secPt = sec.clone();
        this.isSegment = true;
    }

    public double getY(double X){
        // A vertical line has no single y for a given x, so it yields -1.
        double rValue = -1;
        if(!isVertical)
            rValue = this.aCoef * X + this.bCoef;
        return rValue;
    }

    public double getX(double Y){
        double rValue = -1;
        if(isVertical){
            rValue = this.vertValue;
        }else {
            rValue = (Y-this.bCoef)/this.aCoef;
        }
        return rValue;
    }

    public double getLength()
    {
        // -1 for lines from the parallel constructor; coincident points give 0.
        double rLength = -1;
        if(!this.isSegment){
            ;
        }else{
            rLength = Math.sqrt(Math.pow((firPt.x-secPt.x), 2.0)+Math.pow((firPt.y-secPt.y), 2.0));
        }
        return rLength;
    }

    public static Point getIntersectPoint(Line2DPlus l1, Line2DPlus l2){
        // Returns null when both lines are vertical or their slopes are equal, identical lines
        // included; if exactly one is vertical, its x is put into the other line's getY.
        Point rPoint=null;
        //not parallel
        if(!l1.isVertical || !l2.isVertical) {
            double x, y;
            if (l1.isVertical) {
                x = l1.vertValue;
                y = l2.getY(x);
            } else if (l2.isVertical) {
                x = l2.vertValue;
                y = l1.getY(x);
            } else {
                if (l1.aCoef == l2.aCoef) {
                    return rPoint;
                } else {
                    // From a1·x + b1 = a2·x + b2; y = x and y = -x + 2 give x = (0 - 2) / (-1 - 1)
                    // = 1 and y = 1.
                    x = (l1.bCoef - l2.bCoef) / (l2.aCoef - l1.aCoef);
                    y = l2.aCoef * x + l2.bCoef;
                }
            }
            rPoint = new Point(x, y);
        }
        return rPoint;
    }

    //counter_clockwise=+1 and clockwise=-1
    public static int getNConvexPolydirection(Point[] ptArrays, int ptNum){
        // Sums (x[i+1] - x[i])·(y[i+1] + y[i]), with the index wrapping at ptNum so the last point
        // pairs with the first. For (0,0), (1,0), (1,1), (0,1) only the closing edge adds (0 -
        // 1)·(1 + 1) = -2, so -1 is returned; a sum of zero gives +1.
        double overSum = 0;
        for (int  i = 0; i < ptNum; i++)
        {
            double temp = (ptArrays[(i + 1) % ptNum].x - ptArrays[i].x) *
                    (ptArrays[(i + 1) % ptNum].y + ptArrays[i].y);
            overSum += temp;
        }
        if (overSum < 0)
        {
            return -1; //计算出的结果小于0，是顺时针方向
        }
        else
        {
            return +1; //计算出的结果大于0，是逆时针方向
        }
    }

    /**
     * Segment bounds are checked on x, and on y for a vertical segment, whose x range collapses
     * to one value.
     */
    public static boolean isInteresected(Line2DPlus l1, Line2DPlus l2){
        boolean bResult=false;
        Point interPoint=getIntersectPoint(l1, l2);

        // Lines without endpoints skip their bounds check, so two non-parallel unbounded lines
        // always count as intersecting.
        if(interPoint!=null){
            //if l1 is a segment line
            if((l1.firPt==null )|| (l1.secPt==null )) ;
            else{
                double lowX, highX;
                if(l1.firPt.x>l1.secPt.x)
                    lowX=l1.secPt.x;
                else
                    lowX=l1.firPt.x;
                if(l1.firPt.x>l1.secPt.x)
                    highX=l1.firPt.x;
                else
                    highX=l1.secPt.x;
                // The strict comparisons make the bounds inclusive, so a hit exactly on an
                // endpoint counts.
                if((interPoint.x<lowX)||(interPoint.x>highX))
                    return bResult;
                if(l1.isVertical && ((interPoint.y<Math.min(l1.firPt.y,l1.secPt.y))||(interPoint.y>Math.max(l1.firPt.y,l1.secPt.y))))
                    return bResult;
            }


            //if l2 is a segment line
            if((l2.firPt==null )|| (l2.secPt==null )) ;
            else{
                double lowX, highX;
                if(l2.firPt.x>l2.secPt.x)
                    lowX=l2.secPt.x;
                else
                    lowX=l2.firPt.x;
                if(l2.firPt.x>l2.secPt.x)
                    highX=l2.firPt.x;
                else
                    highX=l2.secPt.x;
                if((interPoint.x<lowX)||(interPoint.x>highX))
                    return bResult;
                if(l2.isVertical && ((interPoint.y<Math.min(l2.firPt.y,l2.secPt.y))||(interPoint.y>Math.max(l2.firPt.y,l2.secPt.y))))
                    return bResult;
            }

            //interPoint is satisfied
            bResult=true;
        }

        return bResult;
    }

    public static double getDistanceBetweenPoints(Point fPoint, Point sPoint){
        return (Math.sqrt(Math.pow(fPoint.x-sPoint.x,2)+Math.pow(fPoint.y-sPoint.y,2)));
    }

    /**
     *  计算两个阴影的角度，return两个线条的夹角，范围（0-pi/2）
     * */
    public static double getAngleBetweenLines(Line2DPlus l1, Line2DPlus l2){
        double rAngle;
        if(l1.isVertical && l2.isVertical){
            rAngle=0;
        }
        else if(l1.isVertical || l2.isVertical)
        {
            // Against a vertical line the angle is pi/2 minus the other line's incline; slope 1
            // gives pi/4.
            if(l1.isVertical) {
                double slope2 = Math.atan(l2.aCoef);
                rAngle =Math.PI / 2.0 - Math.abs(slope2);
            }else{
                double slope1=Math.atan(l1.aCoef);
                rAngle =Math.PI / 2.0 - Math.abs(slope1);
            }
        }
        else {
            // atan maps each slope into (-pi/2, pi/2); slopes 1 and -1 give pi/4 - (-pi/4) = pi/2.
            double slope1 = Math.atan(l1.aCoef);
            double slope2 = Math.atan(l2.aCoef);
            rAngle = Math.abs(slope1 - slope2);
        }
        // Folds an obtuse angle onto its supplement, e.g. 3pi/4 to pi/4, keeping the result in [0,
        // pi/2].
        if(rAngle>(Math.PI-rAngle))
            rAngle=Math.PI-rAngle;

        return rAngle;
    }
}
