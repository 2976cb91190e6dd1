package com.dalvinor.momentslibrary.moments.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Attachment;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.CommentBundle;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the signed-in user's MomentDatabase and keeps it in step with the moments API:
 * <ul>
 * <li>GET /news/list {tag_id (0 = all), since_cursor_id, before_cursor_id, count} -> data.news[],
 * moment JSON newest first: those after since_cursor_id, or those before before_cursor_id when it
 * is above 0. A moment is {unique_id, cursor_id, news_id, content, create_time, user{open_id,
 * name, photo, title}, attachment_type, attachment[], geo, visible, tag_list[]}, as Moment.load
 * reads it;</li>
 * <li>POST /news/put {unique_id, content, attachment_type, attachment (JSON array), geo (JSON),
 * visible, tag_list (JSON array)} -> data.news_id, data.cursor_id; attachment files are uploaded
 * first under their keys;</li>
 * <li>POST /news/remove {news_id};</li>
 * <li>GET /news/get_praise {news_id} -> data.ver, data.me_praise, data.users[];</li>
 * <li>GET /comment/list {target_id, type = 0} -> data.comments[];</li>
 * <li>GET /user/get_info {open_id} -> data.ver, is_follower, file_front_cover, user{}.</li>
 * </ul>
 * Praise and comment writes go through PraiseManager and CommentManager. A key names a moment
 * list: null or "" is every moment, otherwise a tag id. Results come on the main thread.
 */
public final class MomentManager {
    private static MomentManager instance = null;
    private static final int PAGE_SIZE = 10;

    public String userId;
    /**
     * The key of the list the feed shows.
     */
    public String currentKey;
    /**
     * Told of each publish result with the published moment; the feed lists its own copy.
     */
    public MomentCallbacks.Callback publishListener;
    private MomentDatabase database;
    private final HashMap<Long, Integer> praiseTaps = new HashMap<>();

    public static MomentManager getInstance() {
        if (instance == null) {
            instance = new MomentManager();
        }
        return instance;
    }

    public final String getUserId() {
        return this.userId;
    }

    /**
     * Every key shares the user's one store; queries filter by tag. userId must be set.
     */
    public final MomentDatabase getMomentList(String key) {
        if (this.database == null || !this.database.userId.equals(this.userId)) {
            if (this.database != null) {
                this.database.close();
            }
            this.database = new MomentDatabase(MomentsSdk.getInstance().context, this.userId);
        }
        return this.database;
    }

    static long tagOf(String key) {
        if (key == null || key.length() == 0) {
            return -1L;
        }
        try {
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public final long getMaxCursorId(String key) {
        if (this.userId == null) {
            return 0L;
        }
        return getMomentList(key).getMaxCursorId();
    }

    public final Moment findMoment(long newsId) {
        return getMomentList(null).getMomentByMomentId(newsId);
    }

    /**
     * The signed-in user as the moments know them: the stored user info when there is one.
     */
    public final User getMe() {
        MomentsConfig.UserInfo info = MomentsConfig.getInstance().usersByKey.get(this.userId);
        return info != null ? info.getUser() : new User(this.userId);
    }

    /**
     * Sends again what is still waiting: moments not yet published and deletions not yet
     * confirmed.
     */
    public final void reset() {
        if (this.userId == null) {
            return;
        }
        final MomentDatabase db = getMomentList(null);
        new LoadUnsyncedMomentsTask(db, new RequestCallbacks.MomentsCallback() {
            @Override
            public void onMoments(List<Moment> moments) {
                for (Moment moment : moments) {
                    uploadMoment(moment, null);
                }
            }
        }).execute();
        new LoadDeletedMomentsTask(db, db.getReadableDatabase(), new RequestCallbacks.MomentsCallback() {
            @Override
            public void onMoments(List<Moment> moments) {
                for (Moment moment : moments) {
                    removeMoment(moment);
                }
            }
        }).execute();
    }

    public final void saveMoments(String key, List<Moment> moments, RequestCallbacks.ResultCallback callback) {
        new SaveMomentsTask(getMomentList(key), moments, callback).execute();
    }

    /**
     * Fetches the moments newer than the newest stored one, stores them, and answers with the
     * newest page of the list. callback may be null.
     */
    public final void loadMoments(final String key, final MomentCallbacks.Callback callback) {
        if (this.userId == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("tag_id", Math.max(tagOf(key), 0L));
        params.put("since_cursor_id", getMaxCursorId(key));
        params.put("before_cursor_id", 0);
        params.put("count", PAGE_SIZE);
        ApiHelper.getInstance().queueRequest(false, "/news/list", params, new ApiHelper.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, boolean created) {
                final List<Moment> moments = parseMoments(data);
                saveMoments(key, moments, new RequestCallbacks.ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        queryMoments(key, Long.MAX_VALUE, true, callback);
                    }
                });
            }

            @Override
            public void onFailure(boolean showMessage, String info) {
                queryMoments(key, Long.MAX_VALUE, false, callback);
            }
        });
    }

    /**
     * The page before the oldest moment shown, from the server; from the store when the server
     * cannot be reached. The page is not stored: the store pages by local row id, so rows added
     * older than those it holds would come first in the feed.
     */
    public final void loadOlderMoments(final String key, final Moment oldest, final MomentCallbacks.Callback callback) {
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("tag_id", Math.max(tagOf(key), 0L));
        params.put("since_cursor_id", 0);
        params.put("before_cursor_id", oldest.cursorId);
        params.put("count", PAGE_SIZE);
        ApiHelper.getInstance().queueRequest(false, "/news/list", params, new ApiHelper.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, boolean created) {
                final List<Moment> moments = parseMoments(data);
                for (Moment moment : moments) {
                    fetchPraise(moment, null);
                    fetchComments(moment, null);
                }
                callback.onMoments(moments, true);
            }

            @Override
            public void onFailure(boolean showMessage, String info) {
                queryMoments(key, oldest.commentCount, false, callback);
            }
        });
    }

    private static List<Moment> parseMoments(JSONObject data) {
        List<Moment> moments = new ArrayList<>();
        JSONArray array = data == null ? null : data.getJSONArray("news");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                moments.add(new Moment(array.getJSONObject(i)));
            }
        }
        return moments;
    }

    /**
     * Up to one page of stored moments below the local row id, newest first; their praises and
     * comments are then refreshed from the server.
     */
    final void queryMoments(String key, long beforeId, final boolean success, final MomentCallbacks.Callback callback) {
        getMomentList(key).loadMomentsBefore(this.userId, tagOf(key), beforeId, new RequestCallbacks.MomentsCallback() {
            @Override
            public void onMoments(List<Moment> moments) {
                Collections.reverse(moments);
                if (callback != null) {
                    callback.onMoments(moments, success);
                }
                if (success) {
                    for (Moment moment : moments) {
                        if (moment.newsId > 0) {
                            fetchPraise(moment, null);
                            fetchComments(moment, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * The stored moments added after the local row afterId (such as one just published), newest
     * first.
     */
    public final void loadNewerMoments(String key, long afterId, final MomentCallbacks.Callback callback) {
        MomentDatabase db = getMomentList(key);
        new LoadMomentsAfterTask(db, afterId, tagOf(key), db.getReadableDatabase(), this.userId, new RequestCallbacks.MomentsCallback() {
            @Override
            public void onMoments(List<Moment> moments) {
                Collections.reverse(moments);
                callback.onMoments(moments, true);
            }
        }).execute();
    }

    /**
     * Stores the new moment as waiting (it shows in the feed at once), then uploads its files and
     * publishes it.
     */
    public final void publishMoment(final Moment moment, final RequestCallbacks.ResultCallback callback) {
        moment.user = getMe();
        if (moment.createTime == null) {
            moment.createTime = new Date();
        }
        new PublishMomentTask(getMomentList(null), moment, new RequestCallbacks.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                uploadMoment(moment, callback);
            }
        }).execute();
    }

    final void uploadMoment(final Moment moment, final RequestCallbacks.ResultCallback callback) {
        final List<String[]> files = new ArrayList<>();
        for (Attachment attachment : moment.getAttachments()) {
            if (attachment instanceof ImageAttachment) {
                ImageAttachment image = (ImageAttachment) attachment;
                files.add(new String[]{image.getCacheFile().getPath(), image.filePath, "1"});
            } else if (attachment instanceof VideoAttachment) {
                VideoAttachment video = (VideoAttachment) attachment;
                files.add(new String[]{video.getCacheFile().getPath(), video.filePath, "0"});
                if (video.getThumbnail().length() > 0) {
                    files.add(new String[]{video.getThumbnailCacheFile().getPath(), video.getThumbnail(), "1"});
                }
            }
        }
        if (files.size() == 0) {
            putMoment(moment, callback);
            return;
        }
        final AtomicInteger left = new AtomicInteger(files.size());
        final AtomicInteger failures = new AtomicInteger(0);
        for (String[] file : files) {
            ApiHelper.getInstance().queueUpload(file[0], file[1], "1".equals(file[2]), new ApiHelper.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject data, boolean created) {
                    done();
                }

                @Override
                public void onFailure(boolean showMessage, String info) {
                    failures.incrementAndGet();
                    done();
                }

                private void done() {
                    if (left.decrementAndGet() == 0) {
                        if (failures.get() == 0) {
                            putMoment(moment, callback);
                        } else {
                            publishFailed(moment, callback);
                        }
                    }
                }
            });
        }
    }

    final void putMoment(final Moment moment, final RequestCallbacks.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(8);
        params.put("unique_id", moment.uniqueId);
        params.put("content", moment.content == null ? "" : moment.content);
        params.put("attachment_type", moment.attachmentType.value());
        JSONArray attachments = new JSONArray();
        for (Attachment attachment : moment.getAttachments()) {
            attachments.add(JSONObject.parseObject(attachment.toJson()));
        }
        params.put("attachment", attachments.toJSONString());
        if (moment.location != null) {
            params.put("geo", moment.location.toJson());
        }
        params.put("visible", moment.visibility.value());
        params.put("tag_list", new JSONArray(new ArrayList<Object>(moment.getTagIds())).toJSONString());
        ApiHelper.getInstance().queueRequest(true, "/news/put", params, new ApiHelper.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, boolean created) {
                moment.newsId = data.getLongValue("news_id");
                moment.cursorId = data.getLongValue("cursor_id");
                new PublishedMomentTask(getMomentList(null), moment, tellFeed(moment, true)).execute();
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onFailure(boolean showMessage, String info) {
                publishFailed(moment, callback);
            }
        });
    }

    final void publishFailed(Moment moment, RequestCallbacks.ResultCallback callback) {
        new PublishMomentFailTask(getMomentList(null), moment, tellFeed(moment, false)).execute();
        if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * Tells the feed the publish result once the store holds it, so a copy it read before then
     * is listed by the time it is told.
     */
    private RequestCallbacks.ResultCallback tellFeed(final Moment moment, final boolean published) {
        return new RequestCallbacks.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                if (publishListener != null) {
                    publishListener.onMoments(Collections.singletonList(moment), published);
                }
            }
        };
    }

    /**
     * Hides the moment at once and asks the server to remove it; a moment never published needs no
     * request.
     */
    public final void deleteMoment(Moment moment) {
        new DeleteMomentTask(getMomentList(null), moment).execute();
        removeMoment(moment);
    }

    final void removeMoment(final Moment moment) {
        if (moment.newsId <= 0) {
            new DeletedMomentTask(getMomentList(null), moment).execute();
            return;
        }
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("news_id", moment.newsId);
        ApiHelper.getInstance().queueRequest(true, "/news/remove", params, new ApiHelper.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, boolean created) {
                new DeletedMomentTask(getMomentList(null), moment).execute();
            }

            @Override
            public void onFailure(boolean showMessage, String info) {
            }
        });
    }

    /**
     * Praises the moment, or takes the praise back, locally at once and then on the server.
     */
    public final void praiseMoment(Moment moment, boolean praise) {
        praiseTaps.put(moment.newsId, praiseTaps(moment.newsId) + 1);
        if (moment.praiseInfo == null) {
            moment.praiseInfo = new PraiseInfo();
        }
        PraiseInfo info = moment.praiseInfo;
        info.id = moment.uniqueId;
        info.praisedByMe = praise;
        User me = getMe();
        for (int i = info.users.size() - 1; i >= 0; i--) {
            if (me.openId != null && me.openId.equals(info.users.get(i).openId)) {
                info.users.remove(i);
            }
        }
        if (praise) {
            info.users.add(me);
        }
        PraiseManager.getInstance().praiseNews(moment.uniqueId, moment.newsId, info);
    }

    /** How often I tapped 赞 on this news, on any copy of it. */
    private int praiseTaps(long newsId) {
        Integer taps = praiseTaps.get(newsId);
        return taps == null ? 0 : taps;
    }

    public final void fetchPraise(Moment moment, PraiseCallbacks.PraiseResultListener listener) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("news_id", moment.newsId);
        final MomentDatabase db = getMomentList(null);
        final Moment target = moment;
        final PraiseCallbacks.PraiseResultListener outer = listener;
        final int taps = praiseTaps(moment.newsId);
        final MomentPraiseCallback apply =
                new MomentPraiseCallback(PraiseManager.getInstance(), new PraiseCallbacks.PraiseResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            new GotMomentPraiseTask(db, target).execute();
                        }
                        if (outer != null) {
                            outer.onResult(success);
                        }
                    }
                }, moment);
        ApiHelper.getInstance().queueRequest(false, "/news/get_praise", params, new ApiHelper.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, boolean created) {
                // A praise of mine tapped since the request went out, on any copy of the moment,
                // is newer than this list: it is kept, here and in the store.
                if (praiseTaps(target.newsId) == taps) {
                    apply.onSuccess(data, created);
                }
            }

            @Override
            public void onFailure(boolean showMessage, String info) {
                apply.onFailure(showMessage, info);
            }
        });
    }

    public final void fetchComments(Moment moment, CommentService.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("target_id", moment.newsId);
        params.put("type", 0);
        final MomentDatabase db = getMomentList(null);
        final Moment target = moment;
        final CommentService.ResultCallback outer = callback;
        ApiHelper.getInstance().queueRequest(false, "/comment/list", params,
                new MomentCommentsCallback(CommentManager.getInstance(), new CommentService.ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            new GotMomentCommentsTask(db, target).execute();
                        }
                        if (outer != null) {
                            outer.onResult(success);
                        }
                    }
                }, moment));
    }

    /**
     * Adds a comment by the signed-in user, a reply when parent is not null, and sends it.
     */
    public final Comment addComment(Moment moment, String text, Comment parent) {
        Comment comment = new Comment();
        comment.user = getMe();
        comment.content = text;
        comment.createTime = new Date();
        if (parent != null) {
            comment.parentUser = parent.user;
            comment.parentCommentId = parent.commentId;
        }
        CommentBundle bundle = bundleOf(moment);
        if (bundle.comments == null) {
            bundle.comments = new ArrayList<>();
        }
        bundle.comments.add(comment);
        CommentBundle upload = new CommentBundle(moment.uniqueId, moment.newsId);
        upload.comments = new ArrayList<>(bundle.comments);
        upload.comments.remove(comment);
        upload.replies = pendingOf(bundle);
        upload.replies.add(comment);
        bundle.replies = upload.replies;
        CommentManager.getInstance().saveAndUpload(moment.uniqueId, moment.newsId, upload);
        return comment;
    }

    /**
     * Removes one of the signed-in user's comments, here at once and then on the server.
     */
    public final void removeComment(Moment moment, Comment comment) {
        CommentBundle bundle = bundleOf(moment);
        if (bundle.comments != null) {
            bundle.comments.remove(comment);
        }
        comment.removed = true;
        CommentBundle upload = new CommentBundle(moment.uniqueId, moment.newsId);
        upload.comments = bundle.comments == null ? new ArrayList<Comment>() : new ArrayList<>(bundle.comments);
        upload.replies = pendingOf(bundle);
        upload.replies.remove(comment);
        upload.replies.add(comment);
        bundle.replies = upload.replies;
        CommentManager.getInstance().saveAndUpload(moment.uniqueId, moment.newsId, upload);
    }

    private static CommentBundle bundleOf(Moment moment) {
        if (moment.commentBundle == null) {
            moment.commentBundle = new CommentBundle(moment.uniqueId, moment.newsId);
        }
        return moment.commentBundle;
    }

    private static List<Comment> pendingOf(CommentBundle bundle) {
        return bundle.replies == null ? new ArrayList<Comment>() : new ArrayList<>(bundle.replies);
    }

    /**
     * The user's profile with the cover picture, kept in MomentsConfig.usersByKey.
     */
    public final void fetchUserInfo(String openId, MomentsConfig.UserInfoListener listener) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("open_id", openId);
        ApiHelper.getInstance().queueRequest(false, "/user/get_info", params,
                new UserInfoResponseCallback(MomentsConfig.getInstance(), listener));
    }
}
