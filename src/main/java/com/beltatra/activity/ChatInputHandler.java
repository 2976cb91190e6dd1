/*
 * Turns chat input panel callbacks into actions on the owning ChatActivity, reading and writing
 * its fields directly (inputFragment, voiceRecordingFragment, voiceDuration, cameraImageUri,
 * messageAdapter and the menu progress views). Panel callbacks resize the input container.
 * More-input choices launch pickers, capture, calls or a file chooser. Touches on the voice button
 * drive a hold-to-record cycle from ACTION_DOWN through ACTION_MOVE to ACTION_UP or ACTION_CANCEL.
 * App menu clicks either open a page or send a menu event. The later touch actions rely on state
 * set at ACTION_DOWN, such as the view's selected flag and the recording fragment.
 */
package com.beltatra.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.api.MessageManager;
import com.beltatra.api.VoicePlayer;
import com.beltatra.media.VoiceRecorder;
import com.beltatra.fragment.ChatInputFragment;
import com.beltatra.fragment.ChatVoiceRecordingFragment;
import com.beltatra.fragment.ChatVoiceRecordingFragment.RecordState;
import com.beltatra.fragment.MoreInputTypeFragment;
import com.beltatra.fragment.RecordingListener;
import com.beltatra.message.AppInfo;
import com.beltatra.message.Message2;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.photo.ImagePickerActivity;
import com.beltatra.view.VoicePlayDialog;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import vos.hs.R;

/**
 * This class routes chat input panel events to the activity. It starts activities for a result
 * under ChatActivity's REQUEST_CODE_IMAGE_PICKER, _CAMERA, _LOCATION, _FILE and _CARD, the codes
 * its result handling matches.
 */
final class ChatInputHandler implements ChatInputFragment.ChatInputListener {
	
	/**
	 * Keeps the activity and the two layout views that the resize callbacks adjust; none of them
	 * is checked for null here.
	 */
	ChatInputHandler(
			final ChatActivity activity, final RelativeLayout inputContainer, final View inputArea) {
		this.activity = activity;
		this.inputContainer = inputContainer;
		this.inputArea = inputArea;
	}
	
	/**
	 * Returning true reports the text as handled once it has been passed to the activity's send
	 * path.
	 */
	@Override
	public final boolean onSendText(String text) {
		this.activity.sendTextMessage(text);
		return true;
	}
	
	@Override
	public final void onTextInputOpened() {
		// The fragment is told the panel is closed, with false and height 0, before the container
		// is stretched.
		this.activity.inputFragment.onPanelStateChanged(false, 0);
		// The container fills the space while the keyboard is up.
		this.inputContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
	}
	
	@Override
	public final void onPanelShown() {
		Logger2.logDebug("ChatActivity", "onInputAreaShow");
	}
	
	@Override
	public final void onPanelHidden() {
		Logger2.logDebug("ChatActivity", "onInputAreaHide");
	}
	
	@Override
	public final void onTextInputReleased() {
		
		ViewGroup.LayoutParams params = this.inputContainer.getLayoutParams();
		// The more-input panel's height is subtracted only while it shows. For example, an 800 px
		// container with a visible 300 px panel becomes 500 px.
		params.height = inputContainer.getHeight() - 
				(this.activity.inputFragment.moreInputContainer.getVisibility() == View.VISIBLE ? 
				this.activity.inputFragment.moreInputContainer.getHeight() : 0);
	}
	
	@Override
	public final void onPanelSwitching() {
		// While switching panels, the container is pinned to the input area's current pixel
		// height.
		this.inputContainer.getLayoutParams().height = this.inputArea.getHeight();
	}
	
	@Override
	public final void onMoreInputTypeClicked(final MoreInputTypeFragment.InputType type) {
		// The type checks are separate ifs rather than else-ifs; since each compares value against
		// a different literal, at most one branch runs per click.
		if (type.value.equals("photo")) {
			final Intent intent = new Intent(this.activity.getBaseContext(), 
					ImagePickerActivity.class);
			this.activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_IMAGE_PICKER);
        }
        if (type.value.equals("camera")) {
        	//调用系统摄像机
            final String fileName = new SimpleDateFormat(
                      "yyyy_MM_dd_HH_mm_ss").format(new Date());
            File mCurrentPhotoFile = 
                    FileCache.getInstance().
                      getCameraImageFile(fileName, ".jpg");
            // The URI is stored on the activity so the REQUEST_CODE_CAMERA result can find the
            // captured image.
            this.activity.cameraImageUri = 
                    Uri.fromFile(mCurrentPhotoFile);
                  
            final Intent intent = 
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT asks the camera app to write the full image to that URI, and
            // outputFormat carries the string form of JPEG.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.activity.cameraImageUri);
            intent.putExtra("outputFormat", 
                    Bitmap.CompressFormat.JPEG.toString());
            this.activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_CAMERA);
        }
        
        if (type.value.equals("location")) {
            final Intent intent = new Intent(this.activity, 
                    BaiduMapActivity.class);
            this.activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_LOCATION);
        }
        
        if (type.value.equals("card")) {
            UserPickerActivity.startForResult(this.activity, ChatActivity.REQUEST_CODE_CARD, null, 
                    false, false, false, false, 
                    1, 1, null);
        }
        
        if (type.value.equals("smallVideo")) {
            // The video and its thumbnail share one timestamp base name and differ only by
            // extension; this recorder is started without a request code from this class.
            final String fileName = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss").format(new Date());
            final String videoPath = 
                    FileCache.getInstance().getVideoTempPath(
                            fileName, ".mp4");
            final String thumbPath = 
                    FileCache.getInstance().getVideoTempPath(
                            fileName, ".jpg");
        	VideoRecorderActivity.start(this.activity, videoPath, thumbPath);
        }
        
        if (type.value.equals("file")) {
            // Any MIME type is accepted, and CATEGORY_OPENABLE limits choices to content that can
            // be opened as a stream.
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");  
            intent.addCategory(Intent.CATEGORY_OPENABLE);
    
            // The intent is wrapped in a chooser; if no activity can handle it, the
            // ActivityNotFoundException is caught and a short toast is shown instead.
            try {  
                this.activity.startActivityForResult(Intent.createChooser(intent, 
                         this.activity.getString(R.string.choose_file_to_send)), ChatActivity.REQUEST_CODE_FILE);
            } catch (ActivityNotFoundException ex) {  
                Toast.makeText(this.activity.getBaseContext(),
                		activity.getString(R.string.choose_file_fail),
                        Toast.LENGTH_SHORT).show(); 
            }	 
        }
        
        // Audio and video calls share one intent, and the type value itself is passed as
        // call_media_type. FLAG_ACTIVITY_NEW_TASK goes with the application-context intent, and
        // call_target is the current chat user's id.
        if (type.value.equals("audio") ||
        		type.value.equals("video")) {
            final Intent intent = new Intent(this.activity.getApplicationContext(), CallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("call_type", "call");
            intent.putExtra("call_media_type", type.value);
            intent.putExtra("call_target", this.activity.getChatUser().id);
            this.activity.startActivity(intent);
        }
	}
	
	/**
	 * Handles the hold-to-record voice button. The return value is true only when a touch is
	 * refused early: on a press without microphone permission, or on an up or cancel with nothing
	 * recording. Every other path returns false.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final boolean onVoiceTouch(final View view, final MotionEvent event) {
	    if (event.getAction()
	             == MotionEvent.ACTION_DOWN) {
	    	// Permission is checked on every press. Without RECORD_AUDIO a toast is shown, nothing
	    	// is recorded and the view stays unselected, so the matching up event is ignored
	    	// below.
	    	final boolean hasPermission = 
	    			this.activity.getApplicationContext().checkCallingOrSelfPermission(
	    					android.Manifest.permission.RECORD_AUDIO) 
	    					== PackageManager.PERMISSION_GRANTED;
	    	if (!hasPermission) {
	    		Toast.makeText(this.activity.getBaseContext(),
	    				R.string.string_has_no_record_audio_permission,
	    				Toast.LENGTH_SHORT).show();
	    		return true;
	    	}
	    	
	        // The selected flag marks a recording in progress; the up/cancel branch checks it
	        // before stopping anything.
	        view.setSelected(true);
	        
	        // The recording fragment is created once and reused. Each press replaces it into the
	        // chat_voice_recording container and adds the change to the back stack, and
	        // commitAllowingStateLoss lets the commit go through even after state has been saved.
	        if (this.activity.voiceRecordingFragment == null) {
	            this.activity.voiceRecordingFragment = 
	            	new ChatVoiceRecordingFragment();
	        }
	        final FragmentTransaction 
	               ft = this.activity.fragmentManager.beginTransaction();
	        ft.replace(R.id.chat_voice_recording, 
	               this.activity.voiceRecordingFragment);
	        ft.addToBackStack(null);
	        ft.commitAllowingStateLoss();
	        ChatActivity.resetVoiceUi(this.activity);
	        // Duration restarts at 0. On each tick it is recomputed from the fragment's
	        // recordedMillis plus 500 ms, and the adapter is notified so the message list can
	        // redraw.
	        this.activity.voiceDuration = 0;
	        this.activity.voiceRecordingFragment.recordTickListener = 
	        	new ChatVoiceRecordingFragment.OnTickListener() {
				@Override
				public void onTick() {
					ChatInputHandler.this.activity.voiceDuration
						= (int)(
							ChatActivity.computeDuration(ChatInputHandler.this.activity.voiceRecordingFragment
								.recordedMillis + 500));
	                if (ChatInputHandler.this.activity.messageAdapter != null) {
	                	ChatInputHandler.this.activity.messageAdapter.
	                	notifyDataSetChanged();
	                }
				}
	        };
	        ChatVoiceRecordingFragment 
	        		recordFragment = this.activity.voiceRecordingFragment;
	        // Order matters here. Voice playback is stopped, the fragment is reset, a recorder is
	        // created if missing (using recordPath) and given a fresh listener, and it is marked
	        // running and prepared before its Runnable starts on a new max-priority thread.
	        recordFragment.reset();
	        if (recordFragment.recorder == null) {
	        	recordFragment.recorder = 
	        			new VoiceRecorder(
	            		recordFragment.recordPath);
	        }
	        recordFragment.recorder.listener = 
	        	new RecordingListener(recordFragment);
	        VoicePlayer.getInstance().stop();
	        recordFragment.recorder.setRunning(true);
	        recordFragment.recorder.prepare();

	        Thread recordThread = 
	                new Thread(recordFragment.recorder);
	        recordThread.setPriority(Thread.MAX_PRIORITY);
	        recordThread.start();
	        
	        // The Timer is kept across recordings, but each press schedules a new RecordTimerTask,
	        // first after 200 ms and then every 200 ms.
	        if (recordFragment.timer == null) {
	        	recordFragment.timer = new Timer();
	        }
	        recordFragment.recordTask = 
	        		recordFragment.new RecordTimerTask();
	        recordFragment.timer.schedule(recordFragment.recordTask, 
	           200L, 
	           200L);
	        
	        if (this.activity.messageAdapter != null) {
	        	this.activity.messageAdapter.
	        	notifyDataSetChanged();
	        }
	        this.activity.scrollToBottom(true);
	    } else {
	        if (event.getAction() 
	               == MotionEvent.ACTION_UP
	               || event.getAction() 
	               == MotionEvent.ACTION_CANCEL) {
	            // An up or cancel without an accepted press before it (selected is false) is
	            // consumed and ignored.
	            if (!view.isSelected()) {
	                return true;
	            }
	            // The button stays disabled until onRecordStopped re-enables it. Any exception
	            // from the removal commit is discarded, and stopping continues regardless.
	            view.setEnabled(false);
	            final FragmentTransaction ft = 
	            		this.activity.fragmentManager.beginTransaction();
	            ft.remove(this.activity.voiceRecordingFragment);
	            ft.addToBackStack(null);
	            try {
		            ft.commitAllowingStateLoss();
	            }
	            catch (final Exception e) {
	            	
	            }
	            view.setSelected(false);
	            this.activity.voiceRecordingFragment.stopRecording(
	                     new ChatVoiceRecordingFragment.RecordCallback() {
	                         @Override
	                         public void onRecordStopped() {
	                             view.setEnabled(true);
	                             // The state at release decides the outcome. LEFT shows a preview
	                             // dialog whose click sends the voice, RIGHT sends nothing, and
	                             // any other state sends directly. In both sending paths a
	                             // recording of 1 to 349 ms is refused with a toast, while a
	                             // recordedMillis of 0 passes the check.
	                             if (ChatInputHandler.this.activity.voiceRecordingFragment.state 
	                            		 == RecordState.LEFT) {
	                                 boolean cancel = false;
	                                 // recordings shorter than 350 ms are rejected
	                                 if (ChatInputHandler.this.activity.voiceRecordingFragment.recordedMillis < 350 && 
	                                		 ChatInputHandler.this.activity.voiceRecordingFragment.recordedMillis > 0) {
	                                     Toast.makeText(ChatInputHandler.this.activity.getBaseContext(), 
	                                    		 ChatInputHandler.this.activity.getString(R.string.voice_time_too_short), 
	                                    		 Toast.LENGTH_SHORT).show();
	                                     cancel = true;
	                                 }
	                                 if (!cancel) {
	                                	 // Path and length are copied into finals, so the dialog's
	                                	 // click handler sends this recording even if the
	                                	 // fragment's fields change later.
	                                	 final String voicePath 
		                                     = ChatInputHandler.this.activity.voiceRecordingFragment.recordPath;
	                                 	final int voiceMillis 
		                                  = ChatInputHandler.this.activity.voiceRecordingFragment.recordedMillis;
		                                 
		                                 VoicePlayDialog voicePlayDialog = new VoicePlayDialog(ChatInputHandler.this.activity,
		                                         voicePath, 
		                                         voiceMillis, new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														ChatActivity.sendVoiceMessage(ChatInputHandler.this.activity, 
																voicePath, 
																voiceMillis);
													}
		                                 	 });
			                             // The preview can only be closed through the dialog
			                             // itself, not by touching outside it.
			                             voicePlayDialog.setCanceledOnTouchOutside(false);
			                             voicePlayDialog.show();
	                                 }
	                             } else {
	                                 if (ChatInputHandler.this.activity.voiceRecordingFragment.state != RecordState.RIGHT) {
	                                     boolean cancel = false;
	                                     if (ChatInputHandler.this.activity.voiceRecordingFragment.recordedMillis < 350 && 
	                                    		 ChatInputHandler.this.activity.voiceRecordingFragment.recordedMillis > 0) {
	                                     Toast.makeText(ChatInputHandler.this.activity.getBaseContext(), 
	                                    		 ChatInputHandler.this.activity.getString(R.string.voice_time_too_short), 
	                                    		 Toast.LENGTH_SHORT).show();
	                                     cancel = true;
	                                     }
	                                     if (!cancel) {
	                                         ChatActivity.sendVoiceMessage(ChatInputHandler.this.activity, 
	                                          		 ChatInputHandler.this.activity.voiceRecordingFragment.recordPath,
	                                         		 ChatInputHandler.this.activity.voiceRecordingFragment.recordedMillis);
	                                         // Returning here skips resetVoiceUi and the adapter
	                                         // refresh below; those run only after the preview,
	                                         // RIGHT or too-short paths.
	                                         return;
	                                     }
	                                 }
	                             }
	                             
	                             ChatActivity.resetVoiceUi(
	                                 ChatInputHandler.this.activity);
	                             if (ChatInputHandler.this.activity.messageAdapter != null) {
	                            	 ChatInputHandler.this.activity.messageAdapter.
	                                 	notifyDataSetChanged();
	                             }
	                         }
	                     });
	        }
	        else {
	            if (event.getAction() == 
	            		MotionEvent.ACTION_MOVE) {
	                // pick the recording state from where the finger is relative to the recording panel
	                final View parentLayout = 
	                		this.activity.findViewById(R.id.chat_voice_recording);
	                // Both positions are made absolute by adding the view's screen offset to the
	                // event's view-relative x and y; the same array is then reused for the panel's
	                // offset.
	                final int[] location = 
	                		new int[2];
	                view.getLocationOnScreen(location);
	                final float x = 
	                	location[0] + event.getX();
	                final float y = 
	                	location[1] + event.getY();
	                parentLayout.getLocationOnScreen(location);
	                final int parentLeft = 
	                        location[0];
	                final int parentTop = 
	                        location[1];
	                final int parentRight = 
	                        parentLeft + parentLayout.getWidth();
	                final int parentBottom = 
	                        parentTop + parentLayout.getHeight();
	                final int parentMidX = 
	                        parentLeft + parentLayout.getWidth() / 2;
	                // More than 50 dp below the panel's bottom is BLOW, whatever x is. Inside the
	                // panel, the left half is LEFT and the right half is RIGHT. Anything else,
	                // including points exactly on an edge or on the midline, is UPPER. For
	                // example, take a panel at left 0 and top 1000, 1080 wide and 400 tall, so mid
	                // x is 540. (300, 1200) gives LEFT, (800, 1200) gives RIGHT, and at 3 px per
	                // dp any y above 1550 gives BLOW.
	                if (y > parentBottom + DisplayUtils.dpToPx(
	                		this.activity.getBaseContext(), 50.0f)) {
	                	this.activity.voiceRecordingFragment.setState(RecordState.BLOW);
	                }
	                else if (x > parentLeft && x < parentMidX && 
	                        y > parentTop && y < parentBottom) {
	                	this.activity.voiceRecordingFragment.setState(RecordState.LEFT);
	                }
	                else if (x > parentMidX && x < parentRight 
	                		 && y > parentTop 
	                		 && y < parentBottom) {
	                	this.activity.voiceRecordingFragment.setState(RecordState.RIGHT);
	                }
	                else {
	                	this.activity.voiceRecordingFragment.setState(RecordState.UPPER);
	                }
	            }
	        }
	    }
	    return false;
	}
	
	@Override
	public final void onAppMenuItemClicked(
			final AppInfo.AppMenu menu) {
		// A non-empty url opens a page, passing the app info only in APP_MESSAGE chats. Otherwise
		// the menu key is sent to the chat target as a MENU_CLICK event.
		if (menu.url != null && menu.url.length() > 0) {
			XWalkLauncher.open(this.activity, 
					this.activity.chatType == Message2.ChatType.APP_MESSAGE ? 
						this.activity.getAppInfo() : null, 
					menu.url, null, menu.name, false);
		}
		else {
			this.activity.getApplication();
			IMClientApplication.getMessageManager().sendEvent(null, 
					this.activity.chatTarget, menu.key, MessageManager.EventType.MENU_CLICK, null);
	        this.activity.scrollToBottom(true);
	        // The progress view is shown, and one lazily created DelayedTrigger is reused across
	        // clicks. It is reset before a 5000 ms timeout is scheduled, and its onTimeout makes
	        // the view invisible again.
	        this.activity.menuProgressView.setVisibility(View.VISIBLE);
	        if (this.activity.menuProgressTrigger == null) {
	            this.activity.menuProgressTrigger = new DelayedTrigger() {
					@Override
					protected void onTimeout() {
						ChatInputHandler.this.activity.menuProgressView.setVisibility(View.INVISIBLE);
					}
	            };
	        }
	        this.activity.menuProgressTrigger.reset();
	        this.activity.menuProgressTrigger.scheduleTimeout(5000);
		}
	}
	

	/**
	 * Owning activity; the callbacks read and write its package-visible fields and call its
	 * helpers directly.
	 */
	final ChatActivity activity;
	/**
	 * Container whose layout height the panel callbacks set in pixels or to MATCH_PARENT.
	 */
	final RelativeLayout inputContainer;
	/**
	 * Its current height is copied onto the container while panels switch.
	 */
	final View inputArea;
}
