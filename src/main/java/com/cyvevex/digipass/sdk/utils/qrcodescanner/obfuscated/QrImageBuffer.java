/*
 * Copies the luminance of a camera frame into a compact array. The constructor keeps the first
 * plane's buffer and strides and starts with a full-frame region, setRegion may narrow that
 * region, and getData then reads each pixel of it through the strides. The width and height follow
 * the current region.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * The luminance plane of a YUV_420_888 {@link Image}, cropped to a region.
 */
public class QrImageBuffer {

    private final ByteBuffer luminance;
    private final int rowStride;
    private final int pixelStride;
    private Rect region;

    public QrImageBuffer(Image image) {
        final Image.Plane plane = image.getPlanes()[0];
        this.luminance = plane.getBuffer();
        this.rowStride = plane.getRowStride();
        this.pixelStride = plane.getPixelStride();
        this.region = new Rect(0, 0, image.getWidth(), image.getHeight());
    }

    public void setRegion(Rect region) {
        this.region = region;
    }

    public int getWidth() {
        return region.width();
    }

    public int getHeight() {
        return region.height();
    }

    /** The region's luminance, one byte a pixel, row after row. */
    public byte[] getData() {
        final int width = getWidth();
        final byte[] data = new byte[width * getHeight()];
        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                // The strides map region coordinates to buffer positions: with rowStride 1088 and
                // pixelStride 1, pixel (2, 3) of a region at (100, 50) is byte 53 × 1088 + 102 =
                // 57766.
                data[y * width + x] = luminance.get((region.top + y) * rowStride + (region.left + x) * pixelStride);
            }
        }
        return data;
    }
}
