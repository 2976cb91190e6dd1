/*
 * Runs the chat input bar: a text box that can be swapped for a voice record button, a face
 * (emoji) panel and a more-input-types panel shown in one container sized to the last keyboard
 * height, an optional app menu grid mode, and @mentions in team chats. User events flow into
 * toggleTextInputMode, setFaceMode, setMoreMode and hideAllPanels, which share the flags faceMode,
 * moreMode, panelOpen, textInputActive, hidingPanel and panelSwitching; onPanelStateChanged is
 * public and is also called by the two set methods with (false, 0) to lay out the container.
 * Sends, menu picks and panel changes are reported through ChatInputListener. The keyboard height
 * is saved in default SharedPreferences in onPause and read back in onCreateView. Mentions live in
 * the text as MentionSpan objects; getMentionsData turns them into a BadgeList and restoreMentions
 * turns one back into spans.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.TeamMemberActivity;
import com.beltatra.api.ContactManager;
import com.beltatra.api.TeamManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.AppInfo;
import com.beltatra.message.BadgeList;
import com.beltatra.message.FaceManager;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2;
import com.beltatra.message.User;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.views.ColorImageView;
import com.beltatra.utils.views.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

public class ChatInputFragment extends Fragment {

	private static final int STATE_BAR_HEIGHT_DP = 25;
	/**
	 * Preference key for keyboardHeight, written in onPause and read in onCreateView with 0 as the
	 * default.
	 */
	private static final String CHAT_INPUT_LAST_KEYBOARD_HEIGHT = "chatInputLastKeyboardHeight";
	/**
	 * Values set on the MoreInputTypeFragment.InputType entries built in showPanelFragment; the
	 * chosen entry reaches the listener through onMoreInputTypeClicked.
	 */
	public static final String INPUT_ACTION_PHOTO = "photo";
	public static final String INPUT_ACTION_CAMERA = "camera";
	public static final String INPUT_ACTION_LOCATION = "location";
	public static final String INPUT_ACTION_FILE = "file";
	public static final String INPUT_ACTION_VIDEO = "smallVideo"; // 小视频
	public static final String INPUT_ACTION_CARD = "card";
	public static final String INPUT_ACTION_P2P_VIDEO_CALL = "video";
	public static final String INPUT_ACTION_P2P_AUDIO_CALL = "audio";
	/**
	 * Request code passed to TeamMemberActivity.startForResult when '@' is typed in a team chat;
	 * onActivityResult matches it before inserting the picked member.
	 */
	public static final int REQUEST_CODE_AT_PICKER = 999;
	/**
	 * Host callbacks. Every call site checks listener for null first, so without a listener sends
	 * do nothing, the input is not cleared, and panel events are dropped.
	 */
	public interface ChatInputListener {
		public boolean onVoiceTouch(View view, MotionEvent event);
		public boolean onSendText(String text);
		public void onMoreInputTypeClicked(MoreInputTypeFragment.InputType type);
		public void onAppMenuItemClicked(AppInfo.AppMenu menu);
		public void onPanelShown();
		public void onPanelHidden();
		public void onTextInputReleased();
		public void onTextInputOpened();
		public void onPanelSwitching();
	}


	/**
	 * Compared by reference; refreshMenuState runs only on a change and returns early if views are
	 * not bound yet, in which case onCreateView applies a non-null session itself.
	 */
	public void setSession(AppInfo session) {
		if ( this.session != session )
		{
			this.session = session;
			refreshMenuState();
		}
	}

	ViewGroup inputModeLayout;
	ViewGroup menuModeLayout;
	private GridView appMenuGrid;
	private ImageButton switchToMenuButton;
	private ImageButton switchToInputButton;
	private ImageButton switchToKeyboardButton;
	private ImageButton switchToVoiceButton;
	EditText inputEditText;
	private Button voiceRecordButton;
	private ImageButton faceModeButton;
	private ImageButton closeFaceModeButton;
	private ImageButton moreInputButton;
	private ImageButton closeMoreInputButton;
	public FrameLayout moreInputContainer;
	Button sendTextButton;
	private AppInfo session;
	private ChooseFaceFragment faceFragment;
	private MoreInputTypeFragment moreInputFragment;
	/**
	 * Panel fragment last placed in the more_input_type container; showPanelFragment runs a
	 * transaction only when the chosen panel differs from it.
	 */
	private Fragment currentPanelFragment;
	/**
	 * Open submenu popup or null; its tag holds the grid position that AppMenuAdapter compares
	 * against to highlight the owning item.
	 */
	private PopupMenu appSubMenu;
	/**
	 * Pixels; 0 means unknown. Clamped in onPanelStateChanged and pushed into the panel fragments
	 * when positive.
	 */
	private int keyboardHeight = 0;
	/**
	 * True only inside setFaceMode/setMoreMode while a panel is being closed outside
	 * hideAllPanels; onPanelStateChanged reads it to keep the container visible, and the finally
	 * blocks reset it.
	 */
	private boolean panelSwitching = false;
	/**
	 * True while hideAllPanels runs, so a mode close inside it only hides the keyboard instead of
	 * reopening it.
	 */
	private boolean hidingPanel = false;
	/**
	 * Despite its name, true while the voice record button replaces the edit text:
	 * toggleTextInputMode hides the edit text when flipping this from false to true. False shows
	 * the edit text.
	 */
	public boolean textInputActive = false;
	boolean faceMode = false;
	boolean moreMode = false;
	/**
	 * True after onPanelStateChanged(true, ...). setFaceMode and setMoreMode set it to true right
	 * before calling onPanelStateChanged(false, 0) so the change check there passes and the
	 * closed-state layout runs.
	 */
	boolean panelOpen = false;
	/**
	 * Set while setInputText writes text so onTextChanged does not open the member picker.
	 */
	boolean settingText = false;
	/**
	 * When true, toggleTextInputMode swaps the views but skips all keyboard, panel and listener
	 * work.
	 */
	public boolean panelLocked = false;

	public ChatInputListener listener;
	/**
	 * TEAM_MESSAGE enables the '@' member picker; USER_MESSAGE adds the audio and video call
	 * entries to the more panel.
	 */
	public Message2.ChatType chatType;
	/**
	 * Team passed to the member picker; in user chats it is also compared with
	 * ContactManager.ID_DEVICE.
	 */
	public long teamId;
	
	@Override 
	public void onPause() { 
	    super.onPause(); 
	    // Saved on every pause so the next onCreateView can size panels before any keyboard is
	    // measured; commit writes synchronously.
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	    SharedPreferences.Editor editor = pref.edit(); 
	    //Set the preference 
	    editor.putInt(CHAT_INPUT_LAST_KEYBOARD_HEIGHT, this.keyboardHeight);
	    editor.commit();
	} 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_chat_input, container,
				false);

		// Restore key board height
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	    // With the default 0, showPanelFragment leaves panel heights untouched until a height is
	    // measured.
	    this.keyboardHeight = pref.getInt(CHAT_INPUT_LAST_KEYBOARD_HEIGHT, 0); 
	    
	    Logger2.logDebug("ChatInputFragment", "onCreateView" + this.keyboardHeight);
		inputModeLayout = (ViewGroup) root.findViewById(R.id.layout_input_mode);
		menuModeLayout = (ViewGroup) root.findViewById(R.id.layout_menu_mode);
		appMenuGrid = (GridView) root.findViewById(R.id.grid_view_app_menus);
		switchToMenuButton = (ImageButton) root.findViewById(R.id.button_switch_to_menu_mode);
		switchToInputButton = (ImageButton) root.findViewById(R.id.button_switch_to_input_mode);
		switchToKeyboardButton = (ImageButton) root.findViewById(R.id.button_switch_to_keyboard_mode);
		switchToVoiceButton = (ImageButton) root.findViewById(R.id.button_switch_to_voice_mode);
		inputEditText = (EditText) root.findViewById(R.id.editText_chat_input);
		voiceRecordButton = (Button) root.findViewById(R.id.button_voice_record);
		faceModeButton = (ImageButton) root.findViewById(R.id.button_face_input_mode);
		closeFaceModeButton = (ImageButton) root.findViewById(R.id.button_close_face_input_mode);
		moreInputButton = (ImageButton) root.findViewById(R.id.button_more_input_type);
		closeMoreInputButton = (ImageButton) root.findViewById(R.id.button_close_more_input_mode);
		moreInputContainer = (FrameLayout) root.findViewById(R.id.more_input_type);
		sendTextButton = (Button) root.findViewById(R.id.button_send_text);
		
		// With enterSendMessage the IME shows a send action that the editor action listener below
		// handles; otherwise no action is offered.
		if (IMClientApplication.getConfig().enterSendMessage) {
			inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		}
		else {
			inputEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
		}
		// refreshMenuState needs the views bound above, so a session set before view creation is
		// applied here.
		if ( null == session )
		{
			switchToMenuButton.setVisibility( View.GONE );
			menuModeLayout.setVisibility( View.GONE );
		}
		else
		{
			refreshMenuState();
		}
		
		// The panel container starts hidden; only onPanelStateChanged and hideAllPanels change it
		// later.
		moreInputContainer.setVisibility(View.GONE);
		
		inputEditText.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// While panelOpen is false the touch is consumed: closing an open more or face
				// panel reopens the keyboard through its close path, otherwise the keyboard is
				// shown directly. With panelOpen true the EditText handles the touch normally.
				if ( !panelOpen )
				{
					if ( moreMode )
						setMoreMode(false);
					else if  ( faceMode )
						setFaceMode(false);
					else
						showKeyboard();
					return true;
				}
				return false;
			}
		});
		inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				
				// Sends and clears, then falls through so the returns below decide whether the
				// action is consumed.
				if (arg1 == EditorInfo.IME_ACTION_SEND) {
					if (listener != null) {
						listener.onSendText(inputEditText.getEditableText().toString());
						inputEditText.setText("");
					}
				}
				
				// IME actions arrive without a key event
				if (arg2 != null && arg2.getAction() == KeyEvent.ACTION_UP && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// A hardware Enter release also sends when enterSendMessage is on, and false is
					// returned for it either way.
					if (IMClientApplication.getConfig().enterSendMessage) {
						if (listener != null) {
							listener.onSendText(inputEditText.getEditableText().toString());
							inputEditText.setText("");
						}
					}
					return false;
				}
				// Other actions are consumed only when enterSendMessage is on.
				return IMClientApplication.getConfig().enterSendMessage;
			}
			
		});
		inputEditText.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				if ((arg2.getAction() == KeyEvent.ACTION_DOWN)&&(arg1 == KeyEvent.KEYCODE_DEL)) {
					// Delete a whole mention when the cursor sits right after it
					Spanned s = inputEditText.getEditableText();
		            // MentionSpan extends ForegroundColorSpan, so mentions match here while face
		            // ImageSpans do not. Spans are scanned from the last one back, and the first
		            // whose end equals the cursor is removed whole and the key consumed. Example:
		            // in "hi @Ann " the span covers "@Ann " including the space, so backspace at
		            // index 8 deletes indices 3 to 8.
		            ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		            for (int i = spans.length-1; i >= 0; i--) {
		                ForegroundColorSpan span = spans[i];
		                int start = s.getSpanStart(span);
		                int end = s.getSpanEnd(span);
		                if(end == inputEditText.getSelectionStart()){
							inputEditText.getText().delete(start, end);
		                    return true;
		                }
		            }
				}
				return false;
			}
			
		});
		inputEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
				// arg3 == 1 means exactly one character was inserted at arg1, so pasting text that
				// contains '@' does not open the picker; programmatic writes through setInputText
				// are excluded by settingText.
				if (settingText != true && arg3 == 1 && chatType == Message2.ChatType.TEAM_MESSAGE)
				{
					Logger2.logDebug("ChatInputFragment", "onTextChanged：" + arg0.charAt(arg1));
					String c = "" + arg0.charAt(arg1);
					if ("@".equals(c))
					{
						Logger2.logDebug("ChatInputFragment", "start @ Activity...");
						// Panels close before the picker opens; a picked member comes back through
						// onActivityResult, where insertMention(user, true) replaces the typed
						// '@'.
						hideAllPanels();

						FragmentActivity a = getActivity();
						IMClientApplication.getTeamManager();
						TeamMemberActivity.startForResult(a, TeamManager.getTeam(teamId, false), false, true, REQUEST_CODE_AT_PICKER);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				Logger2.logDebug("ChatInputFragment", "editInput lines：" + inputEditText.getLineCount());
				// With enterSendMessage the send button always stays invisible, and the fade logic is
				// skipped.
				if ( IMClientApplication.getConfig().enterSendMessage )
				{
					if ( sendTextButton.getVisibility() != View.INVISIBLE )
					{
						sendTextButton.setVisibility(View.INVISIBLE);
					}
					return;
				}
				// Without enterSendMessage the send button fades over 150 ms: out when the trimmed
				// text becomes empty, in when it becomes non-empty. Each onAnimationEnd checks
				// isInputEmpty again, so typing during a fade leaves the button matching the final
				// text.
				if (isInputEmpty()) {
					if ( sendTextButton.getVisibility() != View.INVISIBLE )
					{
						// The button stays visible while fading out and becomes INVISIBLE only at
						// the end, and only if the text is still empty.
						AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);  
						 //设置动画持续时间  
						alphaAnimation.setDuration(150);  
						sendTextButton.setAnimation(alphaAnimation);  
						//动画结束事件
						alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
									
							@Override
							public void onAnimationStart(Animation animation) {								
							}
									
							@Override
							public void onAnimationRepeat(Animation animation) {								
							}
									
							@Override
							public void onAnimationEnd(Animation animation) {
								if (isInputEmpty()) {
									// 隐藏按钮
									sendTextButton.setVisibility(View.INVISIBLE);
								}
								else {
									// 显示按钮
									sendTextButton.setVisibility(View.VISIBLE);
								}
							}
						});

						alphaAnimation.startNow();
						
					}
				}
				else {
					if ( sendTextButton.getVisibility() != View.VISIBLE )
					{
						// 显示按钮
						sendTextButton.setVisibility(View.VISIBLE);
						// Made visible before the fade-in starts so the animation can be seen.
						AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);  
						 //设置动画持续时间  
						alphaAnimation.setDuration(150);  
						sendTextButton.setAnimation(alphaAnimation);  
						//动画结束事件
						alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
									
							@Override
							public void onAnimationStart(Animation animation) {								
							}
									
							@Override
							public void onAnimationRepeat(Animation animation) {								
							}
									
							@Override
							public void onAnimationEnd(Animation animation) {
								if (isInputEmpty()) {
									// 隐藏按钮
									sendTextButton.setVisibility(View.INVISIBLE);
								}
								else {
									// 显示按钮
									sendTextButton.setVisibility(View.VISIBLE);
								}
							}
						});

						alphaAnimation.startNow();
					}

				}
				
			}
			
		});

		// Toggles between input mode and menu mode with 150 ms cross-fades; it acts only while
		// this button is visible, and refreshMenuState hides it when there are no menus.
		switchToMenuButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (switchToMenuButton.getVisibility() == View.VISIBLE )
				{
					// Entering menu mode fades in switchToInputButton, and the end of that fade
					// also hides inputModeLayout; leaving it hides the button and shows
					// inputModeLayout at once.
					if ( menuModeLayout.getVisibility() == View.GONE )
					{
						switchToInputButton.setVisibility(View.VISIBLE);
						AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);  
						 //设置动画持续时间  
						alphaAnimation.setDuration(150);  
						switchToInputButton.setAnimation(alphaAnimation);  
						//动画结束事件
						alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
									
					    	@Override public void onAnimationStart(Animation animation) {								
					    	}
									
					    	@Override public void onAnimationRepeat(Animation animation) {								
					    	}
									
					    	@Override public void onAnimationEnd(Animation animation) {
					    		inputModeLayout.setVisibility(View.GONE);
					    	}
						});
						
				    	alphaAnimation.startNow();
					}
					else
					{
						switchToInputButton.setVisibility(View.INVISIBLE);
						inputModeLayout.setVisibility(View.VISIBLE);
					}
					inputModeLayout.clearAnimation();
					menuModeLayout.clearAnimation();

					AlphaAnimation outAnimation = new AlphaAnimation(1,0);
					outAnimation.setDuration(150);
					final AlphaAnimation inAnimation = new AlphaAnimation(0,1);
					inAnimation.setDuration(150);
					// The visible layout fades out, and only in its end listener are the
					// visibilities swapped and the other layout faded in, so the two layouts are
					// not shown together.
					if ( menuModeLayout.getVisibility() == View.GONE )
					{
						inputModeLayout.setAnimation(outAnimation);
						outAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override public void onAnimationStart(Animation animation) {								
							}
										
					    	@Override public void onAnimationRepeat(Animation animation) {								
					    	}
										
					    	@Override public void onAnimationEnd(Animation animation) {
					    		inputModeLayout.setVisibility(View.GONE);
					    		menuModeLayout.setVisibility(View.VISIBLE);
					    		menuModeLayout.setAnimation(inAnimation);
					    		inAnimation.startNow();
					    	}
						});
						outAnimation.startNow();
					}
					else
					{
						menuModeLayout.setAnimation(outAnimation);
						outAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override public void onAnimationStart(Animation animation) {								
							}
										
					    	@Override public void onAnimationRepeat(Animation animation) {								
					    	}
										
					    	@Override public void onAnimationEnd(Animation animation) {
					    		menuModeLayout.setVisibility(View.GONE);
					    		inputModeLayout.setVisibility(View.VISIBLE);
					    		inputModeLayout.setAnimation(inAnimation);
					    		inAnimation.startNow();
					    	}
						});
						outAnimation.startNow();
					}
				}
			}
		});
		
		// Returns from menu mode to input mode with the same out-then-in cross-fade used by
		// switchToMenuButton.
		switchToInputButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				switchToInputButton.setVisibility(View.INVISIBLE);

				inputModeLayout.clearAnimation();
				menuModeLayout.clearAnimation();

				AlphaAnimation outAnimation = new AlphaAnimation(1,0);
				outAnimation.setDuration(150);
				final AlphaAnimation inAnimation = new AlphaAnimation(0,1);
				inAnimation.setDuration(150);

				if ( menuModeLayout.getVisibility() != View.GONE )
				{
					menuModeLayout.setAnimation(outAnimation);
					outAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {								
						}
									
				    	@Override public void onAnimationRepeat(Animation animation) {								
				    	}
									
				    	@Override public void onAnimationEnd(Animation animation) {
				    		inputModeLayout.setVisibility(View.VISIBLE);
				    		menuModeLayout.setVisibility(View.GONE);
				    		inputModeLayout.setAnimation(inAnimation);
				    		inAnimation.startNow();
				    	}
					});
					
					// Hides the send button for empty text; unlike isInputEmpty,
					// getInputText().isEmpty() treats whitespace-only text as non-empty.
					if (getInputText().isEmpty()) {
						sendTextButton.setVisibility(View.INVISIBLE);
					}
					
					outAnimation.startNow();
				}
				else
				{
					inputModeLayout.setVisibility(View.VISIBLE);
					if (getInputText().isEmpty()) {
						sendTextButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});



		// Both mode buttons call the same toggle; which one is visible reflects the current mode.
		switchToKeyboardButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				toggleTextInputMode();
			}
		});
		switchToVoiceButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				toggleTextInputMode();
			}
		});

		faceModeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setFaceMode(true);
			}
		});

		closeFaceModeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setFaceMode(false);
			}
		});

		moreInputButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				setMoreMode(true);
			}
		});
		closeMoreInputButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setMoreMode(false);
			}
		});

		// Touches go straight to the listener, whose return value decides whether the event is
		// consumed; without a listener nothing is consumed.
		voiceRecordButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null) {
					return listener.onVoiceTouch(v, event);
				} else {
					return false;
				}
			}
		});

		sendTextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSendText(inputEditText.getEditableText().toString());
					inputEditText.setText("");
				}
			}
		});
		

		return root;
	}

	/**
	 * Returns before onCreateView has bound the views. No session, or menus == null, gives input
	 * mode only; with menus the menu mode is shown first. menuOnly also hides the input layout and
	 * shrinks switchToInputButton to a 1×1 pixel layout.
	 */
	private void refreshMenuState() {
		if (switchToMenuButton == null) return;
		
		if ( null == session )
		{
			switchToMenuButton.setVisibility( View.GONE );
			menuModeLayout.setVisibility( View.GONE );
			inputModeLayout.setVisibility( View.VISIBLE );
		}
		else
		{
			if ( session.getAppConfig().menus == null )
			{
				switchToMenuButton.setVisibility( View.GONE );
				menuModeLayout.setVisibility( View.GONE );
				inputModeLayout.setVisibility( View.VISIBLE );
			}
			else
			{
				switchToMenuButton.setVisibility( View.VISIBLE );
				menuModeLayout.setVisibility( View.VISIBLE );
				inputModeLayout.setVisibility( View.GONE );
			}
			if ( session.getAppConfig().menuOnly )
			{
				switchToInputButton.setVisibility(View.INVISIBLE);
				switchToInputButton.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
				inputModeLayout.setVisibility(View.GONE);
			}
			if ( menuModeLayout.getVisibility() == View.VISIBLE )
			{
				// One column per top-level menu puts them all in one row; for example 3 menus give
				// 3 columns.
				appMenuGrid.setNumColumns( session.getAppConfig().menus.size() );
				appMenuGrid.setVerticalScrollBarEnabled( false );
				appMenuGrid.setAdapter( new AppMenuAdapter() ); 
				appMenuGrid.setOnItemClickListener(
					new AdapterView.OnItemClickListener() { 
	
						@Override 
						public void onItemClick(AdapterView<?> parent, View view,
								final int position, long id) { 
							final AppInfo.AppMenu menu = session.getAppConfig().menus.get(position);
							// A menu with a null or empty subMenus list goes straight to the
							// listener; any other opens a popup listing its submenu names.
							if ( menu.subMenus == null || menu.subMenus.size() <= 0 )
							{
								if ( listener != null )
								{
									listener.onAppMenuItemClicked(menu);
								}
							}
							else
							{
								ArrayList<String> menuNames = new ArrayList<String>();
								for ( int i=0;i<menu.subMenus.size();i++)
								{
									menuNames.add(menu.subMenus.get(i).name);
								}
								// Any earlier popup is dismissed first so only one is open at a
								// time.
								if ( appSubMenu != null ) {
									appSubMenu.dismiss();
									appSubMenu = null;
								}
								appSubMenu = new PopupMenu( getActivity(), false, true,
										menuNames,Color.BLACK,
										getResources().getColor(R.color.tin_color), 0xffeeeeee);
								// The tag lets AppMenuAdapter highlight this item;
								// notifyDataSetChanged after showing and in the dismiss listener
								// refreshes that highlight both ways.
								appSubMenu.tag = position;
								appSubMenu.setOnDismissListener(new PopupWindow.OnDismissListener(){
									@Override
									public void onDismiss() {
										appSubMenu = null;
					                    ((AppMenuAdapter) appMenuGrid.getAdapter()).notifyDataSetChanged();
									}
									
								});
								appSubMenu.itemClickListener = new PopupMenu.MenuItemClickListener() {
									@Override
									public void onItemClick(int pos) {
										if ( listener != null )
										{
											listener.onAppMenuItemClicked(menu.subMenus.get(pos));
										}
										// After a submenu pick the popup is closed and the field
										// cleared, and the dismiss listener also refreshes the
										// grid.
										appSubMenu.dismiss();
										appSubMenu = null;
									}
								};
								// The fixed width of 120 dp is converted to pixels before it is
								// used to center the popup.
								appSubMenu.setWidth( DisplayUtils.dip2px( getActivity(), 120 ) ); 
	
								// x = itemLeft − (popupWidth − itemWidth)/2 and y = itemTop −
								// popupHeight. Example: an item at x=300 with width 200 and a 360
								// px popup gives x = 300 − 80 = 220.
								int[] pos2 = new int[2];
								view.getLocationOnScreen(pos2);
								
								// Show the popup menu centered above the clicked item
								appSubMenu.showAtLocation( view, Gravity.LEFT | Gravity.TOP,
										pos2[0] - (appSubMenu.getWidth() - view.getWidth())/2,
										pos2[1] - appSubMenu.getHeight());
			                    ((AppMenuAdapter) appMenuGrid.getAdapter()).notifyDataSetChanged();
							}
						}
					}
				); 
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger2.logDebug("ChatInputFragment", "onActivityResult：" + data);

		// Only OK results from the member picker are handled; a missing userAtId extra reads as 0,
		// and a null contact inserts nothing.
		if (requestCode == REQUEST_CODE_AT_PICKER && resultCode == Activity.RESULT_OK)
		{	
			IMClientApplication.getUserManager();
			User u = OnlineUserManager.getContactById(
					Long.valueOf(data.getLongExtra("userAtId", 0)), false, true);
			if (u != null)
			{
				insertMention(u, true);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Whitespace-only text counts as empty; for example "  " gives true.
	 */
	final boolean isInputEmpty() {
		return inputEditText.getEditableText().toString() == null || 
			inputEditText.getEditableText().toString().trim().length() == 0;
	}

	/**
	 * The views are set from the old flag value before it flips. From false to true: edit text
	 * GONE, record button shown, send hidden, keyboard and panels closed, then onTextInputOpened.
	 * From true to false: edit text back, send shown only for non-blank text, and the keyboard
	 * opens. Unless panelLocked, both face and more modes are then turned off and the menu switch
	 * button hidden.
	 */
	public final void toggleTextInputMode() {
		switchToKeyboardButton.setVisibility(textInputActive ? View.INVISIBLE : View.VISIBLE);
		switchToVoiceButton.setVisibility(textInputActive ? View.VISIBLE : View.INVISIBLE);
		voiceRecordButton.setVisibility(textInputActive ? View.GONE : View.VISIBLE);
		inputEditText.setVisibility(textInputActive ? View.VISIBLE : View.GONE);
		
		if (textInputActive && 
				!isInputEmpty()) {
			sendTextButton.setVisibility(View.VISIBLE);
		}
		else {
			sendTextButton.setVisibility(View.INVISIBLE);
		}
		
		textInputActive = !textInputActive;
		
		if ( panelLocked )
			return;
		
		if ( textInputActive )
		{
			hideKeyboard();
			
			hideAllPanels();
			
			if ( listener != null ) {
				listener.onTextInputOpened();
			}
		}
		else
		{
			showKeyboard();
		}
		// These calls do nothing when the mode is already off, because each set method acts only
		// on a change.
		setFaceMode(false);
		setMoreMode(false);
		
		switchToMenuButton.setVisibility(View.GONE);
	}

	/**
	 * Picks the face panel if faceMode is set, else the more panel if moreMode is set, creating
	 * each fragment once. It applies keyboardHeight when known and replaces the container content
	 * only when the choice changed. commitAllowingStateLoss keeps the transaction from throwing
	 * after state has been saved.
	 */
	private void showPanelFragment() {
		Fragment panelFragment = null;
		if(faceMode) {
			if(faceFragment == null) {
				faceFragment = new ChooseFaceFragment();
				faceFragment.faceListener = new ChooseFaceFragment.OnFaceInputListener() {
					
					@Override
					public void onFaceSelected(FaceManager.Face face) {
						// The face bitmap is scaled to a 20 dp square; the ImageSpan covers
						// face.mark, so the text keeps the mark while it is shown as an image.
						Bitmap bitmap = FaceManager.getInstance().loadBitmap(face);
						int size = DisplayUtils.dip2px(getActivity().getBaseContext(), 20);
						Bitmap bitmap2 = BitmapUtils.scale(bitmap, size, size);
						ImageSpan imageSpan = new ImageSpan(getActivity().getBaseContext(), bitmap2);
						SpannableString spannableString = new SpannableString(face.mark);
						spannableString.setSpan(imageSpan, 0, spannableString.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// The insert position is clamped to 0..length; for example a selection of
						// -1 in "abc" inserts at 0.
						int position = inputEditText.getSelectionStart();
						if(position < 0)
							position = 0;
						if( inputEditText.getText().length() > 0)
						{
							if(position > inputEditText.getText().length())
								position = inputEditText.getText().length();
						}
						else
							position = 0;
						inputEditText.getText().insert(position, spannableString);
						// The cursor moves past the inserted mark so further faces follow it.
						inputEditText.setSelection(position + spannableString.length());
						
					}

					@Override
					public void onDeleteClicked() {

			            // Removes a whole mention ending at the cursor, like the key listener;
			            // otherwise a synthetic DEL key-down is sent to the EditText for an
			            // ordinary backspace.
			            Spanned s = inputEditText.getEditableText();
			            ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
			            boolean deleted = false;
			            for (int i = spans.length-1; i >= 0; i--) {
			                ForegroundColorSpan span = spans[i];
			                int start = s.getSpanStart(span);
			                int end = s.getSpanEnd(span);
			                if(end == inputEditText.getSelectionStart()){
			                    inputEditText.getText().delete(start, end);
			                    deleted = true;
			                    break;
			                }
			            }
			            
			            if( !deleted ) {
			            	KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			            	inputEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
			            }
											
					}

					@Override
					public void onSendClicked() {
						if (listener != null) {
							listener.onSendText(inputEditText.getEditableText().toString());
							inputEditText.setText("");
						}
						
					}
				};

			}
			// A known height sizes the face panel; while it is 0 the fragment keeps its own
			// height.
			if(keyboardHeight > 0)
				faceFragment.setPanelHeight(keyboardHeight);
			panelFragment = faceFragment;
			
		}
		else if(moreMode) {
			// Entries are built once, in the order photo, camera, small video, location when
			// ManifestMeta's map key check passes, file, audio and video calls, then card. Later
			// changes to chatType or teamId do not rebuild them.
			if(moreInputFragment == null) {
				moreInputFragment = new MoreInputTypeFragment();
				ArrayList<MoreInputTypeFragment.InputType> inputTypes = new ArrayList<MoreInputTypeFragment.InputType>();
				MoreInputTypeFragment.InputType item = new MoreInputTypeFragment.InputType();
				item.label = getResources().getString(R.string.chat_input_type_photo);
				item.icon = getResources().getDrawable(R.drawable.chat_input_type_photo);
				item.value = INPUT_ACTION_PHOTO;
				inputTypes.add(item);
				
				item = new MoreInputTypeFragment.InputType();
				item.label = getResources().getString(R.string.chat_input_type_camera);
				item.icon = getResources().getDrawable(R.drawable.chat_input_type_camera);
				item.value = INPUT_ACTION_CAMERA;
				inputTypes.add(item);
				
				item = new MoreInputTypeFragment.InputType();
				item.label = getResources().getString(R.string.chat_input_type_small_video);
				item.icon = getResources().getDrawable(R.drawable.chat_input_type_small_video);
				item.value = INPUT_ACTION_VIDEO;
				inputTypes.add(item);
				
				if ( ManifestMeta.hasBaiduMapKey( getActivity().getApplicationContext() ) )
				{
					item = new MoreInputTypeFragment.InputType();
					item.label = getResources().getString(R.string.chat_input_type_location);
					item.icon = getResources().getDrawable(R.drawable.chat_input_type_location);
					item.value = INPUT_ACTION_LOCATION;
					inputTypes.add(item);
				}
				
				item = new MoreInputTypeFragment.InputType();
				item.label = getResources().getString(R.string.chat_input_type_file);
				item.icon = getResources().getDrawable(R.drawable.chat_input_type_file);
				item.value = INPUT_ACTION_FILE;
				inputTypes.add(item);
				
				// Audio and video calls are added only for user chats whose teamId differs from
				// ContactManager.ID_DEVICE.
				if (chatType == Message2.ChatType.USER_MESSAGE && teamId != ContactManager.ID_DEVICE){
					item = new MoreInputTypeFragment.InputType();
					item.label = getResources().getString(R.string.chat_input_type_audio);
					item.icon = getResources().getDrawable(R.drawable.chat_input_type_audio);
					item.value = INPUT_ACTION_P2P_AUDIO_CALL;
					inputTypes.add(item);
					
					item = new MoreInputTypeFragment.InputType();
					item.label = getResources().getString(R.string.chat_input_type_video);
					item.icon = getResources().getDrawable(R.drawable.chat_input_type_video);
					item.value = INPUT_ACTION_P2P_VIDEO_CALL;
					inputTypes.add(item);
				}

				item = new MoreInputTypeFragment.InputType();
				item.label = getResources().getString(R.string.chat_input_type_card);
				item.icon = getResources().getDrawable(R.drawable.chat_input_type_card);
				item.value = INPUT_ACTION_CARD;
				inputTypes.add(item);
				
				// The list is assigned on the MoreInputTypeFragment class, not on this instance.
				MoreInputTypeFragment.inputTypes = inputTypes;

				moreInputFragment.itemClickListener = new MoreInputTypeFragment.OnInputTypeSelectedListener() {
					@Override
					public void onItemSelected(MoreInputTypeFragment.InputType type) {
						if(listener != null) {
							listener.onMoreInputTypeClicked(type);
						}
					}
				};
			}
			if(keyboardHeight > 0)	
				moreInputFragment.currentPage = keyboardHeight;
			panelFragment = moreInputFragment;
		}
		
		// No transaction runs when neither mode is set or the chosen panel is already shown; each
		// one adds a back-stack entry.
		if(panelFragment != null && panelFragment != currentPanelFragment) {
			currentPanelFragment = panelFragment;
			
			FragmentTransaction tx = getChildFragmentManager().beginTransaction();
			tx.replace(R.id.more_input_type, currentPanelFragment);
			tx.addToBackStack(null);
			tx.commitAllowingStateLoss();
		}
		
	}
	
	/**
	 * Returns "" instead of null when the EditText has no editable.
	 */
	public final String getInputText() {
		return inputEditText.getEditableText() != null ? inputEditText.getEditableText().toString() : "";
	}
	
	/**
	 * settingText brackets setText so the '@' watcher ignores this write; the cursor is placed at
	 * the end.
	 */
	public final void setInputText(String text) {
		settingText = true;
		inputEditText.setText(text);
		inputEditText.setSelection(text.length());
		settingText = false;
	}
	
	/**
	 * Turns stored mention data back into spans. Each badge's type is read as the index among the
	 * '@' characters and unreadCount as the number of characters to replace. Mentions are rebuilt
	 * without a trailing space, and a user id of 0 maps to ContactManager.ID_EXTRA. Any exception
	 * stops the restore and leaves the remaining mentions as plain text.
	 */
	public final void restoreMentions(String mentionsData) {
		BadgeList list = new BadgeList();
		list.loadJson(mentionsData);
		
		try {
			if (list.items.size() > 0) {

				// The text is read once, so i and m index the original string, while p adds up how
				// much each replacement changed the length of the live editable. Example: "@Bo hi
				// @Cy" with badges (0,3) and (1,3), and the first user named "Bobby": [0,3)
				// becomes "@Bobby", p = 3, and the second '@' at i=7 replaces [10,13).
				String text = getInputText();
				List<BadgeList.Badge> mentions = list.getBadges();
				int p = 0; // offset of mention position
				int m = 0; // index of mention symbol in text (@)
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) != '@') continue;
					for (BadgeList.Badge mention : mentions) {
						if (mention.type == m) {
							IMClientApplication.getUserManager();
							User u = OnlineUserManager.getContactById(
									Long.valueOf(mention.userId == 0 ? ContactManager.ID_EXTRA : mention.userId), 
											true, true);
							SpannableString textSpan = buildMentionSpan(u, false);
							inputEditText.getText().replace(i + p, i + p + mention.unreadCount, textSpan);
							p += textSpan.length() - mention.unreadCount;
						}
					}
					m++;
				}
			}
		} catch(Exception ex) {
			
		}
	}
	
	public final void insertMention(User user, boolean fromTrigger) {
		SpannableString textSpan = buildMentionSpan(user, true);
		int pos = inputEditText.getSelectionStart();
		if (fromTrigger) {
			if (pos > 0 && inputEditText.getText().length() > 0) {
				if (pos > inputEditText.getText().length()) pos = inputEditText.getText().length();
				if (pos > 0) {
					inputEditText.getText().insert(pos, textSpan);
					inputEditText.setSelection(pos + textSpan.length());
					inputEditText.getText().delete(pos - 1, pos);
				}
			}
		} else {
			inputEditText.getText().insert(pos, textSpan);
			inputEditText.setSelection(pos + textSpan.length());
		}
	}
	
	private SpannableString buildMentionSpan(User userInfo, boolean appendSpace) {
		MentionSpan span = new MentionSpan(
			getResources().getColor(R.color.chat_receiver_link_text_color), 
			userInfo, "@" + userInfo.getName() + (appendSpace ? " " : ""));
		SpannableString textSpan = new SpannableString(span.mentionText);
		textSpan.setSpan(span, 0, textSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return textSpan;
	}
	
	public final BadgeList getMentionsData() {
		BadgeList badges = new BadgeList();
		
        Spanned s = inputEditText.getEditableText();
        Editable e = inputEditText.getText();
        MentionSpan[] spans = s.getSpans(0, s.length(), MentionSpan.class);
        for (int i = spans.length - 1; i >= 0; i--) {
            MentionSpan span = spans[i];
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            String text = e.subSequence(start, end).toString();
            if (text != null && text.equals(span.mentionText))
            {
            	String prefix = e.subSequence(0, start).toString();
            	int index = 0;
            	for (int j = 0; j < prefix.length(); j++) {
            		if (prefix.charAt(j) == '@') index++;
            	}
            	User user = span.userInfo;
            	int size = span.mentionText.trim().length();
            	JSONObject data = new JSONObject();
            	// The all-members contact is stored as 0, and restoreMentions maps 0 back to
            	// ContactManager.ID_EXTRA.
            	data.put("u", user.id == ContactManager.ID_EXTRA ? 0L : user.id);
            	data.put("p", index);
            	data.put("l", size);
            	badges.items.add(data);
            }
        }
		return badges;
	}
	
	/**
	 * Acts only on a change. Opening from voice mode first switches back to the edit text. If the
	 * keyboard-state panelOpen is false, it is forced true and onPanelStateChanged(false, 0) then
	 * sizes and shows or hides the container from the mode flags. If it is already true, opening
	 * only notifies onPanelSwitching.
	 */
	public final void setFaceMode(boolean flag) {
		if ( faceMode != flag )
		{
			if (flag && textInputActive) {
				toggleTextInputMode();
			}
			faceMode = flag;
			panelSwitching = !flag && !hidingPanel;
			try {
				faceModeButton.setVisibility(faceMode ? View.INVISIBLE : View.VISIBLE);
				closeFaceModeButton.setVisibility(faceMode ? View.VISIBLE : View.INVISIBLE);
				if ( panelOpen && flag ) {
					if ( listener != null ) {
						listener.onPanelSwitching();
					}
				}
				if ( !panelOpen )
				{
					panelOpen = true;
					onPanelStateChanged(false, 0);
				}
				if ( flag )
				{
					// faceMode is already true here, so closing the more panel takes a path that
					// neither reopens the keyboard nor hides all panels; the nested call returns
					// at once if moreMode was off.
					setMoreMode(false);
					hideKeyboard();
					showPanelFragment();
					if ( panelOpen ) {
						if ( listener != null ) {
						}
					}
				}
				else if ( hidingPanel )
				{
					// When hideAllPanels drives the close, only the keyboard is hidden and the
					// container is left to hideAllPanels.
					hideKeyboard();
				}
				else
				{
					// A user close goes back to the keyboard only in text mode with no other panel
					// open; hideAllPanels reports onPanelHidden if the container was visible.
					if ( !textInputActive && !moreMode )
					{
						if ( listener != null ) {
							listener.onTextInputReleased();
						}
						hideAllPanels();
						showKeyboard();
					}
				}

			} finally {
				// Reset even on an exception so a later onPanelStateChanged does not keep the
				// container visible.
				panelSwitching = false;
			}
		}
	}
	
	/**
	 * Mirrors setFaceMode with the two panels swapped; opening one always closes the other first.
	 */
	public final void setMoreMode( boolean flag )
	{
		if ( moreMode != flag )
		{
			if (flag && textInputActive) {
				toggleTextInputMode();
			}
			moreMode = flag;
			panelSwitching = !flag && !hidingPanel;
			try {
				moreInputButton.setVisibility(moreMode ? View.INVISIBLE : View.VISIBLE);
				closeMoreInputButton.setVisibility(moreMode ? View.VISIBLE : View.INVISIBLE);
				if ( panelOpen && flag ) {
					if ( listener != null ) {
						listener.onPanelSwitching();
					}
				}
				if ( !panelOpen )
				{
					panelOpen = true;
					onPanelStateChanged(false, 0);
				}
				if ( flag )
				{
					// moreMode is already true, so the nested face close does not reopen the
					// keyboard.
					setFaceMode(false);
					hideKeyboard();
					showPanelFragment();
					if ( panelOpen ) {
						if ( listener != null ) {
						}
					}
				}
				else if ( hidingPanel )
				{
					hideKeyboard();
				}
				else
				{
					if ( !textInputActive && !faceMode )
					{
						if ( listener != null ) {
							listener.onTextInputReleased();
						}
						hideAllPanels();
						showKeyboard();
					}
				}
			} finally {
				panelSwitching = false;
			}
		}
	}

	final void showKeyboard() {
        // Focus is taken first because the soft input method attaches to the focused view.
        inputEditText.setFocusable(true);
        inputEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public final void hideKeyboard() {
		// Does nothing once detached from the activity or before a window exists; the decor view's
		// window token hides the keyboard whichever view holds focus.
		if (getActivity() == null || getActivity().getWindow() == null) return;
		View v = getActivity().getWindow().peekDecorView();
        if (null != v) {
            InputMethodManager imm = (InputMethodManager) inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
	}
	
	/**
	 * An open state with a positive height updates keyboardHeight, clamped between the faces-area
	 * dimension and that dimension plus 100 dp. Example: with a 600 px dimension and 100 dp = 300
	 * px, 1100 becomes 900 and 400 becomes 600. The rest runs only when the open state actually
	 * changes.
	 */
	public final void onPanelStateChanged( boolean panelOpen, int panelViewHeight )
	{
		if ( panelOpen && panelViewHeight > 0) {
			keyboardHeight = panelViewHeight;
			
			if (keyboardHeight < getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height)) {
				keyboardHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height);
			}
			if (keyboardHeight > getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height) + DisplayUtils.dip2px(getActivity().getBaseContext(), 100) ) {
				keyboardHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height) + DisplayUtils.dip2px(getActivity().getBaseContext(), 100) ;
			}
			Logger2.logDebug(getClass().getName(), "keyboardHeight：" + keyboardHeight);
		}
		if ( this.panelOpen != panelOpen )
		{
			this.panelOpen = panelOpen;
			if ( this.panelOpen )
			{
				// Opening closes both modes and hides the container before onPanelShown is sent.
				setFaceMode(false);
				setMoreMode(false);
				moreInputContainer.setVisibility(View.GONE);
				if ( listener != null ) {
					listener.onPanelShown();
				}
			}
			else if ( textInputActive )
			{
				notifyPanelVisibility();
			}
			else if ( keyboardHeight > 0 )
			{
				Logger2.logDebug(getClass().getName(), "statusBarHeight：0");
				// With a known height the container takes exactly keyboardHeight and stays visible
				// for an open mode or a mid-switch close; both panel fragments get the same
				// height.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) moreInputContainer.getLayoutParams();
				lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
				lp.height = keyboardHeight;
				moreInputContainer.setLayoutParams(lp);
				moreInputContainer.setVisibility(faceMode || moreMode || panelSwitching ? View.VISIBLE : View.GONE);
				if ( faceFragment != null ) {
					faceFragment.setPanelHeight(keyboardHeight);
				}
				
				if ( moreInputFragment != null) {
					moreInputFragment.currentPage = keyboardHeight;
				}
				notifyPanelVisibility();
			}
			else
			{
				// With no known height the container keeps its layout size and only follows the
				// mode flags.
				moreInputContainer.setVisibility(faceMode || moreMode ? View.VISIBLE : View.GONE);
				notifyPanelVisibility();
			}
		}
	}

	/**
	 * Reports the container's current visibility as onPanelShown or onPanelHidden.
	 */
	private void notifyPanelVisibility() {
		if(moreInputContainer.getVisibility() == View.VISIBLE) {
			if(listener != null) {
				listener.onPanelShown();
			}
		}
		else {
			if(listener != null) {
				listener.onPanelHidden();
			}
		}
	}
	
	/**
	 * Returns whether the container was visible before the call. At most one mode is closed, face
	 * first; the finally block clears hidingPanel and hides the container even if closing throws,
	 * and onPanelHidden fires only when something was visible.
	 */
	public final boolean hideAllPanels() {
		boolean grow = moreInputContainer.getVisibility() == View.VISIBLE;
		hidingPanel = true;
		try {
			if ( faceMode )
			{
				setFaceMode( false );
			}
			else if ( moreMode )
			{
				setMoreMode( false );
			}
			else
			{
				hideKeyboard();
			}
		} finally {
			hidingPanel = false;
			moreInputContainer.setVisibility(View.GONE);
		}
		if ( grow ) {
			if ( listener != null ) {
				listener.onPanelHidden();
			}
		}
		return grow;
	}
	
	/**
	 * Keeps the user and the exact text the span was built with; getMentionsData compares that
	 * text with the covered text to drop edited mentions.
	 */
	private class MentionSpan extends ForegroundColorSpan {
		private User userInfo;
		private String mentionText;
		
		public MentionSpan(int color, User userInfo, String mentionText) {
			super(color);
			this.userInfo = userInfo;
			this.mentionText = mentionText;
		}
	}
	
	/**
	 * Child views cached in a grid cell's tag so recycled cells skip findViewById.
	 */
	public final class MenuViewHolder {
		TextView titleView;
		ColorImageView iconView;
		ImageView leftSplit;
		ImageView rightSplit;
	}
	
	/**
	 * Reads session menus on every call, so the session and its menus list must stay non-null
	 * while the grid uses this adapter; refreshMenuState installs it only when menu mode is
	 * visible.
	 */
	public final class AppMenuAdapter extends BaseAdapter {

	        LayoutInflater inflater;

	        public AppMenuAdapter() {
	                inflater = LayoutInflater.from( getActivity() );
	        }

	        @Override
	        public int getCount() {
	                return session.getAppConfig().menus.size();
	        }

	        @Override
	        public Object getItem (int position) {
	                return session.getAppConfig().menus.get(position);
	        }

	        @Override
	        public long getItemId(int position) {
	                return position;
	        }

	        @Override
	        public View getView( final int position, View convertView, ViewGroup parent) {
	        	
	        	// New cells hide the right divider and take the configured text size once;
	        	// recycled cells keep both.
	        	if (convertView == null) {
	                convertView = inflater.inflate( R.layout.grid_list_chat_app_menu, null);
	                MenuViewHolder mViewHolder = new MenuViewHolder();
	                mViewHolder.titleView = (TextView) convertView.findViewById( R.id.text_menu_name );
	                mViewHolder.iconView = (ColorImageView) convertView.findViewById( R.id.image_sub_menu );
	                mViewHolder.leftSplit = (ImageView) convertView.findViewById( R.id.image_view_split_left );
	                mViewHolder.rightSplit = (ImageView) convertView.findViewById( R.id.image_view_split_right );
	                mViewHolder.rightSplit.setVisibility(View.INVISIBLE);
	                
	                mViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
	                		IMClientApplication.getConfig().textSize.size());

	                convertView.setTag(mViewHolder);
	        	}
               
	        	AppInfo.AppMenu menu = session.getAppConfig().menus.get(position);
	            MenuViewHolder holder = (MenuViewHolder) convertView.getTag();
                holder.titleView.setText(menu.name);
                // The submenu arrow appears whenever subMenus is non-null, even when the list is
                // empty.
                holder.iconView.setVisibility( menu.subMenus == null ? View.GONE : View.VISIBLE);
                // The item whose popup is open gets the down arrow and tint color; all others get
                // the open arrow in black, so recycled cells never keep a stale highlight.
                if ( appSubMenu != null && ((Integer)appSubMenu.tag).intValue() == position )
                {
                	holder.iconView.setImageResource(R.drawable.sub_menu_down);
                	holder.iconView.setTinColor(getResources().getColor(R.color.tin_color));
                	holder.titleView.setTextColor(getResources().getColor(R.color.tin_color));
                }
                else
                {
                	holder.iconView.setImageResource(R.drawable.sub_menu_open);
                	holder.iconView.setTinColor(Color.BLACK);
                	holder.titleView.setTextColor(Color.BLACK);
                }
                
	            // The first item's left split line follows the switch-to-input button
	            if (position == 0) {
	            	holder.leftSplit.setVisibility(switchToInputButton.getVisibility());
	            }
	            else {
	            	holder.leftSplit.setVisibility(View.VISIBLE);
	            }

	            return convertView;
        	}
        }
}
