/*
 * Draws a filled yellow circle of radius 10 at each point passed to setPoints, over whatever the
 * view sits on; the scanner uses it to mark detected QR points.
 */
package com.veldevik.veldevik.scan2paypdtn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayViewpdtn extends View {

    private Paint paint;
    PointF[] points;

    public PointsOverlayViewpdtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public PointsOverlayViewpdtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PointsOverlayViewpdtn(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint(){
        this.paint = new Paint();
        this.paint.setColor(Color.YELLOW);
        this.paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Nothing is drawn before the first setPoints call.
        if(this.points == null)
            return;

        for (PointF point: this.points){
            // Points are drawn in this view's own coordinates exactly as given, with no scaling.
            canvas.drawCircle(point.x, point.y, 10, this.paint);
        }
    }

    public void setPoints(PointF[] points){
        this.points = points;
        // Requests a redraw so the new points appear.
        invalidate();
    }

}
