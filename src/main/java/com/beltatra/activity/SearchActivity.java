/*
 * Each edit to the search box runs search with the trimmed text. search rebuilds the result list
 * from the user store and, when teams are allowed, from the joined and ungrouped team lists, then
 * swaps that list into the adapter. The adapter holds users and teams in one list of Objects,
 * users first, and tells them apart with instanceof, both when drawing rows and when a row is
 * tapped. In picker mode the static UserPickerToolbar selection is the shared state: rows read it
 * to show their check state, taps write it, and the list is redrawn after each change.
 */
package com.beltatra.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.beltatra.api.ContactManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.TeamManager;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSearchResultUserItemView;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import vos.hs.R;

/**
 * Searches users (name, pinyin or phone, through the user store) and the user's teams (name or
 * pinyin) while the key is typed. A tap opens the profile or the team chat; in user picker mode
 * it picks or unpicks the object in the shared picker selection instead.
 */
public class SearchActivity extends BaseFragmentActivity {
    /**
     * Intent extra keys; start writes both and onCreate reads them back with a default of false.
     */
    private static final String EXTRA_USER_PICKER_MODE = "userPickerMode";
    private static final String EXTRA_ALLOW_PICK_TEAM = "allowPickTeam";

    private boolean userPickerMode;
    private boolean allowPickTeam;
    /**
     * Starts empty. Each search replaces it with the current key, and every row drawn afterwards
     * receives it.
     */
    private String keyword = "";
    private EditText searchText;
    private BlankStatusActionView statusView;
    private ResultAdapter adapter = new ResultAdapter();

    /**
     * allowPickTeam only matters when userPickerMode is true, because onCreate forces team results
     * on outside the picker.
     */
    public static void start(Context context, boolean userPickerMode, boolean allowPickTeam) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(EXTRA_USER_PICKER_MODE, userPickerMode);
        intent.putExtra(EXTRA_ALLOW_PICK_TEAM, allowPickTeam);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // A missing extra means normal mode, where a tap opens a profile or a chat.
        userPickerMode = getIntent().getBooleanExtra(EXTRA_USER_PICKER_MODE, false);
        // Teams are listed outside the picker, and in the picker only when they may be picked.
        allowPickTeam = !userPickerMode || getIntent().getBooleanExtra(EXTRA_ALLOW_PICK_TEAM, false);

        searchText = (EditText) findViewById(R.id.edit_text_search);
        statusView = (BlankStatusActionView) findViewById(R.id.view_status);
        // The empty-state view has no action and stays hidden until a non-empty search returns
        // nothing.
        statusView.setActionButtonVisible(false);
        statusView.setStatusText(getString(R.string.search_no_result));
        statusView.setVisibility(View.GONE);
        findViewById(R.id.button_cancel_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.list_view_search_result);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes adapter.results directly, so it is the list from the latest
                // search.
                onResultClick(adapter.results.get(position));
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes whitespace-only input act like an empty key, which clears the
                // list.
                search(s.toString().trim());
            }
        });
    }

    /**
     * Rebuilds all results on each keystroke. Users come first, then matching teams, and a fresh
     * list is assigned to the adapter rather than the old one being edited.
     */
    private void search(String key) {
        keyword = key;
        List<Object> results = new ArrayList<Object>();
        // With an empty key there are no lookups, so the list becomes empty and the status view
        // stays hidden.
        if (key.length() > 0) {
            List<User> users = OnlineUserManager.findContacts(key);
            // A null return from findContacts is treated as no matching users.
            if (users != null)
                results.addAll(users);
            if (allowPickTeam)
                results.addAll(searchTeams(key));
        }
        adapter.results = results;
        adapter.notifyDataSetChanged();
        // The no-result text appears only for a non-empty key with zero hits. For example, "ab"
        // with no matches shows it, while "" hides it.
        statusView.setVisibility(key.length() > 0 && results.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Case-insensitive substring match on the team name or its pinyin. Ids are gathered from
     * joined teams first, then ungrouped teams, and teams.contains skips a team already added, so
     * one present in both lists appears once.
     */
    private List<TeamInfo> searchTeams(String key) {
        // Both the key and the compared names are lowercased with the same default locale, so the
        // match ignores case.
        String lowerKey = key.toLowerCase(Locale.getDefault());
        List<Long> ids = new ArrayList<Long>();
        ContactManager contacts = ContactManager.getInstance();
        ids.addAll(contacts.getJoinedTeams().getTeams());
        ids.addAll(contacts.getUngroupedTeams().getTeams());
        List<TeamInfo> teams = new ArrayList<TeamInfo>();
        for (Long id : ids) {
            TeamInfo team = TeamManager.getTeam(id, false);
            // Teams that cannot be found and teams of type DISABLE are never offered.
            if (team == null || team.getType() == TeamInfo.TeamType.DISABLE || teams.contains(team))
                continue;
            // When pinyin is null, only the name is matched.
            String pinyin = team.getNamePinYin();
            if (team.getName().toLowerCase(Locale.getDefault()).contains(lowerKey)
                    || (pinyin != null && pinyin.toLowerCase(Locale.getDefault()).contains(lowerKey)))
                teams.add(team);
        }
        return teams;
    }

    /**
     * Outside picker mode a tap opens the user's profile or the team chat and returns. In picker
     * mode it toggles the object in the shared selection, subject to the selectability check and
     * the size limit.
     */
    private void onResultClick(Object result) {
        if (!userPickerMode) {
            if (result instanceof User)
                ObjectInfoActivity.openUserInfo(this, (User) result, false);
            else
                ChatActivity.startChat(this, (TeamInfo) result);
            return;
        }
        boolean selected = result instanceof User ? UserPickerToolbar.containsUser(((User) result).id)
                : UserPickerToolbar.containsTeam((TeamInfo) result);
        // Unpicking is always allowed and skips both the selectability and limit checks.
        if (selected) {
            if (result instanceof User)
                UserPickerToolbar.removeUser(((User) result).id);
            else
                UserPickerToolbar.removeTeam((TeamInfo) result);
        } else if (result instanceof User && !UserPickerToolbar.isSelectAble(((User) result).id)) {
            Toast.makeText(this, getString(R.string.unable_choose_this_user), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // A maxLimit of 0 or less means no limit. With limit 3 and 3 objects picked, the toast
            // shows and nothing is added. With limit 1 and one object picked, the selection is
            // cleared, the new object is added and the screen closes.
            int maxLimit = UserPickerToolbar.getMaxLimit();
            if (maxLimit > 0 && UserPickerToolbar.getObjects().size() >= maxLimit) {
                if (maxLimit == 1) {
                    // single pick: the new object replaces the old one
                    UserPickerToolbar.clearObjects();
                } else {
                    Toast.makeText(this, String.format(getString(R.string.choose_user_limit), maxLimit),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (result instanceof User)
                UserPickerToolbar.addUser(((User) result).id);
            else
                UserPickerToolbar.addTeam((TeamInfo) result);
            // A single pick closes the screen right after adding, so no redraw is needed.
            if (maxLimit == 1) {
                finish();
                return;
            }
        }
        // Redraws so the rows' check state matches the selection.
        adapter.notifyDataSetChanged();
    }

    /**
     * Draws both kinds of result from one list. The view type keeps recycled rows to the same kind
     * as the item.
     */
    private final class ResultAdapter extends BaseAdapter {
        List<Object> results = new ArrayList<Object>();

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two row types: 0 for users and 1 for teams, matching getItemViewType.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return results.get(position) instanceof User ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object result = results.get(position);
            if (result instanceof User) {
                User user = (User) result;
                // The instanceof check also guards reuse, so a recycled row of the other kind is
                // never cast.
                ListSearchResultUserItemView row = convertView instanceof ListSearchResultUserItemView
                        ? (ListSearchResultUserItemView) convertView : new ListSearchResultUserItemView(SearchActivity.this);
                // A user row's second line shows the mobile number.
                row.setCustomSecondLineText(user.getMobile());
                row.setUser(user);
                row.setKeyword(keyword);
                // Check state is set only in picker mode; otherwise the row is left as it is.
                if (userPickerMode)
                    row.setChoose(UserPickerToolbar.containsUser(user.id));
                return row;
            }
            TeamInfo team = (TeamInfo) result;
            ListItemView row = convertView instanceof ListItemView ? (ListItemView) convertView
                    : new ListItemView(SearchActivity.this);
            row.setTeam(team);
            row.setKeyword(keyword);
            if (userPickerMode)
                row.setChoose(UserPickerToolbar.containsTeam(team));
            return row;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back simply finishes, with no result and no custom animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These base-class hooks stay empty: no broadcast actions are added, and nothing runs on
     * received intents or delayed actions.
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
