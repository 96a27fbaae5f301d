/*
 * Lists the photos stored on the device in a grid, newest first, and returns the tapped one to the
 * caller. onCreate fills the photos list once through loadPhotos before the adapter is attached.
 * The adapter and the click listener both index that same list by position. The result carries the
 * local file path in the "chosenPhoto" extra with RESULT_OK.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obvotra.components.R;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo chooser behind the picker's social button (PickPhotoDialog, request 2). There is no
 * outside sign-in: it shows the photos stored on the device, newest first, and returns the tapped
 * one as a local path in the "chosenPhoto" extra.
 */
public class SocialPhotos extends Activity {

    /**
     * Holds absolute file paths in display order. Only loadPhotos adds to it; the adapter and the
     * click handler read it.
     */
    private final List<String> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_photos);

        loadPhotos();

        GridView grid = findViewById(R.id.social_photos_grid);
        // When no photo was found, the grid hides itself and shows the empty view instead.
        grid.setEmptyView(findViewById(R.id.social_photos_empty));
        grid.setAdapter(new PhotoAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("chosenPhoto", photos.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void loadPhotos() {
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        // Asks the media store only for the DATA column, sorted by DATE_ADDED descending.
        // Try-with-resources closes the cursor even when a row throws.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Skips rows with no path and rows whose file no longer exists, so each listed
                    // path named an existing file when it was loaded.
                    if (path != null && new File(path).exists()) {
                        photos.add(path);
                    }
                }
            }
        } catch (RuntimeException e) {
            // No permission to read the media store: the empty view is shown.
            AppUtils.printStackTrace(e);
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when there is one. A new cell is a 100 dp square that crops
            // the photo to fill it.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                int size = AppUtils.dpToPx(SocialPhotos.this, 100);
                image = new ImageView(SocialPhotos.this);
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            GlideHelper.loadSmallImageFile(SocialPhotos.this, new File(photos.get(position)), image);
            return image;
        }
    }
}
