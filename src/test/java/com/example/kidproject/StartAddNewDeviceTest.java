package com.example.kidproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.kidproject.testing.AppTest;
import com.example.secondbracelet.activity.MainPage;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 添加手表: opened by the map tab when the account has no watch. */
public class StartAddNewDeviceTest extends AppTest {

    static final String PID = "86c000000001";

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anAccountWithoutAWatchAddsOneAndTheMapShowsIt() throws Exception {
        server.addAccount("13812345678", "secret1");
        server.addWatch(PID);
        phone.launch();
        phone.waitSeconds(3);
        phone.swipe("vp_guide");
        phone.swipe("vp_guide");
        phone.tap("btn_guide_start");
        phone.type("et_account", "13812345678");
        phone.type("et_password", "secret1");
        phone.tap("btn_submit");
        phone.waitSeconds(2);
        assertTrue(phone.top() instanceof StartAddNewDevice);
        assertTrue(phone.screenText().contains(phone.top().getString(R.string.adddev_nodevice_tip)));

        // rules: an id is needed, and the server must know it
        phone.tap("adddev_add");
        assertEquals(phone.top().getString(R.string.adddev_id_empty), toast());
        phone.type("adddev_id", "86c000000009");
        phone.tap("adddev_add");
        assertEquals(phone.top().getString(R.string.adddev_fail) + "(404)", toast());

        phone.type("adddev_id", PID);
        phone.type("adddev_relation", "妈妈");
        phone.tap("adddev_add");
        assertTrue(server.isBound("13812345678", PID));
        assertTrue(phone.screenText().contains(phone.top().getString(R.string.adddev_wait_bind)));
        // the watch confirms: the bind push ends the screen and the main page starts anew with the watch
        phone.push(server.lastPush());
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof MainPage);
        assertEquals(phone.top().getString(R.string.adddev_success), toast());
        assertTrue(phone.screenText().contains("39.91013,116.40374附近"));
        assertFalse(phone.screenText().contains(phone.top().getString(R.string.adddev_nodevice_tip)));
    }
}
