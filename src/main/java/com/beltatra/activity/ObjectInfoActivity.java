/*
 * Shows a profile screen for one user, for one team, or, when neither is given, an about screen
 * with the app name, version and an optional homepage row. The static open helpers pack extras
 * that loadIntentData turns into userInfo and teamInfo. refreshView then draws the header and
 * bottom buttons and feeds a cached TeamCard into InfoAdapter, which flattens it into typed
 * InfoItem rows. When needRefresh is set and the cache is old, refreshView also asks the server
 * for fresher card data. Broadcasts and lifecycle events set needRefresh and schedule delayed
 * redraws, and onActivityResult completes the edits started from list taps.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.ApiHelper.ResponseCallback;
import com.beltatra.api.ContactManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.RemarkCallback;
import com.beltatra.api.TeamManager;
import com.beltatra.api.UserCardCache;
import com.beltatra.api.UserRemoveCallback;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.BaiduLocation;
import com.beltatra.message.EventNames;
import com.beltatra.message.FamilyRelations;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.MemberIdentity;
import com.beltatra.message.TeamCard;
import com.beltatra.message.TeamCard.CustomType;
import com.beltatra.message.TeamCard.FieldGroup;
import com.beltatra.message.TeamCard.FieldType;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.TeamInfo.TeamType;
import com.beltatra.message.User;
import com.beltatra.message.UserGroup;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.util.AppUtil;
import com.beltatra.util.ColorUtil;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.view.CircleImageView;
import com.beltatra.view.ListButton;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListFieldView;
import com.beltatra.view.ListTabsView;
import com.beltatra.view.ListTeamMemberView;
import com.beltatra.view.UserPickerToolbar;
import com.beltatra.view.LoadingDialog;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import vos.hs.R;

/**
 * Mode rule used throughout: teamInfo set with userInfo null is team mode, any non-null userInfo
 * is user mode even if a team is also set, and both null is the about screen.
 */
public class ObjectInfoActivity extends BaseFragmentActivity {

	/**
	 * Extra keys read by loadIntentData: USER_ID or OPEN_ID selects user mode, GROUP_ID alone
	 * selects team mode, and PUSHING chooses the slide animations on open and close.
	 */
	private final static String USER_ID = "objectInfoUserId";
	private final static String GROUP_ID = "objectInfoGroupId";
	private final static String OPEN_ID = "objectInfoOpenId";
	private final static String PUSHING = "objectInfoPushing";

	/**
	 * Request codes that onActivityResult matches; it acts only on RESULT_OK.
	 */
	private final static int REQUEST_CODE_CHANGE_REMARK = 1;
	private final static int REQUEST_CODE_MAP_LOCATION = 2;
	private final static int REQUEST_CODE_INVITE_USER = 3;
	private final static int REQUEST_CODE_CHANGE_TEAM_NAME = 4;
	/**
	 * These three have package access, unlike the other request codes; their results reach
	 * onActivityResult's image and crop branches.
	 */
	final static int REQUEST_CODE_IMAGE_PICKER = 199;
	final static int REQUEST_CODE_IMAGE = 200;
	final static int REQUEST_CODE_CAMERA = 201;
	private final static int REQUEST_CODE_CROP = 202;

	/**
	 * A user with a positive id is opened by id; otherwise the open id is sent, and GROUP_ID is
	 * set to -1 so loadIntentData loads no team.
	 */
	public static void openUserInfo(Context context, User user, boolean pushing) {
		if (user.id > 0)
			ObjectInfoActivity.openUserInfoById(context, user.id, pushing);
		else {
			String openId = user.getOpenId();
			Intent intent = new Intent(context, ObjectInfoActivity.class);
			Bundle extras = new Bundle();
			extras.putBoolean(PUSHING, pushing);
			extras.putString(OPEN_ID, openId);
			extras.putLong(GROUP_ID, -1);
			intent.putExtras(extras);
			// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen, but with
			// pushing set the context is cast to Activity for the slide animation, so pushing
			// callers must pass an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			if (pushing)
				((Activity) context).overridePendingTransition(
						R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	/**
	 * Always opens without the slide animation; a null team becomes -1, which loadIntentData
	 * treats as no team.
	 */
	public static void openUserInfoForTeam(Context context, User user, TeamInfo team) {
		ObjectInfoActivity.openUserInfoById(context, user.id, team == null ? -1 : team.getId(), false);
	}

	/**
	 * Delegates with group -1, so no team context is loaded.
	 */
	public static void openUserInfoById(Context context, long userId,
			boolean pushing) {
		openUserInfoById(context, userId, -1, pushing);
	}

	/**
	 * Requests for ContactManager.ID_DEVICE are dropped and open nothing.
	 */
	public static void openUserInfoById(Context context, long userId, long groupId,
			boolean pushing) {
		if (userId != ContactManager.ID_DEVICE) {
			Intent intent = new Intent(context, ObjectInfoActivity.class);
			Bundle extras = new Bundle();
			extras.putBoolean(PUSHING, pushing);
			extras.putLong(USER_ID, userId);
			extras.putLong(GROUP_ID, groupId);
			intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			if (pushing)
				((Activity) context).overridePendingTransition(
						R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	/**
	 * Puts only GROUP_ID and PUSHING, so loadIntentData takes its team branch; unlike the user
	 * openers it adds no FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void openTeamInfo(Context context, TeamInfo tinfo,
			boolean isSlide) {
		long groupId = tinfo.getId();
		Intent intent = new Intent(context, ObjectInfoActivity.class);
		Bundle extras = new Bundle();
		extras.putBoolean(PUSHING, isSlide);
		extras.putLong(GROUP_ID, groupId);
		intent.putExtras(extras);
		context.startActivity(intent);
		if (isSlide)
			((Activity) context).overridePendingTransition(
					R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Remembered so closeActivity can play the reverse slide when the screen was opened with one.
	 */
	private boolean isPushing;
	User userInfo;
	TeamInfo teamInfo;

	private FrameLayout secretTipLayout;
	private TextView secretTipText;
	private ViewGroup headerLayout, offlineLayout;
	private PublicTitleFragment titleFragment;
	private ProgressBar loadingBar;
	private CircleImageView userImage;
	private ImageView userImageBorder;
	private ListView infoList;
	private TextView orgTeamText, userNameText;
	private ImageView verifiedImage;
	private ViewGroup bottomLayout;
	private Button sendMessageButton;
	Button addFriendButton;

	private InfoAdapter infoAdapter;
	/**
	 * Counts refreshView calls since the last reset; onDelayedAction allows network refreshes only
	 * while it is at most 3.
	 */
	private int refreshCount = 0;
	/**
	 * needRefresh gates the server requests in refreshView and is cleared after every draw;
	 * isFirstStart keeps the first onStart from scheduling a redundant refresh.
	 */
	private boolean needRefresh = true, isFirstStart = true;
	/**
	 * Time of the last team-load failure toast, used to show at most one toast per 2 seconds.
	 */
	private long lastToastTime = 0;

	/**
	 * Subscribes to card, friend, team and member events plus core-service readiness and
	 * connectivity changes; onIntentReceived sorts them.
	 */
	@Override
	protected final void configureFilter(IntentFilter filter) {
		filter.addAction(EventNames.getUserBaseInfoReadyAction());
		filter.addAction(EventNames.getFriendReadyAction());
		filter.addAction(EventNames.getTeamReadyAction());
		filter.addAction(EventNames.getUserCardInfoAction());
		filter.addAction(EventNames.getTeamCardInfoAction());
		filter.addAction(EventNames.getTeamMemberReadyAction());
		filter.addAction(EventNames.getTeamMemberFailAction());
		filter.addAction(EventNames.getCoreServiceReadyAction());
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	}

	/**
	 * True after a card broadcast reported failure; while true, a connectivity change or
	 * service-ready event starts a fresh round of refreshes.
	 */
	private boolean isTipRetry = false;

	/**
	 * Example: a failed user card broadcast schedules a redraw in 2000 ms, sets isTipRetry and
	 * shows the offline bar; a later connectivity change then resets refreshCount, sets
	 * needRefresh and schedules a refresh in 1000 ms.
	 */
	@Override
	protected final void onIntentReceived(Intent intent) {
		if (intent.getAction().equals(EventNames.getCoreServiceReadyAction())
				|| intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			// Without a pending failure these two events are ignored, so a healthy screen is not
			// reloaded on every network change.
			if (isTipRetry) {
				needRefresh = true;
				refreshCount = 0;
				scheduleDelayed(1000);
			}
			return;
		}

		if (intent.getAction().equals(EventNames.getTeamMemberFailAction())) {
			// Example: failures at 0 ms, 1500 ms and 2100 ms give toasts at 0 ms and 2100 ms only.
			if (System.currentTimeMillis() - lastToastTime >= 2000)
			{
				Toast.makeText(this, getString(R.string.get_team_fail),
						Toast.LENGTH_SHORT).show();
				lastToastTime = System.currentTimeMillis();
			}
			return;
		}

		// a failed load or refresh result retries later and shows the offline bar
		if ((intent.getAction().equals(EventNames.getTeamCardInfoAction())
				|| intent.getAction().equals(EventNames.getUserCardInfoAction()))
				&& !intent.getBooleanExtra(EventNames.getSuccessAction(), false))
		{
			scheduleDelayed(2000);
			isTipRetry = true;
		}
		else
		{
			// Every other event, including a successful card result, clears the retry state and
			// redraws almost at once.
			isTipRetry = false;
			scheduleDelayed(100);
		}

		// Only card results change the offline bar, so friend or team events leave it as it was.
		if (intent.getAction().equals(EventNames.getUserCardInfoAction())
				|| intent.getAction().equals(EventNames.getTeamCardInfoAction()))
			this.offlineLayout.setVisibility(isTipRetry ? View.VISIBLE : View.GONE);
	}

	/**
	 * Example: after a reset to 0 the next four refreshView calls (counts 0 to 3) may reach the
	 * server, and later delayed redraws only draw from cache.
	 */
	@Override
	protected final void onDelayedAction() {
		needRefresh = (refreshCount <= 3) ? true : false;
		refreshView();
	}

	/**
	 * setIntent is needed because loadIntentData reads getIntent(); the same instance then
	 * switches to the new user or team.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		loadIntentData();
	}

	/**
	 * Ids of the teams the viewed user belongs to, filled by the lookup thread in loadIntentData;
	 * buildUserItems falls back to teamInfo while this is null.
	 */
	private List<Long> memberIds = null;

	/**
	 * Id whose secret tip was last requested, so calling loadIntentData again for the same user or
	 * team does not request or hide the tip again.
	 */
	private long tipTargetId = 0;

	/**
	 * Needs titleFragment, secretTipLayout and infoList, so it runs only after onCreate has found
	 * those views.
	 */
	private void loadIntentData() {
		final Intent intent = getIntent();
		isPushing = intent.getBooleanExtra(PUSHING, false);

		IMClientApplication app = (IMClientApplication) getApplication();
		// Any user key wins over GROUP_ID, which then only adds team context to the user.
		if (intent.hasExtra(USER_ID) || intent.hasExtra(OPEN_ID)) {
			teamInfo = null;
			// The open-id user is shown at once from the local contact; when fetchBaseShowInfo
			// succeeds, its result replaces userInfo and is redrawn with needRefresh set.
			if (intent.hasExtra(OPEN_ID)) {
				IMClientApplication.getUserManager();
				userInfo = OnlineUserManager.loadContact(intent.getStringExtra(OPEN_ID), Boolean.valueOf(true));
				IMClientApplication.getContactManager().fetchBaseShowInfo(userInfo.getOpenId(), new ContactManager.UserCallback() {
					@Override
					public void onResult(boolean success, User user) {
						if (success)
						{
							userInfo = user;
							needRefresh = true;
							refreshView();
						}
					}
				});
				titleFragment.setTitle(getString(R.string.user_information));
			} else {
				// A missing or non-positive user id leaves userInfo null and titles the screen as
				// the about page, though a valid group id below can still set teamInfo.
				long userId = intent.getLongExtra(USER_ID, -1);
				if (userId > 0) {
					IMClientApplication.getUserManager();
					userInfo = OnlineUserManager.getContactById(Long.valueOf(userId), true, true);
					titleFragment.setTitle(getString(R.string.user_information));
				} else {
					titleFragment.setTitle(getString(R.string.about));
					userInfo = null;
				}
			}
			// With both fields set the screen stays in user mode; the team supplies structure
			// rows, family relation rows and the phone-hiding rules.
			long groupId = intent.getLongExtra(GROUP_ID, -1);
			if (groupId > 0) {
				IMClientApplication.getTeamManager();
				teamInfo = TeamManager.getTeam(groupId, true);
			}
		} else if (intent.hasExtra(GROUP_ID)) {
			userInfo = null;
			long groupId = intent.getLongExtra(GROUP_ID, -1);
			if (groupId > 0) {
				IMClientApplication.getTeamManager();
				teamInfo = TeamManager.getTeam(groupId, true);
				titleFragment
						.setTitle(getString(teamInfo.getType() == TeamType.CLASS ? R.string.class_information
								: R.string.group_information));
			} else {
				titleFragment.setTitle(getString(R.string.about));
				teamInfo = null;
			}
		} else {
			titleFragment.setTitle(getString(R.string.about));
			teamInfo = null;
			userInfo = null;
		}

		if (userInfo != null)
		{
			// memberIds is cleared first so the first draw cannot use the previous user's teams.
			// The thread looks up the teams; on the main thread they are stored only if the same
			// user is still shown, then message 1 rebuilds the list.
			this.memberIds = null;
			// The id is copied so both the worker thread and the check back on the main thread use
			// the user shown when the lookup began.
			final long lookupUserId = userInfo.id;
			new Thread(
				new Runnable() {

					@Override
					public void run()
					{
						final List<Long> ids = IMClientApplication.getContactManager().getUserTeams(lookupUserId);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (userInfo != null && userInfo.id == lookupUserId) {
									memberIds = ids;
									handler.sendEmptyMessage(1);
								}
							}
						});
					}

				}
			).start();
		}
		// Draws right away from cached data; the team lookup and the secret tip arrive later and
		// update the screen themselves.
		refreshView();

		// Secret tip flow: nothing is shown without a subject; for a new subject the old tip is
		// hidden and a tip is requested for user or team chat.
		if ((userInfo == null && teamInfo == null)) {
			this.secretTipLayout.setVisibility(View.GONE);
		} else {
			long targetId = (userInfo != null) ? userInfo.id : teamInfo
					.getId();
			if (tipTargetId != targetId) {
				tipTargetId = targetId;
				this.secretTipLayout.setVisibility(View.GONE);
				IMClientApplication
						.getSession()
						.loadSecretTip((userInfo != null ? ChatType.USER_MESSAGE : ChatType.TEAM_MESSAGE),
								targetId, false, new ResponseCallback() {

									@Override
									public boolean onResult(boolean success,
											int resultCode, final JSONObject jo) {
										// A tip is shown only when the response succeeded and
										// carries a "text" key; colors come from its "bg_color"
										// and "color" strings.
										if (success
												&& jo != null
												&& jo.containsKey("text")) {

											secretTipLayout
													.setBackgroundColor(ColorUtil
															.parseColor(jo.getString("bg_color")));
											secretTipText.setTextColor(ColorUtil
													.parseColor(jo.getString("color")));
											secretTipText.setText(jo
													.getString("text"));
											secretTipLayout
													.setVisibility(View.VISIBLE);

											// Fade-in from transparent to opaque over 500 ms;
											// setFillAfter keeps the final alpha once it ends.
											AlphaAnimation animation = new AlphaAnimation(0.0f,
													1.0f);
											animation.setDuration(500);
											animation.setRepeatCount(0);
											animation.setStartOffset(0);
											animation.setFillAfter(true);
											secretTipLayout.setAnimation(animation);

											// showTime is in seconds. Example: showTime 5 fades in
											// for 500 ms, then hideSecretTipAfter(5) waits 5000 ms
											// and fades out for 500 ms, about 6 seconds in all.
											if (jo.containsKey("showTime") && jo.getInteger("showTime") > 0)
											{
												animation.setAnimationListener(new Animation.AnimationListener()
												{
													@Override
													public void onAnimationStart(Animation animation)
													{
													}

													@Override
													public void onAnimationRepeat(Animation animation)
													{
													}

													@Override
													public void onAnimationEnd(Animation animation)
													{
														hideSecretTipAfter(jo.getInteger("showTime"));
													}
												});
											}
											animation.startNow();
											// Tapping opens the tip's url through XWalkLauncher
											// and hides the tip; a missing or empty url makes the
											// tap do nothing.
											secretTipLayout.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													if (jo.containsKey("url") && jo.getString("url").length() > 0) {
														XWalkLauncher
																.open(ObjectInfoActivity.this, null,
																		jo.getString("url"), null,
																		"", true, false);
														ObjectInfoActivity.this.secretTipLayout.clearAnimation();
														ObjectInfoActivity.this.secretTipLayout.setVisibility(View.GONE);
													}
												}
											});
										} else {
											// Fallback for a failed or textless response: when the
											// manifest setting allows a default tip, it fades in
											// and hides itself 8 seconds after the fade-in ends.
											if (ManifestMeta.showDefaultSecretTip(getApplicationContext())) {
												AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
												animation.setDuration(500);
												animation.setRepeatCount(0);
												animation.setStartOffset(0);
												animation.setFillAfter(true);

												secretTipLayout.setVisibility(View.VISIBLE);
												secretTipLayout.setAnimation(animation);

												animation.setAnimationListener(new Animation.AnimationListener()
												{
													@Override
													public void onAnimationStart(Animation animation)
													{
													}

													@Override
													public void onAnimationRepeat(Animation animation)
													{
													}

													@Override
													public void onAnimationEnd(Animation animation)
													{
														hideSecretTipAfter(8);
													}
												});
												animation.startNow();
											} else
												secretTipLayout.setVisibility(View.GONE);
										}
										// Both outcomes return true.
										return true;
									}

								});
			}
		}
	}

	/**
	 * Fades the tip out after a delay, then sets it to GONE. Example: showTime 8 starts the fade
	 * at 8000 ms and ends it at 8500 ms.
	 */
	public final void hideSecretTipAfter(int showTime) {
		// Clears the fade-in first so the fade-out replaces it instead of competing with it.
		this.secretTipLayout.clearAnimation();
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		animation.setRepeatCount(0);
		animation.setStartOffset(showTime * 1000);
		animation.setFillAfter(true);

		this.secretTipLayout.setAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				secretTipLayout.setVisibility(View.GONE);
			}
		});
		animation.startNow();
	}

	/**
	 * Order matters: views and listeners are set up first, and loadIntentData runs last because it
	 * sets titles, the tip layout and the list adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_object_info);

		titleFragment = (PublicTitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		titleFragment.setProgressVisible(false);
		titleFragment.setActionVisible(false);
		titleFragment.setTitle(getString(R.string.user_information));
		// Back closes with the matching animation, the action button opens the card's action url,
		// and "more" offers removing the shown user as a friend.
		titleFragment.clickListener = new PublicTitleFragment.OnTitleClickListener() {
			@Override
			public void onBackClick() {
				closeActivity();
			}

			@Override
			public void onCloseClick() {
			}

			@Override
			public void onSearchClick() {
			}

			// The action url comes from the current card; rebuildItems shows the action button
			// only when both title and url are non-empty.
			@Override
			public void onActionClick() {
				if (infoAdapter != null && infoAdapter.cardInfo != null &&
						infoAdapter.cardInfo.getAction().url != null)
				{
					XWalkLauncher.open(ObjectInfoActivity.this, null, infoAdapter.cardInfo.getAction().url, null, infoAdapter.cardInfo.getAction().title, true, false);
				}
			}

			@Override
			public void onSlidingMenuClick() {
			}

			@Override
			public void onMoreClick() {

				// moreVisible is set at the end of refreshView only for contacts other than the
				// signed-in user, so the menu never offers removing oneself.
				if (titleFragment.moreVisible && userInfo != null) {
					final CharSequence[] items = { getString(R.string.remove_user_from_friend_list) };
					final AlertDialog popDialog = new AlertDialog.Builder(
							ObjectInfoActivity.this).setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										final int item) {
									dialog.dismiss();

									// Removal takes a second confirmation; cancel closes the
									// dialog and does nothing else.
									AlertDialog alertDialog = new AlertDialog.Builder(ObjectInfoActivity.this).create();
									alertDialog.setTitle(ObjectInfoActivity.this.getResources().getString(R.string.title_hint));
									alertDialog.setMessage(ObjectInfoActivity.this.getString(R.string.remove_user_from_friend_list) + "?");
									alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ObjectInfoActivity.this.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getApplication();
											final ContactManager contactManager = IMClientApplication.getContactManager();
											// The user is captured when confirmed, so the request
											// and UserRemoveCallback use that contact even if
											// userInfo changes later.
											final User user = userInfo;
											final ResponseCallback callback = new ResponseCallback() {
												@Override
												public boolean onResult(
														boolean success,
														int resultCode,
														JSONObject jsonObject) {
													if (!success)
													{
														Toast.makeText(ObjectInfoActivity.this,
																getString(R.string.remove_user_from_friend_fail), Toast.LENGTH_LONG)
																.show();
													} else {
														Toast.makeText(ObjectInfoActivity.this,
																getString(R.string.remove_user_from_friend_ok), Toast.LENGTH_LONG)
																.show();

														finish();
													}
													return true;
												}

											};
											// Posts the friend id with Unfriend set to 1. On
											// success UserRemoveCallback gets the response first,
											// then the toast callback runs for both outcomes and
											// finishes the activity on success.
											HashMap<String, Object> map = new HashMap<String, Object>(2);
											map.put("Friend", user.id);
											map.put("Unfriend", 1);
											ApiHelper.getInstance().addRequest("/api/Friendships/RemoveFriend", map, true, false,
													new ResponseCallback() {
														@Override
														public boolean onResult(boolean success, int resultCode,
																JSONObject jsonObject) {
															if (success)
																new UserRemoveCallback(contactManager, user, null).onResult(success, resultCode, jsonObject);
															return callback.onResult(success, resultCode, jsonObject);
														}
													});
										}});
									alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ObjectInfoActivity.this.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}});
									alertDialog.setIcon(android.R.drawable.ic_dialog_info);
									alertDialog.show();

								}
							}).create();

					// The option list is placed at the bottom of the screen like the other menus
					// on this screen.
					Window window = popDialog.getWindow();
					window.setGravity(Gravity.BOTTOM);
					popDialog.show();
				}
			}
		};

		secretTipLayout = (FrameLayout) findViewById(R.id.layoutSecretTip);
		secretTipText = (TextView) findViewById(R.id.textSecretTip);

		headerLayout = (ViewGroup) findViewById(R.id.linearLayout_header);
		offlineLayout = (ViewGroup) findViewById(R.id.relativeLayout_offline);
		loadingBar = (ProgressBar) findViewById(R.id.progress_loading_user_info);
		userImage = (CircleImageView) findViewById(R.id.image_user_image);
		userImageBorder = (ImageView) findViewById(R.id.image_user_image_border);
		infoList = (ListView) findViewById(R.id.list_view_user_info);
		sendMessageButton = (Button) findViewById(R.id.button_send_message);
		addFriendButton = (Button) findViewById(R.id.button_add_friend);
		orgTeamText = (TextView) findViewById(R.id.text_view_org_team);
		userNameText = (TextView) findViewById(R.id.text_user_name);
		bottomLayout = (ViewGroup) findViewById(R.id.layout_bottom);
		verifiedImage = (ImageView) findViewById(R.id.image_view_verifyied);

		this.verifiedImage.setVisibility(View.GONE);
		this.orgTeamText.setVisibility(View.GONE);

		((ViewGroup) headerLayout.getParent()).removeView(headerLayout);
		// The header is moved out of the layout into the list; ListView children need
		// AbsListView.LayoutParams, so the original height is copied into a new object of that
		// type.
		headerLayout.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, headerLayout.getLayoutParams().height));
		// As a header view it takes list position 0, which is why itemClickListener shifts
		// positions by one.
		infoList.addHeaderView(headerLayout);

		userImage.setShowCircle(true);
		loadingBar.setVisibility(ProgressBar.INVISIBLE);
		offlineLayout.setVisibility(View.GONE);

		this.sendMessageButton.setOnClickListener(new SendMessageClickListener(this));
		addFriendButton.setOnClickListener(new AddFriendClickListener(this));
		infoList.setOnItemClickListener(itemClickListener);
		// In team mode the owner of an uncertified team gets the change-photo menu; every other
		// case goes to PhotoClickListener.
		userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ObjectInfoActivity.this.userInfo == null &&
						ObjectInfoActivity.this.teamInfo != null &&
						teamInfo.getOwner() == IMClientApplication.getSession().getUser().id &&
						!teamInfo.isCertified())
					openTeamHeadChange();
				else
					new PhotoClickListener(ObjectInfoActivity.this).onClick(v);
			}
		});
		loadIntentData();
	}

	/**
	 * Edits the team name with the current name prefilled; the result comes back as "resultValue"
	 * under REQUEST_CODE_CHANGE_TEAM_NAME.
	 */
	private void openTeamNameChange() {
		ChangeInformationActivity.open(this, ChangeInformationActivity.InputType.TEXT_INPUT,
				getString(teamInfo.getType() == TeamType.CLASS ? R.string.school_class : R.string.group), "",
				teamInfo.getName(), 12, REQUEST_CODE_CHANGE_TEAM_NAME);
	}

	/**
	 * Offers library or camera as the photo source; the chosen index is handled by
	 * PhotoSourceClickListener.
	 */
	private void openTeamHeadChange() {
		final String[] items = new String[] {
				getString(R.string.change_image_from_lib),
				getString(R.string.change_image_from_camera) };
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.change_group_head_image))
				.setItems(items, new PhotoSourceClickListener(this)).create();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
	}

	/**
	 * Shared by the image flow: startCrop sets it to the new crop output entry, the crop result
	 * decodes it, and a camera result with no data uses it as the taken photo and then clears it.
	 */
	Uri cameraUri = null;
	/**
	 * Dispatches list taps by InfoItem flag in a fixed order: remark edit, all members, add
	 * member, chat info, rename, photo, QR, linked user, and finally a menu built from the field
	 * type.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the header view; disabled rows are ignored as well.
			if (infoAdapter == null ||
					!view.isEnabled() ||
					position <= 0)
				return;

			final List<String> items = new ArrayList<String>();
			// Adapter index is position minus one because of the header. Section rows and rows
			// with a hidden phone number do nothing.
			final InfoItem infoItem = (InfoItem) infoAdapter.getItem(position - 1);
			if (infoItem.isSection || infoItem.hideTelephone)
				return;

			// Only the remark row is editable; the current remark or an empty string is prefilled.
			if (infoItem.editable)
			{
				ChangeInformationActivity.open(ObjectInfoActivity.this, ChangeInformationActivity.InputType.TEXT_INPUT,
						infoItem.row.title, "", userInfo.remark == null || userInfo.remark.length() <= 0 ? "" : userInfo.remark, 12, REQUEST_CODE_CHANGE_REMARK);
				return;
			}

			if (infoItem.isAllMembers)
			{
				if (teamInfo != null)
					TeamMemberActivity.open(ObjectInfoActivity.this, teamInfo, false, false, 0);
				return;
			}

			if (infoItem.isAddAdmin)
			{
				if (teamInfo != null)
				{
					// The value passed is the team's maxMembers minus the number of members,
					// together with the current member list.
					UserPickerActivity.open(ObjectInfoActivity.this, REQUEST_CODE_INVITE_USER, "", false, false, false, false, 0,
							teamInfo.getMaxMembers() - teamInfo.getMemberList().size(), teamInfo.getMemberList());
				}

				return;
			}

			// Opens the chat info screen for this team's chat, with the category set to team
			// messages.
			if (infoItem.isChatEntry)
			{
				Intent intent = new Intent(ObjectInfoActivity.this, ChatInfoActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("chatCategory", ChatType.TEAM_MESSAGE.value());
				extras.putLong("categoryID", teamInfo.getId());
				intent.putExtras(extras);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else
			if (infoItem.isChangeName)
				openTeamNameChange();
			else
			if (infoItem.isChangeHead)
				openTeamHeadChange();
			else
			if (infoItem.isQrEntry) {
				// The QR entry shows the user's code in user mode and the team's code in team
				// mode.
				if (userInfo != null)
					QRCodeActivity.launchForUser(ObjectInfoActivity.this, userInfo);
				else
				if (teamInfo != null)
					QRCodeActivity.launchForTeam(ObjectInfoActivity.this, teamInfo);
			} else	if (infoItem.userId > 0)
			{
				openUserInfoById(ObjectInfoActivity.this, infoItem.userId, teamInfo == null ? -1 : teamInfo.getId(), false);
				return;
			} else {
				// Builds the action menu: TEL adds call and SMS, EMAIL adds send mail, ID adds
				// nothing, and copy is added afterwards. LOCATION and supported CUSTOM rows return
				// early and never reach the copy menu.
				switch (infoItem.row.type) {
				case TEL:
					items.add(getString(R.string.call_phone_no));
					items.add(getString(R.string.sms_phone_no));
					break;
				case EMAIL:
					items.add(getString(R.string.send_email));
					break;
				case ID:
					break;
				case LOCATION:
					// The owner with an address chooses between view and set, the owner without
					// one goes straight to picking; others can only view, and only when an address
					// exists.
					if (teamInfo != null) {
						getApplication();
						if (teamInfo.getOwner() == IMClientApplication.getSession().getUser().id) {
							if (teamInfo.getLocation() != null
									&& teamInfo.getLocation().getAddress().length() > 0)
							{
								final String[] items2 = new String[] { getString(R.string.see_map_location), getString(R.string.set_map_location) };
								AlertDialog dialog2 = new AlertDialog.Builder(ObjectInfoActivity.this).
										setTitle(getString(R.string.map_location)).
										setItems(items2, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog1, int which) {
												dialog1.dismiss();
												// Viewing uses request code 0, while setting uses
												// REQUEST_CODE_MAP_LOCATION so onActivityResult
												// saves the choice.
												if (which == 0)
													BaiduMapActivity.open(ObjectInfoActivity.this, teamInfo.getLocation(), 0);
												else
												if (which == 1)
													BaiduMapActivity.open(ObjectInfoActivity.this, null, REQUEST_CODE_MAP_LOCATION);
											}
										}).create();
								Window window = dialog2.getWindow();
								window.setGravity(Gravity.BOTTOM);
								dialog2.show();
							} else
								BaiduMapActivity.open(ObjectInfoActivity.this, null, REQUEST_CODE_MAP_LOCATION);
						} else
						if (teamInfo.getLocation() != null
								&& teamInfo.getLocation().getAddress().length() > 0)
							BaiduMapActivity.open(ObjectInfoActivity.this, teamInfo.getLocation(), 0);
					}
					return;
				case CUSTOM:
					switch (infoItem.row.customType) {
					case TEXT:
					case IMAGE:
					case BUTTON:
						if (infoItem.row.url.length() > 0) {
							// Resets refresh state before opening the web page: isFirstStart makes
							// the next onStart skip its delayed refresh, but needRefresh and
							// refreshCount 0 let the next redraw request fresh card data.
							isFirstStart = true;
							refreshCount = 0;
							needRefresh = true;
							XWalkLauncher.open(ObjectInfoActivity.this, null,
									infoItem.row.url, null, infoItem.row.title, true, !infoItem.row.title.equals(getString(R.string.app_homepage)));
						}
						return;
					default:
						break;
					}
					break;
				default:
					break;
				}

				// Copy is always offered last; the dialog is titled with the field value.
				items.add(getString(R.string.copy_to_clickboard));
				AlertDialog dialog = new AlertDialog.Builder(
						ObjectInfoActivity.this)
						.setTitle(infoItem.row.value)
						.setItems(items.toArray(new String[0]),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog2,
											int which) {
										dialog2.dismiss();

										// The chosen entry is matched by its text, not its index,
										// because the menu length depends on the field type.
										if (items.get(which).equals(
												getString(R.string.call_phone_no))) {
											// ACTION_CALL dials directly; any exception from
											// starting it, such as a missing call permission,
											// shows call_phone_fail instead.
											Intent dialIntent = new Intent(
													Intent.ACTION_CALL,
													Uri.parse("tel:"
															+ infoItem.row.value));
											try {
												startActivity(dialIntent);
											} catch (Exception e) {
												Toast.makeText(
														ObjectInfoActivity.this,
														getString(R.string.call_phone_fail),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
										if (items.get(which).equals(
												getString(R.string.sms_phone_no))) {
											Uri smsToUri = Uri.parse("smsto:"
													+ infoItem.row.value);
											Intent sendIntent = new Intent(
													Intent.ACTION_SENDTO,
													smsToUri);
											sendIntent.putExtra("sms_body", "");
											startActivity(sendIntent);
										}
										if (items.get(which).equals(
												getString(R.string.send_email))) {
											String[] email = { infoItem.row.value };
											String[] subject = { "" };
											Intent intent = new Intent(
													android.content.Intent.ACTION_SEND);
											intent.setType("plain/text");
											intent.putExtra(
													android.content.Intent.EXTRA_EMAIL,
													email);
											intent.putExtra(
													android.content.Intent.EXTRA_CC,
													"");
											intent.putExtra(
													android.content.Intent.EXTRA_SUBJECT,
													subject);
											intent.putExtra(
													android.content.Intent.EXTRA_TEXT,
													"");
											startActivity(Intent
													.createChooser(
															intent,
															getString(R.string.send_email)));
										}
										if (items.get(which).equals(
												getString(R.string.copy_to_clickboard))) {
											// Before Honeycomb only android.text.ClipboardManager
											// exists; from then on the android.content class is
											// used, with the same setText call.
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
												android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
												clipboard
														.setText(infoItem.row.value);
											} else {
												android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
												clipboard
														.setText(infoItem.row.value);
											}
										}
									}
								}).create();
				Window window = dialog.getWindow();
				window.setGravity(Gravity.BOTTOM);
				dialog.show();
			}
		}
	};

	/**
	 * Redraws once the service is connected; the infoList check skips this if it fires before
	 * onCreate has found the views.
	 */
	@Override
	public final void onServiceConnected() {
		super.onServiceConnected();
		if (infoList != null)
			refreshView();
	}

	@Override
	public final void onServiceDisconnected() {
		super.onServiceDisconnected();
	}

	/**
	 * The first start is skipped because onCreate already drew. Later starts, such as returning
	 * from another screen, reset the counter and refresh after 200 ms.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (!isFirstStart) {
			needRefresh = true;
			refreshCount = 0;
			scheduleDelayed(200);
		}
		isFirstStart = false;
	}

	/**
	 * Cancels any pending delayed refresh so none runs while the screen is stopped.
	 */
	@Override
	protected void onStop()
	{
		cancelDelayed();
		super.onStop();
	}

	/**
	 * Back uses closeActivity so the exit animation matches how the screen was opened.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Plays the reverse slide only when the screen was opened with a slide.
	 */
	private void closeActivity() {
		finish();
		if (isPushing)
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Created in a field initializer, so it is bound to the main thread's looper; message 1 from
	 * the team-id lookup redraws with the new memberIds.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == 1)
				refreshView();
		}
	};

	/**
	 * Draws one of three modes from cached cards, starts server refreshes when needRefresh allows,
	 * then updates the more button and the refresh counters.
	 */
	final void refreshView() {
		getApplication();
		// Team mode: header shows the team image, name and certified badge, with the send button
		// labeled for team messages.
		if (teamInfo != null && userInfo == null) {
			this.bottomLayout.setVisibility(View.VISIBLE);
			this.sendMessageButton.setText(R.string.send_team_message);
			this.userImage.setTeamImage(teamInfo);

			this.userNameText.setText(teamInfo.getName());
			this.verifiedImage
					.setVisibility(teamInfo.isCertified() ? View.VISIBLE
							: View.GONE);
			this.orgTeamText
					.setVisibility((teamInfo.getType() == TeamType.ORG || teamInfo
							.getType() == TeamType.ORG) ? View.VISIBLE
							: View.GONE);

			final TeamManager tm = IMClientApplication.getTeamManager();
			final long teamId = teamInfo.getId();
			boolean refresh = needRefresh;

			// cached card, refreshed from the server when older than 5 seconds
			final TeamCard cardInfo = TeamManager.parseCard(tm.preferences.getString(TeamManager.teamCardKey(teamId), ""));
			// Example: a card updated 3 s ago is only drawn, one updated 6 s ago is also
			// requested. Math.abs also treats an updateTime more than 5 s in the future as stale.
			if (refresh && (cardInfo.updateTime == null
					|| Math.abs(new Date().getTime() - cardInfo.updateTime.getTime()) >= 5000)) {
				HashMap<String, Object> map = new HashMap<String, Object>(2);
				map.put("TeamID", teamId);
				// The request carries the cached infoVersion; on success TeamCardCallback receives
				// the cached card and team id.
				map.put("InfoVer", cardInfo.infoVersion);
				ApiHelper.getInstance().addRequest("/api/Team/GetMobileCardTeamInfo", map, true, false,
						new ResponseCallback() {
							@Override
							public boolean onResult(boolean success, int resultCode, JSONObject jsonObject) {
								if (success)
									new TeamManager.TeamCardCallback(tm, cardInfo, teamId).onResult(success, resultCode, jsonObject);
								return true;
							}
						});
			}
			// The adapter is created once and later only gets a new card and a
			// notifyDataSetChanged.
			if (infoAdapter == null) {
				infoAdapter = new InfoAdapter(cardInfo);
				infoList.setAdapter(infoAdapter);
			} else {
				infoAdapter.setCardInfo(cardInfo);
				infoAdapter.notifyDataSetChanged();
			}

			// The spinner stays visible while the cached card has infoVersion -1 or 0, and hides
			// once a version has been loaded.
			this.loadingBar
					.setVisibility((cardInfo.infoVersion == -1 || cardInfo.infoVersion == 0) ? View.VISIBLE
							: View.INVISIBLE);
		} else if (userInfo != null) {

			// The add-friend button is shown when the session allows adding friends and the user
			// is not a contact or has no positive id, such as a user known only by open id.
			if (IMClientApplication.getSession().canAddFriends())
				addFriendButton
						.setVisibility((IMClientApplication.getContactManager().isContact(userInfo)
								&& (userInfo.id > 0)) ? View.GONE : View.VISIBLE);
			else
				addFriendButton.setVisibility(View.GONE);

			// No bottom bar on the signed-in user's own profile or for id 0.
			if (userInfo.id == 0 || userInfo.id == IMClientApplication.getSession().userId)
				this.bottomLayout.setVisibility(View.GONE);
			else {
				this.bottomLayout.setVisibility(View.VISIBLE);
				this.sendMessageButton.setText(R.string.send_user_message);
			}

			this.userImage.setUserImage(userInfo);
			this.userNameText.setText(userInfo.getDisplayName());

			// Stays null for users without a positive id, so the adapter gets no card and shows
			// only the homepage row while the spinner stays visible.
			TeamCard userInfoCard = null;
			if (userInfo.id > 0)
			{
				final UserCardCache ucm = IMClientApplication.getUserCardCache();
				final long userId = userInfo.id;
				boolean refresh = needRefresh;
				final TeamCard card = UserCardCache.fromJson(ucm.prefs.getString(UserCardCache.cardKey(userId), ""));
				userInfoCard = card;
				if (refresh) {
					// online time is refreshed every 30 minutes, the card every 5 seconds
					if (card.updateTime == null
							|| Math.abs(new Date().getTime() - card.updateTime.getTime()) >= 1800000) {
						HashMap<String, Object> map = new HashMap<String, Object>(1);
						map.put("Target", userId);
						ApiHelper.getInstance().addRequest("/api/User/GetOnlineTime", map, true, false,
								new ResponseCallback() {
									@Override
									public boolean onResult(boolean success, int resultCode, JSONObject jsonObject) {
										if (success)
											new UserCardCache.OnlineTimeCallback(ucm, card, userId).onResult(success, resultCode, jsonObject);
										return true;
									}
								});
					}
					// Example: a card updated 10 minutes ago triggers only this card request; one
					// updated 40 minutes ago also triggers the online-time request above, whose
					// limit is 1800000 ms.
					if (card.updateTime == null
							|| Math.abs(new Date().getTime() - card.updateTime.getTime()) >= 5000) {
						HashMap<String, Object> map = new HashMap<String, Object>(2);
						map.put("Target", userId);
						map.put("InfoVer", card.infoVersion);
						ApiHelper.getInstance().addRequest("/api/User/GetMobileCardUserInfo", map, true, false,
								new ResponseCallback() {
									@Override
									public boolean onResult(boolean success, int resultCode, JSONObject jsonObject) {
										if (success)
											new UserCardCache.CardInfoCallback(ucm, card, userId).onResult(success, resultCode, jsonObject);
										return true;
									}
								});
					}
				}
			}
			if (infoAdapter == null) {
				infoAdapter = new InfoAdapter(userInfoCard);
				infoList.setAdapter(infoAdapter);
			} else {
				infoAdapter.setCardInfo(userInfoCard);
				infoAdapter.notifyDataSetChanged();
			}

			// The spinner is hidden only for a card with a loaded version other than -1 or 0.
			this.loadingBar.setVisibility((userInfoCard != null && userInfoCard.infoVersion != -1 && userInfoCard.infoVersion != 0) ? View.INVISIBLE
					: View.VISIBLE);
		} else {
			// About screen: launcher icon, no border, and the app name followed by versionName; a
			// lookup failure only prints its stack trace and leaves the name unchanged.
			this.bottomLayout.setVisibility(View.GONE);
			this.userImage.setImageResource(R.drawable.ic_launcher);
			this.userImageBorder.setVisibility(View.INVISIBLE);
			try
			{
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				this.userNameText.setText(AppUtil
						.getAppName(getApplicationContext()) + " "
						+ info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (infoAdapter == null) {
				infoAdapter = new InfoAdapter(null);
				infoList.setAdapter(infoAdapter);
			} else {
				infoAdapter.setCardInfo((TeamCard) null);
				infoAdapter.notifyDataSetChanged();
			}

			this.loadingBar
					.setVisibility(ProgressBar.GONE);

			this.addFriendButton.setVisibility(View.GONE);
		}

		// The more menu is offered only for contacts other than the signed-in user.
		titleFragment.setMoreVisible((userInfo != null && IMClientApplication.getContactManager().isContact(userInfo) && userInfo.id != IMClientApplication.getSession().getUser().id));

		// Later redraws use the cache until an event sets needRefresh again; the counter feeds the
		// limit in onDelayedAction.
		needRefresh = false;
		refreshCount++;
	}

	/**
	 * Each request code is checked in its own block; an early return in a block also skips the
	 * blocks that follow it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			getApplication();
			// Saves the remark returned by the edit screen, with null sent as an empty string and
			// Type 0. On success RemarkCallback runs first, then the screen redraws; on failure a
			// toast is shown. Both outcomes hide the progress dialog.
			if (requestCode == REQUEST_CODE_CHANGE_REMARK) {
				final String remark = data.getStringExtra("resultValue");
				showProgress();
				final ContactManager contactManager = IMClientApplication.getContactManager();
				final User user = this.userInfo;
				final ResponseCallback callback = new ResponseCallback() {
					@Override
					public boolean onResult(boolean success,
							int resultCode,
							JSONObject jsonObject) {
						if (success)
							refreshView();
						else
							Toast.makeText(
									ObjectInfoActivity.this,
									getString(R.string.change_remark_fail),
									Toast.LENGTH_SHORT)
									.show();
						hideProgress();
						return true;
					}
				};
				HashMap<String, Object> map = new HashMap<String, Object>(1);
				map.put("Target", user.id);
				map.put("Remark", remark == null ? "" : remark);
				map.put("Type", 0);
				ApiHelper.getInstance().addRequest("/api/user/UpdateRemark", map, true, false,
						new ResponseCallback() {
							@Override
							public boolean onResult(boolean success, int resultCode, JSONObject jsonObject) {
								if (success)
									new RemarkCallback(contactManager, user, remark, null).onResult(success, resultCode, jsonObject);
								return callback.onResult(success, resultCode, jsonObject);
							}
						});
			}

			// Saves the place chosen on the map for the team: coordinates, address, name and city.
			// On success TeamLocationCallback runs before the redraw and the success toast.
			if (requestCode == REQUEST_CODE_MAP_LOCATION) {
				final BaiduLocation bdLocation = (BaiduLocation) data.getSerializableExtra("baiduMapLocation");
				showProgress();
				final TeamManager teamManager = IMClientApplication.getTeamManager();
				final TeamInfo team = this.teamInfo;
				final ResponseCallback callback = new ResponseCallback() {
					@Override
					public boolean onResult(boolean success,
							int resultCode,
							JSONObject jsonObject) {
						if (success) {
							refreshView();
							Toast.makeText(
									ObjectInfoActivity.this,
									getString(R.string.change_location_success),
									Toast.LENGTH_SHORT)
									.show();
						} else
							Toast.makeText(
									ObjectInfoActivity.this,
									getString(R.string.change_location_fail),
									Toast.LENGTH_SHORT)
									.show();
						hideProgress();
						return true;
					}
				};
				HashMap<String, Object> map = new HashMap<String, Object>(1);
				map.put("TeamID", team.getId());
				map.put("Lat", bdLocation.getBaiduLat());
				map.put("Lng", bdLocation.getBaiduLng());
				map.put("Address", bdLocation.getAddress());
				map.put("Name", bdLocation.getName());
				map.put("City", bdLocation.getCity());
				ApiHelper.getInstance().addRequest("/api/Team/SetTeamAddress", map, true, false,
						new ResponseCallback() {
							@Override
							public boolean onResult(boolean success, int resultCode, JSONObject jsonObject) {
								if (success)
									new TeamManager.TeamLocationCallback(teamManager, team, bdLocation, null).onResult(success, resultCode, jsonObject);
								return callback.onResult(success, resultCode, jsonObject);
							}
						});
			}

			// The picked users are read from UserPickerToolbar in inviteMembers, not from the
			// result intent.
			if (requestCode == REQUEST_CODE_INVITE_USER) {
				inviteMembers();
			}

			if (requestCode == REQUEST_CODE_CHANGE_TEAM_NAME)
			{
				final String teamName = data.getStringExtra("resultValue");
				// An empty name or a missing team returns at once, without a request or progress
				// dialog.
				if (teamName == null || teamName.length() == 0 || teamInfo == null)
					return;

				showProgress();
				IMClientApplication.getTeamManager().updateTeamName(teamInfo, teamName, new ResponseCallback() {
					@Override
					public boolean onResult(boolean success, int resultCode, JSONObject jsonObject) {
						hideProgress();
						if (!success)
							Toast.makeText(ObjectInfoActivity.this, getString(R.string.change_team_name_fail), Toast.LENGTH_SHORT).show();
						else
							refreshView();

						return true;
					}});
			}

			// Crop result: the output written to cameraUri is decoded, falling back to
			// BitmapUtils.loadBitmap if decodeFile throws, rotated by the reported degree, then
			// uploaded by TeamPhotoUploadTask while the progress dialog shows.
			if (requestCode == REQUEST_CODE_CROP
					|| requestCode == Crop.REQUEST_CROP)
			{
				Uri imageUri = cameraUri;
				if (imageUri != null)
				{
					String imageFile = FileUtils.getPathFromUri(getApplicationContext(), imageUri);
					Bitmap bitmap;
					try	{
						bitmap = BitmapFactory.decodeFile(imageFile);
					} catch (Exception e)	{
						bitmap = BitmapUtils.loadBitmap(imageFile, getApplicationContext());
					}

					// Example: a reported degree of 90 redraws the bitmap through a Matrix rotated
					// 90 degrees; a degree of 0 keeps it unchanged.
					int degree = BitmapUtils.getRotationDegree(imageFile);
					if (degree != 0)
					{
						Matrix m = new Matrix();
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						m.setRotate(degree);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
					}

					if (bitmap != null)
					{
						this.showProgress();
						new TeamPhotoUploadTask(this, bitmap).execute();
					}
				}
			}

			// Every path chosen in the photo picker is converted to a file uri and starts its own
			// crop.
			if (requestCode == REQUEST_CODE_IMAGE_PICKER)
			{
				@SuppressWarnings("unchecked")
				List<String> images = (List<String>) data.getSerializableExtra("photoPickerList");
				data.getBooleanExtra("photoPickerUseSource", false);
				for (int a = 0; a < images.size(); a++)
				{
					String photoPath = images.get(a);
					Uri selectedImageUri = Uri.fromFile(new File(photoPath));

					startCrop(selectedImageUri);
				}
			}

			// With no data the result is the camera photo stored at cameraUri, which is then
			// cleared; otherwise the returned uri must resolve to a file path, or a toast is shown
			// and nothing is cropped.
			if (requestCode == ObjectInfoActivity.REQUEST_CODE_IMAGE ||
					requestCode == REQUEST_CODE_CAMERA)
			{
				Uri selectedImageUri = null;
				if (data == null || data.getData() == null)
				{
					selectedImageUri = cameraUri;
					this.cameraUri = null;
				} else {
					selectedImageUri = data.getData();
					String photoPath = FileUtils.getPathFromUri(this, selectedImageUri);
					if (photoPath == null) {
						Toast.makeText(ObjectInfoActivity.this, getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				this.startCrop(selectedImageUri);
			}
		}
	}

	/**
	 * Turns the ids selected in UserPickerToolbar into contacts, sends the team invite, and toasts
	 * whether it went out.
	 */
	private void inviteMembers() {
		hideProgress();

		List<User> users = new ArrayList<User>();
		for (int a = 0; a < UserPickerToolbar.getObjects().size(); a++) {
			getApplication();
			IMClientApplication.getUserManager();
			users.add(OnlineUserManager.getContactById(
					(Long) UserPickerToolbar.getObjects().get(a), true, true));
		}

		getApplication();
		IMClientApplication.getTeamManager().inviteMembers(teamInfo, users,
				new ResponseCallback() {
					@Override
					public boolean onResult(boolean success, int resultCode, JSONObject jsonObject) {
						if (!success)
						{
							Toast.makeText(ObjectInfoActivity.this,
									getString(R.string.invite_join_team_send_fail),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ObjectInfoActivity.this,
									getString(R.string.invite_join_team_send_ok),
									Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});
	}

	/**
	 * Crops into a new MediaStore entry titled with the pattern yyyy_MM_dd_HH_mm_ss plus "_crop".
	 * Its uri replaces cameraUri, and the result returns under Crop.REQUEST_CROP.
	 */
	private void startCrop(Uri selectedImageUri) {
		final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		final String fileName = sdFormat.format(new Date()) + "_crop";

		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.Media.TITLE, fileName);
		// Inserts an empty MediaStore image row whose uri receives the cropped output.
		cameraUri = getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						cv);

		// Asks for a square crop of at most 512 by 512 pixels.
		Intent cropIntent = Crop.of(selectedImageUri,
				cameraUri)
				.asSquare().withMaxSize(512, 512).getIntent(ObjectInfoActivity.this);
		startActivityForResult(cropIntent, Crop.REQUEST_CROP);
	}

	/**
	 * loadingCount lets overlapping requests share one dialog. Example: show, show, hide, hide
	 * gives counts 1, 2, 1, 0, and the dialog closes only at 0.
	 */
	private Dialog progressDialog;
	private int loadingCount;

	private void showProgress()
	{
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));
		}

		// If the dialog was closed some other way, the stale count is reset so the dialog appears
		// again.
		if (!progressDialog.isShowing())
			loadingCount = 0;

		if (loadingCount == 0)
			progressDialog.show();
		loadingCount++;
	}

	final void hideProgress() {
		this.loadingCount--;
		if (this.loadingCount == 0)
			this.progressDialog.dismiss();
	}

	/**
	 * One list row. getItemViewType checks isSection, isMemberList, isAddAdmin, isQrEntry and
	 * isTabs in that order, and only then row.type, so the first flag that is set decides the
	 * view.
	 */
	public final class InfoItem {
		boolean hideTelephone;
		boolean showBottomLine;
		boolean editable;
		boolean isSection;
		boolean isMemberList;
		boolean isAllMembers;
		boolean isAddAdmin;
		boolean isChatEntry;
		boolean isChangeHead;
		boolean isChangeName;
		boolean isQrEntry;
		boolean isTabs;
		long groupId;
		FieldGroup sectionGroup;
		TeamCard.Field row;
		/**
		 * -1 means no linked user; a positive id makes a tap open that user's profile.
		 */
		long userId = -1;
	}

	/**
	 * Flattens the current TeamCard together with the activity's userInfo and teamInfo into the
	 * items list; tabIndex picks which tab's groups are listed.
	 */
	public final class InfoAdapter extends BaseAdapter {

		private TeamCard cardInfo;

		private int tabIndex = 0;
		private List<InfoItem> items = new ArrayList<InfoItem>();
		IMClientApplication app = (IMClientApplication) getApplication();

		public InfoAdapter(TeamCard cardInfo) {
			setCardInfo(cardInfo);
		}

		/**
		 * Replacing the card always rebuilds items; callers other than the constructor then call
		 * notifyDataSetChanged.
		 */
		public final void setCardInfo(TeamCard cardInfo) {
			this.cardInfo = cardInfo;
			rebuildItems();
		}

		/**
		 * Builds the rows from scratch. A present card gives mode-specific rows first, then the
		 * card's groups and tabs in an order set by OrgShowPosition; no card gives only the
		 * homepage row.
		 */
		public final void rebuildItems() {
			this.items.clear();
			InfoItem userItem = null;
			if (cardInfo != null) {
				// Team rows in order: QR, blank divider, number, school or unit name, location,
				// owner-only rename and photo, chat info, members section, member count, member
				// strip and, for managers or the owner, add member.
				if (teamInfo != null && userInfo == null)
				{
					InfoItem qrItem = new InfoItem();
					qrItem.isQrEntry = true;
					items.add(qrItem);

					InfoItem sectionItem = new InfoItem();
					sectionItem.isSection = true;
					sectionItem.sectionGroup = new FieldGroup();
					sectionItem.sectionGroup.title = "";
					items.add(sectionItem);

					// Field is an inner class of TeamCard, so a TeamCard instance is needed only
					// to create the locally built fields.
					TeamCard card2 = new TeamCard();
					if (teamInfo.getNumber() > 0)
					{
						InfoItem infoItem = new InfoItem();
						infoItem.row = card2.new Field();
						infoItem.row.type = FieldType.NORMAL;
						infoItem.row.title = getString(teamInfo.getType() == TeamType.CLASS ? R.string.class_nubmer : R.string.group_number);
						infoItem.row.value = "" + teamInfo.getNumber();
						items.add(infoItem);
					}

					// School or unit name is left out in enterprise mode or when empty.
					if (!ManifestMeta.isEnterpriseMode(ObjectInfoActivity.this) &&
							teamInfo.getSchoolName() != null && teamInfo.getSchoolName().length() > 0)
					{
						card2 = new TeamCard();
						InfoItem infoItem = new InfoItem();
						infoItem.row = card2.new Field();
						infoItem.row.type = FieldType.NORMAL;
						infoItem.row.title = getString(teamInfo.getType() == TeamType.CLASS ? R.string.school_name : R.string.unit_name);
						infoItem.row.value = teamInfo.getSchoolName();
						items.add(infoItem);
					}
					// Needs a map key in the manifest, and then either ownership of the team or an
					// existing address; the row shows the address or a prompt to set one.
					if (ManifestMeta
							.hasBaiduMapKey(getApplicationContext()) &&
							(teamInfo.getOwner() == IMClientApplication.getSession().getUser().id ||
							teamInfo.getLocation() != null && teamInfo.getLocation().getAddress().length() > 0))
					{
						card2 = new TeamCard();
						InfoItem infoItem = new InfoItem();
						infoItem.row = card2.new Field();
						infoItem.row.type = FieldType.LOCATION;
						infoItem.row.title = getString(R.string.address_map_location);
						if (teamInfo.getLocation() != null
								&& teamInfo.getLocation().getAddress().length() > 0)
							infoItem.row.value = teamInfo.getLocation().getDisplayAddress();
						else
							infoItem.row.value = getString(R.string.click_to_set_map_location);
						items.add(infoItem);
					}

					// Renaming is offered only for uncertified teams that are not ORG or DISABLE;
					// changing the photo is offered to every owner.
					if (teamInfo.getOwner() == IMClientApplication.getSession()
							.getUser().id) {
						if (!teamInfo.isCertified() && (teamInfo.getType() != TeamType.ORG && teamInfo.getType() != TeamType.DISABLE))
						{
							InfoItem infoItem = new InfoItem();
							infoItem.row = card2.new Field();
							infoItem.isChangeName = true;
							infoItem.row.type = FieldType.NORMAL;
							infoItem.row.title = getString(R.string.change_team_name);
							infoItem.showBottomLine = false;
							items.add(infoItem);
						}

						{
							InfoItem infoItem = new InfoItem();
							infoItem.row = card2.new Field();
							infoItem.isChangeHead = true;
							infoItem.row.type = FieldType.NORMAL;
							infoItem.row.title = getString(R.string.change_group_head_image);
							infoItem.showBottomLine = false;
							items.add(infoItem);
						}
					}

					{
						InfoItem infoItem = new InfoItem();
						infoItem.isChatEntry = true;
						infoItem.row = card2.new Field();
						infoItem.row.type = FieldType.NORMAL;
						infoItem.row.title = getString(R.string.title_activity_chat_info);
						infoItem.row.value = "";
						infoItem.showBottomLine = false;
						items.add(infoItem);
						// The item is the same object already added, so the row is drawn with a
						// bottom line.
						infoItem.showBottomLine = true;
					}

					{
						InfoItem sectionItem2 = new InfoItem();
						sectionItem2.isSection = true;
						sectionItem2.sectionGroup = new FieldGroup();
						sectionItem2.sectionGroup.title = getString(teamInfo.getType() == TeamType.CLASS ? R.string.class_member : R.string.group_member);
						items.add(sectionItem2);

						InfoItem infoItem = new InfoItem();
						infoItem.row = card2.new Field();
						infoItem.isAllMembers = true;
						infoItem.row.type = FieldType.NORMAL;
						infoItem.row.title = getString(R.string.all_team_members);
						// Example: no members yet shows the downloading text; 25 members shows
						// "25" followed by the team_members string.
						infoItem.row.value = (teamInfo.getMemberList().size() == 0) ?
								getString(R.string.downloading_team_members) : teamInfo.getMemberList().size() + getString(R.string.team_members);
						infoItem.showBottomLine = false;
						items.add(infoItem);

						infoItem = new InfoItem();
						infoItem.isMemberList = true;
						items.add(infoItem);

						// Adding members is offered only in uncertified, non-ORG, non-DISABLE
						// teams, to the owner or a listed manager.
						if (!teamInfo.isCertified() &&
								(teamInfo.getType() != TeamType.ORG && teamInfo
										.getType() != TeamType.DISABLE) &&
								teamInfo.getManagerList() != null &&
								(teamInfo.getManagerList().contains(IMClientApplication.getSession().getUser().id) ||
										teamInfo.getOwner() == IMClientApplication.getSession()
												.getUser().id))
						{

							infoItem = new InfoItem();
							infoItem.row = card2.new Field();
							infoItem.isAddAdmin = true;
							infoItem.showBottomLine = true;
							items.add(infoItem);
						}
					}

					// Trailing divider kept as userItem; being non-null also makes addTabItems
					// insert its own divider before the tabs.
					userItem = new InfoItem();
					userItem.isSection = true;
					items.add(userItem);

				} else if (userInfo != null)
				{
					userItem = buildUserItems();
				}

				// The last mode-specific row gets a bottom line before the card's own rows follow.
				if (userItem != null)
					userItem.showBottomLine = true;

				// OrgShowPosition equal to 1 puts the tabs before the card's groups; any other
				// value or a missing key puts the groups first.
				cardInfo.orgShowFirst = (cardInfo.properties != null && cardInfo.properties.containsKey("OrgShowPosition")) ?
						cardInfo.properties.getInteger("OrgShowPosition") == 1 : false;
				if (cardInfo.orgShowFirst)
				{
					addTabItems(userItem);
					addGroupItems(cardInfo.getGroups(), true);
				}
				else
				{
					addGroupItems(cardInfo.getGroups(), true);
					addTabItems(userItem);
				}

				// The title action button is shown only when both the action title and url are
				// non-empty.
				if (cardInfo.getAction().title != null && cardInfo.getAction().title.length() > 0 &&
						cardInfo.getAction().url != null && cardInfo.getAction().url.length() > 0)
				{
					titleFragment.setActionVisible(true);
					titleFragment.setActionText(cardInfo.getAction().title);
				} else
					titleFragment.setActionVisible(false);

			} else
			{
				// An empty app_homepage_url resource leaves the about list empty; otherwise
				// {PACKAGE} in the url is replaced with the package name.
				if (getString(R.string.app_homepage_url).length() > 0)
				{
					TeamCard card2 = new TeamCard();
					InfoItem infoItem = new InfoItem();
					infoItem.isSection = false;
					infoItem.row = card2.new Field();
					infoItem.row.type = FieldType.CUSTOM;
					infoItem.row.customType = CustomType.TEXT;
					infoItem.row.title = getString(R.string.app_homepage);
					infoItem.row.value = "";
					infoItem.row.url = getString(R.string.app_homepage_url).replace("{PACKAGE}", getPackageName());
					infoItem.showBottomLine = true;
					items.add(infoItem);
				}
			}
		}

		/**
		 * Adds a tabs row and the selected tab's groups, preceded by a divider when mode rows
		 * exist; nothing is added when the card has no tabs.
		 */
		private void addTabItems(InfoItem userItem)
		{
			if (cardInfo.getTabs(getApplicationContext()).size() > 0)
			{
				if (userItem != null)
				{
					InfoItem sectionItem2 = new InfoItem();
					sectionItem2.isSection = true;
					sectionItem2.sectionGroup = null;
					items.add(sectionItem2);
				}

				InfoItem tabsItem = new InfoItem();
				tabsItem.isTabs = true;
				items.add(tabsItem);

				// Clamps a stale index after the card changes. Example: 3 tabs and tabIndex 4
				// gives index 2.
				if (tabIndex >= cardInfo.getTabs(getApplicationContext()).size())
					tabIndex = cardInfo.getTabs(getApplicationContext()).size() - 1;
				// The tab's groups follow the tabs row directly, so no leading divider is
				// requested.
				List<FieldGroup> groups = cardInfo.getTabs(getApplicationContext()).get(tabIndex).groups;
				addGroupItems(groups, false);
			}

		}

		/**
		 * Builds user-mode rows and returns the last row added, or null, so the caller can give it
		 * a bottom line.
		 */
		private InfoItem buildUserItems() {
			InfoItem userItem = null;
			// Structure rows come from every cached team in memberIds; before the lookup finishes,
			// the context team is used instead.
			if (IMClientApplication.getSession().showOrganization) {
				if (ObjectInfoActivity.this.memberIds != null)
				{
					for (Long groupId : ObjectInfoActivity.this.memberIds)
					{
						IMClientApplication.getTeamManager();
						TeamInfo tInfo = TeamManager.getTeam(groupId.longValue(), false);
						if (tInfo != null)
							addStructureItems(tInfo);
					}
				} else
				if (ObjectInfoActivity.this.teamInfo != null)
					addStructureItems(teamInfo);
			}

			// Separates the structure rows from the remark row when any were added.
			if (items.size() > 0)
			{
				InfoItem sectionItem = new InfoItem();
				sectionItem.isSection = true;
				sectionItem.sectionGroup = null;
				items.add(sectionItem);
			}

			// Other users get the editable remark row, showing no_remark when empty; one's own
			// profile gets a QR entry instead, but only with organization display on.
			if (userInfo.id != IMClientApplication
					.getSession().getUser().id) {
				TeamCard card2 = new TeamCard();
				userItem = new InfoItem();
				userItem.isSection = false;
				userItem.editable = true;
				userItem.row = card2.new Field();
				userItem.row.type = FieldType.NORMAL;
				userItem.row.title = getString(R.string.user_remark);
				userItem.row.value = (userInfo.remark == null || userInfo.remark.length() <= 0) ? getString(R.string.no_remark) : userInfo.remark;
				items.add(userItem);
			} else
			if (IMClientApplication.getSession().showOrganization) {
				userItem = new InfoItem();
				userItem.isQrEntry = true;
				items.add(userItem);
			}

			// In a class, a parent's profile lists each child with the relation, and a student's
			// profile lists each parent titled by the relation; relatives missing from local
			// contacts are skipped.
			if (teamInfo != null && teamInfo.getType() == TeamType.CLASS)
			{
				if (teamInfo.memberContainsIdentity(userInfo.id, MemberIdentity.IDENTITY_PARENT))
				{
					FamilyRelations.Relations relations = teamInfo.getFamilyRelations().getChildRelations(userInfo.id);
					if (relations != null)
					{
						for (Iterator<Long> keys = relations.getKeyIterator(); keys.hasNext();)
						{
							Long key = (Long) keys.next();
							IMClientApplication.getUserManager();
							User user = OnlineUserManager.getContactById(key, false, true);
							if (user != null)
							{
								TeamCard card2 = new TeamCard();
								userItem = new InfoItem();
								userItem.isSection = false;
								userItem.editable = false;
								userItem.userId = user.id;
								userItem.row = card2.new Field();
								userItem.row.type = FieldType.NORMAL;
								userItem.row.title = getString(R.string.family_relation);
								// Value is built as the relative's name, then relaction_target_of,
								// then the relation text.
								userItem.row.value = user.getName() + getString(R.string.relaction_target_of) + relations.getRelation(key);
								items.add(userItem);
							}
						}
					}
				} else
				if (teamInfo.memberContainsIdentity(userInfo.id, MemberIdentity.IDENTITY_STUDENT))
				{
					FamilyRelations.Relations relations = teamInfo.getFamilyRelations().getParentRelations(userInfo.id);
					if (relations != null)
					{
						for (Iterator<Long> keys = relations.getKeyIterator(); keys.hasNext();)
						{
							Long key = (Long) keys.next();
							IMClientApplication.getUserManager();
							User user = OnlineUserManager.getContactById(key, false, true);
							if (user != null)
							{
								TeamCard card2 = new TeamCard();
								userItem = new InfoItem();
								userItem.isSection = false;
								userItem.editable = false;
								userItem.userId = user.id;
								userItem.row = card2.new Field();
								userItem.row.type = FieldType.NORMAL;
								userItem.row.title = relations.getRelation(key);
								userItem.row.value = user.getName();
								items.add(userItem);
							}
						}
					}
				}
			}

			// phone numbers from the local contact when the card was not loaded
			if (ManifestMeta.isEnterpriseMode(getApplicationContext()) && (cardInfo.infoVersion == 0 || cardInfo.infoVersion == -1))
			{
				// The previous last row gets its bottom line before the divider and phone rows
				// follow.
				if (userItem != null)
					userItem.showBottomLine = true;

				if (items.size() > 0)
				{
					InfoItem sectionItem = new InfoItem();
					sectionItem.isSection = true;
					sectionItem.sectionGroup = null;
					items.add(sectionItem);
				}

				TeamCard card2 = new TeamCard();
				userItem = new InfoItem();
				userItem.isSection = false;
				userItem.row = card2.new Field();
				userItem.row.type = FieldType.TEL;
				userItem.row.title = getString(R.string.mobile_number);
				userItem.row.value = userInfo.getMobile();
				userItem.showBottomLine = false;
				userItem.hideTelephone = false;
				items.add(userItem);
				card2 = new TeamCard();
				userItem = new InfoItem();
				userItem.isSection = false;
				userItem.row = card2.new Field();
				userItem.row.type = FieldType.TEL;
				userItem.row.title = getString(R.string.cornet_number);
				userItem.row.value = userInfo.getCornet();
				userItem.showBottomLine = false;
				userItem.hideTelephone = false;
				items.add(userItem);
				card2 = new TeamCard();
				userItem = new InfoItem();
				userItem.isSection = false;
				userItem.row = card2.new Field();
				userItem.row.type = FieldType.TEL;
				userItem.row.title = getString(R.string.tel_number);
				userItem.row.value = userInfo.getTel();
				userItem.showBottomLine = false;
				userItem.hideTelephone = false;
				items.add(userItem);
			}
			// After the phone rows this is the tel-number row; otherwise it is the last remark, QR
			// or relation row.
			return userItem;
		}

		/**
		 * Appends each group's fields, marks the last field of every group with a bottom line, and
		 * decides per phone row whether to hide the number.
		 */
		private void addGroupItems(List<FieldGroup> groups, boolean addDivider) {
			// The leading divider is added only when asked for, when rows already exist, and when
			// there is at least one group.
			if (addDivider && items.size() > 0 && groups.size() > 0)
			{
				InfoItem sectionItem = new InfoItem();
				sectionItem.isSection = true;
				sectionItem.sectionGroup = null;
				items.add(sectionItem);
			}

			for (int a = 0; a < groups.size(); a++) {
				FieldGroup group = groups.get(a);
				// The first group has no section row, so its title is never shown; each later
				// group gets a section row with its own title.
				if (a > 0) {
					InfoItem sectionItem = new InfoItem();
					sectionItem.isSection = true;
					sectionItem.sectionGroup = group;
					items.add(sectionItem);
				}

				for (int b = 0; b < group.fields.size(); b++) {
					InfoItem infoItem = new InfoItem();
					infoItem.isSection = false;
					infoItem.row = group.fields.get(b);
					infoItem.showBottomLine = b == group.fields.size() - 1;
					infoItem.hideTelephone = false;
					// A QR field becomes a QR entry here, so getItemViewType returns 3 for it
					// before reaching the QR case.
					infoItem.isQrEntry = (infoItem.row.type == FieldType.QR);
					items.add(infoItem);

					// Hiding is considered only for phone rows in user mode when the user is
					// neither a contact nor the signed-in user.
					if (infoItem.row.type == FieldType.TEL &&
							((teamInfo == null || userInfo != null)) &&
							userInfo != null &&
							!IMClientApplication.getContactManager().isContact(userInfo) &&
							userInfo.id != IMClientApplication.getSession().userId) {
						// Without a team context the manifest setting decides.
						if (teamInfo == null && (memberIds == null || memberIds.size() == 0)) {
							infoItem.hideTelephone = ManifestMeta.isTelephoneHidden(getApplicationContext());
						} else
						if (teamInfo == null) {
							infoItem.hideTelephone = ManifestMeta.isTelephoneHidden(getApplicationContext());
						}
						else
						if (teamInfo.getType() == TeamType.CLASS) {
							// hidden unless the viewer is a teacher, a parent viewing a teacher, or a relative
							if (!teamInfo.memberContainsIdentity(IMClientApplication.getSession()
									.userId, MemberIdentity.IDENTITY_TEACHER)
									&& !(teamInfo.memberContainsIdentity(IMClientApplication
											.getSession().userId,
											MemberIdentity.IDENTITY_PARENT) && teamInfo
											.memberContainsIdentity(
													userInfo.id,
													MemberIdentity.IDENTITY_TEACHER)) &&
									!(teamInfo.getFamilyRelations().
											getChildRelations(userInfo.id) != null &&
											teamInfo.getFamilyRelations().
													getChildRelations(userInfo.id).contains(IMClientApplication.getSession().userId))
									&& !(teamInfo.getFamilyRelations().
											getParentRelations(userInfo.id) != null &&
											teamInfo.getFamilyRelations().
													getParentRelations(userInfo.id).contains(IMClientApplication.getSession().userId))
									)
								infoItem.hideTelephone = true;
						} else if (!teamInfo.isCertified()) {
							// Other uncertified teams follow the manifest setting; phone numbers
							// in certified non-class teams stay visible.
							infoItem.hideTelephone = ManifestMeta.isTelephoneHidden(getApplicationContext());
						}
					}
				}
			}
		}

		/**
		 * Adds the team name, one row per branch of the user and a comma-joined list of duties,
		 * with a divider first when rows already exist.
		 */
		private void addStructureItems(TeamInfo teamInfo)
		{
			if (items.size() > 0)
			{
				InfoItem sectionItem = new InfoItem();
				sectionItem.isSection = true;
				sectionItem.sectionGroup = null;
				items.add(sectionItem);
			}

			TeamCard card2 = new TeamCard();
			InfoItem infoItem = new InfoItem();
			infoItem.isSection = false;
			infoItem.editable = false;
			infoItem.row = card2.new Field();
			infoItem.row.type = FieldType.NORMAL;
			infoItem.row.title = getString(R.string.string_structure);
			infoItem.row.value = teamInfo.getName();
			items.add(infoItem);

			// Each branch the team's user groups report for this user becomes its own row.
			List<String> branches = teamInfo.getUserGroup().getBranches(userInfo.id);
			for (String branch : branches)
			{
				card2 = new TeamCard();
				infoItem = new InfoItem();
				infoItem.isSection = false;
				infoItem.editable = false;
				infoItem.showBottomLine = false;
				infoItem.row = card2.new Field();
				infoItem.row.type = FieldType.NORMAL;
				infoItem.row.title = getString(R.string.string_branches);
				infoItem.row.value = branch;
				items.add(infoItem);
			}

			List<UserGroup> userGroups = teamInfo.getUserGroup().getGroups(userInfo.id);
			String duties = "";
			for (UserGroup ug : userGroups)
			{
				String duty = teamInfo.getUserTeamDuties().getDuty(ug.getId(), userInfo.id);
				// Empty duties are skipped. Example: duties "A", "" and "B" give "A,B".
				if (duty != null && duty.length() != 0)
					duties = (duties.length() > 0) ? duties + "," + duty : duties + duty;
			}
			if (duties != null && duties.length() > 0)
			{
				card2 = new TeamCard();
				infoItem = new InfoItem();
				infoItem.isSection = false;
				infoItem.editable = false;
				infoItem.showBottomLine = true;
				infoItem.row = card2.new Field();
				infoItem.row.type = FieldType.NORMAL;
				infoItem.row.title = getString(R.string.string_duties);
				infoItem.row.value = duties;
				items.add(infoItem);
			}
			else
				infoItem.showBottomLine = true;
		}


		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Must cover every value getItemViewType returns, 0 through 14; ListView reuses a view
		 * only for the same type, so each cast in getView receives a view built for that type.
		 */
		@Override
		public final int getViewTypeCount() {
			return 15;
		}

		/**
		 * Flag checks come before the field type; unsupported field or custom types fall back to 0
		 * and draw as a section row.
		 */
		@Override
		public final int getItemViewType(int position) {
			InfoItem item = (InfoItem) this.getItem(position);
			if (item.isSection)
				return 0;

			if (item.isMemberList)
				return 1;

			if (item.isAddAdmin)
				return 2;

			if (item.isQrEntry)
				return 3;

			if (item.isTabs)
				return 4;

			switch (item.row.type) {
			case NORMAL:
				return 5;
			case TEL:
				return 6;
			case EMAIL:
				return 7;
			case LEVEL:
				return 8;
			case ID:
				return 9;
			case LOCATION:
				return 10;
			case QR:
				return 11;
			case CUSTOM:
				switch (item.row.customType) {
				case TEXT:
					return 12;
				case IMAGE:
					return 13;
				case BUTTON:
					return 14;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return 0;
		}

		/**
		 * Reuses convertView when given, otherwise builds the view class for its type, then binds
		 * the item.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final int type = this.getItemViewType(position);
			final InfoItem item = (InfoItem) this.getItem(position);

			// Section rows show the group title, or an empty title for plain dividers.
			if (type == 0)
			{
				if (convertView == null)
					convertView = new ListFieldSectionView(ObjectInfoActivity.this);

				if (item.sectionGroup == null)
					((ListFieldSectionView) convertView).setTitle("");
				else
					((ListFieldSectionView) convertView).setTitle(item.sectionGroup.title);
			} else if (type == 1)
			{
				// The member strip shows the whole team limited to 5 lines; an item with a
				// positive groupId shows that group's users with up to 20 lines.
				if (convertView == null) {
					convertView = new ListTeamMemberView(ObjectInfoActivity.this);
					((ListTeamMemberView) convertView).setOnMemberClickListener(memberClickListener);
				}

				if (item.groupId > 0)
				{
					((ListTeamMemberView) convertView).setMaxLines(20);
					((ListTeamMemberView) convertView).setTeam(teamInfo, teamInfo.getGroup(item.groupId).getUsers());
				}
				else
				{
					((ListTeamMemberView) convertView).setMaxLines(5);
					((ListTeamMemberView) convertView).setTeam(teamInfo, null);
				}
			} else if (type == 2)
			{
				// The add-member button is built once with a 44 dp height and the tint color; only
				// its text is set on each bind.
				if (convertView == null)
				{
					convertView = new ListButton(ObjectInfoActivity.this);
					((ListButton) convertView).setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPx(ObjectInfoActivity.this, 44.0f)));
					((ListButton) convertView).setGravity(Gravity.CENTER);
					((ListButton) convertView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
					((ListButton) convertView).setTextColor(getResources().getColor(R.color.tin_color));
				}

				((ListButton) convertView).setText(R.string.add_team_member);
			} else
			if (type == 3)
			{
				// QR entries show a fixed title, the QR icon and an arrow, with no value.
				if (convertView == null)
					convertView = new ListFieldView(ObjectInfoActivity.this);

				ListFieldView fieldView = ((ListFieldView) convertView);
				fieldView.qrIcon.setVisibility(View.VISIBLE);
				fieldView.titleText.setText(fieldView.getResources().getString(R.string.title_activity_qr_code));
				fieldView.valueText.setText("");
				fieldView.arrowIcon.setVisibility(View.VISIBLE);

			} else if (type == 4)
			{
				// Tab titles are rebuilt from the card on every bind, with the current tabIndex
				// selected.
				if (convertView == null) {
					convertView = new ListTabsView(ObjectInfoActivity.this);
					((ListTabsView) convertView)
							.setOnTabSelectedListener(tabSelectedListener);
				}

				List<String> tabTitles = new ArrayList<String>();
				for (TeamCard.Tab tabInfo : cardInfo.getTabs(getApplicationContext()))
					tabTitles.add(tabInfo.title);
				((ListTabsView) convertView).setTabs(tabTitles, tabIndex);
			} else
			{
				// Field rows get the hide-phone flag, the card, the field and the bottom-line
				// flag.
				if (convertView == null)
					convertView = new ListFieldView(ObjectInfoActivity.this);

				((ListFieldView) convertView).setHiddenTelephone(item.hideTelephone);
				((ListFieldView) convertView).setCardInfo(cardInfo);
				((ListFieldView) convertView).setField(item.row);
				((ListFieldView) convertView).setLeftBottomLinePaddingVisible(item.showBottomLine);
			}

			return convertView;
		}

		@Override
		public final void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Choosing a tab stores its index, rebuilds the list from the same card and redraws.
		 */
		private ListTabsView.OnTabSelectedListener tabSelectedListener = new ListTabsView.OnTabSelectedListener() {
			@Override
			public final void onTabSelected(int index) {
				tabIndex = index;
				rebuildItems();
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * "More" opens the full member list, a member tap opens that user's profile with the team as
	 * context, and add taps do nothing here.
	 */
	private ListTeamMemberView.OnMemberClickListener memberClickListener = new ListTeamMemberView.OnMemberClickListener() {
		@Override
		public void onMemberClick(boolean isAdd, boolean isMore, User user) {
			if (isMore) {
				if (teamInfo != null)
					TeamMemberActivity.open(ObjectInfoActivity.this,
							teamInfo, false, false, 0);
			} else if (!isAdd)
				ObjectInfoActivity.openUserInfoForTeam(ObjectInfoActivity.this,
						user, teamInfo);
		}
	};

}
