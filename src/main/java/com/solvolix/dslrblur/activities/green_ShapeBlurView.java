/*
 * Draws a cut-out of one bitmap, shaped by a mask, that the user drags around and pinch-scales
 * over a background. Callers must set the public bitmaps, overlay included, and call
 * initializePaint, which points myCanvas at overlay, before the first draw with overlay set. Each
 * onDraw then paints topBitmap, clears overlay and copies the part of bottomBitmap under the shape
 * into a scratch bitmap. It keeps only the pixels inside shapeBitmap, optionally adds a tinted
 * maskOverlay border, and draws the result at (shapex, shapey). onTouchEvent moves the shape with
 * the finger, feeds the pinch detector and records each stroke as a smoothed Path.
 */
package com.solvolix.dslrblur.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

public class green_ShapeBlurView extends View {
    public Bitmap foregroundbitmap;
    public Bitmap maskOverlay;
    public Bitmap mosaicBlur;
    public Bitmap bitmap;
    public Bitmap backgroundImage;
    /**
     * Static, so every instance shares it; each initializePaint call replaces it.
     */
    public static Paint mPaint;
    private float prevX;
    private float prevY;
    /**
     * Finger moves shorter than this on both axes are skipped when a stroke is extended.
     */
    private static final float TOUCH_TOLERANCE = 4.0f;
    public Canvas myCanvas;
    public Path mPath;
    public boolean border = true;
    public boolean isMosaic;
    public Bitmap overlay;
    public Bitmap shapeBitmap;
    public Bitmap topBitmap;
    private float mLastTouchX;
    private float mLastTouchY;
    public Bitmap bottomBitmap;
    /**
     * Pinch zoom of the shape, kept between 0.1 and 1.5 by ScaleListener.
     */
    public float mScaleFactor = 1f;
    private int iheight;
    private int iwidth;
    public Paint maskOverlayPaint = new Paint();
    private ScaleGestureDetector mScaleDetector;
    private Bitmap temp;
    private float _xDelta;
    private float _yDelta;
    /**
     * One Path per stroke; touchStart appends each new mPath here.
     */
    private ArrayList<Path> paths = new ArrayList<Path>();
    /**
     * Top-left position of the shape in view coordinates, changed by dragging.
     */
    private float shapex, shapey;
    private Bitmap previewBitmap;
    private PointF zoomPos = new PointF();
    private boolean zooming = false;

    public green_ShapeBlurView(Context context) {
        super(context);
        init();
    }

    public green_ShapeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public green_ShapeBlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public green_ShapeBlurView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }


    /**
     * While a constructor runs foregroundbitmap has no value yet, so initializePaint is not
     * reached from here and callers must invoke it themselves.
     */
    private void init() {
        mPath = new Path();
        mScaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        /*
         * Call the initializePaint() method to create the
         * Paint style.
         */
        if (foregroundbitmap != null)
            initializePaint(25);
        // SRC_IN keeps the border bitmap's alpha shape but replaces its colour with a translucent
        // white, so the border shows as a faint outline.
        maskOverlayPaint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#20ffffff"), PorterDuff.Mode.SRC_IN));
    }

    /**
     * While a pinch is in progress no point is added. Each accepted move draws a quadratic curve
     * with the previous point as control and the midpoint as end: from (0,0) to (10,4) the segment
     * ends at (5,2).
     */
    private void touchMove(float x, float y, MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            final float dx = Math.abs(x - prevX);
            final float dy = Math.abs(y - prevY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                paths.get(paths.size() - 1).quadTo(prevX, prevY,
                        (x + prevX) / 2f,
                        (y + prevY) / 2f);
                mPath.quadTo(prevX, prevY, (x + prevX) / 2f, (y + prevY) / 2f);
                prevX = x;
                prevY = y;
            }
        }
    }

    private void touchStart(final float x, final float y) {
        mPath = new Path();
        mPath.moveTo(x, y);
        paths.add(mPath);
        prevX = x;
        prevY = y;
    }

    private void touchUp() {

        // Closes the stroke with a straight line to the last accepted point, since each quadTo
        // stops at a midpoint.
        mPath.lineTo(prevX, prevY);
        paths.get(paths.size() - 1).lineTo(prevX, prevY);
    }


    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Nothing is drawn until overlay is set; from then on foregroundbitmap, maskOverlay,
        // bottomBitmap, shapeBitmap, myCanvas and mPaint must all be non-null.
        if (overlay != null) {
            canvas.save();
            canvas.translate(0, 0);

            if (topBitmap != null) {
                canvas.drawBitmap(topBitmap, 0, 0, null);
            }
            canvas.restore();
            overlay.eraseColor(0);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Paint paint = new Paint();


            // A new scratch bitmap is made on every draw, sized to foregroundbitmap scaled by
            // mScaleFactor; 800×600 at 1.5 gives 1200×900.
            temp = Bitmap.createBitmap((int) (foregroundbitmap.getWidth() * mScaleFactor), (int) (foregroundbitmap.getHeight() * mScaleFactor), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(temp);
            tempCanvas.save();

            tempCanvas.scale(1, 1);
            // Translating by the negative shape offset puts the pixel of bottomBitmap at (shapex,
            // shapey) at the scratch origin, so the scratch holds the background under the shape;
            // the rect spans the scaled mask size plus the offset to cover it.
            tempCanvas.translate(-shapex, -shapey);
            Rect rect = new Rect(0, 0, (int) ((maskOverlay.getWidth() * mScaleFactor) + ((shapex))), (int) ((maskOverlay.getHeight() * mScaleFactor) + ((shapey))));
            tempCanvas.drawBitmap(bottomBitmap, rect, rect, null);
            tempCanvas.restore();
            // The scale affects only the drawing below, so shapeBitmap and maskOverlay appear at
            // mScaleFactor size, and DST_IN keeps scratch pixels only where shapeBitmap is opaque.
            tempCanvas.scale(mScaleFactor, mScaleFactor);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));


            Matrix matrix = new Matrix();
            tempCanvas.drawBitmap(shapeBitmap, matrix, paint);
            if (border)
                tempCanvas.drawBitmap(maskOverlay, matrix, maskOverlayPaint);
            tempCanvas.save();
            tempCanvas.scale(1, 1);
            tempCanvas.restore();

            // The masked piece goes back onto overlay at the shape position, lining up with the
            // background region it was copied from.
            myCanvas.drawBitmap(temp, shapex, shapey, null);

            canvas.drawBitmap(overlay, 0, 0, null);
            iwidth = getWidth() / 2;
            iheight = (getHeight() / 2) / 2;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        zoomPos.x = event.getX();
        zoomPos.y = event.getY();
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the gap between the raw finger position and the shape corner; each move
                // puts the shape at the raw position minus that gap. With the shape at (100,200)
                // touched at (150,260) the gap is (50,60), and a move to (180,300) places the
                // shape at (130,240).
                _xDelta = X - shapex;
                _yDelta = Y - shapey;

                //invalidate view, to avoid buffering
                this.destroyDrawingCache();
                mLastTouchX = x;
                mLastTouchY = y;
                touchStart(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                shapex = X - _xDelta;
                shapey = Y - _yDelta;
                //invalidate view, to avoid buffering
                this.destroyDrawingCache();
                zooming = true;
                // The pinch detector receives only ACTION_MOVE events, passed to it through
                // touchMove.
                touchMove(x, y, event);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                //invalidate view, to avoid buffering
                this.destroyDrawingCache();
                zooming = false;
                touchUp();
                invalidate();
                break;
        }

        // Returning true claims the gesture, so the move and up events that follow keep coming to
        // this view.
        return true;
    }

    /**
     * Points myCanvas at overlay and paints foregroundbitmap into it, then sets up mPaint as a
     * round-capped, anti-aliased clearing stroke paintSize pixels wide; overlay and
     * foregroundbitmap must be set first.
     */
    public void initializePaint(int paintSize) {
        myCanvas = new Canvas();
        myCanvas.setBitmap(overlay);
        mPaint = new Paint();
        myCanvas.drawBitmap(foregroundbitmap, 0, 0, mPaint);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(paintSize);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(false);
    }


    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is multiplied in and then clamped, so 1.2 × 1.5 = 1.8 is held at 1.5.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(
                    0.1f, Math.min(mScaleFactor, 1.5f));

            invalidate();
            return true;
        }
    }

}
