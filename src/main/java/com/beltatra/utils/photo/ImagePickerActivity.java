/*
 * Lists the gallery's picture paths, newest first, in a grid, lets the user tap pictures on and
 * off, and returns the chosen paths. onCreate binds the views and listeners, creates the adapter,
 * then fills images through loadImages. The images and selected lists are shared state: the
 * adapter draws from both, toggle changes selected, and the confirm button copies it into the
 * result. Each thumbnail is decoded off the UI thread at a reduced size and set only if its cell
 * still shows the same path.
 */
package com.beltatra.utils.photo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import vos.hs.R;

/**
 * Picks up to "maxCount" pictures from the device's gallery, newest first. The result holds the
 * chosen files as "photoPickerList" and whether to send the originals as "photoPickerUseSource".
 */
public class ImagePickerActivity extends Activity {
    /**
     * A missing, zero or negative value falls back to DEFAULT_MAX_COUNT (9).
     */
    public static final String EXTRA_MAX_COUNT = "maxCount";
    /**
     * The list extra is an ArrayList<String> in the order the pictures were picked; the use-source
     * extra is the checkbox state.
     */
    public static final String RESULT_LIST = "photoPickerList";
    public static final String RESULT_USE_SOURCE = "photoPickerUseSource";
    private static final int DEFAULT_MAX_COUNT = 9;

    /**
     * Grid position indexes this list directly, both in the adapter and in the item click
     * listener.
     */
    private final ArrayList<String> images = new ArrayList<String>();
    /**
     * Paths in pick order, each at most once, since toggle removes a path that is already present
     * instead of adding it again.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    private int maxCount;
    private Button confirmButton;
    private CheckBox useSourceBox;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT);
        if (maxCount <= 0) {
            maxCount = DEFAULT_MAX_COUNT;
        }
        GridView gridView = (GridView) findViewById(R.id.grid_view_images);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        useSourceBox = (CheckBox) findViewById(R.id.checkbox_use_source);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // A copy, so the extra does not share the live selection list.
                data.putExtra(RESULT_LIST, new ArrayList<String>(selected));
                data.putExtra(RESULT_USE_SOURCE, useSourceBox.isChecked());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // The adapter must exist before loadImages, which calls notifyDataSetChanged on it.
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });
        loadImages();
        // Sets the disabled state and the "0 of max" label before any pick.
        refreshConfirm();
    }

    private void loadImages() {
        Cursor cursor = null;
        try {
            // Reads only the file path column, sorted by DATE_ADDED descending; the query may
            // return null, which the loop guard handles.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA }, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are skipped, so images holds no nulls.
                if (path != null) {
                    images.add(path);
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, getString(R.string.image_picker_no_permission), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        findViewById(R.id.text_no_images).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /** One pick replaces the last when only one is allowed; otherwise picks stop at maxCount. */
    private void toggle(String path) {
        // Example with maxCount 3 and three picks: tapping a picked path removes it; tapping a new
        // one shows the limit toast and returns early, leaving the grid and button as they are.
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (maxCount == 1) {
            selected.clear();
            selected.add(path);
        } else if (selected.size() >= maxCount) {
            Toast.makeText(this, getString(R.string.image_picker_max, maxCount), Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        refreshConfirm();
    }

    /**
     * The label is built from the count and the limit, e.g. 2 and 9.
     */
    private void refreshConfirm() {
        confirmButton.setEnabled(!selected.isEmpty());
        confirmButton.setText(getString(R.string.image_picker_confirm, selected.size(), maxCount));
    }

    private final class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A cell is sized only when first inflated: a third of the grid's width, or 240 px if
            // the grid has no width yet. Recycled cells keep that size.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.grid_image_picker_item, parent, false);
                int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
                convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }
            final String path = images.get(position);
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.image_picker_thumb);
            convertView.findViewById(R.id.image_picker_check).setSelected(selected.contains(path));
            // The tag records the path this cell now shows, for the check in onPostExecute.
            imageView.setTag(path);
            // The placeholder replaces whatever a recycled cell showed until the new thumbnail is
            // ready.
            imageView.setImageResource(R.drawable.photo_placeholder);
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    // The first pass reads only the bounds, without allocating pixels.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int sample = 1;
                    // Doubles sample until the longer side divided by it is at most 256; for
                    // 4000x3000 it goes 1, 2, 4, 8, 16 (4000/16 = 250). When no bounds are read
                    // the sizes are not positive, so sample stays 1.
                    while (Math.max(options.outWidth, options.outHeight) / sample > 256) {
                        sample *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sample;
                    // Returns null if the file cannot be decoded, which onPostExecute ignores.
                    return BitmapFactory.decodeFile(path, options);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A recycled cell may show another picture by now.
                    if (bitmap != null && path.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }.execute();
            return convertView;
        }
    }
}
