/*
 * Lets the user erase parts of an overlay bitmap with finger strokes so that a bitmap drawn
 * beneath it shows through, and shows a magnified preview of the touch area while the finger
 * drags. onTouchEvent turns each gesture into a Path through touchStart, touchMove and touchUp,
 * keeps every stroke in paths, and invalidates. onDraw draws topBitmap or mosaicBlur, replays all
 * stored paths onto overlay through myCanvas with the clearing paint, then draws overlay on top.
 * initializePaint must run after overlay and foregroundbitmap are set, because it binds myCanvas
 * to overlay and fills it from foregroundbitmap. The preview image views are static fields of
 * green_BlurEffectActivity.
 */
package com.solvolix.dslrblur.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class green_TouchBlurView extends View {
    /**
     * Static, so every instance shares the paint that the last initializePaint call built; onDraw
     * strokes with it.
     */
    public static Paint mPaint;
    public Bitmap backgroundImage;
    public Bitmap bitmap;
    public Bitmap bottomBitmap;
    public Bitmap foregroundbitmap;
    public boolean isMosaic;
    public Path mPath;
    public Bitmap mosaicBlur;
    public Canvas myCanvas;
    public Bitmap overlay;
    public Bitmap topBitmap;
    /**
     * Moves shorter than 4 px on both axes are dropped by touchMove, which keeps tiny jitters out
     * of the path.
     */
    private static final float TOUCH_TOLERANCE = 4.0f;
    Bitmap maskOverlay;
    private float _xDelta;
    private float _yDelta;
    /**
     * iwidth and iheight are set in onDraw to half the width and a quarter of the height; until
     * the first draw both are 0, so every touch takes the first preview branch in onTouchEvent.
     */
    private int iheight;
    private int iwidth;
    private float lastX;
    private float lastY;
    private float mLastTouchX;
    private float mLastTouchY;
    private Bitmap previewBitmap;
    private float shapex;
    private float shapey;
    private Bitmap temp;
    /**
     * One Path per stroke; nothing here removes entries, so every stroke is redrawn on every
     * onDraw.
     */
    private ArrayList<Path> paths = new ArrayList();
    private PointF zoomPos = new PointF();
    private boolean zooming = false;

    public green_TouchBlurView(Context context) {
        super(context);
        init();
    }

    public green_TouchBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public green_TouchBlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public green_TouchBlurView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.mPath = new Path();

        // Fields are still null during construction, so this branch is not taken here and the
        // caller must invoke initializePaint itself.
        if (this.foregroundbitmap != null) {
            this.initializePaint(25);
        }
    }

    /**
     * The last entry of paths is the same object as mPath (see touchStart), so each accepted
     * segment is appended to that one Path by both lines.
     */
    private void touchMove(float x, float y, MotionEvent event) {
        float dx = Math.abs(x - this.lastX);
        float dy = Math.abs(y - this.lastY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The curve uses the previous point as control and ends at the midpoint: from (10,10)
            // to a touch at (20,14), dx is 10, and the segment ends at (15,12); the last point
            // then becomes (20,14).
            this.paths.get(this.paths.size() - 1).quadTo(this.lastX, this.lastY, (this.lastX + x) / 2, (this.lastY + y) / 2);
            this.mPath.quadTo(this.lastX, this.lastY, (this.lastX + x) / 2, (this.lastY + y) / 2);
            this.lastX = x;
            this.lastY = y;
        }
    }

    /**
     * A fresh Path for each stroke keeps earlier strokes in paths unchanged.
     */
    private void touchStart(float x, float y) {
        this.mPath = new Path();
        this.mPath.moveTo(x, y);
        this.paths.add(mPath);
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Ends at the last accepted point, not at the up event's position; with paths empty, get(-1)
     * throws IndexOutOfBoundsException.
     */
    private void touchUp() {
        this.mPath.lineTo(this.lastX, this.lastY);
        this.paths.get(this.paths.size() - 1).lineTo(this.lastX, this.lastY);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (overlay != null) {
            canvas.save();
            canvas.translate(0, 0);
            // isMosaic chooses the layer drawn under overlay, so cleared overlay pixels reveal
            // either topBitmap or mosaicBlur.
            if (topBitmap != null && isMosaic == false) {
                canvas.drawBitmap(topBitmap, 0, 0, null);
            }

            if (mosaicBlur != null && isMosaic == true) {
                canvas.drawBitmap(mosaicBlur, 0, 0, null);
            }
            canvas.restore();
            // CLEAR on pixels already cleared leaves them transparent, so replaying old strokes
            // changes nothing, though the work grows with each stroke.
            for (Path path : this.paths) {
                Log.d("redraw", "yes");
                myCanvas.drawPath(path, mPaint);
            }
            canvas.drawBitmap(overlay, 0, 0, null);


            iwidth = getWidth() / 2;
            iheight = getHeight() / 4;
            try {
                if (zooming) {
                    // A mutable copy of foregroundbitmap is overlaid with the view's current
                    // drawing cache, so the preview shows the edits made so far.
                    bitmap = foregroundbitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas c = new Canvas(bitmap);
                    buildDrawingCache();
                    c.drawBitmap(getDrawingCache(), 0, 0, null);

                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Paint paint = new Paint();
                    paint.setShader(shader);

                    // Magnify twice around the touch point
                    Matrix matrix = new Matrix();
                    matrix.reset();


                    // A pixel at distance d from the touch point lands at 2d: with zoomPos
                    // (300,400), source pixel (310,400) is drawn at (320,400).
                    matrix.postScale(2.0f, 2.0f, zoomPos.x, zoomPos.y);

                    matrix.postTranslate(0, 0);

                    paint.getShader().setLocalMatrix(matrix);

                    Bitmap preview = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvasp = new Canvas(preview);
                    // Near the left or top edge, the origin falls back to the touch coordinate
                    // instead of 0. For x=60 the left edge is 60, not -40. Near the right or
                    // bottom edge it moves in, so the 200x200 crop stays inside the bitmap.
                    int left = Math.min((int) zoomPos.x - 100 >= 0 ? (int) zoomPos.x - 100 : (int) zoomPos.x, bitmap.getWidth() - 200);
                    int top = Math.min((int) zoomPos.y - 100 >= 0 ? (int) zoomPos.y - 100 : (int) zoomPos.y, bitmap.getHeight() - 200);
                    canvasp.drawRect(new Rect(left, top, (int) zoomPos.x + 100, (int) zoomPos.y + 100), paint);

                    Log.d("sda", "s");


                    // The visibility set in onTouchEvent decides which preview view gets the crop.
                    if (green_BlurEffectActivity.img_preview_left.getVisibility() == View.VISIBLE) {

                        // If the bitmap is narrower or shorter than 200 px, left or top goes
                        // negative and createBitmap throws, which the catch below handles.
                        green_BlurEffectActivity.img_preview_left.setImageBitmap(Bitmap.createBitmap(preview, left, top, 200, 200));
                        green_BlurEffectActivity.img_preview_left.invalidate();

                    } else {
                        green_BlurEffectActivity.img_preview_right.setImageBitmap(Bitmap.createBitmap(preview, left, top, 200, 200));
                        green_BlurEffectActivity.img_preview_right.invalidate();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the preview hides both preview views.
                green_BlurEffectActivity.img_preview_right.setVisibility(GONE);
                green_BlurEffectActivity.img_preview_left.setVisibility(GONE);

            }


        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // View-local coordinates, used by onDraw as the centre of magnification.
        zoomPos.x = event.getX();
        zoomPos.y = event.getY();
        int Xcoordinate = (int) event.getRawX();
        int Ycoordinate = (int) event.getRawY();


        // Only a touch in the top-left region shows the right preview, so the preview sits away
        // from the finger; in a 1080x1920 view, (200,300) shows the right one and (200,600) the
        // left one.
        if ((x >= iwidth) || (y >= iheight)) {
            if (green_BlurEffectActivity.img_preview_left != null && green_BlurEffectActivity.img_preview_right != null) {
                green_BlurEffectActivity.img_preview_left.setVisibility(View.VISIBLE);
                green_BlurEffectActivity.img_preview_right.setVisibility(View.GONE);
                ((View) green_BlurEffectActivity.img_preview_left.getParent()).setVisibility(VISIBLE);
                ((View) green_BlurEffectActivity.img_preview_right.getParent()).setVisibility(GONE);

            }

            System.out.println("III : right gone" + x + " : " + y);
        } else {
            if (green_BlurEffectActivity.img_preview_left != null && green_BlurEffectActivity.img_preview_right != null) {
                green_BlurEffectActivity.img_preview_left.setVisibility(View.GONE);
                green_BlurEffectActivity.img_preview_right.setVisibility(View.VISIBLE);
                ((View) green_BlurEffectActivity.img_preview_left.getParent()).setVisibility(GONE);
                ((View) green_BlurEffectActivity.img_preview_right.getParent()).setVisibility(VISIBLE);

            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the offset between the raw screen touch and shapex/shapey, so ACTION_MOVE
                // keeps them moving with the finger.
                _xDelta = Xcoordinate - shapex;
                _yDelta = Ycoordinate - shapey;
                // Dropping the cache makes the next buildDrawingCache in onDraw capture the
                // current content.
                destroyDrawingCache();
                this.mLastTouchX = x;
                this.mLastTouchY = y;
                touchStart(x, y);
                invalidate();

                break;

            case MotionEvent.ACTION_MOVE:

                shapex = Xcoordinate - _xDelta;
                shapey = Ycoordinate - _yDelta;
                destroyDrawingCache();
                // Previews are built only while the finger moves; ACTION_UP turns this off again.
                zooming = true;
                touchMove(x, y, event);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                destroyDrawingCache();
                zooming = false;
                touchUp();
                (((View) green_BlurEffectActivity.img_preview_left.getParent())).setVisibility(GONE);
                ((View) green_BlurEffectActivity.img_preview_right.getParent()).setVisibility(GONE);
                invalidate();
                break;
        }

        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }

    /**
     * myCanvas draws into overlay, so overlay must be a mutable bitmap; foregroundbitmap becomes
     * its starting content, and the paint then erases to transparency along strokes brushWidth
     * pixels wide.
     */
    public void initializePaint(int brushWidth) {
        this.myCanvas = new Canvas();
        this.myCanvas.setBitmap(this.overlay);

        this.mPaint = new Paint();

        // This first Paint serves only to copy foregroundbitmap; the stroke paint replaces it
        // next.
        this.myCanvas.drawBitmap(this.foregroundbitmap, 0.0F, 0.0F, this.mPaint);
        this.mPaint = new Paint();
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setStrokeJoin(Paint.Join.ROUND);
        this.mPaint.setStrokeCap(Paint.Cap.ROUND);

        this.mPaint.setStrokeWidth(brushWidth);
        this.mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.mPaint.setAntiAlias(true);
        this.mPaint.setFilterBitmap(false);
    }


}
