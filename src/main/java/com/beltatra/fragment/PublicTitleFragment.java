/*
 * A title bar fragment with back, close, action, sliding-menu, more and search controls, plus a
 * title, a subtitle and a progress bar. Flags and texts set before the view exists decide the
 * initial visibility and text in onCreateView. The setters called afterwards update both the flag
 * and the view; they touch the views directly, so onCreateView must have run first. Every click
 * ends in onClick, which maps the clicked view to a callback on clickListener. TitleClickListener
 * routes the back, close and action callbacks to three abstract methods.
 */
package com.beltatra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltatra.utils.views.ColorImageView;

import vos.hs.R;

public class PublicTitleFragment
        extends Fragment
        implements View.OnClickListener {
    /**
     * Read only in onCreateView; changing it later does not update a view that already exists.
     */
    public boolean searchVisible;
    public boolean slidingMenuVisible;
    public boolean slidingMenuShown;
    /**
     * Applied only in onCreateView or through setTitle; a null title keeps the layout's own text.
     */
    public String title;
    public boolean moreVisible;
    /**
     * When null, every click is ignored.
     */
    public OnTitleClickListener clickListener;
    /**
     * Public views that callers can reach after onCreateView has run; they are null before then.
     */
    public ColorImageView searchImage;
    public ColorImageView slidingMenuImage;
    private Button backButton;
    private Button closeButton;
    private Button actionButton;
    private TextView titleText;
    private TextView subTitleText;
    private ColorImageView chatBackImage;
    private boolean backVisible;
    private boolean closeVisible;
    /**
     * Read in onCreateView for the initial visibility; setActionVisible keeps it in step
     * afterwards.
     */
    private boolean actionVisible;
    /**
     * Read in onCreateView for the initial visibility; setProgressVisible keeps it in step
     * afterwards.
     */
    private boolean progressVisible;
    private ColorImageView moreImage;
    private ProgressBar progress;
    private String subTitle;
    private String actionText;

    public PublicTitleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_public_title, container,
                false);
        this.backButton = (Button) rootView.findViewById(R.id.button_back);
        this.backButton.setOnClickListener(this);
        this.closeButton = (Button) rootView.findViewById(R.id.button_close);
        this.closeButton.setOnClickListener(this);
        this.chatBackImage = (ColorImageView) rootView.findViewById(R.id.button_chat_back);
        this.chatBackImage.setOnClickListener(this);
        // Each icon is tinted with the title_image_color resource.
        this.chatBackImage.setTinColor(this.getResources().getColor(R.color.title_image_color));
        this.actionButton = (Button) rootView.findViewById(R.id.button_action);
        this.actionButton.setOnClickListener(this);
        this.slidingMenuImage = (ColorImageView) rootView.findViewById(R.id.image_sliding_menu);
        this.slidingMenuImage.setOnClickListener(this);
        this.slidingMenuImage.setTinColor(this.getResources().getColor(R.color.title_image_color));
        this.moreImage = (ColorImageView) rootView.findViewById(R.id.image_view_more);
        this.moreImage.setOnClickListener(this);
        this.moreImage.setTinColor(this.getResources().getColor(R.color.title_image_color));
        this.searchImage = (ColorImageView) rootView.findViewById(R.id.image_view_search);
        this.searchImage.setOnClickListener(this);
        this.searchImage.setTinColor(this.getResources().getColor(R.color.title_image_color));
        this.titleText = (TextView) rootView.findViewById(R.id.text_title);
        this.subTitleText = (TextView) rootView.findViewById(R.id.text_sub_title);
        this.progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The progress bar and the action button use INVISIBLE, so they keep their space; the
        // sliding-menu, more and search icons and the subtitle use GONE and collapse.
        this.progress.setVisibility(this.progressVisible ? View.VISIBLE : View.INVISIBLE);
        this.actionButton.setVisibility(this.actionVisible ? View.VISIBLE : View.INVISIBLE);
        this.slidingMenuImage.setVisibility(this.slidingMenuVisible ? View.VISIBLE : View.GONE);
        this.moreImage.setVisibility(this.moreVisible ? View.VISIBLE : View.GONE);
        this.searchImage.setVisibility(this.searchVisible ? View.VISIBLE : View.GONE);
        // The subtitle shows only when it is non-null and non-empty; an empty string leaves it
        // gone.
        this.subTitleText.setVisibility(this.subTitle != null && this.subTitle.length() > 0 ? View.VISIBLE : View.GONE);
        if (this.subTitle != null) {
            this.subTitleText.setText(this.subTitle);
        }
        if (this.title != null) {
            this.titleText.setText(this.title);
        }
        if (this.actionText != null) {
            this.actionButton.setText(this.actionText);
        }
        // Taps on the bar's own background also reach onClick, but they match no branch there, so
        // no callback fires.
        rootView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The back button and the chat-back image both lead to onBackClick; each branch tests one
        // view, so a click fires at most one callback.
        if ((view == this.backButton || view == this.chatBackImage) && this.clickListener != null) {
            this.clickListener.onBackClick();
        }
        if (view == this.closeButton && this.clickListener != null) {
            this.clickListener.onCloseClick();
        }
        if (view == this.actionButton && this.clickListener != null) {
            this.clickListener.onActionClick();
        }
        if (view == this.slidingMenuImage && this.clickListener != null) {
            this.clickListener.onSlidingMenuClick();
        }
        if (view == this.moreImage && this.clickListener != null) {
            this.clickListener.onMoreClick();
        }
        if (view == this.searchImage && this.clickListener != null) {
            this.clickListener.onSearchClick();
        }
    }

    /**
     * Like the other setters here, this needs onCreateView to have run, because it dereferences a
     * view field that is null before then.
     */
    public final void setProgressVisible(boolean visible) {
        this.progressVisible = visible;
        this.progress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setCloseVisible(boolean visible) {
        this.closeVisible = visible;
        this.closeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setActionVisible(boolean visible) {
        this.actionVisible = visible;
        this.actionButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The back button and the chat-back image are shown or collapsed together, using GONE rather
     * than INVISIBLE.
     */
    public final void setBackVisible(boolean visible) {
        this.backVisible = visible;
        this.backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.chatBackImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setMoreVisible(boolean visible) {
        this.moreVisible = visible;
        this.moreImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null title is stored but leaves the displayed text unchanged.
     */
    public final void setTitle(String title) {
        this.title = title;
        if (title != null) {
            this.titleText.setText(this.title);
        }
    }

    /**
     * A null text is stored but leaves the button's current label.
     */
    public final void setActionText(String actionText) {
        this.actionText = actionText;
        if (actionText != null) {
            this.actionButton.setText(this.actionText);
        }
    }

    /**
     * Background resource 0 removes the button's background drawable; the text takes the tin_color
     * resource.
     */
    public final void resetActionButtonStyle() {
        this.actionButton.setBackgroundResource(0);
        this.actionButton.setTextColor(this.getResources().getColor(R.color.tin_color));
    }

    /**
     * Only onBackClick and onActionClick must be implemented; the rest default to no-ops. onClick
     * here fires back, close, action, sliding menu, more and search, but never the title,
     * sub-action, double-click or long-click callbacks.
     */
    public static interface OnTitleClickListener {
        public void onBackClick();

        public default void onCloseClick() {
        }

        public void onActionClick();

        public default void onSlidingMenuClick() {
        }

        public default void onMoreClick() {
        }

        public default void onSearchClick() {
        }

        public default void onTitleClick() {
        }

        public default void onSubActionClick() {
        }

        public default void onTitleDoubleClick() {
        }

        public default void onTitleLongClick() {
        }
    }

    /**
     * Adds no members of its own; it only names the same callback set.
     */
    public static interface TitleFragmentCallback extends OnTitleClickListener {
    }

    /**
     * The web container's listener: the action button, back and close go to the page's own handlers.
     */
    public static abstract class TitleClickListener implements OnTitleClickListener {
        /**
         * Close clicks go to onCloseIfCatched; the sliding-menu, more and search clicks keep the
         * interface's empty defaults.
         */
        public abstract void onRightActionPressed();

        public abstract void onBackPressed();

        public abstract void onCloseIfCatched();

        @Override
        public void onBackClick() {
            onBackPressed();
        }

        @Override
        public void onCloseClick() {
            onCloseIfCatched();
        }

        @Override
        public void onActionClick() {
            onRightActionPressed();
        }
    }

}
