/*
 * Tests the pattern lock from end to end. The pattern is drawn twice in the settings to set it,
 * then the app is relaunched onto the lock screen. A wrong pattern keeps the lock screen up with
 * an error toast, and only the saved pattern opens the main page.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.kidproject.R;
import com.example.kidproject.testing.AppTest;
import com.fenleto.SMS_RandLActivityTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LokerActivityTest extends AppTest {

    @Test
    public void patternSetInTheSettingsLocksTheAppAndOnlyItUnlocks() {
        SMS_RandLActivityTest.logIn(phone, server);
        phone.tap("更多");
        phone.tap("tv_setting");
        phone.tap("tv_locker");
        phone.draw("mLocusPassWordView", "01258");
        phone.draw("mLocusPassWordView", "01258");
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());

        phone.launch();
        // The wait lets the launch pass the splash and reach the lock screen.
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof LokerActivity);
        // This pattern differs from the saved one only in its last point.
        phone.draw("mLocusPassWordView", "01254");
        assertTrue(phone.top() instanceof LokerActivity);
        assertEquals(phone.top().getString(R.string.locker_wrong_pattern), ShadowToast.getTextOfLatestToast());
        phone.draw("mLocusPassWordView", "01258");
        assertTrue(phone.top() instanceof MainPage);
    }
}
