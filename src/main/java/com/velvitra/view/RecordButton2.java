/*
 * Circular record/capture button. In recordable mode it draws a center image, a ring and a
 * progress arc that grows with elapsed recording time up to maxDuration, plus a white rounded
 * square while recording. Otherwise it stretches takePhotoDrawable over the view. Touches are
 * ignored until setTouchable(true); a release then starts or finishes recording, or fires
 * onTakePhoto. recordState, progress and recordStartTime are shared by the touch path, the
 * self-reposting progressHandler, reset and finishRecording.
 */
package com.velvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.camera.snapfliter.R;
import com.velvitra.utils.DisplayUtils;

public class RecordButton2 extends View {
    /**
     * Tag used both to post progress updates and to cancel them in reset, finishRecording and
     * onDetachedFromWindow.
     */
    private static final int MESSAGE_UPDATE_PROGRESS = 0x123;
    /*RecordingState*/
    private static final int RECORDING_NO = 0x0;
    private static final int RECORDING_STARTED = 0x1;
    private static final int RECORDING_STOPPED = 0x2;

    /*Progress Paint, Inner Circle Paint*/
    private Paint ringPaint;
    private Paint progressPaint;
    private Paint innerPaint;

    /*Two icons drawable*/
    private Drawable centerDrawable;
    private Drawable takePhotoDrawable;

    /*User Settings*/
    private boolean touchable;          //是否可以点击
    private boolean recordable;         //是否可以录像

    /*Recording State and interval settings*/
    private int recordState;
    private long recordStartTime;
    /**
     * Elapsed recording milliseconds. At rest it holds 480, which draws a short arc of 360 × 480 /
     * 10000 ≈ 17.3 degrees.
     */
    private float progress;
    private float maxDuration;
    /**
     * Time of the last accepted start; starting at 0 lets the first start always pass the 1.5 s
     * check.
     */
    private long lastClickTime;

    /*Variables drawing View*/
    private int centerX;
    private int centerY;
    private int progressColor;
    private int overProgressColor;
    private int innerHalfSize;
    private int innerCornerRadius;
    private RectF progressBounds = new RectF();
    private RectF innerBounds = new RectF();

    private RecordButtonListener listener;

    public interface RecordButtonListener {
        void onRecordStart();//监听录像开始

        void onRecordFinished(long recordMillis);//监听录像结束

        void onTakePhoto();//监听拍照
    }

    //开始录像＋更新进度条
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Recomputed from the clock rather than incremented, so late or skipped messages do
            // not make the arc drift.
            progress = (float) (System.currentTimeMillis() - recordStartTime);
            invalidate();
            // At 10000 ms the arc has reached a full 360 degrees.
            if (progress >= maxDuration) {
                if (listener != null) {
                    // finishRecording reports the end to the listener.
                    finishRecording();
                }
            } else {
                Message message = Message.obtain();
                message.what = MESSAGE_UPDATE_PROGRESS;
                // Reposts itself every 16 ms until the duration is reached or the message is
                // removed.
                sendMessageDelayed(message, 16);
            }
        }
    };

    public RecordButton2(Context context) {
        super(context);
        init(context);
    }

    public RecordButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordButton2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        // Touches are not consumed until setTouchable(true).
        touchable = false;
        recordable = true;

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.default_progress_color));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DisplayUtils.dpToPx(6));

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(DisplayUtils.dpToPx(6));

        innerPaint = new Paint();
        innerPaint.setColor(ContextCompat.getColor(context, R.color.white));
        innerPaint.setAntiAlias(true);

        centerDrawable = ContextCompat.getDrawable(context, R.drawable.record_center);
        innerHalfSize = DisplayUtils.dpToPx(12);
        innerCornerRadius = DisplayUtils.dpToPx(5);

        progressColor = ContextCompat.getColor(context, R.color.current_progress_tips_color);
        overProgressColor = ContextCompat.getColor(context, R.color.current_progress_color);

        // 8 * 60 = 480 ms is the resting value used by reset and finishRecording; 10 * 1000 ms is
        // the full circle.
        progress = 8 * 60;
        maxDuration = 10 * 1000;
    }

    public void setTakePhotoDrawable(Drawable takePhotoDrawable) {
        this.takePhotoDrawable = takePhotoDrawable;
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // isPressed is set in onTouchEvent; when pressed, every paint and the center image draw at
        // alpha 127 of 255.
        if (isPressed()) {
            ringPaint.setAlpha(127);
            progressPaint.setAlpha(127);
            innerPaint.setAlpha(127);
            centerDrawable.setAlpha(127);
        } else {
            ringPaint.setAlpha(255);
            progressPaint.setAlpha(255);
            innerPaint.setAlpha(255);
            centerDrawable.setAlpha(255);
        }
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        if (isRecordable()) {
            // Example: progress 5000 of 10000 gives 180 degrees.
            float angle = 360 * (progress / maxDuration);
            // The center image is 60 dp across; the ring and arc sit 5 dp outside it.
            int centerRadius = DisplayUtils.dpToPx(60) / 2;

            centerDrawable.setBounds(centerX - centerRadius, centerY - centerRadius, centerX + centerRadius, centerY + centerRadius);
            centerDrawable.draw(canvas);

            canvas.drawCircle(centerX, centerY, centerRadius + DisplayUtils.dpToPx(5), ringPaint);

            float progressRadius = centerRadius + DisplayUtils.dpToPx(5);
            progressBounds.set(centerX - progressRadius, centerY - progressRadius, centerX + progressRadius, centerY + progressRadius);

            if (recordState == RECORDING_STARTED) {
                innerBounds.set(centerX - innerHalfSize, centerY - innerHalfSize, centerX + innerHalfSize, centerY + innerHalfSize);
                canvas.drawRoundRect(innerBounds, innerCornerRadius, innerCornerRadius, innerPaint);
            }
            progressPaint.setColor(progressColor);
            // 270 degrees is the top of the circle, and the sweep runs clockwise.
            canvas.drawArc(progressBounds, 270, angle, false, progressPaint);
            // The first 72 degrees (2 s of 10 s) stay progressColor; beyond that, a second arc
            // from 342 (270 + 72) overlays the rest. Example: at 100 degrees the overlay is 28
            // degrees long.
            if (angle > 72) {
                progressPaint.setColor(overProgressColor);
                canvas.drawArc(progressBounds, 342, angle - 72, false, progressPaint);
            }
        } else {
            if (takePhotoDrawable != null) {
                takePhotoDrawable.setBounds(0, 0, getWidth(), getHeight());
                takePhotoDrawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumeEvent = false;
        // When not touchable, false is returned so the event passes to other handlers.
        if (touchable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressed(true);
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    // In photo mode every release fires onTakePhoto; recordState is not touched.
                    if (!recordable) {
                        if (listener != null) {
                            listener.onTakePhoto();
                        }
                    } else {
                        // A release from RECORDING_NO or RECORDING_STOPPED tries to start; a
                        // release from RECORDING_STARTED finishes.
                        if (recordState != RECORDING_STARTED) {
                            startRecording();
                        } else {
                            finishRecording();
                        }
                    }

                    setPressed(false);
                    invalidate();
                    break;
            }
            // When touchable, every action is consumed, including moves that are not handled.
            consumeEvent = true;
        }
        return consumeEvent;
    }

    /**
     * Returns to idle and stops updates without telling the listener.
     */
    public void reset() {
        recordState = RECORDING_NO;
        progress = 8 * 60;
        progressHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
        invalidate();
    }

    private void finishRecording() {
        // RECORDING_STARTED reports the elapsed time and becomes RECORDING_STOPPED.
        // RECORDING_STOPPED becomes RECORDING_NO. RECORDING_NO fires onTakePhoto instead.
        if (recordState == RECORDING_STARTED) {
            if (listener != null) {
                listener.onRecordFinished(System.currentTimeMillis() - recordStartTime);
            }
            recordState = RECORDING_STOPPED;

        } else if (recordState == RECORDING_STOPPED) {
            recordState = RECORDING_NO;
        } else {
            if (listener != null) {
                listener.onTakePhoto();
            }
        }
        // Every branch restores the resting arc and cancels pending updates.
        progress = 8 * 60;
        progressHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
        invalidate();
    }

    public boolean isRecordable() {
        return recordable;
    }

    public void setRecordable(boolean recordable) {
        this.recordable = recordable;
        invalidate();
    }

    private void startRecording() {
        //每隔1.5秒开启一次录像
        if ((System.currentTimeMillis() - lastClickTime) >= 1500) {
            lastClickTime = System.currentTimeMillis();
            if (recordState != RECORDING_STARTED) {
                recordState = RECORDING_STARTED;
            }
            progress = 0;
            recordStartTime = System.currentTimeMillis();
            Message message = Message.obtain();
            message.what = MESSAGE_UPDATE_PROGRESS;
            // Sent with no delay, so the first progress update runs on the next turn of the
            // message loop.
            progressHandler.sendMessage(message);
            if (listener != null) {
                listener.onRecordStart();
            }
        }
    }

    /**
     * 设置点击事件监听
     */
    public void setListener(RecordButtonListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes queued updates so the handler stops redrawing after the view leaves the window.
        progressHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
    }
}
