/*
 * Checks the child-info screen, reached from the map tab's head image and from the More tab's
 * details row. editAndSave picks a red PNG through a faked gallery result, types a name and grade,
 * and takes the date the date dialog starts on. It then saves and waits for the screen to close.
 * The tests then read what the stub server stored and what MainPage shows, with native graphics so
 * that bitmap pixels can be compared with Color.RED.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;
import com.example.kidproject.R;
import com.example.kidproject.testing.AppTest;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** 宝贝资料: opened from the map tab's head image, and from the More tab for result 101. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BabyInfoActivityTest extends AppTest {

    /**
     * The same watch id the map tests use; it is passed to atMap and server.deviceInfo.
     */
    static final String PID = ConstantlymonitorActivityTest.PID;

    String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    int centre(String id) {
        Bitmap b = ((BitmapDrawable) ((ImageView) phone.find(id)).getDrawable()).getBitmap();
        // Reads the pixel at the centre of the ImageView's bitmap, e.g. (32, 32) for a 64×64
        // image; the drawable must be a BitmapDrawable.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    void until(BooleanSupplier done) {
        ConstantlymonitorActivityTest.until(phone, done);
    }

    /** BabyInfoActivity has opened and loaded the child's info. */
    void loaded() {
        // Loading ends when the loading string has left the screen.
        until(() -> !phone.screenText().contains(phone.top().getString(R.string.babyinfo_loading)));
    }

    /** On the loaded BabyInfoActivity: a red head picked from the gallery, name, grade, today as birthday; saved. */
    void editAndSave(String name, String grade) throws Exception {
        Activity info = phone.top();
        phone.tap("babyinfo_head_row");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File png = new File(info.getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The head row must have sent a GET_CONTENT intent outside the app; the file Uri is
        // returned to the screen as that intent's result.
        Intent pick = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        phone.type("babyinfo_name", name);
        phone.type("babyinfo_grade", grade);
        phone.tap("babyinfo_birthday");
        // button1 is the date dialog's positive button; the date it starts on is kept, which the
        // tests expect to be today.
        phone.tap("button1");
        phone.tap("babyinfo_save");
        // Saving closes the screen; the save toast is checked only once another activity is on
        // top.
        until(() -> phone.top() != info);
        assertEquals(info.getString(R.string.babyinfo_save_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChildEditedFromTheMapIsSavedAndShown() throws Exception {
        ConstantlymonitorActivityTest.atMap(server, phone, PID);
        phone.tap("titlebar_back");
        assertTrue(phone.top() instanceof BabyInfoActivity);
        loaded();
        assertEquals("", text("babyinfo_name"));
        editAndSave("小明", "一年级");
        // Today is formatted in the same yyyy-MM-dd form the server stores.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONObject info = new JSONObject(server.deviceInfo(PID));
        assertEquals("小明", info.getString("devName"));
        assertEquals("一年级", info.getString("grade"));
        assertEquals(today, info.getString("birthday"));
        // A non-empty img_r shows that the head image was uploaded.
        assertTrue(info.getString("img_r").length() > 0);

        // back on the map: the child's name and head
        assertTrue(phone.top() instanceof MainPage);
        until(() -> "小明".equals(text("spin_children")));
        assertEquals("小明", text("spin_children"));
        // The red head from editAndSave now fills the map title bar's head image.
        assertEquals(Color.RED, centre("titlebar_back"));
        // opened again, it shows what was saved
        phone.tap("titlebar_back");
        loaded();
        assertEquals("小明", text("babyinfo_name"));
        assertEquals(today, text("babyinfo_birthday"));
    }

    @Test
    public void savedFromTheMoreTabItAnswersTheGradeAndBirthday() throws Exception {
        ConstantlymonitorActivityTest.atMap(server, phone, PID);
        phone.tap("更多");
        phone.tap("tv_details");
        loaded();
        editAndSave("小红", "二年级");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(phone.top() instanceof MainPage);
        // Only the endings are checked, so any label before the grade and the birthday does not
        // matter.
        assertTrue(text("tv_baby_grade").endsWith("二年级"));
        assertTrue(text("tv_baby_birthday").endsWith(today));
        assertEquals(Color.RED, centre("iv_head_icon"));
    }
}
