/*
 * Chooses a camera and its output sizes once in onCreate, then opens the camera on every resume
 * and closes it on every pause. Camera callbacks run on a HandlerThread that lives from onResume
 * to onPause. Opening needs the TextureView's surface, so Open runs either at once or from the
 * surface listener; onOpened then starts a session that feeds both the preview and a JPEG
 * ImageReader holding one image. Capture sends a single still request to the reader, whose
 * listener copies the bytes and posts ReturnImage to the UI thread. Both return methods ignore
 * calls once the activity is finishing, so the first result stands.
 */
package com.solrinix.genesis_core.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Takes one photo with android.hardware.camera2 (TextureView preview, JPEG through an ImageReader)
 * and returns RESULT_OK with "IMAGE" (the JPEG bytes). Without a camera, or when it fails, it
 * returns RESULT_OK with Status "1" and a Message.
 */
public class Camera2Activity extends MyAppActivity {
    private CameraManager cameraManager;
    private String cameraId;
    /**
     * The sensor's rotation in degrees, or 0 if the camera does not report it; combined with the
     * display rotation to set JPEG_ORIENTATION.
     */
    private int sensorOrientation;
    private boolean frontFacing;
    private Size jpegSize, previewSize;
    private TextureView txvPreview;
    /**
     * Created in onResume and quit in onPause; the reader, camera and session callbacks all run on
     * its handler.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    /**
     * Set on the first press so later presses do nothing; it is cleared only when sending the
     * capture request throws.
     */
    private boolean capturing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        loadStatus_Controls();
        txvPreview = findViewById(R.id.txvPreview);
        Button btnCapture = findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(v -> Capture());
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // Any exception while reading the camera list or its characteristics is treated as having
        // no camera.
        try {
            ChooseCamera();
        } catch (Exception e) {
            cameraId = null;
        }
        // Finishing here also makes onResume skip opening, because it checks both cameraId and
        // isFinishing().
        if (cameraId == null) {
            ReturnStatus("No camera found on this device.");
        }
    }

    /** The back camera (else the first), a JPEG size of at least PHOTO_WIDTH x PHOTO_HEIGHT, a preview size. */
    private void ChooseCamera() throws CameraAccessException {
        String[] ids = cameraManager.getCameraIdList();
        if (ids.length == 0) {
            return;
        }
        String chosen = ids[0];
        // The first back-facing id wins; if no camera faces back, the first id in the list is
        // used.
        for (String id : ids) {
            Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                chosen = id;
                break;
            }
        }
        CameraCharacteristics chars = cameraManager.getCameraCharacteristics(chosen);
        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
        sensorOrientation = orientation == null ? 0 : orientation;
        frontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        // The larger photo setting is used as the width, so 600 x 800 and 800 x 600 ask for the
        // same size. A value of 0 or less falls back to the default for that side: PHOTO_WIDTH
        // 1024 with PHOTO_HEIGHT 0 asks for 1024 x 600.
        int width = Math.max(GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);
        int height = Math.min(GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);
        jpegSize = PickSize(map.getOutputSizes(ImageFormat.JPEG), width > 0 ? width : 800, height > 0 ? height : 600, true);
        // The preview gets the largest size within 1920 x 1080, or the smallest size offered if
        // none fits.
        previewSize = PickSize(map.getOutputSizes(SurfaceTexture.class), 1920, 1080, false);
        // Assigned last, so a failure at any step above leaves cameraId null.
        cameraId = chosen;
    }

    /** atLeast: the smallest size covering w x h, else the largest. Otherwise: the largest within w x h, else the smallest. */
    private static Size PickSize(Size[] sizes, int w, int h, boolean atLeast) {
        // Example with sizes 640x480, 1280x720 and 1920x1080, atLeast, and a target of 800 x 600:
        // 640x480 fails, the other two fit, and the smaller area, 1280x720, is chosen. For 4000 x
        // 3000 nothing fits, and the fallback takes 1920x1080.
        Size best = null;
        for (Size s : sizes) {
            boolean fits = atLeast ? (s.getWidth() >= w && s.getHeight() >= h) : (s.getWidth() <= w && s.getHeight() <= h);
            long area = (long) s.getWidth() * s.getHeight();
            if (fits && (best == null || (atLeast ? area < Area(best) : area > Area(best)))) {
                best = s;
            }
        }
        // An empty sizes array leaves best null, and null is what is returned.
        if (best == null) {
            for (Size s : sizes) {
                if (best == null || (atLeast ? Area(s) > Area(best) : Area(s) < Area(best))) {
                    best = s;
                }
            }
        }
        return best;
    }

    private static long Area(Size s) {
        return (long) s.getWidth() * s.getHeight();
    }

    /**
     * Needed only when the surface is not ready in onResume; Open then runs once the surface
     * becomes available.
     */
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
            Open();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraId == null || isFinishing()) {
            return;
        }
        // A new thread is started on each resume, because onPause quits the previous one.
        cameraThread = new HandlerThread("Camera2");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        // When the surface already exists, no availability callback will come, so the camera is
        // opened directly.
        if (txvPreview.isAvailable()) {
            Open();
        } else {
            txvPreview.setSurfaceTextureListener(textureListener);
        }
    }

    @Override
    protected void onPause() {
        // The session, camera and reader are released before the handler thread is quit; the next
        // onResume opens them all again.
        Close();
        if (cameraThread != null) {
            cameraThread.quitSafely();
            cameraThread = null;
        }
        super.onPause();
    }

    private void Open() {
        // Checked on every open; without the permission the screen returns Status "1" instead of
        // opening the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ReturnStatus("The camera permission is required.");
            return;
        }
        try {
            // One buffered image is enough for the single still this screen takes.
            reader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 1);
            reader.setOnImageAvailableListener(r -> {
                // acquireLatestImage can return null. try-with-resources closes the Image, so the
                // bytes are copied out before that.
                try (Image image = r.acquireLatestImage()) {
                    if (image == null) {
                        return;
                    }
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    // setResult and finish are posted to the UI thread because this listener runs
                    // on the camera thread.
                    runOnUiThread(() -> ReturnImage(jpeg));
                }
            }, cameraHandler);
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice device) {
                    // onOpened runs on the camera thread, so StartPreview does too.
                    camera = device;
                    StartPreview();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    // The device is released and the field cleared; Capture does nothing while
                    // camera is null.
                    device.close();
                    camera = null;
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    device.close();
                    camera = null;
                    // error is the camera2 error code, shown as a number in the message.
                    runOnUiThread(() -> ReturnStatus("The camera failed (" + error + ")."));
                }
            }, cameraHandler);
        } catch (Exception e) {
            ReturnStatus("[Camera] " + e.getMessage());
        }
    }

    private void StartPreview() {
        try {
            SurfaceTexture texture = txvPreview.getSurfaceTexture();
            // Preview buffers use the size chosen in ChooseCamera, not the size of the view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            CaptureRequest.Builder preview = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            preview.addTarget(surface);
            preview.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The reader's surface is registered now because a later still request can only target
            // a surface configured in this session.
            camera.createCaptureSession(Arrays.asList(surface, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession captureSession) {
                    session = captureSession;
                    try {
                        // The repeating request keeps the preview running until the session is
                        // closed.
                        captureSession.setRepeatingRequest(preview.build(), null, cameraHandler);
                    } catch (Exception e) {
                        runOnUiThread(() -> ReturnStatus("[Preview] " + e.getMessage()));
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession captureSession) {
                    runOnUiThread(() -> ReturnStatus("The camera preview could not start."));
                }
            }, cameraHandler);
        } catch (Exception e) {
            runOnUiThread(() -> ReturnStatus("[Preview] " + e.getMessage()));
        }
    }

    private void Capture() {
        // Ignored until the session is configured, and while an earlier capture is still pending.
        if (session == null || camera == null || capturing) {
            return;
        }
        try {
            capturing = true;
            StatusView(true, "Capturing...");
            CaptureRequest.Builder still = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            still.addTarget(reader.getSurface());
            // getRotation() returns 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
            int degrees = 90 * getWindowManager().getDefaultDisplay().getRotation();
            // Example with the sensor at 90 and the display at 90: the back camera gives (90 + 90)
            // % 360 = 180, and the front camera gives (90 - 90 + 360) % 360 = 0. The + 360 keeps
            // the front result from going negative.
            int rotation = frontFacing ? (sensorOrientation - degrees + 360) % 360 : (sensorOrientation + degrees) % 360;
            still.set(CaptureRequest.JPEG_ORIENTATION, rotation);
            // The JPEG arrives through the reader listener set in Open, not through a capture
            // callback.
            session.capture(still.build(), null, cameraHandler);
        } catch (Exception e) {
            capturing = false;
            StatusView(false, "");
            ErrorDialog("[Capture] " + e.getMessage());
        }
    }

    private void Close() {
        // Each resource is closed only if it is set, and then cleared, so Close can run after a
        // partial open or twice in a row.
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    private void ReturnImage(byte[] jpeg) {
        // Drops a second result, such as an error that arrives after the image was already
        // returned.
        if (isFinishing()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("IMAGE", jpeg);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void ReturnStatus(String message) {
        if (isFinishing()) {
            return;
        }
        Intent data = new Intent();
        // Every failure carries Status "1" and a Message; success carries IMAGE and no Status.
        data.putExtra("Status", "1");
        data.putExtra("Message", message);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
