/*
 * Lists the JPEGs in the save folder as a grid of square thumbnails, newest first. onCreate
 * collects and sorts the files once, and the adapter decodes each cell's image on demand, at a
 * sample size that still covers the cell. Files saved while the screen is open appear only when it
 * is created again.
 */
package com.elmevia.dslrblurecamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The screen of the pictures that CropActivity saved, newest first.
 */
public class SavedHistoryActivity extends Activity {
    GridView gridSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_history);
        gridSaved = (GridView) findViewById(R.id.gridSaved);

        List<File> files = new ArrayList<>();
        // listFiles returns null when the folder does not exist, which leaves the grid empty.
        File[] saved = PhotoBlurConstant.getSaveFolder().listFiles();
        if (saved != null) {
            for (File file : saved) {
                // Matched case-insensitively, so both .jpg and .JPG files are listed; files with
                // other endings are skipped.
                if (file.getName().toLowerCase().endsWith(".jpg")) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b is compared to a, which reverses the order: the largest lastModified, that is
                // the newest file, comes first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        gridSaved.setAdapter(new SavedImageAdapter(this, files));
    }

    static class SavedImageAdapter extends BaseAdapter {
        private final Context context;
        private final List<File> files;
        private final int thumbSize;

        SavedImageAdapter(Context context, List<File> files) {
            this.context = context;
            this.files = files;
            // Each cell is a square of 100 dp, converted to pixels once and reused by every
            // getView call.
            this.thumbSize = PhotoBlurConstant.dpToPx(context, 100);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell already has its size and scale type and only gets a new bitmap.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            String path = files.get(position).getPath();
            // Decode the thumbnail small, no larger than the cell needs.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // For example, a 1080x1920 JPEG in a 300 px cell: halving once gives 540x960, which
            // still covers 300, but halving again gives 270 < 300. So the image is decoded at a
            // sample size of 2, and CENTER_CROP trims it to the square.
            options.inSampleSize = PhotoBlurConstant.getSampleSize(options, thumbSize, thumbSize);
            options.inJustDecodeBounds = false;
            // decodeFile gives null for an unreadable file, which leaves the cell blank.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
            return imageView;
        }
    }
}
