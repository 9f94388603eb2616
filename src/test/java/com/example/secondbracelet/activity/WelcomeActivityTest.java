/*
 * Tests the launch path. The splash checks the hosts and the version, then gives way to the guide,
 * and after the guide to the log-in screen. If no host answers, the splash stays and a
 * network-error toast follows. If the first hosts fail, the next one is tried. A newer version
 * holds the splash with a dialog, and declining it only moves on once a host has answered.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.kidproject.testing.AppTest;
import com.example.push.DemoApplication;
import com.fenleto.SMS_RandLActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WelcomeActivityTest extends AppTest {

    @Test
    public void firstRunShowsTheSplashThenTheGuide() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DemoApplication);
        assertTrue(phone.launch() instanceof WelcomeActivity);
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof SpanlishActivity);
    }

    @Test
    public void splashStaysWhenNoHostAnswers() throws Exception {
        // With the server stopped, no host answers any request.
        server.stop();
        phone.launch();
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof WelcomeActivity);
        phone.waitSeconds(3);
        // The error toast comes only after the longer wait.
        assertEquals("网络出错， 请检查您的网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheGuideTheLauncherOpensTheLogInScreen() {
        phone.launch();
        phone.waitSeconds(3);
        phone.swipe("vp_guide");
        // Two swipes reach the guide's last page, where the start button is.
        phone.swipe("vp_guide");
        phone.tap("btn_guide_start");
        assertTrue(phone.top() instanceof SMS_RandLActivity);
        phone.launch();
        phone.waitSeconds(3);
        // A later launch skips the guide and goes straight to log-in.
        assertTrue(phone.top() instanceof SMS_RandLActivity);
    }

    @Test
    public void splashSwitchesToTheNextHostWhenOneFails() {
        // The first two requests fail, and the splash still moves on through a later host.
        server.failRequests(2);
        phone.launch();
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof SpanlishActivity);
    }

    @Test
    public void newerVersionHoldsTheSplashWithItsDialogUntilDeclined() {
        server.setUpdateVersion("1.1");
        phone.launch();
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof WelcomeActivity);
        // The dialog shows the version number and its notes.
        assertTrue(phone.screenText().contains("新版本\n版本1.1: 修复若干问题"));
        phone.tap("取消");
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof SpanlishActivity);
    }

    @Test
    public void declinedVersionLeavesNotWhenNoHostAnswered() {
        server.setUpdateVersion("1.1");
        server.failRequests(20); // every host fails; the version check is elsewhere
        phone.launch();
        phone.waitSeconds(3);
        phone.tap("取消");
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof WelcomeActivity);
    }
}
