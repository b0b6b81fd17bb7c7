/*
 * A view that cuts a shape-masked patch out of one bitmap and lays it over another. The patch can
 * be dragged with one finger and pinch-scaled between 0.1 and 1.5. Touch events update the patch
 * position and the scale, record the finger trail as smoothed paths, and call invalidate. onDraw
 * then rebuilds the composite from these fields. Callers must set overlay, foregroundbitmap,
 * bottomBitmap, shapeBitmap and maskOverlay, and must call initializePaint, before the first draw
 * that sees a non-null overlay.
 */
package com.solvolix.dslrblur.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

public class green_TemplateBlurView extends View {
    public  boolean border = true;
    public float mScaleFactor =1f;
    private float _xDelta, _yDelta;
    private float mLastTouchX, mLastTouchY;
    /**
     * Paint used when drawing the maskOverlay border on top of the masked patch; it applies only
     * while border is true.
     */
    public Paint maskOverlayPaint = new Paint();
    public Canvas myCanvas;
    public Path mPath;
    private float currentX, currentY;
    private int iwidth, iheight;

    public green_TemplateBlurView(Context context) {
        super(context);
        init();
    }

    public green_TemplateBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public green_TemplateBlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public green_TemplateBlurView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public Bitmap backgroundImage;
    public Bitmap shapeBitmap;
    public Bitmap foregroundbitmap;
    public Bitmap overlay;
    public Bitmap bitmap;

    public Bitmap topBitmap;
    public Bitmap bottomBitmap;
    public Bitmap maskOverlay;
    public Bitmap mosaicBlur;

    private ScaleGestureDetector mScaleDetector;

    // Create the drawing path and the pinch-zoom detector; set up the paint if a foreground is already present
    private void init(){
        mPath = new Path();

        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        if(this.foregroundbitmap!=null) {
            initializePaint(25);
        }
    }
    public static Paint mPaint;

    /**
     * Points myCanvas at the overlay bitmap and copies foregroundbitmap into it at the origin. It
     * then builds a round-capped stroke paint in CLEAR mode whose width is progress pixels. mPaint
     * is static, so every instance shares the last paint built here.
     */
    public void initializePaint(int progress){
        myCanvas = new Canvas();
        myCanvas.setBitmap(overlay);
        mPaint= new Paint();
        myCanvas.drawBitmap(foregroundbitmap, 0, 0, mPaint);


        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(progress);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(false);
    }


    public boolean isMosaic;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.overlay!=null) {

            canvas.save();
            canvas.translate(0, 0);

            if (topBitmap != null) {
                canvas.drawBitmap(this.topBitmap, 0.0f, 0.0f, null);

            }


            canvas.restore();
            // Clears the overlay to transparent each frame, so the patch drawn at an earlier
            // position does not stay behind.
            this.overlay.eraseColor(0);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            Paint maskPaint = new Paint();

            // The scratch bitmap is the foreground size times mScaleFactor; for example, 400x300
            // at scale 0.5 gives 200x150.
            this.temp = Bitmap.createBitmap((int)(this.foregroundbitmap.getWidth()*mScaleFactor), (int)(this.foregroundbitmap.getHeight()*mScaleFactor), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(this.temp);
            tempCanvas.save();
            tempCanvas.scale(1.0f, 1.0f);

            // Shifting by the patch position and drawing with equal source and destination rects
            // puts the bottomBitmap pixel at (shapex, shapey) at temp's origin. For example, with
            // shapex 40, temp column 0 shows bottomBitmap column 40.
            tempCanvas.translate(-shapex, -shapey);

            Rect srcRect = new Rect(0, 0, (int) (this.maskOverlay.getWidth()*mScaleFactor +shapex), (int)(this.maskOverlay.getHeight()*mScaleFactor + shapey));
            tempCanvas.drawBitmap(this.bottomBitmap, srcRect, srcRect, null);

            tempCanvas.restore();

            // The mask and border below are drawn under this scale, so they shrink or grow with
            // the patch.
            tempCanvas.scale(mScaleFactor, mScaleFactor);

            // DST_IN keeps temp's pixels only where shapeBitmap has alpha, cutting the patch to
            // the shape.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            Matrix matrix = new Matrix();

            tempCanvas.drawBitmap(this.shapeBitmap,matrix,maskPaint);
            //border paint
            if(border){
                tempCanvas.drawBitmap(this.maskOverlay, matrix, this.maskOverlayPaint);}


            tempCanvas.save();
            tempCanvas.scale(1.0f,1.0f);



            tempCanvas.restore();
            // The patch goes onto the overlay at the drag position and is then shown over
            // topBitmap.
            myCanvas.drawBitmap(this.temp, shapex, shapey, null);

            canvas.drawBitmap(this.overlay, 0.0f, 0.0f, null);
            iwidth = getWidth() / 2;
            iheight = getHeight() / 4;
        }
    }
    private Bitmap temp;

    private float shapex, shapey;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        zoomPos.x = event.getX();
        zoomPos.y = event.getY();




        // Raw screen coordinates are used for dragging, so the offset stays steady while the view
        // itself is unchanged.
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();


        switch (event.getAction() & MotionEvent.ACTION_MASK ) {
            case MotionEvent.ACTION_DOWN:
                // Stores the grab offset between the finger and the patch. For example, with
                // shapex 100 and a touch at X 150, the offset is 50, and moving to 170 puts the
                // patch at 120.
                _xDelta = X - shapex;
                _yDelta  = Y  - shapey;
                destroyDrawingCache();


                mLastTouchX = x;
                mLastTouchY = y;

                touchStart(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                  shapex = X - _xDelta;
                shapey = Y  - _yDelta;



                destroyDrawingCache();
                zooming = true;
                touchMove(x, y, event);


                invalidate();

                break;
            case MotionEvent.ACTION_UP:
                destroyDrawingCache();
                zooming = false;
                touchUp();
                invalidate();
                break;
        }

        return true;
    }

    private static final float TOUCH_TOLERANCE=4.0f;

    private void touchMove(float x, float y, MotionEvent motionEvent) {

        // The scale detector is fed move events only from here. While a pinch is in progress, no
        // path segment is added.
        mScaleDetector.onTouchEvent(motionEvent);
        if(!mScaleDetector.isInProgress()) {
            float dX = Math.abs(x - currentX);
            float dY = Math.abs(y - currentY);

            // ignore movements smaller than TOUCH_TOLERANCE on both axes
            if (dX < TOUCH_TOLERANCE && dY < TOUCH_TOLERANCE) {

            } else {
                Path path = paths.get(paths.size() - 1);
                // Each step curves through the previous point to the midpoint toward the new one.
                // For example, from (0,0) to (10,0), the curve ends at (5,0).
                path.quadTo(currentX, currentY, (currentX + x)/2, (currentY + y)/2);
                mPath.quadTo(currentX, currentY, (currentX + x)/2, (currentY + y)/2);
                currentX = x;
                currentY = y;
            }
        }

    }
    /**
     * Starts a new path at the touch point and appends it to paths, so the last entry of the list
     * is this same path object.
     */
    private void touchStart(float x, float y) {
        mPath = new Path();
        mPath.moveTo(x, y);
        paths.add(mPath);

        currentX = x;
        currentY = y;
    }


    private void touchUp() {

        // Ends the stroke with a straight segment to the last point that passed the tolerance
        // check.
        mPath.lineTo(currentX, currentY);

        Path path = paths.get(paths.size() - 1);
        path.lineTo(currentX, currentY);


    }

    private ArrayList<Path> paths = new ArrayList<>();

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            // Clamps the accumulated scale. For example, 1.4 times 1.2 gives 1.68, which is stored
            // as 1.5.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 1.5f));
            invalidate();
            return true;
        }
    }



    private PointF zoomPos = new PointF();


    private boolean zooming = false;
}
