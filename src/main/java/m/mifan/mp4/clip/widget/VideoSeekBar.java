/*
 * Draws a draggable vertical marker over a track, together with translucent overlay bands keyed by
 * id, and reports the marker position as a fraction of the usable width. The marker's left edge mX
 * is the shared state: setProgress moves it from outside, touch drags move it, and on release the
 * OnDragListener receives mX divided by the usable width. Bands are stored as PointF values, with
 * x as the left edge and y as the width, and are drawn before the marker so the marker stays on
 * top.
 */
package m.mifan.mp4.clip.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import m.mifan.mp4.clip.Utils;

public class VideoSeekBar extends View {
    private int _LineColor;
    private int _LineStorkeColor;
    /**
     * These sizes are replaced in init by Utils.dp of their values, and all drawing and
     * hit-testing uses the converted sizes.
     */
    private int _LineWidth = 10;
    private int _LineStorkeWidth = 3;
    private Paint mLinePaint;
    private Paint mLineStorkePaint;
    /**
     * Left edge of the marker, in view coordinates.
     */
    private float mX;
    /**
     * True while a touch that began on the marker is active; setProgress is ignored meanwhile, so
     * outside updates don't fight the drag.
     */
    private boolean isMoveLine;
    private boolean isLineDragEnable;
    private OnDragListener mOnDragListener;

    /**
     * Overlay bands by id; each PointF holds a left x and a width, not a point.
     */
    private SparseArray<PointF> mPoints;
    private Paint mOvlPaint;

    public VideoSeekBar(Context context) {
        super(context);
        init(context);
    }

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        _LineColor = Color.parseColor("#0963cc");
        _LineStorkeColor = Color.WHITE;
        _LineWidth = Utils.dp(this, _LineWidth);
        _LineStorkeWidth = Utils.dp(this, _LineStorkeWidth);
        mLinePaint = new Paint();
        mLineStorkePaint = new Paint();
        mOvlPaint = new Paint();
        mOvlPaint.setColor(Color.parseColor("#500963cc"));

        mLinePaint.setColor(_LineColor);
        mLineStorkePaint.setColor(_LineStorkeColor);

        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLineStorkePaint.setStrokeJoin(Paint.Join.ROUND);

        mLineStorkePaint.setStyle(Paint.Style.STROKE);
        mLineStorkePaint.setStrokeWidth(_LineStorkeWidth);

        setDragLineEnable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw ovl
        if (mPoints != null && mPoints.size() > 0) {
            for (int i = 0; i < mPoints.size(); i++) {
                PointF p = mPoints.valueAt(i);
                // A band covers p.x to p.x + p.y across the full height; for example, x 100 and y
                // 50 fill 100 to 150.
                canvas.drawRect(p.x, 0, p.x + p.y, getHeight(), mOvlPaint);
            }
        }
        //draw drag line
        if (isLineDragEnable) {
            // The same rectangle is filled and then stroked, giving a coloured body with a white
            // outline. It is inset top and bottom by the stroke width.
            canvas.drawRect(mX,
                    _LineStorkeWidth,
                    mX + _LineWidth,
                    getHeight() - _LineStorkeWidth, mLinePaint);

            canvas.drawRect(mX,
                    _LineStorkeWidth,
                    mX + _LineWidth,
                    getHeight() - _LineStorkeWidth, mLineStorkePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The hit area runs from one line width left of mX to two line widths right of it;
            // with a width of 30 and mX 100, it accepts 70 to 160.
            isMoveLine = event.getX() >= (mX - _LineWidth) &&
                    event.getX() <= (mX + _LineWidth * 2) ? true : false;
            if (mOnDragListener != null) {
                mOnDragListener.onDrag(isMoveLine, false, 0);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isMoveLine) {
                mX = event.getX();
                // Keeps the marker inside the view: at most width minus line width minus half the
                // stroke, and at least half the stroke. The half stroke uses integer division.
                mX = Math.min(mX, getWidth() - _LineWidth - _LineStorkeWidth / 2);
                mX = Math.max(_LineStorkeWidth / 2, mX);
                invalidate();
            }
        } else {
            // Any action other than down or move, including up and cancel, ends the drag.
            isMoveLine = false;
        }
        // Up is reported whether or not the marker moved, using the current mX.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mOnDragListener != null) {
                float p = mX / (getWidth() - _LineWidth - _LineStorkeWidth / 2);
                mOnDragListener.onDrag(false, true, p);
            }
        }
        // Consumes every event so that the moves and up following a down reach this view.
        return true;
    }

    public void setDragLineEnable(boolean isDragLineEnable) {
        this.isLineDragEnable = isDragLineEnable;
        invalidate();
    }

    public void setProgress(float p) {
        if (isMoveLine) {
            return;
        }
        // Inverse of the fraction reported on release; p is not clamped here.
        mX = p * (getWidth() - _LineWidth - _LineStorkeWidth / 2);
        invalidate();
    }

    /**
     * An existing id is replaced. There is no invalidate, so the band first shows at the next
     * redraw.
     */
    public void addOvlRect(int id, PointF rect) {
        if (mPoints == null) {
            mPoints = new SparseArray<>();
        }
        mPoints.put(id, rect);
    }

    public void removeOvlRect(int id) {
        if (mPoints != null) {
            mPoints.remove(id);
            invalidate();
        }
    }

    public void updateOvlRect(int id, float x, float y) {
        if (mPoints == null) {
            return;
        }
        // Changes the stored PointF in place, which is the same object the caller gave to
        // addOvlRect.
        PointF p = mPoints.get(id);
        if (p != null) {
            p.x = x;
            p.y = y;
            invalidate();
        }
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.mOnDragListener = onDragListener;
    }

    public interface OnDragListener {
        void onDrag(boolean isStart, boolean isEnd, float progress);
    }
}
