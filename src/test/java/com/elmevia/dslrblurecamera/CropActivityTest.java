/*
 * Robolectric tests of the editor, reached the way a user reaches it: a synthetic photo is served
 * through the content resolver, picked through the main screen's gallery button, and the started
 * intent opens CropActivity. The helpers render frames, drag touches across the drawer views and
 * compare 8x8 patches of the overlay, the photo and the blurred copy. Each test builds a new
 * editor, and the pixel checks run only after drawFrame has let layout and drawing happen.
 */
package com.elmevia.dslrblurecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    /** Picks a 640x700 photo of random grey 4 px cells in the gallery and opens the editor with it. */
    static CropActivity openEditor() throws Exception {
        // Random is seeded with 7, so every run gets the same image of 160x175 cells of 4x4
        // pixels. The strong contrast between neighbouring cells makes a blurred patch differ
        // clearly from the sharp one.
        int[] pixels = new int[640 * 700];
        Random random = new Random(7);
        for (int y = 0; y < 700; y += 4) {
            for (int x = 0; x < 640; x += 4) {
                int grey = random.nextInt(256);
                int color = Color.rgb(grey, grey, grey);
                for (int i = 0; i < 16; i++) {
                    // i / 4 is the row and i % 4 the column inside the cell, so the 16 steps fill
                    // one 4x4 cell.
                    pixels[(y + i / 4) * 640 + x + i % 4] = color;
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded photo keeps these exact pixels.
        Bitmap.createBitmap(pixels, 640, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        MainActivity main = MainActivityTest.launchGranted();
        // A fresh stream is made on each open, which is needed because decodeImage opens the Uri
        // twice.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
        main.findViewById(R.id.btmGalry).performClick();
        // The picked Uri comes back as a gallery result, and MainActivity then starts the editor
        // with it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        // setup runs create, start and resume; the following idle runs the layout listener that
        // creates the photo and the blur.
        CropActivity editor = Robolectric.buildActivity(CropActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** One frame of the screen, as the display would draw it. */
    static void drawFrame(Activity activity) {
        // Pending layout and posted work run first, so the draw sees current sizes and state.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The mean difference of the colour channels of two bitmaps over an 8x8 patch at (x, y). */
    static double difference(Bitmap a, Bitmap b, int x, int y) {
        double sum = 0;
        for (int dy = 0; dy < 8; dy++) {
            for (int dx = 0; dx < 8; dx++) {
                int p = a.getPixel(x + dx, y + dy), q = b.getPixel(x + dx, y + dy);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        }
        // 192 is 64 pixels times 3 channels, so the result is the mean absolute difference per
        // channel, from 0 to 255.
        return sum / 192;
    }

    /**
     * points holds x, y pairs. The first pair is ACTION_DOWN, the last is ACTION_UP and any
     * between are ACTION_MOVE, each event i ms after the first. The tests repeat the end point so
     * that the UP lands where the MOVE stopped.
     */
    static void drag(View view, float... points) {
        long time = SystemClock.uptimeMillis();
        int last = points.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, points[i], points[i + 1], 0));
        }
    }

    /** The overlay is see-through at (x, y), sharp photo beneath. */
    static void assertClear(CropActivity editor, int x, int y) {
        // An alpha below 8 counts as see-through.
        assertTrue(Color.alpha(bitmapOf(editor.overlay).getPixel(x, y)) < 8);
    }

    /** The overlay carries the blurred copy at (x, y). */
    static void assertBlurred(CropActivity editor, int x, int y) {
        Bitmap overlay = bitmapOf(editor.overlay);
        assertTrue(Color.alpha(overlay.getPixel(x, y)) > 240);
        assertTrue(difference(overlay, editor.blurBitmap, x, y) < 3);
        // This check ensures the patch really differs between sharp and blurred, so that the match
        // above means something.
        assertTrue(difference(editor.photo, editor.blurBitmap, x, y) > 30);
    }

    @Test
    public void opensThePickedPhotoCroppedToTheEditingArea() throws Exception {
        CropActivity editor = openEditor();
        // The photo is exactly the frame's size, as the drawer views' coordinates require.
        assertEquals(editor.frame.getWidth(), editor.photo.getWidth());
        assertEquals(editor.frame.getHeight(), editor.photo.getHeight());
        assertEquals(editor.photo, bitmapOf(editor.imgPhoto));
        assertEquals(View.VISIBLE, editor.drawerCircle.getVisibility());
        assertEquals(View.GONE, editor.drawerRect.getVisibility());
    }

    @Test
    public void aMissingPhotoToastsAndFinishes() {
        // A bare Intent has no data, so decodeImage returns null.
        CropActivity editor = Robolectric.buildActivity(CropActivity.class, new Intent()).setup().get();
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.cannot_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void circleKeepsItsCentreSharpAndFollowsTheOuterRing() throws Exception {
        CropActivity editor = openEditor();
        drawFrame(editor);
        int cx = editor.frame.getWidth() / 2, cy = editor.frame.getHeight() / 2;
        // The point at 85 px lies outside the starting outer ring of 70, so its alpha starts high.
        int before = Color.alpha(bitmapOf(editor.overlay).getPixel(cx + 85, cy));

        // The drag starts on the outer ring at 70 and ends at 100, which brings the point at 85
        // inside the ring, so its alpha must drop by more than 80.
        drag(editor.drawerCircle, cx + 70, cy, cx + 100, cy, cx + 100, cy);
        drawFrame(editor);
        assertEquals(100, editor.drawerCircle.big_radius);
        assertTrue(Color.alpha(bitmapOf(editor.overlay).getPixel(cx + 85, cy)) < before - 80);
        assertClear(editor, cx, cy);
        assertBlurred(editor, 0, 0);
    }

    @Test
    public void linearKeepsTheBandSharpAndFollowsItsEdge() throws Exception {
        CropActivity editor = openEditor();
        editor.findViewById(R.id.btnLinear).performClick();
        drawFrame(editor);
        int cx = editor.frame.getWidth() / 2, cy = editor.frame.getHeight() / 2;
        int before = Color.alpha(bitmapOf(editor.overlay).getPixel(cx, cy + 80));

        // The band's outer edge at 60 below the centre is dragged to 100, which brings the point
        // at 80 below the centre inside it.
        drag(editor.drawerRect, cx, cy + 60, cx, cy + 100, cx, cy + 100);
        drawFrame(editor);
        assertTrue(Color.alpha(bitmapOf(editor.overlay).getPixel(cx, cy + 80)) < before - 80);
        // The band runs across the whole width, so its left end at x 0 is clear too.
        assertClear(editor, 0, cy);
        assertBlurred(editor, 8, 0);
    }

    @Test
    public void manualStrokesWipeTheBlurWithUndoAndRedo() throws Exception {
        CropActivity editor = openEditor();
        editor.findViewById(R.id.btnManual).performClick();
        // In manual mode the overlay is hidden, and the eraser view carries the blur itself.
        assertEquals(View.GONE, editor.overlay.getVisibility());
        drag(editor.drawerEraser, 100, 100, 150, 100, 150, 100);
        drawFrame(editor);
        // The stroke runs from x 100 to x 150 at y 100, so its middle at x 125 is wiped, while y
        // 200 is untouched.
        assertEquals(0, Color.alpha(bitmapOf(editor.drawerEraser).getPixel(125, 100)));
        assertEquals(255, Color.alpha(bitmapOf(editor.drawerEraser).getPixel(125, 200)));
        assertTrue(editor.btnUndo.isEnabled());
        assertFalse(editor.btnRedo.isEnabled());

        editor.btnUndo.performClick();
        drawFrame(editor);
        assertEquals(255, Color.alpha(bitmapOf(editor.drawerEraser).getPixel(125, 100)));
        assertFalse(editor.btnUndo.isEnabled());
        assertTrue(editor.btnRedo.isEnabled());

        editor.btnRedo.performClick();
        drawFrame(editor);
        assertEquals(0, Color.alpha(bitmapOf(editor.drawerEraser).getPixel(125, 100)));
        assertFalse(editor.btnRedo.isEnabled());
    }

    @Test
    public void theSeekBarChangesTheBlurTheViewDraws() throws Exception {
        CropActivity editor = openEditor();
        drawFrame(editor);
        Bitmap before = bitmapOf(editor.overlay);
        // setProgress calls onProgressChanged, which sets level 1. before still holds the bitmap
        // made at the bar's starting level.
        editor.seekBlur.setProgress(0);
        drawFrame(editor);
        assertTrue(difference(bitmapOf(editor.overlay), before, 0, 0) > 15);
        // The blur is deterministic, so a fresh level-1 blur of the same photo must match what the
        // overlay shows.
        assertTrue(difference(bitmapOf(editor.overlay), CropActivity.blur(editor.photo, 1), 0, 0) < 3);
    }

    @Test
    public void saveWritesTheSharpPhotoAndTheBlurIntoANewJpeg() throws Exception {
        CropActivity editor = openEditor();
        drawFrame(editor);
        editor.findViewById(R.id.btnSave).performClick();
        File[] saved = PhotoBlurConstant.getSaveFolder().listFiles();
        // One save gives exactly one file in the folder.
        assertEquals(1, saved.length);
        assertEquals(editor.getString(R.string.saved_to, saved[0].getPath()), ShadowToast.getTextOfLatestToast());
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(editor.photo.getWidth(), jpeg.getWidth());
        assertEquals(editor.photo.getHeight(), jpeg.getHeight());
        int cx = jpeg.getWidth() / 2, cy = jpeg.getHeight() / 2;
        // The limit of 8 allows for JPEG loss. The centre must match the sharp photo and the
        // corner the blur.
        assertTrue(difference(jpeg, editor.photo, cx, cy) < 8);
        assertTrue(difference(jpeg, editor.blurBitmap, 0, 0) < 8);
        assertTrue(difference(jpeg, editor.photo, 0, 0) > 30);

        editor.findViewById(R.id.btnSave).performClick();
        // A second save gives a second file, because createTempFile picks a new name.
        assertEquals(2, PhotoBlurConstant.getSaveFolder().listFiles().length);
    }

    @Test
    public void circleRingsKeepTheirLimits() throws Exception {
        CropActivity editor = openEditor();
        DrawerCircleView circle = editor.drawerCircle;
        int cx = editor.frame.getWidth() / 2, cy = editor.frame.getHeight() / 2;
        // The inner ring (40) can't come within 30 px of the outer (70), but can shrink.
        drag(circle, cx + 40, cy, cx + 60, cy, cx + 60, cy);
        assertEquals(40, circle.radious);
        drag(circle, cx + 40, cy, cx + 20, cy, cx + 20, cy);
        assertEquals(20, circle.radious);
        // The outer ring stays under ratio and 30 px outside the inner.
        drag(circle, cx + 70, cy, cx + circle.ratio, cy, cx + circle.ratio, cy);
        assertEquals(70, circle.big_radius);
        // The inner ring is now at 20, so a move to 45 would leave only 25 px, and the outer ring
        // stays at 70.
        drag(circle, cx + 70, cy, cx + 45, cy, cx + 45, cy);
        assertEquals(70, circle.big_radius);
    }

    @Test
    public void bandEdgesKeepTheirLimits() throws Exception {
        CropActivity editor = openEditor();
        editor.findViewById(R.id.btnLinear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerRectView band = editor.drawerRect;
        int cx = editor.frame.getWidth() / 2, cy = editor.frame.getHeight() / 2;
        // Inner edge (40, outer 60): dragged past the centre it stops at 15, and it can't near the outer.
        drag(band, cx, cy - 40, cx, cy + 5, cx, cy + 5);
        assertEquals(15, band.radious);
        // A move to 50 would come within 10 px of the outer edge at 60, so the edge stays at 15.
        drag(band, cx, cy - 15, cx, cy - 50, cx, cy - 50);
        assertEquals(15, band.radious);
        // Outer upper edge: not past ratio, and not within 30 px of the inner edge.
        drag(band, cx, cy - 60, cx, cy - band.ratio - 5, cx, cy - band.ratio - 5);
        assertEquals(60, band.big_radius);
        // The target at 20 is clamped to the inner edge plus 30: 15 + 30 = 45.
        drag(band, cx, cy - 60, cx, cy - 20, cx, cy - 20);
        assertEquals(45, band.big_radius);
    }

    @Test
    public void aNewStrokeAfterUndoDropsTheRedo() throws Exception {
        CropActivity editor = openEditor();
        editor.findViewById(R.id.btnManual).performClick();
        drag(editor.drawerEraser, 100, 100, 150, 100, 150, 100);
        drag(editor.drawerEraser, 100, 200, 150, 200, 150, 200);
        editor.btnUndo.performClick();
        // A new stroke after an undo empties the redo stack, so redoChange below has nothing to
        // restore. Strokes 1 and 3 stay wiped, and stroke 2 stays blurred.
        drag(editor.drawerEraser, 100, 300, 150, 300, 150, 300);
        drawFrame(editor);
        assertFalse(editor.btnRedo.isEnabled());
        editor.drawerEraser.redoChange();
        drawFrame(editor);
        Bitmap layer = bitmapOf(editor.drawerEraser);
        assertEquals(0, Color.alpha(layer.getPixel(125, 100)));
        assertEquals(255, Color.alpha(layer.getPixel(125, 200)));
        assertEquals(0, Color.alpha(layer.getPixel(125, 300)));
    }
}
