/*
 * Checks the Settings page of the Personal tab as a guest, with no member registered. It writes a
 * sparse file into the book directory and expects the shown cache size to match it. Clearing the
 * cache then shows zero and deletes the file itself. The agreement page opens and its return
 * button closes it. About us shows the contact lines the server supplies.
 */
package com.bravano.vvportal.personal;

import android.app.Activity;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.tools.FileTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Settings shows the books' cache size and clears it; agreement and about us open from there (guest too). */
    @Test
    public void cacheSizeIsShownAndClearedThenAgreementAndAboutUsOpen() throws Exception {
        Activity home = Screen.personal();
        File book = new File(FileTool.getBookDir(), "101/book.pdf");
        // RandomAccessFile does not create folders, so the book's "101" folder is made first.
        book.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(book, "rw")) {
            // This gives 3 × 1024 × 1024 / 2 = 1,572,864 bytes without writing data; 1,572,864 /
            // 1,048,576 = 1.5, shown as "(1.50M)". So the size is counted in 1024-based megabytes
            // with two decimals.
            f.setLength(3 * 1024 * 1024 / 2);
        }
        Screen.tap(home, R.id.rl_personal_setting);
        Steps.waitShows(home, R.id.tv_setting_cache_size, "(1.50M)");
        Screen.tap(home, R.id.tv_setting_cache_clear);
        Steps.waitShows(home, R.id.tv_setting_cache_size, "(0.00M)");
        // Clearing removes the files on disk, not just the number shown.
        assertFalse(book.exists());

        Screen.tap(home, R.id.rl_setting_agreement);
        Screen.await(home, R.id.tv_agreement);
        Screen.tap(home, R.id.btn_agreement_return);
        // About us is tapped only once the agreement view has left the hierarchy, so the tap lands
        // on Settings again.
        AppHarness.waitFor("settings again", () -> Screen.find(home, R.id.tv_agreement) == null, 5000);

        Screen.tap(home, R.id.rl_setting_about_us);
        // These lines come from the server's reply, so the test waits for them rather than reading
        // them at once.
        Screen.waitText(home, "电话：010-00000000"); // the server's company info
        Screen.waitText(home, "邮箱：help@portal-service.example");
        // The phone line must be the exact text of its own view, not just appear somewhere on
        // screen.
        assertEquals("电话：010-00000000", ((TextView) Screen.find(home, R.id.iv_about_us_company_tel)).getText().toString());
    }
}
