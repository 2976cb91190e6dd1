/*
 * Shows the discussion group list under a title bar, forwarding core service connects and
 * disconnects to the group fragment found in its layout. Opening slides in from the right. Leaving
 * by the title's back button or the Back key runs finishWithTransition, which plays the reverse
 * slide.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.beltatra.fragment.GroupFragment;
import com.beltatra.fragment.PublicTitleFragment;

import vos.hs.R;

public class DiscussionsActivity extends BaseFragmentActivity {

private PublicTitleFragment titleFragment;
    
	private GroupFragment groupFragment;
	
	/**
	 * The context is cast to Activity only after startActivity, so a non-Activity context throws
	 * ClassCastException once the screen has already been launched.
	 */
	public static void start(final Context context) {
        Intent intent = new Intent(context, 
        	DiscussionsActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(
        		R.anim.slide_in_right, R.anim.slide_out_left);
    }
	
	@Override
	protected final void configureFilter(final IntentFilter intentFilter) {
		
	}

	@Override
	protected final void onIntentReceived(final Intent intent) {
		
	}

	@Override
	protected final void onDelayedAction() {
		
	}

	@Override
    public final void onServiceConnected() {
		super.onServiceConnected();
		// The fragment gets coreService only when both exist; a connection that arrives while
		// groupFragment is still null is not forwarded later by this method.
		if (this.coreService != null) {
	    	if (this.groupFragment != null) {
	    		this.groupFragment.onServiceConnected(this.coreService);
	    	}
		}
	}
	
	@Override
    public final void onServiceDisconnected() {
		super.onServiceDisconnected();
    	if (this.groupFragment != null) {
    		this.groupFragment.onServiceDisconnected();
    	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussions);
        // Both fragments come from the layout. The title is set up without progress or action and
        // given titleListener, and only its back click does anything.
        titleFragment = (PublicTitleFragment)this.
        	getSupportFragmentManager().
        	findFragmentById(R.id.fragment_title);
        titleFragment.setProgressVisible(false);
        titleFragment.setActionVisible(false);
        titleFragment.setTitle(this.getString(R.string.discussion_group));
        titleFragment.clickListener = titleListener;
        groupFragment = 
        	(GroupFragment)this.getSupportFragmentManager().
        	findFragmentById(R.id.fragment_discussions);
    }
	
	private PublicTitleFragment.OnTitleClickListener titleListener = 
			new PublicTitleFragment.OnTitleClickListener() {

		@Override
		public final void onActionClick() {

		}

		@Override
		public final void onCloseClick() {

		}

		@Override
		public final void onBackClick() {
			finishWithTransition();
		}

		@Override
		public final void onMoreClick() {

		}

		@Override
		public final void onSearchClick() {

		}

		@Override
		public final void onSlidingMenuClick() {

		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
    	// Back is consumed here so the exit uses the slide animation; other keys go to the base
    	// class.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		this.finishWithTransition();
    		result = true;
    	}
    	else {
    		result = super.onKeyDown(keyCode, event);
    	}
    	return result;
    }
	
	private void finishWithTransition() {
		this.finish();
        this.overridePendingTransition(
        		R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
