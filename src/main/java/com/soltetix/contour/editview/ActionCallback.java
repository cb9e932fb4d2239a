/*
 * Declares a single no-argument callback, onAction, for code to run when an action occurs.
 */
package com.soltetix.contour.editview;

public interface ActionCallback {
	
	public void onAction();
	
}
