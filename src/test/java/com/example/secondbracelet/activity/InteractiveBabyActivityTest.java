/*
 * Robolectric tests cover the chat tab hosted in MainPage for one watch, driven through AppTest's
 * simulated phone and fake server. Helpers seed earlier messages into TimeLineDBManager, log in,
 * and read the list adapter, toasts and screen text. Incoming voice arrives by a timed poll or by
 * a push. Outgoing text and voice go to the server, or by SMS for an SMS-reached watch.
 * Sent-message tokens are kept in SharedPreferences so later receipts can be matched. Other checks
 * cover input limits, resend after failure, recording edge cases, media release, emoji spans and
 * deletion.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.belratro.db.TimeLineDBManager;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.example.kidproject.R;
import com.example.kidproject.testing.AppTest;
import com.fenleto.SMS_RandLActivityTest;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The chat tab (tab 1 of MainPage) with the watch. */
public class InteractiveBabyActivityTest extends AppTest {

    static final String ME = "13812345678";
    /** Calls and voice (id[2] 'c': support 3). */
    static final String WATCH = "86c000000001";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openChat; every helper that uses it needs openChat to have run first.
     */
    private InteractiveBabyActivity chat;

    /** The user (with this watch on the account) logs in and opens the chat tab. */
    private void openChat(String watch) {
        SMS_RandLActivityTest.logIn(phone, server, watch);
        phone.tap("宝贝互动");
        // Leaves time for the first page of messages to load before the hosted chat activity is
        // taken.
        phone.waitSeconds(1.5);
        chat = (InteractiveBabyActivity) ((MainPage) phone.top()).getCurrentActivity();
    }

    /** Messages kept on the phone from earlier days: "m1".."mN" from another guardian, oldest first. */
    private void stored(int n, String last) {
        // Starts 100000 s (about 28 hours) back so the messages fall on earlier days. Each one is
        // 10 s later than the one before, so with n = 25, m1 is at ts+10 and m25 at ts+250, the
        // newest.
        long ts = System.currentTimeMillis() / 1000 - 100000;
        for (int i = 1; i <= n; i++) {
            TimeLineBean b = new TimeLineBean();
            // Sent by another guardian rather than ME, so the messages show as received.
            b.setBy("13900000000@vendor.example");
            b.setCmd("hello_lt");
            b.setText(new SpannableStringBuilder(i == n ? last : "m" + i));
            b.setTs(ts + i * 10);
            TimeLineDBManager.getInstance(app).insert(WATCH, b);
        }
    }

    private int count() {
        return ((RecyclerView) chat.findViewById(R.id.recycler_interactive)).getAdapter().getItemCount();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean shows(String text) {
        return phone.screenText().contains(text);
    }

    /** The user types on the keyboard, one character after the other. */
    private void key(String text) {
        EditText input = (EditText) chat.findViewById(R.id.edit_input);
        // Inserts each character at the cursor separately, so a length limit acts on every
        // keystroke as it does while typing.
        for (char c : text.toCharArray()) input.getText().insert(input.getSelectionStart(), String.valueOf(c));
        // Lets posted toasts and the remaining-characters counter update.
        phone.settle();
    }

    private void touch(int action, float y) {
        // Only y matters to the talk button: moving from 100 up to 80 enters the cancel zone.
        phone.touch("btn_press", action, 10, y);
    }

    /** Holds the talk button for this long and lets go. */
    private void talk(double seconds) {
        phone.press("btn_press", seconds);
    }

    private Set<String> savedTokens() {
        // The preferences file holds one key per sent-message token plus a "day" key, which is
        // removed so the set holds only tokens.
        Set<String> keys = new HashSet<>(app.getSharedPreferences("timline_tk_" + WATCH, 0).getAll().keySet());
        keys.remove("day");
        return keys;
    }

    private File recording(int tk) {
        // The path where a voice with this token is saved once downloaded or recorded.
        return new File(ConstantParams.recordPath + "hello_" + tk + ".wav");
    }

    @Test
    public void chatShowsTheNewestPageAndOlderPagesOnPullAtTheTop() {
        stored(25, "m25");
        openChat(WATCH);
        // 25 stored, but only the newest 10 are loaded.
        assertEquals(10, count());
        assertTrue(shows("m25"));
        phone.pull("swipeRefresh_interactive"); // the list is not at its top yet: it scrolls up only
        assertEquals(10, count());
        assertTrue(shows("m16"));
        phone.pull("swipeRefresh_interactive");
        // Once at the top, each pull loads 10 older messages; the third pull adds the last 5, for
        // 25.
        assertEquals(20, count());
        phone.pull("swipeRefresh_interactive");
        assertEquals(25, count());
        assertTrue(shows("m1"));
        phone.pull("swipeRefresh_interactive");
        assertEquals("已经没有历史记录了", toast());
        assertEquals(25, count());
    }

    @Test
    public void everyTwentySecondsTheWatchsNewVoiceIsShownOnceAndDownloaded() {
        openChat(WATCH);
        int tk = server.watchSendsVoice(WATCH, 3);
        // Nothing shows at 15 s but the voice does by 21 s, so the first poll falls in between.
        phone.waitSeconds(15);
        assertFalse(shows("发来一段最新录音"));
        phone.waitSeconds(6);
        assertTrue(shows("发来一段最新录音"));
        assertTrue(shows("3s"));
        assertTrue(recording(tk).exists());
        // A second poll later does not add the same voice again.
        phone.waitSeconds(21);
        assertEquals(1, count());
    }

    @Test
    public void aFailedPollClosesTheLoadingDialog() {
        // Only the first timeline request fails.
        server.replyOnce("timeline", 503, "{}");
        openChat(WATCH);
        phone.waitSeconds(2);
        assertFalse(shows("加载中..."));
    }

    @Test
    public void aVoiceMessagePlaysIsMarkedPlayedAndStopsWhenAnotherPlayerStarts() {
        openChat(WATCH);
        server.watchSendsVoice(WATCH, 3);
        phone.waitSeconds(21);
        TextView len = (TextView) chat.findViewById(R.id.tv_record_len);
        // Index 1 is the top compound drawable, the dot of an unplayed voice; playing clears it.
        assertNotNull(len.getCompoundDrawables()[1]); // the unplayed dot
        phone.tap("发来一段最新录音");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AudioUtils.getMediaPlayer()).getState());
        assertTrue(((ImageView) chat.findViewById(R.id.iv_record)).getDrawable() instanceof AnimationDrawable);
        assertNull(((TextView) chat.findViewById(R.id.tv_record_len)).getCompoundDrawables()[1]);
        assertTrue(TimeLineDBManager.getInstance(app).query(WATCH, 0).get(0).isSendFailer()); // played, kept
        app.sendBroadcast(new Intent("refresh_or_stop_record")); // e.g. the message window plays a recording
        phone.settle();
        assertFalse(((ImageView) chat.findViewById(R.id.iv_record)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void aVoiceWhoseDownloadFailedIsFetchedAgain() {
        openChat(WATCH);
        int tk = server.watchSendsVoice(WATCH, 3);
        // The voice entry still appears, but its file download fails.
        server.replyOnce("file/download", 500, "");
        phone.waitSeconds(21);
        assertEquals("录音文件获取失败", toast());
        phone.tap("发来一段最新录音");
        // Tapping a voice whose file is missing only points to the reload button.
        assertEquals("找不到语音文件,请尝试点击侧边按钮获取", toast());
        phone.tap("tv_reload");
        phone.waitSeconds(1);
        assertTrue(recording(tk).exists());
        assertTrue(shows("3s"));
        // After a successful reload the reload button is gone.
        assertNull(phone.find("tv_reload"));
    }

    @Test
    public void aTextGoesToTheWatchOnceAndItsReceiptsShow() {
        openChat(WATCH);
        phone.type("edit_input", "你好");
        phone.tap("send_text");
        // Each server message prints as [command:sender:text].
        assertEquals("[hello_lt:" + ME + "@vendor.example:你好]", server.messages(WATCH).toString());
        assertEquals("", ((TextView) chat.findViewById(R.id.edit_input)).getText().toString());
        // One token is saved for the sent text so later receipts can be matched to it.
        assertEquals(1, savedTokens().size());
        phone.waitSeconds(21);
        assertEquals(1, count()); // the poll does not bring it back
        int tk = Integer.parseInt(savedTokens().iterator().next());
        // Status "1" from the watch shows as delivered and "0" as read; each is delivered through
        // the push the server last sent.
        server.watchReportsMessage(WATCH, tk, "1");
        phone.push(server.lastPush());
        assertTrue(shows("已送达"));
        server.watchReportsMessage(WATCH, tk, "0");
        phone.push(server.lastPush());
        assertTrue(shows("已读"));
    }

    @Test
    public void aTextThatFailedIsSentAgainWithResend() {
        openChat(WATCH);
        server.replyOnce("msg/text", 500, "");
        phone.type("edit_input", "再见");
        phone.tap("send_text");
        assertTrue(server.messages(WATCH).isEmpty());
        phone.tap("ib_resend");
        assertEquals(1, server.messages(WATCH).size());
        assertNull(phone.find("ib_resend"));
        // For a sent message the same flag marks a failed send, so a successful resend clears it.
        assertFalse(TimeLineDBManager.getInstance(app).query(WATCH, 0).get(0).isSendFailer());
    }

    @Test
    public void textMustBeNonEmptyOfAllowedCharactersAndAtMost32ForAVoiceWatch() {
        openChat(WATCH);
        phone.tap("send_text");
        assertEquals("发送内容不能为空", toast());
        phone.type("edit_input", "hello™");
        phone.tap("send_text");
        assertEquals("输入的文字包含非法字符", toast());
        // Empties the input so key starts from nothing.
        phone.type("edit_input", "");
        // 34 characters keyed, 32 kept; the rest are refused with a toast and the counter reads
        // zero left.
        key("0123456789012345678901234567890123");
        assertEquals("01234567890123456789012345678901", ((TextView) chat.findViewById(R.id.edit_input)).getText().toString());
        assertEquals("输入的字数超过了限制", toast());
        assertTrue(shows("还剩0字"));
        assertTrue(server.messages(WATCH).isEmpty());
    }

    @Test
    public void aWatchWithoutVoiceTakes18CharactersAndNoRecording() {
        openChat("868000000001");
        // For this watch 20 keyed characters are cut to 18.
        key("01234567890123456789");
        assertEquals("012345678901234567", ((TextView) chat.findViewById(R.id.edit_input)).getText().toString());
        phone.tap("imageRecord");
        assertEquals("当前手表不支持语音功能", toast());
        // Voice mode is refused, so the talk button is never created.
        assertNull(phone.find("btn_press"));
    }

    @Test
    public void aWatchReachedBySmsGetsTheTextAsAnSms() throws Exception {
        openChat("87c000000001");
        phone.type("edit_input", "短信");
        phone.tap("send_text");
        phone.tap("确定"); // 星宝将以短信形式发送互动信息！
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("短信", sms.getLastSentTextMessageParams().getText());
        // The SMS goes to the simCode held by the application instance.
        assertEquals(com.example.push.DemoApplication.getInstance().simCode, sms.getLastSentTextMessageParams().getDestinationAddress());
        phone.type("edit_input", "又一条");
        phone.tap("send_text");
        // A second send while the first SMS is still pending is refused, and the text stays in the
        // input.
        assertEquals("短信息正在发送中，请稍后", toast());
        // Firing the sent PendingIntent with RESULT_OK stands in for the radio reporting success.
        sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        phone.settle();
        assertEquals("信息发送成功", toast());
        // Sends the still-typed text again; this time the result is a generic failure.
        phone.tap("send_text");
        phone.tap("确定");
        sms.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        phone.settle();
        assertEquals("信息发送失败", toast());
        // Clearing the last params proves the SMS checked next comes from the resend.
        sms.clearLastSentTextMessageParams();
        phone.tap("ib_resend");
        assertEquals("又一条", sms.getLastSentTextMessageParams().getText());
        // An SMS-reached watch gets nothing through the server.
        assertTrue(server.messages("87c000000001").isEmpty());
    }

    @Test
    public void aHeldTalkIsUploadedAndAFailedUploadIsSentAgain() {
        openChat(WATCH);
        // The record icon switches the input to voice mode and creates the talk button.
        phone.tap("imageRecord");
        assertNotNull(phone.find("btn_press"));
        talk(3);
        assertTrue(shows("发送了一段语音"));
        assertTrue(shows("4s")); // the length the player reads from the file, plus one
        // A voice message has an empty text part.
        assertEquals("[voice:" + ME + "@vendor.example:]", server.messages(WATCH).toString());
        // The next upload fails, so the second talk adds no server message until it is resent.
        server.replyOnce("file/upload", 500, "");
        talk(3);
        assertEquals(1, server.messages(WATCH).size());
        phone.tap("ib_resend");
        phone.waitSeconds(1);
        assertEquals(2, server.messages(WATCH).size());
        assertNull(phone.find("ib_resend"));
        // Both voices, the first and the resent one, have saved tokens.
        assertEquals(2, savedTokens().size());
    }

    @Test
    public void aTalkTooShortOrSlidUpIsDroppedAndOneHeldPast10SecondsStopsThere() {
        openChat(WATCH);
        phone.tap("imageRecord");
        // One second is too short and nothing is sent.
        talk(1);
        assertEquals("录音时间太短", toast());
        touch(MotionEvent.ACTION_DOWN, 100);
        phone.waitSeconds(2);
        touch(MotionEvent.ACTION_MOVE, 80);
        assertTrue(shows("松开手指，取消发送"));
        // Letting go inside the cancel zone drops the recording, so the list stays empty.
        touch(MotionEvent.ACTION_UP, 80);
        assertEquals(0, count());
        // Robolectric leaves windows "gone"; the countdown only ticks in a shown one
        chat.findViewById(R.id.timedown).dispatchWindowVisibilityChanged(View.VISIBLE);
        touch(MotionEvent.ACTION_DOWN, 100);
        // Held for 12 s without release, the recording stops at the 10 s limit and is sent as one
        // message.
        phone.waitSeconds(12);
        assertEquals("录音时间到", toast());
        assertEquals(1, count());
        assertEquals(1, server.messages(WATCH).size());
    }

    @Test
    public void aTalkLetGoAtOnceStillReleasesTheMicrophone() {
        openChat(WATCH);
        phone.tap("imageRecord");
        touch(MotionEvent.ACTION_DOWN, 100);
        MediaRecorder mic = ReflectionHelpers.getField(chat, "mediaRecorder");
        touch(MotionEvent.ACTION_UP, 100); // nothing recorded: stop() throws
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(mic)).getState());
    }

    @Test
    public void measuringATalksLengthReleasesThePlayer() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every player created from here on, including the one used to measure a
        // recording's length.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        openChat(WATCH);
        phone.tap("imageRecord");
        talk(3);
        assertTrue(shows("4s"));
        assertFalse(players.isEmpty());
        // Every player has been released once its work is done.
        for (ShadowMediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    @Test
    public void aPickedEmojiGoesIntoTheInputAndReceivedOnesShowAsImages() {
        stored(1, "早安★");
        openChat(WATCH);
        TextView received = (TextView) chat.findViewById(R.id.tv_msg);
        // The ★ in the stored text renders as one image span.
        assertEquals(1, ((Spanned) received.getText()).getSpans(0, 3, ImageSpan.class).length);
        phone.tap("iv_expression");
        // Grid item 6 inserts ★ as an image span in the input.
        phone.pick("gv_expression", 6);
        EditText input = (EditText) chat.findViewById(R.id.edit_input);
        assertEquals("★", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, 1, ImageSpan.class).length);
        // Tapping the input hides the emoji grid.
        phone.tap("edit_input");
        assertNull(phone.find("gv_expression"));
    }

    @Test
    public void oneMessageIsDeletedByAHoldAndAllByClear() {
        stored(3, "m3");
        openChat(WATCH);
        phone.hold("m2");
        phone.tap("确定"); // 确定要删除这条消息吗？
        assertFalse(shows("m2"));
        // The hold-and-confirm removes the row from the database, not just from the list.
        assertEquals(2, TimeLineDBManager.getInstance(app).query(WATCH, 0).size());
        phone.tap("清空");
        phone.tap("确定"); // 确定要清空所有消息吗？
        assertEquals(0, count());
        assertEquals(0, TimeLineDBManager.getInstance(app).query(WATCH, 0).size());
        // With nothing left, clearing only shows a toast.
        phone.tap("清空");
        assertEquals("没有可清除的消息", toast());
    }

    @Test
    public void aVoicePushedByTheWatchJoinsTheOpenChat() {
        openChat(WATCH);
        int tk = server.watchSendsVoice(WATCH, 4);
        // A push brings the voice in at once, without waiting for the poll.
        phone.push(server.lastPush());
        phone.waitSeconds(1);
        assertTrue(shows("发来一段最新录音"));
        assertTrue(recording(tk).exists());
        phone.waitSeconds(20);
        assertEquals(1, count()); // the poll does not bring it again
    }
}
