/*
 * Stacks a video frame strip, a seek bar, the trim frame overlay and a centered loading spinner in
 * one FrameLayout. init creates the children and onFinishInflate adds them in order, and the
 * code-only constructor calls onFinishInflate itself. Most public methods pass straight through to
 * the trim overlay or the seek bar. The spinner hides once the frame strip reports its frames
 * loaded, and in trim style onLayout shortens the strip to leave 85 px free at the bottom.
 */
package m.mifan.mp4.clip.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import m.mifan.mp4.clip.Utils;

/**
 * 专用于播放下方的时间帧列表显示
 *               [left trim cursor line]
 *                        v                             v [right trim cursor line]
 * +-----------------------------------------------------+
 * |                                                     |
 * |                                                     |
 * |   +----------< Video frames here >------------+   o  |
 * |   +-----------------------------------------------+  |
 * |                        ^                             ^  <right trim cursor>
 * |               <left trim cursor>                     |
 * |                                                     |
 * +-----------------------------------------------------+
 */
public class VideoTrimView extends FrameLayout {
    /*
    裁剪框
     */
    private VideoTrimRectView mVideoTrimRectView;
    /*
    裁剪框及播放器加载画面容器
     */
    private VideoFrameView videoFrameView;
    /*
   视频播放进度控制条
    */
    private VideoSeekBar mVideoSeekBar;

    /*
    加载动画
     */
    private ProgressBar mLoading;
    /*
    进度条默认风格
     */
    public final static int STYLE_NORMAL = 0;
    /*
    裁剪样式
     */
    public final static int STYLE_TRIM = 1;
    /*
    是否开启剪切
     */
    private boolean trimEnable = false;

    public VideoTrimView(Context context) {
        super(context);
        init();
        // Built in code, not inflated: the children are added here as inflation would add them.
        onFinishInflate();
    }

    /**
     * When inflated from XML, the framework calls onFinishInflate, which adds the children created
     * by init.
     */
    public VideoTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoTrimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setTrimRectPositionWithLen(float position, float len) {
        mVideoTrimRectView.setTrimRectPositionWithLen(position, len);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Order of adding sets drawing order: frame strip at the bottom, then seek bar, trim
        // overlay and the spinner on top.
        addView(videoFrameView);
        addView(mVideoSeekBar);
        addView(mVideoTrimRectView);
        //添加loading动画
        int size= Utils.dp(this,20);
        LayoutParams layoutParams = new LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
        mLoading.setLayoutParams(layoutParams);
        addView(mLoading);
        // Start state: normal style (1 s minimum trim), trim overlay visible, seek bar hidden.
        setStyle(STYLE_NORMAL);
        setTrimEnable(true);
        setSeekBarEnable(false);
    }

    /**
     * 加入裁剪框
     */
    public void setStyle(int style) {

        // Only STYLE_TRIM turns trimming on; any other value counts as normal, and the overlay
        // then resets its minimum trim to 15 s or 1 s.
        trimEnable = style == STYLE_TRIM;
        mVideoTrimRectView.setTrimEnable(trimEnable);

        // A new layout pass lets onLayout apply or drop the shortened frame strip.
        requestLayout();

    }

    /**
     * 裁剪框是否可见
     */
    public void setTrimEnable(boolean enable) {
        // GONE also removes the view from layout, not only from sight.
        mVideoTrimRectView.setVisibility(enable ? VISIBLE : GONE);

    }

    /**
     * 进度控制条是否可见
     */
    public void setSeekBarEnable(boolean enable) {

        mVideoSeekBar.setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * 设置是否显示可拖动的竖线
     */
    public void setDragLineEnable(boolean enable) {
        mVideoSeekBar.setDragLineEnable(enable);
    }

    /**
     * 设置裁剪安全距离
     *
     * @param second 安全范围
     */
    public void setMaxTrimInSecond(int second) {
        mVideoTrimRectView.setMaxTrimInSecond(second);
    }

    /**
     * first is true on press and false on release of the vertical line; time is in whole seconds.
     */
    public interface OnLineSeekListener {
        void onLineSeek(boolean first, int time);
    }

    public void addOvlRect(int id, PointF rect) {
        mVideoSeekBar.addOvlRect(id, rect);
    }

    public VideoSeekBar getSeekBar() {
        return mVideoSeekBar;
    }

    public VideoTrimRectView getVideoTrimRectView() {
        return mVideoTrimRectView;
    }

    /**
     * 获取左侧裁剪框x坐标
     */
    public float getCursorLeftX() {
        return mVideoTrimRectView.getCursorLeftX();
    }

    public void updateOvlRect(int id, float x, float y) {
        mVideoSeekBar.updateOvlRect(id, x, y);
    }

    /**
     * 获取右侧裁剪框x坐标
     */
    public float getCursorRightX() {
        return mVideoTrimRectView.getCursorRightX();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (trimEnable) {
            // Keeps the strip's horizontal place from super.onLayout but sets its height to the
            // container's height minus 85 px, for example 115 px in a 200 px tall view.
            videoFrameView.layout(videoFrameView.getLeft(), 0, videoFrameView.getRight(), bottom - top - 85);
        }

    }

    //初始化操作
    private void init() {
        videoFrameView = new VideoFrameView(getContext());
        // Fills the container, minus 10 dp on each side.
        MarginLayoutParams layoutParams = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = Utils.dp(this, 10);
        layoutParams.rightMargin = Utils.dp(this, 10);
        videoFrameView.setLayoutParams(layoutParams);

        mVideoTrimRectView = new VideoTrimRectView(getContext());
        mLoading = new ProgressBar(getContext());
        mVideoSeekBar = new VideoSeekBar(getContext());

        videoFrameView.setOnLoadFrameFinish(new VideoFrameView.OnLoadFrameFinish() {
            @Override
            public void onLoadFrameFinish() {
                // The spinner is hidden once the frame strip has finished loading.
                mLoading.setVisibility(GONE);
            }
        });

    }

    private VideoTrimRectView.onTrimPositionListener onTrimPositionListener;

    public void setOnTrimPositionListener(VideoTrimRectView.onTrimPositionListener onTrimPositionListener) {
        // The overlay is the one that calls the listener; the copy here is only stored.
        mVideoTrimRectView.setOnTrimPositionListener(onTrimPositionListener);
        this.onTrimPositionListener = onTrimPositionListener;
    }

    public void setTrimProgress(float percent) {
        mVideoTrimRectView.setProgress(percent);
    }

    public void setSeekBarProgress(float percent) {
        mVideoSeekBar.setProgress(percent);
    }

    /**
     * 设置可加载的帧列表
     *
     * @param videoPath 视频文件路径
     */
    public void setVideo(String videoPath) {
        videoFrameView.setVideo(videoPath);
    }

    public void setVideoDuration(long videoDuration) {

    }

    public void setOnLineSeekListener(OnLineSeekListener onLineSeekListener) {

        mVideoTrimRectView.setOnLineSeekListener(onLineSeekListener);
    }

    public void setSeekChangeEvent(VideoTrimRectView.SeekChangeEvent seekChangeEvent) {
        mVideoTrimRectView.setSeekChangeEvent(seekChangeEvent);
    }

    public void updateProgress(long currentProgress, long maxProgress) {
        mVideoTrimRectView.updateProgress(currentProgress, maxProgress);
    }

    //获取裁剪范围的x坐标
    public float getRectX() {
        // Values come from the overlay's last draw, so they stay 0 until it has drawn once.
        return  mVideoTrimRectView.rectX;

    }

    public float getRectR() {
        return  mVideoTrimRectView.rectR;
    }
}
