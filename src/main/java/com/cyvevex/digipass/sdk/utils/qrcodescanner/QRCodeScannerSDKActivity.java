/*
 * Hosts the camera scanner screen and returns its outcome to the caller through setResult followed
 * by finish. onCreate checks camera, permission and native-library preconditions and installs an
 * empty FrameLayout. onResume reads the intent extras, builds a fresh scanner view and optional
 * overlay inside that container, and registers this activity as the scan callback. onPause and
 * closeScanner release the scanner. The scanner then calls back into onScannedImage, which returns
 * RESULT_OK with the decoded text and type, or into onExceptionThrown, which returns RESULT_ERROR
 * with a QRCodeScannerSDKException.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.OverlayView;

@SuppressLint("NewApi")
public class QRCodeScannerSDKActivity extends Activity implements ScanResultListener {

    /**
     * Created anew on every onResume. It is released and set to null in onPause and closeScanner,
     * so null means no scanner is currently held.
     */
    private ScannerView scanner;
    private FrameLayout container;
    private OverlayView overlayView;
    /**
     * Read from EXTRA_VIBRATE on each onResume and defaults to true when the extra is absent.
     */
    private boolean vibrateOnScan;
    /**
     * Set once by the static initializer when the class loads. onCreate reports -4504 when it is
     * false.
     */
    private static boolean libraryLoaded;

    static {
        try {
            System.loadLibrary("QRCronto");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError error) {
            libraryLoaded = false;
        }
    }

    /**
     * Checks only the permissions declared in the app manifest, not whether they are granted at
     * runtime. A null requestedPermissions array means nothing is declared, so the method returns
     * false.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean hasCameraPermission() throws PackageManager.NameNotFoundException {
        String[] permissions = this.getPackageManager()
                .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions;
        if (permissions != null) {
            for (String s : permissions) {
                if (s.equals(Manifest.permission.CAMERA)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true for the first back-facing camera whose hardware level is FULL, or LEVEL_3 on
     * API 24 and above. LIMITED and LEGACY back cameras are skipped. A camera missing either
     * characteristic stops the loop, so cameras listed after it are never examined. A
     * CameraAccessException also yields false.
     */
    private boolean hasBackCamera() {
        CameraManager manager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);

        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                Integer support = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (lensFacing != null && support != null) {
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        if (support == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                            return true;

                            // hardware level 3 is accepted from API level 24 on
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                && support == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                            return true;
                        }
                    }
                } else {
                    // missing lens facing or hardware level:
                    // consider that the device does not have
                    // a back camera
                    break;
                }
            }
        } catch (CameraAccessException e) {
            return false;
        }

        return false;
    }

    /**
     * Releases the camera before finishing. Nulling the field lets a second call, such as one from
     * onExceptionThrown after a failed close, skip the release.
     */
    private void closeScanner() {
        if (this.scanner != null) {
            this.scanner.release();
            this.scanner = null;
        }
        this.finish();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if the integrator has integrated the camera permission in his application
        // the runtime permission is only checked when both the target sdk version
        // and the device api level are at least 23
        try {
            // The runtime grant is checked first, so an ungranted permission reports -4503 before
            // the camera-feature test. The manifest declaration is checked afterwards in every
            // case, even on API levels below 23.
            if (getPackageManager().getApplicationInfo(getPackageName(), 0).targetSdkVersion >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        throw new QRCodeScannerSDKException(-4503);
                    }
                }
            }

            if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                throw new QRCodeScannerSDKException(-4502);
            }

            if (!hasCameraPermission()) {
                throw new QRCodeScannerSDKException(-4503);
            }

            if (!libraryLoaded) {
                throw new QRCodeScannerSDKException(-4504);
            }

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // This container outlives pause and resume cycles. onResume clears it and repopulates
            // it each time.
            this.container = new FrameLayout(this);
            this.setContentView(this.container);

        } catch (Exception e){
                onExceptionThrown(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Defaults to QR_CODE and is passed to the scanner as it is. For example, 3 asks for
            // both code types.
            int type = this.getIntent().getIntExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.QR_CODE);
            this.vibrateOnScan = this.getIntent().getBooleanExtra(QRCodeScannerSDKConstants.EXTRA_VIBRATE, true);

            // Camera2ScannerView is used only on API 23 and above when hasBackCamera finds a
            // qualifying camera. Every other case falls back to LegacyScannerView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.hasBackCamera()) {
                    this.scanner = new Camera2ScannerView(this);
                } else {
                    this.scanner = new LegacyScannerView(this);
                }
            } else {
                this.scanner = new LegacyScannerView(this);
            }

            this.scanner.setImageScannerCallback(this);
            this.scanner.setCodeType(type);
            // Removing the old views keeps resumed sessions from stacking scanners or overlays.
            // The old scanner was already released in onPause.
            this.container.removeAllViews();
            this.container.addView(this.scanner);

            if (getIntent().getBooleanExtra(QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY, false)) {
                // get the color of the viewfinder
                int viewfinderColor = getIntent().getIntExtra(QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY_COLOR, 0x99000000);
                this.overlayView = new OverlayView(this, viewfinderColor);
                this.container.addView(this.overlayView);
            }

        } catch (Exception e) {
            onExceptionThrown(e);
        }
    }

    @Override
    protected void onPause() {
        // Releasing here frees the camera while the activity is not visible. onResume builds a new
        // scanner afterwards.
        super.onPause();
        try {
            if (this.scanner != null) {
                this.scanner.release();
                this.scanner = null;
            }
        } catch (Exception e){
            onExceptionThrown(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the scan and consumes the event. If closing throws, onExceptionThrown turns
        // the result into RESULT_ERROR and the key then falls through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                this.setResult(RESULT_CANCELED);
                this.closeScanner();
                return true;
            }
            catch (Exception e) {
                onExceptionThrown(e);
            }
        } else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // silent camera buttons and consume event
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScannedImage(String output, int type) {
        // vibrate for 100 ms
        try {
            // Vibrator.vibrate takes a duration in milliseconds.
            if (this.vibrateOnScan) {
                Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
            }

            // setResult must come before closeScanner, because closeScanner calls finish and the
            // result is delivered when the activity finishes.
            Intent intent = new Intent();
            intent.putExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT, output);
            intent.putExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, type);
            this.setResult(Activity.RESULT_OK, intent);
            this.closeScanner();
        } catch (Exception e) {
            onExceptionThrown(e);
        }
    }

    @Override
    public void onExceptionThrown(Throwable error) {
        QRCodeScannerSDKException exception;

        if (error instanceof QRCodeScannerSDKException) {
            exception = (QRCodeScannerSDKException) error;
        } else {
            exception = new QRCodeScannerSDKException(-4500, error);
        }

        Intent intent = new Intent();
        intent.putExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION, exception);
        this.setResult(QRCodeScannerSDKConstants.RESULT_ERROR, intent);
        this.closeScanner();
    }

    /**
     * Returns true only after onResume has run with EXTRA_SCANNER_OVERLAY set to true.
     */
    public boolean isOverlayEnabled() {
        return this.overlayView != null;
    }
}
