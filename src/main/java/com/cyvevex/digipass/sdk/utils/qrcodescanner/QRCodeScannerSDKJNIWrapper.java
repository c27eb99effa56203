package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Native decoders of the QRCronto library.
 */
final class QRCodeScannerSDKJNIWrapper {

    private QRCodeScannerSDKJNIWrapper() {
    }

    /** Decodes a QR code in an 8-bit luminance buffer: its data bytes, or null. */
    static native byte[] DecodeQRImage(byte[] luminance, int width, int height);

    /** Decodes a Cronto code in ARGB pixels: its text, or null. */
    static native String DecodeCrontoImage(int[] pixels, int width, int height);
}
