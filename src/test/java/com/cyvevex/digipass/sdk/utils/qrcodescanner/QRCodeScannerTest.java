/*
 * Robolectric tests for the QR scanner SDK: the static decodeImage runs on synthetic YUV images,
 * and QRCodeScannerSDKActivity is started with intents while Robolectric shadows stand in for its
 * camera, permission and package state. The frame helper draws a QR code into a luminance buffer
 * that feeds both the Image wrappers and the legacy camera preview callback. The activity tests
 * read back the result code and result intent that the activity sets before finishing.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerTest {

    /** A luminance frame with a QR code of the text drawn in it, or blank when the text is null. */
    static byte[] frame(String text, int width, int height, int extra) throws Exception {
        // The extra bytes let the buffer take a full preview frame's chroma; for instance, legacy
        // previews pass width*height/2 to fill the NV21 size of width*height*3/2.
        final byte[] data = new byte[width * height + extra];
        java.util.Arrays.fill(data, (byte) 255);
        if (text != null) {
            // The code is a height-by-height square, drawn in the left part of each row; rows are
            // width bytes long, so a pixel sits at y*width + x.
            final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < height; x++) {
                    data[y * width + x] = matrix.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return data;
    }

    /** A YUV_420_888 image with the frame as its luminance plane. */
    static Image image(byte[] luminance, int width, int height) {
        // Luminance row stride equals the width with pixel stride 1; for 320x240 the plane holds
        // 76800 bytes.
        final Image.Plane y = plane(ByteBuffer.wrap(luminance), width, 1);
        // One quarter-size buffer, 19200 bytes for 320x240, serves as both chroma planes.
        final Image.Plane chroma = plane(ByteBuffer.wrap(new byte[width * height / 4]), width / 2, 1);
        return new Image() {
            public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[]{y, chroma, chroma}; }
            public void close() { }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Test
    public void decodeImageFindsQrCode() throws Exception {
        // Code type 3 accepts a QR code and reports the QR_CODE format.
        final QRCodeScannerSDK.QRCodeScannerSDKDecodingResultData result = QRCodeScannerSDK.decodeImage(image(frame("otpauth://x", 320, 240, 0), 320, 240), 3);
        assertEquals("otpauth://x", result.getScannedImageData());
        assertEquals(QRCodeScannerSDKConstants.QR_CODE, result.getScannedImageFormat());
        // A frame with no code returns null data and format -1 instead of throwing.
        final QRCodeScannerSDK.QRCodeScannerSDKDecodingResultData none = QRCodeScannerSDK.decodeImage(image(frame(null, 320, 240, 0), 320, 240), 1);
        assertNull(none.getScannedImageData());
        assertEquals(-1, none.getScannedImageFormat());
    }

    @Test
    public void decodeImageRefusesBadTypeAndNullImage() {
        for (int type : new int[]{0, 4}) {
            // Types 0 and 4 give -4507 even with a null image, so the type is checked before the
            // image.
            assertEquals(-4507, codeOf(() -> QRCodeScannerSDK.decodeImage(null, type)));
        }
        assertEquals(-4505, codeOf(() -> QRCodeScannerSDK.decodeImage(null, 1)));
    }

    /**
     * Lets the lambdas throw the checked QRCodeScannerSDKException.
     */
    interface Call {
        void run() throws QRCodeScannerSDKException;
    }

    /**
     * Gives 0 when the call does not throw, otherwise the exception's error code.
     */
    private static int codeOf(Call call) {
        try {
            call.run();
            return 0;
        } catch (QRCodeScannerSDKException e) {
            return e.getErrorCode();
        }
    }

    private static ActivityController<QRCodeScannerSDKActivity> start(boolean permitted, Intent intent) {
        final Application application = RuntimeEnvironment.getApplication();
        // The device gets a camera and the app lists CAMERA as requested; the permission is
        // granted only when permitted is true.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).requestedPermissions = new String[]{Manifest.permission.CAMERA};
        if (permitted) {
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        }
        // Returns the controller unstarted so each test picks setup() or only create().
        return Robolectric.buildActivity(QRCodeScannerSDKActivity.class, intent.setClass(application, QRCodeScannerSDKActivity.class));
    }

    private static ViewGroup container(Activity activity) {
        // The first child of the content view is the activity's container; the scanner view sits
        // at index 0 and any overlay after it.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void activityScansCameraFrames() throws Exception {
        final QRCodeScannerSDKActivity activity = start(true, new Intent().putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, 3)).setup().get();
        // No camera was added to the CameraManager shadow, and the container holds a
        // LegacyScannerView whose camera field is read directly.
        final Camera camera = ((LegacyScannerView) container(activity).getChildAt(0)).camera;
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // The blank frame must leave the activity running, and only the frame with a code finishes
        // it.
        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height, size.width * size.height / 2));
        assertTrue(!activity.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("hello scanner", size.width, size.height, size.width * size.height / 2));
        final ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("hello scanner", shadow.getResultIntent().getStringExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT));
        assertEquals(QRCodeScannerSDKConstants.QR_CODE, shadow.getResultIntent().getIntExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, 0));
    }

    @Test
    public void backKeyCancels() {
        final QRCodeScannerSDKActivity activity = start(true, new Intent()).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void camera2OpenedAfterBackIsClosed() throws Exception {
        final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A back-facing camera "0" with full hardware level is added, and the container then holds
        // a Camera2ScannerView.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", characteristics);
        final QRCodeScannerSDKActivity activity = start(true, new Intent()).setup().get();
        final Camera2ScannerView scanner = (Camera2ScannerView) container(activity).getChildAt(0);
        // Starts the camera opening, and the back key below finishes the activity before the main
        // looper has run.
        scanner.surfaceCreated(scanner.getHolder());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Running the looper completes the open after the activity has finished; that device must
        // end up closed, so building a request on it throws IllegalStateException.
        shadowOf(Looper.getMainLooper()).idle();
        final CameraDevice opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertThrows(IllegalStateException.class, () -> opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void missingPermissionEndsWithError() {
        // Only create() runs, with CAMERA not granted, so the result is RESULT_ERROR carrying a
        // serialized exception with code -4503.
        final QRCodeScannerSDKActivity activity = start(false, new Intent()).create().get();
        assertEquals(QRCodeScannerSDKConstants.RESULT_ERROR, shadowOf(activity).getResultCode());
        final QRCodeScannerSDKException error = (QRCodeScannerSDKException) shadowOf(activity).getResultIntent().getSerializableExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION);
        assertEquals(-4503, error.getErrorCode());
    }

    @Test
    public void overlayShownWhenAsked() {
        // With the overlay extra set, the container holds the scanner view and the overlay.
        final QRCodeScannerSDKActivity activity = start(true, new Intent().putExtra(QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY, true)).setup().get();
        assertTrue(activity.isOverlayEnabled());
        assertEquals(2, container(activity).getChildCount());
    }
}
