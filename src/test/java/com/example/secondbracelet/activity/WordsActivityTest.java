/*
 * Tests the word pager opened by tapping a row of the word list. openCat reuses
 * LearningActivityTest.openWords to reach the list, then taps cat, the third word, so the pager
 * opens at index 2. Pages are read through the pager's FragmentPagerAdapter, and each click is
 * followed by phone.settle so its posted work runs. The tests check that a page's texts appear one
 * by one and that its full image is sized to the screen. They also check that a word plays from
 * its icon or picture, that a missing sound gives a toast, and that a page change or the stop
 * broadcast ends the icon's animation.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.example.kidproject.R;
import com.example.kidproject.testing.AppTest;
import java.io.File;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class WordsActivityTest extends AppTest {

    /** The word list is open and the user taps the row of "cat" (the third word). */
    private ViewPager openCat() {
        // The list is opened with the watch that supports words.
        LearningActivityTest.openWords(phone, server, LearningActivityTest.WATCH);
        // The tap is on the row's text, which opens the pager.
        phone.tap("cat");
        assertTrue(phone.top() instanceof WordsActivity);
        return (ViewPager) phone.find("viewPager");
    }

    /** The pager's downloads of the full images and the list's of the sounds (juice last) have ended. */
    private void downloaded() {
        // The sounds are waited for first, then the full image of the last word.
        LearningActivityTest.waitForFile(phone, ConstantParams.WORDS_SOUND_PATH + "word_juice.wav");
        LearningActivityTest.waitForFile(phone, ConstantParams.WORDS_IMAGE_PATH + "word_juice.png");
    }

    private View page(ViewPager pager, int position) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private void tap(View v) {
        v.performClick();
        // settle lets the click's posted work run before any assertion.
        phone.settle();
    }

    private ImageView playIcon(ViewPager pager, int position) {
        return (ImageView) page(pager, position).findViewById(R.id.ib_word_record);
    }

    @Test
    public void thePagerOpensAtTheTappedWordWithItsFullImage() {
        ViewPager pager = openCat();
        // The pager starts at the tapped word: cat is the third word, index 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(10, pager.getAdapter().getCount());
        View cat = page(pager, 2);
        assertEquals("cat", ((TextView) cat.findViewById(R.id.tv_word)).getText().toString());
        assertEquals(View.GONE, cat.findViewById(R.id.tv_word).getVisibility()); // its texts come in one by one
        downloaded();
        // Once the downloads have ended, the word and its play icon are shown.
        assertEquals(View.VISIBLE, cat.findViewById(R.id.tv_word).getVisibility());
        assertEquals(View.VISIBLE, cat.findViewById(R.id.ib_word_record).getVisibility());
        assertTrue(phone.screenText().contains("cat\n[kæt]\n猫"));

        assertTrue(new File(ConstantParams.WORDS_IMAGE_PATH + "word_cat.png").length() > 0);
        // The full image is the first child of the image container.
        ImageView image = (ImageView) ((ViewGroup) cat.findViewById(R.id.ll_word_image)).getChildAt(0);
        // The downloaded bitmap is 64 pixels wide, but the layout params scale its view to a
        // square as wide as the screen.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        assertEquals(screen, image.getLayoutParams().width);
        assertEquals(screen, image.getLayoutParams().height);
    }

    @Test
    public void aWordPlaysFromItsPage() {
        ViewPager pager = openCat();
        downloaded();
        tap(playIcon(pager, 2));
        // The play icon animates while the word plays.
        assertTrue(LearningActivityTest.animating(playIcon(pager, 2)));
        assertTrue(AudioUtils.getMediaPlayer().isPlaying());
        // The player was given the path of the downloaded sound file for cat.
        assertEquals(DataSource.toDataSource(ConstantParams.WORDS_SOUND_PATH + "word_cat.wav"),
                shadowOf(AudioUtils.getMediaPlayer()).getDataSource());
        phone.waitSeconds(1.5); // the sound ends
        assertFalse(LearningActivityTest.animating(playIcon(pager, 2)));

        tap(page(pager, 2).findViewById(R.id.ll_word_image)); // the picture plays it too
        assertTrue(LearningActivityTest.animating(playIcon(pager, 2)));

        // Deleting the next word's sound makes its page find no file to play.
        new File(ConstantParams.WORDS_SOUND_PATH + "word_dog.wav").delete();
        tap(playIcon(pager, 3));
        assertEquals("找不到声音文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageChangeOrAnotherPlayerStopsThePlayingIcon() {
        ViewPager pager = openCat();
        downloaded();
        tap(playIcon(pager, 2));
        // One swipe moves to the next page, dog at index 3.
        phone.swipe("viewPager");
        assertEquals(3, pager.getCurrentItem());
        // Leaving the page stops its icon's animation.
        assertFalse(LearningActivityTest.animating(playIcon(pager, 2)));

        tap(playIcon(pager, 3));
        assertTrue(LearningActivityTest.animating(playIcon(pager, 3)));
        // This is the broadcast another player sends when it starts. It stops this page's icon
        // too.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("refresh_or_stop_record"));
        phone.settle();
        assertFalse(LearningActivityTest.animating(playIcon(pager, 3)));
    }
}
