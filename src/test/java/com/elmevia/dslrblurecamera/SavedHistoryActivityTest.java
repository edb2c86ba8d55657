/*
 * Robolectric tests of the saved-pictures screen, opened from the main screen's button, with
 * pictures first saved through the crop editor. They check the grid adapter's count, its order by
 * file modification time, and its thumbnail size.
 */
package com.elmevia.dslrblurecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SavedHistoryActivityTest {

    /**
     * Clicks the button on a main screen launched with permission granted, then builds the
     * saved-pictures activity from the intent that the shadow recorded, so the test runs the real
     * hand-off.
     */
    static GridView openFromMyImages() throws Exception {
        MainActivity main = MainActivityTest.launchGranted();
        main.findViewById(R.id.btnYoImg).performClick();
        SavedHistoryActivity saved = Robolectric.buildActivity(SavedHistoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return saved.gridSaved;
    }

    @Test
    public void showsTheSavedPicturesNewestFirst() throws Exception {
        CropActivity editor = CropActivityTest.openEditor();
        CropActivityTest.drawFrame(editor);
        editor.findViewById(R.id.btnSave).performClick();
        File older = PhotoBlurConstant.getSaveFolder().listFiles()[0];
        // Backdates the first save by 60000 ms, so it sorts after the second; item 1 being this
        // file shows newest-first order.
        older.setLastModified(older.lastModified() - 60000);
        editor.findViewById(R.id.btnSave).performClick();

        GridView grid = openFromMyImages();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(older, grid.getAdapter().getItem(1));
        ImageView thumb = (ImageView) grid.getAdapter().getView(0, null, grid);
        // A thumbnail narrower than the edited photo shows that the grid draws scaled-down
        // bitmaps.
        assertTrue(CropActivityTest.bitmapOf(thumb).getWidth() < editor.photo.getWidth());
    }

    @Test
    public void opensEmptyWithNothingSaved() throws Exception {
        // With no save made in this test, the grid opens with zero items.
        assertEquals(0, openFromMyImages().getAdapter().getCount());
    }
}
