/*
 * Converts a camera frame into ARGB pixels for the Cronto decoder. The source is either a camera2
 * YUV_420_888 image cropped to a rectangle or a full NV21 preview array. Both constructors sample
 * chroma at half resolution, convert each pixel with rgb, and store the results row by row in
 * pixels. getData returns them, with their width and height.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated;

import android.graphics.Color;
import android.graphics.Rect;
import android.media.Image;

/**
 * The ARGB pixels of a YUV image in a rectangle, for the Cronto decoder.
 */
public class CrontoImageBuffer {

    private final int[] pixels;
    private final int width;
    private final int height;

    /** Pixels of a YUV_420_888 image in a rectangle. */
    public CrontoImageBuffer(Image image, Rect rect) {
        final Image.Plane[] planes = image.getPlanes();
        width = rect.width();
        height = rect.height();
        pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Chroma planes are half size in each direction, so pixel (5,3) reads U and V at
                // (2,1).
                final int px = rect.left + x, py = rect.top + y;
                pixels[y * width + x] = rgb(sample(planes[0], px, py), sample(planes[1], px / 2, py / 2), sample(planes[2], px / 2, py / 2));
            }
        }
    }

    /** Pixels of an NV21 frame: luminance, then interleaved V and U at half resolution. */
    public CrontoImageBuffer(byte[] nv21, int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Chroma starts after width*height luminance bytes, and each pair of rows shares
                // one row of V,U pairs. For 640x480 and pixel (3,5): 307200 + 2*640 + 1*2 =
                // 308482, with V there and U at +1.
                final int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                pixels[y * width + x] = rgb(nv21[y * width + x] & 0xff, nv21[chroma + 1] & 0xff, nv21[chroma] & 0xff);
            }
        }
    }

    private static int sample(Image.Plane plane, int x, int y) {
        // Row and pixel strides account for padded rows and interleaved chroma; the & 0xff turns
        // the signed byte into 0..255.
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }

    private static int rgb(int y, int u, int v) {
        // Results can fall outside 0..255. For example, y=250 and v=200 give r=250+1.402*72, which
        // truncates to 350 and is then clamped to 255 below.
        final int r = (int) (y + 1.402 * (v - 128)), g = (int) (y - 0.344 * (u - 128) - 0.714 * (v - 128)), b = (int) (y + 1.772 * (u - 128));
        return Color.rgb(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b)));
    }

    public int[] getData() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
