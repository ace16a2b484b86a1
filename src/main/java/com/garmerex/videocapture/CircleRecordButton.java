/*
 * Draws a round record button and turns a press into one timed recording: touch down starts a
 * 15-second linear animation that fills a progress ring. Lifting the finger, a cancelled gesture
 * or the end of the animation stops it. The animator drives the progress value through setProgress
 * by property name, and each update redraws the view. A registered OnRecordListener hears the
 * start and the stop, with a flag saying whether the full time was reached; isRecording guards
 * both transitions, so each start is paired with exactly one stop.
 */
package com.garmerex.videocapture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CircleRecordButton extends View {
    private Paint outerCircleStrokePaint;
    private Paint outerCirclePaint;
    private Paint progressPaint;
    private RectF progressRectF;
    private float progress = 0f;
    private boolean isRecording = false;

    private ObjectAnimator progressAnimator;

    private OnRecordListener recordListener;

    private static final int MAX_RECORD_TIME = 15000; // 15秒

    public CircleRecordButton(Context context) {
        this(context, null);
    }

    public CircleRecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 初始化画笔
        outerCircleStrokePaint = new Paint();
        outerCircleStrokePaint.setColor(Color.WHITE);
        outerCircleStrokePaint.setStyle(Paint.Style.STROKE);
        outerCircleStrokePaint.setStrokeWidth(10f);
        outerCircleStrokePaint.setAntiAlias(true);

        outerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerCirclePaint.setStyle(Paint.Style.FILL); // 填充风格
        outerCirclePaint.setColor(Color.LTGRAY);  // 外圆颜色

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.GREEN);
        progressPaint.setStrokeWidth(10f);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressRectF = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float padding = progressPaint.getStrokeWidth() / 2;
        // Insetting by half the 10-pixel stroke keeps the arc's stroke inside the view; a
        // 200-pixel view gives the rect 5 to 195 on each axis.
        progressRectF.set(padding, padding, w - padding, h - padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius leaves room for half the ring stroke on each side and uses the width only, so
        // the circles are sized by the width even when the view is taller. A width of 200 pixels
        // gives radius 95 and a grey fill of radius 75.
        float outerRadius = (getWidth() - outerCircleStrokePaint.getStrokeWidth()) / 2f;
        // 画按钮的外环
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, outerRadius, outerCircleStrokePaint);
        // 画按钮的外部圆
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, outerRadius - 20, outerCirclePaint);

        if (isRecording) {
            // The arc starts at the top, at -90 degrees, and sweeps clockwise, so progress 0.5
            // gives 180 degrees. It is drawn only while recording, so stopping clears it.
            canvas.drawArc(progressRectF, -90, 360 * progress, false, progressPaint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                // Returning true on down is what makes the view receive the later up or cancel
                // events.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecording();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startRecording() {
        if (!isRecording) {
            isRecording = true;
            progress = 0f;
            // ObjectAnimator finds setProgress through the name "progress", so renaming that
            // setter stops the ring from moving.
            progressAnimator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
            progressAnimator.setDuration(MAX_RECORD_TIME);
            // The ring follows the recording time evenly.
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(animation -> invalidate());
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A natural finish leaves progress at 1, so the listener is told that the
                    // maximum time was reached.
                    stopRecording();
                }
            });
            progressAnimator.start();
            if (recordListener != null) {
                recordListener.onStart();
            }
        }
    }

    private void stopRecording() {
        if (!isRecording) {
            return;
        }
        // The flag is cleared before cancel because cancel also calls onAnimationEnd, which
        // re-enters this method and must return at the guard. A release after 6 seconds leaves
        // progress near 0.4 and reports false.
        isRecording = false;
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (recordListener != null) {
            recordListener.onStop(progress >= 1f);
        }
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.recordListener = listener;
    }

    public interface OnRecordListener {
        void onStart();

        void onStop(boolean reachedMaxTime);
    }
}
