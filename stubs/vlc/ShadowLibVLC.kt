// Stand-in for LibVLC's library object (org.videolan.libvlc.LibVLC) under Robolectric: a shadow of
// the real class that keeps the options the app passes (the media player reads its user agent from
// them) instead of loading the native libraries, whose absence makes the real constructor end the
// JVM with System.exit(1).
package stubs.vlc

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.LibVLC

@Implements(value = LibVLC::class, isInAndroidSdk = false)
class ShadowLibVLC {
    @RealObject private lateinit var real: LibVLC

    /** The options given to the constructor, e.g. --http-user-agent=... */
    var options: List<String> = emptyList()
        private set

    /** Replaces the body of LibVLC(Context, List): no native libraries, no native instance. */
    @Implementation
    protected fun __constructor__(context: Context, options: List<String>?) {
        ReflectionHelpers.setField(real, "mAppContext", context.applicationContext)
        this.options = options.orEmpty().toList()
    }

    /** The value of an option "--name=value", or null. */
    fun option(name: String): String? = options.lastOrNull { it.startsWith("--$name=") }?.substringAfter('=')

    companion object {
        /** The real one loads the .so files and calls System.exit(1) when they are missing. */
        @JvmStatic @Implementation
        fun loadLibraries() {}

        /** The version the app compiles against (libvlc-all 3.6.0); Media.setHWDecoderEnabled reads it. */
        @JvmStatic @Implementation
        fun majorVersion(): Int = 3
    }
}
