// Stand-in for LibVLC's video window (org.videolan.libvlc.AWindow) under Robolectric: attaching
// the views hands no Surface to a video output (Robolectric's SurfaceView holder has none, and the
// VLC stand-in draws no pictures); the views count as ready at once, as on a device once they show,
// so the media player does not wait for them before it plays.
package stubs.vlc

import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.AWindow
import org.videolan.libvlc.interfaces.IVLCVout

@Implements(value = AWindow::class, isInAndroidSdk = false)
class ShadowAWindow {
    @RealObject private lateinit var real: AWindow

    @Implementation
    fun attachViews(listener: IVLCVout.OnNewVideoLayoutListener?) {
        val state = ReflectionHelpers.getField<AtomicInteger>(real, "mSurfacesState")
        val helpers = ReflectionHelpers.getField<Array<Any?>>(real, "mSurfaceHelpers")
        check(state.get() == 0 && helpers[0] != null) { "already attached or video view not configured" }
        ReflectionHelpers.setField(real, "mOnNewVideoLayoutListener", listener)
        state.set(2)
        ReflectionHelpers.getField<List<IVLCVout.Callback>>(real, "mIVLCVoutCallbacks").toList().forEach { it.onSurfacesCreated(real) }
        ReflectionHelpers.getField<AWindow.SurfaceCallback?>(real, "mSurfaceCallback")?.onSurfacesCreated(real)
    }
}
