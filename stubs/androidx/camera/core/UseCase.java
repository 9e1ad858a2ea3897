// A stand-in for CameraX's UseCase: the common type of what ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
}
