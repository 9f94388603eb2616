/*
 * Robolectric tests that drive the word-learning list through a simulated phone talking to a stub
 * server. Every test starts with openWords, which clears the stored word files, creates the
 * account, binds a watch, logs in and waits for "apple" to show. The wait helpers poll in at most
 * 30 steps of 0.3 s, so they give up after about 9 s without failing. A wait that runs out is
 * caught by the assertion after it. The row helpers scroll the RecyclerView before reading a
 * holder, because only rows that are laid out have one. WordsActivityTest reuses the static
 * helpers openWords, waitFor, waitForFile and animating.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.example.kidproject.R;
import com.example.kidproject.testing.AppTest;
import com.example.kidproject.testing.Phone;
import com.example.stubserver.StubServer;
import com.fenleto.SMS_RandLActivity;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class LearningActivityTest extends AppTest {

    /**
     * Used both as the account name and as the owner the watch is bound to.
     */
    static final String PHONE = "13812345678";
    /**
     * Most tests pass this id to openWords. aWatchThatDoesNotLearnWordsCannotPush passes its own
     * id instead.
     */
    static final String WATCH = "86c000000001"; // 'c': calling and English words (support 3)

    /**
     * A user whose watch has this id logs in and opens 亲子英语 from the More tab; the phone has no
     * word files yet.
     */
    static void openWords(Phone phone, StubServer server, String watch) {
        // The whole folder, and everything under it, is removed. Files from an earlier test would
        // otherwise make downloaded() return before this test's downloads have happened.
        delete(new File(ConstantParams.WORDS_IMAGE_PATH).getParentFile());
        // The password here must match the one typed a few steps below.
        server.addAccount(PHONE, "secret1");
        server.bindWatch(PHONE, watch, "爸爸");
        // The test starts at the log-in screen directly instead of going through the launcher and
        // splash.
        phone.start(new Intent(RuntimeEnvironment.getApplication(), SMS_RandLActivity.class));
        phone.type("et_account", PHONE);
        phone.type("et_password", "secret1");
        phone.tap("btn_submit");
        // Logging in waits on the server, so the test waits for the main page's More tab before
        // tapping it.
        waitFor(phone, "更多");
        phone.tap("更多");
        phone.tap("tv_study");
        // "apple" is the first word of the server's first group, so seeing it means the list has
        // loaded.
        waitFor(phone, "apple");
    }

    /** Time passes until a view with this text or id name is shown. */
    static void waitFor(Phone phone, String target) {
        // The loop stops as soon as the target is found, or after 30 waits of 0.3 s.
        for (int i = 0; i < 30 && phone.find(target) == null; i++) phone.waitSeconds(0.3);
    }

    /** The second tap on 推送 (now 确定) sends the chosen words. */
    private void push() {
        // After the first tap on 推送, the title button reads 确定. Tapping it now sends the chosen
        // words.
        phone.tap("确定");
        // If nothing was chosen, no dialog appears, so this returns at once.
        whileShown("正在推送单词到设备端...");
    }

    /** Time passes while the dialog with this text is up (a request is on its way). */
    private void whileShown(String dialog) {
        // The dialog's text is searched in the whole screen text, so a partial text is enough to
        // match.
        for (int i = 0; i < 30 && phone.screenText().contains(dialog); i++) phone.waitSeconds(0.3);
    }

    /** Time passes until this file is on the phone (a download has ended), and a little more. */
    static void waitForFile(Phone phone, String path) {
        for (int i = 0; i < 30 && !new File(path).exists(); i++) phone.waitSeconds(0.3);
        // A file exists as soon as it is created, which can be before its bytes are all written.
        // The extra wait lets the download finish.
        phone.waitSeconds(0.3);
    }

    /** The list's downloads (thumbnails and sounds of the first group, juice last) have ended. */
    private void downloaded() {
        // The thumbnail is waited for first, then the sound of the same word.
        waitForFile(phone, ConstantParams.WORDS_IMAGE_PATH + "word_juice_thumb.png");
        waitForFile(phone, ConstantParams.WORDS_SOUND_PATH + "word_juice.wav");
    }

    /**
     * listFiles gives null for a plain file or a missing path, so the recursion ends at files. A
     * failed delete is ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private RecyclerView list() {
        return (RecyclerView) phone.find("recycler_learning");
    }

    /** The view with this id in the row at this position, scrolled into view. */
    private View row(int position, int id) {
        // The holder is null when the row is off screen and not laid out.
        if (list().findViewHolderForAdapterPosition(position) == null) {
            list().scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the next frame lays it out
        }
        // If the row still is not laid out after scrolling, this throws and the test fails.
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String word(int position) {
        return ((TextView) row(position, R.id.tv_learn_wrod)).getText().toString();
    }

    private void tapRow(int position, int id) {
        row(position, id).performClick();
        // Idling the main looper runs the work the click posted, before any assertion reads the
        // row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean animating(ImageView icon) {
        // A static icon, or an animation that has stopped, both give false.
        return icon.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) icon.getDrawable()).isRunning();
    }

    @Test
    public void theGroupComesFromTheServerThenFromTheDatabase() {
        // On this first open the group comes from the server.
        openWords(phone, server, WATCH);
        assertTrue(phone.top() instanceof LearningActivity);
        assertFalse(phone.screenText().contains("静音")); // the media volume is up
        // Each row shows the word, its phonetic spelling and its meaning, one per line.
        assertTrue(phone.screenText().contains("apple\n[ˈæpl]\n苹果"));
        // The first group has ten words, from apple at position 0 to juice at position 9.
        assertEquals(10, list().getAdapter().getItemCount());
        assertEquals("juice", word(9));

        // The test leaves the screen and opens it again to see where the second list comes from.
        phone.tap("titlebar_back");
        phone.tap("tv_study");
        waitFor(phone, "apple");
        // the server would have given the next group (kite, lion, ...): this one is the saved group
        assertEquals(10, list().getAdapter().getItemCount());
        assertEquals("apple", word(0));
        assertEquals("juice", word(9));
        // The loading dialog never appears, so no request for a word list was made.
        assertFalse(phone.screenText().contains("获取单词列表"));
    }

    @Test
    public void anotherGroupReplacesTheListAndIsTheOneKept() {
        // With 15 words in all, the first group takes ten and the second takes five, kite to
        // orange.
        server.keepWords(15); // the second group has 5 words
        openWords(phone, server, WATCH);
        phone.tap("换一组");
        waitFor(phone, "kite");
        // The longer list of ten is replaced entirely, not added to.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("kite", word(0));
        assertEquals("orange", word(4));
        assertFalse(phone.screenText().contains("获取单词列表"));

        phone.tap("titlebar_back");
        phone.tap("tv_study");
        waitFor(phone, "kite");
        // only this group's words come back, none left from the longer group before it
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("kite", word(0));
        assertEquals("orange", word(4));
    }

    @Test
    public void thumbnailsAndSoundsAreDownloadedAndShown() throws Exception {
        openWords(phone, server, WATCH);
        // The files are waited for before being read, because downloads finish after the list
        // shows.
        downloaded();
        for (String word : new String[] {"apple", "juice"}) {
            assertTrue(new File(ConstantParams.WORDS_IMAGE_PATH + "word_" + word + "_thumb.png").length() > 0);
            assertTrue(new File(ConstantParams.WORDS_SOUND_PATH + "word_" + word + ".wav").length() > 0);
        }
        // kite is in the next group, so nothing of it is downloaded.
        assertFalse(new File(ConstantParams.WORDS_SOUND_PATH + "word_kite.wav").exists());
        ImageView thumb = (ImageView) row(0, R.id.iv_learn_image);
        // The row shows a bitmap made from the downloaded thumbnail, not an empty view.
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        assertEquals(16, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        // The loading spinner is hidden once the picture is set.
        assertEquals(View.GONE, row(0, R.id.pb_image_loading).getVisibility());
    }

    @Test
    public void aWordPlaysFromTheListUntilItEndsOrAnotherSoundStarts() {
        openWords(phone, server, WATCH);
        downloaded();
        // The tap goes to the speaker icon of the first row, apple.
        tapRow(0, R.id.iv_read_record);
        assertTrue(animating((ImageView) row(0, R.id.iv_read_record)));
        assertTrue(AudioUtils.getMediaPlayer().isPlaying());
        // The player was given the path of the downloaded sound file.
        assertEquals(DataSource.toDataSource(ConstantParams.WORDS_SOUND_PATH + "word_apple.wav"),
                shadowOf(AudioUtils.getMediaPlayer()).getDataSource());

        tapRow(1, R.id.iv_read_record);
        // Starting a second word's sound stops the first row's animation.
        assertFalse(animating((ImageView) row(0, R.id.iv_read_record)));
        assertTrue(animating((ImageView) row(1, R.id.iv_read_record)));
        assertEquals(DataSource.toDataSource(ConstantParams.WORDS_SOUND_PATH + "word_banana.wav"),
                shadowOf(AudioUtils.getMediaPlayer()).getDataSource());
        phone.waitSeconds(1.5); // the sound ends
        assertFalse(animating((ImageView) row(1, R.id.iv_read_record)));

        // another screen starts playing: the row stops showing it
        tapRow(2, R.id.iv_read_record);
        // This broadcast is what another screen sends when it starts playing. settle lets the
        // receiver run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("refresh_or_stop_record"));
        phone.settle();
        assertFalse(animating((ImageView) row(2, R.id.iv_read_record)));
    }

    @Test
    public void aRowWhoseThumbnailIsMissingShowsNoOtherPicture() {
        openWords(phone, server, WATCH);
        downloaded();
        new File(ConstantParams.WORDS_IMAGE_PATH + "word_juice_thumb.png").delete(); // its download failed
        row(5, R.id.iv_learn_image); // the rows scrolled past are reused below
        // Row 9 (juice) has no file to show. Its holder, reused from a row above, must not keep
        // that row's picture.
        assertEquals(null, ((ImageView) row(9, R.id.iv_learn_image)).getDrawable());
    }

    @Test
    public void aRecreatedScreenHoldsOneListAndPushesFromIt() {
        openWords(phone, server, WATCH);
        // Recreating the activity must not leave a second list fragment in the container.
        phone.top().recreate();
        phone.settle();
        assertEquals(1, ((ViewGroup) phone.find("fl_fragment")).getChildCount());
        phone.tap("推送");
        // The choose-all box appears, so push mode acts on the one list that is left.
        assertTrue(phone.find("cb_allChoice").isShown());
    }

    @Test
    public void aMutedPhoneIsWarned() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The media volume is set to zero before the screen opens, so the check on opening sees it
        // muted.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        openWords(phone, server, WATCH);
        assertTrue(phone.screenText().contains("检测到您的手机当前媒体音量为静音"));
        phone.tap("我知道了");
        assertFalse(phone.screenText().contains("检测到您的手机当前媒体音量为静音"));
        // After the warning is dismissed, the list is there underneath it.
        assertTrue(phone.screenText().contains("apple"));
    }

    @Test
    public void chosenWordsArePushedToTheWatchAndMarked() {
        openWords(phone, server, WATCH);
        phone.tap("推送");
        assertEquals(View.VISIBLE, phone.find("cb_allChoice").getVisibility());
        // In push mode, both "change group" and back are hidden.
        assertTrue(phone.find("换一组") == null && phone.find("titlebar_back") == null);
        push(); // nothing chosen yet
        assertEquals("您还未选择任何单词", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.screenText().contains("正在推送单词到设备端"));
        // Nothing reached the server.
        assertTrue(server.studiedWords(WATCH).isEmpty());

        tapRow(0, R.id.cb_choice);
        tapRow(2, R.id.cb_choice);
        push();
        assertEquals("推送成功", ShadowToast.getTextOfLatestToast());
        // Worked example: rows 0 and 2 (apple and cat) go to the server as ids "1" and "3", each
        // row's position plus one in this group.
        assertEquals(Arrays.asList("1", "3"), server.studiedWords(WATCH));
        assertFalse(phone.screenText().contains("正在推送单词到设备端"));
        assertEquals(View.VISIBLE, row(0, R.id.tv_pushed).getVisibility());
        // Row 1 was not chosen, so it gets no mark.
        assertTrue(row(1, R.id.tv_pushed).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, row(2, R.id.tv_pushed).getVisibility());

        phone.tap("取消");
        // 取消 leaves push mode, and the title button reads 推送 again.
        assertEquals("推送", ((TextView) phone.find("titlebar_push")).getText().toString());
        assertTrue(phone.find("换一组") != null && phone.find("titlebar_back") != null);
        // Outside push mode, both the check boxes and the pushed marks are hidden.
        assertEquals(View.GONE, row(0, R.id.rl_check).getVisibility());
        assertEquals(View.GONE, row(0, R.id.tv_pushed).getVisibility());
        phone.tap("推送"); // the choices were cleared, the marks stay
        assertFalse(((CheckBox) row(0, R.id.cb_choice)).isChecked());
        assertEquals(View.VISIBLE, row(0, R.id.tv_pushed).getVisibility());
    }

    @Test
    public void allWordsAreChosenAtOnceAndRowsBelowKeepTheirBoxes() {
        openWords(phone, server, WATCH);
        phone.tap("推送");
        phone.waitSeconds(0.5); // the boxes have slid in
        phone.tap("全选");
        // The test counts down from 9, so rows laid out only after 全选 are checked as well.
        for (int p = 9; p >= 0; p--) { // every row, scrolled into view after the switch too, has its box ticked
            CheckBox box = (CheckBox) row(p, R.id.cb_choice);
            assertTrue("row " + p, box.isShown() && box.isChecked());
        }
        CheckBox last = (CheckBox) row(9, R.id.cb_choice);
        last.performClick(); // one off: no longer all
        phone.settle();
        // Unticking one row clears the choose-all box.
        assertFalse(((CheckBox) phone.find("cb_allChoice")).isChecked());
        last.performClick(); // all again
        phone.settle();
        assertTrue(((CheckBox) phone.find("cb_allChoice")).isChecked());
        push();
        // All ten ids, 1 to 10, are sent in order.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), server.studiedWords(WATCH));
    }

    @Test
    public void aWatchThatDoesNotLearnWordsCannotPush() {
        openWords(phone, server, "868000000001"); // '8': calling only
        phone.tap("推送");
        assertEquals("当前手表不支持该功能", ShadowToast.getTextOfLatestToast());
        assertEquals("推送", ((TextView) phone.find("titlebar_push")).getText().toString());
        // The screen never enters push mode, so no choose-all box exists.
        assertTrue(phone.find("cb_allChoice") == null);
    }

    @Test
    public void serverFailuresCloseTheDialogAndSaySo() {
        openWords(phone, server, WATCH);
        // Only the next request fails, which here is the group fetch.
        server.failRequests(1);
        phone.tap("换一组");
        whileShown("获取单词列表....");
        assertEquals("无法获取单词列表，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.screenText().contains("获取单词列表...."));
        // The failed fetch leaves the current group in place.
        assertEquals("apple", word(0));

        phone.tap("推送");
        tapRow(0, R.id.cb_choice);
        server.watchOnline(WATCH, false); // the watch cannot take them
        push();
        assertEquals("推送失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // A push that fails marks no row.
        assertTrue(row(0, R.id.tv_pushed).getVisibility() != View.VISIBLE);

        // The expected toast is the same as the one before it. Clearing it makes sure the next
        // assertion sees a new toast.
        ShadowToast.reset();
        // A reply that is not JSON must also count as a failed push.
        server.replyOnce("voc/study", 200, "<html>busy</html>"); // not JSON
        push();
        assertEquals("推送失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.screenText().contains("正在推送单词到设备端"));
        // Neither failed push recorded any words.
        assertTrue(server.studiedWords(WATCH).isEmpty());
    }
}
