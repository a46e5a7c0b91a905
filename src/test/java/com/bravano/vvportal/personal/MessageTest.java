package com.bravano.vvportal.personal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.activity.ServiceWebActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** The header shows the member and the unread count; reading a message marks it read on the server and lowers it. */
    @Test
    public void readingAMessageMarksItReadOnTheServerAndLowersTheCount() {
        String account = "13700000021";
        Activity home = Steps.member(account);
        int uid = AppHarness.server().userId(account);
        assertEquals(account, ((TextView) Screen.find(home, R.id.tv_personal_nick_name)).getText().toString());
        // Five messages for everyone and the server's welcome for the new account, none read.
        AppHarness.waitFor("the unread count", () -> Screen.find(home, R.id.tv_personal_msg_count) != null, 15000);
        // Five messages for everyone plus the welcome: 6.
        assertEquals("6", ((TextView) Screen.find(home, R.id.tv_personal_msg_count)).getText().toString());
        Screen.tap(home, R.id.rl_personal_message);
        Screen.waitText(home, "Hello " + account); // the server's own welcome for this user
        Screen.waitText(home, "Our web site");
        assertFalse(AppHarness.server().isRead(uid, 304));

        Screen.tap(home.getWindow().getDecorView(), "Our web site");
        AppHarness.waitFor("the server to record the read", () -> AppHarness.server().isRead(uid, 304), 10000);
        // The message is already read, so this tap must not lower the count again; the wait below
        // expects 5, not 4.
        Screen.tap(row(home, "Our web site")); // a second tap on the row reads nothing more
        Steps.back(home);
        AppHarness.waitFor("the count to drop", () -> "5".equals(
                ((TextView) Screen.find(home, R.id.tv_personal_msg_count)).getText().toString()), 10000);
    }

    /**
     * A service message's accessory opens the service page with the service's address, id and type (a second tap
     * within the click time opens nothing more); the page stores the service this new member is signed up for.
     */
    @Test
    public void serviceMessageOpensTheServicePage() throws Exception {
        Activity home = Steps.member("13700000022");
        int uid = AppHarness.server().userId("13700000022");
        // The count shows once the sign-in's message fetch has stored the list the message page reads.
        AppHarness.waitFor("the unread count", () -> Screen.find(home, R.id.tv_personal_msg_count) != null, 15000);
        Screen.tap(home, R.id.rl_personal_message);
        Screen.waitText(home, "Join the reading club.");
        View row = row(home, "Join the reading club.");
        // Waits out the click time before the first click, so only the second, made right after,
        // falls inside it.
        Screen.sleep(600);
        row.findViewById(R.id.rl_msg_accessory).performClick();
        row.findViewById(R.id.rl_msg_accessory).performClick();
        AppHarness.idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Exactly one activity was started by the two clicks.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(ServiceWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://api.portal-service.example/share/club.html", started.getStringExtra("bundle_key_service_url"));
        assertEquals(401, started.getIntExtra("bundle_key_service_id", -1));
        assertTrue(started.getIntExtra("bundle_key_service_type", -1) == 1);
        // The service is stored only once the service page runs.
        AppHarness.launch(started);
        AppHarness.waitFor("service 401 to be stored", () -> {
            try {
                return BookStoreAndSetDAO.getInstance().serviceIsExistByType(401, uid, 1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 15000);
        assertEquals(1, BookStoreAndSetDAO.getInstance().getServiceList(uid).get(1).get(0).type); // stored with the type it was asked for
    }

    /** The message row (holder_message root) that shows this text. */
    static View row(Activity a, String text) {
        // Walks up from the view showing the text until it reaches the row's root container.
        for (View v = Screen.text(a.getWindow().getDecorView(), text); v != null; v = (View) v.getParent()) {
            if (v.getId() == R.id.rl_msg_container) return v;
        }
        throw new AssertionError("no message row shows " + text);
    }
}
