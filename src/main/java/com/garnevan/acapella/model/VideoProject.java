/*
 * Groups the state of one video project: its pane list, recorded videos, video length, base audio
 * path and starting point, selection and record method. Every field is public and set by the
 * single constructor, so callers read and write the fields directly.
 */
package com.garnevan.acapella.model;

import app.ui.AppConfig;

import java.util.List;

public class VideoProject {
	public List<Pane> paneList;
	/**
	 * The only constructor assigns every field, so these initializer defaults never survive
	 * construction.
	 */
	public int videoLength = AppConfig.durationOptions[0];
	public String videoPath = null;
	public String baseAudioPath = null;
	public int audioStartingPoint;
	public int audioFileType = 0;
	public List<VideoRecorded> videosRecorded;
	public int selectedPosition = -1;
	public int recordMethod;

	public VideoProject(List<Pane> paneList, int videoLength, String videoPath, String baseAudioPath, int audioStartingPoint,
						 int audioFileType, List<VideoRecorded> videosRecorded, int selectedPosition, int recordMethod) {
		this.paneList = paneList;
		this.videoLength = videoLength;
		this.videoPath = videoPath;
		this.baseAudioPath = baseAudioPath;
		this.audioStartingPoint = audioStartingPoint;
		this.audioFileType = audioFileType;
		this.videosRecorded = videosRecorded;
		this.selectedPosition = selectedPosition;
		this.recordMethod = recordMethod;
	}

	public boolean isEmpty() {
		// Null and an empty list both count as empty; videosRecorded is not checked.
		return paneList == null || paneList.size() == 0;
	}

}
