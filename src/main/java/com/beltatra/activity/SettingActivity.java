/*
 * Settings screen that shows fields of the shared config object from
 * IMClientApplication.getConfig() as switches and a text-size row. Toggling a switch writes its
 * field straight into that object, onStart reloads every control from it each time the screen
 * becomes visible, and onPause persists it with save(). The incoming-call switch also enables or
 * disables the two call switches that depend on it. The quit link opens a confirmation dialog
 * whose OK button finishes with resultCodeQuit and unbinds the push service.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.view.ListSimpleItem;

import vos.hs.R;

public class SettingActivity extends BaseFragmentActivity {
	
	/**
	 * Result code handed to setResult when the user confirms quitting, so the starting activity
	 * can tell a quit apart from an ordinary back.
	 */
	public static int resultCodeQuit = 999;
	
	IMClientApplication app;

	private ListSimpleItem textSizeItem;
	private Switch enterSendSwitch;
	private Switch playSentSoundSwitch;
	private Switch playReceiveSoundSwitch;
	private Switch vibrateOnReceiveSwitch;
	private Switch alertIncomingCallsSwitch;
	private Switch alertIncomingInPhoneSwitch;
	private Switch hideIncomingWhenAnsweringSwitch;
	private PublicTitleFragment titleFragment;
	private TextView quitSignView;

	/**
	 * Only the back arrow does anything here; it leaves with the same reverse slide as the
	 * hardware back key.
	 */
	private PublicTitleFragment.OnTitleClickListener titleListener = new PublicTitleFragment.OnTitleClickListener() {
		@Override
		public void onBackClick() {
			finishWithAnimation();
		}

		@Override
		public void onCloseClick() {

		}

		@Override
		public void onActionClick() {

		}

		@Override
		public void onSearchClick() {

		}

		@Override
		public void onSlidingMenuClick() {

		}

		@Override
		public void onMoreClick() {

		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_setting);

		titleFragment = (PublicTitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		// The title bar has no progress or action button on this screen, only the title and back.
		titleFragment.setProgressVisible(false);
		titleFragment.setActionVisible(false);
		titleFragment.clickListener = titleListener;
		titleFragment.setTitle(getString(R.string.system_setting));
		
		quitSignView = (TextView) this.findViewById(R.id.text_quit_sign);
		quitSignView.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showQuitDialog();
			}
		});

		textSizeItem = (ListSimpleItem) findViewById(R.id.list_view_text_size);
		enterSendSwitch = (Switch) findViewById(R.id.switch_enter_send_message);
		playSentSoundSwitch = (Switch) findViewById(R.id.switch_play_sound_when_sended_message);
		playReceiveSoundSwitch = (Switch) findViewById(R.id.switch_play_sound_when_receive_message);
		vibrateOnReceiveSwitch = (Switch) findViewById(R.id.switch_play_vibrator_when_receive_message);
		alertIncomingCallsSwitch = (Switch) findViewById(R.id.switch_alert_incoming_calls);
		alertIncomingInPhoneSwitch = (Switch) findViewById(R.id.switch_alert_incoming_calls_even_in_phone);
		hideIncomingWhenAnsweringSwitch = (Switch) findViewById(R.id.switch_hide_incoming_call_when_answering);

		textSizeItem.setIconVisible(false);
		textSizeItem.setText(getResources().getString(R.string.change_text_size));

		app = (IMClientApplication) getApplication();
		// Listeners are attached before onStart sets the checked states, so the setChecked calls
		// there also fire these listeners and write the same values back into the config.
		enterSendSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IMClientApplication.getConfig().enterSendMessage = isChecked;
					}
				});
		playSentSoundSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IMClientApplication.getConfig().playSoundWhenSent = isChecked;
					}
				});
		playReceiveSoundSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IMClientApplication.getConfig().playSoundWhenReceive = isChecked;
					}
				});
		vibrateOnReceiveSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IMClientApplication.getConfig().vibrateWhenReceive = isChecked;
					}
				});
		// Master switch: its checked state drives whether the two dependent call switches can be
		// changed.
		alertIncomingCallsSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IMClientApplication.getConfig().alertIncomingCalls = isChecked;
						// Only the enabled state of the dependents changes; their checked values
						// and config fields stay as they were.
						alertIncomingInPhoneSwitch.setEnabled(isChecked);
						hideIncomingWhenAnsweringSwitch.setEnabled(isChecked);
					}
				});
		alertIncomingInPhoneSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IMClientApplication.getConfig().alertIncomingCallsEvenInPhone = isChecked;
					}
				});
		hideIncomingWhenAnsweringSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IMClientApplication.getConfig().hideIncomingCallWhenAnswering = isChecked;
					}
				});

		// Opens the text size screen; when it returns, onStart runs again and refreshes the size
		// label shown on the right.
		textSizeItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						TextSizeSetActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});
	}
	
	/**
	 * Re-reads the config on every start, not just on create, so changes made on the text size
	 * screen show up after returning.
	 */
	@Override
	public void onStart(){
		super.onStart();
		textSizeItem.setTextRight(IMClientApplication.getConfig().textSize
				.toString(SettingActivity.this));
		enterSendSwitch.setChecked(IMClientApplication.getConfig().enterSendMessage);
		playSentSoundSwitch.setChecked(IMClientApplication.getConfig().playSoundWhenSent);
		playReceiveSoundSwitch.setChecked(IMClientApplication.getConfig().playSoundWhenReceive);
		vibrateOnReceiveSwitch.setChecked(IMClientApplication.getConfig().vibrateWhenReceive);
		alertIncomingCallsSwitch.setChecked(IMClientApplication.getConfig().alertIncomingCalls);
		// This switch is loaded through the getter while its listener writes the plain field, so
		// if the two differ, the setChecked call stores the getter's value into the field.
		alertIncomingInPhoneSwitch.setChecked(IMClientApplication.getConfig().isAlertIncomingCallsEvenInPhone());
		hideIncomingWhenAnsweringSwitch.setChecked(IMClientApplication.getConfig().hideIncomingCallWhenAnswering);
		// Enabling is repeated here because setChecked fires the master listener only when the
		// state actually changes; if the master was already in that state, the dependents would
		// otherwise keep their layout defaults.
		alertIncomingInPhoneSwitch.setEnabled(IMClientApplication.getConfig().alertIncomingCalls);
		hideIncomingWhenAnsweringSwitch.setEnabled(IMClientApplication.getConfig().alertIncomingCalls);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The switches only set fields, so the settings are stored whenever the screen leaves.
		IMClientApplication.getConfig().save();
	}

	/**
	 * coreService is inherited from the base activity; without it there is nothing to unbind, so
	 * the dialog is not shown at all.
	 */
	public void showQuitDialog() {
		if (coreService == null) {
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getResources().getString(R.string.quit_login));
		dialog.setMessage(getResources().getString(R.string.quit_login_tag));
		// Not cancelable, so back or an outside tap cannot dismiss it; only OK or Cancel close it.
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The result has to be set before finish() for the caller to receive it
						SettingActivity.this.setResult(resultCodeQuit, getIntent());
						SettingActivity.this.finish();
						// finish() only schedules the teardown, so coreService is still usable
						// inside this callback.
						coreService.unbindPushService();
					}
				});
		// Cancel does nothing beyond the dismissal AlertDialog performs after any button click.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
				.getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});

		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.show();
	}	


	/**
	 * Back is consumed so the exit uses the reverse slide animation instead of the default
	 * transition.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithAnimation();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Required base-class hooks; this screen listens for no broadcasts and has no delayed work.
	 */
	@Override
	protected void configureFilter(IntentFilter filter) {

	}

	@Override
	protected void onIntentReceived(Intent intent) {

	}

	@Override
	protected void onDelayedAction() {

	}


	/**
	 * overridePendingTransition must follow finish() to replace the exit animation; it mirrors the
	 * slide used when opening the text size screen.
	 */
	private void finishWithAnimation() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
