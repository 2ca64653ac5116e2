/*
 * Custom Android view that letterboxes the latest video frame on black and turns one touch gesture
 * into one listener event. Any thread can hand in frames through set_frame or clear, and both post
 * a redraw to the UI thread. onDraw reads the volatile frame field once, so a frame swapped in
 * during a draw is not mixed with the old one. Touch handling saves the down point and classifies
 * the gesture when the finger lifts.
 */
package com.obnolor.ipcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Draws a camera's video frames, the latest one scaled to fit the view. A tap and the four
 * swipes reach its listener.
 */
public class IPCamVideoView extends View {

	public static interface IPCamVideoView_Listener {
		public enum TOUCH_EVENT {
			CLICK, MOVE_UP, MOVE_DOWN, MOVE_LEFT, MOVE_RIGHT
		}
		public void on_touch_event(TOUCH_EVENT event);
	}

	private IPCamVideoView_Listener m_listener = null;
	/**
	 * Volatile because set_frame and clear may write it from a decoder thread while onDraw reads
	 * it on the UI thread.
	 */
	private volatile Bitmap m_frame = null;
	private float m_down_x, m_down_y;

	public IPCamVideoView(Context context) {
		super(context);
	}

	public IPCamVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void set_listener(IPCamVideoView_Listener listener) {
		m_listener = listener;
	}

	/** Shows nothing until the next frame. */
	public void clear() {
		m_frame = null;
		postInvalidate();
	}

	/** The frame to show; may be called from any thread. */
	public void set_frame(Bitmap frame) {
		m_frame = frame;
		postInvalidate();
	}

	/** The frame shown, null when none. */
	public Bitmap frame() {
		return m_frame;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		// The field is read once into a local, so the null and size checks and the draw all use
		// the same bitmap.
		Bitmap frame = m_frame;
		if (frame == null || frame.getWidth() == 0 || frame.getHeight() == 0) {
			return;
		}
		// Uniform fit-inside scale, centred. Example: a 1080x1920 view and a 640x480 frame give
		// scale min(1.6875, 4) = 1.6875, so w = 1080 and h = 810, with left 0 and top (1920 - 810)
		// / 2 = 555.
		float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
		float w = frame.getWidth() * scale, h = frame.getHeight() * scale;
		float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
		canvas.drawBitmap(frame, null, new RectF(left, top, left + w, top + h), null);
	}

	/** A move shorter than the touch slop is a tap; a longer one is a swipe its main way. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction keeps pointer-index bits, so extra-finger down and up events fall to the
		// default branch and never end a gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_down_x = event.getX();
			m_down_y = event.getY();
			// Returning true on the down event is what makes Android deliver the move and up
			// events that follow.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - m_down_x, dy = event.getY() - m_down_y;
			IPCamVideoView_Listener.TOUCH_EVENT touch;
			// Example with a 24 px slop: dx 10, dy -15 is a CLICK, while dx 100, dy -40 is a
			// MOVE_RIGHT. When |dx| equals |dy| past the slop, the gesture counts as vertical.
			if (Math.max(Math.abs(dx), Math.abs(dy)) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				touch = IPCamVideoView_Listener.TOUCH_EVENT.CLICK;
			} else if (Math.abs(dx) > Math.abs(dy)) {
				touch = dx > 0 ? IPCamVideoView_Listener.TOUCH_EVENT.MOVE_RIGHT : IPCamVideoView_Listener.TOUCH_EVENT.MOVE_LEFT;
			} else {
				touch = dy > 0 ? IPCamVideoView_Listener.TOUCH_EVENT.MOVE_DOWN : IPCamVideoView_Listener.TOUCH_EVENT.MOVE_UP;
			}
			if (m_listener != null) {
				m_listener.on_touch_event(touch);
			}
			return true;
		default:
			return true;
		}
	}
}
