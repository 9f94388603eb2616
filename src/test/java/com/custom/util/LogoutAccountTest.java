/*
 * Tests log-out from the settings end to end. After logIn the server holds a push id for the
 * phone. After the confirm dialog the app must drop that push id, the main page and the stored
 * UserI.
 */
package com.custom.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.kidproject.testing.AppTest;
import com.example.secondbracelet.activity.MainPage;
import com.example.welcome.SharedConfig;
import com.fenleto.SMS_RandLActivity;
import com.fenleto.SMS_RandLActivityTest;
import org.junit.Test;

public class LogoutAccountTest extends AppTest {

    @Test
    public void logOutInTheSettingsUnbindsPushAndLeadsBackToTheLogInScreen() {
        MainPage main = SMS_RandLActivityTest.logIn(phone, server);
        assertNotNull(server.pushId(SMS_RandLActivityTest.PHONE));
        phone.tap("更多");
        phone.tap("tv_setting");
        phone.tap("btn_logout");
        phone.tap("退出");
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof SMS_RandLActivity);
        assertTrue(main.isDestroyed());
        assertNull(server.pushId(SMS_RandLActivityTest.PHONE));
        assertNull(new SharedConfig(main).GetConfig().getString("UserI", null));

        // A fresh launch three seconds later still shows SMS_RandLActivity, so nothing left behind
        // logs the user in again.
        phone.launch();
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof SMS_RandLActivity);
    }
}
