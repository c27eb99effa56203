/* QRCronto: decodes QR codes in 8-bit luminance buffers with libzbar. */
#include <jni.h>
#include <stdlib.h>
#include <zbar.h>

JNIEXPORT jbyteArray JNICALL
Java_com_cyvevex_digipass_sdk_utils_qrcodescanner_QRCodeScannerSDKJNIWrapper_DecodeQRImage(
        JNIEnv *env, jclass cls, jbyteArray luminance, jint width, jint height) {
    if (luminance == NULL || width <= 0 || height <= 0
            || (*env)->GetArrayLength(env, luminance) < (jsize) width * height) {
        return NULL;
    }
    const size_t size = (size_t) width * height;
    unsigned char *pixels = malloc(size);
    if (pixels == NULL) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, luminance, 0, (jsize) size, (jbyte *) pixels);

    zbar_image_scanner_t *scanner = zbar_image_scanner_create();
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 0);
    zbar_image_scanner_set_config(scanner, ZBAR_QRCODE, ZBAR_CFG_ENABLE, 1);
    zbar_image_t *image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, (unsigned) width, (unsigned) height);
    zbar_image_set_data(image, pixels, size, zbar_image_free_data);

    jbyteArray result = NULL;
    if (zbar_scan_image(scanner, image) > 0) {
        const zbar_symbol_t *symbol = zbar_image_first_symbol(image);
        const jsize length = (jsize) zbar_symbol_get_data_length(symbol);
        result = (*env)->NewByteArray(env, length);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) zbar_symbol_get_data(symbol));
        }
    }
    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    return result;
}
