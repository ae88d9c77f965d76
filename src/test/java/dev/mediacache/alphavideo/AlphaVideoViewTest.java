/*
 * Checks that AlphaVideoView, given only a registered range data source and a surface, loads the
 * sticker fixture and reports its load through PlayerCallback. No decoder is added to
 * ShadowMediaCodec here, and the expected decoder name shows that the software path was taken. The
 * callbacks write into a plain list that the test thread reads while it drives the main looper.
 */
package dev.mediacache.alphavideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import dev.mediacache.rangesource.BytesDataSource;
import dev.mediacache.rangesource.RangeDataSources;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlphaVideoViewTest {
    @Test
    public void playsARegisteredDataSourceInSoftwareWithoutMediaCodecDecoders() throws Exception {
        byte[] sticker = AlphaWebMTest.sticker();
        // The view looks the source up by the name "stickers", which is passed to setDataSource
        // below, and each lookup gets a fresh BytesDataSource over the fixture.
        RangeDataSources.register("stickers", () -> new BytesDataSource(sticker));
        List<String> events = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlphaVideoView view = new AlphaVideoView(activity);
        activity.setContentView(view);
        view.setCallback(new AlphaVideoView.PlayerCallback() {
            @Override public void onLoad(int totalFrames, int width, int height, String decoderName) {
                events.add(totalFrames + " " + width + "x" + height + " " + decoderName);
            }
            @Override public void onError(String message, String code) { events.add(code + " " + message); }
            @Override public void onEnd() { }
            @Override public void onPreloadComplete(int totalFrames, double totalTimeMs) { }
        });
        view.setDataSource("stickers");
        view.setSource("https://cdn.example/sticker.webm");
        // Handing the view a 32x24 surface is the last step the view needs before its load can
        // report.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 32, 24);

        // Waits up to 10 s, idling the main looper each pass so that callbacks posted to it can
        // run and fill the list.
        long deadline = System.currentTimeMillis() + 10_000;
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one entry is expected, so an onError call, a second onLoad or a different
        // decoder name would all fail here.
        assertEquals(List.of("6 32x24 software (libvpx-vp9)"), events);
        assertEquals(6, view.getTotalFrames());
        view.release();
    }
}
