/*
 * Shows either the contact book or one team's members as an expandable list of titled sections,
 * with a side index bar for jumping between sections and a pinned section header. `SectionAdapter`
 * rebuilds its sections from `ContactManager` or `TeamInfo` on every `notifyDataSetChanged`, and
 * each rebuild re-expands all groups and refreshes the index bar through `updateIndexes`. No
 * adapter exists until both the view and the service binder are present, so `onCreateView` and
 * `onServiceConnected` each call `updateAdapter` to cover either order. In select mode, taps
 * toggle users in a `UserPicker`. In team mode, a long press lets an owner or manager kick,
 * promote, demote, mute or unmute a member through API requests.
 */
package com.beltatra.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.activity.XWalkLauncher;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.ContactManager;
import com.beltatra.api.CancelAdminCallback;
import com.beltatra.api.KickMemberCallback;
import com.beltatra.api.MuteCallback;
import com.beltatra.api.SetAdminCallback;
import com.beltatra.api.TeamManager;
import com.beltatra.api.UnmuteCallback;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.AppInfo;
import com.beltatra.message.EventNames;
import com.beltatra.message.LetterSection;
import com.beltatra.message.Message2;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.message.UserGroup;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.IndexSliderBar;
import com.beltatra.view.ListItemSingleLineTextView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSectionView;
import com.beltatra.view.UserPickerToolbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vos.hs.R;

public class IndexesUsersFragment extends BaseFragment implements SelectAllTarget {
	/**
	 * Argument key read in `onCreateView`; when it is true, a "new contacts" row is added above
	 * the list.
	 */
	public static String SHOW_HEADER = "SHOW_HEADER";
	private IOSTreeView treeView;
	private IndexSliderBar indexSlider;
	private SectionAdapter adapter;
	private ListItemSingleLineTextView newContactsItem;
	/**
	 * `STAR1`, `STAR2` and `TOP` are section titles that the sort comparator in `getSections`
	 * remaps so that they sort ahead of letter sections.
	 */
	private static final String STAR1 = "\u2605";
	private static final String STAR2 = "\u2729";
	private static final String TOP = "\u2191";
	public boolean teamMode;
	public TeamInfo team;
	public UserPickerActivity.UserPicker userPicker;
	/**
	 * Maximum number of leading title characters used as a slider index entry; see
	 * `getIndexLength` for shorter titles.
	 */
	private static int indexLength = 2;
	/**
	 * Only consulted in team mode: it picks group sections over letter sections, and it also skips
	 * the alphabetical sort.
	 */
	private boolean sortByGroup = false;
	
	private BlankStatusActionView statusView;
	
	/**
	 * Takes effect at once only if an adapter exists; `updateAdapter` then triggers a full section
	 * rebuild.
	 */
	public final void setSortByGroup(boolean sortByGroup) {
		this.sortByGroup = sortByGroup;
		if (adapter != null)
			updateAdapter();
	}
	
	/**
	 * `notifyDataSetChanged` is overridden to rebuild every section, so this re-reads the data,
	 * not just redraws.
	 */
	public final void refresh() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected final void addActions(IntentFilter intentFilter) {
		// These broadcasts drive `onReceive`; the badge action is handled separately from the data
		// actions.
		intentFilter.addAction(EventNames.getCompanyReadyAction());
		intentFilter.addAction(EventNames.getFriendReadyAction());
		intentFilter.addAction(EventNames.getStatusReadyAction());
		intentFilter.addAction(EventNames.getTeamMemberReadyAction());
		intentFilter.addAction(EventNames.getAppsBadgesReadyAction());
	}

	@Override
	protected final void onReceive(Context context, Intent intent) {
		// Operator precedence makes this `!A || (B && C)`: every action except team-member-ready
		// passes, and team-member-ready passes only when a team is set and the broadcast's team id
		// equals it. A missing extra reads as 0.
		if (!intent.getAction().endsWith(EventNames.getTeamMemberReadyAction()) || team != null
				&& intent.getLongExtra(EventNames.getTeamIdAction(), 0) == team.getId()) {
			// A badge change only touches the header row's badge; every other accepted action
			// schedules a full refresh.
			if (intent.getAction().equals(EventNames.getAppsBadgesReadyAction()))
				updateNewContactsBadge();
			else
				scheduleRefresh();
		}
	}

	@Override
	protected final void refreshData() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
		updateNewContactsBadge();
	}
	
	/**
	 * When true, child taps toggle picker selection instead of opening chats or profiles, and an
	 * empty list shows the status view.
	 */
	public boolean selectMode = false;
	/**
	 * Adds an untitled first section holding the `ID_EXTRA` user, renamed to the "all team
	 * members" string.
	 */
	public boolean showAtAllItem = false;
	/**
	 * In contact mode, adds the device section; when false, user-state display is hidden in rows.
	 */
	public boolean showContactDevice = true;
	private boolean showHeader;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public final void onServiceConnected(CoreService.ServiceBinder binder) {
		super.onServiceConnected(binder);
		
		if (treeView != null)
			updateAdapter();
		else
			updateStatusView();
	}

	@Override
	public final void onServiceDisconnected() {
		super.onServiceDisconnected();
	}
	
	/**
	 * Team-management menu. It only shows a dialog when the current user is owner or manager and
	 * may act on the pressed member; the menu items depend on both people's roles and the team
	 * type.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {	
			//team club member managedment
			if (!teamMode || team == null)
				return false;
			// Membership is checked against the application's `TeamManager`, not against the
			// team's own lists.
			IMClientApplication app = (IMClientApplication) getActivity().getApplication();
			if (!app.getTeamManager().isMember(team)){
				return false;
			}
			if (!(view instanceof ListItemView))
				return false;
			

			ListItemView view2= (ListItemView)view;
			final User user = view2.getUser();
			// The row must belong to this exact `TeamInfo` instance (a reference comparison),
			// which excludes rows bound to other teams.
			if (user == null || view2.getTeam() != team){
				return false;
			}		
			boolean isOwner = false;
			boolean isManager = false;
			// The owner check wins, so an owner who is also listed as a manager counts only as
			// owner.
			if (team.getOwner()==IMClientApplication.getSession().getUser().id){
				isOwner = true;
			}else if(team.getManagerList()!=null && team.getManagerList().indexOf(IMClientApplication.getSession().getUser().id)>=0)		
				isManager = true;
			if (!isOwner && !isManager)
				return false;
			boolean isSelfTeamOwner = false;
			boolean isSelfTeamManager = false;
			boolean setGaged = false;
			final String[] items;
			// Roles of the pressed member: owner, manager, and separately whether they appear in
			// the gag (mute) list.
			if (team.getOwner()==user.id){
				isSelfTeamOwner = true;
			}else
				{isSelfTeamOwner = false;
				if(team.getManagerList()!=null && team.getManagerList().indexOf(user.id)>=0){
					isSelfTeamManager = true;
				}else
					isSelfTeamManager = false;
				}
			if(team.getGagList()!=null &&team.getGagList().indexOf(user.id)>=0)
				setGaged = true;
			// No menu for the owner as target; a manager target is only manageable by the owner,
			// so managers cannot act on each other.
			if(!isSelfTeamOwner && (!isSelfTeamManager || isOwner)){
				
				// Owner branch. `ORG` and `DISABLE` teams never get the kick item. In each inner
				// branch the `isSelfTeamManager` ternaries are already decided (for example, the
				// not-manager branch always yields "add manager"), and a manager target gets no
				// mute item.
				if (isOwner && !isSelfTeamOwner){
					if(team.getType()==TeamInfo.TeamType.ORG || team.getType()==TeamInfo.TeamType.DISABLE){
						if(!isSelfTeamManager){
							items = new String[] {
									getActivity().getString(isSelfTeamManager?
											R.string.remove_manager_from_team:R.string.add_manager_from_team),
											getActivity().getString(setGaged?
													R.string.un_mute_somebody_in_team:R.string.mute_somebody_in_team)};}
						else
							items = new String[] {
									getActivity().getString(isSelfTeamManager?
											R.string.remove_manager_from_team:R.string.add_manager_from_team)};
					}else{
						if(!isSelfTeamManager){
							items = new String[] {
									getActivity().getString(R.string.remove_user_from_team),
									getActivity().getString(isSelfTeamManager?R.string.remove_manager_from_team:R.string.add_manager_from_team),
									getActivity().getString(setGaged?R.string.un_mute_somebody_in_team:R.string.mute_somebody_in_team)};
						}else{
							items = new String[] {
									getActivity().getString(R.string.remove_user_from_team),
									getActivity().getString(isSelfTeamManager?R.string.remove_manager_from_team:R.string.add_manager_from_team)};
								}
					}
				}else{
					// Reached only by a manager, since `isOwner` is false here. A manager gets the
					// mute toggle, plus kick for teams other than `ORG` and `DISABLE`.
					if(team.getType()==TeamInfo.TeamType.ORG || team.getType()==TeamInfo.TeamType.DISABLE)
						items = new String[] {
								getActivity().getString(setGaged?R.string.un_mute_somebody_in_team:R.string.mute_somebody_in_team)};
					else
						items = new String[] {						
								getActivity().getString(R.string.remove_user_from_team),
								getActivity().getString(setGaged?R.string.un_mute_somebody_in_team:R.string.mute_somebody_in_team)};
				}
				
				// Items are matched later by their localized text, so each label string must stay
				// distinct from the others.
				final AlertDialog.Builder dlg=new AlertDialog.Builder(getActivity())
		        .setNegativeButton(getActivity().getString(R.string.button_cancel), null).setTitle(R.string.manage_team_members)
				.setItems(items, new DialogInterface.OnClickListener() {
		            // Roles and gag state are recomputed at tap time from the live team lists,
		            // because they may have changed while the dialog was open.
		            public void onClick(DialogInterface dialog, int which) {
		    	    	dialog.dismiss();
		    	    	
		    	    	boolean bisOwner = false;
						  boolean bisManager = false;
						  if (team.getOwner()==IMClientApplication.getSession().getUser().id){
								bisOwner = true;
						  }else if(team.getManagerList()!=null && team.getManagerList().indexOf(IMClientApplication.getSession().getUser().id)>=0)		
								bisManager = true;
						  boolean bisSelfTeamOwner = false;
						  boolean bisSelfTeamManager = false;
						  boolean bsetGaged = false;
						  if (team.getOwner()==user.id){
								bisSelfTeamOwner = true;
						  }else
						  {bisSelfTeamOwner = false;
						  if(team.getManagerList()!=null && team.getManagerList().indexOf(user.id)>=0){
								bisSelfTeamManager = true;
						  }else
							  bisSelfTeamManager = false;	  
						  }
						  if(team.getGagList()!=null &&team.getGagList().indexOf(user.id)>=0)
							  bsetGaged = true;
						  // Same eligibility rule as the menu, applied again with the fresh roles;
						  // if the target became owner, or became a manager while the caller is
						  // not owner, the tap does nothing.
						  if(bisSelfTeamOwner ||(bisSelfTeamManager&&!bisOwner))
							  return;
						  
				          if (items[which].equals(getActivity().getString(R.string.remove_user_from_team))) {
				        	  
							if (bisOwner || bisManager) {
									// Kicking asks for a second confirmation; only the positive
									// button sends the request.
									AlertDialog dialog1 = new AlertDialog.Builder(getActivity()).create();
							         // 通过AlertDialog.Builder创建一个AlertDialog的实例
								dialog1.setTitle(getActivity().getResources().getString(R.string.title_hint));	
							         // 设置AlertDialog的消息提示
								dialog1.setMessage(getActivity().getString(R.string.remove_user_from_team)+"?");
								dialog1.setButton(DialogInterface.BUTTON_POSITIVE,getActivity().getResources().getString(R.string.button_ok),
										new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										TeamManager teamManager = IMClientApplication.getTeamManager();
										// The result callback only shows a success or failure
										// toast.
										ApiHelper.ResponseCallback callback = new ApiHelper.ResponseCallback() {
											@Override
									         	public boolean onResult(boolean success, int requestId, JSONObject result) {
												if (!success)
												  	Toast.makeText(getActivity(), getString(R.string.remove_user_from_team_fail), Toast.LENGTH_LONG).show();
												else
													 Toast.makeText(getActivity(), getString(R.string.remove_user_from_team_ok), Toast.LENGTH_LONG).show();
												return true;
									          		}
												};
										// Every team request in this menu sends the team id and
										// the member's user id; mute requests add a `Gag` flag.
										HashMap<String, Object> params = new HashMap<String, Object>(2);
										params.put("TeamID", team.getId());
										params.put("Member", user.id);
										// The request is wrapped in `KickMemberCallback` together
										// with the team manager, team and user, and the toast
										// callback is passed in as well.
										ApiHelper.getInstance().addRequest("/api/Team/KickMemeber", params, true, false, new KickMemberCallback(teamManager, team, user, callback));
										}
						          	}
								 );
							dialog1.setButton(DialogInterface.BUTTON_NEGATIVE,getActivity().getResources().getString(R.string.button_cancel),
							          new DialogInterface.OnClickListener() {
							          	public void onClick(DialogInterface dialog, int which) {
							          	}
									  }
							         );
							dialog1.setIcon(android.R.drawable.ic_dialog_info);
							dialog1.show();
				        } 
							}  else if (items[which].equals(getActivity().getString(R.string.remove_manager_from_team))
							||items[which].equals(getActivity().getString(R.string.add_manager_from_team))) {
								// Only the owner may change admin status. Set or cancel is chosen
								// from the freshly read manager list, not from which label was
								// tapped.
								if(bisOwner){
									if(bisSelfTeamManager){
										TeamManager teamManager = IMClientApplication.getTeamManager();
										ApiHelper.ResponseCallback callback = new ApiHelper.ResponseCallback() {
											@Override
									         	public boolean onResult(boolean success, int requestId, JSONObject result) {
												if (!success)
													  Toast.makeText(getActivity(), getString(R.string.remove_manager_from_team_fail), Toast.LENGTH_LONG).show();
												else
													 Toast.makeText(getActivity(), getString(R.string.remove_manager_from_team_ok), Toast.LENGTH_LONG).show();
												return true;
									          		}
												};
										HashMap<String, Object> params = new HashMap<String, Object>(2);
										params.put("TeamID", team.getId());
										params.put("Member", user.id);
										ApiHelper.getInstance().addRequest("/api/Team/CancelAdmin", params, true, false, new CancelAdminCallback(teamManager, team, user, callback));
									}else{
										TeamManager teamManager = IMClientApplication.getTeamManager();
										ApiHelper.ResponseCallback callback = new ApiHelper.ResponseCallback() {
											@Override
									         	public boolean onResult(boolean success, int requestId, JSONObject result) {
												if (!success)
												  	Toast.makeText(getActivity(), getString(R.string.add_manager_from_team_fail), Toast.LENGTH_LONG).show();
												else
													 Toast.makeText(getActivity(), getString(R.string.add_manager_from_team_ok), Toast.LENGTH_LONG).show();
												return true;
									          		}
												};
										HashMap<String, Object> params = new HashMap<String, Object>(2);
										params.put("TeamID", team.getId());
										params.put("Member", user.id);
										ApiHelper.getInstance().addRequest("/api/Team/SetAdmin", params, true, false, new SetAdminCallback(teamManager, team, user, callback));
									}
								}
					        }else if(items[which].equals(getActivity().getString(R.string.mute_somebody_in_team))){
					        	// Sent only if the member is not already gagged at tap time, with
					        	// `Gag` "1".
					        	if(!bsetGaged){
					        	TeamManager teamManager = IMClientApplication.getTeamManager();
								ApiHelper.ResponseCallback callback = new ApiHelper.ResponseCallback() {
									@Override
							         	public boolean onResult(boolean success, int requestId, JSONObject result) {
										if (!success)
										  	Toast.makeText(getActivity(), getString(R.string.add_mute_from_team_fail), Toast.LENGTH_LONG).show();
										else
											 Toast.makeText(getActivity(), getString(R.string.add_mute_from_team_ok), Toast.LENGTH_LONG).show();
										return true;
							          		}
										};
								HashMap<String, Object> params = new HashMap<String, Object>(2);
								params.put("TeamID", team.getId());
								params.put("Member", user.id);
								params.put("Gag","1");
								ApiHelper.getInstance().addRequest("/api/Team/ChangeMemberGag", params, true, false, new MuteCallback(teamManager, team, user, callback));
					        	}
					        }else if(items[which].equals(getActivity().getString(R.string.un_mute_somebody_in_team))){
					        	// Sent only if the member is still gagged at tap time, with `Gag`
					        	// "0".
					        	if(bsetGaged){
					        	TeamManager teamManager = IMClientApplication.getTeamManager();
								ApiHelper.ResponseCallback callback = new ApiHelper.ResponseCallback() {
									@Override
							         	public boolean onResult(boolean success, int requestId, JSONObject result) {
										if (!success)
											  Toast.makeText(getActivity(), getString(R.string.remove_mute_from_team_fail), Toast.LENGTH_LONG).show();
										else
											 Toast.makeText(getActivity(), getString(R.string.remove_mute_from_team_ok), Toast.LENGTH_LONG).show();
										return true;
							          		}
										};
								HashMap<String, Object> params = new HashMap<String, Object>(2);
								params.put("TeamID", team.getId());
								params.put("Member", user.id);
								params.put("Gag","0");
								ApiHelper.getInstance().addRequest("/api/Team/ChangeMemberGag", params, true, false, new UnmuteCallback(teamManager, team, user, callback));
					        	}
					        } 			          	 
				      }          	 
					  
			        });
			        // The window is taken from the created dialog so that it can be pinned to the
			        // bottom of the screen before showing.
			        final AlertDialog alertDialog = dlg.create();
			        Window win = alertDialog.getWindow();
			        win.setGravity(Gravity.BOTTOM);
			        alertDialog.show();
			}		        
			       return false;	        
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_indexes_users, container, false);
		indexSlider = (IndexSliderBar) view.findViewById(R.id.tree_view_index_users_slider);
        indexSlider.setTextView((TextView) view.findViewById(R.id.text_indexes_label));
        // Selects the first section whose leading index characters match the touched letter,
        // ignoring case; letters with no matching section leave the position unchanged.
        indexSlider.setOnTouchingLetterChangedListener(new IndexSliderBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				if (adapter != null) {
					int count = adapter.getGroupCount();
					for (int i = 0; i < count; i++) {
						SectionAdapter.Section section = adapter.getGroup(i);
						if (section.title.substring(0, getIndexLength(section)).equalsIgnoreCase(s)) {
							treeView.setSelectedGroup(i);
							break;
						}
					}
				}
			}
        });
        
        treeView = (IOSTreeView) view.findViewById(R.id.tree_view_index_users);
		// Template view for the pinned header that `SectionAdapter` fills through
		// `configureTreeHeader`.
		treeView.setHeaderView(new ListSectionView(getActivity().getBaseContext()));
        treeView.setGroupIndicator(null);
        // `adapter` is non-null whenever a child row exists, since rows come from it.
        treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener () {
        	@Override
        	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        		User user = adapter.getChild(groupPosition, childPosition);
        		if (selectMode) {
        			ListItemView item = (ListItemView) v;
        			if (userPicker != null) {
        				if (item.chosen) {
        					userPicker.deselect(user.id);
							item.setChoose(false);
        				} else {
        					// The picker may refuse a selection, for example at a limit, so the
        					// checkmark is set only when `select` returns true.
        					if (userPicker.select(user.id))
        						item.setChoose(true);
        				}
        				// This rebuilds every section and re-syncs all checkmarks from the picker
        				// in `getChildView`.
        				if (adapter != null) {
        					adapter.notifyDataSetChanged();
        				}
        			}
        		} else {
        			// The device entry opens a chat directly; every other user opens a profile,
        			// scoped to the team (null in contact mode).
        			if (user.id == ContactManager.ID_DEVICE)
        				ChatActivity.openChat(IndexesUsersFragment.this.getActivity(), user);
        			else
        				ObjectInfoActivity.openUserInfoForTeam(getActivity(), user, team);
        		}
        		return true;
            }
        });
        treeView.setOnItemLongClickListener(itemLongClickListener);
        
        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        statusView.setVisibility(View.GONE);

        if (getArguments() != null)
        	showHeader = getArguments().getBoolean(SHOW_HEADER, false);
        
        if (showHeader) {
	        newContactsItem = new ListItemSingleLineTextView(getActivity());
	        newContactsItem.getIconImage().setImageResource(R.drawable.ic_new_contact_yellow);
	        newContactsItem.getTextView().setText(getActivity().getString(R.string.new_contacts));
	        newContactsItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IMClientApplication application = (IMClientApplication) getActivity().getApplication();
					// 197 is the app that holds the new contacts
					XWalkLauncher.open(getActivity(), application.getAppManager().findApp(197L), null, null, null, true, false);
					// Opening the app also clears its unread app messages, which the badge
					// reflects.
					application.getMessageManager().clearUnreadMessages(Message2.ChatType.APP_MESSAGE, 197L);
				}
	        });
	        treeView.addHeaderView(newContactsItem);
	        updateNewContactsBadge();
        }
        Logger2.logDebug("IndexesUsersFragment", "onCreateView binder = " + service + " needTreeViewHeader = " + showHeader);
        // A recreated view needs a new adapter bound to the new tree view, so the old one is
        // dropped before `updateAdapter` builds again.
        adapter = null;
        updateAdapter();        
		return view;
	}

	/**
	 * Clamps the prefix to the title length. With `indexLength` 2, a title "#" gives 1 and a title
	 * "AB" gives 2.
	 */
	private static int getIndexLength(SectionAdapter.Section section) {
		return section.title.length() >= indexLength ? indexLength : section.title.length();
	}

	/**
	 * Only acts when the header row exists; a missing app gives an empty badge.
	 */
	private void updateNewContactsBadge() {
		if (newContactsItem != null) {
			IMClientApplication application = (IMClientApplication) getActivity().getApplication();
			AppInfo appInfo = application.getAppManager().findApp(197L);
			if (appInfo != null)
				newContactsItem.setBadge(application.getAppManager().getBadge(appInfo));
			else 
				newContactsItem.setBadge("");
		}
	}

	/**
	 * Builds the adapter once the service is connected, otherwise only refreshes the empty-state
	 * view. In contact mode an existing adapter is re-pointed if the application now returns a
	 * different `ContactManager`; `setContacts` already rebuilds, and the notify rebuilds again.
	 */
	public final void updateAdapter() {
		if (teamMode && service != null) {
			if (adapter == null) {
				IMClientApplication application = (IMClientApplication) getActivity().getApplication();
				ContactManager contactManager = application.getContactManager();
				Context context = getActivity().getBaseContext();
				adapter = new SectionAdapter(contactManager, context);
				treeView.setAdapter(adapter);
				updateIndexes();
			} else {
				adapter.notifyDataSetChanged();
			}
		} else if (service != null) {
			if (adapter == null) {
				IMClientApplication application = (IMClientApplication) getActivity().getApplication();
				ContactManager contactManager = application.getContactManager();
				Context context = getActivity().getBaseContext();
				adapter = new SectionAdapter(contactManager, context);
				treeView.setAdapter(adapter);
				updateIndexes();
			} else {
				ContactManager contactManager = adapter.contacts;
				if (contactManager != ((IMClientApplication) getActivity().getApplication()).getContactManager())
					adapter.setContacts(((IMClientApplication) getActivity().getApplication()).getContactManager());
				adapter.notifyDataSetChanged();
			}
		} 
		updateStatusView();
	}
	
	/**
	 * Expands every group so all rows are visible, then rebuilds the slider's short indexes and
	 * full captions from the section titles in list order.
	 */
	private void updateIndexes() {
		int n = adapter.getGroupCount();
		for (int i = 0; i < n; i++) {
			treeView.expandGroup(i);
		}
        if (adapter != null) {
        	int count = adapter.getGroupCount();
			String[] indexes = new String[count];
			String[] captionIndexes = new String[count];
			for (int i = 0; i < count; i++) {
				SectionAdapter.Section section = adapter.getGroup(i);
				indexes[i] = section.title.substring(0, getIndexLength(section));
				captionIndexes[i] = section.title;
			}
			indexSlider.setIndexes(indexes);
			indexSlider.setCaptionIndexes(captionIndexes);
        }
        
        // A single index (or none) gives nothing to jump between, so the slider is hidden but
        // still takes up its space.
        indexSlider.setVisibility(indexSlider.getIndexes().length <= 1 ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * The empty message appears only in select mode once an adapter exists with zero sections; in
	 * every other case the view is hidden.
	 */
	private void updateStatusView()
	{
		if (statusView != null) {
			if (selectMode && adapter != null && adapter.sections.size() == 0) {
				statusView.setActionButtonVisible(false);
				statusView.setStatusText(getResources().getString(R.string.not_exists_any_contacts));
				statusView.setVisibility(View.VISIBLE);
			} else {
				statusView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Holds `Section`s, each a title, an optional `UserGroup` and a list of user ids. `users` acts
	 * only as a seen-set (all values null), so that a contact who sits in several groups is placed
	 * once. Users are looked up by id when a row is drawn.
	 */
	public final class SectionAdapter extends BaseExpandableListAdapter implements IOSTreeView.HeaderAdapter, Serializable{
		private Context context;
		private ContactManager contacts;
		private ArrayList<Section> sections = new ArrayList<Section>();
		private Map<Long, User> users = new HashMap<Long, User>();

		public ContactManager getContacts() {
			return contacts;
		}
		
		public void setContacts(ContactManager contacts) {
			this.contacts = contacts;
			getSections();
		}
		
		public SectionAdapter(ContactManager contacts, Context context) {
			super();
			this.context = context;
			this.contacts = contacts;

			getSections();
		}
		
		/**
		 * With no team or no member list, the sections stay empty.
		 */
		private void getSectionByTeam() {
			if (team == null || team.getMemberList() == null)
				return;
			
			if (sortByGroup)
				getTeamSectionByGroup();
			else
				getTeamSectionByLetter();
		}
		
		/**
		 * One section per direct child group of the team's root group, each holding that group's
		 * own users; deeper groups are not walked. Users attached to the root itself go into a
		 * final "#" section.
		 */
		private void getTeamSectionByGroup() {
			UserGroup rootGroup = team.getUserGroup();
			getActivity().getApplication();
			for (int i = 0; i < rootGroup.getGroups().size(); i++) {
				UserGroup group = rootGroup.getGroups().get(i);
				Section section = new Section();
				section.title = group.getName();
				section.group = group;
				sections.add(section);
				for (int j = 0; j < group.getUsers().size(); j++) {
					section.users.add(group.getUsers().get(j));
				}
			}
			
			if (rootGroup.getUsers().size() > 0) {
				Section section = new Section();
				section.title = "#";
				section.group = rootGroup;
				sections.add(section);
				for (int i = 0; i < rootGroup.getUsers().size(); i++) {
					section.users.add(rootGroup.getUsers().get(i));
				}
			}
		}
		
		/**
		 * Copies each letter section's id list by cloning, so later edits to a section do not
		 * alter the team's lists.
		 */
		private void getTeamSectionByLetter() {
			List<LetterSection> letterSections = team.getLetterSections(context.getApplicationContext());
			for (LetterSection s : letterSections) {
				Section section = new Section();
				section.title = s.getLetter();
				section.users = (ArrayList<Long>) s.getUsers().clone();
				sections.add(section);
			}
		}

		/**
		 * Walks the group tree depth-first and files each unseen user under the first letter of
		 * the remark pinyin, falling back to the name pinyin and then to "#". For example, the
		 * remark pinyin "zhang" gives "Z", while a name pinyin "3x" gives "3", which lies outside
		 * A-Z and becomes "#". Sections are found by a linear scan and created on first use.
		 */
		private void getSectionByUserGroup(UserGroup group) {
			for (Iterator<Long> iterator = group.getUsers().iterator(); iterator
					.hasNext();) {

				OnlineUserManager userCache=OnlineUserManager.getInstance();
				User user=userCache.getContactById(iterator.next(), true, true);
				if (users.containsKey(user.id))
					continue;
				users.put(user.id, null);
				String remark = user.getRemarkPinyin();
				String title;
				if (remark != null && remark.length() != 0)
					title = remark.substring(0, 1).toUpperCase();
				else if (user.getNamePinyin() != null && user.getNamePinyin().length() != 0)
					title = user.getNamePinyin().substring(0, 1).toUpperCase();
				else
					title = "#";
				if (title.charAt(0) < 'A' || title.charAt(0) > 'Z')
					title = "#";

				boolean find = false;
				Section section = null;
				for (int i = 0; i < sections.size(); i++) {
					section = sections.get(i);
					if (section.title.equals(title)) {
						find = true;
						break;
					}
				}
				if (!find) {
					section = new Section();
					section.title = title;
					sections.add(section);
				}
				if (!section.users.contains(user.id))
					section.users.add(user.id);
				
			}
			for (int i = 0; i < group.getGroups().size(); i++) {
				getSectionByUserGroup(group.getGroups().get(i));
			}
		}

		/**
		 * Clears and rebuilds everything from scratch: team sections or contact sections (device,
		 * root, friends, custom groups), then the sort. The at-all section is added in `finally`,
		 * so it is still prepended when the `return` skips sorting in team group mode.
		 */
		private void getSections() {
			sections.clear();
			users.clear();
			
			if (teamMode)
				getSectionByTeam();
			else {
				if (showContactDevice) {
					Section section = new Section();
					section.title = context.getString(R.string.contact_device);
					section.group = null;
					sections.add(section);
					
					IMClientApplication application = (IMClientApplication) getActivity().getApplication();
					application.ensureUserCache();
					User user=OnlineUserManager.getContactById(ContactManager.ID_DEVICE, true, true);
					section.users.add(user.id);
				}
	
				getSectionByUserGroup(contacts.rootGroup);
				getSectionByUserGroup(contacts.friends);
				for (int i = 0; i < contacts.customGroups.size(); i++) {
					getSectionByUserGroup(contacts.customGroups.get(i));
				}
			}
			
			try {
				if (teamMode && sortByGroup)
					return;
				
				// The titles are remapped only for the comparison: `TOP` becomes a space, `STAR1`
				// becomes "!", `STAR2` becomes "#", and "#" becomes "_". In code-unit order that
				// gives `TOP`, `STAR1`, `STAR2`, then A-Z, with the "#" section after "Z".
				Collections.sort(sections, new Comparator() {  
				      public int compare(Object arg0, Object arg1) {  
				    	  Section user0 = (Section) arg0;  
					      Section user1 = (Section) arg1;
					      String title0 = user0.title;
					      String title1 = user1.title;
					      if (title0.equals("#"))
					    	  title0 = "_";
					      if (title1.equals("#"))
					    	  title1 = "_";
					      if (title0.equals(TOP))
					    	  title0 = " ";
					      if (title1.equals(TOP))
					    	  title1 = " ";
					      if (title0.equals(STAR1))
					    	  title0 = "!";
					      if (title1.equals(STAR1))
					    	  title1 = "!";
					      if (title0.equals(STAR2))
					    	  title0 = "#";
					      if (title1.equals(STAR2))
					    	  title1 = "#";
					      return title0.compareTo(title1);
				      }  
				});
			} finally {
				if (showAtAllItem) {
					Section section = new Section();
					section.title = "";
					section.group = null;
					sections.add(0, section);
					IMClientApplication application = (IMClientApplication) getActivity().getApplication();
					application.ensureUserCache();
					User user=OnlineUserManager.getContactById(ContactManager.ID_EXTRA, true, true);
					user.setName(application.getString(R.string.at_all_team_members));
					section.users.add(user.id);
				}
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Order matters here: the sections must be rebuilt before the list is told to redraw,
			// and the indexes read the new sections afterwards.
			getSections();
			super.notifyDataSetChanged();
			updateIndexes();
		}

		@Override
		public User getChild(int groupPosition, int childPosition) {
			// The pinned-header machinery can pass negative group positions; these yield no child.
			if (groupPosition < 0)
				return null;
			IMClientApplication application = (IMClientApplication) getActivity().getApplication();
			application.ensureUserCache();
			// The user cache is ensured first, so the id lookup resolves to a `User` object.
			return OnlineUserManager.getContactById(sections.get(groupPosition).users.get(childPosition), true, true);
		}
		
		/**
		 * Returns the stored id without any user lookup; the select-all methods use this.
		 */
		public Long getRealChildId(int groupPosition, int childPosition) {
			if (groupPosition < 0)
				return new Long(0);
			return sections.get(groupPosition).users.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// For example, group 1, child 2 gives 1 * 31 + 2 = 33.
			return groupPosition * 31 + childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition < 0)
				return 0;
			return sections.get(groupPosition).users.size();
		}

		@Override
		public Section getGroup(int groupPosition) {
			return sections.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// Every count query also refreshes the empty-state view, so the list redrawing keeps
			// it in step.
			updateStatusView();
			return sections.size();
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			
			if (convertView == null){
				// The right-hand gap for the slider is decided only when the view is created;
				// recycled views keep that earlier choice.
				convertView = new ListItemView(context);
				((ListItemView) convertView).setShowRightSpace(indexSlider.getVisibility() == View.VISIBLE);
			}
			   
			User user = getChild(groupPosition, childPosition);
			((ListItemView) convertView).setDontShowUserState(teamMode || !showContactDevice);
			((ListItemView) convertView).setUser(user, team, getGroup(groupPosition).group);
			// Recycled rows get their checkmark restored from the picker, not from the view's own
			// previous state.
			if (selectMode && userPicker != null) {
				((ListItemView) convertView).setChoose(userPicker.isSelected(user.id));
			}
			Logger2.logDebug(getClass().getName(), "getChildView groupPosition = " + groupPosition + ", childPosition = " + childPosition);
			return convertView;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = new ListSectionView(context);

			((ListSectionView) convertView).setTitle(getGroup(groupPosition).title);
			return convertView;
		}

		@Override
		public int getTreeHeaderState(int groupPosition, int childPosition) {
			// 0 hides the pinned header, 2 lets the next section push it up
			final int childCount = getChildrenCount(groupPosition);
			// `getChildrenCount` returns 0 for a negative group, so calling it before this check
			// is harmless; 1 is the plain pinned state.
			if (groupPosition < 0)
				return 0;
			else if (childPosition == childCount - 1)
				return 2;
			else if (childPosition == -1 && !treeView.isGroupExpanded(groupPosition))
				return 0;
			else
				return 1;
		}

		@Override
		public void configureTreeHeader(View view, int groupPosition, int childPosition, int alpha) {
			// Negative positions leave the header's previous title in place.
			if (groupPosition >= 0)
				((ListSectionView) view).setTitle(getGroup(groupPosition).title);
		}

		@Override
		public void onHeadViewClick(int groupPosition, int status) {
		}

		@Override
		public int getHeadViewClickStatus(int groupPosition) {
			return 0;
		}

		@Override
		public void onNeedRefreshData() {
			// Forwards the header view's refresh request to the fragment's scheduled refresh.
			IndexesUsersFragment.this.scheduleRefresh();
		}
		
		/**
		 * `group` stays null for the device, at-all and letter sections; `users` holds ids in
		 * display order.
		 */
		private final class Section {
			String title;
			UserGroup group;
			ArrayList<Long> users = new ArrayList<Long>();
		}
	}

	@Override
	public final void selectAll() {
		if (userPicker != null && adapter != null) {
			int n = adapter.getGroupCount();
			for (int i = 0; i < n; i++) {
				int m = adapter.getChildrenCount(i);
				for (int j = 0; j < m; j++) {
					Long userId = adapter.getRealChildId(i, j);
					boolean selected = userPicker.select(userId);
					if (!selected) {
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void deselectAll() {
		if (userPicker != null && adapter != null) {
			int n = adapter.getGroupCount();
			for (int i = 0; i < n; i++) {
				int m = adapter.getChildrenCount(i);
				for (int j = 0; j < m; j++) {
					Long userId = adapter.getRealChildId(i, j);
					userPicker.deselect(userId);
					if (UserPickerToolbar.getObjects().size() == 0) {
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public final boolean isAllSelected() {
		if (userPicker != null && adapter != null) {
			int n = adapter.getGroupCount();
			int total = 0;
			for (int i = 0; i < n; i++) {
				int m = adapter.getChildrenCount(i);
				for (int j = 0; j < m; j++) {
					Long userId = adapter.getRealChildId(i, j);
					total++;
					if (!userPicker.isSelected(userId))
						return false;
				}
			}
			return total > 0;
		}
		return false;
	}
	
	@Override
	public final boolean canSelectAll() {
		if (adapter == null)
			return false;
		int n = adapter.getGroupCount();
		int total = 0;
		for (int i = 0; i < n; i++) {
			int m = adapter.getChildrenCount(i);
			for (int j = 0; j < m; j++) {
				total++;
			}
		}
		return total > 0;
	}
}
