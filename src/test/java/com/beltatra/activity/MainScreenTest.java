package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beltatra.host.AppHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void explore() {
        AppHost host = Ui.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        View tabs = main.findViewById(R.id.tabs);
        System.out.println("TABS " + Ui.texts(tabs));
        host.runUntil(() -> false, 5);
        System.out.println("TABS2 " + Ui.texts(tabs));
        Ui.tap(main, "通讯录");
        host.runUntil(() -> false, 5);
        System.out.println("PAGE1 " + Ui.texts(main.fragments.get(1).getView()));
        com.beltatra.api.ContactManager cm = com.beltatra.api.ContactManager.getInstance();
        System.out.println("CM myTeams=" + cm.myTeams.getCount() + " name=" + cm.myTeams.getName() + " groups=" + cm.myTeams.getGroups().size() + " users=" + cm.myTeams.getUsers()
            + " all=" + cm.allStructures.getCount() + " userTeams=" + cm.getUserTeams(1) + " ready=" + cm.listener.isReady()
            + " root=" + cm.rootGroup.getUsers() + " custom=" + cm.customGroups.size() + (cm.customGroups.size() > 0 ? cm.customGroups.get(0).getUsers() : ""));
        com.beltatra.message.TeamInfo t10 = com.beltatra.api.TeamManager.getTeam(10, false);
        System.out.println("T10 " + (t10 == null ? null : t10.getName() + " members=" + t10.getMemberList() + " ug=" + t10.getUserGroup().getCount() + " type=" + t10.getType()));
        Ui.tap(main, "我");
        host.pump();
        System.out.println("PAGE3 " + Ui.texts(main.fragments.get(3).getView()));
        main.findViewById(R.id.imageButtonAdd).performClick();
        host.pump();
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(host.app).getLatestPopupWindow();
        System.out.println("POPUP " + Ui.texts(popup.getContentView()));
        Ui.tap(popup.getContentView(), "发起讨论组");
        host.pump();
        System.out.println("FRONT " + host.front());
        Ui.tap(host.front(), "我的好友");
        host.runUntil(() -> false, 2);
        System.out.println("FRONT " + host.front() + AppHost.texts(host.front()));
        host.close();
    }
}
