/*
 * Drives the old Camera API. The constructor opens the default camera and registers this view for
 * preview frames, and surfaceCreated binds the preview to the surface and starts it. Each frame
 * goes to ScannerView.decode. release detaches the callback, stops and frees the camera, and nulls
 * it, so a second call does nothing.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.CrontoImageBuffer;

import java.io.IOException;

/**
 * Scanner over {@link Camera} preview frames (NV21: the luminance plane first).
 */
@SuppressWarnings("deprecation")
public class LegacyScannerView extends ScannerView implements Camera.PreviewCallback {

    Camera camera;
    private final Camera.Size previewSize;

    public LegacyScannerView(Context context) {
        super(context);
        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame size was read from the preview parameters at construction. NV21 begins with
        // width*height luminance bytes, so the whole array serves as the luminance input.
        decode(wantsCronto() ? new CrontoImageBuffer(data, previewSize.width, previewSize.height).getData() : null, data, previewSize.width, previewSize.height);
    }

    @Override
    public void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
