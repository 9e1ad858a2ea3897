/*
 * Robolectric tests of the model classes. roundTrip writes a Parcelable to a Parcel, rewinds it
 * and rebuilds the value with the given CREATOR, so each class's writer and creator must agree on
 * the order and count of fields. One test round-trips a Pane and a VideoRecorded. The other checks
 * when a Pane counts as holding media, what MediaPane.copyMedia takes, and when a VideoProject is
 * empty.
 */
package com.garnevan.acapella.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static Object roundTrip(Parcelable value, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Object copy = creator.createFromParcel(parcel);
        // Equal size and position means the creator read exactly the bytes writeToParcel wrote; a
        // field written but never read fails here.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return copy;
    }

    @Test
    public void panesAndRecordingsSurviveAParcel() {
        Pane pane = new Pane(0.25f, 0.5f, 0.75f, 0.125f);
        pane.mediaPath = "/v.mp4";
        pane.audioPath = "/a.aac";
        pane.transpose = 90;
        pane.cropX = 0.3f;
        pane.cropY = 0.4f;
        Pane p = (Pane) roundTrip(pane, Pane.CREATOR);
        assertEquals(0.3f, p.cropX, 0);
        assertEquals(0.4f, p.cropY, 0);
        assertEquals(0.25f, p.x, 0);
        assertEquals(0.5f, p.y, 0);
        assertEquals(0.75f, p.wr, 0);
        assertEquals(0.125f, p.hr, 0);
        assertEquals("/v.mp4", p.mediaPath);
        assertEquals("/a.aac", p.audioPath);
        assertEquals(90, p.transpose);

        VideoRecorded video = new VideoRecorded("/v.mp4", "/a.aac", 270, 3);
        video.cropX = 0.1f;
        video.cropY = 0.2f;
        video.audioVolume = 0.5f;
        VideoRecorded v = (VideoRecorded) roundTrip(video, VideoRecorded.CREATOR);
        assertEquals(video, v);
        assertEquals(0.1f, v.cropX, 0);
        assertEquals(0.2f, v.cropY, 0);
        assertEquals(0.5f, v.audioVolume, 0);
        assertEquals(3, v.paneNumber);
    }

    @Test
    public void mediaRules() {
        Pane pane = new Pane(0, 0, 1, 1);
        pane.mediaPath = "/v.mp4";
        pane.audioPath = "/a.aac";
        // With both paths set, a freshly built Pane still reports no media; setting transpose to 0
        // is needed, and a null audioPath takes it away again.
        assertFalse(pane.isContainMedia());
        pane.transpose = 0;
        assertTrue(pane.isContainMedia());
        pane.audioPath = null;
        assertFalse(pane.isContainMedia());

        pane.audioPath = "/a.aac";
        Pane other = new Pane(0.5f, 0.5f, 0.5f, 0.5f);
        // copyMedia takes the paths and transpose from pane but keeps the MediaPane's own pane and
        // id, and writes nothing into that pane, whose mediaPath stays null.
        MediaPane media = new MediaPane(7, other);
        media.copyMedia(pane);
        assertEquals("/v.mp4", media.getMediaPath());
        assertEquals("/a.aac", media.getAudioPath());
        assertEquals(0, media.getTranspose());
        assertSame(other, media.getPane());
        assertEquals(7, media.getPaneId());
        assertNull(other.mediaPath);

        // isEmpty holds for a null or empty pane list and fails once the list has one pane.
        assertTrue(new VideoProject(null, 0, null, null, 0, 0, null, -1, 0).isEmpty());
        assertTrue(new VideoProject(new ArrayList<>(), 0, null, null, 0, 0, null, -1, 0).isEmpty());
        ArrayList<Pane> panes = new ArrayList<>();
        panes.add(pane);
        assertFalse(new VideoProject(panes, 0, null, null, 0, 0, null, -1, 0).isEmpty());
    }
}
