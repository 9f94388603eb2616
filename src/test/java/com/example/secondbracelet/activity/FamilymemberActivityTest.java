/*
 * After log-in, a second account is bound to the same watch and 家庭成员 is opened; the screen text is
 * then checked for the header, both guardians and a trailing add slot.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertTrue;

import com.example.kidproject.testing.AppTest;
import org.junit.Test;

/** The family members of the current watch (More tab, 家庭成员). */
public class FamilymemberActivityTest extends AppTest {

    @Test
    public void theGridShowsTheWatchsGuardiansAndAnAddSlot() {
        MoreSettingTest.openMore(phone, server);
        server.addAccount("13900000000", "secret2");
        server.bindWatch("13900000000", MoreSettingTest.WATCH, "妈妈");
        phone.tap("家庭成员");
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof FamilymemberActivity);
        String screen = phone.screenText();
        assertTrue(screen.contains("家庭成员\n邀请\n"));
        assertTrue(screen.contains("爸爸\n") && screen.contains("妈妈\n"));
        // endsWith proves the add slot is the last cell, after every guardian.
        assertTrue(screen.endsWith("添加成员\n"));
    }
}
