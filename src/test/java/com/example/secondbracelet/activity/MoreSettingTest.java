/*
 * Tests the More tab after a log-in with one bound watch. openMore, which SafeZoneListTest also
 * uses, returns the tab's activity taken from the main page. The tab's activity is not the top
 * activity; phone.top() stays MainPage. The tests check that the header is read again when the
 * current watch changes and that the AR card link offers a download. They also check the two-press
 * exit timed by the wall clock, that the award and runner screens open and close, and that watch
 * info is fetched again after the log-in fetch fails.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;
import com.belratro.db.SQLiteDBHelper;
import com.example.kidproject.testing.AppTest;
import com.example.kidproject.testing.Phone;
import com.example.stubserver.StubServer;
import com.fenleto.SMS_RandLActivityTest;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MoreSettingTest extends AppTest {

    /** The watch the logged-in user has (SMS_RandLActivityTest.logIn binds it as "爸爸"). */
    public static final String WATCH = "86c000000001";

    /** The user logs in (one watch) and opens the More tab. */
    public static MoreSetting openMore(Phone phone, StubServer server) {
        MainPage main = SMS_RandLActivityTest.logIn(phone, server);
        phone.tap("更多");
        // The tab runs inside MainPage, so its activity is reached through the main page, not
        // through phone.top().
        return (MoreSetting) main.getCurrentActivity();
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void headerFollowsTheCurrentWatch() {
        openMore(phone, server);
        // A second watch is bound on the server after log-in, so it only shows up once the manager
        // list is read again.
        server.bindWatch(SMS_RandLActivityTest.PHONE, "86c000000002", "妈妈");
        phone.tap("tv_details");
        phone.type("babyinfo_grade", "三年级");
        phone.tap("babyinfo_save");
        phone.waitSeconds(1);
        // The grade is saved for the current watch, the one bound as 爸爸.
        assertEquals("年级：三年级", text("tv_baby_grade"));

        // the other watch becomes the current one: the header is read again for it
        phone.tap("ll_manager");
        phone.waitSeconds(1);
        // Switching to the 妈妈 watch must replace the header, not keep the 爸爸 watch's grade.
        phone.tap("我是宝贝的：妈妈");
        phone.waitSeconds(1);
        assertFalse(text("tv_baby_grade").contains("三年级"));
        phone.tap("ll_manager");
        phone.waitSeconds(1);
        phone.tap("我是宝贝的：爸爸");
        phone.waitSeconds(1);
        // Switching back reads the saved grade again.
        assertEquals("年级：三年级", text("tv_baby_grade"));
    }

    @Test
    public void arCardOffersTheDownloadWhenItsAppIsMissing() {
        openMore(phone, server);
        phone.tap("tv_card");
        assertTrue(phone.screenText().contains("检测到您的手机未安装“AR奇幻卡”应用，是否下载？"));
        phone.tap("下载");
        // The last intent the app sent outside itself is the download request.
        Intent opened = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.vendor.example/download/AR card.apk", opened.getDataString());
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesTheApp() throws InterruptedException {
        MoreSetting more = openMore(phone, server);
        phone.back();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // MoreSetting times the presses with the wall clock
        // More than two seconds passed since the first press, so this one counts as a first press
        // again and the app stays open.
        phone.back();
        assertFalse(more.isFinishing());
        // A second press within two seconds closes the app, leaving no activity on top.
        phone.back();
        assertNull(phone.top());
        assertTrue(more.isFinishing());
    }

    @Test
    public void awardAndRunnerScreensOpenWithTheirTitleAndGoBack() {
        openMore(phone, server);
        phone.tap("tv_award");
        assertTrue(phone.top() instanceof AwardActivity);
        assertEquals("宝贝奖励", text("titlebar_title"));
        phone.tap("titlebar_back");
        phone.tap("tv_run");
        assertTrue(phone.top() instanceof BabyRunnerActivity);
        assertEquals("宝贝跑步", text("titlebar_title"));
        phone.tap("titlebar_back");
        assertTrue(phone.top() instanceof MainPage);
    }

    @Test
    public void watchInfoFetchedByTheTabAfterTheFirstFetchFailedIsKept() {
        // Only the first sync_from request fails. A later fetch by the tab must still store the
        // watch info.
        server.replyOnce("file/sync_from", 503, ""); // the fetch at log-in fails
        openMore(phone, server);
        phone.waitSeconds(1);
        // The database is read directly to see what was stored for the watch.
        Cursor c = SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication())
                .rawQuery("select qr_code from device_table where devID = ?", new String[] {WATCH});
        assertTrue(c.moveToFirst());
        // The stub server gives each watch the code "QR" followed by its id.
        assertEquals("QR" + WATCH, c.getString(0));
        c.close();
    }
}
