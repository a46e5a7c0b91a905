package com.bravano.vvportal.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPBaseActivity;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.QRCodeWorker;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The QR scan screen: the camera preview with the scan frame over it. Each preview frame is decoded
 * within the scan frame only; the first code read goes back to the caller as the result.
 */
public class ScanActivity extends VVPBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String KEY_QR_TEXT = "bundle_key_qr_text";

    private Camera camera;
    private Camera.Size previewSize;
    private Point screen;
    // The scan frame on the screen (portrait).
    private Rect frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame is mapped onto the camera's landscape frames as a portrait screen shows them.
        UITool.setScreenPort(this);
        setContentView(R.layout.activity_scan);

        Resources res = getResources();
        screen = QRCodeWorker.getScreenResolution(this);
        // The frame is a square, scanH on a side, placed from the screen size, the bottom bar
        // height and the title bar height.
        int scanH = QRCodeWorker.getScanH(screen.y);
        int left = QRCodeWorker.getOffsetX(screen.x, scanH);
        int top = QRCodeWorker.getOffsetY(screen.y, scanH, res.getDimensionPixelSize(R.dimen.scan_bot_h), res.getDimensionPixelSize(R.dimen.title_bar_height));
        frame = new Rect(left, top, left + scanH, top + scanH);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scanH, scanH);
        lp.leftMargin = left;
        lp.topMargin = top;
        // The visible frame and the decoded crop come from the same numbers, so what the user aims
        // at is what gets decoded.
        findViewById(R.id.v_scan_frame).setLayoutParams(lp);

        ((SurfaceView) findViewById(R.id.sv_scan)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            // No back camera, or another app holds it.
            LogTool.error(e);
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A focus mode the camera does not list is never set, because setting it would make
        // setParameters throw.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // The preview size is the camera's own default and is given in landscape.
        previewSize = parameters.getPreviewSize();
        // This turns the landscape preview upright for the portrait screen. The mapping in
        // onPreviewFrame rests on this 90.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The preview is turned 90 degrees onto the screen, so the frame's screen rows are the camera
     * frame's columns; the frame is centred across, so its columns map straight to camera rows.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int w = previewSize.width, h = previewSize.height;
        // For example, a 1280x720 preview on a 1080x1920 screen with a 540 frame at left 270, top
        // 600 gives a crop at left 600*1280/1920 = 400 and top 270*720/1080 = 180, sized 360 by
        // 360. The crop must lie within the preview or the source throws.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, w, h,
                frame.top * w / screen.y, frame.left * h / screen.x,
                frame.height() * w / screen.y, frame.width() * h / screen.x, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Without this, frames already queued could decode again and finish a second time.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra(KEY_QR_TEXT, text));
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
        }
    }
}
