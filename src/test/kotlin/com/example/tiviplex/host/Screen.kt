package com.example.tiviplex.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's hands and eyes: sends keys and text to the window that has focus (a dialog above
 * the activity, if one is open), lets the app run, and draws every window into one PNG.
 */
class Screen(private val activity: Activity) {

    /** The app's windows, bottom to top (the activity first, then dialogs). */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        fun list(name: String) = (global.getDeclaredField(name).apply { isAccessible = true }.get(instance) as List<*>).toList()
        val views = list("mViews")
        val params = list("mParams")
        val decor = activity.window.decorView
        val token = activity.window.attributes.token
        return views.indices.filter { i ->
            val v = views[i] as View
            v.isAttachedToWindow && v.visibility == View.VISIBLE &&
                (v === decor || (params.getOrNull(i) as? WindowManager.LayoutParams)?.token === token)
        }.map { views[it] as View }
    }

    private fun top(): View = windows().lastOrNull() ?: activity.window.decorView

    private val frame by lazy { Canvas(Bitmap.createBitmap(activity.window.decorView.width.coerceAtLeast(1), activity.window.decorView.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)) }

    /**
     * Advances the app's clock in 100 ms steps, as a person waits, and draws the windows after each
     * step as a screen does (Compose lays out and composes the rows of its lists when it draws;
     * only with real graphics, which tests of screens ask for).
     */
    fun idle(ms: Long = 300) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (ShadowView.useRealGraphics()) windows().forEach { it.draw(frame) }
            Thread.sleep(10)
            left -= 100
        }
    }

    /** One press: key down, then key up, on the window that has focus. */
    fun key(code: Int, longPress: Boolean = false) {
        val view = top()
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        if (longPress) {
            idle(700)
            view.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS))
        }
        idle(100)
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    /** Types text as key presses of a keyboard (with shift where a character needs it). */
    fun type(text: String) {
        val map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        for (ch in text) {
            val events = map.getEvents(charArrayOf(ch)) ?: error("no key for '$ch'")
            events.forEach { top().dispatchKeyEvent(it) }
            idle(100)
        }
        idle()
    }

    /** Draws the activity and each dialog (centred, over a dimmed screen) into a PNG. */
    fun shot(file: File) {
        val base = activity.window.decorView
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.BLACK)
        base.draw(canvas)
        for (w in windows().filter { it !== base }) {
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate(((base.width - w.width) / 2).toFloat(), ((base.height - w.height) / 2).toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * Starts MainActivity as the launcher does and ends it again, so that no composition of one test
 * keeps frames or coroutines pending into the next.
 */
class AppRun {
    private val controllers = mutableListOf<org.robolectric.android.controller.ActivityController<com.example.tiviplex.MainActivity>>()

    fun start(): Pair<com.example.tiviplex.MainActivity, Screen> {
        val controller = org.robolectric.Robolectric.buildActivity(com.example.tiviplex.MainActivity::class.java).setup()
        controllers += controller
        val activity = controller.get()
        return activity to Screen(activity).also { it.idle(1000) }
    }

    fun close() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }
}
