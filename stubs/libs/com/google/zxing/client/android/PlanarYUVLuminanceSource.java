/*
 * Replacement for the 7-argument PlanarYUVLuminanceSource of zxing's Android client
 * (com.google.zxing.client.android), which no registry here serves. Written for this project from
 * its callers: it hands on to zxing core's com.google.zxing.PlanarYUVLuminanceSource, unmirrored.
 */
package com.google.zxing.client.android;

import com.google.zxing.LuminanceSource;

public final class PlanarYUVLuminanceSource extends LuminanceSource {

    private final com.google.zxing.PlanarYUVLuminanceSource source;

    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
                                    int width, int height) {
        super(width, height);
        source = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top,
                width, height, false);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
