package com.bravano.vvportal.personal;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /** The services the member signed up for; "details" opens the service page at url?serviceId&userId. */
    @Test
    public void signedServiceListOpensTheServicePageForThisUser() {
        String account = "13700000041";
        Activity home = Steps.member(account);
        Steps.tap(home, R.id.rl_personal_service);
        Steps.tap(home, R.id.tv_service_join); // signed-up services are on the "join" tab
        Steps.waitText(home, "Reading Club");
        assertFalse(Steps.texts(home).contains("Book Vote")); // not signed up for it
        Steps.tap(home, R.id.rl_service_accessory);
        Intent started = shadowOf(home).getNextStartedActivity();
        Activity page = AppHarness.launch(started);
        WebView web = (WebView) page.findViewById(R.id.web_view_service);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://api.portal-service.example/share/club.html?serviceId=401&userId="
                + AppHarness.server().userId(account), url);
    }
}
