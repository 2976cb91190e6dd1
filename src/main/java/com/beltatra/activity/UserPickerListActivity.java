/*
 * Lets the user pick contacts, teams, discussions or users from structure lists, then returns to
 * the caller with a result code. A caller launches it through start, which packs the options into
 * intent extras. setupPicker reads them back, then builds or reuses the one list fragment for the
 * chosen type and shows it. The selection lives in static state on UserPickerToolbar: the two pick
 * listeners write it and every list reads it through isSelected, so the toolbar, all created
 * fragments and the select-all box are refreshed after each change. The selectingAll flag lets a
 * bulk select-all skip the per-item refreshes.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beltatra.fragment.BaseFragment;
import com.beltatra.fragment.GroupFragment;
import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.SelectAllTarget;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.message.TeamInfo;
import com.beltatra.view.UserPickerToolbar;

import java.io.Serializable;
import java.util.List;

import vos.hs.R;

public class UserPickerListActivity extends BaseFragmentActivity {

    /**
     * Extra keys shared by start, which writes them, and setupPicker, which reads them back; both
     * sides must use these same constants.
     */
    private static final String TYPE = "type";
    private static final String TITLE = "title";
    private static final String ALLOW_PICK_TEAM = "allowPickTeam";
    private static final String MIN_LIMIT = "minLimit";
    private static final String MAX_LIMIT = "maxLimit";
    private static final String SHOW_DEVICE = "showDevice";
    private static final String UN_SELECT_ABLE_USERS = "unSelectAbleUsers";
    private static final String GROUP_ID = "groupId";

    /**
     * Which list the picker shows; value is the int carried in the TYPE extra.
     */
    public enum PickerType {
        CONTACTS(0),
        TEAMS(1),
        DISCUSSION(2),
        MY_STRUCTURES(3),
        ALL_STRUCTURES(4);

        private int value = 0;
        PickerType(int v) {
            this.value = v;
        }

        /**
         * Maps a stored int back to its constant. Any unknown value, such as 7 or -1, falls back
         * to CONTACTS, so a bad extra still shows the contacts list. This overloads the enum's
         * built-in valueOf(String) by parameter type.
         */
        public static PickerType valueOf(int value) {
            PickerType t;
            switch (value) {
            case 0:
                t = PickerType.CONTACTS;
                break;
            case 1:
                t = PickerType.TEAMS;
                break;
            case 2:
                t = PickerType.DISCUSSION;
                break;
            case 3:
                t = PickerType.MY_STRUCTURES;
                break;
            case 4:
                t = PickerType.ALL_STRUCTURES;
                break;
            default:
                t = PickerType.CONTACTS;
            }

            return t;
        }

        public final int value() {
            return value;
        }
    }

    /**
     * Same as the full form with groupId -1, which setupPicker passes to the all-structures list
     * as its top group.
     */
    public static void start(Context context, PickerType type, String title,
                             boolean allowPickTeam, boolean showDevice, int minLimit, int maxLimit, List<Long> unSelectAbleUserIds) {
        start(context, type, title, allowPickTeam, showDevice, minLimit,maxLimit, unSelectAbleUserIds, -1L);
    }

    public static void start(Context context, PickerType type, String title,
                             boolean allowPickTeam, boolean showDevice, int minLimit, int maxLimit, List<Long> unSelectAbleUserIds, long groupId) {
        // context must be an Activity, because the result is requested through a cast to Activity.
        // A null title or a null id list is left out of the extras, and setupPicker then keeps its
        // defaults: no custom title, and every user selectable.
        Intent intent = new Intent(context, UserPickerListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type.value());
        if (title != null) {
            bundle.putString(TITLE, title);
        }
        bundle.putBoolean(SHOW_DEVICE, showDevice);
        bundle.putBoolean(ALLOW_PICK_TEAM, allowPickTeam);
        bundle.putInt(MIN_LIMIT, minLimit);
        bundle.putInt(MAX_LIMIT, maxLimit);
        if (unSelectAbleUserIds != null) {
            // Stored as a Serializable, so the caller's List implementation must be serializable
            // or this cast throws.
            bundle.putSerializable(UN_SELECT_ABLE_USERS, (Serializable)unSelectAbleUserIds);
        }
        bundle.putLong(GROUP_ID, groupId);
        intent.putExtras(bundle);

        ((Activity) context).startActivityForResult(intent, pickRequestCode);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Request code passed to startActivityForResult, so the launching activity sees this value in
     * its onActivityResult.
     */
    public static int pickRequestCode = 1;

    /**
     * Options read from the launch intent by setupPicker. maxLimit 0 means no upper limit, because
     * the pick listeners only enforce it when it is above zero.
     */
    private PickerType pickerType;
    private String pageTitle;
    private boolean showDevice;
    private boolean allowPickTeam;
    private int minLimit;
    private int maxLimit;
    private List<Long> unSelectAbleUsers;

    private PublicTitleFragment titleFragment;
    UserPickerToolbar toolbar;
    private LinearLayout topToolbar;
    CheckBox selectAllBox;

    /**
     * Created lazily per picker type and kept, so a later intent for the same type reuses that
     * fragment and its settings; null means that type was never shown.
     */
    IndexesUsersFragment contactsFragment;
    GroupFragment teamsFragment;
    GroupFragment discussionFragment;
    StructureFragment myStructuresFragment;
    StructureFragment allStructuresFragment;
    /** The list that setupPicker shows, which select-all and its box act on. */
    SelectAllTarget shownFragment;

    /**
     * No broadcast filter, received intent or delayed action is handled here; final keeps
     * subclasses from adding any.
     */
    @Override
    protected final void configureFilter(IntentFilter filter) {
    }

    @Override
    protected final void onIntentReceived(Intent intent) {
    }

    @Override
    protected final void onDelayedAction() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_picker_list);

        // The title fragment is declared in the layout, so it can only be looked up after
        // setContentView.
        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        toolbar = (UserPickerToolbar) findViewById(R.id.view_toolbar);
        topToolbar = (LinearLayout)findViewById(R.id.view_top_toolbar);
        selectAllBox = (CheckBox) findViewById(R.id.checkbox_select_all);

        titleFragment.setProgressVisible(false);
        titleFragment.setActionVisible(true);

        titleFragment.resetActionButtonStyle();
        // The action button reads as cancel, but titleListener routes its click to
        // finishWithSelection, which ends the picker with RESULT_FIRST_USER and the launch intent.
        titleFragment.setActionText(getString(R.string.button_cancel));
        titleFragment.clickListener = titleListener;
        titleFragment.setTitle(getString(R.string.title_activity_user_picker));

        // A change in the toolbar's selection can affect items in any list, so every created
        // fragment is refreshed, not just the shown one, and then the select-all box.
        toolbar.setOnUserListChange(new UserPickerToolbar.ToolbarListener() {
            @Override
            public void onObjectAdded() {
                if (discussionFragment != null) {
                    discussionFragment.refresh();
                }
                if (contactsFragment != null) {
                    contactsFragment.refresh();
                }
                if (allStructuresFragment != null) {
                    allStructuresFragment.refresh();
                }
                if (myStructuresFragment != null) {
                    myStructuresFragment.refresh();
                }
                if (teamsFragment != null) {
                    teamsFragment.refresh();
                }
                refreshCheckState();
            }

            @Override
            public void onObjectRemoved() {
                if (discussionFragment != null) {
                    discussionFragment.refresh();
                }
                if (contactsFragment != null) {
                    contactsFragment.refresh();
                }
                if (allStructuresFragment != null) {
                    allStructuresFragment.refresh();
                }
                if (myStructuresFragment != null) {
                    myStructuresFragment.refresh();
                }
                if (teamsFragment != null) {
                    teamsFragment.refresh();
                }
                refreshCheckState();
            }

            @Override
            public void onConfirm() {
                // The result intent is the launch intent with its original extras; the picked
                // items stay in UserPickerToolbar and are not added here.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });


        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While selectingAll is set, each per-item onSelect or onUnselect skips
                // toolbar.updateView and refreshCheckState. Selecting a list of, say, 200 users
                // therefore costs one toolbar update in the finally block instead of 200.
                selectingAll = true;
                try {
                    if (selectAllBox.isChecked()) {
                        getCurrentFragment().selectAll();
                    } else {
                        getCurrentFragment().deselectAll();
                    }
                } finally {
                    // Reset in finally so that an exception from selectAll cannot leave later
                    // single picks with their refreshes suppressed.
                    selectingAll = false;
                    
                    toolbar.updateView();
                }
            }
        });

        // Runs after the views and listeners above are set, because it passes userPickListener and
        // groupPickListener into the new fragment and updates titleFragment and topToolbar.
        setupPicker();
    }

    private void setupPicker() {
        Intent intent = getIntent();
        // A missing TYPE extra means CONTACTS.
        pickerType = PickerType.valueOf(intent.getIntExtra(TYPE, PickerType.CONTACTS.value()));

        if (intent.hasExtra(TITLE)) {
            pageTitle = intent.getStringExtra(TITLE);
        }
        allowPickTeam = intent.getBooleanExtra(ALLOW_PICK_TEAM, false);
        showDevice = intent.getBooleanExtra(SHOW_DEVICE, false);
        minLimit = intent.getIntExtra(MIN_LIMIT, 0);
        maxLimit = intent.getIntExtra(MAX_LIMIT, 0);
        unSelectAbleUsers = (List<Long>) (intent.getSerializableExtra(UN_SELECT_ABLE_USERS));
        // The 0 default applies only to intents not built by start, because start always writes
        // this extra.
        long groupId = intent.getLongExtra(GROUP_ID, 0L);
        
        if (pageTitle != null && pageTitle.length() > 0) {
            titleFragment.setTitle(pageTitle);
        }
        // With maxLimit 1 only one item can be chosen, so the top toolbar is hidden.
        topToolbar.setVisibility(maxLimit == 1 ? View.GONE : View.VISIBLE);

        BaseFragment fragment = null;
        switch (pickerType) {
            case CONTACTS:
                // Settings such as showDevice are applied only when the fragment is first built. A
                // later intent with other options reuses the cached fragment as it is.
                if (contactsFragment == null) {
                    contactsFragment = new IndexesUsersFragment();
                    contactsFragment.selectMode = true;
                    contactsFragment.showContactDevice = showDevice;
                    contactsFragment.userPicker = userPickListener;
                    // If the service bound before this fragment existed, onServiceConnected has
                    // already run, so the fragment gets the service here. Otherwise
                    // onServiceConnected hands it over later.
                    if (coreService != null) {
                        contactsFragment.onServiceConnected(coreService);
                    }
                }
                fragment = contactsFragment;
                break;
            case TEAMS:
                if (teamsFragment == null) {
                    teamsFragment = new GroupFragment();
                    teamsFragment.selectMode = true;
                    teamsFragment.showTeams = true;
                    teamsFragment.allowPickTeam = allowPickTeam;
                    teamsFragment.groupPicker = groupPickListener;
                    if (coreService != null) {
                        teamsFragment.onServiceConnected(coreService);
                    }
                }
                fragment = teamsFragment;
                break;
            case DISCUSSION:
                if (discussionFragment == null) {
                    discussionFragment = new GroupFragment();
                    discussionFragment.selectMode = true;
                    discussionFragment.showTeams = false;
                    discussionFragment.allowPickTeam = allowPickTeam;
                    discussionFragment.groupPicker = groupPickListener;
                    if (coreService != null) {
                        discussionFragment.onServiceConnected(coreService);
                    }
                }
                fragment = discussionFragment;
                break;
            case MY_STRUCTURES:
                if (myStructuresFragment == null) {
                    myStructuresFragment = new StructureFragment();
                    Bundle bundle = new Bundle();
                    // The two structure lists differ only in their arguments: this flag is true
                    // here, while below it is false and ARGUMENT_TOP_GROUP is set to groupId.
                    bundle.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", true);
                    myStructuresFragment.setArguments(bundle);
                    myStructuresFragment.selectMode = true;
                    myStructuresFragment.userPicker = userPickListener;
                    if (coreService != null) {
                        myStructuresFragment.onServiceConnected(coreService);
                    }
                }
                fragment = myStructuresFragment;
                break;
            case ALL_STRUCTURES:
                if (allStructuresFragment == null) {
                    allStructuresFragment = new StructureFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", false);
                    bundle.putLong("ARGUMENT_TOP_GROUP", groupId);
                    allStructuresFragment.setArguments(bundle);
                    allStructuresFragment.selectMode = true;
                    allStructuresFragment.userPicker = userPickListener;
                    if (coreService != null) {
                        allStructuresFragment.onServiceConnected(coreService);
                    }
                }
                fragment = allStructuresFragment;
                break;
            default:
                break;
        }

        // Each fragment type placed above must implement SelectAllTarget or this cast throws;
        // getCurrentFragment and the select-all box act on this reference.
        shownFragment = (SelectAllTarget) fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_user_list, fragment);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the swap go through even when onNewIntent arrives after the
        // activity's state was saved, though such a swap may not be restored. Each call also adds
        // a back-stack entry.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hands the newly bound service to every fragment built so far. It then redraws the toolbar
     * and syncs the select-all box with the shown list.
     */
    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();

        if (contactsFragment != null) {
            contactsFragment.onServiceConnected(coreService);
        }
        if (teamsFragment != null) {
            teamsFragment.onServiceConnected(coreService);
        }
        if (discussionFragment != null) {
            discussionFragment.onServiceConnected(coreService);
        }
        if (myStructuresFragment != null) {
            myStructuresFragment.onServiceConnected(coreService);
        }
        if (allStructuresFragment != null) {
            allStructuresFragment.onServiceConnected(coreService);
        }

        // toolbar and selectAllBox are only set in onCreate, hence the null checks.
        if (toolbar != null) {
        	toolbar.updateView();
        }

        if (getCurrentFragment() != null && selectAllBox != null) {
            selectAllBox.setChecked(getCurrentFragment().isAllSelected());
            selectAllBox.setVisibility(getCurrentFragment().canSelectAll() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tells every created fragment that the service is gone, matching the set of fragments that
     * onServiceConnected fed.
     */
    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (contactsFragment != null) {
            contactsFragment.onServiceDisconnected();
        }
        if (teamsFragment != null) {
            teamsFragment.onServiceDisconnected();
        }
        if (discussionFragment != null) {
            discussionFragment.onServiceDisconnected();
        }
        if (myStructuresFragment != null) {
            myStructuresFragment.onServiceDisconnected();
        }
        if (allStructuresFragment != null) {
            allStructuresFragment.onServiceDisconnected();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because setupPicker reads its options from getIntent.
        setIntent(intent);
        setupPicker();
    }

    /**
     * Returns the fragment that setupPicker showed last, or null until it shows one.
     */
    final SelectAllTarget getCurrentFragment() {
        return shownFragment;
    }

    /**
     * Team picks go into UserPickerToolbar's shared store, and isSelected reads the same store, so
     * a team picked in one list shows as picked in every other.
     */
    private UserPickerActivity.TeamSelectListener groupPickListener = new UserPickerActivity.TeamSelectListener() {
        @Override
        public boolean onSelect(TeamInfo team) {
           // Example: with maxLimit 3 and 3 objects already chosen, a fourth pick gets a toast and
           // returns false. If the toolbar's limit is 1, the old choice is cleared instead and the
           // new one replaces it. maxLimit 0 skips the check. Unlike the user toasts, this one is
           // not rate limited.
           if(UserPickerToolbar.getObjects().size() >= maxLimit && maxLimit > 0) {
               if (toolbar.getMaxLimit() == 1){
                   // single-select: replace the current selection
                   UserPickerToolbar.clearObjects();
               } else {
                   Toast.makeText(UserPickerListActivity.this, String.format(getString(R.string.choose_user_limit), maxLimit), Toast.LENGTH_SHORT).show();
                   return false;
               }
           }

            UserPickerToolbar.addTeam(team);
            // During a bulk select-all, the click handler updates the toolbar once when it is
            // done.
            if (!selectingAll) {
                toolbar.updateView();
            }
            refreshCheckState();
            return true;
        }

        @Override
        public boolean onUnselect(TeamInfo team) {
            UserPickerToolbar.removeTeam(team);
            if (!selectingAll) {
                toolbar.updateView();
            }
            refreshCheckState();
            return true;
        }

        @Override
        public boolean isSelected(TeamInfo team) {
             return UserPickerToolbar.containsTeam(team);
        }
    };

    /**
     * Time of the last toast from userPickListener, used to show at most one such toast per
     * second.
     */
    private long lastToastTime = 0L;

    /**
     * Handles single-user picks from the contact and structure lists; the boolean return tells the
     * list whether the pick was taken.
     */
    private UserPickerActivity.IdSelectListener userPickListener = new UserPickerActivity.IdSelectListener() {
        @Override
        public boolean onSelect(Long id) {
            // A null list makes every user selectable. A refused user leaves the selection as it
            // was, so this check runs before the single-select clear.
            boolean canSelect = unSelectAbleUsers == null || !unSelectAbleUsers.contains(id);
            if (!canSelect) {
                // A refusal within 1000 ms of the last toast shows nothing, so repeated taps do
                // not stack toasts.
                if (System.currentTimeMillis() - lastToastTime > 1000) {
                    Toast.makeText(UserPickerListActivity.this, getString(R.string.unable_choose_this_user), Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                }
                return false;
            }

            // Same limit rule as for teams.
            if(UserPickerToolbar.getObjects().size() >= maxLimit && maxLimit > 0) {

                // With a toolbar limit of 1, the previous choice is cleared so that the new pick
                // replaces it. Otherwise the pick is refused, and false reports the refusal to the
                // list.
                if (toolbar.getMaxLimit() == 1){
                    // single-select: replace the current selection
                    UserPickerToolbar.clearObjects();
                } else {
                    // avoid repeating the toast on rapid repeated picks
                    if (System.currentTimeMillis() - lastToastTime > 1000) {
                        Toast.makeText(UserPickerListActivity.this, String.format(getString(R.string.choose_user_limit), maxLimit), Toast.LENGTH_SHORT).show();
                        lastToastTime = System.currentTimeMillis();
                    }
                    return false;
                }
            }

            // A pick that passed both checks is stored, shown in the toolbar unless a bulk
            // select-all is running, and reflected in the select-all box.
            UserPickerToolbar.addUser(id);
            if (!selectingAll) {
                toolbar.updateView();
            }
            refreshCheckState();
            return true;
        }

        @Override
        public boolean onUnselect(Long id) {
            // Unselecting is never refused and does not check either limit.
            UserPickerToolbar.removeUser(id);
            if (!selectingAll) {
                toolbar.updateView();
            }
            refreshCheckState();
            return true;
        }

        @Override
        public boolean isSelected(Long id) {
           return UserPickerToolbar.containsUser(id);
        }
    };

    /**
     * True only inside the select-all click handler; both pick listeners and refreshCheckState
     * read it.
     */
    boolean selectingAll = false;

    /**
     * Mirrors the current fragment's isAllSelected() and canSelectAll() onto the select-all box. It is
     * skipped during a bulk select-all.
     */
    public final void refreshCheckState() {
        if (getCurrentFragment() != null && !selectingAll) {
            selectAllBox.setChecked(getCurrentFragment().isAllSelected());
            selectAllBox.setVisibility(getCurrentFragment().canSelectAll() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only the back and action clicks do anything; the other title callbacks are ignored.
     */
    private PublicTitleFragment.OnTitleClickListener titleListener = new PublicTitleFragment.OnTitleClickListener() {

        @Override
        public void onBackClick() {
            closeWithTransition();
        }

        @Override
        public void onCloseClick() {
        }

        @Override
        public void onActionClick() {
            finishWithSelection();
        }

        @Override
        public void onSlidingMenuClick() {
        }

        @Override
        public void onMoreClick() {
        }

        @Override
        public void onSearchClick() {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key closes the picker without calling setResult, so the caller gets
        // RESULT_CANCELED, and the reverse slide plays.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithTransition();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from an activity this picker launched are relayed. RESULT_FIRST_USER ends this
        // picker the same way as the action button, and RESULT_OK ends it the same way as a
        // toolbar confirm, so both close together.
        if (resultCode == RESULT_FIRST_USER) {
            finishWithSelection();
        }
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    private void finishWithSelection() {
        // RESULT_FIRST_USER is a different code from the RESULT_OK of a toolbar confirm, so the
        // caller can tell the two endings apart.
        setResult(RESULT_FIRST_USER, getIntent());
        finish();
    }

    private void closeWithTransition() {
        // These slide animations mirror the ones start uses, so the picker slides back out to the
        // right.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
