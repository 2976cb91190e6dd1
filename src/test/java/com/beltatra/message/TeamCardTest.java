/*
 * Checks that TeamCard.setInfo reads a profile card reply, parsed with fastjson, into field
 * groups, tabs, an action and raw properties, and that setInfo(null) empties the card again.
 */
package com.beltatra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeamCardTest {

    @Test
    public void aProfileCardReplyIsReadIntoGroupsTabsAndAction() {
        TeamCard card = new TeamCard();
        // The reply holds one group with three fields: a tel field, a custom button that has no
        // Title, and a field of the unknown type "what". The unknown type is expected to fall back
        // to NORMAL.
        card.setInfo(JSON.parseObject("{\"InfoVer\":3,\"Groups\":[{\"Title\":\"联系方式\",\"Fields\":[{\"Type\":\"tel\",\"Title\":\"手机\","
                + "\"Value\":\"138\"},{\"Type\":\"Custom\",\"CustomType\":\"Button\",\"Url\":\"http://c\"},{\"Type\":\"what\"}]}],"
                + "\"Tabs\":[{\"Title\":\"简介\",\"Groups\":[{\"Title\":\"g\"}]}],\"Action\":{\"Title\":\"主页\",\"Url\":\"http://a\"},"
                + "\"Properties\":{\"OrgShowPosition\":1}}"));
        TeamCard.FieldGroup group = card.getGroups().get(0);
        assertEquals("联系方式", group.title);
        assertEquals(TeamCard.FieldType.TEL, group.fields.get(0).type);
        assertEquals("138", group.fields.get(0).value);
        assertEquals(TeamCard.CustomType.BUTTON, group.fields.get(1).customType);
        // A field that has no Title in the reply is expected to read as an empty string, not null.
        assertEquals("", group.fields.get(1).title);
        assertEquals(TeamCard.FieldType.NORMAL, group.fields.get(2).type);
        assertEquals("g", card.getTabs(RuntimeEnvironment.getApplication()).get(0).groups.get(0).title);
        assertEquals("http://a", card.getAction().url);
        assertEquals(1, card.properties.getIntValue("OrgShowPosition"));

        // Resetting with null is expected to leave an empty group list rather than a null one. The
        // properties object, in contrast, becomes null.
        card.setInfo(null);
        assertEquals(0, card.getGroups().size());
        assertNull(card.properties);
    }
}
