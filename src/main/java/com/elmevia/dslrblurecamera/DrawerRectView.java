/*
 * A touch overlay for a rotatable focus band, with a blurred picture outside it and a sharp strip
 * along a line. The band is centred on (preX, preY), tilted by angle degrees, and has an inner
 * half-height radious and an outer half-height big_radius. onTouchEvent moves the band, turns it
 * or resizes it. onDraw then strokes the controls and calls loadBitmapForFocusEffectForSeek, which
 * masks blrmaskBitmp so that it shows only outside the band and puts the result in overlay_image.
 * setValuesOnCanvas must supply the mask bitmap, image view and radii before the first draw. After
 * each lift, a ValueAnimator fades the controls out over two seconds.
 */
package com.elmevia.dslrblurecamera;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DrawerRectView extends View {
    /**
     * paint strokes the inner band, p strokes the dashed outer band and solidpaint fills the
     * centre dot; all three share the fade alpha.
     */
    Paint paint, p, solidpaint;
    float x = 0f, y = 0f;
    Path path;
    /**
     * alltime keeps the controls drawn; rotate and the four touch flags record which gesture
     * ACTION_DOWN started, and ACTION_UP clears them.
     */
    boolean alltime = true, rotate = false, touchSmallUp = false, touchSmallDown = false, touchBigUp = false, touchBigDown = false;

    /**
     * Centre of the band and pivot of every rotation, in view pixels.
     */
    float preX = 0, preY = 0;
    Context context;
    boolean flag = false;
    /**
     * Half-heights of the solid inner band and the dashed outer band, measured from the centre
     * line.
     */
    int radious, big_radius;

    boolean chrotate = false;


    /**
     * Upper limit for big_radius: the longer half side of the view less 10 dp.
     */
    int ratio;
    /**
     * angle is the band's tilt in degrees, counterclockwise on screen, because every canvas
     * rotates by -angle. dAngle is the offset between the band's tilt and the finger's bearing
     * when a rotation starts.
     */
    double angle = 0, vAngle, tAngle, dAngle;
    boolean left = false, right = false;
    /**
     * The band rectangles reach from -(diagonal - width) to diagonal + (diagonal - width), so they
     * still cover the view at any tilt; for 1080x1920 that is about -1123 to 3326.
     */
    double diagonal;
    Bitmap bitmap;

    ImageView overlay_image;
    /**
     * br is the blur width of the mask edge; screenWidth is its fallback source when the two radii
     * are equal.
     */
    float br, screenWidth;
    Bitmap blrmaskBitmp;
    boolean firsttime = true;
    ValueAnimator va;

    public DrawerRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        path = new Path();
        solidpaint = new Paint();
        solidpaint.setAntiAlias(true);
        solidpaint.setDither(true);
        solidpaint.setColor(Color.GREEN);
        solidpaint.setStyle(Paint.Style.FILL);
        solidpaint.setStrokeJoin(Paint.Join.MITER);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.MITER);

        p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(Color.GREEN);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.MITER);
        p.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1));

        paint.setStrokeWidth(PhotoBlurConstant.dpToPx(context, 3));
        solidpaint.setStrokeWidth(PhotoBlurConstant.dpToPx(context, 3));
        p.setStrokeWidth(PhotoBlurConstant.dpToPx(context, 3));
        p.setAlpha(255);
        // getWidth() and getHeight() are still 0 here, so preX, preY and ratio get placeholder
        // values until onSizeChanged sets them again.
        preX = getWidth() / 2;
        preY = getHeight() / 2;

        int halfWidth = getWidth() / 2, halfHeight = getHeight() / 2;
        if (halfWidth > halfHeight) {
            ratio = halfWidth - PhotoBlurConstant.dpToPx(context, 10);
        } else {
            ratio = halfHeight - PhotoBlurConstant.dpToPx(context, 10);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Each size change puts the band back at the centre of the view.
        preX = getWidth() / 2;
        preY = getHeight() / 2;
        diagonal = Math.sqrt(Math.pow(getWidth(), 2) + Math.pow(getHeight(), 2));

        int halfWidth = getWidth() / 2, halfHeight = getHeight() / 2;
        if (halfWidth > halfHeight) {
            ratio = halfWidth - PhotoBlurConstant.dpToPx(context, 10);
        } else {
            ratio = halfHeight - PhotoBlurConstant.dpToPx(context, 10);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Each branch rebuilds the overlay and calls invalidate(), so while the view is shown the
        // mask is rebuilt on every frame.
        if (flag) {
            loadBitmapForFocusEffectForSeek((int) angle);
            invalidate();
        } else if (firsttime) {
            loadBitmapForFocusEffectForSeek((int) angle);
            invalidate();
            firsttime = false;
        } else {
            loadBitmapForFocusEffectForSeek((int) angle);
            invalidate();
        }

        if (rotate) {
            canvas.save();
            // Rotating the canvas about the band centre lets the band be drawn as an axis-aligned
            // rectangle; restore() keeps the centre dot and later drawing unrotated.
            canvas.rotate(-(int) angle, preX, preY);
            Rect r = new Rect(-((int) diagonal - getWidth()), (int) (preY - radious), (int) diagonal + ((int) diagonal - getWidth()), (int) (preY + radious));
            canvas.drawRect(r, paint);
            canvas.restore();
            loadBitmapForFocusEffectForSeek((int) angle);
        }

        if (touchSmallUp || touchSmallDown) {
            canvas.save();
            canvas.rotate(-(int) angle, preX, preY);
            Rect r = new Rect(-((int) diagonal - getWidth()), (int) (preY - radious), (int) diagonal + ((int) diagonal - getWidth()), (int) (preY + radious));
            canvas.drawRect(r, paint);
            canvas.restore();
            loadBitmapForFocusEffectForSeek((int) angle);
        }

        if (touchBigUp || touchBigDown) {
            canvas.save();
            canvas.rotate(-(int) angle, preX, preY);
            Rect r = new Rect(-((int) diagonal - getWidth()), (int) (preY - radious), (int) diagonal + ((int) diagonal - getWidth()), (int) (preY + radious));
            canvas.drawRect(r, paint);
            canvas.restore();
            loadBitmapForFocusEffectForSeek((int) angle);
        }

        if (alltime) {
            // Centre handle, drawn before the rotation because a circle looks the same at any
            // tilt.
            canvas.drawCircle(preX, preY, PhotoBlurConstant.dpToPx(context, 10), solidpaint);

            canvas.save();
            canvas.rotate(-(int) angle, preX, preY);

            Rect r = new Rect(-((int) diagonal - getWidth()), (int) (preY - radious), (int) diagonal + ((int) diagonal - getWidth()), (int) (preY + radious));
            canvas.drawRect(r, paint);
            Rect rBg = new Rect(-((int) diagonal - getWidth()), (int) (preY - big_radius), (int) diagonal + ((int) diagonal - getWidth()), (int) (preY + big_radius));
            canvas.drawRect(rBg, p);

            canvas.restore();
        }


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        x = event.getX();
        y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (va != null) {
                    va.cancel();
                }

                paint.setAlpha(255);
                solidpaint.setAlpha(255);
                p.setAlpha(255);

                // Offset of the finger from the band centre, used for the centre-handle test.
                float vX = x - preX;
                float vY = y - preY;
                double magV = Math.sqrt(vX * vX + vY * vY);

                // touch near the centre handle moves the focus band
                if (magV > 25 - PhotoBlurConstant.dpToPx(context, 10) && magV < 25 + PhotoBlurConstant.dpToPx(context, 10)) {

                    // A band tilted more than 25 degrees from horizontal is steep, so a tap moves
                    // its centre sideways; a flatter band moves vertically.
                    if ((angle > -155 && angle < -25) || (angle > 25 && angle < 155)) {
                        preX = x;

                    } else {
                        preY = y;
                    }
                    flag = true;
                    touchSmallUp = false;
                    touchSmallDown = false;
                    touchBigUp = false;
                    touchBigDown = false;

                } else if (checkBigRectTouchContain(x, y, "CheckBigRact")) {
                    flag = false;
                    chrotate = true;
                    rotate = true;
                    touchSmallUp = false;
                    invalidate();
                }

                // These tests are separate ifs and run in order, so a later match wins. A touch on
                // an edge strip inside the outer band therefore clears chrotate, and ends as a
                // resize, not a rotation.
                if (checkRectTouchContain(x, y, "CheckSmallUpRact")) {
                    flag = false;
                    chrotate = false;
                    rotate = false;
                    touchSmallUp = true;
                    touchSmallDown = false;
                    touchBigUp = false;
                    touchBigDown = false;
                    invalidate();
                }
                if (checkRectTouchContain(x, y, "CheckSmallBottomRact")) {
                    flag = false;
                    chrotate = false;
                    rotate = false;
                    touchSmallUp = false;
                    touchSmallDown = true;
                    touchBigUp = false;
                    touchBigDown = false;
                    invalidate();
                }
                if (checkBigRectTouchContain(x, y, "CheckBigUpRact")) {
                    flag = false;
                    chrotate = false;
                    rotate = false;
                    touchSmallUp = false;
                    touchSmallDown = false;
                    touchBigUp = true;
                    touchBigDown = false;
                    invalidate();
                }
                if (checkBigRectTouchContain(x, y, "CheckBigBottomRact")) {
                    flag = false;
                    chrotate = false;
                    rotate = false;
                    touchSmallUp = false;
                    touchSmallDown = false;
                    touchBigUp = false;
                    touchBigDown = true;
                    invalidate();
                }

                vAngle = angle;
                // The finger's bearing from the centre, with y flipped so counterclockwise is
                // positive. For example, an angle of 10 and a finger at 45 degrees give dAngle =
                // -35, so a move to 90 degrees sets angle to 55 without a jump.
                tAngle = Math.atan2(preY - y, x - preX) * 180 / Math.PI;
                dAngle = vAngle - tAngle;

                break;
            case MotionEvent.ACTION_UP:
                if (flag) {
                    flag = false;
                    // A drag that ends inside the view, less the small border margins, leaves the
                    // centre at the lift point.
                    if (y > 25 && y < getHeight() - 20 && x > 5 && x < getWidth() - 20) {
                        flag = false;
                        preX = x;
                        preY = y;
                    }
                }
                if (chrotate) {
                    rotate = false;
                    chrotate = false;
                    left = false;
                    right = false;
                }

                if (touchSmallUp) {
                    touchSmallUp = false;
                }
                if (touchSmallDown) {
                    touchSmallDown = false;
                }
                if (touchBigUp) {
                    touchBigUp = false;
                }
                if (touchBigDown) {
                    touchBigDown = false;
                }

                // Each lift starts the fade, and the next ACTION_DOWN cancels it and restores full
                // alpha.
                valueAnimaterCallNow();

                break;
            case MotionEvent.ACTION_MOVE:

                paint.setAlpha(255);
                solidpaint.setAlpha(255);
                p.setAlpha(255);

                // The centre follows the finger only while it stays inside the margins; moves
                // outside them are ignored.
                if (flag && y > 25 && y < getHeight() - 20 && x > 5 && x < getWidth() - 20) {
                    preX = x;
                    preY = y;
                    loadBitmapForFocusEffectForSeek((int) angle);
                    invalidate();
                }

                if (chrotate) {

                    // The finger's angle is measured around the centre handle, in view
                    // coordinates, as at ACTION_DOWN.
                    angle = Math.atan2(preY - y, x - preX) * 180 / Math.PI;
                    Log.e("angle is", "" + angle + " ," + dAngle);
                    angle = angle + dAngle;
                    rotate = true;
                    invalidate();
                }

                if (touchSmallUp) {
                    float vX1 = x - preX;
                    float vY1 = y - preY;
                    // The screen-space bearing of the finger plus the band tilt in radians gives
                    // the finger's angle to the band's centre line. magV1 * sin of its negation is
                    // then the finger's distance above that line. With angle 0 and the finger 100
                    // px straight above the centre, tAngle is -pi/2, so rad is 100.
                    double tAngle = Math.atan2(y - preY, x - preX);
                    double magV1 = Math.sqrt(vX1 * vX1 + vY1 * vY1);
                    double aAngle = -(tAngle + (angle / (180 / Math.PI)));
                    double rad = magV1 * Math.sin(aAngle);

                    int value = (int) (rad);
                    // The inner radius stays at least 15 px and more than 30 px below big_radius;
                    // a value past that upper limit leaves radious unchanged.
                    if (value >= 15 && value < big_radius - 30) {
                        radious = value;
                        Log.e("radious nowA", "" + radious);
                        invalidate();
                    } else if (value < 15) {
                        Log.e("radious nowB", "" + radious);
                        radious = 15;
                        invalidate();
                    } else {
                        Log.e("radious nowC", "" + radious);
                    }
                }
                if (touchSmallDown) {
                    float vX5 = x - preX;
                    float vY5 = y - preY;
                    double tAngle5 = Math.atan2(y - preY, x - preX);
                    double magV5 = Math.sqrt(vX5 * vX5 + vY5 * vY5);
                    // Same perpendicular distance as for the upper edge, without the negation, so
                    // it is positive below the centre line.
                    double aAngle5 = tAngle5 + (angle / (180 / Math.PI));
                    double rad5 = magV5 * Math.sin(aAngle5);

                    int value5 = (int) (rad5);
                    if (value5 >= 15 && value5 < (big_radius - 30)) {
                        radious = value5;
                        invalidate();
                        Log.e("radious nowA", "" + radious);
                    } else if (value5 < 15) {
                        Log.e("radious nowB", "" + radious);
                        radious = 15;
                        invalidate();
                    } else {
                        Log.e("radious nowC", "" + radious);
                    }
                }
                if (touchBigUp) {
                    float vX5 = x - preX;
                    float vY5 = y - preY;
                    double tAngle5 = Math.atan2(y - preY, x - preX);
                    double magV5 = Math.sqrt(vX5 * vX5 + vY5 * vY5);
                    double aAngle5 = -(tAngle5 + (angle / (180 / Math.PI)));
                    double rad5 = magV5 * Math.sin(aAngle5);

                    int value5 = (int) (rad5);
                    // The outer radius stays at least 30 px beyond radious; a value above ratio
                    // leaves big_radius unchanged.
                    if (value5 >= radious + 30 && value5 <= ratio) {
                        big_radius = value5;
                        invalidate();
                    } else if (value5 < radious + 30) {
                        big_radius = radious + 30;
                        invalidate();
                    }
                }
                if (touchBigDown) {
                    float vX5 = x - preX;
                    float vY5 = y - preY;
                    double tAngle5 = Math.atan2(y - preY, x - preX);
                    double magV5 = Math.sqrt(vX5 * vX5 + vY5 * vY5);
                    double aAngle5 = tAngle5 + (angle / (180 / Math.PI));
                    double rad5 = magV5 * Math.sin(aAngle5);

                    int value5 = (int) (rad5);
                    // The outer radius stays at least 30 px beyond the inner radius and at most
                    // ratio, as for the upper edge.
                    if (value5 >= radious + 30 && value5 <= ratio) {
                        big_radius = value5;
                        invalidate();
                    } else if (value5 < radious + 30) {
                        big_radius = radious + 30;
                        invalidate();
                    }
                }
                break;
            default:
                break;

        }

        return true;

    }

    private void valueAnimaterCallNow() {

        // Alpha runs from 255 to 0 over 2000 ms, and every step redraws the controls.
        va = ValueAnimator.ofInt(255, 0);
        va.setDuration(2000);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                paint.setAlpha((Integer) animation.getAnimatedValue());
                solidpaint.setAlpha((Integer) animation.getAnimatedValue());
                p.setAlpha((Integer) animation.getAnimatedValue());
                invalidate();
            }
        });

        va.start();
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

    }

    /**
     * Hit test for the inner band edges. The strip is 20 dp thick and centred on the edge line. It
     * is rotated about the centre exactly as onDraw rotates the band, turned into a Region and
     * tested at the truncated point. Any name other than "CheckSmallUpRact" tests the lower edge.
     */
    private boolean checkRectTouchContain(float x, float y, String name) {
        boolean isInside = false;
        Path path = new Path();

        if (name.equals("CheckSmallUpRact")) {
            path.addRect(-((int) diagonal - getWidth()), preY - radious - PhotoBlurConstant.dpToPx(context, 10), (int) diagonal + ((int) diagonal - getWidth()), preY - radious + PhotoBlurConstant.dpToPx(context, 10), Path.Direction.CW);
        } else {
            path.addRect(-((int) diagonal - getWidth()), preY + radious - PhotoBlurConstant.dpToPx(context, 10), (int) diagonal + ((int) diagonal - getWidth()), preY + radious + PhotoBlurConstant.dpToPx(context, 10), Path.Direction.CW);
        }

        Matrix mapMatrix = new Matrix();

        mapMatrix.postRotate(-(int) angle, preX, preY);
        path.transform(mapMatrix);

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        Region r = new Region();
        // Region.setPath needs a clip region, so the path's own bounds are used to keep the whole
        // rotated strip.
        r.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        if (r.contains((int) x, (int) y))
            isInside = true;
        else
            isInside = false;


        return isInside;
    }

    /**
     * Same hit test for the outer band. "CheckBigRact" covers the whole outer band,
     * "CheckBigUpRact" the 20 dp strip on its upper edge, and any other name the strip on its
     * lower edge.
     */
    private boolean checkBigRectTouchContain(float x, float y, String name) {
        boolean isInside = false;
        Path path = new Path();
        if (name.equals("CheckBigRact")) {
            path.addRect(-((int) diagonal - getWidth()), preY - big_radius, (int) diagonal + ((int) diagonal - getWidth()), preY + big_radius, Path.Direction.CW);
        } else if (name.equals("CheckBigUpRact")) {
            path.addRect(-((int) diagonal - getWidth()), preY - big_radius - PhotoBlurConstant.dpToPx(context, 10), (int) diagonal + ((int) diagonal - getWidth()), preY - big_radius + PhotoBlurConstant.dpToPx(context, 10), Path.Direction.CW);
        } else {
            path.addRect(-((int) diagonal - getWidth()), preY + big_radius - PhotoBlurConstant.dpToPx(context, 10), (int) diagonal + ((int) diagonal - getWidth()), preY + big_radius + PhotoBlurConstant.dpToPx(context, 10), Path.Direction.CW);
        }

        Matrix mapMatrix = new Matrix();

        mapMatrix.postRotate(-(int) angle, preX, preY);
        path.transform(mapMatrix);

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        Region r = new Region();
        r.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));

        if (r.contains((int) x, (int) y))
            isInside = true;
        else
            isInside = false;

        return isInside;
    }

    /**
     * Tests whether the point lies on the line through (x1,y1) and (x2,y2) within 0.001. A
     * vertical line divides by zero, which gives an infinite or NaN slope.
     */
    public boolean isPointOnLine(float x1, float y1, float x2, float y2, PointF point) {
        float m = (y2 - y1) / (x2 - x1);
        // The point's y is compared with the line's y at the same x, so the distance is vertical,
        // not perpendicular.
        float b = y1 - (m * x1);
        float distance = Math.abs(point.y - ((point.x * m) + b));
        if (distance < 0.001F) {
            return true;
        }
        return false;
    }


    public void setValuesOnCanvas(int radious, Bitmap blrmaskBitmp1, ImageView overlay_image, float br1, float screenWidth1) {
        this.radious = radious;
        // The outer band starts 20 dp beyond the inner one; for example, 100 px at 3x density
        // gives a big_radius of 160.
        this.big_radius = PhotoBlurConstant.dpToPx(context, 20) + radious;
        this.blrmaskBitmp = blrmaskBitmp1;
        this.overlay_image = overlay_image;
        this.br = br1;
        this.screenWidth = screenWidth1;
        invalidate();
    }

    /**
     * Swaps in a new source bitmap and keeps the radii and position.
     */
    public void setValuesOnCanvas1(Bitmap blrmaskBitmp1) {
        this.blrmaskBitmp = blrmaskBitmp1;
        invalidate();
    }

    /**
     * Rebuilds the overlay: the source is kept only outside the band, and it fades in across the
     * band edge. It returns the unchanged source bitmap, and angleP is the tilt truncated to whole
     * degrees.
     */
    private Bitmap loadBitmapForFocusEffectForSeek(int angleP) {

        // The gap between the two bands sets the blur width; for radious 100 and big_radius 160,
        // br is 60 px.
        int newR = big_radius - radious;

        if (newR != 0) {
            br = newR;
        } else {
            br = screenWidth / 10f;
        }

        Paint transparentPaint = new Paint();
        transparentPaint.setStyle(Paint.Style.FILL);
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        transparentPaint.setMaskFilter(null);

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        // The blurred fill is opaque well inside the outer band and fades to transparent across
        // its edge.
        mPaint.setMaskFilter(new BlurMaskFilter(br, BlurMaskFilter.Blur.NORMAL));
        mPaint.setAntiAlias(true);

        Bitmap mDrawBitmap = Bitmap.createBitmap(blrmaskBitmp.getWidth(), blrmaskBitmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mDrawBitmap);

        Path path = new Path();

        mCanvas.save();
        if (angleP != 0) {
            // With a zero tilt the rotation is skipped; rotating by zero would draw the same
            // result.
            mCanvas.rotate(-angleP, preX, preY);
        }

        path.addRect(-((int) diagonal - getWidth()), preY - big_radius, (int) diagonal + ((int) diagonal - getWidth()), preY + big_radius, Path.Direction.CW);
        mCanvas.drawPath(path, mPaint);
        mCanvas.restore();

        // SRC_OUT keeps the source only where the mask is transparent, scaled by one minus the
        // mask's alpha. So the blurred source shows outside the band and disappears inside it.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        mPaint.setMaskFilter(null);

        mCanvas.drawBitmap(blrmaskBitmp, 0, 0, mPaint);
        // A new bitmap is created and handed to the image view on every call.
        overlay_image.setImageBitmap(mDrawBitmap);

        return blrmaskBitmp;
    }

}
