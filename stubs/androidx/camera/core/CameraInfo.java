// A stand-in for CameraX's CameraInfo: the information of one bound camera.
package androidx.camera.core;

public interface CameraInfo {
}
