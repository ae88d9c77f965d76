/*
 * Checks RangeSourceReader caching over 300 000 seeded random bytes. One test covers a memory
 * store filled by a partial and then a full read. Another covers a disk store that survives
 * reopening and is emptied by lowering its limit. A third covers tryRead, which reports PENDING
 * until a read has fetched the block. A failing BytesDataSource is used wherever the store alone
 * must serve the data.
 */
package dev.mediacache.rangesource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RangeSourceReaderTest {
    private final byte[] bytes = new byte[300_000];
    private final Uri uri = Uri.parse("https://cdn.example/sticker.webm");

    @Before
    public void setUp() {
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(bytes);
    }

    private static byte[] readAll(RangeSourceReader reader) throws Exception {
        return reader.inputStream(0).readAllBytes();
    }

    @Test
    public void readsTheSourceAndServesTheSecondReadFromTheStore() throws Exception {
        RangeSourceStore store = RangeSourceStore.memory("test", 1 << 20);
        try (RangeSourceReader first = RangeSource.open(uri, new BytesDataSource(bytes), store)) {
            byte[] tail = new byte[1000];
            // A read at 250 000 fetches only part of the source, so the store holds PART.
            first.read(250_000, tail, 0, tail.length);
            assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 250_000, 251_000), tail);
            assertEquals(RangeSourceStore.Holds.PART, store.holds(uri.toString()));
            assertArrayEquals(bytes, readAll(first));
            // bytesFetched equals the length, so the tail read earlier was not fetched twice.
            assertEquals(bytes.length, first.stats().bytesFetched);
        }
        // Once the reader is closed, the store holds the whole source.
        assertEquals(RangeSourceStore.Holds.WHOLE, store.holds(uri.toString()));

        // The failing source throws on any open, so this read must be served by the store, and
        // opens stays 0.
        try (RangeSourceReader second = RangeSource.open(uri, new BytesDataSource(bytes, true), store)) {
            assertArrayEquals(bytes, readAll(second));
            assertEquals(0, second.stats().opens);
        }
        store.close();
    }

    @Test
    public void diskStoreKeepsRangesAcrossReopeningAndEvictsOverItsLimit() throws Exception {
        File dir = Files.createTempDirectory("ranges").toFile();
        RangeSourceStore store = RangeSourceStore.disk(dir, 1 << 20);
        try (RangeSourceReader reader = RangeSource.open(uri, new BytesDataSource(bytes), store)) {
            reader.fetchAll();
        }
        // The store is closed before a new one is opened on the same directory.
        store.close();

        RangeSourceStore reopened = RangeSourceStore.disk(dir, 1 << 20);
        assertEquals(RangeSourceStore.Holds.WHOLE, reopened.holds(uri.toString()));
        // The reopened store finds all 300 000 bytes on disk.
        assertEquals(bytes.length, reopened.bytesUsed());
        try (RangeSourceReader reader = RangeSource.open(uri, new BytesDataSource(bytes, true), reopened)) {
            assertArrayEquals(bytes, readAll(reader));
        }
        // A limit of 1000, below the 300 000 held, evicts the entry.
        reopened.setMaxBytes(1000);
        assertEquals(RangeSourceStore.Holds.NONE, reopened.holds(uri.toString()));
        reopened.close();
    }

    @Test
    public void tryReadIsPendingUntilFetchedAndUpstreamErrorsSurface() throws Exception {
        RangeSourceReader.Options options = new RangeSourceReader.Options().setBlockSize(4096);
        try (RangeSourceReader reader = RangeSourceReader.open(new BytesDataSource(bytes), uri, null, null, options)) {
            byte[] buffer = new byte[16];
            // tryRead does not fetch, so an unfetched block gives PENDING.
            assertEquals(RangeSourceReader.PENDING, reader.tryRead(100_000, buffer, 0, 16));
            assertEquals(16, reader.read(100_000, buffer, 0, 16));
            // The blocking read above fetched the block, so tryRead now succeeds.
            assertEquals(16, reader.tryRead(100_000, buffer, 0, 16));
            // A read starting at the source's length gives -1.
            assertEquals(-1, reader.read(bytes.length, buffer, 0, 16));
        }

        try {
            // Open itself contacts the source, and the upstream IOException reaches the caller
            // with its message unchanged.
            RangeSourceReader.open(new BytesDataSource(bytes, true), uri, null, null, null);
            org.junit.Assert.fail();
        } catch (java.io.IOException expected) {
            assertEquals("upstream down", expected.getMessage());
        }
    }
}
