// Stand-in for LibVLC's media (org.videolan.libvlc.Media) under Robolectric: a shadow of the real
// class whose natives keep the location and the options the app adds; the media player stand-in
// opens that location.
package stubs.vlc

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.videolan.libvlc.Media
import org.videolan.libvlc.interfaces.ILibVLC

@Implements(value = Media::class, isInAndroidSdk = false)
class ShadowMedia {
    /** The MRL, e.g. http://127.0.0.1:8081/live/demo/geheim/1.ts */
    var location: String = ""
        private set
    /** Options added with addOption (":network-caching=2000", ":codec=..."), in order. */
    val options = mutableListOf<String>()

    @Implementation
    protected fun nativeNewFromLocation(libVlc: ILibVLC, location: String) { this.location = location }

    @Implementation
    protected fun nativeAddOption(option: String) { options += option }

    /** The value of the last option ":name=value", or null. */
    fun option(name: String): String? = options.lastOrNull { it.startsWith(":$name=") }?.substringAfter('=')
}
