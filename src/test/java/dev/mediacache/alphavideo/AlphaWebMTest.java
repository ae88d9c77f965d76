/*
 * Exercises two alpha WebM playback paths against the fixture described above. The dual-stream
 * player gets a SourceReader and two fake ShadowMediaCodec decoders that count packets, while the
 * native software player loads raw bytes and decodes frames itself. The Listener and the inline
 * callbacks turn each event into a string in a bounded blocking queue. Timed polls then check both
 * the order and the content of the events, and a null poll proves that no further event came.
 */
package dev.mediacache.alphavideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import dev.mediacache.rangesource.BytesDataSource;
import dev.mediacache.rangesource.RangeDataSources;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

/** stubs/server/alpha.webm: VP9 with alpha, 32x24, 6 frames at 10 fps; the left half opaque, the right clear. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlphaWebMTest {
    /**
     * The path is relative, so the tests must run with the project root as the working directory.
     */
    static byte[] sticker() throws Exception {
        return Files.readAllBytes(Path.of("stubs/server/alpha.webm"));
    }

    /**
     * Registers the bytes under "stickers" and opens a SourceReader on them through AppDataSource,
     * with in-memory storage.
     */
    static SourceReader openReader(byte[] bytes) throws Exception {
        RangeDataSources.register("stickers", () -> new BytesDataSource(bytes));
        return SourceReader.open(AppDataSource.create("stickers"), Uri.parse("https://cdn.example/a.webm"),
                Collections.emptyMap(), SourceReader.Storage.MEMORY, "alpha-video", "a.webm", 1 << 20, "");
    }

    @Test
    public void dualStreamPlayerFeedsColourAndAlphaPacketsToTheirDecoders() throws Exception {
        // Each fake decoder counts only non-empty input buffers and copies input to output, so
        // every packet yields one output buffer.
        AtomicInteger colorPackets = new AtomicInteger(), alphaPackets = new AtomicInteger();
        ShadowMediaCodec.addDecoder("test.color", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> { if (in.hasRemaining()) colorPackets.incrementAndGet(); out.put(in); }));
        ShadowMediaCodec.addDecoder("test.alpha", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> { if (in.hasRemaining()) alphaPackets.incrementAndGet(); out.put(in); }));
        SourceReader reader = openReader(sticker());
        // The handle from retain is used only for the native track query and is then given back
        // with SourceReader.release.
        long ref = reader.retain();
        assertArrayEquals(new int[] {1, 0, 1, 0}, BufferedDualStreamPlayer.nativeColorAlphaTracksReader(ref));
        SourceReader.release(ref);

        BufferedDualStreamPlayer player = new BufferedDualStreamPlayer();
        // The capacity is 8, and add throws once the queue is full, so an unexpected flood of
        // events fails the test.
        BlockingQueue<String> events = new ArrayBlockingQueue<>(8);
        player.setEventCallback(new BufferedDualStreamPlayer.EventCallback() {
            @Override public void onLoaded(int frames, int width, int height, double fps, double duration) {
                events.add(frames + " " + width + "x" + height + " " + fps);
            }
            @Override public void onError(String error) { events.add(error); }
            @Override public void onLooped() { }
            @Override public void onEnded() { }
        });
        player.useDecoders(new String[] {"test.color", "test.alpha"});
        player.setLoop(false);
        // The reader is closed right after loading, so the playback below runs without it being
        // open.
        assertTrue(player.loadFromReader(reader));
        reader.close();
        // 10.0 is the fixture's 10 fps.
        assertEquals("6 32x24 10.0", events.poll(5, TimeUnit.SECONDS));
        player.play();
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 s until both decoders have taken all 6 packets and each has released at
        // least one frame.
        while ((colorPackets.get() < 6 || alphaPackets.get() < 6 || !player.getColorDecoder().wasFrameReleased()
                || !player.getAlphaDecoder().wasFrameReleased()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(6, colorPackets.get());
        assertEquals(6, alphaPackets.get());
        assertTrue(player.getColorDecoder().wasFrameReleased());
        assertTrue(player.getAlphaDecoder().wasFrameReleased());
        // Null means that no error or second load event was queued during playback.
        assertNull(events.poll());
        player.unload();
    }

    @Test
    public void softwarePlayerDecodesFramesOfTheRightSizeWithAlpha() throws Exception {
        BlockingQueue<String> events = new ArrayBlockingQueue<>(64);
        long player = WebMAlphaPlayerNative.nativeCreate(1, 8, false, false, 4.0, "stream", 2);
        WebMAlphaPlayerNative.nativeSetListener(player, new Listener(events));
        // Loads from a byte array directly, with no data source or SourceReader involved.
        assertTrue(WebMAlphaPlayerNative.nativeLoadFromBytes(player, sticker()));
        assertEquals("load 6 32x24", events.poll(5, TimeUnit.SECONDS));
        assertEquals("libvpx-vp9", WebMAlphaPlayerNative.nativeGetDecoderName(player));

        // Fetches a decoded frame by index without playing.
        WebMFrame frame = WebMAlphaPlayerNative.nativeGetFrame(player, 4);
        assertNotNull(frame);
        assertEquals(32, frame.getWidth());
        // Each plane buffer's capacity must equal the size the frame reports for it.
        assertEquals(frame.getASize(), frame.getAPlane().capacity());
        assertEquals(frame.getUVSize(), frame.getUPlane().capacity());
        ByteBuffer a = frame.getAPlane();
        // Row 12, column 4 sits at 12 * 32 + 4 = 388, taking 32 as the row stride, and lies in the
        // opaque left half. Column 28 (offset 412) lies in the clear right half.
        assertTrue((a.get(12 * 32 + 4) & 0xff) > 240);
        assertTrue((a.get(12 * 32 + 28) & 0xff) < 15);

        WebMAlphaPlayerNative.nativePlay(player);
        assertEquals("play", events.poll(5, TimeUnit.SECONDS));
        // Only indexes 1 through 5 arrive as frame events, followed by end.
        for (int i = 1; i < 6; i++) assertEquals("frame " + i + " 32x24", events.poll(5, TimeUnit.SECONDS));
        assertEquals("end", events.poll(5, TimeUnit.SECONDS));
        WebMAlphaPlayerNative.nativeDestroy(player);
    }

    @Test
    public void brokenDataIsReportedThroughOnError() throws Exception {
        BlockingQueue<String> events = new ArrayBlockingQueue<>(8);
        long player = WebMAlphaPlayerNative.nativeCreate(1, 8, false, false, 1.0, "stream", 2);
        WebMAlphaPlayerNative.nativeSetListener(player, new Listener(events));
        // Three bytes are not a WebM, so the load returns false and reports LOAD_FAILED through
        // onError.
        assertTrue(!WebMAlphaPlayerNative.nativeLoadFromBytes(player, new byte[] {1, 2, 3}));
        assertTrue(events.poll(5, TimeUnit.SECONDS).startsWith("error LOAD_FAILED"));
        WebMAlphaPlayerNative.nativeDestroy(player);
    }

    /**
     * Records only the events the tests assert on, as strings, and ignores pause, stop, loop and
     * preload.
     */
    private static final class Listener implements WebMAlphaPlayerNative.PlayerListener {
        private final BlockingQueue<String> events;

        Listener(BlockingQueue<String> events) {
            this.events = events;
        }

        @Override public void onLoad(int totalFrames, int width, int height) {
            events.add("load " + totalFrames + " " + width + "x" + height);
        }
        @Override public void onError(String message, String code) {
            events.add("error " + code + " " + message);
        }
        @Override public void onPlay() { events.add("play"); }
        @Override public void onPause() { }
        @Override public void onStop() { }
        @Override public void onEnd() { events.add("end"); }
        @Override public void onLoop() { }
        @Override public void onPreloadComplete(int frameCount, double durationMs) { }
        /**
         * Only the index and the size are kept, and the plane buffers are not read.
         */
        @Override public void onFrame(int index, ByteBuffer y, ByteBuffer u, ByteBuffer v, ByteBuffer a,
                                      int width, int height) {
            events.add("frame " + index + " " + width + "x" + height);
        }
    }
}
