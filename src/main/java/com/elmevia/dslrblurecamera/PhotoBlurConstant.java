package com.elmevia.dslrblurecamera;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.io.File;

/**
 * Values and helpers shared by the screens and the drawer views.
 */
public class PhotoBlurConstant {
    /** The folder on external storage that CropActivity saves into and SavedHistoryActivity lists. */
    public static final String SAVE_FOLDER_NAME = "DSLR Blur Camera";

    /**
     * Under the external storage root. Nothing here creates it; CropActivity calls mkdirs before
     * saving.
     */
    public static File getSaveFolder() {
        return new File(Environment.getExternalStorageDirectory(), SAVE_FOLDER_NAME);
    }

    /** Halves the decoded size while the image stays at least width x height. */
    public static int getSampleSize(BitmapFactory.Options bounds, int width, int height) {
        // Always a power of two, at least 1. Example: bounds 4320x7680 for 1080x1920: 2 and 4 keep
        // both sides at or above the target, 8 gives 540 wide, so the result is 4.
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** The pixels of that many dp at the display's density. */
    public static int dpToPx(Context context, int dp) {
        // Rounded, not truncated: 40 dp at density 2.625 gives 105 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The string resource, set in the given typeface over its whole length. */
    public static CharSequence getSpannableString(Context context, Typeface typeface, int stringId) {
        SpannableString spannable = new SpannableString(context.getResources().getString(stringId));
        // Exclusive at both ends, so text inserted at either end doesn't take the typeface.
        spannable.setSpan(new TypefaceSpan(typeface), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** android.text.style.TypefaceSpan takes a Typeface only from API 28 on. */
    private static class TypefaceSpan extends MetricAffectingSpan {
        /**
         * Applied to both drawing and measuring, so the text is measured in the typeface it is
         * drawn with.
         */
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
