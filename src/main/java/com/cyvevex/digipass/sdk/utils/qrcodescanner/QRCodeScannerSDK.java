package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.graphics.Rect;
import android.media.Image;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.CrontoImageBuffer;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.QrImageBuffer;

import java.nio.charset.StandardCharsets;

/**
 * <p>Used to decode an {@link Image} instead of using the SDK's integrated activity for scanning and decoding codes.
 */
@SuppressWarnings("JniMissingFunction")
public class QRCodeScannerSDK {

    /**
     * Not meant to be instantiated from outside; decodeImage is static.
     */
    protected QRCodeScannerSDK() {
    }

    /**
     * Decodes an Image.
     * <p>Since the {@link Image} class is only available from {@link android.os.Build.VERSION_CODES#KITKAT} upwards,
     * a {@link LinkageError} can be thrown by the method execution.
     * @param image the Image to decode.
     * @param type the code type to look for: {@link QRCodeScannerSDKConstants#QR_CODE},
     * {@link QRCodeScannerSDKConstants#CRONTO_CODE} or both (logical OR).
     * @return a {@link QRCodeScannerSDKDecodingResultData} object containing the decoded data and its associated type.
     * @throws LinkageError if {@link Image} is not available (used KITKAT+ method on older devices).
     * @throws QRCodeScannerSDKException if anything goes wrong while trying to decode the image.
     */
    public static QRCodeScannerSDKDecodingResultData decodeImage(Image image, int type) throws QRCodeScannerSDKException, LinkageError {
        String ret = null;

        // load the native library; a failure is reported as a QRCodeScannerSDKException
        try {
            // Runs on every call. Java ignores a repeated load of a library that is already
            // loaded, so only the first call pays for it.
            System.loadLibrary("QRCronto");
        } catch (Exception | UnsatisfiedLinkError e) {
            throw new QRCodeScannerSDKException(-4505, e);
        }

        try {
            // Accepted range is 1..3: QR_CODE (1), CRONTO_CODE (2) or both (3). This check runs
            // before the null-image check, so a bad type with a null image reports -4507.
            if (type < QRCodeScannerSDKConstants.QR_CODE
                    || type > QRCodeScannerSDKConstants.CRONTO_CODE + QRCodeScannerSDKConstants.QR_CODE) {
                throw new QRCodeScannerSDKException(-4507);
            }

            // Stays -1, with null data, when no requested decoder finds a code; that case returns
            // normally rather than throwing.
            int codeType = -1;

            if (image == null) {
                throw new QRCodeScannerSDKException(-4505);
            }

            // When both types are requested, Cronto is tried first.
            if ((type & QRCodeScannerSDKConstants.CRONTO_CODE) == QRCodeScannerSDKConstants.CRONTO_CODE) {
                CrontoImageBuffer buffer = new CrontoImageBuffer(image, new Rect(0, 0, image.getWidth(), image.getHeight()));
                ret = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(buffer.getData(), buffer.getWidth(), buffer.getHeight());
                if (ret != null) {
                    codeType = QRCodeScannerSDKConstants.CRONTO_CODE;
                }
            }

            // The ret == null test keeps a Cronto result from being overwritten by a QR attempt.
            if (ret == null && (type & QRCodeScannerSDKConstants.QR_CODE) == QRCodeScannerSDKConstants.QR_CODE) {
                QrImageBuffer buffer = new QrImageBuffer(image);
                buffer.setRegion(new Rect(0, 0, image.getWidth(), image.getHeight()));
                byte[] bytes = QRCodeScannerSDKJNIWrapper.DecodeQRImage(buffer.getData(), buffer.getWidth(), buffer.getHeight());
                if (bytes != null) {
                    // The QR decoder returns raw bytes, which are read as UTF-8.
                    ret = new String(bytes, StandardCharsets.UTF_8);
                    codeType = QRCodeScannerSDKConstants.QR_CODE;
                }
            }

            return new QRCodeScannerSDKDecodingResultData(ret, codeType);

        } catch (QRCodeScannerSDKException e) {
            // Rethrown unchanged so that codes such as -4507 are not rewrapped as -4505.
            throw e;

        } catch (Exception | UnsatisfiedLinkError e) {
            // Any other failure, including a link error from the native calls, becomes -4505.
            throw new QRCodeScannerSDKException(-4505, e);
        }
    }

    /**
     * <p>{@link QRCodeScannerSDK#decodeImage(Image, int)} output wrapper, containing decoding
     * {@link QRCodeScannerSDKDecodingResultData#getScannedImageData()} and
     * {@link QRCodeScannerSDKDecodingResultData#getScannedImageFormat()}.
     */
    public static class QRCodeScannerSDKDecodingResultData {

        private final String data;
        private final int format;

        /**
         * Only decodeImage creates instances.
         */
        private QRCodeScannerSDKDecodingResultData(String result, int type) {
            this.data = result;
            this.format = type;
        }

        /**
         * @return the {@link QRCodeScannerSDKConstants#QR_CODE} or {@link QRCodeScannerSDKConstants#CRONTO_CODE} format of the decoded data.
         */
        public int getScannedImageFormat() {
            return this.format;
        }

        /**
         * @return the decoded data.
         */
        public String getScannedImageData() {
            return this.data;
        }
    }
}
