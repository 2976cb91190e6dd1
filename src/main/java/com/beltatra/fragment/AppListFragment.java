/*
 * Shows the apps from the application's app registry as a sectioned list and opens the matching
 * screen when an app row is tapped. Broadcasts for apps, badges and user info arrive through
 * BaseFragment, which schedules a delayed refreshData that makes the adapter rebuild its entries.
 * The adapter is created only once both the service binder and the list view exist, whichever of
 * onServiceConnected and onCreateView comes last. Pull-to-refresh asks the registry to reload and
 * hides the spinner after a fixed delay through a handler message.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.XWalkLauncher;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.AppInfo;
import com.beltatra.message.AppInfo.AppType;
import com.beltatra.message.AppInfo.UrlType;
import com.beltatra.message.EventNames;
import com.beltatra.message.Message2;
import com.beltatra.message.User;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListMomentsTagsView;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.data.MessageDbManager;
import com.dalvinor.momentslibrary.moments.data.MomentManager;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Notice;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import java.util.ArrayList;

import vos.hs.R;

public class AppListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {
	private ListView listView;
	private AppListAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Message code that onRefresh sends and refreshHandler handles to hide the refresh spinner.
	 */
	private static final int REFRESH_COMPLETE = 0X100;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int pos, long arg3) {
			// Moments tag rows are built with an AppInfo, so their isApp is also true; the
			// isMomentsTags check is what keeps a tap on them from launching anything.
			AppListAdapter.AppListEntry entry = (AppListAdapter.AppListEntry) adapter.getItem(pos);
			if (!entry.isSection && !entry.isMomentsTags && entry.isApp) {
				// The checks run in order: scanner, then moments, then any app whose config has a
				// URL type other than NONE opens in the web launcher, and every other app opens a
				// chat.
				if (entry.app.getAppType() == AppType.SCAN) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ScanQrActivityCapture.class);
					// With CLEAR_TOP, a scanner already in the task is brought forward and the
					// activities above it are cleared, instead of stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else if (entry.app.getAppType() == AppType.MOMENTS) {
					openMoments(getActivity(), null);
			    } else if (entry.app.getAppConfig().urlType != UrlType.NONE) {
					XWalkLauncher.open(getActivity(), entry.app, null, null, null, true, false);
	            } else {
					ChatActivity.startAppChat(getActivity(), entry.app);
				}
			}
		}
	};

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the fragment; only REFRESH_COMPLETE does anything.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				refreshLayout.setRefreshing(false);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void addActions(IntentFilter filter) {
		// These three actions are the only broadcasts this fragment registers for, and each one
		// leads to the same refresh.
		filter.addAction(EventNames.getAppsReadyAction());
		filter.addAction(EventNames.getAppsBadgesReadyAction());
		filter.addAction(EventNames.getUserBaseInfoReadyAction());
	}

	@Override
	protected void onReceive(Context context, Intent intent) {
		// The intent is not inspected: every received action goes through the base class's delayed
		// refresh.
		scheduleRefresh();
	}

	@Override
	protected void refreshData() {
		// Runs when the delayed trigger fires; the guards skip a detached fragment or a view whose
		// adapter has not been built yet. The adapter's notifyDataSetChanged rebuilds its entries
		// first.
		if (getActivity() != null && adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
    public void onStart() {
        super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onServiceConnected(CoreService.ServiceBinder binder) {
		super.onServiceConnected(binder);

		Logger2.logInfo("AppFragment", "onServiceConnected");
		// listView is null until onCreateView runs, and onCreateView calls refreshAdapter itself,
		// so neither order skips building the adapter.
		if (getActivity() != null && listView != null)
			refreshAdapter();
	}

	@Override
	public void onServiceDisconnected() {
		super.onServiceDisconnected();
	}

	private void refreshAdapter() {
		// Without a service binder the adapter stays null; onServiceConnected calls this again
		// once the binder arrives.
		if (service == null || getActivity() == null)
            return;
		
        if (adapter == null) {
            Logger2.logInfo("AppFragment", "setListViewAdapter");
            adapter = new AppListAdapter(getActivity().getBaseContext(), IMClientApplication.getAppRegistry());
            listView.setAdapter(adapter);
        } else {
            // The registry is compared by identity; when the application returns a different
            // instance, the adapter is pointed at it. The notify call below rebuilds the entries
            // again in either case.
            if (adapter.appRepository != IMClientApplication.getAppRegistry()) {
                adapter.appRepository = IMClientApplication.getAppRegistry();
                adapter.rebuildItems();
            }
            adapter.notifyDataSetChanged();
        }
	}

	/**
	 * Starts the moments screen from any context. With a tag it passes the tag's name and id;
	 * without one it passes only the moments app's name from the registry. Afterwards the unread
	 * messages of the moments push app are cleared.
	 */
	public static void openMoments(Context context, Tag tag) {
		Intent momentsIntent = new Intent();
		momentsIntent.setClass(context,  MomentsActivity.class);
		if (tag != null) {
		    momentsIntent.putExtra("momentsName", tag.name);
            momentsIntent.putExtra("momentsTagId", tag.id);
		} else {
			momentsIntent.putExtra("momentsName", IMClientApplication.getAppRegistry().getMomentsApp().getName());
		}
		momentsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK lets this static helper start the activity from a context that is not an
		// Activity.
		momentsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(momentsIntent);
		IMClientApplication.getMessageManager().clearUnreadMessages(Message2.ChatType.APP_MESSAGE, IMClientApplication.getAppRegistry().momentsPushAppId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_app_list, container, false);

		listView = (ListView) view.findViewById(R.id.list_view_apps);
		listView.setOnItemClickListener(itemClickListener);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe);
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(this);
			refreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_orange_light,
					android.R.color.holo_green_light, android.R.color.holo_red_light);
		}
		// A newly inflated ListView has no adapter, so the old one is dropped and refreshAdapter
		// creates and attaches a fresh one.
		adapter = null;
        refreshAdapter();
		return view;
	}

	@Override
	public void onRefresh() {
		// The spinner is hidden after a fixed 2000 ms, not when loading finishes; updated apps
		// show up later through the apps-ready broadcast.
		IMClientApplication.getAppRegistry().refreshApps(true);
		refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves every touch unconsumed.
        return false;
	}

	/**
	 * Flattens the registry's visible apps into a list of entries and rebuilds that list on every
	 * notifyDataSetChanged, so the rows always follow the current registry.
	 */
	public final class AppListAdapter extends BaseAdapter {

		/**
		 * An entry is a section header (title, isSection) or an app row (app, isApp). The moments
		 * tag row is an app entry with isMomentsTags also set.
		 */
		public final class AppListEntry {
			public AppListEntry(AppInfo app) {
				this.app = app;
				this.isApp = true;
			}

			public AppListEntry(String title) {
				this.title = title;
				this.isSection = true;
			}

			boolean isApp;
			String title;
			AppInfo app;
			boolean isSection;
			/**
			 * Set on the last entry before each section header and on the list's last entry, so
			 * the divider marks the end of each group.
			 */
			boolean showBottomLine;
			boolean isMomentsTags;
		}

		private ArrayList<AppListEntry> items = new ArrayList<AppListEntry>();
		private Context context;
		LayoutInflater inflater;
		AppRegistry appRepository;

		public AppListAdapter(Context context, AppRegistry appRepository) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.appRepository = appRepository;
			rebuildItems();
		}

		/**
		 * Clears and refills items. The variable section always holds the last entry added, not
		 * only headers. Example: for visible apps [SECTION "A", X, Y, SECTION "B", Z], the items
		 * are header A, X, Y, header B, Z, and Y and Z get the bottom line. An app shown before
		 * any SECTION first gets a header with an empty title.
		 */
		final void rebuildItems() {
			items.clear();
			AppListEntry section = null;
			for (AppInfo app : appRepository.getVisibleApps(false)) {
				if (app.getAppType() == AppType.SECTION) {
					if (section != null) {
						section.showBottomLine = true;
					}
					section = new AppListEntry(app.getName());
					items.add(section);
				} else if (app.getAppConfig().showInAppList) {
					if (section == null) {
						section = new AppListEntry("");
						items.add(section);
					}
					section = new AppListEntry(app);
					items.add(section);
					if (app.getAppType() == AppType.MOMENTS) {
						if (MomentsSdk.getTags() != null && MomentsSdk.getTags().size() > 0) {
							// The moments row gives its bottom line to the tag row that follows
							// it; the tag row exists only when the moments SDK returns a non-empty
							// tag list.
							section.showBottomLine = false;
							section = new AppListEntry(appRepository.getMomentsApp());
							section.showBottomLine = true;
							section.isMomentsTags = true;
							items.add(section);
						}
					}
				}
			}
			if (section != null) {
				section.showBottomLine = true;
			}
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public final long getItemId(int index) {
			// Ids are list positions, so they change whenever the entries are rebuilt.
			return index;
		}

		@Override
		public final int getItemViewType(int position) {
			AppListEntry entry = (AppListEntry)getItem(position);
			// View types: 2 for the tag row, 0 for a header, 1 for an app row. Each must stay
			// below getViewTypeCount so that recycled views match the cast in getView.
			return entry.isMomentsTags ? 2 : (entry.isSection ? 0 : 1);
		}

		@Override
			public final int getViewTypeCount() {
		    // Must match the three values that getItemViewType returns.
		    return 3;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// convertView is reused as is; the view types make sure it has the class that the cast
			// for that entry expects.
			View view = null;
			AppListEntry entry = (AppListEntry)getItem(position);
			if (entry.isSection) {
				if (convertView == null)
					view = new ListFieldSectionView(context);
				else
					view = convertView;
	            ((ListFieldSectionView)view).setTitle(entry.title);
			} else if (entry.isMomentsTags) {
				if (convertView == null)
					view = new ListMomentsTagsView(context);
				else
					view = convertView;
				IMClientApplication.getMomentsManager();
				((ListMomentsTagsView)view).setTags(MomentsSdk.getTags());
			} else { 
				if (convertView == null) { 
					ListItemView itemView = new ListItemView(context);
					// Small image mode is set only when the row is created; a recycled row keeps
					// the setting it was created with.
					itemView.setSmallImageMode();
					view = itemView;
				} else {
					view = convertView;
				}
	
				// Rows whose app id is -2 or whose type is MOMENTS get a badge of a single space
				// when the moments manager needs a sync, and an empty badge otherwise. A user is
				// also picked for the image on the right.
				if (entry.app.getId() == -2 || entry.app.getAppType() == AppType.MOMENTS) {
					((ListItemView)view).setShowImage(true);
                    IMClientApplication.getAppRegistry().setBadgeAndNotify(entry.app, IMClientApplication.getMomentsManager().needsSync() ? " " : "", "", false, false);
					MomentsSdk momentsSdk = IMClientApplication.getMomentsManager();
					com.dalvinor.momentslibrary.moments.model.User user = null;
					Notice notice;
                    // With a pending sync, the sender of the latest stored notice is used.
                    // Otherwise, if a sync is needed, the user of the latest moment in the current
                    // list is used. If neither applies, no user is shown.
                    if (momentsSdk.hasPendingSync() && (notice = MessageDbManager.getInstance().getDbHelper().getLatestMessage()) != null) {
                        user = notice.sender;
                    } else if (momentsSdk.needsSync()) {
                        MomentManager mm =  MomentManager.getInstance();
                        Moment moment = mm.getMomentList(mm.currentKey).getLatestMoment();
                        user = moment != null ? moment.user : null;
                    }
					User appUser = null;
					if (user != null) {
						IMClientApplication.getContactManager();
						// The contact is looked up or created by the moments user's openId; when
						// the contact has no display name, the moments user's name is filled in.
						appUser = OnlineUserManager.loadOrCreateContact(user.openId);
						if (appUser != null) {
							if (appUser.getDisplayName() == null || appUser.getDisplayName().length() == 0) {
								appUser.setName(user.getName());
							}
						}
					}
					// Passing null clears the right image, so a recycled row does not keep the
					// previous row's user.
					if (appUser != null) {
						((ListItemView)view).setUserForRightImage(appUser);
					} else {
						((ListItemView)view).setUserForRightImage(null);
					}
				}
	            ((ListItemView)view).setApp(entry.app, true);
	            ((ListItemView)view).setLeftBottomLinePaddingVisible(entry.showBottomLine, 58.0f);
	        }
			return view;
		}

		@Override
		public final void notifyDataSetChanged() {
			// Rebuilding before the base notify makes every refresh, including refreshData, show
			// the registry's current apps.
			rebuildItems();
			super.notifyDataSetChanged();
		}
	}
}
