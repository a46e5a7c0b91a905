/*
 * Checks the launcher when external storage reports unmounted. It builds the welcome activity on a
 * device set up that way and finds the alert fragment by its tag. It checks the alert's message
 * and button label, then waits to confirm that no token request went out and no next activity
 * started. Last it clicks the button and expects the exit to surface as a SecurityException.
 */
package com.bravano.vvportal;

import android.app.DialogFragment;
import android.os.Environment;
import android.widget.TextView;

import com.bravano.vvportal.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Without mounted storage the launcher shows only the quit alert (the token flow stays off); its button quits. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeNoStorageTest {

    @Test
    public void withoutStorageTheWelcomeScreenShowsTheQuitAlertAndItsButtonQuits() {
        android.app.Application app = AppHarness.device(Environment.MEDIA_UNMOUNTED);
        // Recording starts before the activity is built, so any setToken request its start makes
        // is caught by the check below.
        Screen.recordServerCalls();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppHarness.idle();
        DialogFragment alert = (DialogFragment) welcome.getFragmentManager().findFragmentByTag("dialog_alert");
        assertNotNull("quit alert shown", alert);
        assertTrue(AppHarness.texts(alert.getDialog().getWindow().getDecorView()).contains(app.getString(R.string.sd_card_error)));
        TextView quit = (TextView) alert.getDialog().findViewById(R.id.alert_dialog_btn_pos);
        assertEquals(app.getString(R.string.quit), quit.getText().toString());
        // Gives a delayed token request or screen change time to happen before the two negative
        // checks run.
        Screen.settle(2000);
        assertFalse(Screen.calls().toString(), Screen.calls().contains("setToken"));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        try {
            // A working quit button ends the process, which here arrives as a SecurityException
            // naming System.exit(0); reaching fail means the click returned normally.
            quit.performClick();
            fail("the quit button did not quit");
        } catch (SecurityException quitCalled) {
            assertTrue(quitCalled.getMessage().contains("System.exit(0)"));
        }
    }
}
