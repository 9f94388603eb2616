/*
 * Tests the message centre tab (消息中心). rows() reads the list's adapter rather than its views, so
 * every entry counts: a day header as "#date" and a log as "title|text". The list loads on another
 * thread, so awaitRows polls for the expected size. The server stamps logs in whole seconds, so
 * later() waits past a second between events to give each its own time and a fixed order.
 */
package com.example.kidproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import com.belratro.serverdata.model.MonitorLogInfo;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.custom.util.ConvertUtil;
import com.example.kidproject.testing.AppTest;
import com.example.kidproject.testing.Phone;
import com.example.secondbracelet.activity.MainPage;
import com.fenleto.SMS_RandLActivityTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class TakeCareDailyTest extends AppTest {

    static final String WATCH = "86c000000001";

    /** The rows of the message centre's list: "#date" for a day header, else "title|text"; none when not shown. */
    public static List<String> rows(Phone phone) {
        ListView list = (ListView) phone.find("lv_logs");
        List<String> rows = new ArrayList<>();
        // The null check makes rows() empty while lv_logs is not on screen, so polling can start
        // before the tab has opened.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            MonitorLogInfo info = (MonitorLogInfo) list.getAdapter().getItem(i);
            // getDateOnly() == 1 marks the header item that stands above a day's logs.
            rows.add(info.getDateOnly() == 1 ? "#" + info.getDate() : info.getT() + "|" + info.getC());
        }
        return rows;
    }

    private static String today() {
        // The expected header is built with the app's own ConvertUtil from the current time in
        // seconds, so it matches the header of logs made during the test.
        return "#" + ConvertUtil.convertToDate(System.currentTimeMillis() / 1000);
    }

    /** Until the list has n rows (it is read on another thread). */
    private void awaitRows(int n) {
        phone.waitUntil(() -> rows(phone).size() == n, 5);
    }

    private void later() throws InterruptedException {
        Thread.sleep(1100); // the server stamps its logs in whole seconds
    }

    @Test
    public void showsTheWatchsLogsFromTheServerAndItsAlertsNewestFirstUnderTheirDay() throws Exception {
        SMS_RandLActivityTest.logIn(phone, server);
        server.watchAlert(WATCH, "low_bat", "电量低");
        phone.push(server.lastPush());
        // The low-battery push shows a window with 关闭, and that window is closed before the next
        // events are made.
        phone.waitUntil(() -> phone.find("关闭") != null, 5);
        phone.tap("关闭");
        later();
        server.watchEvent(WATCH, "notice", "电量通知", "手表电量充足");
        later();
        // The SOS is made on the server and its push is never delivered. It is still listed
        // because the list is read from the server when the tab opens.
        server.watchSos(WATCH, 2);
        phone.tap("消息中心");
        awaitRows(4);
        // the alert is dated by the position it was raised at, the watch's first report
        assertEquals(Arrays.asList(today(), "SOS|宝贝按下了SOS键", "电量通知|手表电量充足", "低电量提醒|电量低"), rows(phone));

        // with the tab open, another event of the watch reloads the list from the server
        later();
        server.watchEvent(WATCH, "notice", "围栏通知", "手表已更新围栏");
        phone.push(server.lastPush());
        awaitRows(5);
        // Index 1 is the first log under the header, so the new event is listed first.
        assertEquals("围栏通知|手表已更新围栏", rows(phone).get(1));
    }

    @Test
    public void playsALogsRecordingAndShowsWhereItHappened() throws Exception {
        SMS_RandLActivityTest.logIn(phone, server);
        // watchSos returns the token of its recording, and the app downloads that recording as
        // sos_<tk>.wav under ConstantParams.recordPath.
        int tk = server.watchSos(WATCH, 2);
        phone.tap("消息中心");
        awaitRows(2);

        phone.tap("播放录音"); // not on the phone yet: downloaded, then played
        ShadowMediaPlayer player = shadowOf(AudioUtils.getMediaPlayer());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(ConstantParams.recordPath + "sos_" + tk + ".wav"), player.getDataSource());
        assertNotNull(phone.find("停止播放"));
        // The recording lasts two seconds, so after two simulated seconds playback has ended and
        // the button reads 播放录音 again.
        phone.waitSeconds(2);
        assertNotNull(phone.find("播放录音"));

        phone.tap("查看位置");
        assertEquals("SOS", ((android.widget.TextView) phone.find("tv_window_title")).getText().toString());
        phone.tap("tv_window_look");
        assertEquals(View.VISIBLE, phone.find("window_map").getVisibility());
        assertTrue(phone.screenText().contains("定位，误差约20米"));
        // 关闭 removes the window, so its title view is no longer found.
        phone.tap("关闭");
        assertNull(phone.find("tv_window_title"));
    }

    @Test
    public void logsWithoutAPositionAreShownWithoutOne() throws Exception {
        SMS_RandLActivityTest.logIn(phone, server);
        long ts = System.currentTimeMillis() / 1000;
        // Only log 92 carries a gps entry under p; the other two have an empty p object.
        String gps = "\"gps\":[{\"longitude\":116.4,\"latitude\":39.9,\"timestamp\":" + ts
                + ",\"range\":20,\"addr\":\"学校\"}]";
        // The list is built from this reply: three logs, ids 93 to 91, all with the same
        // timestamp, newest id first.
        server.replyOnce("logs", 200, "[" + log(93, ts, "通知三", "") + "," + log(92, ts, "通知二", gps)
                + "," + log(91, ts, "通知一", "") + "]");
        phone.tap("消息中心");
        awaitRows(4);
        ListView list = (ListView) phone.find("lv_logs");
        assertEquals(4, list.getAdapter().getCount());
        // Index 0 is the day header, so the loop checks only the three logs. Each log's title is
        // passed as the assertion message, so a failure names the log.
        for (int i = 1; i < 4; i++) { // only 通知二 has a place to look at
            MonitorLogInfo info = (MonitorLogInfo) list.getAdapter().getItem(i);
            assertEquals(info.getT(), info.getT().equals("通知二"), info.getGpsList() != null);
        }
    }

    /**
     * Builds one log in the shape the reply uses: t serves as both title and text, tk is 0, and p
     * wraps the position fields given.
     */
    private static String log(int id, long ts, String t, String p) {
        return "{\"id\":" + id + ",\"ts\":" + ts + ",\"t\":\"" + t + "\",\"c\":\"" + t
                + "\",\"tk\":0,\"p\":{" + p + "}}";
    }

    @Test
    public void editModeDeletesTheChosenEntriesHereAndOnTheServer() throws Exception {
        SMS_RandLActivityTest.logIn(phone, server);
        server.watchEvent(WATCH, "notice", "通知一", "第一条");
        later();
        server.watchEvent(WATCH, "notice", "通知二", "第二条");
        later();
        server.watchEvent(WATCH, "notice", "通知三", "第三条");
        phone.tap("消息中心");
        awaitRows(4);

        phone.tap("编辑");
        // In edit mode, tapping a log's text (第二条) chooses that log, and 确定 confirms the delete.
        phone.tap("第二条");
        phone.tap("删除");
        phone.tap("确定");
        awaitRows(3);
        assertEquals(Arrays.asList(today(), "通知三|第三条", "通知一|第一条"), rows(phone));
        assertNotNull(phone.find("编辑")); // done editing
        later();
        // The push reloads the list from the server, so 通知二 staying away shows it was deleted
        // there as well.
        server.watchEvent(WATCH, "notice", "通知四", "第四条"); // reloads from the server: gone there too
        phone.push(server.lastPush());
        awaitRows(4);
        assertEquals(Arrays.asList(today(), "通知四|第四条", "通知三|第三条", "通知一|第一条"), rows(phone));

        phone.tap("编辑");
        // 全选 chooses every log. Deleting them all leaves no rows, not even the header, and 暂无消息 is
        // shown instead.
        phone.tap("全选");
        phone.tap("删除");
        phone.tap("确定");
        awaitRows(0);
        assertTrue(rows(phone).isEmpty());
        assertNotNull(phone.find("暂无消息"));
    }

    @Test
    public void whileEditingOtherTabsAskFirstAndLeavingGoesToTheTabChosen() throws Exception {
        MainPage main = SMS_RandLActivityTest.logIn(phone, server);
        server.watchEvent(WATCH, "notice", "通知一", "第一条");
        phone.tap("消息中心");
        awaitRows(2);
        phone.tap("编辑");
        phone.tap("第一条");

        // Any other tab asks 确定要退出编辑吗？ while editing. 取消 keeps tab 2 and edit mode, whose button
        // now reads 完成.
        phone.tap("宝贝互动");
        assertNotNull(phone.find("确定要退出编辑吗？"));
        phone.tap("取消");
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertNotNull(phone.find("完成"));
        later();
        server.watchEvent(WATCH, "notice", "通知二", "第二条");
        phone.push(server.lastPush());
        phone.waitSeconds(1);
        assertFalse(dot(main)); // the message centre is open: it takes the news itself

        phone.tap("实时定位");
        // 确定 leaves edit mode and opens the tab that was tapped, 实时定位 at index 0.
        phone.tap("确定");
        assertEquals(0, main.getTabHost().getCurrentTab());
        later();
        server.watchEvent(WATCH, "notice", "通知三", "第三条");
        phone.push(server.lastPush());
        // Away from the message centre, the push sets the dot on its tab. That may not happen at
        // once, so the test polls for it.
        phone.waitUntil(() -> dot(main), 5);
        assertTrue(dot(main)); // now it is not open
        phone.tap("更多"); // edit mode is over: the tabs switch freely
        assertEquals(3, main.getTabHost().getCurrentTab());
        phone.tap("消息中心");
        awaitRows(4);
        assertEquals(Arrays.asList(today(), "通知三|第三条", "通知二|第二条", "通知一|第一条"), rows(phone));
        assertNull(phone.find("cb_log_select")); // nothing was deleted and nothing is chosen any more
    }

    private static boolean dot(MainPage main) {
        // The dot is the imageView2 view of tab 2's view in the tab widget.
        return main.getTabWidget().getChildTabViewAt(2).findViewById(R.id.imageView2).getVisibility() == View.VISIBLE;
    }
}
