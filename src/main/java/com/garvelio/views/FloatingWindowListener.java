/*
 * One-method callback that lets the drag code hand window updates to whoever holds the window.
 */
package com.garvelio.views;

/**
 * updateView is called after a drag changes params, so the owner can apply them to the window.
 */
public interface FloatingWindowListener {

	void updateView();

}
