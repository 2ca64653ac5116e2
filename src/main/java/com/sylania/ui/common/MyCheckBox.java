/*
 * An image-based check box that shows select_on or select_off. A click flips the state first, so a
 * callback already sees the new isChecked. At most one of the two callbacks is set at a time,
 * because each setter clears the other.
 */
package com.sylania.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sylania.R;

/**
 * A check view drawn as select_on / select_off. A click toggles it, then calls back the one
 * callback set (ICoallBack, or ICoallBack2 with its tag).
 */
public class MyCheckBox extends ImageView {

	public static interface ICoallBack {
		public void onClickButton();
	}

	public static interface ICoallBack2 {
		public void onClickButton(Object tag);
	}

	private boolean m_checked = false;
	private ICoallBack m_callback = null;
	private ICoallBack2 m_callback2 = null;
	private Object m_tag = null;

	public MyCheckBox(Context context) {
		super(context);
		init();
	}

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setImageResource(R.drawable.select_off);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is toggled before the callbacks run, so isChecked inside them returns
				// the new value.
				setChecked(!m_checked);
				if (m_callback != null)
					m_callback.onClickButton();
				if (m_callback2 != null)
					m_callback2.onClickButton(m_tag);
			}
		});
	}

	/**
	 * Setting the state in code only changes the image and never calls a callback.
	 */
	public void setChecked(boolean checked) {
		m_checked = checked;
		setImageResource(checked ? R.drawable.select_on : R.drawable.select_off);
	}

	public boolean isChecked() {
		return m_checked;
	}

	public void setonClick(ICoallBack callback) {
		m_callback = callback;
		// Clearing the other callback keeps a click from reporting twice; m_tag stays but goes
		// unused.
		m_callback2 = null;
	}

	/** The tag is handed back to the callback, e.g. a list row's position. */
	public void setonClick2(ICoallBack2 callback, Object tag) {
		m_callback2 = callback;
		m_tag = tag;
		m_callback = null;
	}
}
