/*
 * Paints a viewfinder frame: on each draw it fills everything outside a centred square, three
 * quarters of the view's shorter side, with one colour, and leaves the square clear.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Viewfinder: a colour around a centred square.
 */
public class OverlayView extends View {

    private final Paint paint = new Paint();

    public OverlayView(Context context, int color) {
        super(context);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 1080 by 1920 view, side is 810, left is 135 and top is 555.
        final int width = getWidth(), height = getHeight(), side = Math.min(width, height) * 3 / 4;
        final int left = (width - side) / 2, top = (height - side) / 2;
        // The top and bottom bands span the full width, and the side bands cover only the square's
        // rows, so no pixel is painted twice.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top + side, width, height, paint);
        canvas.drawRect(0, top, left, top + side, paint);
        canvas.drawRect(left + side, top, width, top + side, paint);
    }
}
