/*
 * Lets the user erase parts of a displayed bitmap with a round brush and undo or redo each stroke.
 * setImageBitmap keeps a pristine copy and displays a separate working bitmap. Touches build a
 * path that a CLEAR-mode paint draws into that bitmap. On lift, the stroke and its brush size are
 * pushed into parallel history lists indexed by curIndx. Undo and redo restore the pristine copy
 * and replay a prefix of the history, then report the available step counts through
 * UndoRedoListener.
 */
package com.elmevia.dslrblurecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

public class DrawerEraserView extends ImageView {
    /**
     * Draws into erasedBitmap, the bitmap the ImageView actually displays.
     */
    Canvas erasedCanvas;
    Paint mPaint;
    Path drawPath = new Path();
    Path tPath = new Path();
    float br;
    int eX = 0, eY = 0;
    boolean followFinger = true;
    /**
     * A CLEAR-mode stroke with round joins and caps, so everything it covers turns transparent.
     */
    Paint paint;
    Bitmap erasedBitmap;
    int brushSize = 5, maskfilterSize = 5;
    /**
     * changesIndx, modeIndx and brushIndx are parallel lists; entries 0..curIndx are applied and
     * any later entries are redo steps.
     */
    private ArrayList<Path> changesIndx = new ArrayList<>();
    private ArrayList<Integer> modeIndx = new ArrayList<>();
    private ArrayList<Integer> brushIndx = new ArrayList<>();
    /**
     * -1 means no stroke is applied.
     */
    private int curIndx = -1;
    private UndoRedoListener undoRedoListener;
    /**
     * A mutable copy of the last bitmap given to setImageBitmap, used by undo and redo to start
     * over.
     */
    private Bitmap orgBit;
    Context context;
    boolean isTouched = false;
    int preX = 0, preY = 0;

    public DrawerEraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF00FF00);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(PhotoBlurConstant.dpToPx(getContext(), 1));
// new paint
        paint = new Paint();
        paint.setAlpha(0);
        paint.setColor(0x00000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(PhotoBlurConstant.dpToPx(getContext(), brushSize));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

    }

    @Override
    public void setImageBitmap(Bitmap bitm) {
        if (bitm != null) {
            // Null is ignored; the working bitmap is a fresh copy, so erasing never touches
            // orgBit.
            orgBit = bitm.copy(Bitmap.Config.ARGB_8888, true);
            erasedBitmap = Bitmap.createBitmap(bitm.getWidth(), bitm.getHeight(),
                    Bitmap.Config.ARGB_8888);
            erasedCanvas = new Canvas(erasedBitmap);
            erasedCanvas.drawBitmap(orgBit, 0, 0, null);
            super.setImageBitmap(erasedBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // During a stroke, the in-progress path is cleared into the bitmap and a brush outline
        // follows the finger; brushSize/2 is integer division, so 5 gives 2dp.
        if (isTouched) {
            erasedCanvas.drawPath(tPath, paint);
            canvas.drawCircle(eX, eY, PhotoBlurConstant.dpToPx(context, brushSize / 2), mPaint);
        } else {
            // Otherwise the committed strokes are replayed, each at its own width; clearing
            // already-cleared pixels changes nothing, so repeating this every draw is harmless.
            if (curIndx >= 0) {
                for (int i = 0; i <= curIndx; i++) {
                    tPath = new Path(changesIndx.get(i));
                    paint.setStrokeWidth(PhotoBlurConstant.dpToPx(getContext(), brushIndx.get(i)));
                    erasedCanvas.drawPath(tPath, paint);
                    tPath.reset();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                paint.setStrokeWidth(PhotoBlurConstant.dpToPx(getContext(), brushSize));
                eX = x;
                eY = y;
                tPath = new Path();
                tPath.moveTo(eX, eY);
                // The one-pixel segment makes a tap without movement still erase a dot.
                tPath.lineTo(eX + 1, eY + 1);
                drawPath.moveTo(eX, eY);
                isTouched = true;
                followFinger = true;
                invalidate();

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                if (followFinger) {
                    eX = x;
                    eY = y;
                }
                drawPath.lineTo(x, y);
                tPath.lineTo(x, y);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                drawPath.lineTo(x, y);
                tPath.lineTo(x, y);
                if (followFinger) {
                    eX = x;
                    eY = y;
                    followFinger = false;
                }
                invalidate();
                // The stroke is inserted right after the current entry, and clearNextChanges then
                // drops later entries, so drawing after an undo discards the redo steps.
                changesIndx.add(curIndx + 1, new Path(tPath));
                brushIndx.add(curIndx + 1, brushSize);
                tPath.reset();
                curIndx++;
                isTouched = false;
                // Only the size of modeIndx is read, to count redo steps; the stored value is
                // never used.
                modeIndx.add(curIndx + 1);
                clearNextChanges();
                break;
            }

        }
        return true;
    }

    public void clearAllChanges() {
        // Only the history lists are reset; the bitmap is left as it is.
        curIndx = -1;
        clearNextChanges();
    }

    /** Clear changes after current index */
    private void clearNextChanges() {
        int size = changesIndx.size();
        Log.i("testings", " Curindx " + curIndx + " Size " + size);
        // i stays fixed at curIndx+1 while size is re-read; e.g. with size 5 and curIndx 1, index
        // 2 is removed three times from each list.
        for (int i = curIndx + 1; size > i; size = changesIndx.size()) {
            changesIndx.remove(i);
            modeIndx.remove(i);
            brushIndx.remove(i);

        }
        if (undoRedoListener != null) {
            // The numbers report how many undo and redo steps remain.
            undoRedoListener.enableUndo(curIndx >= 0, curIndx + 1);
            undoRedoListener.enableRedo(false, modeIndx.size() - (curIndx + 1));
        }

    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    public void undoChange() {
        // Starts from the pristine copy and replays the first curIndx entries, i.e. all but the
        // latest; e.g. curIndx 2 replays 0 and 1, then becomes 1. At -1 the image still resets but
        // nothing else changes.
        this.setImageBitmap(orgBit);
        Log.e("undoChange", "" + curIndx);
        for (int i = 0, j = curIndx; j > 0; i++, j--) {
            tPath = new Path(changesIndx.get(i));
            paint.setStrokeWidth(PhotoBlurConstant.dpToPx(getContext(), brushIndx.get(i)));
            erasedCanvas.drawPath(tPath, paint);
            tPath.reset();
            Log.i("testings", j + "  " + i + " " + brushIndx.get(i));
        }
        if (curIndx >= 0) {
            curIndx--;
            if (undoRedoListener != null) {

                undoRedoListener.enableUndo(true, curIndx + 1);
                undoRedoListener.enableRedo(true, modeIndx.size() - (curIndx + 1));
            }
            if (curIndx < 0) {
                if (undoRedoListener != null) {
                    undoRedoListener.enableUndo(false, curIndx + 1);
                }
            }
        }
    }

    public void redoChange() {
        // Runs only when a redo entry exists, replaying entries 0..curIndx+1.
        if (curIndx + 1 < changesIndx.size()) {
            this.setImageBitmap(orgBit);

            for (int i = 0; i <= curIndx + 1; i++) {
                tPath = new Path(changesIndx.get(i));
                paint.setStrokeWidth(PhotoBlurConstant.dpToPx(getContext(), brushIndx.get(i)));
                erasedCanvas.drawPath(tPath, paint);
                tPath.reset();
            }
            curIndx++;
            if (undoRedoListener != null) {

                undoRedoListener.enableUndo(true, curIndx + 1);
                undoRedoListener.enableRedo(true, modeIndx.size() - (curIndx + 1));
            }
            // Redo is turned off once the newest entry is applied.
            if (curIndx + 1 >= changesIndx.size()) {

                if (undoRedoListener != null) {
                    undoRedoListener.enableRedo(false, modeIndx.size() - (curIndx + 1));
                }
            }
        }
    }

    public void setValuesOnCanvas(Bitmap bitm, ImageView overlay, float brightness,
                                  int brushSize, int maskfilterSize, boolean reset) {
        // bitm must be non-null, since it is dereferenced here before anything else.
        Log.e("width now 1", bitm.getWidth() + " ," + bitm.getHeight());
        br = brightness;
        this.brushSize = brushSize;
        this.maskfilterSize = maskfilterSize;

        if (reset) {
            // A reset swaps in a new original but keeps the history, so the next onDraw replays
            // the committed strokes onto it.
            setImageBitmap(bitm);
        }
        invalidate();
    }

    /**
     * Receives whether undo or redo is available and how many steps of each remain.
     */
    public interface UndoRedoListener {
        public void enableUndo(boolean enable, int number);

        public void enableRedo(boolean enable, int number);

    }
}
