/*
 * Draws a square grid of circular points and lets the user drag a finger across them to enter a
 * pattern. onSizeChanged lays out the points and a path of their circles, and onDraw paints the
 * rings and then the connecting line outside those circles. Touch handling fills pwdLine with
 * point indexes in the order they are hit. On lift, the pattern goes to the callback as 1-based
 * numbers joined by "-", and a false answer switches to the error look. Whatever the outcome, a
 * runnable posted for 800 ms returns everything to the normal state.
 */
package com.cyvenia.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cyvenia.security.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class LockPwdView extends View {
    /**
     * Points per row and per column; init clamps it to 3..10, so the grid holds 9 to 100 points.
     */
    private int lineCount;
    /**
     * Gap between points, as a fraction of one point's diameter.
     */
    private float spacePercent;
    private int pointStrokeWidth;
    private int pointDrawablePadding;
    private int normalColor, activeColor, errorColor;
    private Drawable bgNor, bgErr;

    /**
     * State of the whole gesture; together with each point's own state it decides colors in
     * drawLockPoint and drawLockLine.
     */
    @PointState
    private int mCurrentState = STATE_NORMAL;
    /**
     * Indexes into points, in the order the finger reached them; created lazily by
     * checkAddActivePoint, so it stays null until the first hit.
     */
    private List<Integer> pwdLine;
    private List<LockPoint> points;
    private ILockPwdCallback mCallback;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mPath = new Path(), mClipPath = new Path();
    /**
     * Current finger position while a gesture runs; the line's loose end trails to it, and onUp
     * nulls it.
     */
    private Point mCurrentPoint;

    /**
     * Posted by onUp to clear the finished pattern; onDown and onDetachedFromWindow remove it so
     * it cannot wipe a newer gesture or run after detach.
     */
    private Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            resetState();
        }
    };

    /**
     * Milliseconds a finished or rejected pattern stays on screen before resetState runs.
     */
    private static final int STATE_KEEP_DURATION = 800;
    private static final String PWD_SPLIT = "-";

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_NORMAL, STATE_ACTIVE, STATE_ERROR})
    @interface PointState {
    }

    private static final int STATE_NORMAL = 0;//默认状态
    private static final int STATE_ACTIVE = 1;//被连线状态
    private static final int STATE_ERROR = 2;//错误状态

    public LockPwdView(Context context) {
        super(context);
        init(context, null);
    }

    public LockPwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LockPwdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LockPwdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // clipPath, used in onDraw, is not supported with hardware acceleration before API 18,
            // so those versions draw in software.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LockPwdView, 0, 0);
        normalColor = typedArray.getColor(R.styleable.LockPwdView_normalColor,
                ContextCompat.getColor(context, R.color.lockNormalColor));
        activeColor = typedArray.getColor(R.styleable.LockPwdView_activeColor,
                ContextCompat.getColor(context, R.color.lockActiveColor));
        errorColor = typedArray.getColor(R.styleable.LockPwdView_errorColor,
                ContextCompat.getColor(context, R.color.lockErrorColor));
        bgNor = typedArray.getDrawable(R.styleable.LockPwdView_drawableNormal);
        bgErr = typedArray.getDrawable(R.styleable.LockPwdView_drawableError);
        if (bgNor == null) {
            bgNor = ContextCompat.getDrawable(context, R.drawable.bg_lock_nor);
        }
        if (bgErr == null) {
            bgErr = ContextCompat.getDrawable(context, R.drawable.bg_lock_err);
        }

        int defPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, context.getResources().getDisplayMetrics());
        int defStrokeW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        pointStrokeWidth = typedArray.getDimensionPixelOffset(R.styleable.LockPwdView_pointStrokeWidth, defStrokeW);
        pointDrawablePadding = typedArray.getDimensionPixelSize(R.styleable.LockPwdView_pointDrawablePadding, defPadding);

        lineCount = typedArray.getInteger(R.styleable.LockPwdView_lineCount, 3);
        // Out-of-range values are pulled in, e.g. 12 becomes 10 and 1 becomes 3.
        lineCount = Math.max(3, Math.min(lineCount, 10));
        spacePercent = typedArray.getFloat(R.styleable.LockPwdView_spacePercent, 0.6f);
        points = new ArrayList<>(lineCount * lineCount);

        // The TypedArray must be recycled once every attribute has been read.
        typedArray.recycle();
    }

    //设置手势密码回调
    public void setPwdCallback(ILockPwdCallback callback) {
        this.mCallback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The shorter side must fit lineCount diameters plus lineCount+1 gaps of spacePercent
        // diameters; e.g. 600x600, 3 points, 0.6 gives 600 / (3 + 4*0.6) = 111.1 px per point.
        final float pointW = Math.min(w, h) / (lineCount + (lineCount + 1) * spacePercent);
        int hSpace, vSpace;
        // The longer axis spreads its leftover space over the lineCount+1 gaps, and the shorter
        // one uses the fixed gap; in the square 600 px example both sides come to 66 px.
        if (w > h) {
            hSpace = (int) ((w - pointW * lineCount) / (lineCount + 1));
            vSpace = (int) (pointW * spacePercent);
        } else {
            hSpace = (int) (pointW * spacePercent);
            vSpace = (int) ((h - pointW * lineCount) / (lineCount + 1));
        }

        points.clear();
        mClipPath.reset();
        int itemW = (int) pointW;
        for (int i = 0; i < lineCount * lineCount; i++) {
            // Row m and column n, so indexes run row by row: i = m*lineCount + n, which
            // getPressedPointIdx relies on.
            int m = i / lineCount, n = i % lineCount;
            int left = hSpace * (n + 1) + itemW * n;
            int top = vSpace * (m + 1) + itemW * m;
            LockPoint lockPoint = new LockPoint(left, top, itemW, i);
            points.add(lockPoint);
            // Collects every circle so onDraw can keep the line out of them.
            mClipPath.addCircle(lockPoint.centerX(), lockPoint.centerY(), lockPoint.halfW(), Path.Direction.CCW);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (LockPoint point : points) {
            drawLockPoint(point, canvas);
        }
        // XOR with the full canvas clip leaves only the area outside the circles, so the line
        // drawn next never crosses a point's interior.
        canvas.clipPath(mClipPath, Region.Op.XOR);
        drawLockLine(canvas);
    }

    //重置为初始状态
    public void resetState() {
        mCurrentState = STATE_NORMAL;
        mCurrentPoint = null;
        for (LockPoint p : points) {
            p.state = STATE_NORMAL;
        }
        if (pwdLine != null) {
            pwdLine.clear();
        }
        invalidate();
    }

    /**
     * Untouched points get only a ring in the normal color; touched points get the error or active
     * color plus a drawable inset by pointDrawablePadding.
     */
    private void drawLockPoint(LockPoint point, Canvas canvas) {
        int color;
        Drawable drawable = null;
        if (point.state == STATE_NORMAL) {
            color = normalColor;
        } else if (mCurrentState == STATE_ERROR) {
            color = errorColor;
            drawable = bgErr;
        } else {
            color = activeColor;
            drawable = bgNor;
        }
        mPaint.setColor(color);
        mPaint.setStrokeWidth(pointStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((point.left + point.right) * 0.5f, (point.top + point.bottom) * 0.5f,
                point.halfW(), mPaint);

        if (drawable != null) {
            int pd = pointDrawablePadding;
            drawable.setBounds(point.left + pd, point.top + pd,
                    point.right - pd, point.bottom - pd);
            drawable.draw(canvas);
        }
    }

    private void drawLockLine(Canvas canvas) {
        // A non-normal state is only reached after onDown added a point, so pwdLine is non-null
        // past this check.
        if (mCurrentState == STATE_NORMAL) {
            return;
        }
        int color = mCurrentState == STATE_ACTIVE ? activeColor : errorColor;
        mPath.reset();

        for (int i = 0, n = pwdLine.size(); i < n; i++) {
            LockPoint point = points.get(pwdLine.get(i));
            if (i == 0) {
                mPath.moveTo(point.centerX(), point.centerY());
            } else {
                mPath.lineTo(point.centerX(), point.centerY());
            }
        }

        // Adds the trailing segment from the last connected point to the finger.
        if (mCurrentPoint != null) mPath.lineTo(mCurrentPoint.x, mCurrentPoint.y);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(pointStrokeWidth);
        mPaint.setColor(color);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Builds the pattern as 1-based indexes joined by PWD_SPLIT; e.g. pwdLine [0, 4, 8] gives
     * "1-5-9", and an empty or null list gives "".
     */
    private String getLockPwd() {
        if (pwdLine == null || pwdLine.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (Integer i : pwdLine) {
            if (sb.length() != 0) {
                sb.append(PWD_SPLIT);
            }
            sb.append(i + 1);
        }
        return sb.toString();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mResetRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so it receives no gesture at all.
        if (!isEnabled()) return false;
        boolean consumed;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                consumed = onDown(event);
                break;

            case MotionEvent.ACTION_UP:
                consumed = onUp();
                break;

            case MotionEvent.ACTION_MOVE:
                consumed = onMove(event);
                break;

            case MotionEvent.ACTION_CANCEL:
                resetState();
                consumed = true;
                break;

            default:
                consumed = super.onTouchEvent(event);
                break;
        }
        return consumed;
    }

    /**
     * Only an active gesture is reported; if a down missed every point, this just redraws. Without
     * a callback the pattern is never marked as an error, but it is still reset after the delay.
     */
    private boolean onUp() {
        mCurrentPoint = null;
        //完成一次绘制的逻辑
        if (mCurrentState == STATE_ACTIVE) {
            if (mCallback != null) {
                //PWD_SPLIT主要用于解决类似"1,20,2"和"1,2,02"的冲突
                boolean result = mCallback.onCheckLockPwd(pwdLine == null ? 0 : pwdLine.size(),
                        PWD_SPLIT, getLockPwd());
                if (!result) {
                    mCurrentState = STATE_ERROR;
                }
            }
            postDelayed(mResetRunnable, STATE_KEEP_DURATION);
        }
        invalidate();

        return true;
    }

    public boolean onDown(MotionEvent e) {
        // Each new press starts from a clean grid, even if an earlier pattern was still on show.
        resetState();
        mCurrentPoint = new Point((int) e.getX(), (int) e.getY());
        int idx = getPressedPointIdx(mCurrentPoint.x, mCurrentPoint.y);
        boolean consumed = true;
        if (idx == -1) {
            // Returning false for ACTION_DOWN means the rest of this gesture is not delivered to
            // the view, so a press between points starts nothing.
            consumed = false;
        } else {
            mCurrentState = STATE_ACTIVE;
            // Drops a pending reset from the previous gesture so it cannot clear the pattern being
            // drawn now.
            removeCallbacks(mResetRunnable);
            checkAddActivePoint(idx);
            invalidate();
        }

        return consumed;
    }

    private boolean onMove(MotionEvent e) {
        if (mCurrentPoint != null) {
            mCurrentPoint.set((int) e.getX(), (int) e.getY());
            int idx = getPressedPointIdx(mCurrentPoint.x, mCurrentPoint.y);
            // A miss returns -1, which checkAddActivePoint ignores; the line still follows the
            // finger.
            checkAddActivePoint(idx);
            invalidate();
        }
        return true;
    }

    private void checkAddActivePoint(int i) {
        if (i == -1) return;
        if (pwdLine == null) pwdLine = new ArrayList<>();

        // A point already in the pattern is skipped, so each index appears at most once.
        if (!pwdLine.contains(i)) {
            pwdLine.add(i);
            points.get(i).state = STATE_ACTIVE;
        }
    }

    private int getPressedPointIdx(int x, int y) {
        // Maps the touch to a grid cell by proportion; e.g. width 600, 3 points, x = 350 gives
        // 1050 / 600 = column 1.
        int xPos = lineCount * x / getWidth();
        int yPos = lineCount * y / getHeight();
        int idx = lineCount * yPos + xPos;
        if (idx < 0 || idx >= points.size()) {
            idx = -1;
        } else {
            LockPoint point = points.get(idx);
            // The cell guess can land on a wrong point. For example, x past the right edge gives
            // column lineCount, which wraps to the next row, and negative x truncates to column 0.
            // This bounds check rejects such cases and any touch in the gaps.
            if (x < point.left || x > point.right || y < point.top || y > point.bottom) {
                idx = -1;
            }
        }
        return idx;
    }

    public interface ILockPwdCallback {
        /**
         * Receives the number of points, the separator and the joined pattern; returning false
         * shows the error state.
         */
        boolean onCheckLockPwd(int size, String split, String pwd);
    }

    /**
     * One point's square bounds; right and bottom are left and top plus the diameter, and halfW is
     * the circle's radius.
     */
    private static class LockPoint {
        @PointState
        int state = STATE_NORMAL;

        final int left, top, right, bottom, index;

        public LockPoint(int left, int top, int w, int index) {
            this.left = left;
            this.top = top;
            this.right = left + w;
            this.bottom = top + w;
            this.index = index;
        }

        int centerX() {
            // Shifting right by one halves the sum, dropping any odd pixel.
            return (left + right) >> 1;
        }

        int centerY() {
            return (top + bottom) >> 1;
        }

        int halfW() {
            return (right - left) >> 1;
        }
    }
}
