/*
 * Shows three Compose dialogs for legal and license matters: a disclaimer that can only be closed
 * with its accept button, a license dialog, and an about dialog. The license dialog reads premium
 * status from LicenseManager and offers three actions: remove the license from this device, link
 * an account with a code that is then polled in the background, or activate with a typed key. Each
 * license call runs in a remembered coroutine scope. A shared busy flag blocks a second call while
 * one is running, and every result lands in msg, which is shown near the bottom. Buttons are
 * GlassFocusCard instances, and focus is placed on one of them after a short delay.
 */
package com.example.tiviplex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Haftungshinweis, der bestaetigt werden muss.
 * Nicht abbrechbar (kein dismiss), erst ueber den Button geht es weiter.
 */
@Composable
fun LegalDisclaimerDialog(onAccept: () -> Unit) {
    // Fokus nach kurzer Verzoegerung auf den Bestaetigungs-Button setzen.
    val acceptFocus = remember { FocusRequester() }
    // The short delay gives the card time to attach its focus requester. Any exception from
    // requestFocus is swallowed, so a failed focus attempt leaves the dialog open without focus
    // instead of crashing it.
    LaunchedEffect(Unit) { kotlinx.coroutines.delay(200); try { acceptFocus.requestFocus() } catch (_: Exception) {} }
    // The empty dismiss callback and both dismiss flags set to false make back presses and outside
    // taps do nothing. usePlatformDefaultWidth = false lets the Column's fixed 620 dp width apply.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .width(620.dp)
                .background(Brush.verticalGradient(listOf(Color(0xFF0E1628), Color(0xFF080D1A))), RoundedCornerShape(18.dp))
                .border(1.dp, Color(0x4400E5FF), RoundedCornerShape(18.dp))
                .padding(26.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Wichtiger Hinweis", color = getAppAccent(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("TiviPlex ist ein reiner Mediaplayer. Die App liefert, verkauft oder vermittelt keine Fernseh-, Film- oder sonstigen Inhalte und enthält keine Playlists, Anbieter oder Zugangsdaten.",
                color = Color.White, fontSize = 14.sp)
            Text("Du verwendest die App mit eigenen Quellen (z. B. M3U, Xtream oder Plex). Du allein bist dafür verantwortlich, dass du diese Quellen nutzen darfst und dass die abgespielten Inhalte rechtmäßig sind. Für Inhalte Dritter übernehmen wir keine Verantwortung.",
                color = Color(0xFFB8C6DC), fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            // This card is bound to acceptFocus, so a remote or D-pad starts on the only way out
            // of the dialog.
            GlassFocusCard(onClick = onAccept, modifier = Modifier.focusRequester(acceptFocus), content = LegalButtonLabels.acceptLabel)
        }
    }
}

/* --------------------------------- Lizenz ---------------------------------- */

@Composable
fun LicenseDialog(onDismiss: () -> Unit) {
    // Jobs launched here are tied to the dialog's composition and are cancelled when the dialog
    // leaves it.
    val scope = rememberCoroutineScope()
    // These remembered states survive recompositions but start fresh each time the dialog is shown
    // again.
    var key by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // A non-null linkCode switches the non-premium view to the pending-code screen and starts the
    // polling effect below.
    var linkCode by remember { mutableStateOf<String?>(null) }
    // Read on each composition; it picks between the premium branch and the purchase/link branch.
    val premium = LicenseManager.state == LicenseState.PREMIUM
    val site = "https://media-player.example"
    // Trailing slashes are trimmed before "/konto.html" is appended, so the link never gets a
    // double slash. If site is blank, a plain phrase is used instead.
    val konto = if (site.isNotBlank()) "${site.trimEnd('/')}/konto.html" else "deine TiviPlex-Webseite"

    // Wenn ein Geraete-Link-Code angezeigt wird, im Hintergrund alle 3 s auf
    // Bestaetigung warten, hoechstens 600 s lang.
    LaunchedEffect(linkCode) {
        // The effect restarts whenever linkCode changes. Setting it to null cancels a running
        // loop, and the restarted effect returns here at once.
        val code = linkCode ?: return@LaunchedEffect
        var waited = 0
        while (waited < 600) {
            // Time is counted in 3-second steps, so the loop makes at most 200 polls before waited
            // reaches 600.
            kotlinx.coroutines.delay(3000); waited += 3
            // Any result other than "linked" or "expired" is ignored, and polling continues.
            when (LicenseManager.pollLink(code)) {
                "linked" -> { msg = "Premium wurde aktiviert. Vielen Dank!"; linkCode = null; return@LaunchedEffect }
                "expired" -> { msg = "Der Code ist abgelaufen. Bitte einen neuen anfordern."; linkCode = null; return@LaunchedEffect }
            }
        }
        // If the time limit runs out, the message is the same as for an explicit "expired", and
        // the code is cleared.
        msg = "Der Code ist abgelaufen. Bitte einen neuen anfordern."; linkCode = null
    }

    DialogShell(onDismiss = onDismiss, width = 620) {
        Text("Lizenz", color = getAppAccent(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Status: ${LicenseManager.statusText()}", color = Color.White, fontSize = 14.sp)
        if (premium) {
            val masked = LicenseManager.maskedKey()
            if (masked.isNotEmpty()) Text("Lizenzschlüssel: $masked", color = Color(0xFFB8C6DC), fontSize = 13.sp)
            Text("Geräte-ID: ${LicenseManager.deviceId().take(8)}", color = Color(0xFF8FA3BF), fontSize = 11.sp)
            Text("Mit \"Von diesem Gerät entfernen\" wird ein Platz deiner Lizenz frei, z. B. für einen neuen Fernseher. Verwalten kannst du deine Geräte auch im Konto auf der Webseite.", color = Color(0xFF8FA3BF), fontSize = 12.sp)
            // The busy check drops taps while a license call is still running.
            GlassFocusCard(onClick = {
                if (busy) return@GlassFocusCard
                scope.launch {
                    busy = true
                    val err = LicenseManager.deactivate()
                    // A null result from deactivate counts as success; any returned text is shown
                    // as the error.
                    msg = err ?: "Lizenz wurde von diesem Gerät entfernt."
                    busy = false
                }
            }, modifier = Modifier.fillMaxWidth()) {
                Text(if (busy) "Bitte warten …" else "Von diesem Gerät entfernen", color = Color.White, modifier = Modifier.padding(14.dp), fontSize = 14.sp)
            }
        } else {
            // Empfohlen: Konto per Code verbinden.
            val pendingCode = linkCode
            if (pendingCode != null) {
                Text("Gib diesen Code auf $konto ein (am Handy oder PC, nach dem Anmelden):", color = Color(0xFFB8C6DC), fontSize = 13.sp)
                Text(pendingCode, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), textAlign = TextAlign.Center)
                Text("Warte auf Bestätigung … (der Code gilt 10 Minuten)", color = Color(0xFF8FA3BF), fontSize = 12.sp)
                // Cancelling clears linkCode. That stops the polling effect and brings back the
                // purchase and key options.
                GlassFocusCard(onClick = { linkCode = null }, modifier = Modifier.fillMaxWidth(), content = LegalButtonLabels.cancelLabel)
            } else {
                Text("Einmalkauf: 7,99 € für 1 Gerät oder 29,99 € für bis zu 5 Geräte", color = Color(0xFFB8C6DC), fontSize = 13.sp)
                if (site.isNotBlank()) {
                    Text("Kaufen und Konto verwalten: $konto", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                GlassFocusCard(onClick = {
                    if (busy) return@GlassFocusCard
                    scope.launch {
                        // The old message is cleared so a stale error does not sit next to the new
                        // code.
                        busy = true; msg = null
                        val res = LicenseManager.startLink()
                        // startLink yields a pair. A non-null first element is the code to show;
                        // otherwise the second element is shown as the message.
                        if (res.first != null) linkCode = res.first else msg = res.second
                        busy = false
                    }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (busy) "Bitte warten …" else "Mit Konto verbinden (empfohlen)", color = Color.White, modifier = Modifier.padding(14.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // Manuell: Lizenzschluessel eingeben
                Text("oder mit Lizenzschlüssel:", color = Color(0xFF8FA3BF), fontSize = 12.sp)
                // Each edit is uppercased, so a key typed in lowercase is stored and sent in
                // uppercase.
                DialogField("Lizenzschlüssel (XXXX-XXXX-XXXX-XXXX)", key) { key = it.uppercase() }
                GlassFocusCard(onClick = {
                    if (busy) return@GlassFocusCard
                    scope.launch {
                        busy = true
                        // The key is passed as typed. No format check happens in this dialog, so
                        // any rejection message comes from activate.
                        val err = LicenseManager.activate(key)
                        msg = err ?: "Premium wurde aktiviert. Vielen Dank!"
                        busy = false
                    }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (busy) "Bitte warten …" else "Mit Schlüssel aktivieren", color = Color.White, modifier = Modifier.padding(14.dp), fontSize = 14.sp)
                }
            }
        }
        // msg is shared by every branch, so results from link, key activation, deactivation and
        // timeouts all appear in this one line.
        msg?.let { Text(it, color = getAppAccent(), fontSize = 13.sp) }
        // The close button is outside the branches, so it stays visible in every state, including
        // while a code is pending.
        GlassFocusCard(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = LegalButtonLabels.licenseCloseLabel)
    }
}

/* -------------------------------- Ueber die App ----------------------------- */

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // versionName may be null, and lookup failures give an empty string. In both cases the title
    // shows just "TiviPlex".
    val version = remember { try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty() } catch (_: Exception) { "" } }
    // Fokus nach kurzer Verzoegerung auf den "Schliessen"-Button setzen.
    val firstFocus = remember { FocusRequester() }
    // Focus moves to the close button after 150 ms; a failure is swallowed the same way as in the
    // disclaimer.
    LaunchedEffect(Unit) { kotlinx.coroutines.delay(150); try { firstFocus.requestFocus() } catch (_: Exception) {} }
    val legalUrl = ""
    DialogShell(onDismiss = onDismiss, width = 680) {
        Text("TiviPlex $version", color = getAppAccent(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("TiviPlex ist ein Mediaplayer. Die App stellt keine Inhalte bereit; für die verwendeten Quellen und Inhalte ist der Nutzer selbst verantwortlich.", color = Color.White, fontSize = 13.sp)
        Text("Datenschutz: Die App überträgt nur bei Aktivierung und gelegentlicher Prüfung deinen Lizenzschlüssel und eine zufällige Geräte-ID an den Lizenzserver. Deine Playlists, Zugangsdaten und dein Sehverhalten bleiben auf dem Gerät.", color = Color(0xFFB8C6DC), fontSize = 12.sp)
        // The legal-links line is shown only when legalUrl is not blank.
        if (legalUrl.isNotBlank()) {
            Text("Impressum, Datenschutzerklärung und AGB: $legalUrl", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Text("Verwendete Open-Source-Bausteine", color = getAppAccent(), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "• VLC für Android / libVLC – VideoLAN, GNU LGPL v2.1 oder neuer (videolan.org). Den Quellcode der Bibliothek erhältst du dort.\n" +
            "• AndroidX Media3 / ExoPlayer – Google, Apache License 2.0\n" +
            "• Jetpack Compose, AndroidX – Google, Apache License 2.0\n" +
            "• Coil (Bilder) – Apache License 2.0\nDie vollständigen Lizenztexte findest du bei den jeweiligen Projekten.",
            color = Color(0xFFB8C6DC), fontSize = 12.sp)
        // The close button carries firstFocus, so a remote starts on it.
        GlassFocusCard(onClick = onDismiss, modifier = Modifier.fillMaxWidth().focusRequester(firstFocus), content = LegalButtonLabels.aboutCloseLabel)
    }
}
