// A stand-in for CameraX's QualitySelector: every camera offers UHD, FHD, HD and SD, highest
// first; nothing is recorded, so the chosen quality is not kept.
package androidx.camera.video;

import androidx.camera.core.CameraInfo;
import java.util.Arrays;
import java.util.List;

public final class QualitySelector {

    private QualitySelector() {
    }

    public static QualitySelector from(Quality quality) {
        return new QualitySelector();
    }

    public static List<Quality> getSupportedQualities(CameraInfo cameraInfo) {
        return Arrays.asList(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD);
    }
}
