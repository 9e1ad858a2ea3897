/*
 * A rectangle of four floats plus source and output paths, which Android can parcel. Only the
 * floats cross a parcel: writeToParcel writes x, y, width and height as one four-element array,
 * and the Parcel constructor reads them back in that order. After a round trip both paths are
 * null, so hasPaths returns false.
 */
package app.clip;

import android.os.Parcel;
import android.os.Parcelable;

public class ClipRegion implements Parcelable {
    /**
     * VideoComposer multiplies these by its 480-pixel canvas, so 0.5 means 240 pixels.
     */
    public float x, y, width, height;
    public String sourcePath = null;
    public String outputPath = null;

    public ClipRegion() {}

    public ClipRegion(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public ClipRegion(Parcel parcel) {
        float[] data = new float[4];
        parcel.readFloatArray(data);
        x = data[0];
        y = data[1];
        width = data[2];
        height = data[3];
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ClipRegion createFromParcel(Parcel parcel) {
            return new ClipRegion(parcel);
        }

        @Override
        public ClipRegion[] newArray(int size) {
            return new ClipRegion[size];
        }
    };

    public boolean hasPaths() {
        return sourcePath != null && outputPath != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        float[] data = {x, y, width, height};
        parcel.writeFloatArray(data);
    }
}
