package com.elmevia.dslrblurecamera;

import android.content.Context;
import android.graphics.Typeface;

public class ExifUtils {
    /** The typeface of the main screen's texts: the platform's condensed sans-serif. */
    public static Typeface getTypeface(Context context) {
        // MainActivityTest checks that the texts' typeface is this same object.
        return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }
}
