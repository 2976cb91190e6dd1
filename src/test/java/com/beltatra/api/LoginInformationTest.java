/*
 * Tests two behaviours of LoginInformation. The first applies a login-info object twice, through a
 * proxy listener that records each method called. Applying without announcing reports nothing, and
 * reapplying with only Tabs.Ver raised reports only onTabsChanged. The second holds the request
 * queue on a silent server, answers the version check that refreshUnreads queues, and expects
 * GetUnreadMessages to be queued even though a team compare is already waiting.
 */
package com.beltatra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginInformationTest {

    @Test
    public void aRenewedLoginInfoAnnouncesOnlyTheSectionsThatChanged() {
        LoginInformation info = LoginInformation.getInstance();
        LoginInformation.LoginInformationListener saved = info.listener;
        List<String> heard = new ArrayList<String>();
        // The proxy implements every listener method by recording its name and returns false for
        // boolean results, null for the rest.
        info.listener = (LoginInformation.LoginInformationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LoginInformation.LoginInformationListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        try {
            JSONObject first = JSON.parseObject("{\"Config\":{\"CreateDiscussion\":0},\"NotifyServer\":{\"IP\":\"127.0.0.1\",\"Port\":18081},"
                    + "\"Tabs\":{\"Ver\":1,\"Items\":[{\"Type\":\"MESSAGE\",\"Name\":\"消息\"}]},\"MeMenus\":[{\"Section\":0,\"Title\":\"设置\",\"Type\":\"SETS\"}]}");
            // The second argument is false here, so nothing is announced.
            info.apply(first, false);
            assertTrue(heard.isEmpty());
            // CreateDiscussion 0 turns discussion creation off, and a NotifyServer with IP and
            // Port makes notifyServerReady true.
            assertFalse(info.canCreateDiscussion());
            assertTrue(info.notifyServerReady);

            // Reparsing makes a deep copy, so raising Ver in second leaves first's Tabs unchanged.
            JSONObject second = JSON.parseObject(first.toJSONString());
            second.getJSONObject("Tabs").put("Ver", 2);
            info.apply(second, true);
            assertEquals(Collections.singletonList("onTabsChanged"), heard);
            assertEquals(2, info.tabsVersion);
            // MeMenus is the same in both objects and still holds its one entry.
            assertEquals(1, info.meMenus.size());
        } finally {
            info.listener = saved;
        }
    }

    @Test
    public void changedUserMessagesAreFetchedWhenATeamCompareIsAlreadyQueued() throws Exception {
        ApiHelper api = ApiHelper.getInstance();
        MessageManager messages = MessageManager.getInstance();
        String server = api.serverUrl;
        // A server that takes the connection and never answers keeps the first request in flight.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            api.cancelAll();
            api.serverUrl = "http://127.0.0.1:" + silent.getLocalPort();
            // This request goes in flight on the silent server and stays there, so the ones after
            // it keep fixed places in the queue.
            api.addRequest("/api/App/GetBadges", null, true, false, null);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("TMV", messages.teamMessageVersion);
            api.addRequest("/api/Message/GetCompareMessages", params, true, false, new CompareMessagesCallback(messages, false, 0, 0));
            // Queue now: 0 GetBadges in flight, 1 the team compare, 2 the version check
            // refreshUnreads added, which is why get(2) is answered below.
            LoginInformation.getInstance().refreshUnreads(false);
            // the version check answers that both the user and the team messages changed
            JSONObject versions = new JSONObject();
            versions.put("UMV", messages.userMessageVersion + 1);
            versions.put("TMV", messages.teamMessageVersion + 1);
            versions.put("AMV", messages.appMessageVersion);
            // The callback is called directly with the made-up versions, without any network.
            api.pendingRequests.get(2).callback.onResult(true, 200, versions);
            // The last queued request must fetch the changed user messages even though a team
            // compare was already waiting.
            assertEquals("/api/Message/GetUnreadMessages", api.pendingRequests.get(api.pendingRequests.size() - 1).path);
        } finally {
            api.cancelAll();
            api.serverUrl = server;
        }
    }
}
