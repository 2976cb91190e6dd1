/*
 * Drives the feed from the shared MomentManager: onCreate reads the extras, sets the manager's
 * currentKey, builds the header and list, and loads the first page; scrolling to the end pages
 * older moments and a compose result loads newer ones. Every load callback and the adapter share
 * the moments list and the loading and hasMore flags. The activity also sets itself as the
 * manager's publish listener, so listed moments still being sent turn published or failed in
 * place. The notices bar counts stored messages past the read cursor kept in MomentsConfig.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatra.utils.DateUtils;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.data.ApiHelper;
import com.dalvinor.momentslibrary.moments.data.MessageDbHelper;
import com.dalvinor.momentslibrary.moments.data.MessageDbManager;
import com.dalvinor.momentslibrary.moments.data.MomentCallbacks;
import com.dalvinor.momentslibrary.moments.data.MomentManager;
import com.dalvinor.momentslibrary.moments.data.MomentsConfig;
import com.dalvinor.momentslibrary.moments.helper.EmojiSpanner;
import com.dalvinor.momentslibrary.moments.model.Attachment;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Notice;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;
import com.dalvinor.momentslibrary.moments.views.AttachmentImageGridView;
import com.dalvinor.momentslibrary.moments.views.AttachmentLinkView;
import com.dalvinor.momentslibrary.moments.views.CommentFragment;
import com.dalvinor.momentslibrary.moments.views.VideoAttachmentView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The moments feed, titled by the "momentsName" extra and limited to the tag of "momentsTagId"
 * when one is given: each moment with its pictures, video or link, place, praises and comments;
 * a bar for unread notices; a button to publish. Opening it marks the moments read.
 */
public class MomentsActivity extends FragmentActivity {
    /**
     * Tag key passed to every load; null means the untagged feed.
     */
    private String key;
    /**
     * Rows in display order; newer loads are put in front and older pages appended, and the
     * adapter reads this list directly, so each change is followed by notifyDataSetChanged.
     */
    private final List<Moment> moments = new ArrayList<>();
    private MomentAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private TextView noticesView;
    private FrameLayout commentLayout;
    /**
     * Set while the first page or an older page is loading, so further scroll events don't start a
     * second older load.
     */
    private boolean loading;
    /**
     * Turns false once a load yields no new moments, which stops loadOlder from paging.
     */
    private boolean hasMore = true;
    /**
     * Kept so onDestroy can tell whether the manager's listener is still this activity's own.
     */
    private MomentCallbacks.Callback publishListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments);
        String name = getIntent().getStringExtra("momentsName");
        ((TextView) findViewById(R.id.text_view_moments_title)).setText(name != null ? name : getString(R.string.string_moments_title));
        long tagId = getIntent().getLongExtra("momentsTagId", -1L);
        // Example: a missing extra gives -1 and a null key, 42 gives "42"; zero also counts as no
        // tag.
        key = tagId > 0 ? String.valueOf(tagId) : null;
        // The manager is shared, so the most recently created feed decides this key.
        MomentManager.getInstance().currentKey = key;

        listView = (ListView) findViewById(R.id.list_view_moments);
        emptyView = (TextView) findViewById(R.id.text_view_moments_empty);
        noticesView = (TextView) findViewById(R.id.text_view_moments_notices);
        commentLayout = (FrameLayout) findViewById(R.id.layout_moments_comment);

        // Inflated against the list for its layout params but not attached; addHeaderView below
        // adds it as a non-selectable first row.
        View header = LayoutInflater.from(this).inflate(R.layout.view_moments_header, listView, false);
        ((ImageView) header.findViewById(R.id.image_view_moments_cover)).setImageResource(MomentsSdk.getInstance().coverIcon);
        final TextView meView = (TextView) header.findViewById(R.id.text_view_moments_me);
        if (MomentManager.getInstance().getUserId() != null) {
            // Shows the local name at once; the fetched profile replaces it when it arrives.
            meView.setText(MomentManager.getInstance().getMe().getName());
            // The signed-in user's moments profile names them in praises and comments.
            MomentManager.getInstance().fetchUserInfo(MomentManager.getInstance().getUserId(), new MomentsConfig.UserInfoListener() {
                @Override
                public void onUserInfo(MomentsConfig.UserInfo userInfo) {
                    meView.setText(userInfo.getUser().getName());
                }
            });
        }
        listView.addHeaderView(header, null, false);
        adapter = new MomentAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header counts in totalItemCount, so this fires when the last moment row is
                // on screen; requiring a non-empty list keeps loadOlder's moments.get(size - 1) in
                // range.
                if (moments.size() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadOlder();
                }
            }
        });

        findViewById(R.id.button_publish_moment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MomentsActivity.this, MomentAddActivity.class);
                // hasExtra forwards the raw extra even when it is zero or negative, so the compose
                // screen gets the same value this screen was opened with.
                if (getIntent().hasExtra("momentsTagId")) {
                    intent.putExtra("momentsTagId", getIntent().getLongExtra("momentsTagId", -1L));
                }
                startActivityForResult(intent, MomentAddActivity.REQUEST_CODE);
            }
        });
        noticesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotices();
            }
        });

        // Without a signed-in user nothing loads and no publish listener is set; the empty text
        // takes the list's place.
        if (MomentManager.getInstance().getUserId() == null) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        // Also blocks loadOlder until the first page is shown.
        loading = true;
        MomentManager.getInstance().loadMoments(key, new MomentCallbacks.Callback() {
            @Override
            public void onMoments(List<Moment> list, boolean success) {
                loading = false;
                // The result replaces the list whatever success is.
                showMoments(list);
            }
        });
        // A listed moment waiting to be published shows the result of its publish.
        MomentManager.getInstance().publishListener = publishListener = new MomentCallbacks.Callback() {
            @Override
            public void onMoments(List<Moment> list, boolean success) {
                // Matches by uniqueId because the listed copy may still lack a server id (bind
                // shows it as publishing while newsId <= 0); list.get(0) is the moment whose
                // publish finished, and on failure deleted makes bind show the failed text instead
                // of a time.
                for (Moment moment : moments) {
                    if (list.get(0).uniqueId.equals(moment.uniqueId)) {
                        moment.newsId = list.get(0).newsId;
                        moment.cursorId = list.get(0).cursorId;
                        moment.deleted = !success;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        };
        MomentsSdk.fetchMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNotices();
    }

    @Override
    protected void onDestroy() {
        // A feed created later replaces the shared listener; clearing only our own leaves that one
        // working.
        if (MomentManager.getInstance().publishListener == publishListener) {
            MomentManager.getInstance().publishListener = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MomentAddActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            // The new moment is stored before this result arrives; it goes on top of the list.
            long topId = 0;
            for (Moment moment : moments) {
                topId = Math.max(topId, moment.commentCount);
            }
            MomentManager.getInstance().loadNewerMoments(key, topId, new MomentCallbacks.Callback() {
                @Override
                public void onMoments(List<Moment> list, boolean success) {
                    // Returned moments go before the current rows; the list is forced visible
                    // because it may have been empty before.
                    moments.addAll(0, list);
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Shows the newest page and marks it read.
     */
    final void showMoments(List<Moment> list) {
        // Replaces rather than merges, so a reload drops any older pages; hasMore resets from
        // whether this page had anything.
        moments.clear();
        moments.addAll(list);
        hasMore = list.size() > 0;
        adapter.notifyDataSetChanged();
        boolean empty = moments.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        // The highest cursor among shown moments marks them read; example cursors 5, 9 and 7 give
        // 9, and an empty list passes 0.
        long maxCursor = 0;
        for (Moment moment : moments) {
            maxCursor = Math.max(maxCursor, moment.cursorId);
        }
        MomentsConfig.getInstance().updateMaxMomentCursor(maxCursor);
        updateNotices();
    }

    final void loadOlder() {
        // Also returns while the first page is loading, since loading is set then too.
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        // The last row is the oldest shown moment; the scroll check guarantees the list is not
        // empty here.
        MomentManager.getInstance().loadOlderMoments(key, moments.get(moments.size() - 1), new MomentCallbacks.Callback() {
            @Override
            public void onMoments(List<Moment> list, boolean success) {
                loading = false;
                // Rows already listed are skipped by uniqueId so a returned page that overlaps the
                // list adds no duplicates.
                HashSet<String> shown = new HashSet<>();
                for (Moment moment : moments) {
                    shown.add(moment.uniqueId);
                }
                int added = 0;
                for (Moment moment : list) {
                    if (!shown.contains(moment.uniqueId)) {
                        moments.add(moment);
                        added++;
                    }
                }
                // A page made only of duplicates ends paging just like an empty page.
                hasMore = added > 0;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The bar counts the notices newer than the read cursor.
     */
    final void updateNotices() {
        // With no messages user there is no notice store to count from, so the bar stays hidden.
        if (MessageDbManager.getInstance().userId == null) {
            noticesView.setVisibility(View.GONE);
            return;
        }
        int count = MessageDbManager.getInstance().getDbHelper().countMessagesAfter(MomentsConfig.getInstance().maxMessageCursor);
        noticesView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // The text is set even while hidden so it is current when the bar next shows.
        noticesView.setText(getString(R.string.string_moments_new_notices, count));
    }

    /**
     * Shows the latest notice and marks every notice read.
     */
    final void showNotices() {
        MessageDbHelper dbHelper = MessageDbManager.getInstance().getDbHelper();
        Notice notice = dbHelper.getLatestMessage();
        MomentsConfig config = MomentsConfig.getInstance();
        // Marks every stored notice read by moving the read cursor up to the latest one; Math.max
        // keeps it from moving back.
        config.maxMessageCursor = Math.max(config.maxMessageCursor, dbHelper.getLatestCursorId());
        config.saver.reset();
        config.saver.scheduleTimeout(500);
        updateNotices();
        // The cursor is moved even when no notice is found, so the read state is updated either
        // way.
        if (notice == null) {
            return;
        }
        // Every type other than COMMENT gets the praise text; a comment notice with null content
        // shows with empty text.
        String text = notice.type == Notice.NoticeType.COMMENT
                ? getString(R.string.string_moments_notice_comment, notice.sender.getName(), notice.content == null ? "" : notice.content)
                : getString(R.string.string_moments_notice_praise, notice.sender.getName());
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.string_ok, null).show();
    }

    final boolean isMine(User user) {
        String me = MomentManager.getInstance().getUserId();
        // False when either the user or the signed-in id is null, so nothing counts as mine while
        // signed out.
        return user != null && me != null && me.equals(user.openId);
    }

    /**
     * Opens the comment bar; a reply when parent is not null.
     */
    final void openCommentBar(final Moment moment, final Comment parent) {
        String hint = parent == null ? getString(R.string.string_moments_comment_hint)
                : getString(R.string.string_moments_reply_hint, parent.user.getName());
        // replace below keeps at most one comment fragment in the bar when it is opened again.
        CommentFragment fragment = new CommentFragment(hint);
        fragment.listener = new CommentFragment.CommentActionListener() {
            @Override
            public void onSend(String text) {
                // Blank input is ignored and the bar stays open.
                if (text.trim().length() == 0) {
                    return;
                }
                MomentManager.getInstance().addComment(moment, text, parent);
                closeCommentBar();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onInputChanged() {
            }

            @Override
            public void onFacesShown() {
            }

            @Override
            public void onFacesHidden() {
            }
        };
        commentLayout.setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets this run after the state is saved without throwing; the
        // change may then be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_moments_comment, fragment).commitAllowingStateLoss();
    }

    final void closeCommentBar() {
        CommentFragment fragment = (CommentFragment) getSupportFragmentManager().findFragmentById(R.id.layout_moments_comment);
        if (fragment != null) {
            // The keyboard is hidden before removal, while the fragment's view still exists.
            fragment.hideKeyboard();
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        commentLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open comment bar; only a second press leaves the feed.
        if (commentLayout.getVisibility() == View.VISIBLE) {
            closeCommentBar();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The comments to show: the stored ones, then replies still being sent.
     */
    static List<Comment> visibleComments(Moment moment) {
        List<Comment> list = new ArrayList<>();
        // No bundle yields an empty list, never null.
        if (moment.commentBundle == null) {
            return list;
        }
        HashSet<String> seen = new HashSet<>();
        List<Comment> all = new ArrayList<>();
        if (moment.commentBundle.comments != null) {
            all.addAll(moment.commentBundle.comments);
        }
        if (moment.commentBundle.replies != null) {
            all.addAll(moment.commentBundle.replies);
        }
        // removed is checked before seen.add, so a removed copy does not claim its uuid and a
        // later live copy with the same uuid still shows; otherwise the first copy wins, so a
        // stored comment hides a pending reply with the same uuid.
        for (Comment comment : all) {
            if (!comment.removed && seen.add(comment.uuid)) {
                list.add(comment);
            }
        }
        return list;
    }

    /**
     * Caches a row's views; the three attachment views start null, are created by bindAttachment
     * the first time the row needs them, and are then reused.
     */
    final class ViewHolder {
        TextView userView;
        TextView contentView;
        FrameLayout attachmentLayout;
        TextView locationView;
        TextView timeView;
        Button deleteButton;
        Button praiseButton;
        Button commentButton;
        TextView praisesView;
        LinearLayout commentsLayout;
        AttachmentImageGridView imageGrid;
        VideoAttachmentView videoView;
        AttachmentLinkView linkView;
    }

    /**
     * Rows are built only from moments; getView rebinds each shown field so recycled rows show the
     * current moment.
     */
    final class MomentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return moments.size();
        }

        @Override
        public Object getItem(int position) {
            return moments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id, so ids shift when rows are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a fresh row inflates and builds its holder; a recycled row keeps the holder in
            // its tag and is rebound below.
            if (convertView == null) {
                convertView = LayoutInflater.from(MomentsActivity.this).inflate(R.layout.view_moments_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.userView = (TextView) convertView.findViewById(R.id.text_view_moment_user);
                holder.contentView = (TextView) convertView.findViewById(R.id.text_view_moment_content);
                holder.attachmentLayout = (FrameLayout) convertView.findViewById(R.id.layout_moment_attachment);
                holder.locationView = (TextView) convertView.findViewById(R.id.text_view_moment_location);
                holder.timeView = (TextView) convertView.findViewById(R.id.text_view_moment_time);
                holder.deleteButton = (Button) convertView.findViewById(R.id.button_moment_delete);
                holder.praiseButton = (Button) convertView.findViewById(R.id.button_moment_praise);
                holder.commentButton = (Button) convertView.findViewById(R.id.button_moment_comment);
                holder.praisesView = (TextView) convertView.findViewById(R.id.text_view_moment_praises);
                holder.commentsLayout = (LinearLayout) convertView.findViewById(R.id.layout_moment_comments);
                convertView.setTag(holder);
            }
            bind((ViewHolder) convertView.getTag(), moments.get(position));
            return convertView;
        }

        private void bind(ViewHolder holder, final Moment moment) {
            // Read once per bind; the click handlers use the value captured here, so callbacks set
            // later are seen only after the row rebinds.
            final MomentsSdk.MomentActions callbacks = MomentsSdk.getInstance().callbacks;
            holder.userView.setText(moment.user != null ? moment.user.getName() : "");
            holder.userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null && moment.user != null) {
                        callbacks.openUser(MomentsActivity.this, moment.user);
                    }
                }
            });
            String content = moment.content == null ? "" : moment.content;
            holder.contentView.setText(EmojiSpanner.buildSpannable(MomentsActivity.this, content, true));
            // Null content counts as empty and hides the view.
            holder.contentView.setVisibility(content.length() > 0 ? View.VISIBLE : View.GONE);
            bindAttachment(holder, moment);

            // Visibility is set on every bind because a recycled row may come from a moment that
            // had a location.
            holder.locationView.setVisibility(moment.location != null ? View.VISIBLE : View.GONE);
            if (moment.location != null) {
                holder.locationView.setText(moment.location.getDisplayAddress());
                holder.locationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callbacks != null) {
                            callbacks.openLocation(MomentsActivity.this, moment.location);
                        }
                    }
                });
            }
            // deleted is set by the publish listener on failure, so it is checked before newsId;
            // newsId <= 0 means the moment has no server id yet.
            if (moment.deleted) {
                holder.timeView.setText(R.string.string_moments_publish_failed);
            } else if (moment.newsId <= 0) {
                holder.timeView.setText(R.string.string_moments_publishing);
            } else {
                holder.timeView.setText(moment.createTime != null ? DateUtils.formatTime(MomentsActivity.this, moment.createTime) : "");
            }

            holder.deleteButton.setVisibility(isMine(moment.user) ? View.VISIBLE : View.GONE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MomentManager.getInstance().deleteMoment(moment);
                    // The row leaves the local list at once, without waiting for deleteMoment's
                    // outcome.
                    moments.remove(moment);
                    notifyDataSetChanged();
                }
            });
            holder.praiseButton.setText(moment.isPraisedByMe() ? R.string.string_moments_cancel_praise : R.string.string_moments_praise);
            holder.praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles: a praised moment is unpraised and the reverse, and the row is
                    // redrawn from isPraisedByMe.
                    MomentManager.getInstance().praiseMoment(moment, !moment.isPraisedByMe());
                    notifyDataSetChanged();
                }
            });
            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCommentBar(moment, null);
                }
            });

            // Example: praisers A and B give "♥ A，B": the heart prefixes the first name and each
            // later name follows the full-width comma.
            StringBuilder praises = new StringBuilder();
            if (moment.praiseInfo != null) {
                for (User user : moment.praiseInfo.users) {
                    praises.append(praises.length() > 0 ? "，" : "♥ ").append(user.getName());
                }
            }
            holder.praisesView.setText(praises);
            holder.praisesView.setVisibility(praises.length() > 0 ? View.VISIBLE : View.GONE);

            // Comment views are rebuilt on each bind, since a recycled row holds another moment's
            // comments.
            holder.commentsLayout.removeAllViews();
            for (final Comment comment : visibleComments(moment)) {
                TextView view = new TextView(MomentsActivity.this);
                String name = comment.user != null ? comment.user.getName() : "";
                // With a parent user the label gets the reply marker and the parent's name before
                // the content separator.
                if (comment.parentUser != null) {
                    name += " 回复 " + comment.parentUser.getName();
                }
                view.setText(EmojiSpanner.buildSpannable(MomentsActivity.this, name + "：" + comment.content, true));
                view.setPadding(8, 4, 8, 4);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Own comments offer only deletion; tapping anyone else's comment opens a
                        // reply to it.
                        if (isMine(comment.user)) {
                            new AlertDialog.Builder(MomentsActivity.this)
                                    .setItems(new String[]{getString(R.string.string_moments_delete)}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MomentManager.getInstance().removeComment(moment, comment);
                                            notifyDataSetChanged();
                                        }
                                    }).show();
                        } else {
                            openCommentBar(moment, comment);
                        }
                    }
                });
                holder.commentsLayout.addView(view);
            }
            // Hidden when no comment survives filtering.
            holder.commentsLayout.setVisibility(holder.commentsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }

        private void bindAttachment(ViewHolder holder, final Moment moment) {
            // Removing all children first detaches the reused view so it can be added again, since
            // a view may have only one parent.
            holder.attachmentLayout.removeAllViews();
            List<Attachment> attachments = moment.getAttachments();
            if (attachments.isEmpty()) {
                holder.attachmentLayout.setVisibility(View.GONE);
                return;
            }
            holder.attachmentLayout.setVisibility(View.VISIBLE);
            // Only the first attachment decides which view is shown; the video and link views show
            // just that one.
            Attachment first = attachments.get(0);
            if (first instanceof ImageAttachment) {
                if (holder.imageGrid == null) {
                    holder.imageGrid = new AttachmentImageGridView(MomentsActivity.this);
                }
                holder.imageGrid.setAddMode(false);
                // The grid takes the whole moment, and a tap previews every image attachment in
                // order.
                holder.imageGrid.setMoment(moment);
                holder.imageGrid.setOnClickImageListener(new AttachmentImageGridView.OnClickImageListener() {
                    @Override
                    public void onClickImage(int index) {
                        MomentsSdk.MomentActions callbacks = MomentsSdk.getInstance().callbacks;
                        if (callbacks == null) {
                            return;
                        }
                        // urls and thumbs are filled in step so one index points at the same image
                        // in both; non-image attachments are skipped.
                        ArrayList<String> urls = new ArrayList<>();
                        ArrayList<String> thumbs = new ArrayList<>();
                        for (Attachment attachment : moment.getAttachments()) {
                            if (attachment instanceof ImageAttachment) {
                                urls.add(ApiHelper.getInstance().getImageUrl(((ImageAttachment) attachment).filePath));
                                // Thumbnails are local cache paths while the full images are
                                // server URLs built from filePath.
                                thumbs.add(((ImageAttachment) attachment).getCacheFile().getPath());
                            }
                        }
                        callbacks.previewImages(MomentsActivity.this, urls, thumbs, index);
                    }
                });
                holder.attachmentLayout.addView(holder.imageGrid);
            } else if (first instanceof VideoAttachment) {
                if (holder.videoView == null) {
                    holder.videoView = new VideoAttachmentView(MomentsActivity.this);
                }
                holder.videoView.setVideo((VideoAttachment) first);
                holder.attachmentLayout.addView(holder.videoView);
            } else if (first instanceof LinkAttachment) {
                if (holder.linkView == null) {
                    holder.linkView = new AttachmentLinkView(MomentsActivity.this);
                }
                holder.linkView.setLink((LinkAttachment) first);
                holder.attachmentLayout.addView(holder.linkView);
            }
        }
    }
}
