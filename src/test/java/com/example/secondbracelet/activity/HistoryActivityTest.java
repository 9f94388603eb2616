package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.example.kidproject.R;
import com.example.kidproject.testing.AppTest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 历史轨迹, opened from the map tab's history icon: the current watch's positions of today. */
public class HistoryActivityTest extends AppTest {

    static final String PID = ConstantlymonitorActivityTest.PID;

    @Test
    public void historyDrawsTodaysPositionsAndShowsOneWhenTapped() throws Exception {
        ConstantlymonitorActivityTest.atMap(server, phone, PID);
        server.watchReportsPosition(PID, 39.9105, 116.4040, 30, 2, 55, "学校");
        server.watchReportsPosition(PID, 39.9110, 116.4045, 30, 2, 50, "公园");
        phone.tap("i_setting");
        assertTrue(phone.top() instanceof HistoryActivity);
        AMap map = ((MapView) phone.find("history_map")).getMap();
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        ConstantlymonitorActivityTest.until(phone, () -> markers.size() == 3);
        assertTrue(phone.screenText().contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

        // the watch's three positions of the day, oldest first, joined by a line
        List<Polyline> lines = ReflectionHelpers.getField(map, "polylines");
        assertEquals(3, markers.size());
        assertEquals(3, lines.get(0).getPoints().size());
        assertEquals(39.9110, markers.get(2).getPosition().latitude, 1e-9);

        // a tap on a marker shows its time and address
        ConstantlymonitorActivityTest.tapMap(phone, "history_map", markers.get(1));
        assertTrue(phone.screenText().matches("(?s).*\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n学校\n.*"));

        // back on the map; a failed request says so
        phone.tap("history_back");
        assertTrue(phone.top() instanceof MainPage);
        server.replyOnce("dev/history", 500, "{}");
        phone.tap("i_setting");
        String fail = phone.top().getString(R.string.history_fail);
        ConstantlymonitorActivityTest.until(phone, () -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
    }
}
