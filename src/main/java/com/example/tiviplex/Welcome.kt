/*
 * Two full-screen Compose screens for remote-control navigation: a first-run welcome that leads
 * the user to add a provider, and a lock screen shown in place of a premium feature. Each keeps a
 * remembered boolean that its single GlassFocusCard sets on click; while the boolean is true, a
 * dialog is drawn after the screen's layout. Clearing the boolean removes the dialog again. The
 * welcome screen moves focus to its card by itself, while the lock screen binds a requester handed
 * in by its caller and passes Left presses on to open the sidebar.
 */
package com.example.tiviplex

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The only way data leaves this screen is onSave, which receives the account from the dialog's
 * save callback.
 */
@Composable
fun WelcomeScreen(onSave: (PlaylistAccount) -> Unit) {
    // This one flag drives both the dialog and the focus effect below. Because it is remembered,
    // it survives recomposition but resets whenever the screen leaves composition.
    var showPlaylist by remember { mutableStateOf(false) }
    // The requester is remembered so that the same instance stays bound to the card across
    // recompositions.
    val requestPrimary = remember { FocusRequester() }

    // Retries focusing the card until it is attached, at most 10 times.
    LaunchedEffect(showPlaylist) {
        // The effect restarts each time showPlaylist changes, and it requests focus only while the
        // dialog is hidden. So after a cancel or save, focus returns to the card: up to 10 tries
        // 120 ms apart, about 1.2 s in total.
        if (!showPlaylist) {
            repeat(10) {
                delay(120)
                try {
                    // requestFocus throws while the requester is not yet attached to a laid-out
                    // node. The empty catch swallows that so the loop can wait and try again, and
                    // the first success ends the whole effect through the labeled return.
                    requestPrimary.requestFocus()
                    return@LaunchedEffect
                } catch (_: Exception) {
                }
            }
        }
    }

    // Centers the fixed-width column on a dark background that fills the screen.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF060911)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.width(620.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.mipmap.tiviplex_logo),
                contentDescription = "TiviPlex",
                modifier = Modifier.height(90.dp),
                contentScale = ContentScale.Fit
            )

            Spacer(Modifier.height(20.dp))

            Text(
                text = "Willkommen bei TiviPlex",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Trage zuerst deinen IPTV-Anbieter ein (Server + Zugangsdaten oder M3U-Link). TiviPlex bringt keine Sender mit.",
                color = Color(0xFF8FA3BF),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Mit dem ersten Anbieter startet deine kostenlose Testphase: 14 Tage alle Premium-Funktionen.",
                color = getAppAccent(),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(26.dp))

            // This card is the only focusable element. Clicking it sets the flag, which shows the
            // dialog and restarts the effect, and the effect then does nothing while the dialog is
            // open.
            GlassFocusCard(
                onClick = { showPlaylist = true },
                modifier = Modifier.focusRequester(requestPrimary),
                accent = getAppAccent()
            ) {
                Text("Anbieter hinzufügen", color = Color.White, modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
    }
    }

    if (showPlaylist) {
        // The dialog is called with null and 0 as its first two arguments and null as its last.
        // The third argument only hides the dialog, while the fourth hides it and then hands the
        // account on.
        PlaylistEditDialog(
            null,
            0,
            { showPlaylist = false },
            {
                // The flag is cleared before onSave runs, so the dialog leaves composition
                // whatever the caller does with the account.
                showPlaylist = false
                onSave(it)
            },
            null
        )
    }
}

/**
 * Shown in place of a premium feature. Left opens the sidebar, the card opens the license dialog.
 */
@Composable
fun PremiumLockedScreen(feature: String, focusRequester: FocusRequester, onOpenSidebar: () -> Unit) {
    // Remembered local flag that controls whether the license dialog is shown on top of the lock
    // screen.
    var showLicense by remember { mutableStateOf(false) }

    // Key events reach this Box through the focused card. Only a Left key-down is consumed by
    // returning true; every other key returns false and is passed on unhandled.
    Box(
        modifier = Modifier.fillMaxSize().onKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                onOpenSidebar()
                true
            } else false
        },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.width(520.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "🔒", fontSize = 44.sp)
            Spacer(Modifier.height(12.dp))
            Text(
                text = "$feature ist ein Premium-Feature",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Deine Testphase ist abgelaufen. Mit Premium schaltest du Programmführer, Catch-up, Filme, Serien, Plex und mehrere Playlists wieder frei.",
                color = Color(0xFF8FA3BF),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Einmalkauf: 7,99 € für 1 Gerät oder 29,99 € für bis zu 5 Geräte",
                color = getAppAccent(),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            if ("https://shop.example".isNotBlank()) {
                Text(
                    text = "Kaufen auf: https://shop.example",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(18.dp))

            // This screen never requests focus itself. The caller owns focusRequester and decides
            // when focus lands on this card.
            GlassFocusCard(
                onClick = { showLicense = true },
                modifier = Modifier.focusRequester(focusRequester)
            ) {
                Text("Premium freischalten", color = Color.White, modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // The trailing lambda only clears the flag, which removes the dialog from composition.
    if (showLicense) {
        LicenseDialog { showLicense = false }
    }
}
