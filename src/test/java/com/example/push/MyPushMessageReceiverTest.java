/*
 * Tests how the app handles pushes from the stub server. Alerts and recordings pop up inside the
 * app or become notifications, depending on whether the app is in front and showing that watch.
 * Recordings are saved as files, command answers are stored in the local database, and tab dots
 * are set or cleared. Each test logs in through SMS_RandLActivityTest.logIn, makes the server
 * produce an event, and hands server.lastPush() (or a hand-built push) to phone.push. It then
 * waits with await or waitSeconds and checks windows, notifications, files or stored rows through
 * the helpers.
 */
package com.example.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import com.belratro.db.SQLiteDBHelper;
import com.belratro.db.TimeLineDBManager;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.example.kidproject.R;
import com.example.kidproject.TakeCareDailyTest;
import com.example.kidproject.testing.AppTest;
import com.example.secondbracelet.activity.MainPage;
import com.example.secondbracelet.activity.TimeLineBean;
import com.fenleto.SMS_RandLActivityTest;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MyPushMessageReceiverTest extends AppTest {

    /**
     * Id of the watch the tests treat as the one shown after logIn; pushes about any other id, as
     * in the background test, count as another watch.
     */
    static final String WATCH = "86c000000001";

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** "title|text" of the notification with this id, or null. */
    private String notification(int id) {
        // Gives "title|text" from the notification's extras, e.g. "低电量提醒|电量低"; a missing extra
        // becomes the text "null" through string concatenation.
        Notification n = shadowOf(notifications()).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Lets the app work, on its other threads too, until the condition holds (at most 5 s). */
    private void await(BooleanSupplier done) {
        phone.waitUntil(done, 5);
    }

    private String shown(String idName) {
        // A view absent from every window gives null, which await conditions use to mean that the
        // popup is not shown; the view found is cast to TextView.
        View v = phone.find(idName);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private boolean dot(MainPage main, int tab) {
        // Reads the imageView2 child of the tab's indicator view; the tests use tab 1 for the chat
        // tab and tab 2 for the message tab.
        return main.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.imageView2).getVisibility() == View.VISIBLE;
    }

    /** Titles of the command results stored on the phone (not from the server's log list), oldest first. */
    private List<String> storedResults() {
        List<String> titles = new ArrayList<>();
        // logid = 0 keeps only rows the phone stored itself; each row becomes "title:tk", e.g.
        // "主动定位:201", in insertion order by id.
        Cursor c = SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication()).rawQuery(
                "select title, tk from remote_monitor_msg_table where did = ? and logid = 0 order by id", new String[] {WATCH});
        while (c.moveToNext()) titles.add(c.getString(0) + ":" + c.getInt(1));
        c.close();
        return titles;
    }

    @Test
    public void anAlertIsKeptOnceAndPopsUpWithItsPlace() throws Exception {
        SMS_RandLActivityTest.logIn(phone, server);
        server.watchAlert(WATCH, "arrive", "宝贝到达学校");
        String push = server.lastPush();
        phone.push(push);
        // The push is handled on other threads, so the test waits until the popup title appears
        // instead of checking at once.
        await(() -> shown("tv_window_title") != null);
        assertEquals("到达提醒", shown("tv_window_title"));
        assertEquals("宝贝到达学校", shown("tv_window_content"));
        phone.tap("查看位置");
        // The actual place text is the assertion message, so a failure shows what was displayed.
        assertTrue(shown("tv_window_place"), shown("tv_window_place").endsWith("定位，误差约20米"));
        phone.tap("关闭");
        assertEquals(0, shadowOf(notifications()).size()); // in the app, about the watch shown: no notification

        phone.push(push); // the same push again
        // Nothing is expected to appear, so a fixed one-second wait stands in for a condition to
        // await.
        phone.waitSeconds(1);
        assertNull(phone.find("tv_window_title"));
        phone.tap("消息中心");
        await(() -> !TakeCareDailyTest.rows(phone).isEmpty());
        // Exactly one arrival row in the message list proves the repeated push was not stored
        // again.
        assertEquals(1, TakeCareDailyTest.rows(phone).stream().filter(r -> r.startsWith("到达提醒|")).count());
    }

    @Test
    public void inTheBackgroundAlertsAndRecordingsAreNotifiedAndOpenTheirTab() throws Exception {
        MainPage main = SMS_RandLActivityTest.logIn(phone, server);
        server.bindWatch(SMS_RandLActivityTest.PHONE, "86c000000002", "爸爸");
        // While the app is in front, an alert about a watch other than the one shown gets
        // notification id 20 and no popup.
        server.watchAlert("86c000000002", "low_bat", "电量低"); // another watch than the one shown: notified only
        phone.push(server.lastPush());
        phone.waitSeconds(1);
        assertNull(phone.find("tv_window_title"));
        assertEquals("低电量提醒|电量低", notification(20));

        phone.home();
        server.watchAlert(WATCH, "attend_loc", "到校");
        phone.push(server.lastPush());
        phone.waitSeconds(1);
        // Once the app is in the background, an alert about the shown watch also uses id 20, and
        // its text replaces the earlier one.
        assertEquals("考勤提醒|考勤成功", notification(20));
        // The returned token names the recording file, sos_<tk>.wav, which must exist once
        // notification 12 is posted.
        int tk = server.watchSos(WATCH, 3);
        phone.push(server.lastPush());
        await(() -> notification(12) != null);
        assertEquals("SOS录音提醒|您的宝贝发来紧急求救录音，建议您立即收听", notification(12));
        assertTrue(new File(ConstantParams.recordPath + "sos_" + tk + ".wav").exists());

        shadowOf(notifications()).getNotification(20).contentIntent.send();
        await(() -> TakeCareDailyTest.rows(phone).size() == 3);
        assertEquals(2, main.getTabHost().getCurrentTab());
        List<String> rows = TakeCareDailyTest.rows(phone);
        // Only rows from index 1 on are compared; there the SOS row comes before the attendance
        // row, though the attendance alert was pushed first.
        assertEquals(Arrays.asList("SOS|宝贝按下了SOS键", "考勤提醒|考勤成功"), rows.subList(1, rows.size()));

        phone.home();
        shadowOf(notifications()).getNotification(12).contentIntent.send();
        phone.waitSeconds(1);
        // Opening notification 12 selects tab 1, both in the TabHost and in MainPage's static
        // currentTab.
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertEquals(1, MainPage.currentTab);
    }

    @Test
    public void anAlertWhenTheAppHasNoTaskIsNotified() {
        MainPage main = SMS_RandLActivityTest.logIn(phone, server);
        main.finish();
        phone.settle();
        // An empty task list from ActivityManager makes the app look as if no task of its own is
        // running.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.emptyList()); // the activities are closed: the app has no task
        server.watchAlert(WATCH, "low_bat", "电量低");
        phone.push(server.lastPush());
        // Checked straight after phone.push, with no wait.
        assertEquals("低电量提醒|电量低", notification(20));
    }

    @Test
    public void aRecordingThatCannotBeWrittenIsNotifiedAsFailed() throws Exception {
        SMS_RandLActivityTest.logIn(phone, server);
        phone.tap("监听");
        phone.home();
        int recorded = server.watchRecords(WATCH, 3);
        // A directory created at the recording's file path keeps the download from being written
        // there.
        assertTrue(new File(ConstantParams.recordPath + "rec_" + recorded + ".wav").mkdirs()); // a folder is in its way
        phone.push(server.lastPush());
        await(() -> notification(1) != null);
        assertEquals("录音消息|录音失败", notification(1));
        // Id 2 holds the success notification (see the next test), so it must stay absent when the
        // write fails.
        assertNull(notification(2));
    }

    /** A push about the watch as the server words it, for a result the test sets up on the server itself. */
    private void push(String cb) {
        // cb has the form "status:command:token", e.g. "0:normal_loc:201"; title and description
        // are left empty, and id and f both name WATCH.
        phone.push("{\"title\":\"\",\"description\":\"\",\"id\":\"" + WATCH + "\",\"cb\":\"" + cb + "\",\"f\":\"" + WATCH + "\"}");
    }

    @Test
    public void listenLocateAndEmergencyAnsweredInTheBackgroundAreStoredAndNotified() throws Exception {
        SMS_RandLActivityTest.logIn(phone, server);
        phone.tap("监听");
        phone.home();
        int recorded = server.watchRecords(WATCH, 3);
        phone.push(server.lastPush());
        await(() -> notification(2) != null);
        assertEquals("录音消息|录音成功", notification(2));
        assertTrue(new File(ConstantParams.recordPath + "rec_" + recorded + ".wav").exists());

        // the map still waits for its listen command, so the other answers come for commands of another phone
        server.watchReportsPosition(WATCH, 39.9105, 116.4040, 30, 2, 55, "");
        push("0:normal_loc:201");
        await(() -> notification(4) != null);
        assertEquals("定位消息|宝贝在39.91050,116.40400附近", notification(4));
        server.watchReportsPosition(WATCH, 39.9205, 116.4140, 30, 2, 55, "");
        // Clearing first makes the following await wait for the new notification 4, not pass on
        // the old one.
        notifications().cancelAll(); // the user clears them
        push("0:urgent_loc:202");
        await(() -> notification(4) != null);
        assertEquals("定位消息|宝贝在39.92050,116.41400附近", notification(4));
        notifications().cancelAll();
        push("0:record_loc:203"); // a position the watch reports by itself: notified, not a command's result
        await(() -> notification(4) != null);
        // The record_loc answer was notified but is missing here: only the listen, locate and
        // emergency-locate answers are stored.
        assertEquals(Arrays.asList("主动录音:" + recorded, "主动定位:201", "紧急定位:202"), storedResults());
    }

    @Test
    public void recordingsPopUpAndPlayingOneStopsTheOtherScreensPlayer() throws Exception {
        MainPage main = SMS_RandLActivityTest.logIn(phone, server);
        server.watchSos(WATCH, 3);
        phone.tap("消息中心");
        await(() -> phone.find("播放录音") != null);
        phone.tap("播放录音");
        // The SOS recording is playing in the message tab before the voice push arrives.
        assertNotNull(phone.find("停止播放"));

        int tk = server.watchSendsVoice(WATCH, 2);
        phone.push(server.lastPush());
        await(() -> shown("tv_window_content") != null);
        assertEquals("您的宝贝发来一段最新录音。", shown("tv_window_content"));
        // A plain voice recording's popup lacks the SOS icon shown for SOS recordings later in
        // this test.
        assertNull(phone.find("iv_window_sos"));
        phone.tap("ll_window_record");
        // The popup plays hello_<tk>.wav through the MediaPlayer that AudioUtils shares between
        // screens.
        assertEquals(DataSource.toDataSource(ConstantParams.recordPath + "hello_" + tk + ".wav"),
                shadowOf(AudioUtils.getMediaPlayer()).getDataSource());
        MediaPlayer player = AudioUtils.getMediaPlayer();
        assertTrue(player.isPlaying());
        // The message tab's stop button is gone, so its player gave way to the popup's.
        assertNull(phone.find("停止播放")); // the log tab was told (refresh_or_stop_record)
        phone.tap("关闭");
        // Closing the popup leaves the player in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(dot(main, 1)); // heard: the chat tab's dot goes

        push("1:hello_record:" + tk);
        phone.waitSeconds(1);
        assertNull(phone.find("tv_window_title")); // status 1: nothing to fetch
        server.watchSos(WATCH, 3);
        phone.push(server.lastPush());
        await(() -> shown("tv_window_content") != null);
        assertEquals("您的宝贝发来紧急求救录音。", shown("tv_window_content"));
        assertNotNull(phone.find("iv_window_sos"));
        // Finishing MainPage and settling must take the open SOS popup with it.
        main.finish(); // MainPage ends (as at log-out): its popup goes with it
        phone.settle();
        assertNull(phone.find("tv_window_title"));
    }

    /** The token the server gave the message sent from the chat, once the app has it. */
    private String sentToken() {
        List<TimeLineBean> sent = TimeLineDBManager.getInstance(RuntimeEnvironment.getApplication()).query(WATCH, 0);
        // Gives "" while the message has no row or no token yet, so await can test isEmpty and
        // parseInt only runs on a real token.
        return sent.isEmpty() || sent.get(0).getToken() == null ? "" : sent.get(0).getToken();
    }

    @Test
    public void readReceiptsAndOtherEventsMarkTheirTab() throws Exception {
        MainPage main = SMS_RandLActivityTest.logIn(phone, server);
        phone.tap("宝贝互动");
        phone.waitSeconds(1);
        phone.type("edit_input", "你好");
        phone.tap("send_text");
        await(() -> !sentToken().isEmpty());
        int tk = Integer.parseInt(sentToken());
        // A report with status "0" for this token marks the chat message as read.
        server.watchReportsMessage(WATCH, tk, "0");
        phone.push(server.lastPush());
        await(() -> phone.find("已读") != null);
        assertNotNull(phone.find("已读"));

        phone.tap("实时定位");
        // Away from the chat tab, a report with status "1" sets the chat tab's dot (tab 1) but not
        // the message tab's.
        server.watchReportsMessage(WATCH, tk, "1");
        phone.push(server.lastPush());
        await(() -> dot(main, 1));
        assertTrue(dot(main, 1));
        assertFalse(dot(main, 2));
        server.watchEvent(WATCH, "notice", "围栏通知", "手表已更新围栏");
        phone.push(server.lastPush());
        phone.waitSeconds(1);
        assertTrue(dot(main, 2));
        // Tapping the marked tab makes it fetch from the server, which clears its dot and brings
        // the notice as the second row.
        phone.tap("消息中心"); // the dot makes the tab ask the server
        await(() -> TakeCareDailyTest.rows(phone).size() == 2);
        assertFalse(dot(main, 2));
        assertEquals("围栏通知|手表已更新围栏", TakeCareDailyTest.rows(phone).get(1));
    }
}
