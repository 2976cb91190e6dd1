/*
 * Renders one chat message as a list row: an avatar header, a sender name in team chats, a bubble
 * whose single content view depends on the message type, and delivery, upload and read indicators.
 * setMessage drives everything: it rebuilds the header and content only when the bound message
 * changes or the type forces it, and it reuses the existing content child whenever its class
 * already fits. Taps, long clicks, resend taps and mention taps go to a ChatBubbleListener. In
 * editing mode, taps instead toggle a selection that is reported to a ListChatEditingListener. The
 * static applyMessageText pipeline turns raw text into mention spans, emoji images and filtered
 * links on any TextViewFixTouchConsume.
 */
package com.beltatra.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.beltatra.activity.FullScreenMessageActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.XWalkLauncher;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.BadgeList;
import com.beltatra.message.FaceManager;
import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.Message2.MessageType;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.views.TextViewFixTouchConsume;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vos.hs.R;

/**
 * Abstract row whose subclasses choose the layout resource. That layout must contain the head
 * image, bubble frame, sender name, sender identity and checkbox ids, because those views are used
 * without null checks. The sending spinner, fail icon, progress text and unclick icon are
 * null-checked in the constructor and editing code.
 */
public abstract class ListChatBubbleMessage extends LinearLayout implements View.OnClickListener {

    private TextView senderName;// 发送者姓名, 暂时只有群聊显示
    private TextView senderIdentity;
    private CircleImageView headImage;
    private FrameLayout bubbleFrame;
    /**
     * Receives bubble taps, avatar long clicks, resend taps and mention taps. Every call site
     * checks it for null, so leaving it unset silently drops those events.
     */
    ChatBubbleListener onEvent;
    /**
     * Stored by setOnLongClickListener so the text content's own long-click callbacks can forward
     * to the same listener, passing this row rather than the inner text view.
     */
    View.OnLongClickListener longClickListener;
    private ProgressBar sendingProgress;
    private ImageView sendFailIcon;
    /**
     * 根据状态显示送达已读未读
     */
    private TextView progressText;
    /**
     * 音频，文件未点击时显示的小圆点
     */
    private ImageView unclickIcon;
    /**
     * Selection marker that is visible only in editing state; its selected flag is kept equal to
     * the selected field by setEditingSelected.
     */
    private ImageView checkbox;
    public static final int ACTIVITY_REQUEST_CODE_FULL_MESSAGE = 10;
    private ListChatEditingListener editingListener;
    /**
     * Package-visible so subclasses can read it; the text double-tap handler also checks it so
     * that full-screen viewing is blocked while selecting.
     */
    boolean editingState = false;
    public boolean selected = false;
    /**
     * Position of the most recent ACTION_DOWN, compared with ACTION_UP in dispatchTouchEvent to
     * tell a tap from a drag while editing.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Position supplied by the owner through setIndex and returned unchanged by getIndex; nothing
     * in this class reads it otherwise.
     */
    private Integer index;
    /**
     * Currently bound message. setMessage compares it by reference with the incoming one to decide
     * whether to rebuild, and the click, double-tap and selection callbacks read it when they
     * fire.
     */
    Message2 message;
    /**
     * Holds isSelfSent() of the last bound voice message. When the next voice message reports a
     * different value, setMessage clears the bound message so the row rebinds fully.
     */
    private boolean voicePlaying;
    /**
     * Passed to the image and video content views when they load media.
     */
    private boolean asyncMode;
    private VideoEventHandler onChatBubbleEvent;
    /**
     * Attached to each video content view created in setMessage. It lets the VideoEventHandler
     * veto a video tap and returns false, meaning no interception, when no handler is set.
     */
    private ListChatVideoView.VideoPlayInterceptor videoEventListener = new ListChatVideoView.VideoPlayInterceptor() {
        @Override
        public boolean intercept() {
            if (onChatBubbleEvent != null)
                return onChatBubbleEvent.shouldInterceptVideoClick(ListChatBubbleMessage.this);
            return false;
        }
    };

    /**
     * The one type-specific child inside bubbleFrame. It is replaced only when its class does not
     * match the new message type, so recycled rows of the same type keep their child.
     */
    private View contentView;
    /**
     * Background and padding taken from the inflated layout. Video binding removes the background
     * and zeroes one side of the padding, so both are restored before any other content type is
     * shown.
     */
    private Drawable bubbleBackground;
    private int[] bubblePadding;

    public static int getMaxWidthDP() {
        return maxWidthDP;
    }

    /**
     * Static, so the new value applies to every row at its next text bind. It also derives the
     * text width: 360 dp gives 360 - 138 = 222 dp. Until this is called, textMaxWidth keeps its
     * default of 208 dp while maxWidthDP reads 0.
     */
    public static void setMaxWidthDP(int maxWidthDP) {
        ListChatBubbleMessage.maxWidthDP = maxWidthDP;
        textMaxWidth = maxWidthDP - 138;
    }

    private static int maxWidthDP = 0;
    private static int textMaxWidth = 208;////最大宽度dp

    /**
     * Size hint handed to CircleImageView.setMessageImage for image messages.
     */
    private static int imageSize = 150;

    /**
     * Inflates the given layout directly into this LinearLayout, looks up the fixed child views
     * and hides every status indicator, so a fresh row shows nothing until setMessage runs.
     */
    public ListChatBubbleMessage(final Context context, int chatBubbleLayout) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(chatBubbleLayout, this, true);
        headImage = (CircleImageView) findViewById(R.id.chat_message_headimage);
        bubbleFrame = (FrameLayout) findViewById(R.id.chat_message_bubble);
        // Captured once, before any message is bound, so the values are the layout's originals
        // rather than the stripped video state.
        bubbleBackground = bubbleFrame.getBackground();
        bubblePadding = new int[]{bubbleFrame.getPaddingLeft(), bubbleFrame.getPaddingTop(),
                bubbleFrame.getPaddingRight(), bubbleFrame.getPaddingBottom()};
        senderName = (TextView) findViewById(R.id.chat_message_sender_name);
        senderIdentity = (TextView) findViewById(R.id.chat_message_sender_identity);
        sendingProgress = (ProgressBar) findViewById(R.id.chat_message_sending);
        sendFailIcon = (ImageView) findViewById(R.id.chat_message_send_fail);
        progressText = (TextView) findViewById(R.id.text_progress);
        unclickIcon = (ImageView) findViewById(R.id.image_unclick);
        this.checkbox = (ImageView) findViewById(R.id.chat_checkbox);
        if (sendingProgress != null) {
            sendingProgress.setVisibility(View.GONE);
        }
        if (sendFailIcon != null) {
            sendFailIcon.setVisibility(View.GONE);
        }
        if (progressText != null)
            progressText.setVisibility(View.GONE);
        if (unclickIcon != null)
            unclickIcon.setVisibility(View.GONE);
        senderIdentity.setVisibility(GONE);
        checkbox.setVisibility(View.GONE);
        // Opens the sender's profile: plain for one-to-one chats, and with the team id for team
        // chats so the team context is available. Other chat types do nothing. It reads the bound
        // message, so it relies on setMessage having stored a non-null message.
        headImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getContext().getApplicationContext();
                switch (message.chatType) {
                    case USER_MESSAGE:// 发送者可能不是联系人
                        ObjectInfoActivity.openUserInfoById(context, message.senderId, false);
                        break;
                    case TEAM_MESSAGE:
                        ObjectInfoActivity.openUserInfoById(context, message.senderId, message.targetId, false);
                        break;
                }

            }
        });
        // Returns true whether or not a listener is set, so an avatar long press never falls
        // through to the row's own long-click handling.
        headImage.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (onEvent != null) {
                    onEvent.onBubbleLongClicked(ListChatBubbleMessage.this);
                    return true;
                }
                return true;
            }
        });
        // The fail icon exists only in layouts that show send state; tapping it asks the listener
        // to resend this row's message.
        if (sendFailIcon != null) {
            sendFailIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onEvent != null) {
                        onEvent.onResendClicked(ListChatBubbleMessage.this);
                    }
                }
            });
        }
    }

    public void setOnListChatEditingListener(ListChatEditingListener editingListener) {
        this.editingListener = editingListener;
    }

    /**
     * Acts only when the value changes, so repeated calls with the same value do not touch the
     * checkbox.
     */
    public void setEditingSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            checkbox.setSelected(this.selected);
        }
    }

    /**
     * Entering editing shows the checkbox and disables the bubble, avatar and resend icon, so
     * their click handlers cannot fire; taps are then handled by dispatchTouchEvent. Leaving
     * editing reverses each step. Nothing happens when the state is unchanged.
     */
    public void setEditingState(boolean editingState) {
        if (this.editingState != editingState) {
            this.editingState = editingState;
            if (this.editingState) {
                checkbox.setVisibility(VISIBLE);
                if (bubbleFrame != null) {
                    bubbleFrame.setEnabled(false);
                    bubbleFrame.setClickable(false);
                }
                if (headImage != null) {
                    headImage.setEnabled(false);
                    headImage.setClickable(false);
                }
                if (sendFailIcon != null) {
                    sendFailIcon.setEnabled(false);
                    sendFailIcon.setClickable(false);
                }
            } else {
                checkbox.setVisibility(GONE);
                if (bubbleFrame != null) {
                    bubbleFrame.setEnabled(true);
                    bubbleFrame.setClickable(true);
                }
                if (headImage != null) {
                    headImage.setEnabled(true);
                    headImage.setClickable(true);
                }
                if (sendFailIcon != null) {
                    sendFailIcon.setEnabled(true);
                    sendFailIcon.setClickable(true);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean bRet = true;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchDownX = ev.getX();
            this.touchDownY = ev.getY();
        }
        // 编辑状态下的轻点切换选中状态
        if (ev.getAction() == MotionEvent.ACTION_UP && this.editingState
                && Math.abs(this.touchDownX - ev.getX()) < DisplayUtils.dpToPx(getContext(), 5)
                && Math.abs(this.touchDownY - ev.getY()) < DisplayUtils.dpToPx(getContext(), 5)
                && editingListener != null) {
            setEditingSelected(!this.selected);
            editingListener.onItemSelected(this.message, this.selected);
        } else {
            // Also reached while editing when the finger moved 5 dp or more, or when no editing
            // listener is set, so drags and scrolling still work.
            bRet = super.dispatchTouchEvent(ev);
        }
        return bRet;
    }

    public ChatBubbleListener getOnEvent() {
        return onEvent;
    }

    public void setOnEvent(ChatBubbleListener onEvent) {
        this.onEvent = onEvent;
    }

    public void setAsyncMode(boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    /**
     * Copies this row's current tag onto the bubble so a shared listener can identify the row from
     * either view. Because of that, the tag must be set before this call for the bubble to carry
     * it.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);// checkbox也可以长按
        this.longClickListener = l;
        if (bubbleFrame != null) {
            bubbleFrame.setTag(getTag());
            bubbleFrame.setOnLongClickListener(l);
        }
    }

    public Message2 getMessage() {
        return message;
    }

    public void setTextMessage(String message) {

    }

    /**
     * Binds a message in two phases. The first rebuilds the header and content when the bound
     * reference differs. The second refreshes the status indicators on every call, since these
     * change while the same message object stays bound.
     */
    public void setMessage(Message2 m) {
        // A null message is stored and nothing is redrawn, so the views keep showing the previous
        // content.
        if (m == null) {
            this.message = m;
            return;
        }
        // Clearing the bound message forces the rebuild branch below even when the same object is
        // passed again. Files always rebuild, voice rebuilds when the self-sent flag flipped, and
        // a callUserId of -2 always rebuilds.
        if (m.type == MessageType.VOICE) {
            if (voicePlaying != m.isSelfSent()) {
                message = null;
            }
        }
        if (m.type == MessageType.FILE) {
            message = null;
        }
        if (m.callUserId == -2) {
            message = null;
        }
        if (message != m) {
            this.message = m;
            Context context = getContext().getApplicationContext();
            // Header per chat type. One-to-one chats show the cached contact's avatar without a
            // name. Team chats show a name. App chats show the user's own avatar for outgoing
            // messages and the app's icon for incoming ones.
            switch (message.chatType) {
                case USER_MESSAGE:// 发送者可能不是联系人
                    headImage.setUserImage(IMClientApplication.initUserCache().getContactById(
                            message.senderId, false, true));
                    senderName.setVisibility(GONE);
                    break;
                case TEAM_MESSAGE:
                    // The display name comes from the user cache, while the avatar is looked up
                    // through OnlineUserManager.
                    User u = IMClientApplication.initUserCache().getContactById(
                            message.senderId, false, true);
                    headImage.setUserImage(OnlineUserManager
                            .getInstance().getContactById(message.senderId, false, true));
                    senderName.setVisibility(VISIBLE);
                    TeamInfo info = IMClientApplication.getTeamManager().getTeam(message.targetId,
                            false);
                    // A team remark keyed by the sender's id takes priority over the contact's
                    // display name.
                    if (u != null && info != null && info.getRemarks() != null
                            && info.getRemarks().containsKey(u.id)) {
                        senderName.setText(info.getRemarks().get(u.id));
                    } else {
                        senderName.setText(u != null ? u.getDisplayName() : getContext()
                                .getText(R.string.unknown_object));
                        // If the sender is not yet cached, the placeholder name is shown and the
                        // team's member list is fetched, so a later bind can find the contact.
                        if (u == null) {
                            IMClientApplication.getTeamManager().fetchMembers(info, true);
                        }
                    }
                    break;
                case APP_MESSAGE:
                    if (m.outgoing) {
                        headImage.setUserImage(IMClientApplication.initUserCache().getContactById(
                                message.senderId, false, true));
                        senderName.setVisibility(GONE);
                        break;
                    }
                    headImage.setAppImage(IMClientApplication.getAppManager().findApp(
                            message.targetId));
                    senderName.setVisibility(View.GONE);
                    break;
            }
            // Restores the layout's original background and padding, which a previous video
            // binding on this recycled row may have removed.
            if (message.type != MessageType.VIDEO) {
                bubbleFrame.setBackgroundDrawable(bubbleBackground);
                bubbleFrame.setPadding(bubblePadding[0], bubblePadding[1], bubblePadding[2], bubblePadding[3]);
            }
            switch (message.type) {
                case TEXT:
                    // Each content branch follows the same pattern: it creates and adds a new
                    // child only if the current one has a different class, removes the old child
                    // first, and then refreshes the child with the new message.
                    if (contentView == null || !(contentView instanceof TextViewFixTouchConsume)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        TextViewFixTouchConsume messageText = new TextViewFixTouchConsume(getContext());
                        Context appContext = getContext().getApplicationContext();
                        // The text size is read from the settings only when the text view is
                        // created, so a recycled text row keeps the size it was built with.
                        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,IMClientApplication.getSettings().textSize.size());

                        FrameLayout.LayoutParams w3 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        w3.gravity = Gravity.CENTER;
                        int margin = DisplayUtils.dpToPx(getContext(), 5);
                        w3.setMargins(margin, margin, margin, margin);
                        messageText.setGravity(Gravity.LEFT);

                        bubbleFrame.addView(messageText, w3);
                        contentView = messageText;
                        // Double tap opens the full-screen reader unless editing. It casts the
                        // row's context to Activity, so rows showing text must be created with an
                        // Activity context.
                        messageText.setOnDoubleClickListener(new TextViewFixTouchConsume.DoubleClickListener() {
                            @Override
                            public void onDoubleClick() {
                                if (!editingState)
                                    FullScreenMessageActivity.start((Activity) getContext(), message);
                            }
                        });
                    }
                    TextViewFixTouchConsume messageText = (TextViewFixTouchConsume) contentView;
                    // The width, colours and long-click handler are reapplied on every bind
                    // because the outgoing flag, and therefore the colours, can differ between
                    // messages reusing this view.
                    messageText.setMaxWidth(DisplayUtils.dpToPx(getContext(), textMaxWidth));
                    messageText.setTextColor(message.outgoing ? getResources().getColor(R.color.chat_sender_text_color)
                            : getResources().getColor(
                            R.color.chat_receiver_text_color));
                    messageText.setLinkTextColor(message.outgoing ? getResources().getColor(R.color.chat_sender_link_text_color)
                            : getResources().getColor(
                            R.color.chat_receiver_link_text_color));
                    // Long presses on plain text and on a span both report this row to the stored
                    // long-click listener. They return false when none is set, so the text view's
                    // default handling can continue.
                    messageText.setOnCustomLongClickListener(new TextViewFixTouchConsume.CustomLongClickListener() {

                        @Override
                        public boolean onLongClickOfNone(View view) {
                            if (longClickListener != null) {
                                return longClickListener.onLongClick(ListChatBubbleMessage.this);
                            } else {
                                return false;
                            }
                        }

                        @Override
                        public boolean onLongClickOfTarget(View view, Object obj) {
                            if (longClickListener != null) {
                                return longClickListener.onLongClick(ListChatBubbleMessage.this);
                            } else {
                                return false;
                            }
                        }
                    });
                    // Mention taps are forwarded to the bubble listener, which is null-checked
                    // when the tap happens rather than now.
                    applyMessageText(getContext(), messageText, message, new MentionClickListener() {
                        @Override
                        public void onMentionClick(BadgeList.Badge mention) {
                            if (onEvent != null) {
                                onEvent.onMentionClicked(mention);
                            }
                        }
                    });
                    break;
                // TIP and SYSTEM messages do not touch the content view or set a click listener.
                case TIP:
                case SYSTEM:
                    break;
                case VOICE:
                    if (contentView == null || !(contentView instanceof ListChatVoiceView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatVoiceView voiceView = new ListChatVoiceView(getContext(), m.outgoing);
                        // Routes bubble taps to onClick, which reports onBubbleClicked; every
                        // non-text content type registers the same handler.
                        bubbleFrame.setOnClickListener(this);
                        FrameLayout.LayoutParams w1 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        w1.gravity = Gravity.CENTER_VERTICAL;
                        bubbleFrame.addView(voiceView, w1);
                        contentView = voiceView;
                    }
                    // 刷新语音格式
                    ListChatVoiceView chatView = (ListChatVoiceView) contentView;
                    chatView.setMessage(m);
                    // Recorded after binding so the next voice bind can tell whether the self-sent
                    // flag changed.
                    voicePlaying = m.isSelfSent();
                    break;
                case IMAGE:
                    if (contentView == null || !(contentView instanceof ImageView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        CircleImageView chatImage = new CircleImageView(getContext());
                        chatImage.setRound((int) getResources().getDimension(R.dimen.default_round_border_radius));
                        chatImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        bubbleFrame.setOnClickListener(this);
                        bubbleFrame.addView(chatImage);
                        contentView = chatImage;
                    }
                    CircleImageView chatImage = (CircleImageView) contentView;
                    // 刷新图片
                    chatImage.setMessageImage(m, imageSize, asyncMode);
                    break;
                case FILE:
                    if (contentView == null || !(contentView instanceof ListChatFileView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatFileView fileView = new ListChatFileView(getContext());
                        bubbleFrame.setOnClickListener(this);
                        bubbleFrame.addView(fileView);
                        contentView = fileView;
                    }
                    // 刷新格式
                    ListChatFileView fileView = (ListChatFileView) contentView;
                    fileView.setMessage(m);
                    break;
                case VIDEO:
                    // Video is drawn without a bubble background, and the padding on the tail side
                    // is zeroed: the right side for outgoing messages and the left side for
                    // incoming ones.
                    bubbleFrame.setBackgroundDrawable(null);
                    if (m.outgoing) {
                        bubbleFrame.setPadding(bubbleFrame.getPaddingLeft(),
                                bubbleFrame.getPaddingTop(),
                                0,
                                bubbleFrame.getPaddingBottom());
                    } else {
                        bubbleFrame.setPadding(0,
                                bubbleFrame.getPaddingTop(),
                                bubbleFrame.getPaddingRight(),
                                bubbleFrame.getPaddingBottom());
                    }
                    if (contentView == null || !(contentView instanceof ListChatVideoView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatVideoView videoView = new ListChatVideoView(getContext());
                        videoView.setOnVideoEvent(videoEventListener);
                        bubbleFrame.setOnClickListener(this);
                        bubbleFrame.addView(videoView);
                        contentView = videoView;
                    }

                    ListChatVideoView videoView = (ListChatVideoView) contentView;
                    // 刷新格式
                    videoView.setMessage(m, asyncMode);
                    // Outgoing videos dated within 60000 ms, one minute, of now have autoplay
                    // turned off.
                    if (m.outgoing && Math.abs(new Date().getTime() - m.date.getTime()) < 60000) {
                        videoView.setAutoPlay(false);
                    }
                    break;
                case MAP:
                    if (contentView == null || !(contentView instanceof ListChatMapView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatMapView mapView = new ListChatMapView(getContext());
                        bubbleFrame.setOnClickListener(this);
                        bubbleFrame.addView(mapView);
                        contentView = mapView;
                    }
                    // 刷新格式
                    ListChatMapView mapView = (ListChatMapView) contentView;
                    mapView.setMessage(m);
                    break;
                case CALL:
                    // Call and unknown content get a 5 dp margin on each side inside the bubble
                    // and are vertically centred, like text content.
                    if (contentView == null || !(contentView instanceof ListChatCallView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatCallView msgView = new ListChatCallView(getContext());
                        FrameLayout.LayoutParams w2 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        w2.gravity = Gravity.CENTER_VERTICAL;
                        int margin = DisplayUtils.dpToPx(getContext(), 5);
                        w2.setMargins(margin, margin, margin, margin);
                        bubbleFrame.setOnClickListener(this);
                        bubbleFrame.addView(msgView, w2);
                        contentView = msgView;
                    }
                    // 刷新格式
                    ListChatCallView msgView = (ListChatCallView) contentView;
                    msgView.setMessage(m);
                    break;
                case CARD:
                    if (contentView == null || !(contentView instanceof ListChatCardView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatCardView cardView = new ListChatCardView(getContext());
                        bubbleFrame.setOnClickListener(this);

                        bubbleFrame.addView(cardView);
                        contentView = cardView;
                    }
                    ListChatCardView cardView = (ListChatCardView) contentView;
                    cardView.setMessage(m);
                    break;
                case SUBSCRIPTION:
                    if (contentView == null || !(contentView instanceof ListChatSubscriptionView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatSubscriptionView subscriptionView = new ListChatSubscriptionView(getContext());
                        bubbleFrame.setOnClickListener(this);

                        bubbleFrame.addView(subscriptionView);
                        contentView = subscriptionView;
                    }
                    ListChatSubscriptionView subscriptionView = (ListChatSubscriptionView) contentView;
                    subscriptionView.setMessage(m);
                    break;
                case LINK:
                    if (contentView == null || !(contentView instanceof ListChatLinkView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatLinkView linkView = new ListChatLinkView(getContext());
                        bubbleFrame.setOnClickListener(this);

                        bubbleFrame.addView(linkView);
                        contentView = linkView;
                    }
                    ListChatLinkView linkView = (ListChatLinkView) contentView;
                    linkView.setMessage(m);
                    break;
                case HISTORY:
                    if (contentView == null || !(contentView instanceof ListChatHistoryView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatHistoryView historyView = new ListChatHistoryView(getContext());
                        bubbleFrame.setOnClickListener(this);

                        bubbleFrame.addView(historyView);
                        contentView = historyView;
                    }
                    ListChatHistoryView historyView = (ListChatHistoryView) contentView;
                    historyView.setMessage(m);
                    break;

                // Any type without its own branch falls back to the unknown-message view, so new
                // types still render a bubble.
                default:
                    if (contentView == null || !(contentView instanceof ListChatUnknownView)) {
                        if (contentView != null) {
                            bubbleFrame.removeView(contentView);
                        }
                        ListChatUnknownView unknownView = new ListChatUnknownView(getContext());
                        FrameLayout.LayoutParams w2 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        w2.gravity = Gravity.CENTER_VERTICAL;
                        int margin = DisplayUtils.dpToPx(getContext(), 5);
                        w2.setMargins(margin, margin, margin, margin);
                        bubbleFrame.setOnClickListener(this);
                        bubbleFrame.addView(unknownView, w2);
                        contentView = unknownView;
                    }
                    // 刷新格式
                    ListChatUnknownView unknownView = (ListChatUnknownView) contentView;
                    unknownView.setMessage(m);
                    break;
            }
        }
        // The voice blink runs only on voice rows; binding any other type to a recycled row stops
        // it and clears the bubble's animation.
        if (m.type != MessageType.VOICE && blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation = null;
            bubbleFrame.clearAnimation();
        }
        // The whole status section runs only when callUserId is nonzero. When it is zero, the
        // spinner, fail icon, progress text and unclick icon keep whatever visibility they already
        // had.
        if (m.callUserId != 0) {
            // Incoming messages show the unclick dot until isCanceledOrExtended() becomes true,
            // and show the spinner while the message is recording.
            if (!m.outgoing) {
                if (!m.isCanceledOrExtended()) {
                    this.unclickIcon.setVisibility(View.VISIBLE);
                } else {
                    this.unclickIcon.setVisibility(View.GONE);
                }
                if (m.recording) {
                    sendingProgress.setVisibility(View.VISIBLE);
                } else {
                    sendingProgress.setVisibility(View.GONE);
                }
            } else {
                // Outgoing state is chosen in a fixed order: failed shows the resend icon, pending
                // and unsent shows the spinner, and anything else hides all three indicators.
                Context context = getContext().getApplicationContext();
                if (m.isSendFailed()) {
                    sendingProgress.setVisibility(View.GONE);
                    sendFailIcon.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.GONE);
                } else {
                    boolean s = IMClientApplication.getMessageManager().isPending(m);
                    // The pending branch requires the message date to be more than 300 ms away
                    // from now.
                    if (s &&
                            m.outgoing && !m.sent
                            && Math.abs(m.date.getTime() - new Date().getTime()) > 300) {
                        sendingProgress.setVisibility(View.VISIBLE);
                        sendFailIcon.setVisibility(View.GONE);
                        if ((m.type == MessageType.IMAGE || m.type == MessageType.FILE || m.type == MessageType.VIDEO)) {
                            float progress = IMClientApplication.getUploadManager().getUploadProgress(m.uuid);
                            // Upload progress is a fraction: 0.456 becomes "45%" through
                            // truncation. Values below 0.01 hide the text instead of showing "0%".
                            if (progress >= 0.01) {
                                progressText.setText(((int) (progress * 100)) + "%");
                                progressText.setVisibility(View.VISIBLE);
                            } else {
                                progressText.setVisibility(View.GONE);
                            }
                        } else {
                            progressText.setVisibility(View.GONE);
                        }
                    } else {
                        sendingProgress.setVisibility(View.GONE);
                        sendFailIcon.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                    }
                }
            }
            // Voice messages with callUserId -2 blink with an alpha of 1.0 to 0.3 over 380 ms,
            // reversing indefinitely. The animation is created only if none is running, so
            // repeated binds do not restart it. Other voice states cancel it.
            if (m.type == MessageType.VOICE) {
                if (m.callUserId == -2) {
                    if (blinkAnimation == null) {
                        blinkAnimation = new AlphaAnimation(1F, 0.3F); // Change alpha from fully visible to 0.3
                        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        blinkAnimation.setDuration(380);
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        blinkAnimation.setFillAfter(true);
                        bubbleFrame.setAnimation(blinkAnimation);
                        blinkAnimation.startNow();
                    }
                } else {
                    if (blinkAnimation != null) {
                        blinkAnimation.cancel();
                        blinkAnimation = null;
                        bubbleFrame.clearAnimation();
                    }
                }
            }
            // Read-state text for one-to-one chats runs last, so it overrides any upload
            // percentage set above. An unsent message hides the text, and a sent outgoing one
            // shows read or unread depending on isCallStarted(). Call, tip and system messages,
            // and every other chat type, always hide it.
            if (m.chatType == ChatType.USER_MESSAGE
                    && m.type != MessageType.CALL
                    && m.type != MessageType.TIP
                    && m.type != MessageType.SYSTEM) {
                if (!m.sent) {
                    progressText.setVisibility(GONE);
                } else {
                    if (m.outgoing) {
                        if (m.isCallStarted()) {
                            progressText.setText(getContext().getString(R.string.message_has_read));
                            progressText.setTextColor(getResources().getColor(R.color.list_item_chat_state_read_color));
                            progressText.setVisibility(VISIBLE);
                        } else {
                            progressText.setText(getContext().getString(R.string.message_has_not_read));
                            progressText.setTextColor(getResources().getColor(R.color.list_item_chat_state_unread_color));
                            progressText.setVisibility(VISIBLE);
                        }
                    }
                }

            } else {
                progressText.setVisibility(GONE);
            }

        }
    }

    /**
     * Owner callbacks; each receives the row, and the bound message is available through
     * getMessage().
     */
    public interface ChatBubbleListener {
        void onBubbleClicked(ListChatBubbleMessage sender);

        void onBubbleLongClicked(ListChatBubbleMessage sender);

        void onResendClicked(ListChatBubbleMessage sender);

        void onMentionClicked(BadgeList.Badge mention);
    }

    /**
     * The blink animation attached to bubbleFrame, or null when none is running; it is shared by
     * the two places in setMessage that start or stop it.
     */
    private AlphaAnimation blinkAnimation;

    public VideoEventHandler getOnChatBubbleEvent() {
        return onChatBubbleEvent;
    }

    public void setOnChatBubbleEvent(VideoEventHandler onChatBubbleEvent) {
        this.onChatBubbleEvent = onChatBubbleEvent;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        if (onEvent != null) {
            onEvent.onBubbleClicked(ListChatBubbleMessage.this);
        }
    }

    /**
     * Returns null unless the current content child is a video view, for example after the row was
     * rebound to a text message.
     */
    public ListChatVideoView getVideoView() {
        if (this.contentView == null || !(this.contentView instanceof ListChatVideoView)) {
            return null;
        }
        return (ListChatVideoView) this.contentView;
    }

    /**
     * Implemented by the owner to take over video taps; it is consulted through videoEventListener
     * each time a video is tapped.
     */
    public interface VideoEventHandler {

        boolean shouldInterceptVideoClick(ListChatBubbleMessage bubbleView);
    }

    /**
     * 文字中的内嵌效果
     */
    public static void applyMessageText(Context context,
                                        TextViewFixTouchConsume contentView,
                                        Message2 message,
                                        MentionClickListener clickListener) {
        // Builds the text in stages: mention spans on the raw content, then emoji image spans,
        // then Linkify for web URLs and phone numbers, and finally replacement of each URL span
        // with a custom click span or plain text.
        SpannableString ss = new SpannableString(message.content);
        applyMentionSpans(ss, message, contentView.getLinkTextColors().getDefaultColor(), clickListener);
        // An emoji token is any non-empty run between square brackets that contains no closing
        // bracket; only tokens that FaceManager recognises become images.
        Pattern emoji = Pattern.compile("\\[[^\\]]+\\]",
                Pattern.CASE_INSENSITIVE);
        // Emoji failures are swallowed, so the message still shows with its mention spans and
        // whatever emoji were placed before the error.
        try {
            replaceEmojiSpans(context, ss, emoji, 0);
        } catch (Exception e) {

        }
        contentView.setText(ss);
        int linkFlag = Linkify.WEB_URLS | Linkify.PHONE_NUMBERS;
        Linkify.addLinks(contentView, linkFlag);
        // The movement method is cleared while spans are rewritten and is set back at the end to
        // the helper that delivers clicks to ClickableSpans.
        contentView.setMovementMethod(null);
        CharSequence text = contentView.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) contentView.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // Each Linkify URL span is kept as a UrlClickSpan or turned into plain text. Phone
            // links are skipped and keep Linkify's own span.
            for (URLSpan span : urls) {
                String URL = span.getURL();
                if (URL.startsWith("tel:"))
                    continue;
                // 只有末段不超过3个字符且不含中文的链接才保留为可点击链接
                String[] subUrls = URL.split("\\.");
                boolean makeWebUrlSpan = false;
                if (subUrls.length >= 2) {
                    makeWebUrlSpan = true;
                    String domain = subUrls[subUrls.length - 1];
                    int idx = domain.indexOf("/");
                    if (idx > 0) {
                        domain = domain.substring(0, idx);
                    }
                    idx = domain.indexOf(".");
                    if (idx > 0) {
                        domain = domain.substring(0, idx);
                    }
                    if (domain.length() > 3) {
                        makeWebUrlSpan = false;
                    }
                    if (makeWebUrlSpan) {
                        char[] chars = domain.toCharArray();
                        for (char c : chars)
                            if (Pinyin.isChinese(c)) {
                                makeWebUrlSpan = false;
                                break;
                            }
                    }
                }
                if (makeWebUrlSpan || message.content.contains(URL)) {
                    style.setSpan(new UrlClickSpan(context, span.getURL()), sp
                                    .getSpanStart(span), sp.getSpanEnd(span),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    style.removeSpan(span);
                } else {
                    int s = sp.getSpanStart(span);
                    style.delete(s, sp.getSpanEnd(span));
                    style.insert(s, new SpannableString(URL.replace("http://", "")));
                }
            }
            contentView.setText(style);
        }
        contentView.setMovementMethod(TextViewFixTouchConsume.LinkMovementHelper.getInstance());
    }

    private static void applyMentionSpans(SpannableString ss, Message2 message, int colorNormal, MentionClickListener clickListener) {
        if (message.getExtra().items.size() == 0)
            return;
        List<BadgeList.Badge> mentions = message.getExtra().getBadges();
        int currentType = 0;
        for (int i = 0; i < ss.length(); ++i) {
            if (ss.charAt(i) == '@') {
                for (int j = 0; j < mentions.size(); ++j) {
                    BadgeList.Badge mention = mentions.get(j);
                    if (mention.type == currentType) {
                        // Both colours are the text view's default link colour, so pressing a
                        // mention does not change its colour.
                        MentionSpan span = new MentionSpan(mention, clickListener, colorNormal, colorNormal);
                        try {
                            ss.setSpan(span, i, mention.unreadCount + i, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        } catch (IndexOutOfBoundsException e) {
                            continue;
                        }
                    }
                }
                currentType++;
            }
        }
    }

    /**
     * Places one emoji image span at a time. After each placement it rescans from the start with a
     * fresh matcher and skips matches that begin before the end of the last placed span. For
     * "[a][b]" with both recognised, the first pass places 0..3; the second skips "[a]", places
     * 3..6 and returns because 6 reaches the text length.
     */
    private static void replaceEmojiSpans(Context context,
                                          SpannableString sb, Pattern pattern,
                                          int linkLength) throws Exception {
        while (true) {
            // 每替换一个表情后从头重新匹配, 跳过 linkLength 之前的匹配
            Matcher matcher = pattern.matcher(sb);
            while (true) {
                if (!matcher.find()) {
                    return;
                }
                String emonji = matcher.group();
                if (matcher.start() < linkLength) {
                    continue;
                }
                // Bracketed text that FaceManager does not recognise is left as plain text, and
                // the search continues.
                FaceManager.Face face = FaceManager.getInstance().getFace(emonji);
                if (face == null) {
                    continue;
                }
                // Emoji are drawn at a fixed 30 dp, converted to pixels for the current screen.
                int size = DisplayUtils.dpToPx(context, 30);
                FaceManager faceManager = FaceManager.getInstance();
                // Bitmaps are cached per face key and pixel size. For example, face key 12 at 30dp on a
                // 3x screen uses the key "12_90".
                String cacheKey = face.key + "_" + size;
                Bitmap bitmap;
                if (faceManager.bitmapCache.containsKey(cacheKey)) {
                    bitmap = faceManager.bitmapCache.get(cacheKey);
                } else {
                    Bitmap source = faceManager.loadBitmap(face);
                    if (source != null) {
                        bitmap = BitmapUtils.resize(source, size, size);
                        faceManager.bitmapCache.put(cacheKey, bitmap);
                    } else {
                        bitmap = null;
                    }
                }
                ImageSpan span = new ImageSpan(context, bitmap);
                // The end of the placed span becomes the new skip boundary, so earlier matches are
                // not replaced twice on the next scan.
                linkLength = matcher.start() + emonji.length();
                sb.setSpan(span, matcher.start(),
                        linkLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                if (linkLength < sb.length()) {
                    break;
                }
                return;
            }
        }
    }

    /**
     * Replaces Linkify's URL span so that tapping a link opens it through XWalkLauncher with the
     * stored URL.
     */
    private static final class UrlClickSpan extends ClickableSpan {
        private String url;
        private Context context;

        UrlClickSpan(Context context, String url) {
            this.url = url;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            XWalkLauncher.open(context, null, url, null, null, true);
        }
    }

    /**
     * Click span for one mention badge that hands the badge to the listener on tap.
     */
    public static final class MentionSpan extends ClickableSpan {
        private BadgeList.Badge mention;
        private MentionClickListener listener;
        private boolean pressed;
        private int flags;
        private int normalColor;
        private int pressedColor;

        public MentionSpan(BadgeList.Badge mention, MentionClickListener listener, int colorNormal, int colorPressed) {
            this.mention = mention;
            this.listener = listener;
            this.normalColor = colorNormal;
            this.pressedColor = colorPressed;
            flags = 0;
        }

        /**
         * Draws the mention in the stored colour without an underline; pressed is false from
         * construction and is not set anywhere in the shown code.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(pressed ? pressedColor : normalColor);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View target) {
            if (listener != null)
                listener.onMentionClick(mention);
        }
    }

    /**
     * Passed to applyMessageText; in rows it forwards mention taps to onMentionClicked.
     */
    public interface MentionClickListener {
        void onMentionClick(BadgeList.Badge mention);
    }
}
