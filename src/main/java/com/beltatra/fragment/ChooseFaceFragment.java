/*
 * Splits FaceManager's face list into pages, one GridView per page, and builds all the pages up
 * front for a ViewPager. Taps go to faceListener as a face, delete or send. The page dots and the
 * pager update each other. The panel height can be set before or after the view exists, because
 * applyPanelHeight runs both when the height is set and once the view is first posted.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.beltatra.message.FaceManager;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.views.PagePoints;

import java.util.ArrayList;

import vos.hs.R;

/**
 * The face panel of the chat input: pages of 7-by-3 faces from FaceManager, the last cell of each
 * page deleting, with page dots and a send button below.
 */
public class ChooseFaceFragment extends Fragment {
    private static final int GRID_COL = 7;
    private static final int GRID_ROW = 3;
    /**
     * 7 × 3 = 21 cells, with the last one kept for delete, so each page shows 20 faces.
     */
    private static final int PAGE_FACES = GRID_COL * GRID_ROW - 1;

    public interface OnFaceInputListener {
        void onFaceSelected(FaceManager.Face face);

        void onDeleteClicked();

        void onSendClicked();
    }

    /**
     * Set by the host; while it is null, taps on faces, delete and send do nothing.
     */
    public OnFaceInputListener faceListener;
    /**
     * Zero means no height has been given yet, and applyPanelHeight leaves the layout alone until
     * it is positive.
     */
    private int panelHeight = 0;
    private View rootView;
    ViewPager viewPager;
    PagePoints pagePoints;

    public ChooseFaceFragment() {
    }

    /**
     * The panel takes the keyboard's height, so switching between them does not move the input.
     */
    public final void setPanelHeight(int height) {
        // Storing the height lets a value given before onCreateView be applied later by the posted
        // call.
        panelHeight = height;
        applyPanelHeight();
    }

    private void applyPanelHeight() {
        if (rootView != null && panelHeight > 0) {
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            // Params can be null if the view has none yet; the height is then left unset.
            if (params != null) {
                params.height = panelHeight;
                rootView.setLayoutParams(params);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choose_face, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.face_pager);
        pagePoints = (PagePoints) rootView.findViewById(R.id.face_points);
        rootView.findViewById(R.id.button_send_face).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faceListener != null) {
                    faceListener.onSendClicked();
                }
            }
        });

        final ArrayList<FaceManager.Face> faces = FaceManager.getInstance().getFaces();
        // Ceiling division: 45 faces give (45 + 19) / 20 = 3 pages holding 20, 20 and 5 faces. An
        // empty list gives no pages.
        int pageCount = (faces.size() + PAGE_FACES - 1) / PAGE_FACES;
        final ArrayList<View> pages = new ArrayList<View>();
        for (int i = 0; i < pageCount; i++) {
            GridView gridView = new GridView(getActivity());
            // The end index is clamped, so the last page of the example takes faces 40 to 44.
            // Copying gives each page its own list for its adapter and click handler.
            final ArrayList<FaceManager.Face> pageFaces = new ArrayList<FaceManager.Face>(
                    faces.subList(i * PAGE_FACES, Math.min(faces.size(), (i + 1) * PAGE_FACES)));
            gridView.setAdapter(new FaceAdapter(getActivity(), pageFaces));
            gridView.setNumColumns(GRID_COL);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (faceListener == null) {
                        return;
                    }
                    // The cell after a page's faces is the delete key.
                    if (position >= pageFaces.size()) {
                        // On a page with 5 faces the delete cell is at position 5, right after the
                        // last face, not in the 21st slot.
                        faceListener.onDeleteClicked();
                    } else {
                        faceListener.onFaceSelected(pageFaces.get(position));
                    }
                }
            });
            pages.add(gridView);
        }

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The pages are built once, so the count never changes while the adapter is in
                // use.
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The prebuilt view itself is returned as the page key, which is why
                // isViewFromObject compares by identity.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The view is only detached, not discarded, so it is added back unchanged when the
                // user scrolls back.
                container.removeView(pages.get(position));
            }
        });
        if (pageCount <= 1) {
            // INVISIBLE keeps the dots' space, so the layout does not shift when there is only one
            // page or none.
            pagePoints.setVisibility(View.INVISIBLE);
        } else {
            pagePoints.setVisibility(View.VISIBLE);
            pagePoints.setPageCount(pageCount);
            pagePoints.setPageIndex(0);
            // A tap on a dot moves the pager, and the page listener below moves the dots, which
            // keeps both in step.
            pagePoints.setOnPointClick(new PagePoints.OnPointClickListener() {
                @Override
                public void onPointClick(int index) {
                    viewPager.setCurrentItem(index);
                }
            });
        }
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagePoints.setPageIndex(position);
            }
        });
        // Posted so the stored height is applied after the view is attached, which covers a
        // setPanelHeight call made before onCreateView.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                applyPanelHeight();
            }
        });
        return rootView;
    }

    private static final class FaceAdapter extends BaseAdapter {
        private final Context context;
        private final ArrayList<FaceManager.Face> faces;
        private final int cellSize;

        FaceAdapter(Context context, ArrayList<FaceManager.Face> faces) {
            this.context = context;
            this.faces = faces;
            // Each cell is 40 dp tall, converted to pixels for the device's density.
            this.cellSize = DisplayUtils.dipToPx(context, 40.0f);
        }

        @Override
        public int getCount() {
            // One more than the faces, for the delete cell.
            return faces.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The delete cell has no face, so it yields null.
            return position < faces.size() ? faces.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            // The image is set on every call because a recycled cell may still show the delete
            // icon or another face.
            if (position < faces.size()) {
                imageView.setImageBitmap(FaceManager.getInstance().loadBitmap(faces.get(position)));
            } else {
                imageView.setImageResource(R.drawable.chat_face_delete);
            }
            return imageView;
        }
    }
}
