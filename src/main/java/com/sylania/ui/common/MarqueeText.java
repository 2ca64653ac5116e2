/*
 * A TextView whose marquee scrolling runs without real focus, because isFocused always reports
 * true.
 */
package com.sylania.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that scrolls its text (marquee ellipsize, set in the layout) while selected: it
 * counts as focused, so the marquee runs without taking the focus from other views.
 */
public class MarqueeText extends TextView {

	public MarqueeText(Context context) {
		super(context);
	}

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		// This always returns true, so the marquee keeps scrolling whatever view actually holds
		// focus.
		return true;
	}
}
