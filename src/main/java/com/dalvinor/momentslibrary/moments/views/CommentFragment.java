/*
 * Comment input bar that lets the user type text or pick emoji from a face panel, and reports
 * sends and edits through CommentActionListener. The soft keyboard and the face panel take turns
 * below the input; the panel is a child fragment placed in facesLayout. setFacesVisible,
 * setKeyboardVisible and hideFaces call into each other, and the flags facesShown,
 * keyboardVisible, hidingFaces and suppressFaces keep these nested calls from looping or showing
 * both at once. setKeyboardVisible is the entry point for keyboard show and hide events, and the
 * height it receives while showing is reused as the face panel height, so the panel takes the
 * keyboard's place.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.utils.views.EditTextEx;

public class CommentFragment extends Fragment
{
	private static String TAG = "CommentFragment";

	public EditTextEx editText;
	public RelativeLayout inputLayout;
	Button sendButton;
	private ImageButton faceButton;
	private ImageButton keyboardButton;
	private FrameLayout facesLayout;

	/**
	 * Held only in this field and applied to the input in onCreateView.
	 */
	private String hint;
	private boolean facesShown;
	private boolean keyboardVisible;
	private FaceKeyboardFragment faceFragment;
	/**
	 * Set while setFacesVisible(false) runs outside hideFaces, so the nested
	 * setKeyboardVisible(false, 0) leaves facesLayout visible as a placeholder during the switch;
	 * it is reset in a finally block.
	 */
	private boolean suppressFaces = false;
	private Fragment currentFragment;

	public static interface CommentActionListener
	{
		public void onSend(String text);
		public void onInputChanged();
		public void onFacesShown();
		public void onFacesHidden();
	}

	public CommentActionListener listener;
	/**
	 * Keyboard height from the last setKeyboardVisible(true, height), used as the face panel
	 * height with a dimension resource as the floor.
	 */
	private int savedFacesHeight;
	/**
	 * True only while hideFaces runs, so the nested setFacesVisible(false) just hides the keyboard
	 * instead of firing onFacesHidden and reopening the keyboard.
	 */
	private boolean hidingFaces;

	/** The one the fragment manager uses when it restores the bar after the activity is recreated. */
	public CommentFragment()
	{
	}

	public CommentFragment(String hint)
	{
		this.hint = hint;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_moments_comment, container, false);
		editText = (EditTextEx)view.findViewById(R.id.editText);
		faceButton = (ImageButton)view.findViewById(R.id.button_face);
		keyboardButton = (ImageButton)view.findViewById(R.id.button_keyboard);
		facesLayout = (FrameLayout)view.findViewById(R.id.layoutFaces);
		sendButton = (Button)view.findViewById(R.id.buttonSend);
		inputLayout = (RelativeLayout)view.findViewById(R.id.layout_input_area);

		editText.setHint(hint);

		editText.setOnKeycodeBackListener(new EditTextEx.KeycodeBackListener()
		{
			@Override
			public void onKeycodeBack()
			{
				hideKeyboard();
			}
		});
		editText.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// While the keyboard is down, a tap is consumed: it closes the face panel, which
				// reopens the keyboard, or it just shows the keyboard. Once the keyboard is up,
				// touches pass through so the EditText places the cursor normally.
				if(!keyboardVisible)
				{
					if(facesShown)
					{
						setFacesVisible(false);
					}
					else
					{
						showKeyboard();
					}
					return true;
				}
				return false;
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Together with the TextWatcher below, this fires onInputChanged both for key
				// releases and for text changes.
				if(event.getAction() == KeyEvent.ACTION_UP)
				{
					if(listener != null)
						listener.onInputChanged();
				}
				return false;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(listener != null)
					listener.onInputChanged();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		keyboardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setFacesVisible(false);
			}
		});
		faceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setFacesVisible(true);
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(listener != null)
					listener.onSend(editText.getText().toString());
			}
		});
		// The bar opens with the keyboard up.
		showKeyboard();
		return view;
	}

	public final void setFacesVisible(boolean done)
	{
		// A call that repeats the current state returns here, which is what ends the mutual
		// recursion with setKeyboardVisible and hideFaces.
		if(this.facesShown == done) return;
		this.facesShown = done;
		// Example: opening gives false; closing from a button gives true; closing from inside
		// hideFaces gives false.
		suppressFaces = !(done || hidingFaces);
		try
		{
			keyboardButton.setVisibility(facesShown ? View.VISIBLE :View.INVISIBLE);
			faceButton.setVisibility(facesShown ? View.INVISIBLE :View.VISIBLE);

			if(keyboardVisible && done && listener != null)
				listener.onFacesShown();

			// Setting keyboardVisible to true first gets past the early return in
			// setKeyboardVisible, so its hidden branch runs and sizes and shows facesLayout.
			if(!keyboardVisible)
			{
				keyboardVisible = true;
				setKeyboardVisible(false, 0);
			}

			if(done)
			{
				hideKeyboard();
				Fragment fragment = null;
				if(facesShown)
				{
					// A single face fragment is created lazily and reused, and its input is routed
					// back to this bar through FaceInputListener.
					if(faceFragment == null)
					{
						faceFragment = new FaceKeyboardFragment();
						faceFragment.listener = new FaceInputListener(this);
					}
					if(savedFacesHeight > 0)
					{
						faceFragment.height = savedFacesHeight;
					}
					fragment = faceFragment;
				}

				// Replacing only when the fragment changed keeps repeated opens from stacking
				// transactions; commitAllowingStateLoss lets the swap run even after the activity
				// has saved its state.
				if(fragment != null && fragment != currentFragment)
				{
					currentFragment = fragment;
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.replace(R.id.layoutFaces, currentFragment);
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				}

				if(keyboardVisible && listener != null)
					listener.onFacesShown();
			}
			else
			{
				// Inside hideFaces only the keyboard is hidden; otherwise the listener is told,
				// the panel closes and focus returns to the keyboard.
				if(hidingFaces)
				{
					hideKeyboard();
				}
				else
				{
					if(listener != null)
						listener.onFacesHidden();
					hideFaces();
					showKeyboard();
				}
			}
		}
		finally
		{
			suppressFaces = false;
		}
	}

	private boolean hideFaces()
	{
		// Reports whether the area was visible before this call.
		boolean done = facesLayout.getVisibility() == View.VISIBLE;
		hidingFaces = true;
		try
		{
			if(facesShown)
			{
				setFacesVisible(false);
			}
			else
			{
				hideKeyboard();
			}
		}
		finally
		{
			hidingFaces = false;
			facesLayout.setVisibility(View.GONE);
		}
		return done;
	}

	public final void setKeyboardVisible(boolean done, int height)
	{
		if(keyboardVisible == done) return;
		keyboardVisible = done;

		// The flag is updated even when the view is not created or not attached, so the next call
		// compares against it.
		if(facesLayout == null || getActivity() == null) return;
		if(keyboardVisible) savedFacesHeight = height;

		if(keyboardVisible)
		{
			setFacesVisible(false);
			facesLayout.setVisibility(View.GONE);
		}
		else
		{
			// Panel height is the larger of the saved keyboard height and the dimension floor. For
			// example, before any keyboard report savedFacesHeight is 0, so the floor is used. The
			// cast requires facesLayout's parent to be a LinearLayout.
			int minHeight = getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)facesLayout.getLayoutParams();

			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = savedFacesHeight >= minHeight ? savedFacesHeight : minHeight;

			facesLayout.setLayoutParams(layoutParams);
			facesLayout.setVisibility(facesShown || suppressFaces ? View.VISIBLE : View.GONE);
		}
	}

	public final int getFacesAreaHeight()
	{
		// Zero unless the area is VISIBLE, so a GONE or INVISIBLE panel counts as no height.
		return facesLayout.getVisibility() == View.VISIBLE ? facesLayout.getHeight() : 0;
	}

	public final void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public final void showKeyboard()
	{
		// Focus is requested first so the soft input targets this field.
		editText.requestFocus();
		InputMethodManager inputMgr = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
	}
}
