/*
 * Stand-in for the Cronto decoder. Cronto is a proprietary colour code that no package decodes:
 * this finds no code in any image and returns null, so only QR codes are ever reported.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_cyvevex_digipass_sdk_utils_qrcodescanner_QRCodeScannerSDKJNIWrapper_DecodeCrontoImage(
        JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height) {
    return NULL;
}
