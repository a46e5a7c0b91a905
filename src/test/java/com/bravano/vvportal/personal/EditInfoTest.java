/*
 * Robolectric tests of the profile editing pages for a signed-in member. One test works through
 * the nickname, gender, birthday and province pickers in turn, checking each toast, the text the
 * page shows and the field on MyApplication's member. The other test feeds camera and crop results
 * back by writing JPEG files where the app reads them. It then checks the upload the test server
 * kept and the member's logo name.
 */
package com.bravano.vvportal.personal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.tools.FileTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditInfoTest {

    /**
     * Looks the view up through Screen.await and returns its text as a String for comparison.
     */
    private static String shown(Activity a, int id) {
        return ((TextView) Screen.await(a, id)).getText().toString();
    }

    /**
     * Each picker saves through saveUserInfo; the page shows what the server answered. Names with a space and names
     * over 42 characters are refused before any request.
     */
    @Test
    public void nicknameGenderBirthdayAndProvinceAreSavedThroughThePickers() throws Exception {
        Activity home = Steps.member("editor@mail.cn");
        Screen.tap(home, R.id.rl_personal_header);

        Screen.tap(home, R.id.rl_edit_info_nick_name);
        Screen.type(home, R.id.et_modify_nick_name, "two words");
        Screen.tap(home, R.id.btn_modify_nick_name_commit);
        Screen.waitToast(home, R.string.error_text_nick_empty);
        // Builds a name of 43 x's, one over the limit, to reach the too-long refusal.
        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < 43; i++) longName.append('x');
        Screen.type(home, R.id.et_modify_nick_name, longName.toString());
        Screen.tap(home, R.id.btn_modify_nick_name_commit);
        Screen.waitToast(home, R.string.error_text_nick_long);
        // The nickname still equals the sign-in account after both refusals, so neither refused
        // name reached the member.
        assertEquals("editor@mail.cn", MyApplication.instance.member.nickname);
        Screen.type(home, R.id.et_modify_nick_name, "Reader");
        Screen.tap(home, R.id.btn_modify_nick_name_commit);
        Screen.waitToast(home, R.string.save_info_success);
        AppHarness.waitFor("the nickname", () -> "Reader".equals(shown(home, R.id.tv_edit_info_nick_name)), 10000);
        assertEquals("Reader", MyApplication.instance.member.nickname);

        // Clears Robolectric's record of toasts, so the nickname's success toast is gone before
        // the same message is awaited for the gender save.
        ShadowToast.reset();
        Screen.tap(home, R.id.rl_edit_info_gender);
        Screen.tap(home, R.id.gender_female);
        // Tapping the picker title is what commits the choice; the success toast is awaited right
        // after it.
        Screen.tap(home, R.id.tv_gender_picker_title);
        Screen.waitToast(home, R.string.save_info_success);
        AppHarness.waitFor("the gender", () -> "女".equals(shown(home, R.id.tv_edit_info_gender)), 10000);
        assertEquals(2, MyApplication.instance.member.gender);

        ShadowToast.reset();
        Screen.tap(home, R.id.rl_edit_info_birthday);
        ((DatePicker) Screen.await(home, R.id.date_picker)).updateDate(1990, 2, 5);
        Screen.tap(home, R.id.tv_date_picker_title);
        Screen.waitToast(home, R.string.save_info_success);
        // DatePicker months count from zero, so the 2 passed to updateDate becomes 03 in the text
        // the page is expected to show.
        AppHarness.waitFor("the birthday", () -> "1990-03-05".equals(shown(home, R.id.tv_edit_info_birthday)), 10000);
        // Formats the stored birthday with the same year-month-day pattern, so it can be compared
        // with the page text.
        assertEquals("1990-03-05", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(MyApplication.instance.member.birthday));

        ShadowToast.reset();
        Screen.tap(home, R.id.rl_edit_info_province);
        Screen.tap(Screen.await(home, R.id.rv_province_picker), "天津");
        Screen.tap(home, R.id.tv_province_picker_title);
        Screen.waitToast(home, R.string.save_info_success);
        AppHarness.waitFor("the province", () -> "天津".equals(shown(home, R.id.tv_edit_info_province)), 10000);
        assertEquals(2, MyApplication.instance.member.province);

        Steps.back(home); // one Back (the nickname page took its entry) to the personal page, whose header shows the new nickname
        AppHarness.waitFor("the personal page", () -> Screen.find(home, R.id.rl_edit_info_nick_name) == null, 5000);
        Screen.waitText(home, "Reader");
    }

    /** Camera picture → crop → the cropped head is saved and uploaded; the server stores it as the user's logo. */
    @Test
    public void headImageFromTheCameraIsCroppedAndStoredByTheServer() throws Exception {
        Activity home = Steps.member("13700000013");
        Screen.tap(home, R.id.rl_personal_header);
        Screen.tap(home, R.id.iv_edit_info_head);
        Screen.tap(home, R.id.btn_head_dialog_camera);
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Written before the result is delivered, because the result below carries no data and the
        // app finds the picture only in this file.
        writePicture(FileTool.getTempHeadImgFile(), 640); // what the camera app writes to EXTRA_OUTPUT
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppHarness.idle();
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop result also carries no data; a 160 px square in the same colour is written to
        // the crop file first.
        writePicture(FileTool.getCropHeadImgFile(), 160); // what the crop app writes
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, null);
        Screen.waitToast(home, R.string.save_info_success);

        int uid = AppHarness.server().userId("13700000013");
        List<File> uploads = AppHarness.server().uploads();
        // The most recent upload the server kept is taken as the one this save made.
        File logo = uploads.get(uploads.size() - 1);
        assertEquals("head_" + uid + ".jpg", logo.getName());
        try (FileInputStream in = new FileInputStream(logo)) { // the server holds the cropped picture
            Bitmap stored = BitmapFactory.decodeStream(in);
            int c = stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2);
            // JPEG is lossy, so the centre pixel's red and green may differ by less than 12 from
            // the 200 and 80 that writePicture wrote; blue is not checked.
            assertTrue("stored head color " + Integer.toHexString(c), Math.abs(Color.red(c) - 200) < 12 && Math.abs(Color.green(c) - 80) < 12);
        }
        // logoUrl holds the bare file name the server stored, not a path.
        assertEquals("head_" + uid + ".jpg", MyApplication.instance.member.logoUrl);
    }

    /**
     * Creates the parent folders, fills a size-by-size bitmap with one colour and saves it as JPEG
     * at quality 90.
     */
    private static void writePicture(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
