// Stands in for ijkplayer's IjkMediaPlayer (native player, not served): a plain player with the called members.
// A state machine on the main looper: prepareAsync reads the duration from the media's MP4 header (mvhd), then
// reports prepared (starting at once when start-on-prepared is set), info 3 for the first frame and completion
// at the end; the position follows the clock while playing. Live streams (rtsp) have duration 0 and never end.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plays nothing: prepareAsync reads only the MP4 movie-header duration (zero for rtsp) on a
 * thread, then on the main looper reports prepared, buffering 100 and info 3. The position follows
 * the uptime clock, and a generation count drops prepare results that arrive after reset.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::onEnd;
    private String dataSource;
    private boolean startOnPrepared = true;
    private boolean prepared, playing, completed;
    private long duration, basePosition, startedAt;
    private int generation;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnBufferingUpdateListener onBuffering;

    /**
     * String options are ignored here, while ijkplayer passes them to its native player.
     */
    public void setOption(int category, String name, String value) {
    }

    public void setOption(int category, String name, long value) {
        // Only the player option start-on-prepared is honoured; every other long option is
        // ignored, unlike ijkplayer.
        if (category == OPT_CATEGORY_PLAYER && "start-on-prepared".equals(name)) startOnPrepared = value != 0;
    }

    /**
     * No frames are drawn: the surface is ignored.
     */
    public void setSurface(Surface surface) {
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void prepareAsync() {
        final String source = dataSource;
        final int gen = generation;
        new Thread(() -> {
            long ms = -1;
            try {
                // Any source not starting with rtsp must be an MP4 that can be read by file path
                // or URL; otherwise the error listener gets -10000.
                ms = source.startsWith("rtsp") ? 0 : readDuration(source);
            } catch (IOException | RuntimeException ignored) {
            }
            final long result = ms;
            handler.post(() -> {
                if (gen == generation) onPrepareDone(result);
            });
        }, "ijk-prepare").start();
    }

    private void onPrepareDone(long ms) {
        if (ms < 0) {
            if (onError != null) onError.onError(this, -10000, 0);
            return;
        }
        duration = ms;
        prepared = true;
        if (startOnPrepared) start();
        if (onPrepared != null) onPrepared.onPrepared(this);
        if (onBuffering != null) onBuffering.onBufferingUpdate(this, 100);
        if (onInfo != null) onInfo.onInfo(this, 3, 0);
    }

    @Override
    public void start() {
        if (!prepared || playing) return;
        if (completed) basePosition = 0;
        completed = false;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    public void pause() {
        if (!playing) return;
        basePosition = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    public void stop() {
        pause();
        prepared = false;
    }

    public void reset() {
        stop();
        generation++;
        dataSource = null;
        duration = basePosition = 0;
        completed = false;
    }

    public void release() {
        reset();
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        long pos = basePosition + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        return duration > 0 ? Math.min(pos, duration) : pos;
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long ms) {
        basePosition = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
        startedAt = SystemClock.uptimeMillis();
        completed = false;
        if (playing) scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(completion);
        if (duration > 0) handler.postDelayed(completion, duration - getCurrentPosition());
    }

    private void onEnd() {
        basePosition = duration;
        playing = false;
        completed = true;
        if (onCompletion != null) onCompletion.onCompletion(this);
    }

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }

    public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }

    public void setOnErrorListener(OnErrorListener l) { onError = l; }

    public void setOnInfoListener(OnInfoListener l) { onInfo = l; }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { onBuffering = l; }

    /** Milliseconds from the movie header: walks the top-level boxes to moov, then reads its mvhd. */
    private static long readDuration(String source) throws IOException {
        boolean http = source.startsWith("http");
        try (InputStream in = http ? new URL(source).openStream()
                : new FileInputStream(source.startsWith("file://") ? source.substring(7) : source)) {
            DataInputStream data = new DataInputStream(in);
            while (true) {
                long size = data.readInt() & 0xffffffffL;
                String type = readType(data);
                long header = 8;
                if (size == 1) { size = data.readLong(); header = 16; }
                if (type.equals("moov") || type.equals("mvhd")) {
                    if (type.equals("moov")) continue;
                    int version = data.readInt() >>> 24;
                    data.skipBytes(version == 1 ? 16 : 8);
                    long timescale = data.readInt() & 0xffffffffL;
                    long units = version == 1 ? data.readLong() : data.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : units * 1000 / timescale;
                }
                if (size == 0) throw new IOException("no moov box");
                skip(data, size - header);
            }
        }
    }

    private static String readType(DataInputStream data) throws IOException {
        byte[] type = new byte[4];
        data.readFully(type);
        return new String(type, "ISO-8859-1");
    }

    private static void skip(DataInputStream data, long n) throws IOException {
        while (n > 0) {
            long skipped = data.skip(n);
            if (skipped <= 0) {
                if (data.read() < 0) throw new IOException("truncated");
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
