/*
 * Holds a pane array by reference; getter and setter expose the same array.
 */
package com.garnevan.acapella.model;

public class Layout {
	private Pane[] mPaneArr;

	public Layout(Pane[] paneArr) {
		mPaneArr = paneArr;
	}
	
	public Pane[] getPaneArray() {
		return mPaneArr;
	}
	
	public void setPaneArray(Pane[] paneArr) {
		mPaneArr = paneArr;
	}
	
}
