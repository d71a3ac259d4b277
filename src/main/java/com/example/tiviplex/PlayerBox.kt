/*
 * Runs the app's video playback. PlayerBoxState holds the player and the playback and fullscreen
 * flags. PlayerPlaybackEffects starts streams and reacts to errors, stalls and the activity
 * lifecycle, and PlayerBox draws the picture either small or fullscreen. A caller writes
 * activeStreamUrl (for a VOD, also the title, progress id and start position) and then bumps
 * playTriggerCounter, which relaunches the start effect. onError reuses that same path for
 * catch-up candidates and failover sources by writing a new URL and bumping the counter.
 * leaveFullscreen saves VOD progress before it stops the player.
 */
package com.example.tiviplex

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The HUD hides after this long without a key press. */
private const val HUD_TIMEOUT_MS = 5_000L

/** A typed channel number is tuned after this pause. */
private const val NUMBER_ENTRY_DELAY_MS = 1_500L

/** Seconds of buffering after which the watchdog restarts the stream. */
private const val STALL_RESTART_SECONDS = 20

/** A running VOD saves its position this often. */
private const val VOD_PROGRESS_SAVE_MS = 10_000L

/**
 * The player and the playback state shared by the live tab, the player box and the root.
 * [activeVodTitle] is null while a live channel plays; a movie, an episode or a catch-up programme
 * sets it.
 */
class PlayerBoxState(player: TiviPlayer, aspectMap: Map<String, Int>, recentIds: List<String>) {
    /**
     * rememberPlayerBoxState's SideEffect replaces this when the settings give another player.
     * Effects keyed on player then restart, and the health listener is registered on the new one.
     */
    var player by mutableStateOf(player)
    /**
     * In this file, the small box's click and playVod set it, and leaveFullscreen clears it.
     */
    val isFullscreen = mutableStateOf(false)
    val showFullscreenHud = mutableStateOf(false)
    val showQuickChannelDrawer = mutableStateOf(false)
    val showTrackMenu = mutableStateOf(false)
    val activeVodTitle = mutableStateOf<String?>(null)
    /** Id under which saveVodProgress keeps the position; null when nothing is saved. */
    val activeVodProgressId = mutableStateOf<String?>(null)
    /** Start position of the next VOD start, used once. */
    val vodStartMs = mutableLongStateOf(0L)
    /**
     * Blank means no error. PlayerStatusOverlay shows any non-blank text over the picture.
     */
    val playerErrorText = mutableStateOf("")
    /**
     * This is the next catch-up address to try when the playing one fails. Example: with fallback
     * a and catchupQueue [b, c], successive errors play a, then b, then c, and a fourth error only
     * shows its text.
     */
    val catchupFallbackUrl = mutableStateOf<String?>(null)
    val catchupQueue = mutableListOf<String>()
    /**
     * Holds the digits typed in fullscreen. The PlayerBox effect tunes the channel with that
     * 1-based number after NUMBER_ENTRY_DELAY_MS and then clears it.
     */
    val numberEntry = mutableStateOf("")
    /**
     * Each change restarts the HUD hide timer in PlayerBox.
     */
    val hudInteractionTick = mutableIntStateOf(0)
    val isBuffering = mutableStateOf(false)
    /**
     * Counts buffering seconds for the watchdog. Each start and each watchdog restart reset it,
     * and it is also handed to PlayerHealthListener.
     */
    val stallCounter = mutableIntStateOf(0)
    /**
     * Each start resets it to 0. At 2 or more, a live error may switch to a failover source.
     */
    val retryCount = mutableIntStateOf(0)
    /** Aspect mode per channel (or per VOD progress id), as in AppStorage's aspect map. */
    val aspectMap = mutableStateOf(aspectMap)
    /** Channel ids of the recent list, newest first, as in AppStorage. */
    val recentIds = mutableStateOf(recentIds)
    /**
     * This is the focus target of the fullscreen box that takes the keys. The Back handler returns
     * focus to it after closing the track menu or the drawer.
     */
    val fullscreenFocusRequester = FocusRequester()
    /** Focus target of the live tab that takes the focus back when fullscreen ends. */
    var returnFocus: FocusRequester? = null

    /**
     * Plays a movie or an episode fullscreen from [startMs]; [progressId] keys its saved progress
     * (blank saves none).
     */
    fun playVod(
        title: String,
        url: String,
        progressId: String,
        startMs: Long,
        activeStreamUrl: MutableState<String>,
        playTriggerCounter: MutableIntState,
    ) {
        // A VOD start drops leftover catch-up candidates, so an error in the movie can't jump to
        // an old catch-up address.
        catchupQueue.clear()
        catchupFallbackUrl.value = null
        activeVodTitle.value = title
        // A blank id becomes null. That turns off the periodic progress save, and the aspect mode
        // is then keyed by channel id.
        activeVodProgressId.value = progressId.ifBlank { null }
        vodStartMs.longValue = startMs
        activeStreamUrl.value = url
        // The bump relaunches the start effect in PlayerPlaybackEffects, which reads the URL just
        // written and vodStartMs.
        playTriggerCounter.intValue++
        isFullscreen.value = true
        showFullscreenHud.value = true
    }
}

/**
 * Builds the player from the playback settings (engine, buffer seconds, hardware decoder) and the
 * state around it. A changed setting gives a new player in the same state.
 */
@Composable
fun rememberPlayerBoxState(storage: AppStorage): PlayerBoxState {
    val player = rememberTiviPlayer(storage.getPlayerEngine(), storage.getBufferSeconds(), storage.getUseHardwareDecoder())
    // The state is created once, so the aspect map and recent list are read from storage only in
    // the first composition.
    val state = remember { PlayerBoxState(player, storage.getAspectMap(), storage.getRecentIds()) }
    // SideEffect runs after each successful composition. This keeps the state pointing at the
    // current player without recreating the state.
    SideEffect { state.player = player }
    return state
}

/** Stores the position of the running VOD under [progressId]. */
internal fun saveVodPosition(player: TiviPlayer, progressId: String, storage: AppStorage) {
    // A non-positive duration stores nothing, so a VOD whose length isn't known yet saves no
    // position.
    val duration = player.duration
    if (duration > 0) storage.saveVodProgress(progressId, player.currentPosition, duration)
}

/**
 * Playback that runs as long as the app shows: plays [activeStreamUrl] again whenever
 * [playTriggerCounter] changes, keeps the recent list, retries and shows errors
 * (PlayerHealthListener), falls back to the next catch-up address or to another playlist's source
 * of the same channel (Failover), restarts a stalled stream, saves VOD progress and pauses while
 * the activity is stopped. The root composes it once.
 */
@Composable
fun PlayerPlaybackEffects(
    state: PlayerBoxState,
    activeChannel: MutableState<TvChannel>,
    activeStreamUrl: MutableState<String>,
    playTriggerCounter: MutableIntState,
    activePlaylistId: MutableState<String>,
    storage: AppStorage,
) {
    val player = state.player
    // Holds the stream URLs already used for this channel during failover, so onError never picks
    // a source that was already tried.
    val triedSources = remember { mutableSetOf<String>() }
    // Cleared when another channel id is tuned, so the new channel may try every alternative
    // again.
    LaunchedEffect(activeChannel.value.id) { triedSources.clear() }

    // Relaunches on each counter bump and whenever the player is replaced. The URL is read at
    // launch, so callers must write activeStreamUrl before bumping.
    LaunchedEffect(playTriggerCounter.intValue, player) {
        val url = activeStreamUrl.value
        // A blank URL starts nothing. The counters aren't reset and the current playback stays as
        // it is.
        if (url.isBlank()) return@LaunchedEffect
        state.retryCount.intValue = 0
        state.stallCounter.intValue = 0
        // The start position applies only to a VOD and is used once. After the reset to 0, a later
        // start of the same title (a catch-up fallback or a replaced player) begins at 0 unless
        // playVod sets it again.
        val startMs = if (state.activeVodTitle.value != null) state.vodStartMs.longValue else 0L
        state.vodStartMs.longValue = 0L
        // Stopping and clearing before setSource makes each start begin from an empty playlist. A
        // throw anywhere in the sequence only puts its message into playerErrorText.
        runCatching {
            player.stop()
            player.clearMediaItems()
            player.setSource(url, startMs)
            player.prepare()
            player.playWhenReady = true
            player.play()
        }.onFailure { state.playerErrorText.value = "Wiedergabefehler: ${it.message}" }
        // A live channel that plays moves to the top of the recent list.
        val channel = activeChannel.value
        // Only a live start of the channel's own streamUrl counts. A failover address differs from
        // it, so it leaves the recent list unchanged.
        if (state.activeVodTitle.value == null && url == channel.streamUrl && channel.id.isNotEmpty()) {
            // Example: recent [b, a, c] and channel a give [a, b, c]. The list is cut to 30 ids.
            val recent = (listOf(channel.id) + state.recentIds.value.filter { it != channel.id }).take(30)
            state.recentIds.value = recent
            storage.setRecentIds(recent)
        }
    }

    // A blank text only clears the shown error and takes neither branch below.
    val onError: (String) -> Unit = { text ->
        state.playerErrorText.value = text
        val fallback = state.catchupFallbackUrl.value
        if (text.isNotBlank() && state.activeVodTitle.value != null && fallback != null) {
            // Catch-up: the next candidate address follows at once.
            state.catchupFallbackUrl.value = state.catchupQueue.removeFirstOrNull()
            // The old fallback plays now, and the queue's next address became the new fallback on
            // the line above.
            activeStreamUrl.value = fallback
            playTriggerCounter.intValue++
        } else if (text.isNotBlank() && state.activeVodTitle.value == null && state.retryCount.intValue >= 2 && LicenseManager.isPremium) {
            // Live: after the retries, another playlist's source of the same channel (more than one playlist is premium).
            val channel = activeChannel.value
            // The failing URL joins triedSources before alternatives are searched, so it can't be
            // chosen again.
            triedSources += activeStreamUrl.value
            // Failover is asked with the channel name, the failing URL and the active playlist id,
            // and the first untried candidate is taken.
            val alt = Failover.alternatives(channel.name, activeStreamUrl.value, activePlaylistId.value)
                .firstOrNull { it.url !in triedSources }
            // With no untried alternative, the error text simply stays on screen.
            if (alt != null) {
                triedSources += alt.url
                state.playerErrorText.value = "Ausweichquelle: ${alt.playlistName}"
                activeStreamUrl.value = alt.url
                playTriggerCounter.intValue++
            }
        }
    }
    // The health listener is built once per player, so it reads the handler and the URL through
    // these holders and sees their latest values, not those of the first composition.
    val latestOnError = rememberUpdatedState(onError)
    val latestUrl = rememberUpdatedState(activeStreamUrl.value)
    // Keyed on player: a new player gets a fresh listener, and the returned disposer is built from
    // that player and its listener.
    DisposableEffect(player) {
        val health = PlayerHealthListener({ state.isBuffering.value = it }, state.stallCounter, state.retryCount, latestOnError, player, latestUrl)
        player.addListener(health)
        PlayerListenerDisposer(player, health)
    }

    // Watchdog: a stream that buffers too long is prepared again.
    LaunchedEffect(player) {
        // The loop checks about once per second. The count grows only while the player wants to
        // play and is buffering, and a player reporting selfHealing is skipped. Example: from 0
        // after a start, the twentieth counted second stops, prepares and plays the same item
        // again.
        while (true) {
            delay(1_000L)
            if (!player.selfHealing && player.playWhenReady && player.playbackState == Player.STATE_BUFFERING) {
                state.stallCounter.intValue++
                if (state.stallCounter.intValue >= STALL_RESTART_SECONDS) {
                    state.stallCounter.intValue = 0
                    // Counted in PlayerDiag, where PlayerDiagnosticsOverlay reads it.
                    PlayerDiag.watchdogRestarts++
                    runCatching { player.stop(); player.prepare(); player.play() }
                }
            }
        }
    }

    // A null id ends the effect at once. A new id or player restarts the cycle, so the first save
    // comes 10 s after the start.
    LaunchedEffect(state.activeVodProgressId.value, player) {
        val id = state.activeVodProgressId.value ?: return@LaunchedEffect
        while (true) {
            delay(VOD_PROGRESS_SAVE_MS)
            saveVodPosition(player, id, storage)
        }
    }

    // The safe cast gives null when the context isn't a ComponentActivity, and then no lifecycle
    // observer is added.
    val activity = LocalContext.current as? ComponentActivity
    DisposableEffect(activity, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> runCatching { player.pause() }
                // Playing on start only when media items are loaded keeps a stopped and cleared
                // player idle when the app returns.
                Lifecycle.Event.ON_START -> if (player.mediaItemCount > 0) runCatching { player.play() }
                else -> {}
            }
        }
        activity?.lifecycle?.addObserver(observer)
        // Returns the disposer built from the activity and the observer. It runs when the activity
        // or player changes or the effect leaves composition.
        ObserverDisposable(activity, observer)
    }
}

/**
 * Ends fullscreen. A VOD or catch-up programme saves its position and stops; the live channel
 * takes the stream address again, and the live tab starts it when it shows.
 */
internal fun leaveFullscreen(state: PlayerBoxState, activeChannel: MutableState<TvChannel>, activeStreamUrl: MutableState<String>, storage: AppStorage) {
    // Closing the drawer and the track menu here means the next fullscreen opens without them.
    state.showQuickChannelDrawer.value = false
    state.showTrackMenu.value = false
    if (state.activeVodTitle.value != null) {
        // The position is read while the item is still loaded, before the player is stopped and
        // cleared below.
        state.activeVodProgressId.value?.let { saveVodPosition(state.player, it, storage) }
        state.activeVodTitle.value = null
        state.activeVodProgressId.value = null
        state.catchupQueue.clear()
        state.catchupFallbackUrl.value = null
        runCatching { state.player.stop(); state.player.clearMediaItems() }
        // Only the URL is written and the counter isn't bumped, so the start effect in
        // PlayerPlaybackEffects doesn't run here.
        activeStreamUrl.value = activeChannel.value.streamUrl
    }
    // Focus moves to the live tab's target before isFullscreen turns false.
    state.returnFocus?.let { runCatching { it.requestFocus() } }
    state.isFullscreen.value = false
}

/**
 * The video box. With [fullscreen] false it is the small picture of the live tab (OK turns it
 * fullscreen); with [fullscreen] true it fills its space and takes the keys (PlayerBoxKeyHandler,
 * VodScrubKeyHandler), shows the HUD, the number entry, the quick channel drawer, the track menu
 * and, when enabled, the player diagnostics. Back closes the drawer, else leaves fullscreen.
 */
@Composable
fun PlayerBox(
    state: PlayerBoxState,
    fullscreen: Boolean,
    liveChannels: MutableState<List<TvChannel>>,
    liveLayout: MutableState<LiveLayout>,
    epgMap: MutableState<Map<String, List<EpgProgram>>>,
    activeChannel: MutableState<TvChannel>,
    activeStreamUrl: MutableState<String>,
    playTriggerCounter: MutableIntState,
    storage: AppStorage,
    modifier: Modifier = Modifier,
) {
    val player = state.player
    val channel = activeChannel.value
    // Aspect modes are kept per VOD progress id while one is set, otherwise per channel id. A
    // catch-up programme without a progress id uses the channel's mode.
    val aspectKey = state.activeVodProgressId.value ?: channel.id
    // With no stored mode, the zoom setting picks 2 or 0 (Großaufnahme or Passend in
    // aspectModeLabels).
    val aspectMode = state.aspectMap.value[aspectKey] ?: if (storage.getZoomFillScreen()) 2 else 0
    if (!fullscreen) {
        Box(
            modifier
                .background(Color.Black)
                // The focus goes to the channel row before this box goes, or the screen's first
                // row takes it (and with it the category).
                .clickable { state.returnFocus?.let { runCatching { it.requestFocus() } }; state.isFullscreen.value = true; state.showFullscreenHud.value = true }
        ) {
            TiviPlayerSurface(player, Modifier.fillMaxSize(), aspectMode)
            PlayerStatusOverlay(state)
        }
        // The small box returns here, so the fullscreen keys, effects and Back handler below exist
        // only in fullscreen.
        return
    }
    val isVod = state.activeVodTitle.value != null
    // Remembered per state. The handler holds the state objects themselves, so it needs no rebuild
    // when their values change.
    val keyHandler = remember(state) {
        PlayerBoxKeyHandler(
            state.fullscreenFocusRequester,
            state.hudInteractionTick,
            state.showQuickChannelDrawer,
            state.showFullscreenHud,
            state.showTrackMenu,
            state.activeVodTitle,
            state.numberEntry
        )
    }
    val scrubPos = remember { mutableStateOf<Long?>(null) }
    val currentPos = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    // Rebuilt on each composition. Scrubbing is enabled only for a VOD with the HUD showing and a
    // known duration.
    val scrubHandler = VodScrubKeyHandler(
        isVod && state.showFullscreenHud.value && duration.longValue > 0,
        { state.hudInteractionTick.intValue++ },
        scrubPos,
        currentPos,
        duration,
        player
    )

    // Runs once when the fullscreen branch enters composition and moves key focus to the
    // fullscreen box.
    LaunchedEffect(Unit) { runCatching { state.fullscreenFocusRequester.requestFocus() } }
    // Any change of the HUD flag, the interaction tick or the drawer flag cancels the wait and
    // starts it again. While the drawer is open the HUD stays, and hiding the HUD also drops an
    // unfinished scrub position.
    LaunchedEffect(state.showFullscreenHud.value, state.hudInteractionTick.intValue, state.showQuickChannelDrawer.value) {
        if (state.showFullscreenHud.value && !state.showQuickChannelDrawer.value) {
            delay(HUD_TIMEOUT_MS)
            state.showFullscreenHud.value = false
            scrubPos.value = null
        }
    }
    LaunchedEffect(player, isVod) {
        // isVod is fixed for one run, and the effect restarts when it changes. So the position is
        // polled every 500 ms during a VOD and not at all for live.
        while (isVod) {
            currentPos.longValue = player.currentPosition
            duration.longValue = player.duration.coerceAtLeast(0L)
            delay(500L)
        }
    }
    // Each new digit changes the key and cancels the pending wait, so digits typed less than 1.5 s
    // apart form one number. Example: "12" tunes the twelfth visible channel, while "0" or a
    // number past the list tunes nothing but still clears the entry.
    LaunchedEffect(state.numberEntry.value) {
        val entry = state.numberEntry.value
        if (entry.isEmpty()) return@LaunchedEffect
        delay(NUMBER_ENTRY_DELAY_MS)
        val target = entry.toIntOrNull()?.let { visibleLiveChannels(liveChannels.value, liveLayout.value).getOrNull(it - 1) }
        state.numberEntry.value = ""
        if (target != null) {
            // SwitchToChannel builds the switch action, and the trailing call runs it at once.
            SwitchToChannel(target, storage, state.fullscreenFocusRequester, activeChannel, activeStreamUrl, playTriggerCounter, state.showQuickChannelDrawer)()
            state.showFullscreenHud.value = true
        }
    }
    // Back closes the innermost layer first: the track menu, then the drawer, each returning focus
    // to the fullscreen box. Only with both closed does Back leave fullscreen.
    BackHandler {
        if (state.showTrackMenu.value) {
            state.showTrackMenu.value = false
            runCatching { state.fullscreenFocusRequester.requestFocus() }
        } else if (state.showQuickChannelDrawer.value) {
            state.showQuickChannelDrawer.value = false
            runCatching { state.fullscreenFocusRequester.requestFocus() }
        } else {
            leaveFullscreen(state, activeChannel, activeStreamUrl, storage)
        }
    }

    // The track menu lies beside the key-handled box, so its rows keep Up and Down for themselves.
    Box(modifier.fillMaxSize()) {
    // The scrub handler sees each key first, and the PlayerBoxKeyHandler gets it only when the
    // scrub handler doesn't consume it. focusRequester and focusable make this box the node that
    // fullscreenFocusRequester focuses.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(state.fullscreenFocusRequester)
            .onKeyEvent { scrubHandler(it) || keyHandler(it) }
            .focusable()
    ) {
        TiviPlayerSurface(player, Modifier.fillMaxSize(), aspectMode)
        PlayerStatusOverlay(state)
        if (state.showFullscreenHud.value) {
            PlayerHud(state, channel, epgMap.value, isVod, currentPos, duration, scrubPos)
        }
        if (state.numberEntry.value.isNotEmpty()) {
            Text(
                state.numberEntry.value,
                Modifier.align(Alignment.TopEnd).padding(32.dp).background(Color(0xCC000000), RoundedCornerShape(12.dp)).padding(horizontal = 20.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Shown only while the showPlayerStats setting is on.
        if (AppTheme.showPlayerStats) PlayerDiagnosticsOverlay(player)
        // The drawer is live-only, so during a VOD it stays hidden even if its flag is set.
        if (state.showQuickChannelDrawer.value && !isVod) {
            QuickChannelDrawer(state, liveChannels, liveLayout, epgMap, activeChannel, activeStreamUrl, playTriggerCounter, storage)
        }
    }
    // A chosen mode is merged into the map under aspectKey, so the current VOD or channel keeps
    // it, and the whole map is persisted.
    if (state.showTrackMenu.value) {
        TrackMenuPanel(
            player = player,
            aspectMode = aspectMode,
            onAspect = { mode ->
                val map = state.aspectMap.value + (aspectKey to mode)
                state.aspectMap.value = map
                storage.setAspectMap(map)
            },
        )
    }
    }
}

/** Buffering spinner and the error text over the picture. */
@Composable
private fun BoxScope.PlayerStatusOverlay(state: PlayerBoxState) {
    if (state.isBuffering.value) {
        CircularProgressIndicator(Modifier.align(Alignment.Center).size(44.dp), color = getAppAccent())
    }
    // Both overlays are centered, so a visible error lies over the spinner.
    val error = state.playerErrorText.value
    if (error.isNotBlank()) {
        Text(
            error,
            Modifier.align(Alignment.Center).padding(24.dp).background(Color(0xCC000000), RoundedCornerShape(10.dp)).padding(12.dp),
            color = Red,
            fontSize = 14.sp
        )
    }
}

/** Resume time as "M:SS", or "H:MM:SS" from one hour on: 754000 ms gives "12:34". */
internal fun formatResume(ms: Long): String {
    // Negative times clamp to 0. Example: 3725000 ms is 3725 s, which reaches the hour form and
    // gives "1:02:05".
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** HUD over the lower part: channel, programme now and next and the clock, or the VOD position. */
@Composable
private fun BoxScope.PlayerHud(
    state: PlayerBoxState,
    channel: TvChannel,
    epg: Map<String, List<EpgProgram>>,
    isVod: Boolean,
    currentPos: MutableLongState,
    duration: MutableLongState,
    scrubPos: MutableState<Long?>,
) {
    // Rebuilt when the 24-hour setting changes, because the pattern comes from AppTheme.
    val timeFormat = remember(AppTheme.time24) { SimpleDateFormat(AppTheme.getTimePattern(), Locale.GERMAN) }
    var clock by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks about once per second, driving the clock text and the programme progress bar.
    LaunchedEffect(Unit) {
        while (true) {
            clock = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    Text(
        timeFormat.format(Date(clock)),
        Modifier.align(Alignment.TopEnd).padding(24.dp).background(Color(0x99000000), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
    Row(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000))))
            .padding(horizontal = 32.dp, vertical = 24.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Column(Modifier.weight(1f)) {
            if (isVod) {
                Text(state.activeVodTitle.value.orEmpty(), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(10.dp))
                // A pending scrub position replaces the play position, so the bar and the times
                // preview the seek target.
                val pos = scrubPos.value ?: currentPos.longValue
                val total = duration.longValue
                // Example: 1800000 ms of 7200000 ms fills a quarter of the bar. A duration of 0
                // shows an empty bar, and the bar turns amber while a scrub position is pending.
                LinearProgressIndicator(
                    progress = ConstantProgress(if (total > 0) (pos.toFloat() / total).coerceIn(0f, 1f) else 0f),
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape),
                    color = if (scrubPos.value != null) Amber else getAppAccent(),
                    trackColor = Color(0x66FFFFFF)
                )
                Spacer(Modifier.height(6.dp))
                Text("${formatResume(pos)} / ${formatResume(total)}", color = Color.LightGray, fontSize = 13.sp)
            } else {
                // Now and next are searched again only when the channel, the guide or the clock's
                // minute changes, not on every one-second tick.
                val (now, next) = remember(channel, epg, clock / 60_000L) { findNowAndNextProgram(epg, channel) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (channel.logoUrl.isNotBlank()) {
                        AsyncImage(model = channel.logoUrl, contentDescription = null, modifier = Modifier.size(48.dp), contentScale = ContentScale.Fit)
                        Spacer(Modifier.width(12.dp))
                    }
                    Text(channel.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (now != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "${timeFormat.format(Date(now.startMillis))} - ${timeFormat.format(Date(now.endMillis))}  ${now.title}",
                        color = getAppAccent(),
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    // Shows the elapsed share of the current programme: 15 minutes into a
                    // 60-minute programme gives 0.25. A zero-length programme divides by 1, and
                    // the result is clamped to 0..1.
                    LinearProgressIndicator(
                        progress = ProgressFraction(((clock - now.startMillis).toFloat() / (now.endMillis - now.startMillis).coerceAtLeast(1L)).coerceIn(0f, 1f)),
                        modifier = Modifier.fillMaxWidth().height(3.dp).clip(CircleShape),
                        color = getAppAccent(),
                        trackColor = Color(0x66FFFFFF)
                    )
                }
                if (next != null) {
                    Spacer(Modifier.height(4.dp))
                    Text("Danach: ${timeFormat.format(Date(next.startMillis))}  ${next.title}", color = Color.LightGray, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Spacer(Modifier.width(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The channel list tile is live-only, like the drawer it opens. The sound and picture
            // tile shows for both live and VOD.
            if (!isVod) {
                GlassFocusCard(
                    onClick = { state.showQuickChannelDrawer.value = true },
                    modifier = Modifier.width(110.dp).height(80.dp),
                    content = MainActivityContent.channelListTile
                )
            }
            GlassFocusCard(
                onClick = { state.showTrackMenu.value = true },
                modifier = Modifier.width(110.dp).height(80.dp),
                content = MainActivityContent.soundAndPictureTile
            )
        }
    }
}

/** Engine diagnostics, watchdog restarts and the last error, refreshed every second. */
@Composable
private fun BoxScope.PlayerDiagnosticsOverlay(player: TiviPlayer) {
    var text by remember { mutableStateOf("") }
    LaunchedEffect(player) {
        while (true) {
            // A throwing diagnostics() gives an empty engine part. The watchdog count always
            // follows, and the last error only when PlayerDiag holds one.
            text = runCatching { player.diagnostics() }.getOrDefault("") +
                "\nwatchdog-neustarts=${PlayerDiag.watchdogRestarts}" +
                (if (PlayerDiag.lastError.isNotBlank()) "\nletzter-fehler=${PlayerDiag.lastError}" else "")
            delay(1_000L)
        }
    }
    Text(
        text,
        Modifier.align(Alignment.TopStart).padding(16.dp).background(Color(0xB3000000), RoundedCornerShape(8.dp)).padding(10.dp),
        color = Color(0xFF7CFC9A),
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace
    )
}

/**
 * Quick channel drawer on the left of the fullscreen picture: all visible channels with numbers,
 * Right steps through the categories; every row shows the programme now. OK tunes a channel.
 */
@Composable
private fun BoxScope.QuickChannelDrawer(
    state: PlayerBoxState,
    liveChannels: MutableState<List<TvChannel>>,
    liveLayout: MutableState<LiveLayout>,
    epgMap: MutableState<Map<String, List<EpgProgram>>>,
    activeChannel: MutableState<TvChannel>,
    activeStreamUrl: MutableState<String>,
    playTriggerCounter: MutableIntState,
    storage: AppStorage,
) {
    val context = LocalContext.current
    // Index 0 means all visible channels; index n from 1 on means the category at n - 1.
    val drawerCat = remember { mutableIntStateOf(0) }
    val categories = remember(liveChannels.value, liveLayout.value) { orderedCategories(liveChannels.value, liveLayout.value, false) }
    // Clamped because the category list can shrink while the index stays. With 3 categories the
    // range is 0..3.
    val catIndex = drawerCat.intValue.coerceIn(0, categories.size)
    val drawerChannels = remember(catIndex, categories, liveChannels.value, liveLayout.value) {
        if (catIndex == 0) visibleLiveChannels(liveChannels.value, liveLayout.value)
        else channelsOfCategory(liveChannels.value, categories[catIndex - 1], liveLayout.value, false)
    }
    val epg = epgMap.value
    // The now/next lookup runs off the main thread. The map starts empty and is recomputed when
    // the drawer's channels or the guide change.
    val drawerNowNextState = produceState(emptyMap<String, Pair<EpgProgram?, EpgProgram?>>(), drawerChannels, epg) {
        value = withContext(Dispatchers.Default) { drawerNowNext(drawerChannels, epg) }
    }
    val timeFormat = remember(AppTheme.time24) { SimpleDateFormat(AppTheme.getTimePattern(), Locale.GERMAN) }
    val quickFocus = remember { FocusRequester() }
    val firstRowFocus = remember { FocusRequester() }
    // This is -1 when the tuned channel isn't in the shown list. The list then starts at the top
    // and the first row takes focus.
    val activeIndex = drawerChannels.indexOfFirst { it.id == activeChannel.value.id }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = activeIndex.coerceAtLeast(0))
    val row = DrawerChannelItemContent(
        drawerChannels,
        storage,
        quickFocus,
        drawerNowNextState,
        activeChannel,
        state.fullscreenFocusRequester,
        activeStreamUrl,
        playTriggerCounter,
        state.showQuickChannelDrawer,
        context,
        timeFormat,
        System.currentTimeMillis(),
        drawerCat
    )
    // Keyed on the channel list, so it runs on open and after each category change. It scrolls to
    // the active channel and waits one frame so the rows exist before focus is requested.
    LaunchedEffect(drawerChannels) {
        if (drawerChannels.isEmpty()) return@LaunchedEffect
        listState.scrollToItem(activeIndex.coerceAtLeast(0))
        withFrameNanos { }
        runCatching { (if (activeIndex >= 0) quickFocus else firstRowFocus).requestFocus() }
    }
    Column(
        Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .width(380.dp)
            .background(Color(0xF00A0F1C))
            .onKeyEvent {
                // Right steps to the next category, after the last one back to all channels.
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight) {
                    // Example: with 3 categories, index 3 steps to 4 % 4 = 0, back to all
                    // channels.
                    drawerCat.intValue = (catIndex + 1) % (categories.size + 1)
                    true
                } else false
            }
            .padding(12.dp)
    ) {
        Text(
            if (catIndex == 0) "Alle Sender" else categories[catIndex - 1],
            Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            color = getAppAccent(),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Keys join the channel id and the index, so a channel listed twice still gets two
            // distinct keys.
            items(drawerChannels.size, key = IndexedKeyFunction({ i, c -> "${(c as TvChannel).id}#$i" }, drawerChannels), contentType = ChannelContentType(drawerChannels)) { i ->
                Box(if (i == 0 && activeIndex < 0) Modifier.focusRequester(firstRowFocus) else Modifier) { row(this@items, i) }
            }
        }
    }
}
