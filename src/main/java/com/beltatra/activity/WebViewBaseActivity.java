/*
 * Hosts a single WebViewBaseFragment and routes activity events to it. startWebView packs the page
 * options into extras and launches a given subclass. The subclass supplies the layout through
 * setContentLayout, and onCreate then finds the fragment in that layout. Touch events, key
 * presses, service connect and disconnect, and activity results are all passed to the fragment,
 * and each route is skipped if the layout has no such fragment.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.message.AppInfo;

import vos.hs.R;

/**
 * WebView基类
 */

public abstract class WebViewBaseActivity extends BaseFragmentActivity {

    private WebViewBaseFragment webViewFragment;

    /**
     * Null or empty url, title and event are left out of the extras, and a null appInfo leaves out
     * the app id. context must be an Activity whenever code is above 0 or pushing is true.
     * Example: pushing false with code 0 adds FLAG_ACTIVITY_NEW_TASK and starts with no result,
     * while code 5 starts for a result with no flag.
     */
    public static void startWebView(Class<?> clazz, Context context, AppInfo appInfo, String url, String appEvent,
                                    String title, boolean pushing, boolean shareAble, int code) {
        Intent intent = new Intent(context, clazz);
        Bundle bundle = new Bundle();
        bundle.putBoolean("webViewPushing", pushing);
        if(appInfo != null){
            bundle.putLong("webViewAppId", appInfo.getId());
        }
        if (appEvent != null && appEvent.length() > 0) {
            bundle.putString("webViewAppEvent", appEvent);
        }
        if (url != null && url.length() > 0) {
            bundle.putString("webViewUrl", url);
        }
        if (title != null && title.length() > 0) {
            bundle.putString("webViewTitle", title);
        }
        bundle.putBoolean("webViewShareAble", shareAble);
        intent.putExtras(bundle);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if( !pushing && code <= 0){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (code > 0) {
            ((Activity)context).startActivityForResult(intent, code);
        } else {
            context.startActivity(intent);
        }
        if (pushing) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        }
    }

    /**
     * Must call setContentView with a layout that holds R.id.fragment, because onCreate looks that
     * fragment up right afterwards.
     */
    protected abstract void setContentLayout();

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
        setContentLayout();

        webViewFragment = (WebViewBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is recorded by the fragment before normal dispatch, so it sees touches even
        // when a child view consumes them.
        if(webViewFragment != null) {
            webViewFragment.recordTouchPosition(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the key first; if it returns true the key is consumed and the
        // activity's default handling is skipped.
        if(webViewFragment != null && webViewFragment.onBackKeyPressed(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();

        if (coreService != null && webViewFragment != null) {
            webViewFragment.onServiceConnected(coreService);
        }
    }

    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (webViewFragment != null) {
            webViewFragment.onServiceDisconnected();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, goes to the fragment, and super is not called.
        if(webViewFragment != null) {
            webViewFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
