/*
 * A greyscale frame that holds a picture turned as a sensor delivers it, with padded rows, and
 * hands itself to the scanner's analyze method.
 */
package com.talveria.rkpos;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Stand-in for the camera (a device): a greyscale frame as CameraX hands it to an analyzer. The
 * frame holds the picture turned as a sensor delivers it, with the rotation that turns it upright,
 * and its rows padded.
 */
public class CameraFrame implements ImageProxy, ImageInfo, ImageProxy.PlaneProxy {

    private final int width;
    private final int height;
    private final int rotation;
    private final int rowStride;
    private final ByteBuffer luma;

    public CameraFrame(BufferedImage picture, int rotationDegrees, int rowPadding) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        boolean sideways = rotationDegrees == 90 || rotationDegrees == 270;
        width = sideways ? h : w;
        height = sideways ? w : h;
        rotation = rotationDegrees;
        rowStride = width + rowPadding;
        luma = ByteBuffer.allocate(rowStride * height);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = rotation == 90 ? y : rotation == 180 ? w - 1 - x : rotation == 270 ? h - 1 - y : x;
                int sy = rotation == 90 ? w - 1 - x : rotation == 180 ? h - 1 - y : rotation == 270 ? x : y;
                luma.put(sy * rowStride + sx, (byte) picture.getRGB(x, y));
            }
        }
    }

    /** Hands this frame to the scanner screen's analyzer, as CameraX does. */
    public void deliverTo(BarcodeScanActivity screen) throws Exception {
        Method analyze = BarcodeScanActivity.class.getDeclaredMethod("analyze", ImageProxy.class);
        analyze.setAccessible(true);
        analyze.invoke(screen, this);
    }

    @Override public void close() {}
    @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
    /**
     * The rect is ignored, and getCropRect always gives the full frame, unlike CameraX, which
     * returns the rect last set.
     */
    @Override public void setCropRect(Rect rect) {}
    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getHeight() { return height; }
    @Override public int getWidth() { return width; }
    /**
     * Only the luma plane is returned, where a YUV_420_888 frame from CameraX has three planes.
     */
    @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {this}; }
    @Override public ImageInfo getImageInfo() { return this; }

    /** decode skips a frame with no Image; the planes above are what it reads. */
    @Override public Image getImage() {
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[0]; }
            @Override public void close() {}
        };
    }

    @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
    @Override public long getTimestamp() { return 0; }
    @Override public int getRotationDegrees() { return rotation; }
    @Override public void populateExifData(ExifData.Builder exifBuilder) {}

    @Override public int getRowStride() { return rowStride; }
    @Override public int getPixelStride() { return 1; }
    @Override public ByteBuffer getBuffer() { return luma; }
}
