// Stands in for the native libraries videotrans + yuv (FFmpeg transcode with a PNG overlay, absent): a plain
// transcoder on its own thread. It reads size, fps and duration from the input, calls back onCallbackVideoInfo,
// onCallbackStart, onCallbackGetWaterMark once per second of input (the app draws its overlay PNG there) and
// onCallbackProgress, then writes the output (the input's samples; no pixels are composited) and calls
// onCallbackStop(err, desc). stop/destroy end a running job early with ERR_CANCELLED.
package standin.natives;

import com.velromex.videotrans.VideoTrans;
import java.io.File;
import java.io.FileOutputStream;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = VideoTrans.class, isInAndroidSdk = false)
public class ShadowVideoTrans {
    public static final int ERR_CANCELLED = 5;
    /** Work time per second of input, so that a running job can be watched and stopped. */
    private static final long MS_PER_SECOND = 100;
    private static long handles;

    @RealObject
    private VideoTrans real;
    private volatile boolean stopped;

    @Implementation
    protected long createNative(VideoTrans self) {
        return ++handles;
    }

    @Implementation
    protected void destroyNative(long transObj) {
        stopped = true;
    }

    @Implementation
    protected void stopNative(long transObj) {
        stopped = true;
    }

    @Implementation
    protected int transcodeVideoNative(long transObj, String inFile, String outFile, boolean enableHardware) {
        stopped = false;
        new Thread(() -> run(inFile, outFile), "videotrans").start();
        return VideoTrans.kVideoTransErrSuccess;
    }

    private void run(String inFile, String outFile) {
        Movie movie;
        Track video = null;
        try {
            movie = MovieCreator.build(inFile);
            for (Track track : movie.getTracks()) if ("vide".equals(track.getHandler())) video = track;
        } catch (Exception e) {
            movie = null;
        }
        if (video == null) {
            real.onCallbackStart(VideoTrans.kVideoTransErrInvalidInput, "no video track in " + inFile);
            return;
        }
        double seconds = video.getDuration() / (double) video.getTrackMetaData().getTimescale();
        String codec = video.getSampleEntries().get(0).getType();
        VisualSampleEntry entry = (VisualSampleEntry) video.getSampleEntries().get(0);
        real.onCallbackVideoInfo(codec.startsWith("avc") ? "h264" : codec, entry.getWidth(), entry.getHeight(),
                (float) (video.getSamples().size() / seconds));
        real.onCallbackStart(VideoTrans.kVideoTransErrSuccess, "");
        int err = VideoTrans.kVideoTransErrSuccess;
        String desc = "";
        try {
            int total = (int) Math.ceil(seconds);
            for (int second = 0; second < total && !stopped; second++) {
                StringBuffer wmPath = new StringBuffer(), wmPosExpr = new StringBuffer();
                if (real.onCallbackGetWaterMark(second * 1000L, wmPath, wmPosExpr) && !new File(wmPath.toString()).isFile()) {
                    throw new IllegalStateException("watermark " + wmPath + " missing");
                }
                Thread.sleep(MS_PER_SECOND);
                real.onCallbackProgress(second + 1, total, null);
            }
            if (!stopped) {
                try (FileOutputStream out = new FileOutputStream(outFile)) {
                    new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
                }
            }
        } catch (Exception e) {
            err = VideoTrans.kVideoTransErrInvalidOutput;
            desc = String.valueOf(e);
        }
        if (stopped) {
            err = ERR_CANCELLED;
            desc = "cancelled";
        }
        real.onCallbackStop(err, desc);
    }
}
