/*
 * Tests two parts of SystemSetting. The vibrate switch is checked by reading the Robolectric
 * vibrator shadow after an alert push. The lock pattern's rules are checked by the toasts the
 * pattern view shows for each drawing.
 */
package com.example.kidproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.CheckBox;
import com.example.kidproject.testing.AppTest;
import com.example.secondbracelet.activity.MainPage;
import com.example.secondbracelet.activity.MoreSettingTest;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

public class SystemSettingTest extends AppTest {

    /**
     * A null pattern is taken to mean no patterned vibration since ShadowVibrator.reset. That is
     * why reset is called between the two alerts.
     */
    private long[] vibration() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE))
                .getPattern();
    }

    @Test
    public void vibrateSwitchOffKeepsAlertsFromVibrating() {
        MoreSettingTest.openMore(phone, server);
        server.watchAlert(MoreSettingTest.WATCH, "arrive", "宝贝到达学校");
        phone.push(server.lastPush());
        assertNotNull(vibration());
        ShadowVibrator.reset();

        phone.tap("tv_setting");
        assertTrue(((CheckBox) phone.find("cb_vibrate")).isChecked());
        // Leaving the settings and reopening them shows that the unchecked state was stored, not
        // just drawn, and that cb_voice kept its own value.
        phone.tap("cb_vibrate");
        phone.tap("titlebar_back");
        phone.tap("tv_setting");
        assertFalse(((CheckBox) phone.find("cb_vibrate")).isChecked());
        assertTrue(((CheckBox) phone.find("cb_voice")).isChecked());
        phone.back();
        server.watchAlert(MoreSettingTest.WATCH, "leave", "宝贝离开学校");
        phone.push(server.lastPush());
        assertNull(vibration());
    }

    @Test
    public void lockPatternNeedsFourPointsAndTheSameDrawingTwice() {
        MoreSettingTest.openMore(phone, server);
        phone.tap("tv_setting");
        phone.tap("tv_locker");
        // The points are numbered 0 to 8 over the 3x3 grid. Three points are refused, and four are
        // taken as the first drawing.
        phone.draw("mLocusPassWordView", "012");
        assertEquals("密码至少四个点", ShadowToast.getTextOfLatestToast());
        phone.draw("mLocusPassWordView", "0125");
        assertEquals("请再次确认您的图形", ShadowToast.getTextOfLatestToast());
        phone.draw("mLocusPassWordView", "0124");
        assertEquals("两次密码不同", ShadowToast.getTextOfLatestToast());
        // after a mismatch the next drawing is a first one again
        phone.draw("mLocusPassWordView", "0124");
        assertEquals("请再次确认您的图形", ShadowToast.getTextOfLatestToast());

        phone.back(); // closes the pattern panel
        assertTrue(phone.top() instanceof SystemSetting);
        phone.back();
        phone.launch();
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof MainPage); // no pattern was set: no lock
    }
}
