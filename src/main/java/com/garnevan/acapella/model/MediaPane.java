/*
 * Pairs an id with a Pane and keeps its own copies of the media fields (media path, audio path,
 * transpose), which copyMedia takes from a Pane; after copying, the two objects no longer share
 * these fields.
 */
package com.garnevan.acapella.model;

public class MediaPane {
	private Pane mPane;
	private int mId;
	private String mMediaPath;
	private String mAudioPath;
	private int mTranspose;
	
	public MediaPane() {	
	}

	public MediaPane(int id, Pane pane) {
		mId = id;
		mPane = pane;		
	}
	
	/**
	 * Reads from the passed pane, not from mPane. A null pane throws NullPointerException.
	 */
	public void copyMedia(Pane pane) {
		mMediaPath = pane.mediaPath;
		mAudioPath = pane.audioPath;
		mTranspose = pane.transpose;
	}
	
	public String getAudioPath() {
		return mAudioPath;
	}

	public String getMediaPath() {
		return mMediaPath;
	}

	public Pane getPane() {
		return mPane;
	}

	public int getPaneId() {
		return mId;
	}

	public int getTranspose() {
		return mTranspose;
	}

	public void setAudioPath(String audioPath) {
		mAudioPath = audioPath;
	}
	
	public void setMediaPath(String mediaPath) {
		mMediaPath = mediaPath;
	}

	public void setPane(Pane pane) {
		mPane = pane;
	}

	public void setPaneId(int id) {
		mId = id;
	}

	public void setTranspose(int transpose) {
		mTranspose = transpose;
	}	
	
}
