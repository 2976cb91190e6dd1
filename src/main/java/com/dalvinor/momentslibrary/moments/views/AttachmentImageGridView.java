/*
 * Shows the image attachments of one Moment in a three-column grid whose height covers every row,
 * with an optional add tile after them. setMoment installs the inner ImageAdapter once and after
 * that only notifies it, as setAddMode does, so each layout pass reads the current moment and
 * addMode. Positions below imageCount() map to the n-th ImageAttachment through imageAt, skipping
 * other attachment kinds. The one position past them is the add tile, and clicks are routed by the
 * same split.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.beltatra.utils.ImageDownloader;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.data.ApiHelper;
import com.dalvinor.momentslibrary.moments.model.Attachment;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.utils.HashUtils;

import java.io.File;

/**
 * The pictures of a moment in three columns, each from its cache file or else downloaded small
 * into it. In add mode a "+" tile follows them while fewer than nine are attached.
 */
public class AttachmentImageGridView extends GridView {

    /**
     * Receives the index among image attachments, which is also the grid position, since only
     * images and the trailing add tile are shown.
     */
    public interface OnClickImageListener {
        void onClickImage(int index);
    }

    private static final int MAX_IMAGES = 9;

    /**
     * Null until the first setMoment; setAddMode before that only stores the flag, which the
     * adapter reads once it exists.
     */
    public BaseAdapter adapter;
    private Moment moment;
    private boolean addMode;
    private OnClickListener addListener;
    private OnClickImageListener imageListener;

    public AttachmentImageGridView(Context context) {
        this(context, null);
    }

    public AttachmentImageGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(3);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        // 4 dp converted to pixels, e.g. 8 px at density 2.0; the cast truncates any fraction.
        int spacing = (int) (4 * getResources().getDisplayMetrics().density);
        setHorizontalSpacing(spacing);
        setVerticalSpacing(spacing);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to imageCount()-1 are pictures; any later position can only be the
                // add tile, which exists only in add mode.
                if (position < imageCount()) {
                    if (imageListener != null) {
                        imageListener.onClickImage(position);
                    }
                } else if (addListener != null) {
                    addListener.onClick(view);
                }
            }
        });
    }

    public void setAddMode(boolean addMode) {
        this.addMode = addMode;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setMoment(Moment moment) {
        this.moment = moment;
        if (adapter == null) {
            adapter = new ImageAdapter();
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnClickAddListener(OnClickListener listener) {
        this.addListener = listener;
    }

    public void setOnClickImageListener(OnClickImageListener listener) {
        this.imageListener = listener;
    }

    /**
     * Recounts on every call by walking all attachments, so the adapter follows changes to the
     * moment's list once notifyDataSetChanged runs; 0 when no moment is set.
     */
    final int imageCount() {
        if (moment == null) {
            return 0;
        }
        int count = 0;
        for (Attachment attachment : moment.getAttachments()) {
            if (attachment instanceof ImageAttachment) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts only images: index is decremented just when an image is passed, so for attachments
     * [link, image A, image B] index 1 skips the link, decrements at A and returns B. Expects a
     * non-null moment and returns null past the last image.
     */
    private ImageAttachment imageAt(int index) {
        for (Attachment attachment : moment.getAttachments()) {
            if (attachment instanceof ImageAttachment && index-- == 0) {
                return (ImageAttachment) attachment;
            }
        }
        return null;
    }

    /**
     * Tall enough for every row, so the grid can sit inside a list or a scroll view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a very large size lets GridView grow to hold all rows; the value is shifted
        // right by two because a measure spec keeps its mode in the top two bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    final class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int count = imageCount();
            // In add mode one extra slot follows the images while fewer than 9 exist: 3 images
            // give 4 cells, 9 images give 9.
            return addMode && count < MAX_IMAGES ? count + 1 : count;
        }

        @Override
        public Object getItem(int position) {
            // Null for the add tile.
            return position < imageCount() ? imageAt(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every cell is an ImageView, so recycled views move freely between picture cells and
            // the add tile.
            ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            // Each cell is 96 dp tall; its width comes from the grid's stretched columns.
            int size = (int) (96 * getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (position >= imageCount()) {
                // Cancels any download tied to this recycled view so it does not replace the add
                // icon.
                ImageDownloader.cancelDownload(imageView);
                imageView.setImageResource(R.drawable.moments_ic_add);
                return imageView;
            }
            ImageAttachment image = imageAt(position);
            File cacheFile = image.getCacheFile();
            if (cacheFile.isFile()) {
                ImageDownloader.cancelDownload(imageView);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Samples by the larger side over 512, e.g. 2048x1536 gives 4 and decodes near
                // 512x384; anything under 1024 stays at 1. BitmapFactory rounds the value down to
                // a power of two, so 1536 gives 3, used as 2.
                options.inSampleSize = Math.max(1, Math.max(image.width, image.height) / 512);
                imageView.setImageBitmap(BitmapFactory.decodeFile(cacheFile.getPath(), options));
            } else {
                // Not cached yet: shows the server's small version, keyed by the hash of the file
                // path.
                ImageDownloader.getInstance().displayImage(ApiHelper.getInstance().getSmallImageUrl(image.filePath),
                        HashUtils.hash(image.filePath), imageView);
            }
            return imageView;
        }
    }
}
