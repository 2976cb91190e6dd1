/*
 * Builds one page per index from two parallel string-list extras, and creates each page's views
 * only when the ViewPager asks for it. The adapter gives each page a PageHolder, and load() either
 * shows the local thumbnail and downloads the full picture through ImageDownloader, or decodes a
 * local file on a background AsyncTask. Either path ends in FullImageLoadCallback, which hides the
 * page's progress bar and sets the holder's loaded flag. The page counter is refreshed by the
 * page-change listener and once at the end of onCreate.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltatra.photoView.PhotoViewController;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.Md5;

import java.io.File;
import java.util.ArrayList;

import vos.hs.R;

/**
 * Pages through pictures full screen. Each page first shows its local thumbnail, then the full
 * picture (downloaded when it is remote); a tap closes the browser.
 * Extras: imageBrowserImagesUrl (optional remote urls), imageBrowserThumbsLocalFile (local files,
 * parallel to the urls) and imageBrowserDefaultIndex.
 */
public class ImageBrowserActivity extends BaseFragmentActivity {
    public static final String EXTRA_IMAGES_URL = "imageBrowserImagesUrl";
    public static final String EXTRA_THUMBS_LOCAL_FILE = "imageBrowserThumbsLocalFile";
    public static final String EXTRA_DEFAULT_INDEX = "imageBrowserDefaultIndex";

    /** Set to take page taps instead of closing the browser. */
    PhotoViewController.OnTapListener tapHandler;
    private ViewPager viewPager;
    private TextView indexText;
    private final ArrayList<ImageItem> items = new ArrayList<ImageItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindServiceEnabled = false;
        registerReceiverEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        indexText = (TextView) findViewById(R.id.text_page_index);

        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGES_URL);
        ArrayList<String> thumbs = getIntent().getStringArrayListExtra(EXTRA_THUMBS_LOCAL_FILE);
        // The longer list sets the page count, so 3 urls and 2 thumbs give 3 pages, and the third
        // page has a null thumb.
        int count = Math.max(urls != null ? urls.size() : 0, thumbs != null ? thumbs.size() : 0);
        for (int i = 0; i < count; i++) {
            String url = urls != null && i < urls.size() ? urls.get(i) : null;
            String thumb = thumbs != null && i < thumbs.size() ? thumbs.get(i) : null;
            items.add(new ImageItem(url, thumb));
        }

        viewPager.setAdapter(new ViewPagerAdapter(this));
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        int index = getIntent().getIntExtra(EXTRA_DEFAULT_INDEX, 0);
        // An out-of-range index is ignored and the pager stays on page 0.
        if (index >= 0 && index < items.size()) {
            viewPager.setCurrentItem(index, false);
        }
        // Called directly because no page-change event fires when the pager stays on page 0, so
        // the counter would otherwise stay unset.
        showIndex(viewPager.getCurrentItem());
    }

    private void showIndex(int position) {
        // With a single picture the counter is hidden; otherwise position 2 of 5 reads "3/5".
        indexText.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
        indexText.setText((position + 1) + "/" + items.size());
    }

    @Override
    protected void onDelayedAction() {
    }

    @Override
    protected void onIntentReceived(Intent intent) {
    }

    @Override
    protected void configureFilter(IntentFilter filter) {
    }

    /** Where a picture comes from: a remote url, or only a local file. */
    static final class ImageInfo {
        final boolean remote;
        private final String url;
        final String localFile;

        ImageInfo(String url, String localFile) {
            // A null or empty url makes the item local-only, so it is decoded from localFile and
            // never downloaded.
            this.remote = url != null && url.length() > 0;
            this.url = url;
            this.localFile = localFile;
        }

        String getUrl() {
            return url;
        }
    }

    static final class ImageItem {
        private final ImageInfo info;

        ImageItem(String url, String thumb) {
            info = new ImageInfo(url, thumb);
        }

        ImageInfo getImageInfo() {
            return info;
        }

        /** The cache key of the full picture. */
        String getImageKey() {
            // Only called for remote items here, where the url is non-empty.
            return Md5.encode(info.getUrl());
        }
    }

    /**
     * Per-page state shared by load() and the load callbacks; FullImageLoadCallback hides progress
     * and sets loaded.
     */
    static final class PageHolder {
        ImageView imageView;
        ProgressBar progress;
        ImageItem item;
        boolean loaded;
        PhotoViewController controller;
    }

    /**
     * Each page is inflated fresh, and the page view itself is the key object returned to the
     * pager.
     */
    final class ViewPagerAdapter extends PagerAdapter {
        final ImageBrowserActivity activity;

        ViewPagerAdapter(ImageBrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check works because instantiateItem returns the inflated page view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(activity).inflate(R.layout.page_image_browser, container, false);
            final PageHolder holder = new PageHolder();
            holder.imageView = (ImageView) page.findViewById(R.id.image_view);
            holder.progress = (ProgressBar) page.findViewById(R.id.progress);
            holder.item = items.get(position);
            holder.controller = new PhotoViewController(holder.imageView);
            // CloseOnTapListener reads activity.tapHandler at tap time, so a handler set after the
            // page exists still takes effect.
            holder.controller.setOnTapListener(new CloseOnTapListener(this));
            container.addView(page);
            load(holder);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private void load(final PageHolder holder) {
        final ImageInfo info = holder.item.getImageInfo();
        // Stays visible until FullImageLoadCallback hides it on either success or failure.
        holder.progress.setVisibility(View.VISIBLE);
        // The local thumbnail shows at once while the full picture loads.
        if (info.remote && info.localFile != null && new File(info.localFile).exists()) {
            Bitmap thumb = BitmapFactory.decodeFile(info.localFile);
            // A failed decode reaches the callback as a failure with a null bitmap.
            new ThumbnailLoadCallback(holder).onLoadComplete(thumb != null, thumb);
        }
        if (info.remote) {
            ImageDownloader.getInstance().displayImage(info.getUrl(), holder.item.getImageKey(),
                    holder.imageView, false, new FullImageLoadCallback(holder));
        } else {
            // The decode runs off the main thread, and onPostExecute returns to it so the callback
            // can touch the views.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    // No local file yields null, which the callback treats as a failure and
                    // answers with the fail placeholder.
                    return info.localFile != null ? decodeFitting(info.localFile) : null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    new FullImageLoadCallback(holder).onLoadComplete(bitmap != null, bitmap);
                }
            }.execute();
        }
    }

    /** Decodes a local picture at no more than twice the screen's larger side. */
    private Bitmap decodeFitting(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds it only fills outWidth and outHeight; if the file can't be read
        // they are -1, the loop never runs and sample stays 1.
        BitmapFactory.decodeFile(path, options);
        int limit = 2 * Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        // Halves until the larger side fits, e.g. a 1080x1920 screen gives limit 3840, and an
        // 8000-pixel side goes 8000, 4000, 2000, ending at sample 4.
        while (Math.max(options.outWidth, options.outHeight) / sample > limit) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
