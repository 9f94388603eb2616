package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.belratro.db.Device;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.custom.util.FilePreferenceStoreUtil;
import com.example.kidproject.R;
import com.example.kidproject.testing.AppTest;
import com.example.kidproject.testing.Phone;
import com.example.stubserver.StubServer;
import com.example.push.DemoApplication;
import com.fenleto.SMS_RandLActivity;
import com.fenleto.SMS_RandLActivityTest;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The map tab (tab 0 of MainPage) with the child's watches, their positions and the commands. */
public class ConstantlymonitorActivityTest extends AppTest {

    public static final String ACC = "13812345678";
    /** 'c' at index 2: calling supported. */
    static final String PID = "86c000000001";
    /** '3' at index 2: no calling. */
    static final String PID2 = "813000000002";
    /** The position addWatch reports (GPS, 20 m, 90%), as the map shows it corrected (GCJ-02). */
    public static final String FIRST = "39.91013,116.40374附近";

    /**
     * A registered user whose account has these watches (the first the current one) logs in from
     * the launcher: MainPage opens on the map tab (and shows the first position, when it comes).
     * Shared with the tests of the screens the tab opens.
     */
    public static void atMap(StubServer server, Phone phone, String... pids) {
        SMS_RandLActivityTest.logIn(phone, server, pids);
        until(phone, () -> phone.screenText().contains(FIRST));
    }

    /** Lets time pass a little at a time until this holds, at most 10 s: the server's replies come on other threads. */
    public static void until(Phone phone, BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            sleep(30);
        }
        phone.settle();
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    void atMap(String... pids) { atMap(server, phone, pids); }

    /** Lets long simulated times pass quickly: two seconds at a time, with the server's replies let in between. */
    void pass(int seconds) {
        for (int i = 0; i < seconds; i += 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(2, seconds - i)));
            sleep(20);
        }
        phone.settle();
    }

    /** The 11 minutes until the map tab polls the watch's position again. */
    void untilNextPoll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
    }

    AMap map() {
        return ((MapView) phone.find("map")).getMap();
    }

    List<Marker> markers() {
        return ReflectionHelpers.getField(map(), "markers");
    }

    /** A finger taps the map view with this id name at the marker's icon, or at an empty corner for null. */
    static void tapMap(Phone phone, String mapId, Marker m) {
        MapView view = (MapView) phone.find(mapId);
        Point p = m == null ? new Point(5, view.getHeight() - 5) : view.getMap().getProjection().toScreenLocation(m.getPosition());
        phone.tapAt(mapId, p.x, p.y - 2);
        phone.waitSeconds(2);
    }

    void tapMap(Marker m) { tapMap(phone, "map", m); }

    boolean shown(String text) { return phone.screenText().contains(text); }

    /** The text is on the screen (now or once the replies on the way have come). */
    void see(String text) {
        until(phone, () -> shown(text));
        assertTrue("not on the screen: " + text + "\n" + phone.screenText(), shown(text));
    }

    void seeToast(String text) {
        until(phone, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    boolean visible(String id) {
        return phone.find(id) != null && phone.find(id).isShown();
    }

    void notVisible(String id) {
        until(phone, () -> !visible(id));
        assertFalse(visible(id));
    }

    boolean animating(String id) {
        return ((AnimationDrawable) ((ImageView) phone.find(id)).getDrawable()).isRunning();
    }

    String str(int id) { return phone.top().getString(id); }

    /** Opens the child switcher and picks this watch's row (the rows come in the order the watches' info arrived). */
    void pickChild(String pid) {
        phone.tap("layout_children_info");
        ListView list = null;
        for (View w : phone.windows()) {
            if (w instanceof ViewGroup) list = findList((ViewGroup) w, list);
        }
        for (int row = 0; row < list.getCount(); row++) {
            if (((Device) list.getAdapter().getItem(row)).getDevice_id().equals(pid)) {
                list.performItemClick(list.getChildAt(row), row, row);
            }
        }
        phone.settle();
    }

    static ListView findList(ViewGroup g, ListView found) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof ListView && ((ListView) c).getAdapter() instanceof AdapterKidsNameSpinner) found = (ListView) c;
            else if (c instanceof ViewGroup) found = findList((ViewGroup) c, found);
        }
        return found;
    }

    @Test
    public void openingTheTabShowsTheCurrentWatchAndSwitchesTheChild() throws Exception {
        server.addWatch(PID);
        server.addWatch(PID2);
        server.watchReportsPosition(PID2, 39.93, 116.42, 30, 2, 70, "");
        atMap(PID, PID2);
        FilePreferenceStoreUtil prefs = FilePreferenceStoreUtil.getInstance(phone.top());
        String user = prefs.getUsername();
        // the first listed watch is current and stored; a child with no name is "宝贝"; the members are known
        see(FIRST);
        assertEquals(PID, prefs.getCurrentDeviceId(user));
        assertEquals("宝贝 ", ((TextView) phone.find("spin_children")).getText().toString());
        assertEquals("爸爸", DemoApplication.getInstance().getRelation(PID, user));
        assertEquals("爸爸", DemoApplication.getInstance().getRelation(PID2, user));

        pickChild(PID2);
        assertEquals(PID2, prefs.getCurrentDeviceId(user));
        see("39.93000,116.42000附近");
        assertFalse(shown(FIRST));
        // the commands now go to the watch picked
        phone.tap("n_g");
        assertTrue(server.commands(PID2).get(0).startsWith("normal_loc:"));
        assertTrue(server.commands(PID).isEmpty());
        // no switching while a command runs
        pickChild(PID);
        seeToast("设备正在执行, 无法切换设备");
        assertEquals(PID2, DemoApplication.getInstance().deviceId);
    }

    @Test
    public void aFailedDeviceListOffersARetryAndA401LogsOut() throws Exception {
        server.replyOnce("dev/list", 503, "{}");
        atMap(PID);
        see(str(R.string.server_error));
        assertFalse(shown(FIRST));
        phone.tap(str(R.string.ok));
        see(FIRST);

        // the stored session is refused when the app is opened again: the user is logged out
        phone.back();
        phone.back();
        server.dropTokens();
        phone.launch();
        seeToast("用户名或密码出错！");
        until(phone, () -> phone.top() instanceof SMS_RandLActivity);
        assertTrue(phone.top() instanceof SMS_RandLActivity);
    }

    @Test
    public void positionsArePolledAndDrawnWithTheirInfoAndTrack() throws Exception {
        atMap(PID);
        // the first fix: a GPS position, corrected to the map's datum, with its window and circle
        see(FIRST);
        see(str(R.string.gps_loc));
        see(" 90%");
        assertTrue(phone.screenText().matches("(?s).*\n\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
        List<Circle> circles = ReflectionHelpers.getField(map(), "circles");
        assertEquals(20, circles.get(0).getRadius(), 0);

        // every 11 minutes the watch's newest position is fetched; WiFi and LBS positions are not corrected
        server.watchReportsPosition(PID, 39.9105, 116.4040, 30, 2, 55, "");
        untilNextPoll();
        see("39.91050,116.40400附近");
        see(str(R.string.wifi_loc));
        see(" 55%");
        server.watchReportsPosition(PID, 39.9110, 116.4045, 900, 4, 15, "");
        untilNextPoll();
        see(str(R.string.cdma_loc) + "\n" + str(R.string.loc_accuracy) + 500);
        assertEquals(500, circles.get(circles.size() - 1).getRadius(), 0);
        List<Polyline> lines = ReflectionHelpers.getField(map(), "polylines");
        assertEquals(3, lines.get(lines.size() - 1).getPoints().size());

        // a tap on the first marker opens its window; a tap on the map closes it
        tapMap(markers().get(0));
        see(FIRST);
        assertFalse(shown(" 15%"));
        tapMap(null);
        assertFalse(shown("附近"));
    }

    @Test
    public void positionsPushedInTheBackgroundShowWhenTheNotificationIsOpened() throws Exception {
        atMap(PID);
        phone.tap("n_g");
        phone.home();
        server.watchReportsPosition(PID, 39.9105, 116.4040, 30, 2, 55, "学校");
        phone.push(server.lastPush());
        until(phone, () -> DemoApplication.getInstance().locBeans.size() > 0);
        assertFalse(shown("39.91050,116.40400附近"));
        phone.openNotification();
        see("39.91050,116.40400附近");
        see(" 55%");
    }

    @Test
    public void locateShowsTheAnswerAndBlocksOtherCommandsMeanwhile() throws Exception {
        atMap(PID);
        phone.tap("n_g");
        seeToast(str(R.string.cmd_sent_success));
        assertTrue(visible("progressBar1"));
        phone.tap("n_r");
        seeToast(str(R.string.cmd_excuting));
        assertEquals(1, server.commands(PID).size());

        server.watchReportsPosition(PID, 39.9105, 116.4040, 30, 2, 55, "");
        phone.push(server.lastPush());
        see("39.91050,116.40400附近");
        notVisible("progressBar1");
        phone.tap("f_g");
        seeToast(str(R.string.cmd_sent_success));
    }

    @Test
    public void commandsWithoutAnAnswerEndAsWritten() throws Exception {
        atMap(PID);
        // locate, no answer: the fetch at 25 s gives the last known position and ends the command
        phone.tap("n_g");
        pass(26);
        notVisible("progressBar1");
        see(FIRST);
        // no position to be had: both fetches fail, and at 60 s the command gives up
        phone.tap("n_g");
        server.failRequests(2);
        pass(26);
        seeToast(str(R.string.get_loc_fail));
        pass(35);
        seeToast(str(R.string.getinfo_fail));
        // listen, no recording: the tenth poll for it ends the command
        phone.tap("n_r");
        pass(125);
        see(str(R.string.recording));
        pass(10);
        seeToast(str(R.string.get_rec_fail));
        see(str(R.string.rec_fail));
        phone.tap("n_g");
        seeToast(str(R.string.cmd_sent_success));
    }

    @Test
    public void listenFetchesTheRecordingAndPlaysItFromTheInfoWindow() throws Exception {
        atMap(PID);
        phone.tap("n_r");
        seeToast("远程监听开始, 等待手表回复");
        assertTrue(animating("image_record"));

        int tk = server.watchRecords(PID, 8);
        phone.push(server.lastPush());
        see(str(R.string.rec_success));
        File file = new File(ConstantParams.recordPath + "rec_" + tk + ".wav");
        assertTrue(file.length() > 0);
        assertFalse(animating("image_record"));

        phone.tap("play_record");
        assertTrue(animating("img_battery"));
        MediaPlayer player = AudioUtils.getMediaPlayer();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
    }

    @Test
    public void everyEmergencyLocateFetchesThreeTimesAndEndsAt63s() throws Exception {
        atMap(PID);
        String[] lat = { "39.91050", "39.91100" };
        for (int run = 0; run < 2; run++) {
            phone.tap("f_g");
            assertTrue(visible("progressBar3"));
            phone.tap("n_g");
            seeToast(str(R.string.cmd_excuting));
            pass(45);
            server.watchReportsPosition(PID, Double.parseDouble(lat[run]), 116.4040, 30, 2, 55, "");
            pass(20);
            see(lat[run] + ",116.40400附近");
            assertFalse(visible("progressBar3"));
        }
    }

    @Test
    public void anOfflineWatchEndsEachCommandAtOnce() throws Exception {
        atMap(PID);
        server.watchOnline(PID, false);
        phone.tap("f_g");
        notVisible("progressBar3");
        phone.tap("n_g");
        seeToast(str(R.string.cmd_sent_success));
        notVisible("progressBar1");
        phone.tap("n_r");
        until(phone, () -> !animating("image_record"));
        assertFalse(animating("image_record"));
        // the window shows the battery again, not a recording
        tapMap(null);
        tapMap(markers().get(0));
        see(" 90%");
        assertFalse(shown(str(R.string.recording)));
        assertEquals("[urgent_loc:0, normal_loc:0, record:0]", server.commands(PID).toString());
    }

    @Test
    public void callRingsTheWatchThatSupportsIt() throws Exception {
        atMap(PID, PID2);
        until(phone, () -> !"".equals(DemoApplication.getInstance().simCode));
        phone.tap("ib_call");
        Intent call = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + new JSONObject(server.deviceInfo(PID)).getString("sim_code"), call.getDataString());
        pickChild(PID2);
        phone.tap("ib_call");
        seeToast("该手表不支持打电话");
    }
}
