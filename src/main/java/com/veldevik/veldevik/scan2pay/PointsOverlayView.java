/*
 * Marks a set of points with filled yellow circles drawn on top of the view's normal content.
 * setPoints stores the array and asks for a redraw, and draw paints the standard view first and
 * then a circle of radius 10 at each point.
 */
package com.veldevik.veldevik.scan2pay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayView extends View {

    private Paint paint;
    /**
     * Null means nothing is drawn; the array is stored by reference, not copied.
     */
    PointF[] points;

    public PointsOverlayView(Context context) {
        super(context);
        initPaint();
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PointsOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Shared by all three constructors so each creation path gets the same paint.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (points != null) {
            for (PointF p : points) {
                // Points are drawn as given, with no scaling, so they line up only if they are
                // already in this view's coordinates.
                canvas.drawCircle(p.x, p.y, 10.0f, paint);
            }
        }
    }

    public void setPoints(PointF[] points) {
        this.points = points;
        // invalidate schedules draw, so the new points appear on the next frame; passing null
        // clears them.
        invalidate();
    }

}
