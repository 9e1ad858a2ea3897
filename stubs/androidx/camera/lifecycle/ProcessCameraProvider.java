// A stand-in for CameraX's ProcessCameraProvider: the cameras are those the device's camera
// service lists (camera2 CameraManager, by lens facing), so under Robolectric ShadowCameraManager
// decides how many there are and which way each faces. Binding opens no camera.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private final CameraManager cameraManager;

    private ProcessCameraProvider(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** An already completed future; a new provider each time, so no camera service outlives its test. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(new ProcessCameraProvider(context.getApplicationContext()));
        return future;
    }

    public boolean hasCamera(CameraSelector cameraSelector) throws CameraAccessException {
        return findCameraId(cameraSelector) != null;
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
                                  UseCase... useCases) throws CameraAccessException {
        if (findCameraId(cameraSelector) == null) {
            throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
        }
        CameraInfo cameraInfo = new CameraInfo() { };
        return () -> cameraInfo;
    }

    public void unbindAll() {
        // Binding holds nothing, so there is nothing to release.
    }

    // The id of the first camera whose lens faces the selector's way, or null.
    private String findCameraId(CameraSelector cameraSelector) throws CameraAccessException {
        for (String id : cameraManager.getCameraIdList()) {
            Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (cameraSelector.getLensFacing().equals(facing)) {
                return id;
            }
        }
        return null;
    }
}
