/*
 * Builds the blur editor for a picked image. decodeImage reads the Uri's image subsampled to about
 * screen size. Once the frame has been laid out, the photo is centre-cropped to the frame and a
 * blurred copy is made from it. showMode hands that copy to one of the three drawer views and
 * hides the other two. The seek bar rebuilds the copy and passes it to the current view, and
 * saveImage flattens the sharp photo with the current layer into a JPEG. photo and blurBitmap stay
 * null until the first layout, so anything reading them must run after it.
 */
package com.elmevia.dslrblurecamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The editor: the photo cropped to the editing area, a blurred copy of it, and the three drawer
 * views that decide where the photo stays sharp.
 */
public class CropActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, DrawerEraserView.UndoRedoListener {
    /**
     * showMode, onProgressChanged and saveImage branch on these values; any mode other than circle
     * or linear takes the manual branch.
     */
    private static final int MODE_CIRCLE = 0;
    private static final int MODE_LINEAR = 1;
    private static final int MODE_MANUAL = 2;

    FrameLayout frame;
    ImageView imgPhoto, overlay;
    DrawerEraserView drawerEraser;
    DrawerCircleView drawerCircle;
    DrawerRectView drawerRect;
    Button btnUndo, btnRedo;
    SeekBar seekBlur;
    /**
     * Both stay null until the first global layout. blurBitmap is replaced on every seek change
     * and always has photo's size, because blur scales back to it.
     */
    Bitmap photo, blurBitmap;
    int mode = MODE_CIRCLE;
    /**
     * Always at least 1, since it is progress + 1, so there is at least one halving; progress 0
     * gives level 1.
     */
    int blurLevel;
    float screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        frame = (FrameLayout) findViewById(R.id.frame);
        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        overlay = (ImageView) findViewById(R.id.overlay);
        drawerEraser = (DrawerEraserView) findViewById(R.id.drawerEraser);
        drawerCircle = (DrawerCircleView) findViewById(R.id.drawerCircle);
        drawerRect = (DrawerRectView) findViewById(R.id.drawerRect);
        btnUndo = (Button) findViewById(R.id.btnUndo);
        btnRedo = (Button) findViewById(R.id.btnRedo);
        seekBlur = (SeekBar) findViewById(R.id.seekBlur);
        drawerEraser.setUndoRedoListener(this);
        seekBlur.setOnSeekBarChangeListener(this);
        // Read before layout so that the first blur uses the bar's starting position.
        blurLevel = seekBlur.getProgress() + 1;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Decoded before the frame has a size. A missing Uri or an IOException both give null and
        // take the toast-and-finish path.
        final Bitmap decoded = decodeImage(getIntent().getData());
        if (decoded == null) {
            Toast.makeText(this, getResources().getString(R.string.cannot_open), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The frame's size is known only after layout. The listener removes itself, so cropping,
        // blurring and the reset to circle mode run once, not on every later layout pass.
        frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The drawer views take view coordinates as bitmap coordinates, so the photo and
                // its blurred copy are exactly the editing area's size.
                photo = ThumbnailUtils.extractThumbnail(decoded, frame.getWidth(), frame.getHeight());
                imgPhoto.setImageBitmap(photo);
                blurBitmap = blur(photo, blurLevel);
                // Must follow the blur, because the drawer view receives blurBitmap.
                showMode(MODE_CIRCLE);
            }
        });
    }

    /** Decodes the photo, halved while it stays larger than the screen on both sides. */
    private Bitmap decodeImage(Uri uri) {
        // An intent without data, as in a launch with a bare Intent, ends here.
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight, without pixels. It consumes the
            // stream, which is why the Uri is opened again below.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // getSampleSize doubles while the halved size still covers the screen on both sides.
            // For example, 4320x7680 on a 1080x1920 screen: 2 passes (2160x3840), 4 passes
            // (1080x1920), and 8 fails (540 < 1080), so the sample size is 4.
            options.inSampleSize = PhotoBlurConstant.getSampleSize(options, metrics.widthPixels, metrics.heightPixels);
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Halves the photo level times, each halving averaging 2x2 pixels, then scales it back up. */
    static Bitmap blur(Bitmap photo, int level) {
        Bitmap small = photo;
        // Each pass scales to half with filtering, floored at 1 px. A 480x600 photo at level 3
        // goes to 240x300, then 120x150, then 60x75, and is then stretched back to 480x600, so
        // each higher level widens the smear.
        for (int i = 0; i < level; i++) {
            small = Bitmap.createScaledBitmap(small, Math.max(1, small.getWidth() / 2),
                    Math.max(1, small.getHeight() / 2), true);
        }
        return Bitmap.createScaledBitmap(small, photo.getWidth(), photo.getHeight(), true);
    }

    /**
     * Hides all three drawer views and the overlay's siblings first, so exactly one drawer view is
     * visible afterwards. The overlay is shown again unless the mode is manual.
     */
    private void showMode(int newMode) {
        mode = newMode;
        drawerCircle.setVisibility(View.GONE);
        drawerRect.setVisibility(View.GONE);
        drawerEraser.setVisibility(View.GONE);
        overlay.setVisibility(View.VISIBLE);
        if (mode == MODE_CIRCLE) {
            // The first argument is 40 dp converted to pixels at the display's density.
            drawerCircle.setValuesOnCanvas(PhotoBlurConstant.dpToPx(this, 40), blurBitmap, overlay, blurLevel, screenWidth);
            drawerCircle.setVisibility(View.VISIBLE);
        } else if (mode == MODE_LINEAR) {
            drawerRect.setValuesOnCanvas(PhotoBlurConstant.dpToPx(this, 40), blurBitmap, overlay, blurLevel, screenWidth);
            drawerRect.setVisibility(View.VISIBLE);
        } else {
            // The eraser shows the blurred copy itself over the sharp photo, and strokes wipe it.
            overlay.setVisibility(View.GONE);
            drawerEraser.setValuesOnCanvas(blurBitmap, overlay, blurLevel, 20, 5, true);
            // Runs on every entry into manual mode, after the view has received the current blur.
            drawerEraser.clearAllChanges();
            drawerEraser.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here fall through and do nothing.
        switch (view.getId()) {
            case R.id.btnCircle:
                showMode(MODE_CIRCLE);
                return;
            case R.id.btnLinear:
                showMode(MODE_LINEAR);
                return;
            case R.id.btnManual:
                showMode(MODE_MANUAL);
                return;
            case R.id.btnUndo:
                // Undo and redo go only to the eraser. Their enabled state comes back through
                // enableUndo and enableRedo.
                drawerEraser.undoChange();
                return;
            case R.id.btnRedo:
                drawerEraser.redoChange();
                return;
            case R.id.btnSave:
                saveImage();
                return;
        }
    }

    /** Draws the sharp photo and the current mode's blurred layer over it into a new JPEG. */
    private void saveImage() {
        // The result matches photo's size, and the layer is drawn at (0, 0). Because the drawer
        // views use view coordinates as bitmap coordinates, the layer lines up pixel for pixel.
        Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(photo, 0, 0, null);
        // In manual mode the eraser view's own bitmap is the blurred layer; in the other modes the
        // overlay's bitmap is.
        ImageView layer = mode == MODE_MANUAL ? drawerEraser : overlay;
        canvas.drawBitmap(((BitmapDrawable) layer.getDrawable()).getBitmap(), 0, 0, null);
        try {
            File folder = PhotoBlurConstant.getSaveFolder();
            folder.mkdirs();
            // createTempFile makes a unique IMG_…jpg name, so each save adds a new file, which
            // SavedHistoryActivity picks up by its .jpg ending.
            File file = File.createTempFile("IMG_", ".jpg", folder);
            FileOutputStream out = new FileOutputStream(file);
            // Quality 95. JPEG keeps no alpha, and result is opaque anyway because the photo is
            // drawn first.
            result.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            Toast.makeText(this, getResources().getString(R.string.saved_to, file.getPath()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // A failed write is only logged; no toast is shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Stored even before layout, so the first blur after layout uses it.
        blurLevel = progress + 1;
        if (photo == null) {
            return;
        }
        // Circle and linear modes take only the new bitmap. Manual mode repeats the full setup
        // without clearAllChanges.
        blurBitmap = blur(photo, blurLevel);
        if (mode == MODE_CIRCLE) {
            drawerCircle.setValuesOnCanvas1(blurBitmap);
        } else if (mode == MODE_LINEAR) {
            drawerRect.setValuesOnCanvas1(blurBitmap);
        } else {
            drawerEraser.setValuesOnCanvas(blurBitmap, overlay, blurLevel, 20, 5, true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void enableUndo(boolean enable, int number) {
        // Enabled only when both the flag is set and the count is positive.
        btnUndo.setEnabled(enable && number > 0);
    }

    @Override
    public void enableRedo(boolean enable, int number) {
        btnRedo.setEnabled(enable && number > 0);
    }
}
