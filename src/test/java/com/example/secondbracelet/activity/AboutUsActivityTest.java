/*
 * Checks the About-us screen reached from the More tab. It shows the version and opens
 * OfficialNet, whose WebView loads the official site. The second test checks that volume keys
 * pressed there are left to the system.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;
import com.example.kidproject.testing.AppTest;
import org.junit.Test;

public class AboutUsActivityTest extends AppTest {

    @Test
    public void aboutUsShowsTheVersionAndLeadsToTheOfficialSite() {
        MoreSettingTest.openMore(phone, server);
        phone.tap("tv_about_us");
        assertEquals("版本号：1.0", ((TextView) phone.find("tv_version")).getText().toString());
        phone.tap("tv_official_net");
        assertTrue(phone.top() instanceof OfficialNet);
        assertEquals("http://www.vendor.example/", shadowOf((WebView) phone.find("o_n")).getLastLoadedUrl());
    }

    @Test
    public void volumeKeysStillWorkOnTheOfficialSite() {
        // Reuses the first test to reach OfficialNet; a false return from dispatchKeyEvent means
        // the activity did not consume the key.
        aboutUsShowsTheVersionAndLeadsToTheOfficialSite();
        // the screen leaves the key to the system, which sets the volume
        assertFalse(phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }
}
