/*
 * Runs the start test under Robolectric from a plain main method and prints the tracks the player
 * screen ends up showing. The shipped tracks' media is registered with the shadows before the
 * activity is built. Host then runs the services that the activity starts, and keeps doing so
 * until the playlist manager reports the playlist as saved. After that the main looper is idled
 * and the grid's children are read.
 */
package com.fenrelin.relaxingpiano;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Starts the player screen under Robolectric, which stands in for the Android host, and prints
 * the tracks it shows. Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Runs the one test class through JUnitCore, prints the trace of every failure to stderr, and
     * exits with 0 only when all tests passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The host's media: each shipped track plays for three minutes and carries its title.
     */
    static void registerShippedMedia() {
        // Both arrays are indexed by the same i, so titles must have at least as many entries as
        // files, or the loop throws ArrayIndexOutOfBoundsException.
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_files);
        String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_titles);
        for (int i = 0; i < files.length; i++) {
            DataSource source = DataSource.toDataSource(files[i]);
            // The MediaInfo arguments are a duration of 180000 ms (180 s, three minutes) and a
            // preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(180000, 0));
            // Under the shadow retriever, a read of this source returns these values; every track
            // gets the same fixed artist and album text.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Relaxing Piano");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Relaxing Piano");
        }
    }

    @Test
    public void start() throws Exception {
        // Registration comes first, so any read of a shipped file by the services started below
        // finds its info.
        registerShippedMedia();
        Audioplayer_1610015474_9ba56cc63d activity =
                Robolectric.buildActivity(Audioplayer_1610015474_9ba56cc63d.class).setup().get();
        // a first start ends when the shipped tracks are saved as the playlist
        new Host().idleUntil(() -> Audioplayer_1610015474_9ba56cc63d_PlaylistManager.readStatus(activity)
                == PlaylistStatus.SAVED);
        // The extra 100 ms of main-looper time lets posted work, such as the grid's layout, run
        // before the children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        // getChildCount counts the child views laid out in the RecyclerView, which can be fewer
        // than the adapter's items.
        System.out.println("The player screen shows " + tracks.getChildCount() + " tracks:");
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Each child is cast to TextView, as the activity's adapter also does with the
            // track_item view.
            System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
        }
    }
}
