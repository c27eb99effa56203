/*
 * Runs a back-camera preview through camera2 and decodes its frames. When the surface is created,
 * the first back-facing camera is opened. onOpened stores it, and startSession builds a session
 * over both the display surface and the ImageReader surface; a repeating preview request then
 * fills both. Each frame that reaches the reader goes to onImageAvailable, which converts it and
 * calls ScannerView.decode. release closes the session, camera and reader, and its released flag
 * makes a camera that opens afterwards close at once.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.view.SurfaceHolder;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.CrontoImageBuffer;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.QrImageBuffer;

import java.util.Arrays;

/**
 * Scanner over the back camera through camera2, decoding YUV_420_888 images from an {@link ImageReader}.
 */
@SuppressWarnings("deprecation")
public class Camera2ScannerView extends ScannerView implements ImageReader.OnImageAvailableListener {

    /**
     * One fixed size shared by the reader and the display surface, so both capture targets take
     * frames of the same dimensions.
     */
    private static final int WIDTH = 640, HEIGHT = 480;

    /**
     * A maximum of 2 images is the least acquireLatestImage works with, since it must hold one
     * image while taking the next.
     */
    private final ImageReader reader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2);
    private CameraDevice camera;
    private CameraCaptureSession session;
    /** Set by {@link #release()}: a camera that opens later is closed at once. */
    private boolean released;

    public Camera2ScannerView(Context context) {
        super(context);
        // A null handler delivers image callbacks on the calling thread's looper.
        reader.setOnImageAvailableListener(this, null);
        getHolder().setFixedSize(WIDTH, HEIGHT);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        final CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first back-facing id is opened, because the return after openCamera ends
            // the loop. With no back camera, nothing is opened and no failure is reported.
            for (String id : manager.getCameraIdList()) {
                final Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    manager.openCamera(id, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice device) {
                            // release() may run while the camera is still opening; closing here
                            // stops the device from staying open with nothing left to close it.
                            if (released) {
                                device.close();
                                return;
                            }
                            camera = device;
                            // The session needs the opened device, so it can only start from this
                            // callback.
                            startSession(holder);
                        }

                        @Override
                        public void onDisconnected(CameraDevice device) {
                            // A disconnected camera is released without any listener report,
                            // unlike onError.
                            release();
                        }

                        @Override
                        public void onError(CameraDevice device, int error) {
                            release();
                            fail(new IllegalStateException("camera error " + error));
                        }
                    }, null);
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            // SecurityException covers a missing camera permission, which the lint suppression
            // above leaves unchecked.
            fail(e);
        }
    }

    private void startSession(SurfaceHolder holder) {
        try {
            // A surface must be listed here to serve as a target of the request built in
            // onConfigured.
            camera.createCaptureSession(Arrays.asList(holder.getSurface(), reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    session = configured;
                    try {
                        // The request targets both surfaces, so the screen and the decoder each
                        // get every frame.
                        final CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(holder.getSurface());
                        request.addTarget(reader.getSurface());
                        // The request repeats until release() closes the session. No capture
                        // callback is needed, since frames arrive through the reader.
                        session.setRepeatingRequest(request.build(), null, null);
                    } catch (CameraAccessException | RuntimeException e) {
                        fail(e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    fail(new IllegalStateException("camera session not configured"));
                }
            }, null);
        } catch (CameraAccessException e) {
            fail(e);
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // try-with-resources closes the image after decoding and returns its buffer to the reader.
        // Without it the reader would fill after 2 images and stop delivering. acquireLatestImage
        // gives null when no frame is waiting.
        try (Image image = imageReader.acquireLatestImage()) {
            if (image != null) {
                // The region is the whole frame: a 640x480 image gives Rect(0,0,640,480), so both
                // buffers cover every pixel.
                final Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
                final QrImageBuffer buffer = new QrImageBuffer(image);
                buffer.setRegion(rect);
                // Cronto pixels are built only when that code type is set, because the conversion
                // touches every pixel.
                decode(wantsCronto() ? new CrontoImageBuffer(image, rect).getData() : null, buffer.getData(), buffer.getWidth(), buffer.getHeight());
            }
        }
    }

    @Override
    public void release() {
        // Set first, so a pending onOpened closes its device.
        released = true;
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        // The reader is final and is not recreated after this close.
        reader.close();
    }
}
