/*
 * Edits a provider entry in a dialog and turns its fields into one playlist link. When the dialog
 * opens, splitXtreamLink breaks the stored link into server, user, password, path and extra query
 * parameters to fill the fields. On save, toLink puts them back together, or the M3U text is used
 * as it is when the Xtream fields are incomplete. The result goes to onSave as a PlaylistAccount,
 * and every field's state is keyed to the account, so passing a different account resets the form.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.Pair

/**
 * The server keeps its scheme and port, the path is the single segment before the query, and
 * extras hold every other query parameter in link order with decoded values.
 */
private data class XtreamParts(val server: String, val user: String, val pass: String, val path: String, val extras: List<Pair<String, String>>)

/** Splits an Xtream link (`server/get.php?username=..&password=..&...`) into its parts; null for other links. */
private fun splitXtreamLink(link: String): XtreamParts? {
    val url = link.trim()
    val q = url.indexOf('?')
    /**
     * Both http and https pass the prefix check, and a link without a query string cannot carry
     * credentials.
     */
    if (q < 0 || !url.startsWith("http")) return null
    val base = url.substring(0, q)
    // The path is the last segment before the query, e.g. "get.php"; the server is everything before it.
    if (!base.substringAfter("://").contains('/')) return null
    val server = base.substringBeforeLast('/')
    val path = base.substringAfterLast('/')
    var user = ""
    var pass = ""
    val extras = ArrayList<Pair<String, String>>()
    /**
     * Empty pieces from "&&" are skipped, keys are not decoded, and a repeated username or
     * password keeps its last value.
     */
    for (kv in url.substring(q + 1).split('&')) {
        if (kv.isEmpty()) continue
        val k = kv.substringBefore('=')
        val v = URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8")
        when (k) {
            "username" -> user = v
            "password" -> pass = v
            else -> extras.add(k to v)
        }
    }
    /**
     * Links without both credentials return null, so they stay whole in the M3U field.
     */
    if (user.isEmpty() || pass.isEmpty()) return null
    return XtreamParts(server, user, pass, path, extras)
}

/** Puts the parts back together; user and password are URL-encoded, extras keep their order. */
private fun XtreamParts.toLink(): String = buildString {
    val host = server.trim().trimEnd('/')
    append(if (host.startsWith("http://") || host.startsWith("https://")) host else "http://$host")
    append('/').append(path)
    append("?username=").append(URLEncoder.encode(user.trim(), "UTF-8"))
    append("&password=").append(URLEncoder.encode(pass.trim(), "UTF-8"))
    for ((k, v) in extras) append('&').append(k).append('=').append(URLEncoder.encode(v, "UTF-8"))
}

/**
 * Dialog to add ([account] null) or edit a provider: name, Xtream server + user + password or an
 * M3U link, optional EPG URL. An existing Xtream link is split back into its fields; saving keeps
 * its path and extra parameters. [accountCount] names a new provider ("Anbieter N"). [onDelete]
 * adds a delete button when not null.
 */
@Composable
fun PlaylistEditDialog(
    account: PlaylistAccount?,
    accountCount: Int,
    onDismiss: () -> Unit,
    onSave: (PlaylistAccount) -> Unit,
    onDelete: (() -> Unit)?
) {
    // Parsed once per account, so the saved link keeps the original path and extras even after the
    // fields are edited.
    val parts = remember(account) { account?.let { splitXtreamLink(it.m3uUrl) } }
    var name by remember(account) { mutableStateOf(account?.name ?: "") }
    var server by remember(account) { mutableStateOf(parts?.server ?: "") }
    var user by remember(account) { mutableStateOf(parts?.user ?: "") }
    var pass by remember(account) { mutableStateOf(parts?.pass ?: "") }
    var epg by remember(account) { mutableStateOf(account?.epgUrl ?: "") }
    // A link that is not Xtream stays whole in the M3U field.
    var m3u by remember(account) { mutableStateOf(if (parts == null) account?.m3uUrl ?: "" else "") }
    var error by remember { mutableStateOf<String?>(null) }
    val firstFocus = remember { FocusRequester() }
    // Waits 150 ms before focusing the name field, and any exception from requestFocus is dropped,
    // so the dialog opens either way.
    LaunchedEffect(Unit) { kotlinx.coroutines.delay(150); try { firstFocus.requestFocus() } catch (_: Exception) {} }

    DialogShell(onDismiss = onDismiss, width = 680) {
        Text(if (account == null) "Anbieter hinzufügen" else "Anbieter bearbeiten", color = getAppAccent(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // The height is capped at 300 dp and the column scrolls, so all fields stay reachable on
        // short screens.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 300.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(Modifier.focusRequester(firstFocus)) { DialogField("Name", name) { name = it } }
            DialogField("Server (z. B. http://anbieter.tv:8080)", server) { server = it }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f)) { DialogField("Benutzername", user) { user = it } }
                Box(Modifier.weight(1f)) { DialogField("Passwort", pass) { pass = it } }
            }
            DialogField("EPG-URL (optional, XMLTV)", epg) { epg = it }
            Text("oder", color = Color(0xFF8FA3BF), fontSize = 12.sp)
            DialogField("M3U-Link", m3u) { m3u = it }
        }
        error?.let { Text(it, color = Red, fontSize = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // For an existing Xtream account, copy replaces only server, user and password. A new
            // account gets get.php with type and output extras. If any of the three fields is
            // blank, the M3U field is used, and for an Xtream account it starts empty.
            Button(
                onClick = {
                    // Complete Xtream fields win; otherwise the M3U link is taken as it is.
                    val link = if (server.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
                        (parts ?: XtreamParts(server, user, pass, "get.php", listOf("type" to "m3u_plus", "output" to "ts")))
                            .copy(server = server, user = user, pass = pass).toLink()
                    } else m3u.trim()
                    if (link.isBlank()) {
                        // The message stays shown until a later save succeeds or the dialog is
                        // rebuilt.
                        error = "Bitte Server, Benutzername und Passwort oder einen M3U-Link eingeben."
                    } else {
                        // An existing account keeps its id, and a new one gets "acc_" plus the
                        // current time in milliseconds. A blank name becomes "Anbieter" plus
                        // accountCount + 1, e.g. "Anbieter 3" when two accounts exist.
                        onSave(
                            PlaylistAccount(
                                account?.id ?: "acc_${System.currentTimeMillis()}",
                                name.trim().ifBlank { "Anbieter ${accountCount + 1}" },
                                link,
                                epg.trim()
                            )
                        )
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = getAppAccent()),
                content = MainActivityContent.saveAndLoadLabel
            )
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A2438)),
                content = MainActivityContent.cancelLabel
            )
            if (onDelete != null) {
                // The weighted spacer pushes the delete control to the far end of the row, after
                // the save and cancel buttons.
                Spacer(Modifier.weight(1f))
                GlassFocusCard(onClick = onDelete, accent = Red, content = SettingsScreenContent.deleteLabel)
            }
        }
    }
}
