/*
 * Describes one region of a layout by position x, y and sizes wr, hr, plus the media attached to
 * it (media path, audio path, transpose) and crop offsets. copyMedia fills the media fields from
 * another Pane or from a VideoRecorded, and isContainMedia reports whether all three media fields
 * are set. Pane is Parcelable: writeToParcel and the Parcel constructor must write and read the
 * fields in the same order.
 */
package com.garnevan.acapella.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Pane implements Parcelable{
	/**
	 * -1 is the starting crop value; the parcel round trip keeps it, and neither copyMedia
	 * overload changes crop.
	 */
	public float cropX = -1f;
	public float cropY = -1f;
	public float x;
	public float y;
	public float wr;
	public float hr;
	//media path represent medium of a pane
	public String mediaPath = null;
	public String audioPath = null;
	/**
	 * -1 marks an unset transpose; isContainMedia treats it as missing media, so a real transpose
	 * value must differ from -1.
	 */
	public int transpose = -1;
		
	public Pane(float x, float y, float wr, float hr) {
		this.x = x;
		this.y = y;
		this.wr = wr;
		this.hr = hr;
	}		

	/**
	 * Read order must mirror writeToParcel: one four-float array, then mediaPath, audioPath,
	 * transpose, cropX and cropY.
	 */
	public Pane(Parcel in) {
		float[] data = new float[4];
		
		// Fills data in place; writeToParcel always writes exactly four floats, so the lengths
		// agree.
		in.readFloatArray(data);
		x = data[0];
		y = data[1];
		wr = data[2];
		hr = data[3];
		
		mediaPath = in.readString();
		audioPath = in.readString();
		transpose = in.readInt();		
		cropX = in.readFloat();
		cropY = in.readFloat();
	}
	
	/**
	 * Only the three media fields are replaced; geometry and crop stay as they were.
	 */
	public void copyMedia(Pane otherPane) {
		mediaPath = otherPane.mediaPath;
		audioPath = otherPane.audioPath;
		transpose = otherPane.transpose;
	}
	
	public void copyMedia(VideoRecorded video) {
		mediaPath = video.videoPath;
		audioPath = video.audioPath;
		transpose = video.transpose;
	}

	public float getHr() {
		return hr;
	}
	
	public float getWr() {
		return wr;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
	
	/**
	 * All three fields must be set. For example, a pane with both paths set but transpose still -1
	 * returns false.
	 */
	public boolean isContainMedia() {
		return mediaPath != null && audioPath != null && transpose != -1;
	}

	public void setHr(float hR) {
		hr = hR;
	}

	public void setWr(float wR) {
		wr = wR;
	}

	public void setX(float xR) {
		x = xR;
	}

	public void setY(float yR) {
		y = yR;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Geometry is packed into one four-float array first. The Parcel constructor reads that
		// array back before the strings, so reordering either side would misread every later
		// field.
		float[] data = {x, y, wr, hr};
		dest.writeFloatArray(data);
		dest.writeString(mediaPath);
		dest.writeString(audioPath);
		dest.writeInt(transpose);
		dest.writeFloat(cropX);
		dest.writeFloat(cropY);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
		@Override
		public Pane createFromParcel(Parcel source) {
			return new Pane(source);
		}

		@Override
		public Pane[] newArray(int size) {
			return new Pane[size];
		}
	};
}
