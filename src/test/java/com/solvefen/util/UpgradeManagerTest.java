/*
 * Logs in through SMS_RandLActivityTest.logIn, opens the 更多 tab and runs the update check twice.
 * First the stub server has no newer version and the latest-version message must show. After
 * setUpdateVersion("1.1"), the dialog must show version 1.1 with its notes and offer 升级 and 取消.
 */
package com.solvefen.util;

import static org.junit.Assert.assertTrue;

import com.example.kidproject.testing.AppTest;
import com.fenleto.SMS_RandLActivityTest;
import org.junit.Test;

public class UpgradeManagerTest extends AppTest {

    @Test
    public void updateCheckOfTheMoreTabSaysLatestOrOffersTheNewVersion() {
        SMS_RandLActivityTest.logIn(phone, server);
        phone.tap("更多");
        phone.tap("tv_update");
        phone.waitSeconds(1);
        assertTrue(phone.screenText().contains("您的 邦邦熊 已是最新版本，无需升级！"));
        phone.tap("关闭");

        server.setUpdateVersion("1.1");
        phone.tap("tv_update");
        phone.waitSeconds(1);
        String screen = phone.screenText();
        assertTrue(screen.contains("新版本\n版本1.1: 修复若干问题"));
        assertTrue(screen.contains("升级") && screen.contains("取消"));
    }
}
