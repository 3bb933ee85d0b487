// The host's camera (Robolectric's ShadowCamera) with the camera opened last kept, so that a run
// can feed its preview callback frames as the device's camera would.
package io.github.bravonia.correctip.host;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    public static volatile Camera opened;

    @Implementation
    protected static Camera open() {
        return opened = ShadowCamera.open();
    }
}
