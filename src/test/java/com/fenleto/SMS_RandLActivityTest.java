/*
 * Drives the login and registration screen SMS_RandLActivity on a simulated phone against a stub
 * server and checks what the app does in each case. The cases are a first run through the guide
 * and registration with an SMS code, a wrong then a right password, refused registration input, a
 * password reset by SMS code, and retries while requests fail. The static logIn helpers seed the
 * server with an account and bound watches, walk the guide and the login, and return the top
 * activity; UpgradeManagerTest reuses them. Assertions read toasts, the server's stored password
 * and push id, and keys the app writes through SharedConfig.
 */
package com.fenleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import cn.jpush.android.api.JPushInterface;
import com.example.kidproject.R;
import com.example.kidproject.testing.AppTest;
import com.example.kidproject.testing.Phone;
import com.example.secondbracelet.activity.MainPage;
import com.example.welcome.SharedConfig;
import com.example.stubserver.StubServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SMS_RandLActivityTest extends AppTest {

    /**
     * The account every test here registers or logs in with; logIn seeds it with the password
     * secret1.
     */
    public static final String PHONE = "13812345678";
    /**
     * Watch id bound to PHONE by the one-argument logIn and by the wrong-password test, so their
     * login ends on MainPage rather than on the add-watch prompt.
     */
    static final String WATCH = "86c000000001";

    /**
     * A registered user with a watch opens the app for the first time, goes through the guide,
     * logs in and is left on MainPage.
     */
    public static MainPage logIn(Phone phone, StubServer server) {
        // The cast holds only because one watch is bound; with no watches the other overload can
        // return a different activity.
        return (MainPage) logIn(phone, server, new String[] {WATCH});
    }

    /** The same, with these watches on the account (as "爸爸"); with none, the app asks to add one. */
    public static Activity logIn(Phone phone, StubServer server, String... watches) {
        // This password must match the one typed below, or the login stays on the login screen.
        server.addAccount(PHONE, "secret1");
        for (String watch : watches) server.bindWatch(PHONE, watch, "爸爸");
        phone.launch();
        phone.waitSeconds(3);
        phone.swipe("vp_guide");
        phone.swipe("vp_guide");
        phone.tap("btn_guide_start");
        phone.type("et_account", PHONE);
        phone.type("et_password", "secret1");
        phone.tap("btn_submit");
        // The one-second wait gives the login request time to answer before the top activity is
        // read.
        phone.waitSeconds(1);
        return phone.top();
    }

    /**
     * Resolves a string resource through the Robolectric application, so expected toasts follow
     * the app's strings rather than copied literals.
     */
    private String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /**
     * Returns null when the key was never written, which is what assertNull relies on after a
     * refused login.
     */
    private String stored(String key) {
        return new SharedConfig(RuntimeEnvironment.getApplication()).GetConfig().getString(key, null);
    }

    @Test
    public void newUserGoesThroughTheGuideRegistersAndComesBackLoggedIn() {
        phone.launch();
        phone.waitSeconds(3);
        phone.swipe("vp_guide");
        phone.swipe("vp_guide");
        phone.tap("btn_guide_start");
        phone.tap("tv_to_register");
        phone.type("et_account", PHONE);
        phone.tap("btn_get_code");
        phone.waitSeconds(1);
        // lastSmsCode is read only after the wait, once the code request has reached the stub
        // server.
        phone.type("et_code", server.lastSmsCode());
        phone.type("et_password", "secret1");
        phone.tap("btn_submit");
        phone.waitSeconds(1);
        assertEquals("secret1", server.password(PHONE));
        // The app stores the user id as the phone number with the @vendor.example suffix.
        assertEquals(PHONE + "@vendor.example", stored("UserI"));

        // opened again from the home screen: straight to the main tabs, push bound to the account
        phone.launch();
        phone.waitSeconds(3);
        MainPage main = (MainPage) phone.top();
        assertEquals(4, main.getTabWidget().getTabCount());
        // The push registration id JPush gives for this activity must be the one the server
        // recorded for the account.
        assertEquals(JPushInterface.getRegistrationID(main), server.pushId(PHONE));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneLogsIn() {
        server.addAccount(PHONE, "secret1");
        server.bindWatch(PHONE, WATCH, "爸爸");
        // Starts the login screen directly, skipping the launch and the guide.
        phone.start(new Intent(RuntimeEnvironment.getApplication(), SMS_RandLActivity.class));
        phone.type("et_account", PHONE);
        phone.type("et_password", "secret2");
        phone.tap("btn_submit");
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof SMS_RandLActivity);
        // The wrong-password toast is checked against a literal, not a string resource.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(stored("UserI"));

        phone.type("et_password", "secret1");
        phone.tap("btn_submit");
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof MainPage);
        // The logged-in flag is stored under the user id followed by "logoin".
        assertTrue(new SharedConfig(phone.top()).GetConfig().getBoolean(PHONE + "@vendor.example" + "logoin", false));
    }

    @Test
    public void registeringRefusesWhatItCannotTake() {
        // A different number is registered first, so asking for a code for it must give the
        // already-registered toast.
        server.addAccount("13900000000", "secret1");
        Activity a = phone.start(new Intent(RuntimeEnvironment.getApplication(), SMS_RandLActivity.class));
        phone.tap("tv_to_register");
        // The account field is still empty here.
        phone.tap("btn_get_code");
        assertEquals(text(R.string.randl_empty_account), ShadowToast.getTextOfLatestToast());

        phone.type("et_account", "13900000000");
        phone.tap("btn_get_code");
        phone.waitSeconds(1);
        assertEquals(text(R.string.randl_already_registered), ShadowToast.getTextOfLatestToast());

        phone.type("et_account", PHONE);
        phone.tap("btn_get_code");
        phone.waitSeconds(1);
        String code = server.lastSmsCode();
        phone.type("et_password", "secret1");
        phone.tap("btn_submit");
        // No wait follows the tap: the empty-code toast is expected at once, before any request.
        assertEquals(text(R.string.randl_empty_code), ShadowToast.getTextOfLatestToast());

        phone.type("et_code", code);
        phone.type("et_password", "12345");
        phone.tap("btn_submit");
        // The message is formatted with 6, and "12345" has five characters, one below that
        // minimum.
        assertEquals(a.getString(R.string.randl_short_password, 6), ShadowToast.getTextOfLatestToast());

        // Types a six-digit code unlike the one sent: if the server sent 000000 it types 111111,
        // otherwise 000000. For example, a sent code of 482913 gives 000000.
        phone.type("et_code", code.equals("000000") ? "111111" : "000000");
        phone.type("et_password", "secret1");
        phone.tap("btn_submit");
        phone.waitSeconds(1);
        assertEquals(text(R.string.randl_wrong_code), ShadowToast.getTextOfLatestToast());
        // A wrong code must not create the account.
        assertFalse(server.hasAccount(PHONE));
        assertTrue(phone.top() instanceof SMS_RandLActivity);
    }

    @Test
    public void forgottenPasswordIsReplacedWithTheSmsCode() {
        server.addAccount(PHONE, "secret1");
        phone.start(new Intent(RuntimeEnvironment.getApplication(), SMS_RandLActivity.class));
        phone.tap("tv_to_forget");
        phone.type("et_account", PHONE);
        phone.tap("btn_get_code");
        phone.waitSeconds(1);
        phone.type("et_code", server.lastSmsCode());
        // The new password holds & and +, which must be escaped in a form-encoded request; the
        // assertion below checks that it reaches the server unchanged.
        phone.type("et_password", "new&pass+1");
        phone.tap("btn_submit");
        phone.waitSeconds(1);
        assertEquals(text(R.string.randl_reset_success), ShadowToast.getTextOfLatestToast());
        assertEquals("new&pass+1", server.password(PHONE));
        // After a successful reset the screen title goes back to the login title.
        assertEquals(text(R.string.randl_title_login), ((TextView) phone.find("tv_randl_title")).getText().toString());
    }

    @Test
    public void accountCheckSwitchesHostsWhileOneFailsAndGivesUpAfterAllFailed() {
        phone.start(new Intent(RuntimeEnvironment.getApplication(), SMS_RandLActivity.class));
        phone.tap("tv_to_register");
        phone.type("et_account", PHONE);
        // The stub server fails the next two requests. The code-sent toast and a stored code show
        // that the app got past both failures.
        server.failRequests(2);
        phone.tap("btn_get_code");
        phone.waitSeconds(1);
        assertEquals(text(R.string.randl_code_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(server.lastSmsCode() != null);

        // Ten failures outlast the app's retries, so it has to give up with the network-failure
        // toast.
        server.failRequests(10);
        phone.tap("btn_get_code");
        phone.waitSeconds(1);
        assertEquals(text(R.string.randl_network_fail), ShadowToast.getTextOfLatestToast());
    }
}
