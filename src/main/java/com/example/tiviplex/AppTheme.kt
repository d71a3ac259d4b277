/*
 * Holds app-wide display and playback preferences as Compose state, so composables that read them
 * recompose when they change, and saves each change to AppStorage. Call init with a storage first:
 * until then storage is null, and the update methods change only in-memory state. The getters turn
 * the stored indices into a font scale, row heights and a time pattern.
 */
package com.example.tiviplex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose-beobachtbare Theme-Einstellungen (Akzent, Schriftgröße,
 * Listendichte, Zeitformat, Wiedergabe-Optionen). Persistierung geschieht
 * über [AppStorage]; Compose-Recomposition über mutableStates.
 *
 * [init] lädt die gespeicherten Werte aus [AppStorage]; alle Werte sind
 * MutableState-backed und von Compose direkt beobachtbar.
 */
object AppTheme {
    private var storage: AppStorage? = null

    val accents: List<Pair<String, Long>> = listOf(
        "Cyan" to 0xFF00E5FF,
        "Blau" to 0xFF4C8DFF,
        "Grün" to 0xFF2EE6A6,
        "Violett" to 0xFFB388FF,
        "Orange" to 0xFFFF9E40
    )

    val fontScaleLabels: List<String> = listOf("Klein", "Normal", "Groß")
    private val fontScales = floatArrayOf(0.9f, 1.0f, 1.15f)

    val densityLabels: List<String> = listOf("Kompakt", "Normal", "Großzügig")

    var accentIndex by mutableIntStateOf(0)
        private set

    var fontScaleIndex by mutableIntStateOf(1)
        private set

    var densityIndex by mutableIntStateOf(1)
        private set

    var time24 by mutableStateOf(true)
        private set

    var autoFrameRate by mutableStateOf(true)
        private set

    var startWithLastChannel by mutableStateOf(true)
        private set

    var showPlayerStats by mutableStateOf(false)
        private set

    fun init(s: AppStorage) {
        storage = s
        // Saved indices are clamped to each table's range so the getters cannot index out of
        // bounds. Density uses 2 because its labels and height tables each have three entries.
        accentIndex = s.getAccentIndex().coerceIn(0, accents.lastIndex)
        fontScaleIndex = s.getFontScaleIndex().coerceIn(0, fontScales.lastIndex)
        densityIndex = s.getListDensityIndex().coerceIn(0, 2)
        time24 = s.getTime24h()
        autoFrameRate = s.getAutoFrameRate()
        startWithLastChannel = s.getStartWithLastChannel()
        showPlayerStats = s.getShowPlayerStats()
    }

    /**
     * Unlike init, these methods do not clamp. For example, updateFontScale(3) makes getFontScale
     * read fontScales[3], which throws.
     */
    fun updateAccent(i: Int) { accentIndex = i; storage?.setAccentIndex(i) }
    fun updateFontScale(i: Int) { fontScaleIndex = i; storage?.setFontScaleIndex(i) }
    fun updateDensity(i: Int) { densityIndex = i; storage?.setListDensityIndex(i) }
    fun updateTime24(v: Boolean) { time24 = v; storage?.setTime24h(v) }
    fun updateStartWithLastChannel(v: Boolean) { startWithLastChannel = v; storage?.setStartWithLastChannel(v) }
    fun updatePlayerStats(v: Boolean) { showPlayerStats = v; storage?.setShowPlayerStats(v) }
    fun updateAutoFrameRate(v: Boolean) { autoFrameRate = v; storage?.setAutoFrameRate(v) }

    fun getFontScale(): Float = fontScales[fontScaleIndex]

    /**
     * The density index picks one of three heights. For example, index 1 gives 50 dp channel rows
     * and 38 dp category rows.
     */
    fun getChannelRowHeightDp(): Int = intArrayOf(42, 50, 58)[densityIndex]
    fun getCategoryRowHeightDp(): Int = intArrayOf(32, 38, 44)[densityIndex]

    /**
     * At 14:05, the 24-hour pattern shows "14:05" and the 12-hour pattern shows "2:05 PM".
     */
    fun getTimePattern(): String = if (time24) "HH:mm" else "h:mm a"
}
