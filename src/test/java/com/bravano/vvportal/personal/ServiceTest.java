package com.bravano.vvportal.personal;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /** The services the member signed up for; "details" opens the service page at url?serviceId&userId and asks for the service by its type. */
    @Test
    public void signedServiceListOpensTheServicePageForThisUser() {
        String account = "13700000041";
        // Recording starts before login, so the exact count below includes any getServiceInfo call
        // made earlier in the flow.
        Screen.recordServerCalls();
        Activity home = Steps.member(account);
        Screen.tap(home, R.id.rl_personal_service);
        Screen.tap(home, R.id.tv_service_join); // signed-up services are on the "join" tab
        Screen.waitText(home, "Reading Club");
        assertFalse(Screen.texts(home).contains("Book Vote")); // not signed up for it
        Screen.tap(home, R.id.rl_service_accessory);
        // Robolectric only records the started intent; the service page is launched by hand from
        // it.
        Intent started = shadowOf(home).getNextStartedActivity();
        Activity page = AppHarness.launch(started);
        WebView web = (WebView) page.findViewById(R.id.web_view_service);
        String url = shadowOf(web).getLastLoadedUrl();
        // serviceId is the service's id and userId the server's id for this account, not the
        // account number.
        assertEquals("http://api.portal-service.example/share/club.html?serviceId=401&userId="
                + AppHarness.server().userId(account), url);
        // Exactly one request: a repeated getServiceInfo call fails this.
        AppHarness.waitFor("the service asked for", () -> Screen.calls("getServiceInfo") == 1, 10000);
        assertEquals("1", AppHarness.server().lastParams("getServiceInfo").get("serviceType")); // Reading Club's stored type
    }
}
