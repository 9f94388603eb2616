/*
 * Drives the add-watch screen from an account with no watch. The map tab opens the screen, and the
 * id rules are checked by their toasts. A known id is then bound on the server, and the bind push
 * returns the app to MainPage with the watch on the map.
 */
package com.example.kidproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.kidproject.testing.AppTest;
import com.example.secondbracelet.activity.ConstantlymonitorActivityTest;
import com.example.secondbracelet.activity.MainPage;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 添加手表: opened by the map tab when the account has no watch. */
public class StartAddNewDeviceTest extends AppTest {

    static final String PID = "86c000000001";

    /**
     * Waits until the newest toast has this text and then asserts it, so a wait that runs out
     * still reports the toast that was actually shown.
     */
    void seeToast(String text) {
        ConstantlymonitorActivityTest.until(phone, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAccountWithoutAWatchAddsOneAndTheMapShowsIt() throws Exception {
        server.addWatch(PID);
        ConstantlymonitorActivityTest.atMap(server, phone);
        assertTrue(phone.top() instanceof StartAddNewDevice);
        assertTrue(phone.screenText().contains(phone.top().getString(R.string.adddev_nodevice_tip)));

        // rules: an id is needed, and the server must know it
        phone.tap("adddev_add");
        seeToast(phone.top().getString(R.string.adddev_id_empty));
        phone.type("adddev_id", "86c000000009");
        phone.tap("adddev_add");
        // For an id the server does not know, the toast is the adddev_fail text with the server's
        // status, 404, appended in brackets.
        seeToast(phone.top().getString(R.string.adddev_fail) + "(404)");

        phone.type("adddev_id", PID);
        phone.type("adddev_relation", "妈妈");
        phone.tap("adddev_add");
        String waitBind = phone.top().getString(R.string.adddev_wait_bind);
        ConstantlymonitorActivityTest.until(phone, () -> phone.screenText().contains(waitBind));
        assertTrue(phone.screenText().contains(waitBind));
        // The server already holds the binding while the screen still shows the
        // wait-for-confirmation text.
        assertTrue(server.isBound(ConstantlymonitorActivityTest.ACC, PID));
        // the watch confirms: the bind push ends the screen and the main page starts anew with the watch
        phone.push(server.lastPush());
        assertTrue(phone.top() instanceof MainPage);
        assertEquals(phone.top().getString(R.string.adddev_success), ShadowToast.getTextOfLatestToast());
        ConstantlymonitorActivityTest.until(phone, () -> phone.screenText().contains(ConstantlymonitorActivityTest.FIRST));
        assertTrue(phone.screenText().contains(ConstantlymonitorActivityTest.FIRST));
        assertFalse(phone.screenText().contains(phone.top().getString(R.string.adddev_nodevice_tip)));
    }
}
