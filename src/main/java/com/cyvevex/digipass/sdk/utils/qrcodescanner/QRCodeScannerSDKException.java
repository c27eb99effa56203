/*
 * A checked exception that carries an integer error code and also writes it into the message.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Failure of the QR code scanner, with its error code.
 */
public class QRCodeScannerSDKException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public QRCodeScannerSDKException(int errorCode) {
        // Passes a null cause, so getCause() is null and the message reads "QR code scanner error
        // " followed by the code.
        this(errorCode, null);
    }

    public QRCodeScannerSDKException(int errorCode, Throwable cause) {
        super("QR code scanner error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
