/*
 * Hosts one address-book screen (friends, teams, subscriptions, the company structure or a pushed
 * group), chosen by the integer "type" extra. The static launchers write that extra and play a
 * slide-in. onCreate and onNewIntent both call showContentForType, which sets the title, builds a
 * fresh content fragment with its arguments and swaps it into the container. Core service connect
 * and disconnect events are forwarded to the current fragment, and a signed-out session closes the
 * screen.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.beltatra.api.NotificationHelper;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.BaseFragment;
import com.beltatra.fragment.GroupFragment;
import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.fragment.SubscriptionsFragment;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.view.ListSearchView;

import vos.hs.R;

public class AddressBookContainerActivity extends BaseFragmentActivity {

    private BaseFragment contentFragment;
    private PublicTitleFragment titleFragment;

    private ListSearchView searchView;

    /**
     * The int value is what travels in the "type" extra. valueOf(int) maps it back and falls back
     * to FRIENDS for any unknown number, so a missing or bad extra shows the friends list.
     */
    public enum ContainerType {
        FRIENDS(0),
        TEAMS(1),
        SUBSCRIPTIONS(2),
        ALL_USERS(3),
        PUSH_GROUP(4);

        private int value = 0;

        ContainerType(int value) {
            this.value = value;
        }

        public static ContainerType valueOf(int value) {
            switch (value) {
                case 0:
                    return FRIENDS;
                case 1:
                    return TEAMS;
                case 2:
                    return SUBSCRIPTIONS;
                case 3:
                    return ALL_USERS;
                case 4:
                    return PUSH_GROUP;
                default:
                    return FRIENDS;
            }
        }

        public final int value() {
            return this.value;
        }
    }

    /**
     * Opens the structure view rooted at groupId. context must be an Activity: the cast for the
     * slide animation runs after startActivity and would throw for any other Context.
     */
    public static void startPushGroup(Context context, boolean myCompany, long groupId) {
        Intent intent = new Intent(context, AddressBookContainerActivity.class);
        Bundle b = new Bundle();
        b.putInt("type", ContainerType.PUSH_GROUP.value());
        b.putLong("groupId", groupId);
        b.putBoolean("myCompany", myCompany);
        intent.putExtras(b);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Carries only the type, so ALL_USERS launched this way has no groupId and its structure
     * starts without a top-group argument.
     */
    public static void launchWithType(Context activity, ContainerType type) {
        Intent intent = new Intent(activity, AddressBookContainerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", type.value());
        intent.putExtras(bundle);
        activity.startActivity(intent);
        ((Activity) activity).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Stores the new intent first because showContentForType reads the type from getIntent.
        setIntent(intent);
        showContentForType();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cancels notifications through NotificationHelper and sets the audio mode to 0, the
        // normal mode, each time the screen is started.
        NotificationHelper.getInstance();
        NotificationHelper.cancelAll(this);
        ((AudioManager) getSystemService("audio")).setMode(0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected final void configureFilter(final IntentFilter filter) {
    }

    @Override
    protected final void onIntentReceived(final Intent intent) {

    }

    @Override
    protected final void onDelayedAction() {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_book_container);

        searchView = (ListSearchView) findViewById(R.id.list_view_search);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The title bar is a fragment declared in the layout, so it exists after setContentView
        // and must be looked up before showContentForType uses it.
        titleFragment = ((PublicTitleFragment) fragmentManager.findFragmentById(R.id.title_fragment));
        showContentForType();
    }

    private void showContentForType() {
        // A missing extra reads as 0, which is FRIENDS.
        int type = getIntent().getIntExtra("type", 0);
        final ContainerType containerType = ContainerType.valueOf(type);
        // Reset to visible on every call because only SUBSCRIPTIONS hides it, and the same view is
        // reused across new intents.
        searchView.setVisibility(View.VISIBLE);
        switch (containerType) {
            case FRIENDS: {
                titleFragment.setTitle(getString(R.string.address_book_action_friends));
                contentFragment = new IndexesUsersFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(IndexesUsersFragment.SHOW_HEADER, true);
                contentFragment.setArguments(bundle);
                break;
            }
            case TEAMS: {
                titleFragment.setTitle(getString(R.string.address_book_action_teams));
                contentFragment = new GroupFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(GroupFragment.SHOW_HEADER, true);
                bundle.putBoolean(GroupFragment.SHOW_ALL_GROUPS, true);
                contentFragment.setArguments(bundle);
                break;
            }
            case SUBSCRIPTIONS: {
                // 以动画显示标题栏的侧边菜单按钮
                PublicTitleFragment titleBar = titleFragment;
                // slidingMenuShown lives on the title fragment, so the 500 ms slide from 40 dp to
                // the right into place plays once per title fragment, not on every new intent.
                if (!titleBar.slidingMenuShown) {
                    titleBar.slidingMenuShown = true;
                    titleBar.slidingMenuImage.setVisibility(View.VISIBLE);
                    Animation animation = new TranslateAnimation(DisplayUtils.dip2px(titleBar.getActivity(), 40.0F), 0.0F, 0.0F, 0.0F);
                    animation.setInterpolator(new OvershootInterpolator());
                    animation.setDuration(500L);
                    titleBar.slidingMenuImage.startAnimation(animation);
                }
                getApplication();
                titleFragment.setTitle(IMClientApplication.getAppSettings().subscriptionsTitle);
                contentFragment = new SubscriptionsFragment();
                searchView.setVisibility(View.GONE);
                break;
            }
            case ALL_USERS: {
                titleFragment.setTitle(getString(R.string.address_book_action_all_structures));
                contentFragment = new StructureFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", false);
                // groupId is optional here; without it the structure gets no top-group argument.
                if (getIntent().hasExtra("groupId"))
                    bundle.putLong("ARGUMENT_TOP_GROUP", getIntent().getLongExtra("groupId", 0l));
                contentFragment.setArguments(bundle);
                break;
            }
            case PUSH_GROUP:
                titleFragment.setTitle("");
                contentFragment = new StructureFragment();
                Bundle bundle = new Bundle();
                // myCompany defaults to true and groupId to 0 when the extras are absent. This
                // case has no break and falls into default, which only breaks.
                bundle.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", getIntent().getBooleanExtra("myCompany", true));
                bundle.putLong("ARGUMENT_TOP_GROUP", getIntent().getLongExtra("groupId", 0l));
                contentFragment.setArguments(bundle);
            default: {
                break;
            }
        }

        // A new listener is built on each call and captures the current containerType, so only a
        // subscriptions screen reacts to the sliding menu button.
        titleFragment.clickListener = new PublicTitleFragment.OnTitleClickListener() {
            @Override
            public void onBackClick() {
                exitWithAnimation();
            }

            @Override
            public void onCloseClick() {
            }

            @Override
            public void onActionClick() {
            }

            @Override
            public void onSlidingMenuClick() {
                if (containerType == ContainerType.SUBSCRIPTIONS) {
                    XWalkLauncher.open(AddressBookContainerActivity.this, null, "app://197/searchsubscriptions.html", "", "", true);
                }
            }

            @Override
            public void onMoreClick() {
            }

            @Override
            public void onSearchClick() {
            }
        };
        // A fragment created after the service is already bound would otherwise never get the
        // binder, because onServiceConnected runs only when the connection is made.
        if (coreService != null) {
            contentFragment.onServiceConnected(coreService);
        }

        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, contentFragment);
        // Allows the commit even after state has been saved, for example when a new intent arrives
        // while the activity is stopped; such a swap can be lost if that saved state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        if (coreService != null) {
            // A signed-out session closes this screen and then calls signOut on the service.
            if (!coreService.isSignedIn()) {
                finish();
                coreService.signOut();
            } else {
                if (contentFragment != null) {
                    contentFragment.onServiceConnected(coreService);
                }

                // Schedules the base onDelayedAction after delayMillis.
                this.scheduleDefaultDelay();
            }
        }
    }

    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (contentFragment != null) {
            contentFragment.onServiceDisconnected();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the reverse slide, and the event is then still passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithAnimation();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mirrors the launch animation: the previous screen slides in from the left as this one leaves
     * to the right.
     */
    private void exitWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
