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

    public LegacyScannerView(Context context) {
        super(context);
        camera = Camera.open();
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
        final Camera.Size size = camera.getParameters().getPreviewSize();
        decode(wantsCronto() ? new CrontoImageBuffer(data, size.width, size.height).getData() : null, data, size.width, size.height);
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
