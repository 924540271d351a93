/*
 * Draws a trim frame over a video strip and turns finger drags into trim positions in seconds. The
 * left and right cursors are stored as fractions of the view width (0 to 1) and turned into pixel
 * positions on each draw. Each draw shows a framed range, shaded areas outside it, handle bars
 * with arrows, a playback thumb moved by updateProgress and an optional vertical line moved by
 * setProgress or by dragging. Touches go from dispatchTouchEvent to a GestureDetector: onDown
 * picks the cursor or line that was hit, and onScroll moves it within a minimum gap and an
 * optional maximum length. The second-based limits divide by the duration, so setVideoDuration has
 * to run before they mean anything.
 */
package m.mifan.mp4.clip.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import m.mifan.mp4.clip.Utils;

public class VideoTrimRectView extends View implements GestureDetector.OnGestureListener {

    /**
     * mX1 and mX2 are the pixel x of the left and right cursors, refreshed in onDraw and onScroll;
     * mX3 is the pixel x of the vertical line, and 0 hides it because onDraw draws it only when it
     * is above 0.
     */
    private int mX1, mX2, mX3;

    //最小修剪区间,大于这个数值才可以收缩!
    private float minTrimInSecond = 1f;
    //最大修剪区间
    private int maxTrimInSecond = -1;

    /**
     * Duration in seconds, set by setVideoDuration from milliseconds; every conversion between
     * seconds and cursor fractions divides by it.
     */
    private float mVideoDuration;

    /**
     * 两个范围线之间在百分比上的最小区间
     */
    private float minBetweenCursorInPercent = minTrimInSecond / 1f;

    /**
     * Cursor positions as fractions of the view width, where 0 is the left edge and 1 the right
     * edge.
     */
    private float cursorLeftX = 0f;
    private float cursorRightX = 1f;
    private float cursorMidX = 0f;

    /**
     * Set in onDown when the vertical line is hit and cleared on ACTION_UP in dispatchTouchEvent.
     */
    private boolean mIsCursorCentenTouch;

    private Paint mRectPaint;
    private Paint mOvlPaint;
    private Paint mSeekBarPaint;

    //中间线.
    private Paint mCentenLinePaint;
    /**
     * Pixel sizes once init has passed them through Utils.dp; centenPointRadius is also the width
     * of each solid handle bar and the inset of the shaded areas.
     */
    private int centenWidth = 5;
    private int centenPointRadius = 10;
    private int rectStorkWidth = 2;
    private int thumbHeight = 20;
    //剪切功能是否开启
    private boolean trimEnable = false;
    //进度是否可见
    private boolean progressEnable = true;

    /**
     * Left edge and width in pixels of the area between the two handle bars, refreshed on every
     * draw; for example mX1 100, mX2 500 and handle width 30 give rectX 130 and rectR 340.
     */
    public float rectX = 0.0f,rectR=0.0f;

    public VideoTrimRectView(Context context) {
        super(context);
        init();
    }

    public VideoTrimRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoTrimRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 裁剪范围起始、结束时间变化回调
     */
    public interface onTrimPositionListener {

        /**
         * @param leftPositionInSeconds  left trim position in seconds
         * @param rightPositionInSeconds right trim position in seconds
         * @param lastTriggeredCursorLeft is left slider triggered this callback last
         * @param lastTriggeredCursorRight is right slider triggered this callback last
         * @param done callback is fired at ui action down (`false`) and up (`true`)
         */
        void onTrimPositionUpdated(float leftPositionInSeconds, float rightPositionInSeconds,
                                   boolean lastTriggeredCursorLeft, boolean lastTriggeredCursorRight, boolean done);
    }

    /**
     * 执行初始化操作
     */
    private void init() {
        if (trimEnable) minTrimInSecond = 15;

        // Each size is replaced by Utils.dp of itself, so the fields hold the results from here on
        // and init must run only once.
        thumbSize = Utils.dp(this, thumbSize);
        cornerRadius = Utils.dp(this, cornerRadius);
        rectStorkWidth = Utils.dp(this, rectStorkWidth);
        centenWidth = Utils.dp(this, centenWidth);
        centenPointRadius = Utils.dp(this, centenPointRadius);
        thumbHeight = Utils.dp(this, thumbHeight);

        // The detector calls back into this view's OnGestureListener methods; only
        // dispatchTouchEvent feeds it events.
        gestureDetector = new GestureDetector(getContext(), this);

        mRectPaint = new Paint();
        mCentenLinePaint = new Paint();
        mOvlPaint = new Paint();
        mSeekBarPaint = new Paint();
        mThumbPaint = new Paint();
        // This paint is shared: onDraw sets it black for the handle arrows and then thumbColor for
        // the playback thumb, so each use sets its color first.
        mThumbPaint.setStrokeWidth(Utils.dp(this, 3));
        mThumbPaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setAntiAlias(true);

        mSeekBarPaint.setColor(Color.parseColor("#FC9B1B"));
        mOvlPaint.setColor(Color.parseColor("#70ffffff"));
        mCentenLinePaint.setColor(Color.parseColor("#FC9B1B"));
        mCentenLinePaint.setAntiAlias(true);
        mRectPaint.setColor(Color.parseColor("#FC9B1B"));
        mRectPaint.setStrokeWidth(rectStorkWidth);
        mRectPaint.setStyle(Paint.Style.STROKE);


    }

    /**
     * Told about the vertical line with first true on press and false on release, plus the line's
     * time in whole seconds.
     */
    private VideoTrimView.OnLineSeekListener mOnLineSeekListener;

    public void setOnLineSeekListener(VideoTrimView.OnLineSeekListener onLineSeekListener) {
        mOnLineSeekListener = onLineSeekListener;
    }

    public void setTrimEnable(boolean enable) {
        trimEnable = enable;
        // As in init: trimming keeps at least 15 seconds; the gap in percent follows the duration.
        minTrimInSecond = trimEnable ? 15 : 1f;
        minBetweenCursorInPercent = minTrimInSecond / mVideoDuration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) return;

        // Cursor fractions become pixels on every frame; for example cursorLeftX 0.25 on an 800 px
        // wide view gives mX1 200.
        mX1 = Math.round(cursorLeftX * getWidth());

        mX2 = Math.round(cursorRightX * getWidth());

        // A stroke is centered on the rectangle's edge, so insetting by half its width keeps the
        // frame's stroke inside the cursor positions.
        int half = rectStorkWidth / 2;

        //绘制中间标尺
        if (mX3 > 0) {
            canvas.drawRect(mX3, 0, mX3 + centenWidth, getHeight() - 0, mCentenLinePaint);
        }

        canvas.drawRect(mX1 + half, half, mX2 - half, getHeight() - half - 0, mRectPaint);


        //绘制遮罩
        canvas.drawRect(centenPointRadius, 0, mX1, getHeight(), mOvlPaint);
        // The shades run from the left inset to mX1 and from mX2 to the right inset, darkening
        // only the parts outside the trim range.
        canvas.drawRect(mX2, 0, getWidth() - centenPointRadius, getHeight(), mOvlPaint);
        rectX=mX1+centenPointRadius;
        rectR=(mX2-centenPointRadius)-(mX1+centenPointRadius);

        // The solid handle bars lie inside the range: the left one reaches right from mX1 and the
        // right one reaches left from mX2.
        canvas.drawRect(mX1, 0, mX1+centenPointRadius, getHeight(),mSeekBarPaint);

        canvas.drawRect(mX2-centenPointRadius, 0, mX2, getHeight(),mSeekBarPaint);


        // The arrow box is centenWidth wide and thumbHeight tall, centered in its handle bar.
        Rect thumbRectL = new Rect(mX1, 0, mX1 + centenPointRadius, getHeight());
        thumbRectL = centerRect(thumbRectL, centenWidth, thumbHeight);

        Rect thumbRectR = new Rect(mX2 - centenPointRadius, 0, mX2, getHeight());
        thumbRectR = centerRect(thumbRectR, centenWidth, thumbHeight);
        mThumbPaint.setColor(Color.BLACK);

        drawArrow(canvas, thumbRectL, true);
        drawArrow(canvas, thumbRectR, false);

        float left = mX1 + centenPointRadius;
        // The thumb moves between the inner edges of the handles, minus its own width, so that at
        // progress 100 its right edge meets the right handle; for example mX1 0, mX2 500, handle
        // 30 and thumb 10 give left 30 and maxW 430, so progress 50 puts it at 245.
        float maxW = mX2 - centenPointRadius - left - thumbSize;//计算thumb实际滑动距离
        float progressW = left + (maxW * (progress / maxLength));//计算thumb位置

        mThumbPaint.setColor(thumbColor);
        canvas.drawRoundRect(progressW, 0, progressW + thumbSize, getHeight(), cornerRadius, cornerRadius, mThumbPaint);

    }

    /**
     * 画播放Thumb
     */
    private float thumbSize = 5, cornerRadius = 5;
    private int thumbColor = Color.WHITE;

    private Paint mThumbPaint;

    /**
     * progress is a percentage from 0 to 100 set by updateProgress, and maxLength stays 100, so
     * progress / maxLength is the fraction of travel.
     */
    private float maxLength = 100, progress = 0;

    /**
     * 更新进度
     */
    public void updateProgress(long currentProgress, long maxProgress) {
        // For example 3000 of 12000 gives 25, which places the thumb a quarter of the way along
        // its travel.
        progress = currentProgress * 100f / maxProgress;
        invalidate();
    }

    /**
     * Smallest cursor gap allowed while dragging, as a fraction of the width equal to two handle
     * bars; onScroll computes it on the first drag, when the width is known.
     */
    private float blockWidth = 0;

    /**
     * 居中
     */

    private Rect centerRect(Rect rect, int width, int height) {
        // Integer division centers the box: a 30 px wide box holding a 15 px item gives dw 7.
        int dw = (rect.width() - width) / 2;
        int dh = (rect.height() - height) / 2;
        int l = rect.left + dw;
        int t = rect.top + dh;
        return new Rect(l, t, l + width, t + height);
    }

    /**
     * left ;<
     * right >
     */
    private void drawArrow(Canvas canvas, Rect rect, boolean left) {
        // Both strokes start at the top and bottom center and meet at the middle of the left or
        // right edge, which draws "<" when left is true and ">" otherwise.
        int lr = left ? rect.left : rect.right;
        canvas.drawLine(rect.left + rect.width() / 2f, rect.top, lr, rect.top + rect.height() / 2f, mThumbPaint);
        canvas.drawLine(rect.left + rect.width() / 2f, rect.bottom, lr, rect.top + rect.height() / 2f, mThumbPaint);
    }

    /**
     * 左侧游标的位置（实际像素）
     */
    public float getCursorLeftX() {
        // Multiplies by the current width, so before layout, when the width is 0, both getters
        // return 0.
        return cursorLeftX * getWidth();
    }

    /**
     * 右侧游标的位置（实际像素）
     */
    public float getCursorRightX() {
        return cursorRightX * getWidth();
    }

    /**
     * 设置播放点位置相对于可见区域的百分比
     * @param percent .0f - 1.0f
     */
    public void setProgress(float percent) {

        if (progressEnable) {
            // The line sits at percent of the width, at least mX1 plus centenWidth, at most mX2
            // minus centenWidth; for width 800, mX1 100, mX2 600, centenWidth 10 and percent 0.05
            // it lands at 110. Calls are ignored while a cursor is held.
            mX3 = Math.min(mX2 - centenWidth, Math.max(mX1, (int) (percent * getWidth())) + centenWidth);
            this.invalidate();
        }
    }

    public void setVideoDuration(long videoDuration) {
        //set trim line initial position

        mVideoDuration =   videoDuration/ 1000f;

        // A video longer than the maximum gets a window of maxTrimInSecond centered in it: 100 s
        // with a 30 s maximum gives a start of round(35) = 35, so 35 to 65 s.
        if (maxTrimInSecond >= 0 && mVideoDuration > maxTrimInSecond) {
            int timeError = Math.round((mVideoDuration - (maxTrimInSecond)) / 2f);
            setTrimRectPositionWithLen(timeError, maxTrimInSecond);
        }

        minBetweenCursorInPercent = minTrimInSecond / mVideoDuration;

        // Reports the start range as a finished update (done true).
        if (onTrimPositionListener != null) {
            onTrimPositionListener.onTrimPositionUpdated(
                    Math.min(mVideoDuration, cursorLeftX * mVideoDuration),
                    Math.min(mVideoDuration, cursorRightX * mVideoDuration),
                    isCursorLeftTriggeredScroll,
                    isCursorRightTriggeredScroll, true);
        }
    }

    /**
     * 设置裁剪范围
     *
     * @param start    裁剪起始位置
     * @param duration 裁剪范围
     */
    public void setTrimRectPositionWithLen(float start, float duration) {
        // The start and end seconds become fractions; for a 60 s video, start 10 and duration 5
        // give 0.1667 and 0.25 before clamping.
        cursorLeftX = start / mVideoDuration;
        cursorRightX = (start + duration) / mVideoDuration;

        // The left cursor stays at or above 0 and at least the minimum gap before the right one,
        // then within the maximum length of it; the right cursor is then clamped the same way
        // against the new left one and 1.
        cursorLeftX = Math.max(Math.min(cursorLeftX, cursorRightX - minBetweenCursorInPercent), 0);

        if (maxTrimInSecond >= 0)
            cursorLeftX = Math.max(cursorLeftX, (cursorRightX - (maxTrimInSecond) / mVideoDuration));

        cursorRightX = Math.min(Math.max(cursorRightX, cursorLeftX + minBetweenCursorInPercent), 1f);

        if (maxTrimInSecond >= 0)
            cursorRightX = Math.min(cursorRightX, (cursorLeftX + (maxTrimInSecond) / mVideoDuration));

        invalidate();
    }

    /**
     * 获取裁剪框范围（不改变当前游标）
     */
    public PointF getTrimRectPoint(float start, float duration) {

        // Same clamping as setTrimRectPositionWithLen, but on locals only, so the cursors do not
        // move; x of the result is the left pixel and y the right pixel.
        float left = start / mVideoDuration;
        float right = (start + duration) / mVideoDuration;

        left = Math.max(Math.min(left, right - minBetweenCursorInPercent), 0);

        if (maxTrimInSecond >= 0)
            left = Math.max(left, (right - (maxTrimInSecond) / mVideoDuration));

        right = Math.min(Math.max(right, left + minBetweenCursorInPercent), 1f);

        if (maxTrimInSecond >= 0)
            right = Math.min(right, (left + (maxTrimInSecond) / mVideoDuration));

        return new PointF(left * getWidth(), right * getWidth());
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Runs before the gesture detector sees the event: release or cancel lets setProgress move
        // the line again and, after a cursor drag, ends the seek.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            progressEnable = true;
            if (mSeekChangeEvent != null && (isCursorLeftTriggeredScroll || isCursorRightTriggeredScroll))
                mSeekChangeEvent.onEndSeekFinish();

        }

        if (mIsCursorCentenTouch) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mIsCursorCentenTouch = false;

                // The line's time is its pixel share of the width times the duration, capped at
                // the duration and rounded to whole seconds.
                float timeOfVideo = mX3 / (float) getWidth();
                float time = Math.min(mVideoDuration, timeOfVideo * mVideoDuration);

                if (mOnLineSeekListener != null) mOnLineSeekListener.onLineSeek(false, Math.round(time));
            }
        }

        // Every touch event is reported, with done false for DOWN and MOVE and true for all other
        // actions. On DOWN the trigger flags still hold the last gesture, because onDown runs only
        // in the detector call below.
        if (onTrimPositionListener != null) {
            onTrimPositionListener.onTrimPositionUpdated(
                    Math.min(mVideoDuration, cursorLeftX * mVideoDuration),
                    Math.min(mVideoDuration, cursorRightX * mVideoDuration),
                    isCursorLeftTriggeredScroll,
                    isCursorRightTriggeredScroll,
                    event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE);
        }

        // A hit found by onDown makes the detector return true and keeps the gesture here; a miss
        // falls through to the default dispatch.
        return gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);

    }

    public void setMaxTrimInSecond(int second) {
        maxTrimInSecond = second;
        // Only the maximum is stored here; the minimum gap is recomputed from the current
        // duration.
        minBetweenCursorInPercent = minTrimInSecond / mVideoDuration;
    }

    private onTrimPositionListener onTrimPositionListener;

    public void setOnTrimPositionListener(VideoTrimRectView.onTrimPositionListener onTrimPositionListener) {
        this.onTrimPositionListener = onTrimPositionListener;
    }

    private boolean isCursorLeftTouch(float x) {
        // A touch within 50 px of a cursor grabs it; when the cursors are less than 100 px apart
        // both tests can pass, and onScroll then moves the left one because it checks left first.
        return Math.abs(x - mX1) <= 50;
    }

    private boolean isCursorRightTouch(float x) {
        return Math.abs(x - mX2) <= 50;
    }

    private boolean isCursorCentenTouch(float x) {
        // The line can be grabbed up to 20 px on either side of its drawn width.
        return x > mX3 -20&& x < mX3 + centenWidth+20;
    }

    private boolean isCursorLeftTriggeredScroll = false;
    private boolean isCursorRightTriggeredScroll = false;

    @Override
    public boolean onDown(MotionEvent e) {

        isCursorLeftTriggeredScroll = isCursorLeftTouch(e.getX());
        isCursorRightTriggeredScroll = isCursorRightTouch(e.getX());

        mIsCursorCentenTouch = isCursorCentenTouch(e.getX());

        // Grabbing a cursor hides the vertical line and blocks setProgress until the finger is
        // lifted.
        if (isCursorLeftTriggeredScroll || isCursorRightTriggeredScroll) {
            progressEnable = false;
            mX3 = 0;
        }

        if (mIsCursorCentenTouch) {
            float timeOfVideo = mX3 / (float) getWidth();
            float time = Math.min(mVideoDuration, timeOfVideo * mVideoDuration);

            if (mOnLineSeekListener != null) mOnLineSeekListener.onLineSeek(true, Math.round(time));
        }

        if (mSeekChangeEvent != null&&(isCursorLeftTriggeredScroll || isCursorRightTriggeredScroll)) {

            mSeekChangeEvent.onSeek();
        }

        // Returns true only on a hit, so touches that hit nothing go to the default dispatch.
        return isCursorLeftTriggeredScroll || isCursorRightTriggeredScroll||mIsCursorCentenTouch;

    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        //计算间距
        if (blockWidth == 0) {
            // For example a 30 px handle on an 800 px view gives 0.075.
            blockWidth = (centenPointRadius * 1f / getWidth()) * 2;
        }

        boolean cursorTriggered = false;

        if (isCursorLeftTriggeredScroll) {
            cursorTriggered = true;
            // distanceX is the last x minus the new x, so subtracting moves the cursor with the
            // finger: a 40 px drag to the right on 800 px gives -40 and adds 0.05.
            cursorLeftX -= distanceX / getWidth();

            cursorLeftX = Math.max(Math.min(cursorLeftX, cursorRightX - blockWidth), 0);

            if (maxTrimInSecond >= 0)
                cursorLeftX = Math.max(cursorLeftX, (cursorRightX - (maxTrimInSecond) / mVideoDuration));
            // The percentage below is taken from the cursor as moved by this step, not the last draw.
            mX1 = Math.round(cursorLeftX * getWidth());
            if (cursorTriggered) {

                if (mSeekChangeEvent != null) {
                    if(isCursorLeftTriggeredScroll){
                        // The left cursor's share of the width minus both handles; mX1 200 on 800
                        // px with 30 px handles gives 200 / 740, about 0.27.
                        float percentConst = mX1*1.0f/(getWidth()-centenPointRadius*2);
                        mSeekChangeEvent.onStartSeek(percentConst);

                    }else if (isCursorRightTriggeredScroll){
                        float percentConst = (mX2-centenPointRadius*2)*1.0f/(getWidth()-centenPointRadius*2);
                        mSeekChangeEvent.onEndSeek(percentConst);

                    }
                }
            }
            invalidate();

        }else if (isCursorRightTriggeredScroll) {
            cursorTriggered = true;
            cursorRightX -= distanceX / getWidth();
            // The right cursor stays at least blockWidth after the left one, at most 1 and, when a
            // maximum is set, within it of the left cursor.
            cursorRightX = Math.min(Math.max(cursorRightX, cursorLeftX + blockWidth), 1f);
            if (maxTrimInSecond >= 0)
                cursorRightX = Math.min(cursorRightX, (cursorLeftX + (maxTrimInSecond) / mVideoDuration));
            mX2 = Math.round(cursorRightX * getWidth());

            if (cursorTriggered) {
                if (mSeekChangeEvent != null) {
                    if(isCursorLeftTriggeredScroll){
                        float percentConst = mX1*1.0f/(getWidth()-centenPointRadius*2);
                        mSeekChangeEvent.onStartSeek(percentConst);

                    }else if (isCursorRightTriggeredScroll){
                        // The right cursor's share without both handles; mX2 600 on 800 px with 30
                        // px handles gives 540 / 740, about 0.73.
                        float percentConst = (mX2-centenPointRadius*2)*1.0f/(getWidth()-centenPointRadius*2);
                        mSeekChangeEvent.onEndSeek(percentConst);

                    }
                }
            }
            invalidate();

        }else if (mIsCursorCentenTouch) {
            cursorTriggered = true;
            cursorMidX -= distanceX / getWidth();

            // The line follows the finger and is clamped between the cursors the same way as in
            // setProgress.
            mX3 = Math.min(mX2 - centenWidth, Math.max(mX1, (int) e2.getX()) + centenWidth);

            invalidate();
        }




        // True only when a cursor or the line was moved by this scroll.
        return cursorTriggered;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Told of cursor drags: onSeek when a cursor is pressed, onStartSeek or onEndSeek with a share
     * of the width on each left or right move, and onEndSeekFinish when the finger is lifted after
     * a cursor drag.
     */
    private SeekChangeEvent mSeekChangeEvent;

    /**
     * 按住开始滑动、结束滑动回调
     */
    public interface SeekChangeEvent{
        /**
         * 开始滑动
         */
        void onSeek();
        void onEndSeek(float percentConst);
        void onStartSeek(float percentConst);

        /**
         * 完成滑动
         */
        void onEndSeekFinish();
    }

    public void setSeekChangeEvent(SeekChangeEvent seekChangeEvent) {
        mSeekChangeEvent = seekChangeEvent;
    }
}
