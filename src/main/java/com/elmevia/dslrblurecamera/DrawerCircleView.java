/*
 * Draws a focus ring over a photo and rebuilds a soft-edged cut-out of a blur mask around it. The
 * ring has a filled center dot, a solid inner circle and a dashed outer circle. onTouchEvent
 * decides on ACTION_DOWN whether the finger moves the center, resizes the inner ring or resizes
 * the outer ring. Every draw and every accepted move calls loadBitmapForFocusEffectForSeek, which
 * punches a blurred hole the size of the outer circle into the mask and pushes the result to the
 * overlay ImageView. After each lift, an animator fades all three paints out over two seconds.
 */
package com.elmevia.dslrblurecamera;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DrawerCircleView extends View {

    /**
     * paint strokes the inner circle solid and p strokes the outer circle dashed, both 3dp wide;
     * the fade animator lowers the alpha of both.
     */
    Paint paint, p;
    /**
     * Fills the 10dp center dot, which is also the grab target for moving the whole ring.
     */
    Paint solidpaint;
    /**
     * True only while a drag that began on the center dot is moving the ring.
     */
    boolean flag = false;
    Bitmap bitmap;
    /**
     * Inner and outer radii in pixels; touch handling keeps the outer at least 30 px beyond the
     * inner.
     */
    int radious, big_radius;
    /**
     * Last touch point; (0,0) is treated as no touch, so onDraw and onTouchEvent fall back to
     * preX/preY.
     */
    float x = 0, y = 0;
    boolean moveBigCircle = false, moveSmallCircle = false;
    Context context;
    Path path;
    /**
     * Upper bound for big_radius: half the larger view dimension minus 10dp.
     */
    int ratio;
    /**
     * Current ring center; every hit test and radius is measured from here.
     */
    float preX = 0, preY = 0;
    Bitmap blrmaskBitmp;
    ValueAnimator va;
    ImageView overlay_image;
    float screenWidth, br;

    public DrawerCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // we set a new Path
        path = new Path();

        // and we set a new Paint with the desired attributes
        solidpaint = new Paint();
        solidpaint.setAntiAlias(true);
        solidpaint.setDither(true);
        solidpaint.setColor(0xFF00FF00);
        solidpaint.setStyle(Paint.Style.FILL);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xFF00FF00);
        paint.setStyle(Paint.Style.STROKE);

        p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(0xFF00FF00);
        p.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1));
        p.setStyle(Paint.Style.STROKE);

        int strokeWidth = PhotoBlurConstant.dpToPx(context, 3);
        paint.setStrokeWidth(strokeWidth);
        p.setStrokeWidth(strokeWidth);
        // The view has no size yet, so these yield a center of 0,0 and a negative ratio until
        // onSizeChanged recomputes them.
        preX = getWidth() / 2;
        preY = getHeight() / 2;

        int w = getWidth() / 2;
        int h = getHeight() / 2;
        if (w > h)
            ratio = w - PhotoBlurConstant.dpToPx(context, 10);
        else
            ratio = h - PhotoBlurConstant.dpToPx(context, 10);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Recenters the ring on a resize; e.g. 1080x1920 with 10dp = 30 px gives w=540, h=960, so
        // ratio = 960 - 30 = 930.
        preX = getWidth() / 2;
        preY = getHeight() / 2;

        int w = getWidth() / 2;
        int h = getHeight() / 2;
        if (w > h)
            ratio = w - PhotoBlurConstant.dpToPx(context, 10);
        else
            ratio = h - PhotoBlurConstant.dpToPx(context, 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The latest touch point is used only while the center is being dragged; a resize keeps
        // the ring anchored at preX/preY.
        if (flag && !moveSmallCircle && !moveBigCircle) {
            if (x != 0 && y != 0) {
                canvas.drawCircle(x, y, PhotoBlurConstant.dpToPx(context, 10), solidpaint);
                canvas.drawCircle(x, y, radious, paint);
                canvas.drawCircle(x, y, big_radius, p);
                // Each frame also rebuilds the overlay, so setValuesOnCanvas must supply the mask
                // bitmap and overlay before the first draw.
                loadBitmapForFocusEffectForSeek(x, y);
            } else {
                canvas.drawCircle(preX, preY, PhotoBlurConstant.dpToPx(context, 10), solidpaint);
                canvas.drawCircle(preX, preY, radious, paint);
                canvas.drawCircle(preX, preY, big_radius, p);
                loadBitmapForFocusEffectForSeek(preX, preY);
            }
        } else {
            canvas.drawCircle(preX, preY, PhotoBlurConstant.dpToPx(context, 10), solidpaint);
            canvas.drawCircle(preX, preY, radious, paint);
            canvas.drawCircle(preX, preY, big_radius, p);
            loadBitmapForFocusEffectForSeek(preX, preY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // During a center drag, the previous event's point becomes the center before the new point
        // is read, so the center trails the finger by one event.
        if (x != 0 && y != 0 && flag) {
            preX = x;
            preY = y;
        }
        x = event.getX();
        y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops any running fade and restores full opacity.
                if (va != null)
                    va.cancel();
                paint.setAlpha(255);
                p.setAlpha(255);
                solidpaint.setAlpha(255);

                float aX = x - preX;
                float aY = y - preY;
                double rX = Math.sqrt(aX * aX + aY * aY);

                // Center hit test; at density 3 (10dp = 30 px) the band is -5 to 55 px, so any
                // touch within 55 px of the center starts a center drag.
                if (rX > (25 - PhotoBlurConstant.dpToPx(context, 10)) && rX < (PhotoBlurConstant.dpToPx(context, 10) + 25)) {
                    preX = x;
                    preY = y;
                    flag = true;
                    moveSmallCircle = false;
                    moveBigCircle = false;
                } else if ((rX <= (radious - PhotoBlurConstant.dpToPx(context, 10)) || rX >= (radious + PhotoBlurConstant.dpToPx(context, 10)))
                        && (rX > (big_radius - PhotoBlurConstant.dpToPx(context, 10)) && rX < (big_radius + PhotoBlurConstant.dpToPx(context, 10)))) {
                    // Reached when the touch is near the outer ring but not within 10dp of the
                    // inner ring; every other touch falls through and resizes the inner ring.
                    flag = false;
                    moveBigCircle = true;
                    moveSmallCircle = false;

                } else {
                    flag = false;
                    moveSmallCircle = true;
                    moveBigCircle = false;
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                paint.setAlpha(255);
                p.setAlpha(255);
                solidpaint.setAlpha(255);
                float dX = x - preX;
                float dY = y - preY;
                double radi = Math.sqrt(dX * dX + dY * dY);
                if (moveSmallCircle) {
                    // The inner ring follows the finger distance but must stay more than 30 px
                    // inside the outer one; e.g. big_radius 130 accepts radii up to 99.
                    if ((big_radius - 30) > (int) (radi)) {
                        radious = (int) (radi);
                        loadBitmapForFocusEffectForSeek(preX, preY);
                        invalidate();
                    }
                } else if (moveBigCircle || !flag) {
                    // The outer ring is accepted only between radious+30 and ratio; an
                    // out-of-range distance leaves the last size in place.
                    if ((int) radi < ratio && (int) (radi) > (radious + 30)) {
                        big_radius = (int) (radi);
                        loadBitmapForFocusEffectForSeek(preX, preY);
                        invalidate();
                    }

                } else {
                    // For a center drag this only repaints; the new center is committed at the
                    // start of the next event.
                    loadBitmapForFocusEffectForSeek(preX, preY);
                    invalidate();

                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                if (flag) {
                    flag = false;
                }
                if (moveSmallCircle) {
                    moveSmallCircle = false;
                }
                if (moveBigCircle) {
                    moveBigCircle = false;
                }

                // Modes are cleared before the fade so the following draws use preX/preY.
                valueAnimaterCallNow();
            }
            break;
        }
        return true;
    }

    /**
     * Sets radious of Center fixed small circle and bitmap
     */
    public void setValuesOnCanvas(int rad, Bitmap bitm, ImageView over, float br, float scrWidth) {
        // The outer ring starts exactly 30 px out, matching the minimum gap the touch handling
        // keeps.
        radious = rad;
        big_radius = rad + 30;
        blrmaskBitmp = bitm;
        overlay_image = over;
        screenWidth = scrWidth;
        invalidate();
    }

    public void setValuesOnCanvas1(Bitmap bitm) {
        blrmaskBitmp = bitm;
        invalidate();
    }

    /**
     * Builds a soft-edged circular cut-out of the mask bitmap around the given center
     * and shows it on the overlay image.
     *
     * @param X center x of the circle
     * @param Y center y of the circle
     * @return the mask bitmap
     */
    private Bitmap loadBitmapForFocusEffectForSeek(float X, float Y) {
        // The gap between the rings becomes the blur radius, so the soft edge spans the band
        // between them; e.g. radii 100 and 130 give a 30 px blur.
        br = big_radius - radious;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setMaskFilter(new BlurMaskFilter(br, BlurMaskFilter.Blur.NORMAL));
        paint.setAntiAlias(true);
        // A new bitmap the size of the mask is allocated on every call; the center is in view
        // coordinates and is drawn onto it unscaled.
        Bitmap b = Bitmap.createBitmap(blrmaskBitmp.getWidth(), blrmaskBitmp
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bCanvas = new Canvas(b);

        Path p = new Path();
        p.addCircle(X, Y, big_radius, Path.Direction.CW);
        bCanvas.drawPath(p, paint);
        // SRC_OUT keeps mask pixels only where the blurred circle left the destination
        // transparent, so the output is the mask with a soft-edged hole around the ring.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setMaskFilter(null);
        bCanvas.drawBitmap(blrmaskBitmp, 0, 0, paint);
        overlay_image.setImageBitmap(b);
        return blrmaskBitmp;

    }

    private void valueAnimaterCallNow() {
        // Animates alpha from 255 to 0 over 2000 ms; each tick sets it on all three paints and
        // repaints, and the next ACTION_DOWN cancels it.
        va = ValueAnimator.ofInt(255, 0);
        va.setDuration(2000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // get.. animated values per tick
                int bright = (Integer) animation.getAnimatedValue();
                paint.setAlpha(bright);
                p.setAlpha(bright);
                solidpaint.setAlpha(bright);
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

}
