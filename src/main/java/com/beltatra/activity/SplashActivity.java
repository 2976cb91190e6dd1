/*
 * Launch screen that either closes at once or shows an optional advert, a text quote or an image,
 * for a computed time and then routes to the main, agreement or login screen. Leaving needs two
 * events, the crosswalk delegate reporting done and the display time running out (or a tap on the
 * image); each records its flag, and whichever comes second gets through finishSplash. Once the
 * service is ready, onServiceReady loads the advert, sets showTime and starts a 200 ms Timer. The
 * Timer posts to timerHandler, which compares time elapsed since startTime with showTime. The
 * finishing flag stops a second navigation and late image display.
 */
package com.beltatra.activity;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.api.AdInfo;
import com.beltatra.api.SessionInfo;
import com.beltatra.app.IMClientApplication;
import com.beltatra.service.CoreService;
import com.beltatra.update.AgreementManager;
import com.beltatra.util.AppUtil;
import com.beltatra.util.ScreenUtil;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.Logger2;
import com.beltatra.view.LoadingDialog;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xwalk.core.XWalkActivityDelegate;

import vos.hs.R;

public class SplashActivity extends BaseActivity
{
	/**
	 * Upper limit for a text quote's display time; also the provisional time for image adverts
	 * until their image loads.
	 */
	private static final int SHOW_TIME_MAX = 5000;
	/**
	 * Used when an image advert's delay is under one second.
	 */
	private static final int SHOW_TIME_MAX_IMAGE_MODE = 6000;

	/**
	 * Milliseconds the splash stays up, counted from startTime; defaults to 2000 and is rewritten
	 * by onServiceReady and the image callback.
	 */
	int showTime;
	private long startTime;

	private TextView maximText;
	private TextView maximFromText;
	
	private XWalkActivityDelegate xWalkDelegate;
	private LoadingDialog loadingDialog;

	/**
	 * Set when onCreate closes the splash at once, so a later onServiceReady does nothing.
	 */
	private boolean shouldFinish = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the value is already set while the base onCreate runs.
		registerReceiver = false;

		super.onCreate(savedInstanceState);
		
	    // Cancel and successful initialisation are handled alike: mark the delegate done and, if
	    // the display time has already run out, leave now.
	    Runnable cancelCommand = new Runnable() {
	        @Override
	        public void run() {
	            Logger2.logInfo("SplashActivity", "XWalkActivityDelegate cancelCommand");
	            delegateDone = true;
	            if(timerElapsed) { finishSplash(); }
	        }
	    };
	    Runnable xwalkInitializedCommand = new Runnable() {
	        @Override
	        public void run() {
	        	Logger2.logInfo("SplashActivity", "XWalkActivityDelegate completeCommand");
	            delegateDone = true;
	            if(timerElapsed) { finishSplash(); }
	        }
	    };
		xWalkDelegate = new XWalkActivityDelegate(this, cancelCommand, xwalkInitializedCommand);
		
		Logger2.logInfo("SplashActivity", "onCreate");

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Asks for up to 0x400 running tasks to find the one belonging to this app.
	    @SuppressWarnings("deprecation")
	    final List<ActivityManager.RunningTaskInfo> appProcesses2 = am.getRunningTasks(0x400);
	    // True when this app's task already holds more than one activity
	    boolean havePath = false;
	    if(!appProcesses2.isEmpty())
	    {
	        final String packName = this.getPackageName();
	        final int taskCount = appProcesses2.size();
	        for (int i = 0; i < taskCount; ++i)
	        {
	        	ActivityManager.RunningTaskInfo info = appProcesses2.get(i);
	            // Stops at the first task whose base activity is from this package; havePath is
	            // set only if that task holds more than one activity.
	            if(packName.equals(info.baseActivity.getPackageName()))
	            {
	            	if(info.numActivities > 1)
	            	{
	            		havePath = true;
	            	}
	            	break;
	            }
	        }
	    }
	    
	    // Closes immediately when the app already has a back stack and the last activity time is
	    // unknown or within 12 hours (43,200,000 ms); for example, a last activity 3 hours ago
	    // gives 10,800,000, which is below the limit. The abs() also counts a clock set backwards.
	    if(havePath && (SessionInfo.getInstance().lastActiveTime == null || (Math.abs((new Date()).getTime() - SessionInfo.getInstance().lastActiveTime.getTime()) < 12 * 3600 * 1000)))
	    {
	    	shouldFinish = true;
			finish();
	    }
	    else
	    {
			ScreenUtil.setup(this);
			setContentView(R.layout.activity_splash);

			maximText = (TextView) findViewById(R.id.text_view_maxim);
			maximFromText = (TextView) findViewById(R.id.text_view_maxim_from);
			coverImage = (ImageView)findViewById(R.id.image_view_cover);
			coverImage.setVisibility(View.GONE);
			
			coverImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removing the listener and checking adLinkClicked make only the first tap
					// count; the tap ends the wait early and lets finishSplash pass the advert
					// link on.
					coverImage.setOnClickListener(null);
					if(adLinkClicked == false)
					{
						adLinkClicked = true;
						finishSplash();
					}
				}
			});
			
			// Show delay
			showTime = 2000;
	
			// Clear the maxim text
			maximText.setText("");
			maximFromText.setText("");
	
			// elapsedRealtime is the baseline because it is unaffected by wall-clock changes.
			startTime = SystemClock.elapsedRealtime();
			
			// If the service is already bound, no advert is loaded and the splash leaves as soon
			// as the delegate allows.
			if (service != null)
			{
				finishSplash();
				return;
			}
		}
	}
	
	ImageView coverImage;

	@Override
	public void onServiceReady()
	{
		super.onServiceReady();

		if(shouldFinish)
		{
			return;
		}
		
        // Continues only once the core service is loaded, or when there is no service at all.
        if (service == null || CoreService.isLoaded(service.coreService))
        {
        	// The advert is fetched once, for logged-in users only, and before polling starts.
        	if(service != null && service.isLoggedIn() && !pollStarted && adInfo == null )
        	{
        		getApplication();
	            adInfo = IMClientApplication.getMaximManager().getAdInfo(true);
	            
	            String maxim = "";
	            String from = "";
	            
		        if(adInfo != null)
		        {
		        	if(!adInfo.isImageMode())
		        	{
		        		maxim = adInfo.getMaxim();
		        		from = adInfo.getFrom();
		        	}
		        	
		            if(adInfo.isImageMode())
		            {
		            	// Provisional time; the image callback replaces it only if the image is
		            	// displayed.
		            	showTime = SHOW_TIME_MAX;
		            	
		            	if(adInfo.isFullscreenMode())
		            	{
				            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)coverImage.getLayoutParams();
				            params.setMargins(0, 0, 0, 0);
		            	}
		            	
		            	getApplicationContext();
		            	ImageDownloader.getInstance().displayImage(IMClientApplication.getLoginInformation().buildPhotoUploadUrl(adInfo.getImageFile()), 
		            			adInfo.getImageFile(), null, true, new ImageDownloader.LoadCallback() {
								
							@Override
							public Bitmap getFallbackBitmap(String url) {
								return null;
							}
							
							@Override
							public void onLoadComplete(boolean local, Bitmap bitmap) {
								// The image is shown only when the callback reports a local
								// bitmap; otherwise the cover stays hidden and the provisional
								// 5000 ms applies.
								if(local && bitmap != null && !finishing)
								{
							        // Zooms from 105% to 100% around the centre over one second;
							        // it is added only in fullscreen mode, while the half-second
							        // fade-in always runs.
							        Animation animation = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
									animation.setFillAfter(true);
									animation.setDuration(1000);
									
							        Animation alphaAnimation = new AlphaAnimation(0, 1);
									alphaAnimation.setFillAfter(true);
									alphaAnimation.setDuration(500);
							        
							        AnimationSet set = new AnimationSet(true);
									set.setFillAfter(true);
									set.addAnimation(alphaAnimation);
									if(adInfo.isFullscreenMode())
									{
										set.addAnimation(animation);
									}
									
									set.setAnimationListener(new Animation.AnimationListener() {
										
										@Override
										public void onAnimationStart(Animation animation) {
										}
										
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										
										@Override
										public void onAnimationEnd(Animation animation) {
										}
									});
							        
							        coverImage.startAnimation(set);
									coverImage.setImageBitmap(bitmap);
									coverImage.setVisibility(View.VISIBLE);
            	
									// The delay still counts from startTime, not from when the
									// image appeared. A delay of 3 s gives 3000, a delay of 0
									// gives 6000, and a delay of 15 s gives 15000, which is capped
									// to 10000.
									showTime = (adInfo .getDelaySeconds() * 1000 < 1000 ? SHOW_TIME_MAX_IMAGE_MODE : adInfo .getDelaySeconds() * 1000);
									if(showTime > 10000)
									{
										showTime = 10000;
									}
								}
							}
						});
		            }
		            else
		            {
	            		// 200 ms per character, capped: 12 characters give 2400, 40 characters
	            		// give 8000, capped to 5000. A null quote gives 0, so the first timer tick
	            		// ends the wait.
	            		if(maxim != null)
	            		{
	            			showTime = maxim.length() * 200;
	            			if(showTime > SHOW_TIME_MAX)
	            			{
	            				showTime = SHOW_TIME_MAX;
	            			}
	            		}
	            		else
	            		{
	            			showTime = 0;
	            		}
		            	
			            if(from != null && from.length() > 0)
			            {
			            	from = "-- " + from;
			            }

			            maximText.setText(maxim);
			            maximFromText.setText(from);
			            
		            	coverImage.setVisibility(View.GONE);
		            }
		        }
        	}
        	
        	
        	// The Timer thread cannot touch views, so each 200 ms tick only posts message 1 to
        	// timerHandler on the main thread.
        	if(!pollStarted)
        	{
    			pollStarted = true;

	        	pollTask = new TimerTask() {
					@Override
					public void run() {
						timerHandler.sendEmptyMessage(1);
					}
				};
				pollTimer = new Timer();
				pollTimer.schedule(pollTask, 200, 200);
        	}
        }
	}

	@Override
	protected void configureFilter(IntentFilter filter)
	{
	}

	@Override
	protected void onBroadcastReceived(Intent intent)
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs on the thread that created the activity and ends the splash once the elapsed time
	 * reaches showTime; it keeps firing until finishSplash cancels the Timer.
	 */
	final Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (SystemClock.elapsedRealtime() - startTime >= showTime) {
				finishSplash();
			}
		}
	};

	AdInfo adInfo = null;
	boolean finishing = false;
	boolean adLinkClicked = false;
	
	@Override
	public void onResume() {
		super.onResume();
		if (xWalkDelegate != null) {
			 xWalkDelegate.onResume();
		}
	}

	private boolean delegateDone = false;
	private boolean timerElapsed = false;
	private boolean pollStarted = false;
	
	private Timer pollTimer;
	private TimerTask pollTask;
	
	/**
	 * Cancelling the Timer and removing queued message 1 keeps finishSplash from running after
	 * destruction.
	 */
	@Override	
	public void onDestroy() {
	    super.onDestroy();
	    if (pollTimer != null) {
	        pollTimer.cancel();
	        pollTimer = null;
	    }
	    timerHandler.removeMessages(1);
	    if (loadingDialog != null) {
	        loadingDialog.dismiss();
	        loadingDialog = null;
	    }
	}
    
    /**
     * The first call stops polling; if the delegate is not done yet, it only records timerElapsed
     * and the delegate callback calls back in later.
     */
    private void finishSplash() {
    	if(finishing)
    	{
    		return;
    	}
		
		if(pollTimer != null)
		{
			pollTimer.cancel();
			pollTimer = null;
		}
		
		if(pollTask != null)
		{
			pollTask.cancel();
			pollTask = null;
		}
		
		// Check the ready flag
		if(!delegateDone)
		{
			timerElapsed = true;
			return;
		}
		
		// Close the progress dialog
		if (loadingDialog != null)
		{ 
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		
		// Without a service there is no login state to route on, so the splash just closes.
		if(service == null)
		{
			finishing = true;
			finish();
			return;
		}

		if(finishing)
		{
			return;
		}
		
		Intent intent = null;
		// Logged-in users count as having accepted the agreement and go to the main screen, with
		// LINK_URL added only after a tap on an advert that has a non-empty link.
		if(service != null && service.isLoggedIn())
		{
			AgreementManager.markAccepted(getApplicationContext());
			
			intent = new Intent(getApplicationContext(), MainActivity.class);
			if(adLinkClicked && adInfo != null)
			{
				if(adInfo.getLink() != null && adInfo.getLink().length() > 0)
				{
					intent.putExtra("LINK_URL", adInfo.getLink());
				}
			}
		}
		else
		{
            // Others see the agreement screen only when the SHOW_AGREEMENT_AT_FIRST flag is set
            // and it was never accepted; otherwise they go to login.
            if(AppUtil.getBoolean(getApplicationContext(), "SHOW_AGREEMENT_AT_FIRST") && !AgreementManager.isAccepted(getApplicationContext()))
            {
				intent = new Intent(getApplicationContext(), AgreementActivity.class);
            }
            else
            {
				intent = new Intent(getApplicationContext(), LoginActivity.class);
            }
		}
		
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		
		// Marked before finish so any later timer tick, delegate callback or image load is
		// ignored.
		finishing = true;
		finish();
    }
}
