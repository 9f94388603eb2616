package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.kidproject.testing.AppTest;
import com.example.push.DemoApplication;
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
        server.stop();
        phone.launch();
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof WelcomeActivity);
        phone.waitSeconds(3);
        assertEquals("网络出错， 请检查您的网络", ShadowToast.getTextOfLatestToast());
    }
}
