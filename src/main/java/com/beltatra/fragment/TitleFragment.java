package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.beltatra.message.EventNames;
import com.beltatra.service.CoreService;

import vos.hs.R;

/**
 * Title bar of the main screen: the current tab's title (tab_title) and the "+" menu button
 * (imageButtonAdd), which MainActivity looks up and drives. A spinner shows while the main
 * screen has no service connection.
 */
public class TitleFragment extends BaseFragment {
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_title, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_connecting);
        refreshData();
        return view;
    }

    @Override
    public void onServiceConnected(CoreService.ServiceBinder serviceBinder) {
        super.onServiceConnected(serviceBinder);
        refreshData();
    }

    @Override
    public void onServiceDisconnected() {
        super.onServiceDisconnected();
        refreshData();
    }

    @Override
    protected void addActions(IntentFilter filter) {
        filter.addAction(EventNames.getCoreServiceReadyAction());
        filter.addAction(EventNames.getLoginResultAction());
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        scheduleRefresh();
    }

    @Override
    protected void refreshData() {
        if (progressBar != null)
            progressBar.setVisibility(service == null ? View.VISIBLE : View.GONE);
    }
}
