// Stands in for the native library mp4Clip-lib (trim, absent): trims with org.mp4parser. The output holds
// each track's samples that start between the start and the end second.
// 0 on success, non-zero on failure or cancel.
package standin.natives;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import m.mifan.mp4.clip.MP4Clip;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Per track, sample start times come from summed durations over the timescale: with s=2, e=4 and
 * one-second samples, samples 2 and 3 remain. Returns 2 for an empty range, 1 on cancel and 3 on
 * exceptions.
 */
@Implements(value = MP4Clip.class, isInAndroidSdk = false)
public class ShadowMP4Clip {
    private volatile boolean cancelled;

    @Implementation
    protected void cancel() {
        cancelled = true;
    }

    @Implementation
    protected int mp4Clip(String inFile, String outFile, double s, double e) {
        cancelled = false;
        try {
            Movie movie = MovieCreator.build(inFile);
            List<Track> clipped = new ArrayList<>();
            for (Track track : movie.getTracks()) {
                long[] durations = track.getSampleDurations();
                double scale = track.getTrackMetaData().getTimescale();
                long from = -1, to = 0, time = 0;
                for (int i = 0; i < durations.length; i++) {
                    double t = time / scale;
                    if (from < 0 && t >= s) from = i;
                    if (t < e) to = i + 1;
                    time += durations[i];
                }
                if (from < 0 || to <= from) return 2;
                clipped.add(new ClippedTrack(track, from, to));
            }
            if (clipped.isEmpty() || cancelled) return 1;
            movie.setTracks(clipped);
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            }
            return cancelled ? 1 : 0;
        } catch (Exception | OutOfMemoryError ex) {
            return 3;
        }
    }
}
