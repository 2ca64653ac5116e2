package com.obnolor.ipcam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a camera's video frames (SKELETON). A tap and the four swipes reach its listener.
 */
public class IPCamVideoView extends View {

	public static interface IPCamVideoView_Listener {
		public enum TOUCH_EVENT {
			CLICK, MOVE_UP, MOVE_DOWN, MOVE_LEFT, MOVE_RIGHT
		}
		public void on_touch_event(TOUCH_EVENT event);
	}

	public IPCamVideoView(Context context) {
		super(context);
	}

	public IPCamVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void set_listener(IPCamVideoView_Listener listener) {}

	/** Shows nothing until the next frame. */
	public void clear() {}
}
