package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.charset.StandardCharsets;

/**
 * A camera preview that decodes its frames and reports codes to its listener.
 */
public abstract class ScannerView extends SurfaceView implements SurfaceHolder.Callback {

    private ScanResultListener listener;
    private int codeType = QRCodeScannerSDKConstants.QR_CODE;

    protected ScannerView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setImageScannerCallback(ScanResultListener listener) {
        this.listener = listener;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    /** Whether Cronto codes are asked for. */
    protected boolean wantsCronto() {
        return (codeType & QRCodeScannerSDKConstants.CRONTO_CODE) != 0;
    }

    /** Stops the camera and frees it. */
    public abstract void release();

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    /** Decodes a frame, Cronto pixels first when given, then QR, and reports the first code found. */
    protected void decode(int[] pixels, byte[] luminance, int width, int height) {
        try {
            String text = pixels == null ? null : QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(pixels, width, height);
            int type = QRCodeScannerSDKConstants.CRONTO_CODE;
            if (text == null && (codeType & QRCodeScannerSDKConstants.QR_CODE) != 0) {
                final byte[] bytes = QRCodeScannerSDKJNIWrapper.DecodeQRImage(luminance, width, height);
                text = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
                type = QRCodeScannerSDKConstants.QR_CODE;
            }
            if (text != null && listener != null) {
                listener.onScannedImage(text, type);
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            fail(e);
        }
    }

    /** Reports a failure to the listener. */
    protected void fail(Throwable error) {
        if (listener != null) {
            listener.onExceptionThrown(error);
        }
    }
}
