/*
 * Shows one chat message's text full screen, large and with links, looked up by uuid from
 * MessageDao. Any tap that moves less than 10dp closes the screen. Tapping a mention returns that
 * badge's userId to the caller under RESULT_OK, through the request code passed in start.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.beltatra.db.MessageDao;
import com.beltatra.message.BadgeList;
import com.beltatra.message.Message2;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.views.TextViewFixTouchConsume;
import com.beltatra.view.ListChatBubbleMessage;

import vos.hs.R;

public class FullScreenMessageActivity extends BaseActivity
{
  @Override
  protected final void onBroadcastReceived(final Intent intent) {}

  @Override
  protected final void configureFilter(final IntentFilter intentFilter) {}
  
  /**
   * Private key: callers go through start, which passes only the message uuid.
   */
  private static final String MESSAGE_UUID = "messageUUID";
  /**
   * Result extra read by the caller's onActivityResult after a mention is tapped.
   */
  public static final String USER_ID = "userId";

  public static void start(Activity activity, Message2 message) {
    Intent intent = new Intent(activity, FullScreenMessageActivity.class);
    Bundle bundle = new Bundle();
    bundle.putString(MESSAGE_UUID, message.uuid);
    intent.putExtras(bundle);
    // The caller's onActivityResult receives this request code.
    activity.startActivityForResult(intent, ListChatBubbleMessage.ACTIVITY_REQUEST_CODE_FULL_MESSAGE);
  }
  
  private float downX;
  private float downY;

  private TextViewFixTouchConsume textView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_full_screen_message);
    this.textView = (TextViewFixTouchConsume) findViewById(R.id.text_view);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
    textView.setGravity(Gravity.LEFT);
    textView.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
    textView.setLinkTextColor(getResources().getColor(R.color.chat_receiver_link_text_color));
    showMessage();
  }
  
  private void showMessage() {
    Intent intent = getIntent();
    final MessageDao messageDao = MessageDao.getInstance();
    // A uuid with no stored message leaves the text empty instead of failing.
    final Message2 message = messageDao.getMessageByUuid(intent.getStringExtra(MESSAGE_UUID));
    if(message != null) {
      ListChatBubbleMessage.applyMessageText(this, this.textView, message, new ListChatBubbleMessage.MentionClickListener()
      {
        @Override
        public final void onMentionClick(BadgeList.Badge badge)
        {
          // The id is put on the activity's own intent, which is then returned as the result data.
          intent.putExtra(USER_ID, badge.userId);
          setResult(Activity.RESULT_OK, intent);
          finish();
        }
      });
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The new intent replaces the old one so that showMessage reads its uuid.
    setIntent(intent);
    showMessage();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    // The event reaches the views first, so a link or mention click can fire before the tap check
    // below.
    super.dispatchTouchEvent(event);

    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      downX = event.getX();
      downY = event.getY();
    }

    if (event.getAction() == MotionEvent.ACTION_UP)
    {
      // Movement under 10dp on both axes counts as a tap, not a scroll or drag, and closes the
      // screen.
      if (Math.abs(downX - event.getX()) < DisplayUtils.dpToPx(getApplicationContext(), 10)
        && Math.abs(downY - event.getY()) < DisplayUtils.dpToPx(getApplicationContext(), 10))
      {
      	this.finish();
      }
    }
    // Always reports the event as handled, whatever the views returned.
    return true;
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      this.finish();
      return true;
    }
    else
    {
      return super.onKeyDown(keyCode, event);
    }
  }

}
