/*
 * Base class for the app tests. Before each test it resets the app's static state, starts a new
 * StubServer and a Phone that uses it, and it stops the server after the test. Phone output is
 * quiet unless the system property test.verbose is true.
 */
package com.example.kidproject.testing;

import com.belratro.db.EnglishWordDBManager;
import com.belratro.db.SQLiteDBHelper;
import com.belratro.db.TimeLineDBManager;
import com.belratro.db.UserAccount;
import com.ccl.view.MessageWindow;
import com.custom.util.AudioUtils;
import com.custom.util.ManageBabyUtil;
import com.custom.util.PublicMember;
import com.custom.util.StoreMonitorLog;
import com.example.push.Utils;
import com.example.secondbracelet.activity.ConstantlymonitorActivity;
import com.example.secondbracelet.activity.InteractiveBabyActivity;
import com.example.secondbracelet.activity.MainPage;
import com.example.secondbracelet.fragment.LearninglFragment;
import com.example.stubserver.StubServer;
import com.solvefen.util.UpgradeManager;
import com.zendatro.API.CSSApi;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A test of the app as a user runs it: the stand-in server is up and the phone is quiet. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Phone phone;

    @Before
    public void startServer() throws Exception {
        // installAnew runs before the server and phone are made, so nothing they start can see the
        // last test's singletons.
        installAnew();
        server = StubServer.start();
        phone = new Phone(server);
        // Boolean.getBoolean reads a system property, so running with -Dtest.verbose=true shows
        // the phone's output.
        phone.quiet = !Boolean.getBoolean("test.verbose");
    }

    /**
     * Each test is a fresh install. Robolectric keeps the app's classes loaded from one test to the next,
     * so the app's singletons and static flags would keep the last test's context, database and state.
     */
    public static void installAnew() {
        // The database helper is closed before its field is cleared, so the last test's database
        // is not left open while the new test runs.
        SQLiteDBHelper db = ReflectionHelpers.getStaticField(SQLiteDBHelper.class, "mInstance");
        if (db != null) db.close();
        for (Class<?> c : new Class<?>[] {SQLiteDBHelper.class, TimeLineDBManager.class, EnglishWordDBManager.class}) {
            // Each of these three classes keeps its single instance in a static field named
            // mInstance; clearing the field drops the instance kept from the last test.
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        }
        ReflectionHelpers.setStaticField(StoreMonitorLog.class, "storeMonitorLog", null);
        ReflectionHelpers.setStaticField(UserAccount.class, "sqliteDBHelper", null);
        ReflectionHelpers.setStaticField(ManageBabyUtil.class, "manageBabyUtil", null);
        ReflectionHelpers.setStaticField(AudioUtils.class, "mediaPlayer", null);
        ReflectionHelpers.setStaticField(AudioUtils.class, "mAudioUtils", null);
        ReflectionHelpers.setStaticField(MessageWindow.class, "recordAnim", null);
        ReflectionHelpers.setStaticField(UpgradeManager.class, "excuting", false);
        // With hostPorts null and hostNumber 0, getApiHost, getFileHost and getGetTokenHost fall
        // back to the first base URI until the host list is read again.
        ReflectionHelpers.setStaticField(CSSApi.class, "hostPorts", null);
        ReflectionHelpers.setStaticField(CSSApi.class, "hostNumber", 0);
        // These public static flags are plain assignments that put each flag back to the value a
        // fresh start has, so no screen sees the last test's mode, tab or cache.
        MainPage.currentTab = 0;
        InteractiveBabyActivity.needReFresh = false;
        InteractiveBabyActivity.isTouch = false;
        ConstantlymonitorActivity.server_token = 0;
        PublicMember.isEmergency = false;
        PublicMember.needToRefreshDB = false;
        PublicMember.isGetLocOnce = false;
        PublicMember.isSos = false;
        PublicMember.refreshRemoteMonitor = false;
        LearninglFragment.beanList = null;
        Utils.logStringCache = "";
    }

    @After
    public void stopServer() {
        // The server is stopped after each test, so the next test's @Before starts a new one.
        server.stop();
    }
}
