/*
 * Robolectric tests drive the watch's contact list through the AppTest harness, using its
 * simulated phone and fake server. The helpers log in, bind a second guardian, open the list, fill
 * the add or edit dialog, and press sync. Each check compares the visible screen text or the
 * latest toast with the contacts the server holds for the watch. Local adds, edits and deletes
 * reach the server only when the user syncs or agrees to sync on leaving.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import com.example.kidproject.testing.AppTest;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The watch's contact list (More tab, 手表通讯录). */
public class ContactListActivityTest extends AppTest {

    /**
     * The same watch id that MoreSettingTest.openMore binds, so the second guardian and the
     * contact map refer to the watch already on the account.
     */
    static final String WATCH = MoreSettingTest.WATCH;

    /** The user logs in, the child's mother shares the watch, and the user opens its contact list. */
    private void openContacts() {
        MoreSettingTest.openMore(phone, server);
        // The mother's account is created and bound after log-in but before the list opens, so the
        // fetch made when the screen opens already lists her as a guardian.
        server.addAccount("13900000000", "secret2");
        server.bindWatch("13900000000", WATCH, "妈妈");
        phone.tap("手表通讯录");
        // Gives the list fetch time to answer before any assertion reads the screen.
        phone.waitSeconds(1);
    }

    /** Fills the open add/edit dialog and presses its button. */
    private void enter(String name, String number, String button) {
        // Assumes the add or edit dialog is already open. Fields are found by view id and the
        // button by its visible text, so one helper serves both 添加 and 修改.
        phone.type("et_name", name);
        phone.type("et_tel_num", number);
        phone.tap(button);
    }

    private void add(String name, String number) {
        phone.tap("titlebar_add");
        enter(name, number, "添加");
    }

    private void sync() {
        phone.tap("btn_sync_list");
        phone.waitSeconds(1);
    }

    private boolean shows(String text) {
        // Substring match on the whole screen text, so an expected string joined with "\n" checks
        // that those lines appear next to each other and in that order.
        return phone.screenText().contains(text);
    }

    @Test
    public void customContactsAreAddedEditedAndDeletedOnTheWatchBySync() {
        openContacts();
        assertTrue(shows("监护成员\n我(爸爸)主帐号\n电话:13812345678"));
        assertTrue(shows("妈妈\n电话:13900000000"));
        add("奶奶", "13700000000");
        // The header counts custom entries against the limit of four; the new entry sits under it.
        assertTrue(shows("自定义通讯录(1/4)\n奶奶\n电话:13700000000"));
        // Adding changes only the phone's list; the server stays empty until sync.
        assertTrue(server.contacts(WATCH).isEmpty());
        sync();
        // After sync the server maps each number to its name.
        assertEquals(Collections.singletonMap("13700000000", "奶奶"), server.contacts(WATCH));

        phone.tap("编辑");
        assertTrue(shows("修改成员信息"));
        enter("姥姥", "13700000001", "修改");
        sync();
        assertEquals(Collections.singletonMap("13700000001", "姥姥"), server.contacts(WATCH));

        // A long press on the entry opens the delete confirmation that names it.
        phone.hold("姥姥");
        assertTrue(shows("成员(姥姥)将从通讯列表里删除！"));
        phone.tap("删除");
        sync();
        assertTrue(server.contacts(WATCH).isEmpty());
        assertFalse(shows("姥姥"));
    }

    @Test
    public void aRenamedContactDeletedBeforeSyncLeavesTheWatch() {
        openContacts();
        add("奶奶", "13700000000");
        sync();
        phone.tap("编辑");
        // The number stays the same and only the name changes; deleting the renamed entry before
        // the next sync must still remove the synced one from the watch.
        enter("姥姥", "13700000000", "修改");
        phone.hold("姥姥");
        phone.tap("删除");
        sync();
        assertTrue(server.contacts(WATCH).isEmpty());
    }

    @Test
    public void withoutAFetchedListContactsAreStillAddedDeletedAndSynced() {
        server.replyOnce("members", 503, "{}"); // the map's fetch at log-in fails
        MoreSettingTest.openMore(phone, server);
        // A second failure is queued for the contact screen's own fetch, since the first one is
        // used up at log-in.
        server.replyOnce("members", 503, "{}");
        phone.tap("手表通讯录");
        phone.waitSeconds(1);
        assertEquals("列表获取失败", ShadowToast.getTextOfLatestToast());
        add("奶奶", "13700000000");
        phone.hold("奶奶");
        phone.tap("删除");
        assertFalse(shows("奶奶"));
        add("爷爷", "13700000001");
        sync();
        assertEquals(Collections.singletonMap("13700000001", "爷爷"), server.contacts(WATCH));
    }

    @Test
    public void aContactNeedsAFreeNameAndNumberAndTheListHoldsFour() {
        openContacts();
        // Syncing with nothing changed is refused with a toast.
        sync();
        assertEquals("请不要同步相同信息", ShadowToast.getTextOfLatestToast());
        phone.tap("titlebar_add");
        // The rejections below come one at a time while the dialog stays open: empty name, illegal
        // character, a number outside 9 to 12 digits (8 here), a number already held by the
        // mother, and a name a guardian already uses.
        enter("", "13700000000", "添加");
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        enter("奶奶™", "13700000000", "添加");
        assertEquals("输入包含非法字符,请重新输入", ShadowToast.getTextOfLatestToast());
        enter("奶奶", "13700000", "添加");
        assertEquals("请输入9~12位的号码", ShadowToast.getTextOfLatestToast());
        enter("奶奶", "13900000000", "添加");
        assertEquals("该号码已存在", ShadowToast.getTextOfLatestToast());
        enter("妈妈", "13700000000", "添加");
        assertEquals("名字重复了，换一个吧", ShadowToast.getTextOfLatestToast());
        // Valid entry; the dialog is still open, so enter is used instead of add.
        enter("奶奶", "13700000000", "添加");
        add("爷爷", "13700000001");
        add("姥姥", "13700000002");
        add("姥爷", "13700000003");
        assertTrue(shows("自定义通讯录(4/4)"));
        phone.tap("titlebar_add");
        // At 4/4 the add button only shows a toast and no dialog opens.
        assertEquals("通讯录列表已满！", ShadowToast.getTextOfLatestToast());
        assertFalse(shows("添加成员"));
    }

    @Test
    public void leavingWithUnsyncedChangesAsksToSyncOrLeave() {
        openContacts();
        add("奶奶", "13700000000");
        // Back with unsynced changes asks first; choosing 同步 syncs and keeps the user on the list.
        phone.back();
        assertTrue(shows("通讯录列表已改变，仍然不同步退出吗？"));
        phone.tap("同步");
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof ContactListActivity);
        assertEquals(Collections.singletonMap("13700000000", "奶奶"), server.contacts(WATCH));
        add("爷爷", "13700000001");
        phone.tap("titlebar_back");
        // Leaving through 退出 drops the unsynced second contact, so the server still holds one
        // entry.
        phone.tap("退出");
        assertTrue(phone.top() instanceof MainPage);
        assertEquals(1, server.contacts(WATCH).size());
    }

    @Test
    public void contactsWhoBecameGuardiansAreListedOnceAsGuardians() {
        openContacts();
        add("奶奶", "13700000000");
        add("爷爷", "13700000001");
        sync();
        server.addAccount("13700000000", "secret3");
        server.bindWatch("13700000000", WATCH, "奶奶");
        server.addAccount("13700000001", "secret4");
        server.bindWatch("13700000001", WATCH, "爷爷");
        // Leaving and reopening the screen makes it fetch the members again, now with both
        // contacts bound as guardians.
        phone.back();
        phone.tap("手表通讯录");
        phone.waitSeconds(1);
        // me, the mother and the two new guardians; the contacts with their numbers are gone
        RecyclerView list = (RecyclerView) phone.find("recycler_contacts");
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(shows("爷爷\n电话:13700000001"));
    }
}
