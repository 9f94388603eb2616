/*
 * Tests the watch list that ll_manager opens from the more page. rows() turns the list into one
 * text line per row (name, relation and a 当前 marker on the current watch), so each test compares
 * the whole list as one string.
 */
package com.example.kidproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.example.kidproject.testing.AppTest;
import com.example.secondbracelet.activity.MoreSettingTest;
import com.fenleto.SMS_RandLActivityTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ManageBabyActivityTest extends AppTest {

    /** Each row of the list: "relation / current marker shown". */
    private String rows() {
        ListView list = (ListView) phone.find("lv_baby");
        StringBuilder sb = new StringBuilder();
        // getChildCount counts the row views the ListView has laid out, not the adapter's items,
        // so a row scrolled out of view would be missing from the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            sb.append(((TextView) row.findViewById(R.id.tv_baby_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_baby_relation)).getText())
                    .append(row.findViewById(R.id.tv_baby_current).getVisibility() == View.VISIBLE ? " 当前" : "")
                    .append('\n');
        }
        return sb.toString();
    }

    @Test
    public void listsTheWatchesWithMyRelationAndSwitchesTheCurrentOne() {
        MoreSettingTest.openMore(phone, server);
        // This binding exists only on the server, so the list shows its row only if the list is
        // loaded from the server when it opens.
        server.bindWatch(SMS_RandLActivityTest.PHONE, "86c000000002", "妈妈"); // added on another phone
        phone.tap("ll_manager");
        phone.waitSeconds(1);
        assertEquals("宝贝 我是宝贝的：爸爸 当前\n宝贝 我是宝贝的：妈妈\n", rows());

        // Tapping the row that is not current makes that watch current, toasts its name and
        // returns to MainPage. Reopening the list then shows the marker on the 妈妈 row.
        phone.tap("我是宝贝的：妈妈");
        assertEquals("当前宝贝：宝贝", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof com.example.secondbracelet.activity.MainPage);
        phone.tap("ll_manager");
        phone.waitSeconds(1);
        assertEquals("宝贝 我是宝贝的：爸爸\n宝贝 我是宝贝的：妈妈 当前\n", rows());
    }

    @Test
    public void addsAWatchFromTheList() {
        MoreSettingTest.openMore(phone, server);
        server.addWatch("86c000000003");
        phone.tap("ll_manager");
        phone.tap("titlebar_add");
        phone.type("adddev_id", "86c000000003");
        phone.type("adddev_relation", "奶奶");
        phone.tap("adddev_add");
        phone.waitSeconds(1);
        // Adding the watch is not enough for it to be listed: it appears only after the push the
        // server queued for the watch is delivered.
        phone.push(server.lastPush()); // the watch confirms
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof ManageBabyActivity);
        assertEquals("宝贝 我是宝贝的：爸爸 当前\n宝贝 我是宝贝的：奶奶\n", rows());
    }
}
