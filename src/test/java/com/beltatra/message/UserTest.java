/*
 * Tests User: its display name with a remark, its open id, which client state is shown, its sort
 * key, its default head images and its photo URLs. One test switches on colorPhotoShow in the
 * LoginInformation singleton, so the @After method turns it off after every test.
 */
package com.beltatra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beltatra.api.ContactManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.utils.Md5;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void plainHeads() {
        LoginInformation.getInstance().colorPhotoShow = false;
    }

    private User user(long id, String name, String states) {
        User u = new User();
        u.id = id;
        u.setName(name);
        u.setStates(states);
        return u;
    }

    /**
     * Builds one state entry in the JSON form that setStates parses, with osType fixed at 1.
     */
    private static String state(int client, int state) {
        return "{\"clientType\":" + client + ",\"osType\":1,\"stateType\":" + state + "}";
    }

    @Test
    public void aContactShowsItsRemarkBeforeItsName() {
        User u = user(1, "张三", "");
        assertEquals("张三", u.getDisplayName());
        u.setRemark("老张");
        // A remark that differs from the name shows as "remark(name)". A remark equal to the name
        // shows the name only once.
        assertEquals("老张(张三)", u.getDisplayName());
        u.setRemark("张三");
        assertEquals("张三", u.getDisplayName());
        // The open id is the MD5 of the id written as a decimal string.
        assertEquals(Md5.md5("1"), u.getOpenId());
    }

    @Test
    public void aVisiblePcClientDecidesTheShownState() {
        // Entries for client types 1 and 0 with different states are expected to show PC here and
        // MOBILE after the next setStates. An only entry with state 5, or an empty state string,
        // reads as offline.
        User u = user(1, "a", "[" + state(1, 2) + "," + state(0, 1) + "]");
        assertEquals(UserStatus.ClientType.PC, u.getStatus().getClientType());
        assertTrue(u.isOnline());
        u.setStates("[" + state(1, 1) + "," + state(0, 5) + "]");
        assertEquals(UserStatus.ClientType.MOBILE, u.getStatus().getClientType());
        u.setStates("[" + state(0, 5) + "]");
        assertFalse(u.isOnline());
        u.setStates("");
        assertFalse(u.isOnline());
    }

    @Test
    public void onlineContactsSortBeforeOfflineOnesThenByPinyin() {
        User offlineA = user(1, "安", "");
        User onlineZ = user(2, "赵", "[" + state(1, 1) + "]");
        User onlineL = user(3, "李", "[" + state(0, 1) + "]");
        // Sort strings put online contacts before offline ones whatever their names. Among the
        // online ones, 李 sorts before 赵 by pinyin.
        assertTrue(onlineZ.getSortString().compareTo(offlineA.getSortString()) < 0);
        assertTrue(onlineL.getSortString().compareTo(onlineZ.getSortString()) < 0);
        // a state change re-sorts the contact
        onlineL.setStates("");
        assertTrue(offlineA.getSortString().compareTo(onlineL.getSortString()) < 0);
    }

    @Test
    public void aContactWithoutPhotoGetsADefaultHeadByKind() {
        User woman = user(1, "张三丰", "");
        woman.setSex(User.Sex.FEMALE);
        // A female user gets the female head, the default sex gets the male head, and the
        // ID_DEVICE id gets the computer head. Without an uploaded photo, the photo URL points to
        // a local file.
        assertEquals("headimage_female", woman.getDefaultHeadImageName(context));
        assertEquals("headimage_male", user(2, "b", "").getDefaultHeadImageName(context));
        assertEquals("headimage_computer", user(ContactManager.ID_DEVICE, "pc", "").getDefaultHeadImageName(context));
        assertTrue(woman.getPhotoUrl(context, false).startsWith("file://"));

        // With colorPhotoShow on, the default head name is expected to change with the sex, and
        // the loaded head bitmap is 200 pixels wide.
        LoginInformation.getInstance().colorPhotoShow = true;
        String colored = woman.getDefaultHeadImageName(context);
        woman.setSex(User.Sex.MALE);
        assertNotEquals(colored, woman.getDefaultHeadImageName(context));
        assertEquals(200, woman.loadHeadBitmap(context, false).getWidth());
    }

    @Test
    public void anUploadedPhotoIsFetchedFromTheCloudDrive() {
        // The cloudDriveUrl template has its {UID} and {Photo} placeholders filled with 42 and
        // me.jpg, and a tokenID query is appended. getPhoto still returns only the bare file name.
        LoginInformation.getInstance().cloudDriveUrl = "http://127.0.0.1:18080/photo/{UID}/{Photo}";
        User u = user(42, "a", "");
        u.setPhoto("me.jpg");
        assertTrue(u.getPhotoUrl(context, false).startsWith("http://127.0.0.1:18080/photo/42/me.jpg?tokenID="));
        assertEquals("me.jpg", u.getPhoto(context));
    }
}
