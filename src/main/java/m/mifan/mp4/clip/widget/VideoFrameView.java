/*
 * Shows nine thumbnails, sampled evenly across a video file, in a horizontal strip of equal-width
 * image views. The constructors create the nine empty ImageView children. setVideo starts a
 * background thread that opens the file with MediaMetadataRetriever, reads the duration, decodes
 * one frame per slot and scales each frame to 200x200. It then posts setFrame to the UI thread,
 * which fills the children and notifies the OnLoadFrameFinish listener. The retriever, the bitmap
 * list and the detach flag are shared between that thread and onDetachedFromWindow, and are
 * changed under the view's monitor.
 */
package m.mifan.mp4.clip.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class VideoFrameView extends LinearLayout {
    /**
     * Video length in milliseconds, parsed from metadata by the worker thread; 0 until a setVideo
     * call has read it.
     */
    private long mDuration;
    /**
     * Scaled frames in time order, filled by the worker and read by setFrame; set to null once the
     * view is detached.
     */
    private List<Bitmap> mBitmaps;
    private OnLoadFrameFinish mOnLoadFrameFinish;

    /**
     * Number of thumbnail slots, which is also the number of frames sampled.
     */
    private static final int PRECOUNT = 9;
    private MediaMetadataRetriever mRetriever;

    public VideoFrameView(Context context) {
        super(context);
        init();
    }

    public VideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Width 0 with weight 1 makes the nine children share the strip's width equally while filling
     * its height; CENTER_CROP crops the square thumbnails to each cell's shape.
     */
    private void initFrameView() {
        for (int i = 0; i < PRECOUNT; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            imageView.setLayoutParams(lp);
            addView(imageView);
        }
    }

    /**
     * Runs on the UI thread through post. When fewer frames than slots were decoded, the extra
     * slots repeat the first frame: with 6 frames, slots 0-5 get frames 0-5 and slots 6-8 show
     * frame 0. A null or empty list leaves the images unchanged, yet the listener is still called.
     */
    private void setFrame() {
        if (mBitmaps != null && mBitmaps.size() > 0) {
            for (int i = 0; i < PRECOUNT; i++) {
                // Child index equals slot index because init adds exactly these nine views.
                ImageView imageView = (ImageView) getChildAt(i);
                Bitmap img = null;
                if (i >= mBitmaps.size()) {
                    img = mBitmaps.get(0);
                } else {
                    img = mBitmaps.get(i);
                }
                if (imageView != null && img != null) {
                    imageView.setImageBitmap(img);
                }
            }
        }
        if (mOnLoadFrameFinish != null) {
            mOnLoadFrameFinish.onLoadFrameFinish();
        }
    }

    private void init() {
        mBitmaps = new ArrayList<>();
        initFrameView();
    }

    /**
     * Returns 0 until the worker has parsed the metadata.
     */
    public long getVideoDurationInMs() {
        return mDuration;
    }

    /**
     * Only ever set to true, in onDetachedFromWindow, so once detached the view loads no more
     * frames.
     */
    private boolean isDetached;

    /**
     * Returns at once; the loading runs on a new thread, and the result appears only when the
     * posted setFrame runs.
     */
    public void setVideo(final String path) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The retriever and the list are used and released under the view's lock, so a
                    // detach never releases them under the worker; a view already detached gets no
                    // retriever, and one left by an earlier call is released with its frames.
                    synchronized (VideoFrameView.this) {
                        if (isDetached) {
                            return;
                        }
                        if (mRetriever != null) {
                            try { mRetriever.release(); } catch (java.io.IOException ignored) { }
                        }
                        mBitmaps.clear();
                        try {
                            mRetriever = new MediaMetadataRetriever();
                            mRetriever.setDataSource(path);
                            mDuration = Long.parseLong(
                                    mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (Exception e) {
                            // A path that cannot be opened, or a file without a duration: no frames.
                            e.printStackTrace();
                            return;
                        }
                    }
                    // This check is made outside the lock; the loop below repeats it under the
                    // lock before each decode.
                    if (mRetriever != null && !isDetached) {
                        try {
                            // Step in ms; getFrameAtTime takes microseconds, hence the *1000. A
                            // 90000 ms video gives step 10000 and frames at 0 s, 10 s, ... 80 s,
                            // so the last slot never shows the very end.
                            long step = mDuration / PRECOUNT;
                            for (int i = 0; i < PRECOUNT; i++) {
                                synchronized (VideoFrameView.this) {
                                    if (isDetached) {
                                        return;
                                    }
                                    // OPTION_CLOSEST_SYNC returns the nearest sync frame, so the
                                    // image can come from slightly before or after the requested
                                    // time.
                                    Bitmap bitmap = mRetriever.getFrameAtTime(step * i * 1000,
                                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                    // A frame that fails to decode is skipped, so the list can end
                                    // up shorter than nine, which setFrame pads.
                                    if (bitmap != null) {
                                        // extractThumbnail scales and centre-crops the frame to
                                        // 200x200, so the list keeps only these small copies.
                                        Bitmap frameBmp = ThumbnailUtils.extractThumbnail(
                                                bitmap, 200, 200);
                                        mBitmaps.add(frameBmp);
                                    }
                                }
                            }
                            // setFrame changes child views, so it must run on the UI thread.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    setFrame();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (this) {
            // Set before the retriever and list are released so the worker sees it on its next check;
            // the lock waits for a frame being decoded.
            isDetached = true;
            if (mRetriever != null) {
                try { mRetriever.release(); } catch (java.io.IOException ignored) { }
                mRetriever = null;
            }
            if (mBitmaps != null) {
                mBitmaps.clear();
                // setFrame's null check covers a posted frame update that runs after this point.
                mBitmaps = null;
            }
        }
    }

    public void setOnLoadFrameFinish(OnLoadFrameFinish listener) {
        this.mOnLoadFrameFinish = listener;
    }

    public interface OnLoadFrameFinish {
        void onLoadFrameFinish();
    }

    interface Block {
        void onBlock(Long value);
    }
}
