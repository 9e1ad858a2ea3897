// A stand-in for CameraX's CameraSelector: picks a camera by the way its lens faces, with the
// camera2 values (CameraCharacteristics.LENS_FACING_*).
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA =
            new CameraSelector(CameraCharacteristics.LENS_FACING_FRONT);
    public static final CameraSelector DEFAULT_BACK_CAMERA =
            new CameraSelector(CameraCharacteristics.LENS_FACING_BACK);

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public Integer getLensFacing() {
        return lensFacing;
    }
}
