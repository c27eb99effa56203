package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Receives what a scanner view finds.
 */
public interface ScanResultListener {

    /** A code was decoded, with its type. */
    void onScannedImage(String output, int type);

    void onExceptionThrown(Throwable error);
}
