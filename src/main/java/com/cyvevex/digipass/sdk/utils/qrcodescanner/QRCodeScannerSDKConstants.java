package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Code types are bit flags: QR_CODE 1 and CRONTO_CODE 2. EXTRA_CODE_TYPE takes their OR, with 3
 * meaning both. decodeImage then tries Cronto before QR.
 */
public interface QRCodeScannerSDKConstants {

    /* QRCodeScannerSDK constants and integration keys */

    /**
     * Version of this SDK.
     */
    String VERSION = "4.27.1";

    /**
     * Vibrate the device when a code is scanned.
     */
    String EXTRA_VIBRATE = "extra_vibrate";

    /**
     * QRCodeScannerSDKActivity extra for code type selection.
     */
    String EXTRA_CODE_TYPE = "extra_code_type";

    /**
     * Controls if the viewfinder overlay will be displayed. Disabled by default
     */
    String EXTRA_SCANNER_OVERLAY = "extra_scanner_overlay";

    /**
     * Specifies the color of the viewfinder overlay.
     */
    String EXTRA_SCANNER_OVERLAY_COLOR = "extra_scanner_overlay_color";

    /**
     * Code type enumeration for {@link QRCodeScannerSDKConstants#EXTRA_CODE_TYPE} QRCodeScannerSDKActivity extra and outputs.
     * <p>Integer, {@link QRCodeScannerSDKConstants#OUTPUT_CODE_TYPE} output will contain <code>QR_CODE</code>
     * if a QR Code was scanned.
     */
    int QR_CODE = 1;

    /**
     * Code type enumeration for {@link QRCodeScannerSDKConstants#EXTRA_CODE_TYPE} QRCodeScannerSDKActivity extra and outputs.
     * <p>Integer, {@link QRCodeScannerSDKConstants#OUTPUT_CODE_TYPE} output will contain <code>CRONTO_CODE</code>
     * if the scanned code is a Cronto code.
     */
    int CRONTO_CODE = 2;

    /**
     * QRCodeScannerSDKActivity output containing the scanned code (String).
     */
    String OUTPUT_RESULT = "output_result";

    /**
     * QRCodeScannerSDKActivity output containing the exception thrown (Serializable). null if no error occurred.
     */
    String OUTPUT_EXCEPTION = "output_exception";

    /**
     * QRCodeScannerSDKActivity output containing the type of the scanned code (int) ({@link #QR_CODE} or {@link #CRONTO_CODE}).
     */
    String OUTPUT_CODE_TYPE = "output_code_type";

    /**
     * Result code set with OUTPUT_EXCEPTION on failure. It differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0), so a caller can tell the three outcomes apart.
     */
    int RESULT_ERROR = 0x02;
}
