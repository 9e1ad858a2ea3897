/*
 * Records one captured clip: video and audio paths, transpose, crop offsets, audio volume and the
 * pane number it belongs to. It is Parcelable, and the Parcel constructor reads fields in exactly
 * the order writeToParcel writes them.
 */
package com.garnevan.acapella.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoRecorded implements Parcelable {
	public String videoPath = null;
	public int transpose = -1;
	public String audioPath = null;
	public float audioVolume = 1f;
	public float cropX;
	public float cropY;
	public int paneNumber = -1;

	public VideoRecorded(Parcel parcel) {
		videoPath = parcel.readString();
		audioPath = parcel.readString();
		transpose = parcel.readInt();
		cropX = parcel.readFloat();
		cropY = parcel.readFloat();
		audioVolume = parcel.readFloat();
		paneNumber = parcel.readInt();
	}

	public VideoRecorded(String videoPath, String audioPath, int transpose, int paneNumber) {
		this.videoPath = videoPath;
		this.transpose = transpose;
		this.audioPath = audioPath;
		// New recordings start with crop -1, the same default Pane uses; audioVolume keeps its
		// initializer of 1.
		cropX = -1f;
		cropY = -1f;
		this.paneNumber = paneNumber;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof VideoRecorded) {
			VideoRecorded that = (VideoRecorded) other;
			// Equality compares only the two paths and transpose; crop, volume and pane number are
			// ignored.
			result = this.videoPath.equals(that.videoPath) && this.audioPath.equals(that.audioPath) && this.transpose == that.transpose;
		}
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor, with audioVolume and paneNumber written last,
		// after the crop floats.
		dest.writeString(videoPath);
		dest.writeString(audioPath);
		dest.writeInt(transpose);
		dest.writeFloat(cropX);
		dest.writeFloat(cropY);
		dest.writeFloat(audioVolume);
		dest.writeInt(paneNumber);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public VideoRecorded createFromParcel(Parcel source) {
			return new VideoRecorded(source);
		}

		@Override
		public VideoRecorded[] newArray(int size) {
			return new VideoRecorded[size];
		}
	};
}
