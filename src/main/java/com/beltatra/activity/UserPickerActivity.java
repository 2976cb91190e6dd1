/*
 * Callers open the picker through the static starters, and each of them builds the same extras
 * with buildIntent and slides the new screen in from the right. onCreate reads those extras back,
 * seeds the static selection store in UserPickerToolbar, and derives the visible rows from the
 * allow flags, with a search header above them. Tapping a row either opens UserPickerListActivity
 * for that source, passing on the same title, limits and excluded ids, or, for moments, ends at
 * once. The list screen's result, the toolbar's confirm, the title back button and the hardware
 * back key all end through finishWithResult, which sets the result, finishes and plays the reverse
 * slide.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.message.ShareData;
import com.beltatra.message.TeamInfo;
import com.beltatra.view.ListSearchView;
import com.beltatra.view.ListSimpleItem;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

/**
 * Entry screen of the user picker. It offers search and the lists to pick from (friends, teams,
 * discussions, structure, share to moments) and ends with RESULT_OK when the selection is
 * confirmed here or in a list. The picked objects are read from UserPickerToolbar.getObjects():
 * user ids (Long) and teams (TeamInfo). A pick of "moments" returns RESULT_OK with the extra
 * pickMoments = true.
 */
public class UserPickerActivity extends BaseFragmentActivity {

    /**
     * Picks and unpicks one user id; select returns false when the pick is refused.
     */
    public interface UserPicker {
        boolean select(Long id);

        void deselect(Long id);

        boolean isSelected(Long id);
    }

    /**
     * Picks and unpicks one team; onSelect returns false when the pick is refused.
     */
    public interface TeamSelectListener {
        boolean onSelect(TeamInfo team);

        boolean onUnselect(TeamInfo team);

        boolean isSelected(TeamInfo team);
    }

    /**
     * The user-id picker of the list screens, usable wherever a UserPicker is expected.
     */
    public static abstract class IdSelectListener implements UserPicker {
        /**
         * Implementations supply only onSelect and onUnselect; select and deselect are final and
         * forward to them, so the UserPicker view of an object cannot drift from these two
         * methods.
         */
        public abstract boolean onSelect(Long id);

        public abstract boolean onUnselect(Long id);

        @Override
        public final boolean select(Long id) {
            return onSelect(id);
        }

        @Override
        public final void deselect(Long id) {
            // The boolean from onUnselect is dropped because UserPicker.deselect returns nothing.
            onUnselect(id);
        }
    }

    /**
     * Public so a caller's onActivityResult can test the flag with this key; the other keys below
     * are private to this class.
     */
    public static final String EXTRA_PICK_MOMENTS = "pickMoments";
    /**
     * Extra keys written by buildIntent and read back in onCreate; ALLOW_STRUCTURE and
     * ALLOW_MOMENTS are read only to build the row list and are not kept in fields.
     */
    private static final String TITLE = "title";
    private static final String ALLOW_STRUCTURE = "allowStructure";
    private static final String ALLOW_PICK_TEAM = "allowPickTeam";
    private static final String SHOW_DEVICE = "showDevice";
    private static final String ALLOW_MOMENTS = "allowMoments";
    private static final String MIN_LIMIT = "minLimit";
    private static final String MAX_LIMIT = "maxLimit";
    private static final String UN_SELECT_ABLE_USERS = "unSelectAbleUsers";
    /**
     * Written only by pickWithShareData and read back with getParcelableExtra to build the share
     * preview line.
     */
    private static final String EXTRA_SHARE_DATA = "shareData";

    /**
     * overridePendingTransition is called right after startActivityForResult because Android
     * applies it to the transition that was just started.
     */
    public static void startForResult(Activity activity, int requestCode, String title, boolean allowStructure,
                                      boolean allowPickTeam, boolean showDevice, boolean allowMoments,
                                      int minLimit, int maxLimit, List<Long> unSelectAbleUserIds) {
        activity.startActivityForResult(buildIntent(activity, title, allowStructure, allowPickTeam, showDevice,
                allowMoments, minLimit, maxLimit, unSelectAbleUserIds), requestCode);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * start, open, pick and the Activity form of startPicker take the same arguments, and each
     * forwards them unchanged to startForResult.
     */
    public static void start(Activity activity, int requestCode, String title, boolean allowStructure,
                             boolean allowPickTeam, boolean showDevice, boolean allowMoments,
                             int minLimit, int maxLimit, List<Long> unSelectAbleUserIds) {
        startForResult(activity, requestCode, title, allowStructure, allowPickTeam, showDevice, allowMoments,
                minLimit, maxLimit, unSelectAbleUserIds);
    }

    public static void open(Activity activity, int requestCode, String title, boolean allowStructure,
                            boolean allowPickTeam, boolean showDevice, boolean allowMoments,
                            int minLimit, int maxLimit, List<Long> unSelectAbleUserIds) {
        startForResult(activity, requestCode, title, allowStructure, allowPickTeam, showDevice, allowMoments,
                minLimit, maxLimit, unSelectAbleUserIds);
    }

    public static void pick(Activity activity, int requestCode, String title, boolean allowStructure,
                            boolean allowPickTeam, boolean showDevice, boolean allowMoments,
                            int minLimit, int maxLimit, List<Long> unSelectAbleUserIds) {
        startForResult(activity, requestCode, title, allowStructure, allowPickTeam, showDevice, allowMoments,
                minLimit, maxLimit, unSelectAbleUserIds);
    }

    public static void startPicker(Activity activity, int requestCode, String title, boolean allowStructure,
                                   boolean allowPickTeam, boolean showDevice, boolean allowMoments,
                                   int minLimit, int maxLimit, List<Long> unSelectAbleUserIds) {
        startForResult(activity, requestCode, title, allowStructure, allowPickTeam, showDevice, allowMoments,
                minLimit, maxLimit, unSelectAbleUserIds);
    }

    /**
     * From a fragment, so that the fragment's onActivityResult gets the result.
     */
    public static void startPicker(Fragment fragment, int requestCode, String title, boolean allowPickTeam,
                                   int minLimit, int maxLimit) {
        // Structure, device and moments are fixed off and no ids are excluded; only team picking
        // and the limits are the caller's choice. getActivity() is used twice, so the fragment has
        // to be attached.
        fragment.startActivityForResult(buildIntent(fragment.getActivity(), title, false, allowPickTeam, false,
                false, minLimit, maxLimit, null), requestCode);
        fragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Same intent as startForResult plus the ShareData extra, which onCreate turns into a preview
     * line.
     */
    public static void pickWithShareData(Activity activity, int requestCode, String title, boolean allowStructure,
                                         boolean allowPickTeam, boolean showDevice, boolean allowMoments,
                                         int minLimit, int maxLimit, List<Long> unSelectAbleUserIds,
                                         ShareData shareData) {
        Intent intent = buildIntent(activity, title, allowStructure, allowPickTeam, showDevice, allowMoments,
                minLimit, maxLimit, unSelectAbleUserIds);
        intent.putExtra(EXTRA_SHARE_DATA, shareData);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * A null title is left out of the intent, and onCreate then falls back to the default title;
     * an empty title falls back the same way there.
     */
    private static Intent buildIntent(Activity activity, String title, boolean allowStructure, boolean allowPickTeam,
                                      boolean showDevice, boolean allowMoments, int minLimit, int maxLimit,
                                      List<Long> unSelectAbleUserIds) {
        Intent intent = new Intent(activity, UserPickerActivity.class);
        if (title != null)
            intent.putExtra(TITLE, title);
        intent.putExtra(ALLOW_STRUCTURE, allowStructure);
        intent.putExtra(ALLOW_PICK_TEAM, allowPickTeam);
        intent.putExtra(SHOW_DEVICE, showDevice);
        intent.putExtra(ALLOW_MOMENTS, allowMoments);
        intent.putExtra(MIN_LIMIT, minLimit);
        intent.putExtra(MAX_LIMIT, maxLimit);
        // The ids are copied into an ArrayList, which is Serializable, because onCreate reads them
        // with getSerializableExtra; a null list leaves the extra out and onCreate gets null.
        if (unSelectAbleUserIds != null)
            intent.putExtra(UN_SELECT_ABLE_USERS, new ArrayList<Long>(unSelectAbleUserIds));
        return intent;
    }

    /**
     * Row kinds; onCreate adds them in this declaration order, so with only allowPickTeam and
     * allowMoments set the rows are CONTACTS, TEAMS, DISCUSSION, MOMENTS.
     */
    private enum Entry {
        CONTACTS, TEAMS, DISCUSSION, MY_STRUCTURES, ALL_STRUCTURES, MOMENTS
    }

    private PublicTitleFragment titleFragment;
    private UserPickerToolbar toolbar;
    /**
     * Rows shown under the search header, filled once in onCreate; the click listener indexes into
     * it after subtracting the header count.
     */
    private List<Entry> entries = new ArrayList<Entry>();
    private String title;
    private boolean allowPickTeam;
    private boolean showDevice;
    /**
     * Both limits default to 0 when the extra is absent and are handed to UserPickerToolbar and to
     * each list screen opened from here.
     */
    private int minLimit;
    private int maxLimit;
    private List<Long> unSelectAbleUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_picker);

        Intent intent = getIntent();
        title = intent.getStringExtra(TITLE);
        if (title == null || title.length() == 0)
            title = getString(R.string.title_activity_user_picker);
        allowPickTeam = intent.getBooleanExtra(ALLOW_PICK_TEAM, false);
        showDevice = intent.getBooleanExtra(SHOW_DEVICE, false);
        minLimit = intent.getIntExtra(MIN_LIMIT, 0);
        maxLimit = intent.getIntExtra(MAX_LIMIT, 0);
        // Unchecked cast of the ArrayList<Long> that buildIntent stored; null when the caller gave
        // no ids.
        unSelectAbleUsers = (List<Long>) intent.getSerializableExtra(UN_SELECT_ABLE_USERS);

        // A new picker starts with an empty selection and its own limits and excluded users.
        if (savedInstanceState == null)
            UserPickerToolbar.clearObjects();
        // Unlike the clear above, this runs on a recreate too, so a kept selection keeps these
        // limits and exclusions.
        UserPickerToolbar.setLimits(minLimit, maxLimit, unSelectAbleUsers);

        // The title fragment is declared in the layout, so it exists right after setContentView;
        // its back click is routed to titleListener.
        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.setProgressVisible(false);
        titleFragment.setActionVisible(false);
        titleFragment.setTitle(title);
        titleFragment.clickListener = titleListener;

        // CONTACTS is always the first row; teams and discussions need allowPickTeam, both
        // structure rows need ALLOW_STRUCTURE, and the moments row needs ALLOW_MOMENTS.
        entries.add(Entry.CONTACTS);
        if (allowPickTeam) {
            entries.add(Entry.TEAMS);
            entries.add(Entry.DISCUSSION);
        }
        if (intent.getBooleanExtra(ALLOW_STRUCTURE, false)) {
            entries.add(Entry.MY_STRUCTURES);
            entries.add(Entry.ALL_STRUCTURES);
        }
        if (intent.getBooleanExtra(ALLOW_MOMENTS, false))
            entries.add(Entry.MOMENTS);

        ListView listView = (ListView) findViewById(R.id.list_view_picker_entries);
        // The search header is put in picker mode and given the same team flag as the rows below.
        ListSearchView searchView = new ListSearchView(this);
        searchView.setUserPickerMode(true);
        searchView.setAllowPickTeam(allowPickTeam);
        listView.addHeaderView(searchView);
        // Resource id 0 is never inflated, because getView builds or reuses ListSimpleItem rows
        // itself.
        listView.setAdapter(new ArrayAdapter<Entry>(this, 0, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when it is a ListSimpleItem; anything else gets a
                // new row.
                ListSimpleItem item = convertView instanceof ListSimpleItem ? (ListSimpleItem) convertView
                        : new ListSimpleItem(UserPickerActivity.this);
                item.setIconVisible(false);
                item.setText(getEntryText(getItem(position)));
                return item;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the search header, so with one header a tap at position 1
                // gives index 0, CONTACTS, and a tap on the header gives -1 and is ignored.
                int index = position - ((ListView) parent).getHeaderViewsCount();
                if (index >= 0 && index < entries.size())
                    openEntry(entries.get(index));
            }
        });

        TextView shareText = (TextView) findViewById(R.id.text_share_preview);
        ShareData shareData = (ShareData) intent.getParcelableExtra(EXTRA_SHARE_DATA);
        // A non-empty share title wins, otherwise the content is used; e.g. title "" and content
        // "x" show the prefix followed by x. No ShareData, or a preview that ends up null or
        // empty, hides the line.
        String preview = shareData == null ? null
                : (shareData.title != null && shareData.title.length() > 0 ? shareData.title : shareData.content);
        if (preview != null && preview.length() > 0) {
            shareText.setText(getString(R.string.share_content_prefix) + preview);
            shareText.setVisibility(View.VISIBLE);
        } else {
            shareText.setVisibility(View.GONE);
        }

        toolbar = (UserPickerToolbar) findViewById(R.id.view_toolbar);
        // Only confirm acts here; adds and removes need nothing from this screen.
        toolbar.setOnUserListChange(new UserPickerToolbar.ToolbarListener() {
            @Override
            public void onObjectAdded() {
            }

            @Override
            public void onObjectRemoved() {
            }

            @Override
            public void onConfirm() {
                // The starting intent is returned as data, so the caller gets its own extras back.
                finishWithResult(RESULT_OK, getIntent());
            }
        });
    }

    /**
     * Maps a row to its label; CONTACTS falls to the default branch and shows the friends label.
     */
    private String getEntryText(Entry entry) {
        switch (entry) {
            case TEAMS:
                return getString(R.string.address_book_action_teams);
            case DISCUSSION:
                return getString(R.string.discussion_group);
            case MY_STRUCTURES:
                return getString(R.string.address_book_action_my_structures);
            case ALL_STRUCTURES:
                return getString(R.string.address_book_action_all_structures);
            case MOMENTS:
                return getString(R.string.share_to_moments);
            default:
                return getString(R.string.address_book_action_friends);
        }
    }

    /**
     * The five list rows open the same screen and differ only in PickerType; onActivityResult
     * handles only results under UserPickerListActivity.pickRequestCode.
     */
    private void openEntry(Entry entry) {
        switch (entry) {
            case CONTACTS:
                UserPickerListActivity.start(this, UserPickerListActivity.PickerType.CONTACTS, title, allowPickTeam,
                        showDevice, minLimit, maxLimit, unSelectAbleUsers);
                break;
            case TEAMS:
                UserPickerListActivity.start(this, UserPickerListActivity.PickerType.TEAMS, title, allowPickTeam,
                        showDevice, minLimit, maxLimit, unSelectAbleUsers);
                break;
            case DISCUSSION:
                UserPickerListActivity.start(this, UserPickerListActivity.PickerType.DISCUSSION, title, allowPickTeam,
                        showDevice, minLimit, maxLimit, unSelectAbleUsers);
                break;
            case MY_STRUCTURES:
                UserPickerListActivity.start(this, UserPickerListActivity.PickerType.MY_STRUCTURES, title, allowPickTeam,
                        showDevice, minLimit, maxLimit, unSelectAbleUsers);
                break;
            case ALL_STRUCTURES:
                UserPickerListActivity.start(this, UserPickerListActivity.PickerType.ALL_STRUCTURES, title, allowPickTeam,
                        showDevice, minLimit, maxLimit, unSelectAbleUsers);
                break;
            case MOMENTS: {
                // A copy of the starting intent, so the caller's own extras come back together
                // with the moments flag.
                Intent data = new Intent(getIntent());
                data.putExtra(EXTRA_PICK_MOMENTS, true);
                finishWithResult(RESULT_OK, data);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks made in the search screen land in the shared store; show them.
        if (toolbar != null)
            toolbar.updateView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored after the base class has seen them. Any result code
        // other than RESULT_OK and RESULT_FIRST_USER, RESULT_CANCELED included, keeps this screen
        // open and only refreshes the toolbar from the shared store.
        if (requestCode != UserPickerListActivity.pickRequestCode)
            return;
        // A confirmed list confirms the whole pick; its cancel button cancels it.
        if (resultCode == RESULT_OK)
            finishWithResult(RESULT_OK, getIntent());
        else if (resultCode == RESULT_FIRST_USER)
            finishWithResult(RESULT_CANCELED, null);
        else
            toolbar.updateView();
    }

    /**
     * Each exit of this screen passes through here; setResult comes before finish, and the reverse
     * slide is set right after finish so Android applies it to the closing transition.
     */
    private void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Only back does anything; it cancels with no data, the same as the hardware back key.
     */
    private PublicTitleFragment.OnTitleClickListener titleListener = new PublicTitleFragment.OnTitleClickListener() {
        @Override
        public void onBackClick() {
            finishWithResult(RESULT_CANCELED, null);
        }

        @Override
        public void onCloseClick() {
        }

        @Override
        public void onActionClick() {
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
        // Back is consumed here instead of by the default handling, so the result is
        // RESULT_CANCELED with no data and the reverse slide plays.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult(RESULT_CANCELED, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The base class asks for broadcast filters and delayed actions; this screen adds nothing to
     * the filter and does nothing on either callback.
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
}
