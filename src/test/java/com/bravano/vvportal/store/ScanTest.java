/*
 * Checks what the store does with a scanned QR code or a launch Uri, running the real ScanActivity
 * on a synthetic camera frame. The scan helper taps the scan button, launches the activity from
 * the intent the home started for a result, and fakes the preview surface. It then paints a
 * zxing-encoded code into a frame and hands the activity's result back to the home by hand. The
 * tests wait for the page, toast or text the home shows for book, series, activation, foreign and
 * unknown codes. Two tests take other paths: a refused camera permission, and a WelcomeActivity
 * started with a VIEW Uri.
 */
package com.bravano.vvportal.store;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.activity.ScanActivity;
import com.bravano.vvportal.activity.WelcomeActivity;
import com.bravano.vvportal.database.dao.PayDAO;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The store's scan button: a camera frame holding a QR code, and the app's codes as a launch Uri. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The app's codes are key=value pairs joined by '?'; these tests pair itemtype=1 and
     * opentype=3 with books, and itemtype=2 and opentype=4 with series.
     */
    private static final String BOOK_102 = "vvportal://itemid=102?itemtype=1?compyid=1?compyidentifier=democo?itemidentifier=pdf102?opentype=3";

    /** From the store home: the scan button, then a camera frame showing the code drawn by zxing's encoder. */
    private static void scan(Activity home, String text) throws Exception {
        Screen.tap(home, R.id.btn_rec_scan);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Robolectric only records the started intent, so the scan activity is built from it
        // explicitly.
        Activity scan = AppHarness.launch(started.intent);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.sv_scan)).getFakeSurfaceHolder();
        // No window creates a surface in Robolectric, so each registered callback is told by hand
        // that the surface exists.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder); // the window makes the preview surface
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame is 12 bits per pixel, as in the camera's default NV21 format: width*height
        // luminance bytes, then half as many chroma bytes. At 640x480 that is 460800 bytes. Only
        // the luminance part is written below; the chroma bytes stay 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Centres the 200x200 code in the frame: at 640x480 the code's top-left corner
                // falls on pixel (220, 140).
                int cx = x - (size.width - 200) / 2, cy = y - (size.height - 200) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
                // A dark module becomes luminance 0 and every other pixel becomes 255, a clean
                // black-on-white image for the decoder.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Delivers the frame to the scan activity's preview callback; a decoded code must end with
        // RESULT_OK, which the next line checks.
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // Robolectric does not route results between activities, so the scan activity's result
        // intent is handed to the home's result handler here.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
    }

    @Test
    public void aScannedBookCodeOpensTheBookDetail() throws Exception {
        Activity home = AppHarness.startApp();
        scan(home, BOOK_102);
        Screen.waitShows(home.findViewById(R.id.frag_container_rec), "River Tales", "Bo Chen");
    }

    @Test
    public void aScannedSeriesCodeOpensTheSeriesDetail() throws Exception {
        Activity home = AppHarness.startApp();
        scan(home, "vvportal://itemid=201?itemtype=2?compyid=1?compyidentifier=democo?itemidentifier=s201?opentype=4");
        Screen.waitShows(home.findViewById(R.id.frag_container_rec), "Picture books and poems to start with.");
    }

    @Test
    public void anActivationCodeSignedInShowsTheRefusalAndBuysNothing() throws Exception {
        // Signs a member in first, because an activation code is handled for a signed-in user.
        Activity home = Screen.personal();
        Screen.register(home, "13600000016", "secret1");
        Screen.tap(home, R.id.tv_store_tab_rec);
        // Recording starts after registration, so only the calls the scans cause are counted.
        Screen.recordServerCalls();
        scan(home, BOOK_102 + "?code=ABCD1234");
        Screen.waitText(home, home.getString(R.string.activate_code_error));
        // The refused code still reaches the server exactly once.
        assertEquals(1, Screen.calls("active"));
        // Item 102 of type 1 keeps pay status 1 for this member, which the test treats as not
        // bought.
        assertEquals("unbought", 1, PayDAO.getInstance().getItemPayStatus(MyApplication.instance.member.id, 102, 1, ""));
        // With the server stopped, the same scan must end with the network toast instead of the
        // refusal.
        AppHarness.server().stop(); // the server can't be reached: the network message
        try {
            scan(home, BOOK_102 + "?code=ABCD1234");
            Screen.waitToast(home, R.string.error_text_net_error);
        } finally {
            // Runs in finally so that the server listens again even when the wait above fails.
            AppHarness.listenAgain();
        }
    }

    /** Refused, the camera alert shows and only closes; the store goes on and scans once the camera is allowed. */
    @Test
    public void aRefusedCameraShowsTheAlert() {
        Activity home = AppHarness.startApp();
        // With the permission denied, the scan button asks for it instead of starting
        // ScanActivity.
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Screen.tap(home, R.id.btn_rec_scan);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // Robolectric does not answer permission requests, so the denial is delivered to the home
        // by hand.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Screen.waitText(home, home.getString(R.string.camera_permission_deny_content));
        Screen.tap(home, R.id.alert_dialog_btn_pos);
        // The positive button only closes the alert; nothing else opens.
        assertNull(Screen.find(home, R.id.alert_dialog_btn_pos));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screen.tap(home, R.id.btn_rec_scan);
        // Once the permission is granted, the same tap starts ScanActivity for a result.
        assertEquals(ScanActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aCodeNotOfTheAppShowsTheMessage() throws Exception {
        Activity home = AppHarness.startApp();
        scan(home, "HELLO FROM ANOTHER APP");
        Screen.waitToast(home, R.string.qr_code_not_app);
    }

    @Test
    public void aLaunchUriOfABookOpensItsDetail() {
        AppHarness.device();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("vvportal://itemid=101?itemtype=1?compyid=1?compyidentifier=democo?itemidentifier=pdf101?opentype=3"))).setup().get();
        // Waits up to 30 s for the welcome screen to start the next activity, then runs it.
        Activity home = AppHarness.launch(Screen.nextStarted(welcome, null, 30000));
        ViewGroup container = (ViewGroup) home.findViewById(R.id.frag_container_rec);
        Screen.waitShows(container, "The Garden Walk", "Ann Lee");
        // Gives a late fetch of the book time to open a page; the container must still hold one.
        Screen.settle(2000); // the book was not stored yet: its fetch opens no second page
        assertEquals(1, container.getChildCount());
    }

    /** A code of a book or series the store no longer has: the detail page offers its retry view instead of hanging. */
    @Test
    public void aCodeOfAnItemTheStoreNoLongerHasShowsTheRetryView() throws Exception {
        Activity home = AppHarness.startApp();
        // The replacement changes both itemid and itemidentifier, giving item 199 and pdf199.
        scan(home, BOOK_102.replace("102", "199"));
        AppHarness.waitFor("the book detail's retry view", () -> Screen.find(home, R.id.rl_book_detail_cry) != null, 15000);
        Screen.tap(home.findViewById(R.id.btn_return_book_detail));
        scan(home, "vvportal://itemid=299?itemtype=2?compyid=1?compyidentifier=democo?itemidentifier=s299?opentype=4");
        // The series detail reuses the book detail's retry view, so the series title bar is
        // checked alongside it to tell the two pages apart.
        AppHarness.waitFor("the series detail's retry view", () -> Screen.find(home, R.id.btn_return_series_detail_title) != null
                && Screen.find(home, R.id.rl_book_detail_cry) != null, 15000);
    }
}
