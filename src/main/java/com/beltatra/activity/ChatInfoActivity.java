/*
 * Shows and edits the settings of one chat, either a team chat or a one-to-one chat, picked by the
 * "chatCategory" and "categoryID" intent extras. loadChatFromIntent stores these as chatType and
 * chatId, and refreshView reads them to show or hide the layout sections, fill the labels, restore
 * the pin and mute switches from the stored chat setting, and build or reload the member grid
 * through MemberAdapter. User actions (rename, invite, clear history, quit or disband) either
 * start another activity whose answer comes back in onActivityResult, or send a request through
 * TeamManager or ApiHelper. showProgress and hideProgress wrap each request with one shared
 * counter. Team, member, friend and company broadcasts schedule a delayed refreshView, and
 * navigateBack either finishes or opens MainActivity for the current chat.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.ContactManager;
import com.beltatra.api.DisbandTeamResponseHandler;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.QuitTeamResponseHandler;
import com.beltatra.api.TeamManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.DeleteByCategoryTask;
import com.beltatra.db.MessageDao;
import com.beltatra.db.MessageDatabase;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.message.ChatSetting;
import com.beltatra.message.EventNames;
import com.beltatra.message.Message2;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.Md5;
import com.beltatra.view.CircleImageView;
import com.beltatra.view.InputDialog;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import vos.hs.R;

/**
 * Hooks into its base class through configureFilter, onIntentReceived and onDelayedAction, so
 * broadcast handling ends in refreshView, and refreshView depends on every view field being bound
 * in onCreate first.
 */
public class ChatInfoActivity extends BaseFragmentActivity {

    /**
     * Besides the title, its progress spinner reports member loading: reloadMembers turns it on
     * while a team's member list is still null and off once the list is known.
     */
    private PublicTitleFragment titleFragment;
    /**
     * Section containers that refreshView shows or hides by chat type and team kind; hiding a
     * container hides every row inside it.
     */
    private LinearLayout titleLayout;
    private LinearLayout memberLayout;
    private LinearLayout clearLayout;
    private LinearLayout quitLayout;
    /**
     * Set with the original intent just before navigateBack(true) after a successful quit or
     * disband, so a caller started for a result gets this code.
     */
    public final static int RESULT_CODE_QUIT = 100;

    private RelativeLayout teamNameLayout;
    private RelativeLayout membersListLayout;
    private ImageView memberForwardIcon;
    private ImageView nameForwardIcon;

    private TextView teamNameValue;
    private TextView teamNameLabel;
    private TextView memberValue;
    private TextView memberLabel;
    private Button clearButton;
    private Button quitButton;
    private Switch alwaysOnTopSwitch;
    private Switch doNotAlertSwitch;

    /**
     * The grid gets six columns again on every member reload.
     */
    private GridView membersGrid;
    private MemberAdapter memberAdapter;

    /**
     * Package-visible chat key read by the adapter and every listener; set by loadChatFromIntent
     * and replaced when a new discussion is created from a one-to-one chat.
     */
    Message2.ChatType chatType;
    long chatId;

    /**
     * Number of requests still waiting on the one shared progress dialog.
     */
    private int progressCount;
    private Dialog progressDialog;
    private IMClientApplication app;

    /**
     * 显示progress对话框并加一计数。
     */
    final void showProgress() {
        // Created on first use and reused for the life of the activity.
        if (progressDialog == null)
            progressDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));
        // If the dialog was closed some other way while requests were counted, the stale count is
        // dropped so the dialog shows again; e.g. count 2 with the dialog gone becomes 0, then
        // show, then 1.
        if (!progressDialog.isShowing()) {
            progressCount = 0;
        }
        // Only the first pending request shows the dialog; later ones just raise the count.
        if (progressCount == 0) {
            progressDialog.show();
        }
        progressCount++;
    }

    /**
     * 减一计数。如果progress对话框计数为0，则隐藏对话框。
     */
    final void hideProgress() {
        // Each call must pair with an earlier showProgress, which is the only place the dialog is
        // created. Example: show→1, show→2, hide→1 keeps it open, hide→0 dismisses it.
        progressCount--;
        if (progressCount == 0) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected final void configureFilter(IntentFilter iFilter) {
        // Any of these four broadcasts leads to a delayed refreshView through onIntentReceived.
        iFilter.addAction(EventNames.getTeamMemberReadyAction());
        iFilter.addAction(EventNames.getTeamReadyAction());
        iFilter.addAction(EventNames.getFriendReadyAction());
        iFilter.addAction(EventNames.getCompanyReadyAction());
    }

    @Override
    protected final void onIntentReceived(Intent intent) {
        // The refresh is not run here; it is deferred through scheduleDelayed and carried out in
        // onDelayedAction.
        scheduleDelayed(500);
    }

    @Override
    protected final void onDelayedAction() {
        refreshView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // a change made on a screen above, such as a kicked member, came while the receiver was off
        refreshView();
    }

    @Override
    protected void onDestroy() {
        // Clearing the adapter makes memberClickListener return early for any click that arrives
        // after destruction.
        memberAdapter = null;
        // Dismissing here keeps a showing dialog from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_info);
        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        // The spinner starts hidden; reloadMembers turns it on only when a team's member list is
        // still null.
        titleFragment.setProgressVisible(false);
        titleFragment.setActionVisible(false);
        titleFragment.setTitle(getString(R.string.title_activity_chat_info));
        // Only the back click does anything; it goes to navigateBack(false).
        titleFragment.clickListener = titleListener;

        titleLayout = (LinearLayout) findViewById(R.id.layoutTitle);
        memberLayout = (LinearLayout) findViewById(R.id.layoutMember);
        clearLayout = (LinearLayout) findViewById(R.id.layoutClear);
        quitLayout = (LinearLayout) findViewById(R.id.layoutQuit);
        teamNameLayout = (RelativeLayout) findViewById(R.id.layout_team_name);
        membersListLayout = (RelativeLayout) findViewById(R.id.layout_members_list);
        nameForwardIcon = (ImageView) findViewById(R.id.image_name_forward);
        memberForwardIcon = (ImageView) findViewById(R.id.image_member_forward);


        teamNameLabel = (TextView) findViewById(R.id.text_team_name_field);
        teamNameValue = (TextView) findViewById(R.id.text_team_name_value);
        memberLabel = (TextView) findViewById(R.id.text_team_member_field);
        memberValue = (TextView) findViewById(R.id.text_team_member_value);
        clearButton = (Button) findViewById(R.id.button_clear_history);
        quitButton = (Button) findViewById(R.id.button_quit_team);
        alwaysOnTopSwitch = (Switch) findViewById(R.id.switch_alway_on_top);
        doNotAlertSwitch = (Switch) findViewById(R.id.switch_do_not_alert);
        membersGrid = (GridView) findViewById(R.id.horizontal_list_view);

        teamNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a text editor filled with the current label and name; the typed name comes
                // back in onActivityResult under REQUEST_CODE_CHANGE_TEAM_NAME. refreshView makes
                // this row non-clickable for teams whose name can't be changed here.
                ChangeInformationActivity.start(ChatInfoActivity.this, ChangeInformationActivity.InputType.TEXT_INPUT, teamNameLabel.getText().toString(), "", teamNameValue.getText().toString(), 12, REQUEST_CODE_CHANGE_TEAM_NAME);
            }
        });


        membersListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One-to-one chats ignore this row; for teams the member list screen opens only
                // once the member ids are loaded.
                if (chatType == Message2.ChatType.TEAM_MESSAGE) {
                    TeamInfo team = getTeam();
                    if (team != null && team.getMemberList() != null) {
                        TeamMemberActivity.start(ChatInfoActivity.this, team, false, false, 0);
                    }
                }

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation text is the button's own label plus "?", so the question follows
                // whatever text the layout gives the button.
                AlertDialog dialog = new AlertDialog.Builder(ChatInfoActivity.this).create();
                dialog.setTitle(getResources().getString(R.string.title_hint));
                dialog.setMessage(clearButton.getText() + "?");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletion of this chat's stored messages is handed to the DAO's executor
                        // and does not run on the UI thread; this screen is not refreshed
                        // afterwards.
                        MessageDao messageDao = MessageDao.getInstance();
                        MessageDatabase database = messageDao.getDbHelper();
                        messageDao.executor.execute(new DeleteByCategoryTask(messageDao, chatType, chatId, database));
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //do nothing
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
            }
        });

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // The team is looked up again on each click; an unknown team makes the click do
                // nothing.
                final TeamInfo team = getTeam();

                if (team != null) {
                    // Disband path only when the team is not one of the login's discussion ids and
                    // the current account owns it; every other case, owned discussions included,
                    // goes to the plain quit confirmation.
                    if (!IMClientApplication.getLoginInformation().getTeams().contains(team.getId()) && team.getOwner() == IMClientApplication.getAccount().userId) {//是我主持的组
                        new InputDialog(ChatInfoActivity.this,
                                "要解散组织，请输入您的密码！",
                                new InputDialog.InputDialogListener() {
                                    @Override
                                    public void onInput(String value) {
                                        showProgress();
                                        TeamManager teamManager = IMClientApplication.getTeamManager();
                                        // The typed password is hashed with Md5 and sent under
                                        // "Password" next to "TeamID".
                                        String password = Md5.encrypt(value);
                                        ApiHelper.ResponseCallback callback = new ApiHelper.ResponseCallback() {
                                            @Override
                                            public boolean onResult(boolean ok, int error, JSONObject result) {
                                                hideProgress();
                                                if (!ok) {
                                                    // Any other error code falls to the generic disband
                                                    // failure message.
                                                    if (error == HttpURLConnection.HTTP_PROXY_AUTH/*407, 密码错误*/) {
                                                        Toast.makeText(ChatInfoActivity.this, getString(R.string.disband_team_fail_with_wrong_password), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(ChatInfoActivity.this, getString(R.string.disband_team_fail), Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    // On success the result is set first, then
                                                    // navigateBack(true) opens MainActivity with this
                                                    // chat's extras; this activity itself is not
                                                    // finished there.
                                                    setResult(RESULT_CODE_QUIT, getIntent());

                                                    navigateBack(true);
                                                }
                                                return true;
                                            }
                                        };
                                        HashMap<String, Object> params = new HashMap<>(2);
                                        params.put("TeamID", team.getId());
                                        params.put("Password", password);
                                        // The request is queued through ApiHelper; the handler
                                        // gets the team manager and the team, and the callback
                                        // above gets the outcome.
                                        ApiHelper.getInstance().addRequest("/api/Team/DisbandTeam", params, true, false, new DisbandTeamResponseHandler(teamManager, callback, team));
                                    }
                                }).show();
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(ChatInfoActivity.this).create();
                        dialog.setTitle(getResources().getString(R.string.title_hint));
                        dialog.setMessage(quitButton.getText() + "?");
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showProgress();
                                TeamManager teamManager = IMClientApplication.getTeamManager();
                                ApiHelper.ResponseCallback callback = new ApiHelper.ResponseCallback() {
                                    @Override
                                    public boolean onResult(boolean ok, int error, JSONObject result) {
                                        hideProgress();
                                        if (!ok) {
                                            // The failure message names the kind of chat: a
                                            // discussion when the id is among the login's team
                                            // ids, otherwise a group.
                                            String tname = IMClientApplication.getLoginInformation().getTeams().contains(team.getId()) ? getString(R.string.discussion) : getString(R.string.group);
                                            Toast.makeText(ChatInfoActivity.this, String.format(getString(R.string.quit_team_fail), tname), Toast.LENGTH_SHORT).show();
                                        } else {
                                            setResult(RESULT_CODE_QUIT, getIntent());

                                            navigateBack(true);
                                        }
                                        return true;
                                    }
                                };
                                // Quitting sends only the team id; nothing else goes with the
                                // request.
                                HashMap<String, Object> params = new HashMap<>(1);
                                params.put("TeamID", team.getId());
                                ApiHelper.getInstance().addRequest("/api/Team/QuitTeam", params, true, false, new QuitTeamResponseHandler(teamManager, team, callback));
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) { //do nothing
                            }
                        });
                        dialog.setIcon(android.R.drawable.ic_dialog_info);
                        dialog.show();
                    }
                }
            }
        });

        // Both switch listeners save the pin and mute values together from the current switch
        // states, so every save writes the full pair. Team chats are keyed by teamKey; other chats
        // by userKey of the contact for chatId. refreshView's setChecked calls reach here too
        // whenever they change a switch's state.
        alwaysOnTopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean checked) {
                if (chatType == Message2.ChatType.TEAM_MESSAGE) {
                    TeamInfo team = IMClientApplication.getTeamManager().getTeam(chatId, false);
                    if (team != null) {
                        IMClientApplication.getPreferenceManager().saveSetting(AppPreferenceManager.teamKey(team),
                                alwaysOnTopSwitch.isChecked(), doNotAlertSwitch.isChecked());
                    }
                } else {
                    AppPreferenceManager preferenceManager = IMClientApplication.getPreferenceManager();
                    // The user cache is prepared before each contact lookup, a pattern repeated
                    // throughout this class.
                    IMClientApplication.prepareUserCache();
                    User u = OnlineUserManager.getContactById(chatId, true, true);
                    preferenceManager.saveSetting(AppPreferenceManager.userKey(u), alwaysOnTopSwitch.isChecked(), doNotAlertSwitch.isChecked());
                }
            }
        });

        // Same saving rule as the pin switch, so toggling either switch stores both states.
        doNotAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean checked) {
                if (chatType == Message2.ChatType.TEAM_MESSAGE) {
                    TeamInfo team = IMClientApplication.getTeamManager().getTeam(chatId, false);
                    if (team != null) {
                        IMClientApplication.getPreferenceManager().saveSetting(AppPreferenceManager.teamKey(team),
                                alwaysOnTopSwitch.isChecked(), doNotAlertSwitch.isChecked());
                    }
                } else {
                    AppPreferenceManager preferenceManager = IMClientApplication.getPreferenceManager();
                    IMClientApplication.prepareUserCache();
                    User u = OnlineUserManager.getContactById(chatId, true, true);
                    preferenceManager.saveSetting(AppPreferenceManager.userKey(u), alwaysOnTopSwitch.isChecked(), doNotAlertSwitch.isChecked());
                }
            }
        });

        // loadChatFromIntent must come after all views and listeners are bound, because it ends in
        // refreshView, which writes to them.
        app = (IMClientApplication) getApplication();
        loadChatFromIntent();

    }

    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_CHANGE_TEAM_NAME = 1, REQUEST_CODE_INVITE_USER = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored; data is read only in the rename branch.
        if (resultCode == Activity.RESULT_OK) {
            // For a team chat the picked users are invited into that team; for a one-to-one chat a
            // new discussion is created with them.
            if (requestCode == REQUEST_CODE_INVITE_USER) {
                if (chatType == Message2.ChatType.TEAM_MESSAGE) {
                    showProgress();

                    List<User> selectedList = new ArrayList<User>();
                    // The picked ids are read from UserPickerToolbar's static list as Long values
                    // and turned into User objects.
                    for (int i = 0; i < UserPickerToolbar.getObjects().size(); i++) {
                        ((IMClientApplication) getApplication()).prepareUserCache();
                        User u = OnlineUserManager.getContactById((Long) UserPickerToolbar.getObjects().get(i),true,true);
                        selectedList.add(u);
                    }

                    IMClientApplication.getTeamManager().inviteMembers(getTeam(), selectedList, new ApiHelper.ResponseCallback() {
                        @Override
                        public boolean onResult(boolean successful, int errorCode, JSONObject response) {
                            hideProgress();
                            if (!successful) {
                                Toast.makeText(ChatInfoActivity.this, getString(R.string.invite_join_team_send_fail), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ChatInfoActivity.this, getString(R.string.invite_join_team_send_ok), Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    });

                } else {

                    // Picks a discussion name by walking the login's team ids in order, and each
                    // team whose name equals the current candidate moves the candidate to the base
                    // name plus a counter. Example: teams named base then base1 give base1 after
                    // the first match, then base2 after the second.
                    String tmpName = getString(R.string.new_discussion);
                    int tmpNameCounter = 1;
                    for (long tid : IMClientApplication.getLoginInformation().getTeams()) {
                        TeamInfo tm = IMClientApplication.getTeamManager().getTeam(tid, false);
                        if (tm != null) {
                            if (tm.getName().equals(tmpName)) {
                                tmpName = getString(R.string.new_discussion) + tmpNameCounter;
                                tmpNameCounter++;
                            }
                        }
                    }
                    showProgress();

                    List<User> selectedList = new ArrayList<User>();
                    for (int i = 0; i < UserPickerToolbar.getObjects().size(); i++) {
                        ((IMClientApplication) getApplication()).prepareUserCache();
                        User u = OnlineUserManager.getContactById((Long) UserPickerToolbar.getObjects().get(i),true,true);
                        selectedList.add(u);
                    }

                    IMClientApplication.getTeamManager().createDiscussion(tmpName, selectedList, new ApiHelper.ResponseCallback() {
                        @Override
                        public boolean onResult(boolean successful, int errorCode, JSONObject response) {
                            hideProgress();
                            if (!successful) {
                                // A "resultTag" text in the failure response is shown instead of
                                // the generic message, and the method returns right after it.
                                if (response != null && response.containsKey("resultTag")) {
                                    try {
                                        Toast.makeText(ChatInfoActivity.this, response.getString("resultTag"), Toast.LENGTH_SHORT).show();
                                        return true;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Toast.makeText(ChatInfoActivity.this, getString(R.string.create_discussion_fail), Toast.LENGTH_SHORT).show();
                            } else {
                                // On success this screen switches to the new discussion: chatType
                                // and chatId are replaced, written into the intent returned as the
                                // result, and refreshView rebuilds the view for it.
                                try {
                                    Intent intent = getIntent();
                                    chatType = Message2.ChatType.TEAM_MESSAGE;
                                    // The new discussion's id is read as a long from "resultID".
                                    chatId = response.getLong("resultID");
                                    intent.putExtra("chatCategory", chatType.value());
                                    intent.putExtra("categoryID", chatId);
                                    setResult(RESULT_OK, intent);
                                    refreshView();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            return true;
                        }
                    });
                }
            }

            if (requestCode == REQUEST_CODE_CHANGE_TEAM_NAME) {
                // The edited name comes back under "resultValue"; a null or empty value ends the
                // handling with no request.
                String name = data.getStringExtra("resultValue");
                if (name == null || name.length() == 0) {
                    return;
                }

                final TeamInfo team = IMClientApplication.getTeamManager().getTeam(chatId, false);
                final String newName = name;

                if (team != null) {
                    showProgress();
                    // On success only the label is updated here; a later refreshView reads the
                    // name from TeamManager again.
                    IMClientApplication.getTeamManager().updateTeamName(team, name, new ApiHelper.ResponseCallback() {
                        @Override
                        public boolean onResult(boolean successful, int errorCode, JSONObject response) {
                            hideProgress();
                            if (!successful) {
                                Toast.makeText(ChatInfoActivity.this, getString(R.string.change_team_name_fail), Toast.LENGTH_SHORT).show();
                            } else {

                                teamNameValue.setText(newName);
                            }
                            return true;
                        }
                    });
                }
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent is needed because loadChatFromIntent reads getIntent(); without it
        // the old extras would be loaded again.
        setIntent(intent);
        loadChatFromIntent();
    }

    private void loadChatFromIntent() {
        Intent intent = getIntent();
        // A missing "chatCategory" means a user chat, and a missing "categoryID" gives id 0.
        Message2.ChatType theChatType = Message2.ChatType.valueOf(intent.getIntExtra("chatCategory", Message2.ChatType.USER_MESSAGE.value()));
        long theChatId = intent.getLongExtra("categoryID", 0);

        chatType = theChatType;
        chatId = theChatId;
        refreshView();
    }

    /**
     * Asks TeamManager each time instead of caching, so callers see the manager's current team
     * object or null.
     */
    private TeamInfo getTeam() {
        return IMClientApplication.getTeamManager().getTeam(chatId, false);
    }


    /**
     * Sets every section for the current chat, then the switches and the grid. Visibility writes
     * for a team are layered, so later writes win: the type checks set the quit row and name row,
     * the two statements after them make the name row non-clickable for every non-discussion team,
     * and a certified team hides the quit row last.
     */
    final void refreshView() {
        TeamInfo team;
        ChatSetting setting;
        if (chatType == Message2.ChatType.TEAM_MESSAGE) {
            this.memberForwardIcon.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            quitLayout.setVisibility(View.VISIBLE);
            team = getTeam();
            // An unknown team turns the screen into a "chat not exists" notice with all sections
            // hidden; the switches and grid are left as they were.
            if (team == null) {
                titleFragment.setTitle(getString(R.string.chat_not_exists));
                titleLayout.setVisibility(View.GONE);
                memberLayout.setVisibility(View.GONE);
                clearLayout.setVisibility(View.GONE);
                quitLayout.setVisibility(View.GONE);
                return;
            }
            setting = IMClientApplication.getPreferenceManager().getChatSetting(team);
            // Being among the login's team ids marks the team as a discussion: it can be renamed
            // and shows the quit-discussion label.
            if (IMClientApplication.getLoginInformation().getTeams().contains(team.getId())) {
                quitButton.setText(getString(R.string.quit_discussions));
                teamNameLabel.setText(getString(R.string.discussions_name));
                memberLabel.setText(getString(R.string.chat_join));
                nameForwardIcon.setVisibility(View.VISIBLE);
                teamNameLayout.setClickable(true);
            } else {
                // Groups, classes and organizations hide the member section; their members are
                // reached only through the members row.
                memberLayout.setVisibility(View.GONE);

                if (team.getType() == TeamInfo.TeamType.CLASS) {
                    quitLayout.setVisibility(View.GONE);
                    nameForwardIcon.setVisibility(View.INVISIBLE);
                    teamNameLayout.setClickable(false);
                }

                // 组织不允许改名称，不允许解散。
                if (team.getType() == TeamInfo.TeamType.CLASS || team.getType() == TeamInfo.TeamType.ORG || team.getType() == TeamInfo.TeamType.DISABLE) {
                    quitLayout.setVisibility(View.GONE);
                    nameForwardIcon.setVisibility(View.INVISIBLE);
                    teamNameLayout.setClickable(false);
                } else {
                    if (team.getOwner() == IMClientApplication.getAccount().userId) {//是我主持的组
                        quitLayout.setVisibility(View.VISIBLE);
                        quitButton.setText(getString(R.string.disband_team));
                        nameForwardIcon.setVisibility(View.VISIBLE);
                        teamNameLayout.setClickable(true);

                    } else {
                        quitLayout.setVisibility(View.VISIBLE);
                        quitButton.setText(getString(R.string.quit_team));
                        nameForwardIcon.setVisibility(View.INVISIBLE);
                        teamNameLayout.setClickable(false);
                    }
                }

                nameForwardIcon.setVisibility(View.INVISIBLE);
                teamNameLayout.setClickable(false);

                // The name label is the class word for classes and the group word for every other
                // non-discussion team, followed by the name suffix.
                teamNameLabel.setText((team.getType() == TeamInfo.TeamType.CLASS ? getString(R.string.school_class) : getString(R.string.group)) + getString(R.string.name));
                memberLabel.setText(getString(R.string.team_member));
            }

            teamNameValue.setText(team.getName());

            // A null or empty member list shows the loading text; otherwise the count comes before
            // the suffix, e.g. 3 members show "3" plus the members string.
            if (team.getMemberList() == null || team.getMemberList().size() == 0) {
                memberValue.setText(getString(R.string.getting_team_members));
            } else {
                memberValue.setText(team.getMemberList().size() + getString(R.string.team_members));
            }

            // Certified teams never show the quit or disband row, whatever the checks above chose.
            if (team.isCertified()) {
                quitLayout.setVisibility(View.GONE);
            }

        } else {
            // A one-to-one chat reads its setting through the peer contact and always shows a
            // member count of 2.
            AppPreferenceManager preferenceManager = IMClientApplication.getPreferenceManager();
            IMClientApplication.prepareUserCache();
            setting = preferenceManager.getChatSetting(OnlineUserManager.getContactById(chatId, true, true));

            this.memberForwardIcon.setVisibility(View.INVISIBLE);
            titleLayout.setVisibility(View.GONE);
            quitLayout.setVisibility(View.GONE);

            memberLabel.setText(getString(R.string.chat_join));
            memberValue.setText("2" + getString(R.string.team_members));
        }
        // With no stored setting both switches are off.
        alwaysOnTopSwitch.setChecked(setting != null && setting.isAlwaysOnTop());
        doNotAlertSwitch.setChecked(setting != null && setting.isDoNotAlert());
        // The first call creates the adapter, whose constructor loads the members; later calls
        // reload them through the overridden notifyDataSetChanged.
        if (memberAdapter == null) {
            memberAdapter = new MemberAdapter();
            membersGrid.setAdapter(memberAdapter);
            memberAdapter.listener = memberClickListener;
        } else {
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives a position in MemberAdapter's item list, which includes the add and more cells.
     */
    public interface OnMemberClickListener {
        void onItemClick(int position);
    }

    /**
     * One grid cell: the add cell, the more cell, or a user when both flags are false.
     */
    private final class MemberItem {
        User user;
        boolean isAddButton;
        boolean isMoreButton;
    }

    /**
     * Per-view holder; position is rewritten on every bind, and headLeft records the view's left
     * edge at touch-down for the tap check.
     */
    private final class MemberViewHolder {
        CircleImageView headImage;
        TextView nameText;
        int position;
        int headLeft;
    }

    /**
     * Backs the member grid with a list that reloadMembers rebuilds from TeamManager or from the
     * contact for chatId.
     */
    public final class MemberAdapter extends BaseAdapter {
        private List<MemberItem> members;
        OnMemberClickListener listener;
        LayoutInflater inflater;

        public MemberAdapter() {
            members = new ArrayList<MemberItem>();
            inflater = LayoutInflater.from(ChatInfoActivity.this);
            reloadMembers();
        }

        /**
         * Builds the cells as the add cell first, then at most MAX_SHOW_MEMBERS users, then a more
         * cell when the team has members not shown.
         */
        private void reloadMembers() {
            if (chatType == Message2.ChatType.TEAM_MESSAGE) {
                TeamInfo team = IMClientApplication.getTeamManager().getTeam(chatId, false);
                // An unknown team leaves the previous cells untouched.
                if (team == null) {
                    return;
                }

                List<Long> memberIds = team.getMemberList();

                //群成员的排序规则：前4个名额按贡献值从高到低排列，不足4人则按成员列表顺序补充没有贡献值的成员。
                if (memberIds != null) {
                    // The cells are rebuilt only once member ids are known; a null list keeps the
                    // old cells and turns the title spinner on instead.
                    members.clear();
                    MemberItem tmpItem = new MemberItem();
                    tmpItem.isAddButton = true;
                    members.add(tmpItem);
                    titleFragment.setProgressVisible(false);
                    List<Long> IDList = new ArrayList<>();
                    // The first pass keeps only members whose contact exists and has a positive
                    // position value.
                    for (long id : memberIds) {
                        IMClientApplication.prepareUserCache();
                        User te = OnlineUserManager.getContactById(id, false,true);
                        if (te != null && te.position > 0) {//贡献值排序
                            IDList.add(id);
                        }
                    }
                    //按照用户的贡献值进行排序
                    Collections.sort(IDList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            // Sorts by position, highest first: a larger position on the second id
                            // returns 1. Example: positions 5, 9, 2 are ordered 9, 5, 2.
                            Long id1 = (Long) o1;
                            Long id2 = (Long) o2;
                            IMClientApplication.prepareUserCache();
                            User te1 = OnlineUserManager.getContactById(id1, false,true);
                            IMClientApplication.prepareUserCache();
                            User te2 = OnlineUserManager.getContactById(id2, false,true);
                            if (te2.position > te1.position) {
                                return 1;
                            }
                            if (te1.position > te2.position) {
                                return -1;
                            }
                            return 0;
                        }
                    });

                    // With fewer than four ranked members, every other member with position zero
                    // or below is added in member-list order, skipping ids already listed; the cap
                    // is applied in the next loop.
                    if (IDList.size() < MAX_SHOW_MEMBERS) {
                        for (long id : memberIds) {
                            IMClientApplication.prepareUserCache();
                            User te = OnlineUserManager.getContactById(id, false,true);
                            if (te != null && te.position <= 0 && !IDList.contains(te.id)) {
                                IDList.add(te.id);
                            }
                        }
                    }

                    // The loop stops once the list holds more than MAX_SHOW_MEMBERS cells, that is
                    // the add cell plus four users. Example: seven candidates give the add cell
                    // and the first four.
                    for (int i = 0; i < IDList.size(); i++) {
                        MemberItem tmp = new MemberItem();
                        tmp.isAddButton = false;
                        IMClientApplication.prepareUserCache();
                        tmp.user = OnlineUserManager.getContactById(IDList.get(i),true,true);
                        members.add(tmp);
                        if (members.size() > MAX_SHOW_MEMBERS) {
                            break;
                        }
                    }

                    // Members are compared with the shown users, which are the cells minus the add
                    // cell. Example: 7 members and 5 cells give 7 > 4, so a more cell is added; 3
                    // members all shown give 3 > 3, so it is not.
                    if (memberIds.size() > members.size() - 1) {// 多于除“邀请”图标外的显示成员个数
                        MemberItem moreItem = new MemberItem();
                        moreItem.isMoreButton = true;
                        members.add(moreItem);
                    }
                } else {
                    titleFragment.setProgressVisible(true);
                }
            } else {
                members.clear();

                // A chat with the device contact gets no add cell, only the peer itself.
                if (chatId != ContactManager.ID_DEVICE) {
                    MemberItem tmpItem = new MemberItem();
                    tmpItem.isAddButton = true;
                    members.add(tmpItem);
                }

                MemberItem tmp = new MemberItem();
                tmp.isAddButton = false;
                IMClientApplication.prepareUserCache();
                tmp.user = OnlineUserManager.getContactById(chatId, true,true);
                members.add(tmp);
            }
            membersGrid.setNumColumns(6);
        }

        /**
         * Each notification first rebuilds the cells from current data, so refreshView's call
         * picks up new members.
         */
        @Override
        public void notifyDataSetChanged() {
            reloadMembers();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int i) {
            return members.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Records the left edge at press time and returns false so the normal click handling still
         * runs.
         */
        private View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger2.logInfo("onTouch", event.toString());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((MemberViewHolder) v.getTag()).headLeft = v.getLeft();
                }
                return false;
            }
        };
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemberViewHolder holder = (MemberViewHolder) view.getTag();
                // A tap counts only if the cell moved less than 2 dp sideways between press and
                // click, so a cell shifted during scrolling is not taken as a tap. Example: left
                // 100 px at press and 103 px at click, with 2 dp being 4 px, is accepted.
                if (Math.abs(view.getLeft() - holder.headLeft) < DisplayUtils.dpToPx(getApplicationContext(), 2)) {
                    if (listener != null) {
                        listener.onItemClick(holder.position);
                    }
                }
            }
        };

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Recycled views keep their holder and listeners; these are attached only when a new
            // view is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.list_chat_member, null);
                MemberViewHolder holder = new MemberViewHolder();
                holder.headImage = (CircleImageView) view.findViewById(R.id.image_view_head);
                holder.nameText = (TextView) view.findViewById(R.id.text_view_name);
                holder.headImage.setShowCircle(true);
                view.setTag(holder);
                view.setOnTouchListener(touchListener);
                view.setOnClickListener(clickListener);
            }

            MemberItem item = (MemberItem) getItem(i);
            MemberViewHolder theViewHolder = (MemberViewHolder) view.getTag();
            // The position is written on every bind because one recycled view serves different
            // cells over time.
            theViewHolder.position = i;
            // The add and more cells use bundled drawables and fixed labels instead of a user
            // image.
            if (item.isAddButton) {
                theViewHolder.headImage.setShowCircleBySelf(true);
                theViewHolder.headImage.setCurrentUrl("add_new_member");
                theViewHolder.headImage.setImageResource(R.drawable.add_new_member);
                theViewHolder.nameText.setText(getString(R.string.add_chat_member));
            } else if (item.isMoreButton) {
                theViewHolder.headImage.setShowCircleBySelf(true);
                theViewHolder.headImage.setCurrentUrl("more_members");
                theViewHolder.headImage.setImageResource(R.drawable.more_members);
                theViewHolder.nameText.setText(getString(R.string.more_members));
            } else {
                theViewHolder.headImage.setShowCircleBySelf(false);
                theViewHolder.headImage.setUserImage(item.user);

                 if(chatType == Message2.ChatType.TEAM_MESSAGE){
                    TeamInfo team = IMClientApplication.getTeamManager().getTeam(chatId, false);
                     // In a team chat, a remark stored for this user's id in the team replaces the
                     // contact's display name.
                     if(team!=null && team.getRemarks()!=null && team.getRemarks().containsKey(item.user.id)){
                         theViewHolder.nameText.setText(team.getRemarks().get(item.user.id));
                     }else{
                         theViewHolder.nameText.setText(item.user.getDisplayName());
                     }
                }else{
                     theViewHolder.nameText.setText(item.user.getDisplayName());
                 }
            }
            return view;
        }
    }

    /**
     * Both the count below which unranked members are added and the cap on users shown in the
     * grid.
     */
    private static final int MAX_SHOW_MEMBERS = 4;
    /**
     * Sends each cell kind to its screen: the user picker for add, the member list for more, and
     * the user's info page otherwise.
     */
    private OnMemberClickListener memberClickListener = new OnMemberClickListener() {
        @Override
        public void onItemClick(int position) {

            if (memberAdapter == null) {
                return;
            }

            MemberItem item = (MemberItem) memberAdapter.getItem(position);
            if (item.isAddButton) {
                // The picker limit is the team's free slots when the team sets a maximum, e.g. 50
                // max with 12 members gives 38; in every other case it is 100. The current member
                // list goes along as the last argument, or null with no team.
                UserPickerActivity.start(ChatInfoActivity.this, REQUEST_CODE_INVITE_USER, "", false, false, false, false, 0,
                        chatType == Message2.ChatType.TEAM_MESSAGE && getTeam() != null
                                ? (getTeam().getMaxMembers()>0?getTeam().getMaxMembers() - getTeam().getMemberList().size():100)
                                : 100,
                        getTeam() != null ? getTeam().getMemberList() : null);
            } else if (item.isMoreButton) {
                TeamInfo team = getTeam();
                if (team != null && team.getMemberList() != null) {
                    TeamMemberActivity.start(ChatInfoActivity.this, team, false, false, 0);
                }
            } else {
                // Tapping the device contact closes this screen instead of opening a profile.
                if (item.user.id == ContactManager.ID_DEVICE) {
                    navigateBack(false);
                    return;
                }
                ObjectInfoActivity.openUserInfo(ChatInfoActivity.this, item.user, false);
            }
        }
    };

    /**
     * Only the back action has behavior; the other title callbacks do nothing.
     */
    private PublicTitleFragment.OnTitleClickListener titleListener = new PublicTitleFragment.OnTitleClickListener() {

        @Override
        public void onActionClick() {

        }

        @Override
        public void onSearchClick() {

        }

        @Override
        public void onBackClick() {

            navigateBack(false);
        }

        @Override
        public void onCloseClick() {

        }


        @Override
        public void onMoreClick() {

        }

        @Override
        public void onSlidingMenuClick() {

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware back key takes the same path as the title back button, closing the screen
        // with the slide-out animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack(false);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * With true, MainActivity is opened with this chat's category and id under the same keys this
     * activity reads; with false the activity finishes. The slide transition is applied in both
     * cases.
     */
    private void navigateBack(boolean needOpenMainActivity) {
        if (needOpenMainActivity) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("chatCategory", chatType.value());
            bundle.putLong("categoryID", chatId);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            finish();
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
