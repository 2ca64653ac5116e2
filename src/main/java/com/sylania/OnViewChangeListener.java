package com.sylania;

/**
 * Callback receiving an int view value when a view changes.
 */
public interface OnViewChangeListener
{
	void OnViewChange(int view);
}
