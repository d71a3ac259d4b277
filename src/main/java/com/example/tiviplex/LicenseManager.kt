package com.example.tiviplex

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Lizenzverwaltung.
 *
 *  - 14 Tage Voll-Testphase ab dem Start der Testphase.
 *  - Nach der Testphase läuft die App weiter — mit dem Free-Umfang.
 *  - Ein Lizenzschlüssel aktiviert Premium (signierter Token, geprüft gegen den Public Key).
 */
object LicenseManager {

    private const val PREFS = "tp_lic"

    private const val TRIAL_DAYS = 14L

    private const val LICENSE_SERVER = "https://license.example"

    private const val LICENSE_PUBKEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEvDCPqU3WHw8/Pu8L5INbjNsv1/FxfQQ056g21onbFedyW3NL0rHmVNI28SQnHRmI9yt8qy9Mf+bat7+wKIsVFw=="

    /** SHA-256 des Release-Signaturzertifikats; leer = Signaturprüfung inaktiv. */
    private const val RELEASE_SIG_SHA256 = ""

    private var appContext: Context? = null

    var state: LicenseState by mutableStateOf(LicenseState.TRIAL)
        private set

    /** Verbleibende Tage der 14-Tage-Testphase (0..14) */
    var trialDaysLeft: Int by mutableIntStateOf(TRIAL_DAYS.toInt())
        private set

    /**
     * The trial also counts as premium. Only FREE loses the premium features.
     */
    val isPremium: Boolean get() = state != LicenseState.FREE

    /** Anzeige der Geräte-Plätze der Lizenz, direkt aus dem verifizierten Lizenz-Token. */
    private var planText: String by mutableStateOf("")

    /** Hat der Server überhaupt eine Adresse & einen Schlüssel konfiguriert? */
    val serverConfigured: Boolean
        get() = LICENSE_SERVER.isNotBlank() && LICENSE_PUBKEY.isNotBlank()

    // ─── Speicher-Zugriff ───────────────────────────────────────────────────────

    /**
     * Einfache SharedPreferences. Zusätzlich liegen Startzeit der Testphase,
     * Gerätekennung und Geräte-Geheimnis in App-eigenen Dateien (filesDir).
     */
    private fun prefs(): SharedPreferences = appContext!!.getSharedPreferences(PREFS, 0)
    private fun backupFile(): File = File(appContext!!.filesDir, ".tp_state")
    private fun deviceFile(): File = File(appContext!!.filesDir, ".tp_did")
    private fun secretFile(): File = File(appContext!!.filesDir, ".tp_dsec")

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        refresh()
    }

    /**
     * Stabile Gerätekennung (zufällige UUID), in den Preferences und in
     * filesDir/.tp_did gespeichert. Ein kopiertes Token taugt ohne die
     * passende Kennung nicht.
     */
    fun deviceId(): String {
        val p = prefs()
        // Lookup order is prefs, then the file, then a new UUID. The result is written to both
        // stores, so either copy restores the other.
        p.getString("did", "")?.takeIf { it.isNotBlank() }?.let { return it }
        val id = (try { deviceFile().takeIf { it.exists() }?.readText()?.trim() } catch (_: Exception) { null })
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        p.edit().putString("did", id).apply()
        try { deviceFile().writeText(id) } catch (_: Exception) {}
        return id
    }

    /**
     * Ein zufälliges Geräte-Geheimnis (32 Byte, hex), das den Anfragen an den
     * Lizenzserver beigelegt wird, um das Gerät nachzuweisen.
     */
    private fun deviceSecret(): String {
        val p = prefs()
        // Anything shorter than 32 characters counts as missing. A new secret is 32 random bytes,
        // which is 64 hex characters.
        p.getString("dsec", "")?.takeIf { it.length >= 32 }?.let { return it }
        val s = (try { secretFile().takeIf { it.exists() }?.readText()?.trim() } catch (_: Exception) { null })
            ?.takeIf { it.length >= 32 }
            ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
        p.edit().putString("dsec", s).apply()
        try { secretFile().writeText(s) } catch (_: Exception) {}
        return s
    }

    /** Maskierter Anzeige-Schlüssel der gespeicherten Lizenz, z. B. ••••-••••-••••-1234. */
    fun maskedKey(): String {
        val k = prefs().getString("key", "") ?: ""
        // Keys shorter than 4 characters produce an empty string instead of a masked key.
        return if (k.length >= 4)
            "••••-••••-••••-" + k.takeLast(4)
        else ""
    }

    // ─── Testphase-Start (zurückdatierungs-fest) ────────────────────────────────

    /**
     * Liest die Teststart-Zeit aus ZWEI unabhängigen Speichern (SharedPreferences
     * und filesDir/.tp_state). Geprüft wird die FRÜHESTE Startzeit: Das Löschen
     * eines Speichers setzt die Testphase nicht zurück, weil der andere unberührt
     * bleibt, und ein neu gesetzter Startpunkt macht die Testphase nicht länger.
     */
    private fun readStart(): Long {
        val p = prefs()
        // 0 gilt als „nicht gesetzt" — und fällt damit automatisch beim min() aus.
        val a = p.getLong("ts", 0L)
        val b = (try { backupFile().takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull() } catch (_: Exception) { null })
            ?: 0L
        // A missing or unreadable copy counts as 0 and is dropped, so the earlier real start wins.
        // Example: prefs 5000, file missing → 5000. Both missing → 0, meaning "not started".
        return listOf(a, b).filter { it > 0L }.minOrNull() ?: 0L
    }

    /**
     * Startet (falls noch nicht gesetzt) die 14-Tage-Voll-Testphase ab jetzt.
     * Schreibt zusätzlich die zweite Kopie (filesDir/.tp_state).
     */
    fun startTrialIfNeeded() {
        // Calls made before init() do nothing.
        appContext ?: return
        // An existing start in either store blocks a restart of the trial.
        if (readStart() > 0L) return
        val now = System.currentTimeMillis()
        prefs().edit().putLong("ts", now).apply()
        // The file copy is what keeps the start if the prefs are cleared. Write errors are
        // ignored.
        try { backupFile().writeText(now.toString()) } catch (_: Exception) {}
        refresh()
    }

    // ─── APK-Signatur (Anti-Repack) ─────────────────────────────────────────────

    /**
     * Prüft, ob die App mit dem Original-Schlüssel signiert ist.
     * Baut jemand die APK um, weicht der SHA-256 des Signaturzertifikats ab.
     * Ohne eingebetteten Fingerabdruck ist der Check inaktiv.
     */
    private fun signatureOk(): Boolean {
        // Colons are removed so that a fingerprint written as AA:BB:… matches the plain hex
        // digest.
        val expected = RELEASE_SIG_SHA256.replace(":", "").trim()
        if (expected.isBlank()) return true
        return try {
            val ctx = appContext!!
            // API 28 and later use signingInfo. Older versions only offer the deprecated
            // signatures field.
            val certs: Array<android.content.pm.Signature>? =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    val pi = ctx.packageManager.getPackageInfo(
                        ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    pi.signingInfo?.apkContentsSigners
                } else {
                    @Suppress("DEPRECATION")
                    ctx.packageManager.getPackageInfo(
                        ctx.packageName, PackageManager.GET_SIGNATURES).signatures
                }
            // One matching signer is enough. No certificates, or any exception, counts as a failed
            // check.
            certs?.any { sig ->
                val dig = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                dig.joinToString("") { "%02x".format(it) }.equals(expected, ignoreCase = true)
            } ?: false
        } catch (_: Throwable) { false }
    }

    /** Liest den aktuellen Lizenz-Zustand neu ein — sofort nach init() und nach Aktivierung. */
    fun refresh() {
        appContext ?: return
        // This check comes before the token check, so a build that fails it gets neither premium
        // nor the trial.
        if (!signatureOk()) { state = LicenseState.FREE; trialDaysLeft = 0; return }
        // A valid token takes precedence over the trial. trialDaysLeft keeps its previous value in
        // this case.
        if (hasValidPremiumToken()) { state = LicenseState.PREMIUM; return }
        val start = readStart()
        // The trial start is not written here. Until startTrialIfNeeded() runs, the full trial is
        // shown.
        if (start == 0L) { state = LicenseState.TRIAL; trialDaysLeft = TRIAL_DAYS.toInt(); return }
        // Hochwasser-Marke der Uhr: ein zurückgestellter Handy-Kalender verlängert die Testphase nicht.
        val mark = prefs().getLong("seen", 0L)
        // Time never goes backwards here. If the clock reads 1000 but 5000 was seen before, 5000
        // is used and stored again.
        val now = maxOf(System.currentTimeMillis(), mark)
        prefs().edit().putLong("seen", now).apply()
        val msElapsed = now - start
        // Integer division rounds down. 13.9 days elapsed counts as 13, leaving 1 day. Exactly 14
        // days gives 0, which is FREE.
        val daysElapsed = (msElapsed / (1000L * 60 * 60 * 24)).toInt()
        val daysLeft = TRIAL_DAYS.toInt() - daysElapsed
        trialDaysLeft = daysLeft.coerceAtLeast(0)
        state = if (daysLeft > 0) LicenseState.TRIAL else LicenseState.FREE
    }

    // ─── Token-Prüfung gegen den Public Key ─────────────────────────────────────

    private fun b64u(s: String): ByteArray = Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private fun hasValidPremiumToken(): Boolean {
        val pubB64 = LICENSE_PUBKEY
        if (pubB64.isBlank()) return false
        val tok = prefs().getString("tok", "") ?: ""
        if (tok.isBlank()) return false
        return try {
            // The token is payload.signature, with both parts base64url without padding. Any other
            // number of dots is rejected.
            val dot = tok.split(".")
            if (dot.size != 2) return false
            val payload = b64u(dot[0])
            val sig = b64u(dot[1])
            val kf = KeyFactory.getInstance("EC")
            // The public key is standard Base64 (X.509 SubjectPublicKeyInfo), unlike the base64url
            // token parts.
            val pub = kf.generatePublic(X509EncodedKeySpec(Base64.decode(pubB64, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(pub); verifier.update(payload)
            if (!verifier.verify(sig)) return false
            val json = JSONObject(String(payload, Charsets.UTF_8))
            // The token is bound to this device's id, so the same token stored on another device
            // fails here.
            if (json.optString("d") != deviceId()) return false
            val exp = json.optLong("exp", 0L)
            if (exp <= 0L) return false
            // Ablauf gegen die höchste je gesehene Uhrzeit prüfen, nicht nur gegen
            // die Handy-Uhr: sonst genügt es, das Gerät zurückzustellen, und ein
            // abgelaufenes Token wirkt wieder gültig.
            val seen = prefs().getLong("seen", 0L)
            // Expiry is compared with the larger of the current clock and the stored "seen" mark.
            if (maxOf(System.currentTimeMillis(), seen) > exp) return false
            // Plätze direkt aus dem Token.
            val m = json.optInt("m", 1)
            // planText is only updated when the token passes every check.
            planText = if (m > 1) "bis zu $m Geräte" else "1 Gerät"
            true
        } catch (_: Throwable) {
            false
        }
    }

    // ─── Aktivierung (Netzwerk) ─────────────────────────────────────────────────

    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val url = URL(LICENSE_SERVER.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 15_000
            doOutput = true; setRequestProperty("Content-Type", "application/json")
        }
        // The body must be written before responseCode is read, because reading responseCode sends
        // the request.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val text = try {
            (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: "{}"
        } catch (_: Exception) { "{}" }
        return code to (try { JSONObject(text) } catch (_: Exception) { JSONObject() })
    }

    /** Aktiviert einen Lizenzschlüssel auf diesem Gerät. @return null = Erfolg, sonst Fehlertext. */
    suspend fun activate(rawKey: String): String? = withContext(Dispatchers.IO) {
        if (!serverConfigured) return@withContext "Die Aktivierung ist in dieser Testversion noch nicht eingerichtet."
        // Hyphens and spaces are removed and letters are uppercased. "abcd-efgh-ijkl-mnop" becomes
        // 16 characters.
        val key = rawKey.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        if (key.length != 16) return@withContext "Der Lizenzschlüssel besteht aus 16 Zeichen (XXXX-XXXX-XXXX-XXXX)."
        try {
            val (code, json) = post("/api/activate", JSONObject()
                .put("key", key).put("deviceId", deviceId()).put("deviceSecret", deviceSecret())
                .put("deviceName", android.os.Build.MODEL ?: ""))
            if (code != 200) {
                return@withContext json.optString("error").ifBlank { "Aktivierung fehlgeschlagen (Fehler $code)." }
            }
            // Success is decided by refresh(), not by the status code. A 200 whose token fails
            // verification is reported as an invalid response.
            prefs().edit().putString("tok", json.optString("token")).putString("key", key).putLong("lastcheck", System.currentTimeMillis()).apply()
            refresh()
            if (state == LicenseState.PREMIUM) null else "Der Server hat eine ungültige Antwort geliefert."
        } catch (e: Exception) {
            "Keine Verbindung zum Lizenzserver. Bitte Internetverbindung prüfen."
        }
    }

    /** Gibt diesen Platz frei (Gerätewechsel). */
    suspend fun deactivate(): String? = withContext(Dispatchers.IO) {
        val key = prefs().getString("key", "") ?: ""
        if (key.isBlank()) return@withContext "Keine Lizenz vorhanden."
        try {
            val (code, _) = post("/api/deactivate", JSONObject()
                .put("key", key).put("deviceId", deviceId()).put("deviceSecret", deviceSecret()))
            // 404 is treated like success: the local token and key are cleared anyway.
            if (code != 200 && code != 404) return@withContext "Entfernen fehlgeschlagen (Fehler $code)."
            prefs().edit().remove("tok").remove("key").apply()
            planText = ""
            refresh()
            null
        } catch (e: Exception) {
            "Keine Verbindung zum Lizenzserver. Zum Entfernen wird Internet benötigt."
        }
    }

    /**
     * Erneuert das Token beim Server, wenn kein Premium aktiv ist oder die
     * letzte Prüfung mindestens 3 Tage zurückliegt.
     */
    suspend fun renewIfDue() = withContext(Dispatchers.IO) {
        appContext ?: return@withContext
        if (!serverConfigured) return@withContext
        val p = prefs()
        val key = p.getString("key", "") ?: ""
        if (key.isBlank()) return@withContext
        val last = prefs().getLong("lastcheck", 0L)
        // The server is contacted unless premium is active and the last check is under 3 days old
        // (259,200,000 ms).
        if (state == LicenseState.PREMIUM && System.currentTimeMillis() - last < 3L * 24L * 60 * 60 * 1000) return@withContext
        try {
            val (code, json) = post("/api/renew", JSONObject()
                .put("key", key).put("deviceId", deviceId()).put("deviceSecret", deviceSecret()))
            // The token is only replaced when the server explicitly reports valid=true.
            if (code == 200 && json.optBoolean("valid", false)) {
                prefs().edit().putString("tok", json.optString("token")).putLong("lastcheck", System.currentTimeMillis()).apply()
                refresh()
            } else if (code == 403) {
                prefs().edit().remove("tok").remove("key").apply()
                refresh()
            }
        } catch (_: Exception) { /* offline → bisheriges Token bleibt gültig bis zum Ablauf */ }
    }

    // ─── Geräte-Verknüpfung per Code ─────────────────────────────────────────────

    /**
     * Fordert am Server einen Verknüpfungscode für dieses Gerät an.
     * Das Gerät bekommt KEINEN Token — es bekommt nur den Code. Erst nachdem
     * der Nutzer den Code auf der Webseite angibt, holt diese App sich das Token
     * (siehe [pollLink]).
     * @return Pair(code, fehler) — genau eins der beiden Werte ist null.
     */
    suspend fun startLink(): Pair<String?, String?> = withContext(Dispatchers.IO) {
        if (!serverConfigured) return@withContext null to "Die Aktivierung ist in dieser Testversion noch nicht eingerichtet."
        try {
            val (code, json) = post("/api/device/start", JSONObject()
                .put("deviceId", deviceId()).put("deviceSecret", deviceSecret())
                .put("deviceName", android.os.Build.MODEL ?: ""))
            if (code == 200) return@withContext json.optString("code") to null
            null to json.optString("error").ifBlank { "Code konnte nicht angefordert werden (Fehler $code)." }
        } catch (e: Exception) {
            null to "Keine Verbindung zum Lizenzserver. Bitte Internetverbindung prüfen."
        }
    }

    /**
     * Fragt beim Server, ob der angezeigte Verknüpfungscode bereits am Browser
     * eingegeben wurde. Bei „linked" wird das Token lokal gespeichert und über
     * [state] direkt sichtbar.
     * @return "pending" (noch nicht verknüpft), "linked" (jetzt Premium) oder
     *         "expired" (Code gelöscht/abgelaufen → neu starten).
     */
    suspend fun pollLink(shownCode: String): String = withContext(Dispatchers.IO) {
        try {
            val (code, json) = post("/api/device/poll", JSONObject()
                .put("code", shownCode.filter { it.isLetterOrDigit() })
                .put("deviceId", deviceId()).put("deviceSecret", deviceSecret()))
            if (code == 200 && json.optString("status") == "linked") {
                prefs().edit().putString("tok", json.optString("token"))
                    .putString("key", json.optString("key"))
                    .putLong("lastcheck", System.currentTimeMillis())
                    .apply()
                refresh()
                // A token that fails verification is reported as "expired", so the caller starts
                // over with a new code.
                return@withContext if (state == LicenseState.PREMIUM) "linked" else "expired"
            }
            if (code == 200) return@withContext "pending"
            // 404: Code ungültig/abgelaufen
            if (code == 404) return@withContext "expired"
            "pending"
        } catch (_: Exception) {
            "pending" // offline → weiter pollen
        }
    }

    /** Kurze Statuszeile für Einstellungen & Bezahlseite. */
    fun statusText(): String = when (state) {
        LicenseState.PREMIUM -> "Premium" + if (planText.isNotBlank()) " ($planText)" else ""
        LicenseState.TRIAL   -> "Testphase: noch $trialDaysLeft Tage"
        else                 -> "Kostenlose Version"
    }
}
