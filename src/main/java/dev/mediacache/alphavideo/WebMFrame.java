/*
 * Holds one frame as four separate plane buffers (Y, U, V, alpha) together with its pixel size,
 * frame index and timestamp. The size helpers give the sample count each plane should cover for
 * that width and height.
 */
package dev.mediacache.alphavideo;

import java.nio.ByteBuffer;

public class WebMFrame {
    private final ByteBuffer yPlane;
    private final ByteBuffer uPlane;
    private final ByteBuffer vPlane;
    private final ByteBuffer aPlane;
    private final int width;
    private final int height;
    private final int frameIndex;
    private final double timestamp;

    /**
     * Stores the buffer references as given, without copying, so the caller and this frame share
     * the same buffers.
     */
    public WebMFrame(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane,
                     ByteBuffer aPlane, int width, int height, int frameIndex, double timestamp) {
        this.yPlane = yPlane;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
        this.aPlane = aPlane;
        this.width = width;
        this.height = height;
        this.frameIndex = frameIndex;
        this.timestamp = timestamp;
    }

    public ByteBuffer getYPlane() { return yPlane; }
    public ByteBuffer getUPlane() { return uPlane; }
    public ByteBuffer getVPlane() { return vPlane; }
    public ByteBuffer getAPlane() { return aPlane; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getFrameIndex() { return frameIndex; }
    public double getTimestamp() { return timestamp; }

    public int getYSize() { return width * height; }
    /**
     * The chroma planes are half the width and half the height, rounded up; for example, a 5x3
     * frame gives 3 * 2 = 6.
     */
    public int getUVSize() { return ((width + 1) / 2) * ((height + 1) / 2); }
    public int getASize() { return width * height; }
}
