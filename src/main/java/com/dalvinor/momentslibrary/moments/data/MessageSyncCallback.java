/*
 * Stores notices returned by a message-sync request. Only the first (created) callback of a
 * request does any work. It builds `Notice` objects from `messages` and resaves the moments they
 * refer to through `MomentManager`. An `AsyncTask` then sorts the notices by `cursorId` and writes
 * them under the helper's write lock. A `CANCEL_PRAISE` notice deletes the matching stored
 * `PRAISE` rows instead of being stored. When at least one row is written, `onPostExecute` calls
 * `onNewMessages` on the SDK callbacks.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Notice;

public final class MessageSyncCallback implements ApiHelper.ResponseCallback {

    private final MessageDbManager manager;

    public MessageSyncCallback(MessageDbManager manager) {
        this.manager = manager;
    }

    /**
     * Failures are ignored, so a failed sync stores nothing and sends no notification.
     */
    @Override
    public void onFailure(boolean showMessage, String info) {
    }

    @Override
    public void onSuccess(JSONObject result, boolean created) {
        // `created` is false for callers merged into the same request, so a shared sync is stored
        // only once.
        if (created) {
            if (result.containsKey("messages")) {
                // new messages
                JSONArray messages = result
                        .getJSONArray("messages");

                final List<Notice> list = new ArrayList<Notice>();
                List<Moment> momentList = new ArrayList<Moment>();

                for (int i = 0; i < messages.size(); i += 1) {
                    JSONObject json = messages.getJSONObject(i);
                    Notice newMessage = new Notice(json);
                    list.add(newMessage);

                    // update moments to latest ones

                    Moment moment = MomentManager.getInstance()
                            .findMoment(newMessage.newsId);
                    if (moment != null) {
                        momentList.add(moment);
                    }
                }
                // Runs on the calling thread, before the database write starts.
                MomentManager.getInstance().saveMoments(
                        null, momentList, null);

                // An empty `messages` array skips both the database and the `onNewMessages` call.
                if (list.size() > 0) {
                    // 如果有讯息就做入库
                    final MessageDbHelper dbHelper = manager.getDbHelper();
                    final RequestCallbacks.ResultCallback resultCall = new RequestCallbacks.ResultCallback() {
                        @Override
                        public void onResult(boolean success) {

                            if (success
                                    && MomentsSdk.getInstance().callbacks != null) {
                                MomentsSdk.getInstance().callbacks
                                        .onNewMessages();
                            }
                        }
                    };

                    // `doInBackground` runs on a worker thread. `onPostExecute` runs on the main
                    // thread and fires the result callback.
                    new AsyncTask<Object, Object, Object>() {

                        @Override
                        protected Object doInBackground(Object[] params) {
                            boolean ok = false;
                            dbHelper.writeLock.lock();
                            try {
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                // Sorted ascending, so ids 9, 3, 7 are processed as 3, 7, 9. A
                                // cancel is then handled after any earlier praise in the same
                                // batch. Comparing instead of subtracting avoids overflow on long
                                // ids.
                                Collections.sort(list,
                                        new Comparator<Notice>() {

                                            @Override
                                            public int compare(Notice lhs,
                                                               Notice rhs) {
                                                return lhs.cursorId > rhs.cursorId ? 1
                                                        : (rhs.cursorId > lhs.cursorId ? -1
                                                        : 0);
                                            }

                                        });

                                for (int i = 0; i < list.size(); i += 1) {
                                    Notice message = list.get(i);
                                    Moment moment = MomentManager
                                            .getInstance().findMoment(
                                                    message.newsId);
                                    // The moment is looked up again here, after `saveMoments`, and
                                    // attached to the notice.
                                    message.moment = moment;

                                    // Notices whose moment is still not found are skipped. They
                                    // are neither stored nor counted toward `ok`.
                                    if (moment != null) {
                                        // save!

                                        if (message.type == Notice.NoticeType.CANCEL_PRAISE) {
                                            // 取消点赞 则删除这条讯息
                                            String condition = "momentID = ? AND type = ? ";
                                            // Deletes the sender's stored PRAISE rows for the
                                            // moment, and the cancel itself is not stored. It does
                                            // not set ok, so a batch of only cancels reports no
                                            // success.
                                            Cursor praises = db.query(
                                                    "messages", new String[]{"cursorID", "originalContent"},
                                                    condition,
                                                    new String[]{
                                                            String.valueOf(message.newsId),
                                                            String.valueOf(Notice.NoticeType.PRAISE.value())}, null, null, null);
                                            while (praises.moveToNext()) {
                                                Notice praise = new Notice(JSONObject.parseObject(praises.getString(1)));
                                                // Only praises from the same sender are removed. A
                                                // stored praise with a null `openId` never matches.
                                                if (praise.sender.openId != null && praise.sender.openId.equals(message.sender.openId)) {
                                                    db.delete("messages", "cursorID = ?", new String[]{String.valueOf(praises.getLong(0))});
                                                }
                                            }
                                            praises.close();
                                            continue;
                                        }

                                        try {
                                            ContentValues values = new ContentValues();
                                            values.put("cursorID", message.cursorId);
                                            values.put("momentID", message.newsId);
                                            values.put("type", message.type.value());
                                            values.put("originalContent", message.rawJson);

                                            // `replace` inserts, or overwrites the row with the
                                            // same `cursorID`, so replaying a sync does not
                                            // duplicate rows.
                                            long result = db.replace("messages", null, values);

                                            String str = "saveAlertMessage momentId = "
                                                    + message.newsId
                                                    + " result = " + result;
                                            Log.d("MessageDBHelper", str);

                                            ok = true;

                                        } catch (Exception e) {
                                            String str = "saveAlertMessage momentId = "
                                                    + message.newsId
                                                    + " fail = " + e.toString();
                                            Log.d("MessageDBHelper", str);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } finally {
                                dbHelper.writeLock.unlock();
                            }

                            // Null stands for success and `Boolean` false for failure.
                            // `onPostExecute` turns this into `result == null`.
                            return ok ? null : new Boolean(false);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            // `onNewMessages` fires only when the write succeeded and the SDK has
                            // callbacks set.
                            if (resultCall != null)
                                resultCall.onResult(result == null);
                        }
                    }.execute();

                }
            }
        }
    }
}
