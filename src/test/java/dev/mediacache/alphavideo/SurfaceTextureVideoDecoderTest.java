/*
 * Checks that SurfaceTextureVideoDecoder holds each decoded frame until the presentation target
 * reaches its timestamp. A copying fake codec turns the three packets into three frames at 0, 100
 * 000 and 200 000 µs. The test raises the target in two steps and watches the released flag
 * through the within helper. It clears the flag between the steps, so each check sees only new
 * releases.
 */
package dev.mediacache.alphavideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SurfaceTextureVideoDecoderTest {
    /**
     * Polls every 5 ms until the deadline, then tests once more so that a condition met at the
     * last moment still counts.
     */
    private static boolean within(long ms, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(5);
        return condition.getAsBoolean();
    }

    @Test
    public void holdsDecodedFramesUntilThePresentationTargetReachesThem() throws Exception {
        ShadowMediaCodec.addDecoder("test.paced", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        SurfaceTextureVideoDecoder decoder =
                new SurfaceTextureVideoDecoder("color", "video/x-vnd.on2.vp9", "test.paced");
        assertTrue(decoder.configure(32, 24, 2, 2));
        assertTrue(decoder.start());
        for (int i = 0; i < 3; i++) {
            // Timestamps are i * 100 000 µs, giving 0, 100 000 and 200 000.
            assertTrue(decoder.queueInputPacket(ByteBuffer.wrap(new byte[] {(byte) i}), i * 100_000L, i));
        }
        // With no target set, no frame is released.
        assertFalse(within(100, decoder::wasFrameReleased));

        // 150 000 covers the frames at 0 and 100 000 but not the one at 200 000.
        decoder.setTargetPresentationTimeUs(150_000);
        assertTrue(within(2000, decoder::wasFrameReleased));
        decoder.clearFrameReleased();
        // The frame at 200 000 is still past the target, so nothing new is released.
        assertFalse(within(100, decoder::wasFrameReleased));

        // 250 000 now reaches the frame at 200 000.
        decoder.setTargetPresentationTimeUs(250_000);
        assertTrue(within(2000, decoder::wasFrameReleased));
        decoder.release();
    }
}
