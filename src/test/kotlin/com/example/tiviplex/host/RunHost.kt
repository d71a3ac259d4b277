package com.example.tiviplex.host

import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import com.example.tiviplex.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import stubs.HttpsHosts
import stubs.PlexStandIn
import stubs.RequestLog
import stubs.XtreamStandIn

/**
 * Starts the app as its users start it: the real MainActivity on a 960x540 TV screen, fed with the
 * steps of a file (`-Drun.steps=...`), one a line:
 *   key DPAD_DOWN | key long DPAD_CENTER | text http://... | wait 2 | shot name
 *   plexlink (links the newest plex.tv PIN, as a user does at plex.tv/link with the code shown)
 * A PNG of the screen is written after each step to target/run/, the stand-ins' requests to
 * target/run/requests.log. The Xtream stand-ins serve stubs/data/xtream-a on 127.0.0.1:8081 and
 * stubs/data/xtream-b on 127.0.0.1:8082, the Plex stand-in stubs/data/plex on 127.0.0.1:32400, and
 * the fixed hosts (plex.tv, license.example, ...) on 127.0.0.1:443.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class RunHost {
    @Test
    fun run() {
        val lines = File(System.getProperty("run.steps") ?: "run/first-start.steps").readLines().map { it.trim() }
        // `prefs NAME KEY VALUE` lines prepare stored data before the app starts (a VALUE now-15d is a
        // time 15 days back, a number a long, anything else a string; tp_lic takes only ts now-Nd).
        val (prepare, steps) = lines.partition { it.startsWith("prefs ") }
        val ctx = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        prepare.forEach { line ->
            val (_, name, key, value) = line.split(" ", limit = 4)
            val edit = ctx.getSharedPreferences(name, 0).edit()
            val days = Regex("now-(\\d+)d").matchEntire(value)?.groupValues?.get(1)?.toLong()
            // The licence store takes only a trial start in the past: a run may end the trial, never lengthen it.
            check(name != "tp_lic" || (key == "ts" && days != null)) { "prefs tp_lic takes only: ts now-Nd" }
            when {
                days != null -> edit.putLong(key, System.currentTimeMillis() - days * 86_400_000L)
                value.toLongOrNull() != null -> edit.putLong(key, value.toLong())
                else -> edit.putString(key, value)
            }
            edit.commit()
        }
        val out = File("target/run").apply { deleteRecursively(); mkdirs() }
        val log = RequestLog(File(out, "requests.log"))
        val providerA = XtreamStandIn(File("stubs/data/xtream-a"), 8081, log)
        val providerB = XtreamStandIn(File("stubs/data/xtream-b"), 8082, log)
        val plex = PlexStandIn(File("stubs/data/plex"), 32400, log)
        val hosts = HttpsHosts(File("stubs/data"), plex, log)
        // A TV has no touch screen: the window is not in touch mode, so D-pad focus works.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        screen.idle(1000)
        screen.shot(File(out, "00-start.png"))
        steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEachIndexed { i, step ->
            val (verb, arg) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "key" -> {
                    val long = arg.startsWith("long ")
                    val name = arg.removePrefix("long ").trim()
                    screen.key(KeyEvent.keyCodeFromString("KEYCODE_$name"), long)
                }
                "text" -> screen.type(arg)
                "wait" -> screen.idle((arg.toDouble() * 1000).toLong())
                "shot" -> {}
                "plexlink" -> check(hosts.newestPinCode()?.let { hosts.link(it) } == true) { "no PIN to link" }
                else -> error("unknown step: $step")
            }
            val name = "%02d-%s.png".format(i + 1, step.replace(Regex("[^A-Za-z0-9]+"), "_").take(40))
            screen.shot(File(out, name))
            println("step ${i + 1}: $step -> target/run/$name")
        }
        listOf(hosts, plex, providerA, providerB).forEach { it.close() }
    }
}
