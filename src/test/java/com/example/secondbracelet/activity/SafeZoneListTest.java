/*
 * Tests the safe-zone screens reached from the More tab: creating, editing, deleting and sending
 * zones, and checking their input. A new zone starts with a 200 m radius and Monday to Friday,
 * 08:00 to 17:00. The list shows each zone as its name with the radius, its address and its days
 * and times. Two points show how the radius slider maps to metres: progress 0 gives 100 m and
 * progress 200 gives 300 m, so the radius is the progress plus 100.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;
import com.example.kidproject.testing.AppTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SafeZoneListTest extends AppTest {

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void addsEditsAndDeletesASafeZone() {
        MoreSettingTest.openMore(phone, server);
        phone.tap("tv_safty_zoon");
        phone.waitSeconds(1);
        // The empty-list view shows while no zone exists.
        assertTrue(phone.find("tv_zone_empty") != null);

        phone.tap("titlebar_add");
        String before = text("tv_zone_addr");
        phone.tapAt("map_safe_zone", 40, 40);
        String addr = text("tv_zone_addr");
        // Tapping the map moves the zone, and its address text changes.
        assertNotEquals(before, addr);
        phone.tap("tv_zone_name");
        phone.tap("学校"); // a preset place fills the name
        phone.tap("rl_pos");
        assertEquals("学校", text("tv_zone_name"));
        phone.tap("titlebar_add");
        phone.waitSeconds(1);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // A new zone gets the 200 m radius by default, shown after its name.
        assertEquals("学校（200米）", text("tv_zone_alias"));
        assertEquals(addr, text("tv_zone_addr"));
        assertEquals("星期一二三四五  08:00 - 17:00", text("tv_zone_time"));

        phone.tap("学校（200米）");
        assertEquals("修改安全区域", text("titlebar_title"));
        ((SeekBar) phone.find("sb_radius")).setProgress(200);
        // Ticking day 6 adds 六 to the listed days.
        phone.tap("cb_day_6");
        phone.tap("titlebar_add");
        phone.waitSeconds(1);
        assertEquals("学校（300米）", text("tv_zone_alias"));
        assertEquals("星期一二三四五六  08:00 - 17:00", text("tv_zone_time"));

        phone.hold("学校（300米）");
        // A long press asks before deleting and names the zone.
        assertTrue(phone.screenText().contains("确定要删除“学校”吗？"));
        phone.tap("删除");
        phone.waitSeconds(1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.find("tv_zone_empty") != null);
    }

    @Test
    public void zoneNeedsANameAndADayAndAtLeastAHundredMetres() {
        MoreSettingTest.openMore(phone, server);
        phone.tap("tv_safty_zoon");
        phone.tap("titlebar_add");
        // The second tap on titlebar_add tries to save while the name is still empty.
        phone.tap("titlebar_add");
        assertEquals("请输入安全区域名称", ShadowToast.getTextOfLatestToast());
        phone.tap("tv_zone_name");
        // A name made only of spaces is rejected the same way.
        phone.type("customer_edit", "  ");
        phone.tap("rl_pos");
        phone.tap("titlebar_add");
        assertEquals("请输入安全区域名称", ShadowToast.getTextOfLatestToast());

        phone.tap("tv_zone_name");
        phone.type("customer_edit", "奶奶家");
        phone.tap("rl_pos");
        // The five days that start ticked are unticked, leaving no day chosen.
        for (int i = 1; i <= 5; i++) {
            phone.tap("cb_day_" + i);
        }
        phone.tap("titlebar_add");
        assertEquals("请至少选择一天", ShadowToast.getTextOfLatestToast());
        // The failed save keeps the edit screen open.
        assertTrue(phone.top() instanceof SafeZoneEditActivity);

        ((SeekBar) phone.find("sb_radius")).setProgress(0);
        // The lowest progress, 0, still gives 100 m.
        assertEquals("100米", text("tv_radius"));
    }

    @Test
    public void sendsTheZonesToTheWatchOrSaysItFailed() {
        MoreSettingTest.openMore(phone, server);
        phone.tap("tv_safty_zoon");
        phone.tap("btn_send_zone");
        phone.waitSeconds(1);
        assertEquals("下发成功", ShadowToast.getTextOfLatestToast());
        // The watch's first command carries the zones.
        assertTrue(server.commands(MoreSettingTest.WATCH).get(0).startsWith("update_zone:"));

        // With the watch offline, sending fails with a toast.
        server.watchOnline(MoreSettingTest.WATCH, false);
        phone.tap("btn_send_zone");
        phone.waitSeconds(1);
        assertEquals("下发失败，请重试", ShadowToast.getTextOfLatestToast());
    }
}
