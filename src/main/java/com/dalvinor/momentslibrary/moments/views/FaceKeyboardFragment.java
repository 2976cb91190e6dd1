/*
 * Builds the emoji keyboard panel from a layout holding a grid, a delete button and an action
 * button, and forwards each tap to the one listener field. The grid's adapter and its click
 * handler share one list taken from AssetImageLoader when the view is created, so a position means
 * the same emoji in both. height and actionButtonVisible are read only in onCreateView and must be
 * set before the view is created, while listener is read at each tap and can be set or replaced at
 * any time.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.data.AssetImageLoader;
import com.dalvinor.momentslibrary.moments.model.Emoji;

import java.util.List;

/**
 * Emoji panel: a grid of the faces from AssetImageLoader, a delete key and an action (send) key.
 */
public class FaceKeyboardFragment extends Fragment {

    public interface FaceKeyboardListener {
        void onActionClick();

        void onDeleteClick();

        void onEmojiClick(Emoji emoji);
    }

    public FaceKeyboardListener listener;
    /**
     * Panel height in pixels; 0 keeps the container's height.
     */
    public int height;
    /**
     * Read only when the view is created; afterwards show or hide actionButton directly.
     */
    public boolean actionButtonVisible = true;
    /**
     * Holds the inflated action button once onCreateView has run; null before.
     */
    public View actionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moments_face_keyboard, container, false);
        // Full width at the given height; with 0 the params from inflating against container stay.
        if (height > 0) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        final List<Emoji> emojis = AssetImageLoader.getInstance(getActivity().getApplicationContext()).images;
        GridView grid = (GridView) view.findViewById(R.id.grid_view_faces);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emojis.size();
            }

            @Override
            public Object getItem(int position) {
                return emojis.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
                // Each face is a 36 dp square, scaled to fit whole inside it.
                int size = (int) (36 * parent.getResources().getDisplayMetrics().density);
                imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Decodes on each bind, including when a recycled cell is bound to a new position.
                imageView.setImageBitmap(AssetImageLoader.getInstance(parent.getContext().getApplicationContext()).loadBitmap(emojis.get(position)));
                return imageView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps arriving while no listener is set are dropped, as for the two buttons
                // below.
                if (listener != null) {
                    listener.onEmojiClick(emojis.get(position));
                }
            }
        });
        view.findViewById(R.id.button_face_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick();
                }
            }
        });
        actionButton = view.findViewById(R.id.button_face_action);
        // GONE takes the button out of the layout rather than leaving a blank gap.
        actionButton.setVisibility(actionButtonVisible ? View.VISIBLE : View.GONE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionClick();
                }
            }
        });
        return view;
    }
}
