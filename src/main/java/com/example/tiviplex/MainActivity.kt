/*
 * Starts the TV app and holds the state that its screens share. MainActivity builds storage,
 * theme, licence and the Plex art client, then a RootState, and only then calls setContent,
 * because TiviPlexRoot reads that state from the activity during its first composition. RootState
 * keeps Compose states that the playlist, guide and activation jobs write into directly, so every
 * tab redraws from the same values. On first composition the root restores the caches, then
 * refreshes failover data on the IO dispatcher, then renews the licence. Until the restore
 * finishes nothing is drawn; after it, either the welcome screen or the sidebar and the selected
 * tab appear.
 */
package com.example.tiviplex

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The app's only activity: sets up storage, theme, licence and the Plex art client, then shows
 * the font-scaled root.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent; reading it any earlier throws, since lateinit has no
     * default value.
     */
    internal lateinit var state: RootState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val storage = AppStorage(this)
        // The theme has to be ready before setContent, because the root's font scale comes from
        // AppTheme during composition.
        AppTheme.init(storage)
        LicenseManager.init(this)
        PlexFallbackArt.client = OkHttpClient()
        PlexFallbackArt.clientId = storage.getPlexClientId()
        // This must come before setContent: TiviPlexRoot casts the context to MainActivity and
        // reads this field at once.
        state = RootState(storage)
        setContent(content = MainActivityContent.rootWithAppFontScale)
    }
}

/** The app state that the tabs, dialogs and jobs share. */
internal class RootState(val storage: AppStorage) {
    /**
     * Read from storage only here; after that, the dialog's callback writes both storage and this
     * state.
     */
    val disclaimerAccepted = mutableStateOf(storage.getDisclaimerAccepted())
    val playlistAccounts: MutableState<List<PlaylistAccount>> = mutableStateOf(emptyList())
    val activePlaylistId = mutableStateOf(storage.getActivePlaylistId())
    val liveChannels: MutableState<List<TvChannel>> = mutableStateOf(emptyList())
    val vodMovies: MutableState<List<VodItem>> = mutableStateOf(emptyList())
    val vodSeries: MutableState<List<VodItem>> = mutableStateOf(emptyList())
    val epgMap: MutableState<Map<String, List<EpgProgram>>> = mutableStateOf(emptyMap())
    val epgInput = mutableStateOf(storage.getEpgUrl())
    val liveLayout = mutableStateOf(storage.loadLiveLayout())
    /**
     * A channel whose five fields are all empty stands for "no channel"; cleared() writes the same
     * value.
     */
    val activeChannel = mutableStateOf(TvChannel("", "", "", "", ""))
    val activeStreamUrl = mutableStateOf("")
    /**
     * Each increment is a change that observers see even when activeStreamUrl is set to the string
     * it already holds, which on its own would not notify under mutableStateOf's equality check.
     */
    val playTriggerCounter: MutableIntState = mutableIntStateOf(0)
    /**
     * A non-empty title shows the loading modal; a null done text means the step is still running.
     */
    val loadingModalTitle = mutableStateOf("")
    val loadingModalDoneText = mutableStateOf<String?>(null)
    /**
     * Stays false until restore has picked a start channel; the root draws no content before that.
     */
    val restored = mutableStateOf(false)

    /**
     * Hands the shared states to the job, so the job writes its results straight into what the UI
     * observes.
     */
    suspend fun activate(context: Context, account: PlaylistAccount) =
        AccountActivationJob(account, context, storage, loadingModalTitle, loadingModalDoneText, playlistAccounts, liveChannels,
            vodMovies, vodSeries, epgInput, epgMap, liveLayout, activeChannel, activeStreamUrl, playTriggerCounter)()

    suspend fun mergeAll(context: Context) =
        loadMergedPlaylists(context, storage, loadingModalTitle, loadingModalDoneText, playlistAccounts, activePlaylistId,
            liveChannels, vodMovies, vodSeries, epgMap, activeChannel, liveLayout, activeStreamUrl, playTriggerCounter)

    /**
     * The guide URL is read when this is called, so an edit to epgInput applies on the next
     * refresh.
     */
    suspend fun refreshEpg(scope: CoroutineScope) =
        EpgRefresher(epgInput.value, loadingModalTitle, loadingModalDoneText, liveChannels, epgMap, storage)(scope)

    /** After settings cleared the stored providers and caches: nothing plays, the welcome screen shows. */
    fun cleared() {
        // Playlist accounts are not touched here; only the loaded content, the guide and the
        // playing channel are reset.
        liveChannels.value = emptyList(); vodMovies.value = emptyList(); vodSeries.value = emptyList(); epgMap.value = emptyMap()
        activeChannel.value = TvChannel("", "", "", "", ""); activeStreamUrl.value = ""
    }

    /**
     * Restores playlists, channels, movies, series and the guide from the caches, starts the last
     * or the first visible channel and reloads a stale guide. After the trial a merged list is not
     * used: the merge goes off and the active playlist loads alone, as switching the merge off does.
     */
    suspend fun restore(context: Context, scope: CoroutineScope) {
        // True only when merging is on and the user is not premium. For example, merge on and
        // premium gives false, so the merged cache loads as usual.
        val unmerge = storage.getMergePlaylists() && !LicenseManager.isPremium
        if (unmerge) storage.setMergePlaylists(false)
        val live = withContext(Dispatchers.IO) {
            playlistAccounts.value = PlaylistsLoader(storage)(scope)
            vodMovies.value = MoviesCacheLoader(storage)(scope)
            vodSeries.value = SeriesCacheLoader(storage)(scope)
            epgMap.value = loadEpgCache(storage)
            // With unmerge set, the merged live cache is skipped and the channel list stays empty
            // until activate reloads the active playlist.
            if (unmerge) emptyList() else LiveCacheLoader(storage)(scope)
        }
        activePlaylistId.value = storage.getActivePlaylistId()
        liveChannels.value = live
        // Looked up only when the theme option asks for it; an id that is no longer in the list
        // gives null, and the fallbacks below apply.
        val last = if (AppTheme.startWithLastChannel) live.firstOrNull { it.id == storage.getLastChannelId() } else null
        // The fallback order is the last channel, then the first channel the layout shows, then
        // the first channel at all, for when the layout shows none.
        val start = last ?: visibleLiveChannels(live, liveLayout.value).firstOrNull() ?: live.firstOrNull()
        if (start != null) {
            activeChannel.value = start
            activeStreamUrl.value = start.streamUrl
            // Bumping the counter asks the player to start this URL.
            playTriggerCounter.intValue += 1
        }
        // Set before activation or the guide refresh, so the screen appears while those jobs are
        // still running.
        restored.value = true
        val active = playlistAccounts.value.find { it.id == activePlaylistId.value }
        // If unmerge is set but the active id matches no account, the else branch runs with an
        // empty list and no guide refresh starts either.
        if (unmerge && active != null) activate(context, active)
        else if (live.isNotEmpty() && epgInput.value.isNotBlank() && !storage.isEpgCacheValid()) {
            refreshEpg(scope)
        }
    }
}

/**
 * The label doubles as the flag: non-null for the three premium tabs, and it is the text on the
 * lock screen.
 */
private fun premiumFeature(tab: NavTab): String? =
    tab.label.takeIf { tab == NavTab.MOVIES || tab == NavTab.SERIES || tab == NavTab.CLOUD }

/**
 * Disclaimer until accepted, the welcome screen while there is no provider, else the sidebar and
 * the selected tab.
 */
@Composable
fun TiviPlexRoot() {
    // The cast fails if this composable is hosted by any other activity.
    val state = (LocalContext.current as MainActivity).state
    val storage = state.storage
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = rememberPlayerBoxState(storage)
    PlayerPlaybackEffects(player, state.activeChannel, state.activeStreamUrl, state.playTriggerCounter, state.activePlaylistId, storage)
    // The keyed Unit runs once while the root stays composed; restore finishes before the failover
    // work and the licence renewal start.
    LaunchedEffect(Unit) {
        state.restore(context, this)
        // Failover: the active list's snapshot when it is missing or a day old, then the index of all lists.
        withContext(Dispatchers.IO) {
            state.playlistAccounts.value.find { it.id == state.activePlaylistId.value }?.let {
                // Only the active list is snapshotted, using the channels that restore has just
                // put in place.
                if (Failover.needsSnapshot(context, it.id)) Failover.saveSnapshot(context, it.id, it.name, state.liveChannels.value)
            }
            FailoverRebuilder(context, state.playlistAccounts.value)(this)
        }
        LicenseManager.renewIfDue()
    }
    Box(Modifier.fillMaxSize().background(Color(0xFF060911))) {
        when {
            // playlistAccounts starts out empty, so without this case the welcome screen would
            // flash during the restore.
            !state.restored.value -> {}
            state.playlistAccounts.value.isEmpty() -> WelcomeScreen { account ->
                savePlaylistAccount(storage, state.playlistAccounts, state.activePlaylistId, account)
                // The account is saved first, then loaded in the root's scope, so its loading
                // modal draws over the main screen that follows.
                scope.launch { state.activate(context, account) }
            }
            else -> MainScreen(state, player)
        }
        // Drawn last inside the Box, so it sits above the welcome or main screen.
        if (state.loadingModalTitle.value.isNotEmpty()) LoadingModal(state.loadingModalTitle, state.loadingModalDoneText)
    }
    // Placed outside the Box, so it shows over everything while the restore goes on underneath.
    if (!state.disclaimerAccepted.value) {
        LegalDisclaimerDialog {
            storage.setDisclaimerAccepted(true)
            state.disclaimerAccepted.value = true
        }
    }
}

@Composable
private fun MainScreen(state: RootState, player: PlayerBoxState) {
    // Remembered here, so the tab resets to live TV whenever MainScreen leaves composition and
    // comes back.
    val tab = remember { mutableStateOf(NavTab.LIVE_TV) }
    val sidebarOpen = remember { mutableStateOf(false) }
    val openSidebar = { sidebarOpen.value = true }
    Row(Modifier.fillMaxSize()) {
        if (sidebarOpen.value) {
            // Choosing a tab also closes the sidebar, which lets the lock screen's effect below
            // take focus.
            Sidebar(tab.value, onSelect = { tab.value = it; sidebarOpen.value = false }, onClose = { sidebarOpen.value = false })
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            val feature = premiumFeature(tab.value)
            if (feature != null && !LicenseManager.isPremium) {
                val lockFocus = remember { FocusRequester() }
                // Focus moves to the lock screen only once the sidebar is closed; the 100 ms delay
                // gives the requester time to attach, and a failed request is ignored.
                LaunchedEffect(tab.value, sidebarOpen.value) { if (!sidebarOpen.value) { delay(100); try { lockFocus.requestFocus() } catch (_: Exception) {} } }
                PremiumLockedScreen(feature, lockFocus, openSidebar)
            } else {
                TabContent(tab.value, state, player, sidebarOpen.value, openSidebar)
            }
        }
    }
    // Drawn after the Row at full size, so the fullscreen player covers the sidebar and the tab.
    if (player.isFullscreen.value) {
        PlayerBox(player, true, state.liveChannels, state.liveLayout, state.epgMap, state.activeChannel, state.activeStreamUrl,
            state.playTriggerCounter, state.storage, Modifier.fillMaxSize())
    }
}

@Composable
private fun Sidebar(current: NavTab, onSelect: (NavTab) -> Unit, onClose: () -> Unit) {
    val first = remember { FocusRequester() }
    // Only the current tab's row carries this requester; the short delay lets it attach before
    // focus is requested.
    LaunchedEffect(Unit) { delay(50); try { first.requestFocus() } catch (_: Exception) {} }
    Column(
        Modifier
            .width(260.dp)
            .fillMaxHeight()
            .background(Color(0xFF0B1220))
            .padding(vertical = 24.dp, horizontal = 12.dp)
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && (e.key == Key.DirectionRight || e.key == Key.Back)) { onClose(); true } else false
            },
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("TiviPlex", color = getAppAccent(), fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp, bottom = 12.dp))
        NavTab.entries.forEach { t ->
            FastFocusRow(
                isSelected = t == current,
                onFocus = {},
                onClick = { onSelect(t) },
                modifier = Modifier.fillMaxWidth().height(46.dp).then(if (t == current) Modifier.focusRequester(first) else Modifier)
            ) { focused ->
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(t.icon, contentDescription = null, tint = if (focused || t == current) getAppAccent() else Color.White, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(t.label, color = Color.White, fontSize = 14.sp)
                }
            }
        }
        Spacer(Modifier.weight(1f))
        Text(LicenseManager.statusText(), color = Color(0xFF8FA3BF), fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/** The loading modal: the running step's title, then the result with an OK button. */
@Composable
private fun LoadingModal(title: MutableState<String>, doneText: MutableState<String?>) {
    val ok = remember { FocusRequester() }
    val done = doneText.value
    // Keyed on the result text, so the OK button takes focus as soon as a result arrives.
    LaunchedEffect(done) { if (done != null) { delay(100); try { ok.requestFocus() } catch (_: Exception) {} } }
    // Dismissing works only after the result is shown; while a step runs, the modal cannot be
    // closed.
    DialogShell(onDismiss = { if (done != null) title.value = "" }, width = 560) {
        Text(title.value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (done == null) {
            CircularProgressIndicator(color = getAppAccent())
        } else {
            Text(done, color = getAppAccent(), fontSize = 14.sp)
            Button(
                onClick = { title.value = ""; doneText.value = null },
                modifier = Modifier.focusRequester(ok),
                colors = ButtonDefaults.buttonColors(containerColor = getAppAccent()),
                content = MainActivityContent.okLabel
            )
        }
    }
}

@Composable
private fun TabContent(tab: NavTab, state: RootState, player: PlayerBoxState, sidebarOpen: Boolean, openSidebar: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val storage = state.storage
    // A new requester for each tab, so the settings focus never points at a node from another tab.
    val focus = remember(tab) { FocusRequester() }
    val trailer = remember(player) {
        TrailerPlayerStates(state.loadingModalTitle, state.loadingModalDoneText, player.activeVodTitle, player.activeVodProgressId,
            player.vodStartMs, state.activeStreamUrl, state.playTriggerCounter, player.isFullscreen, player.showFullscreenHud)
    }
    // Every VOD play goes through the shared URL and counter, the same path that live channels
    // use.
    val playStream: (String, String, String, Long) -> Unit = { title, url, progressId, startMs ->
        player.playVod(title, url, progressId, startMs, state.activeStreamUrl, state.playTriggerCounter)
    }
    when (tab) {
        NavTab.LIVE_TV -> LiveTvUltraFastScreen(
            state.liveChannels, state.liveLayout, state.epgMap, state.activeChannel, state.activeStreamUrl, state.playTriggerCounter,
            state.playlistAccounts, state.activePlaylistId, storage, player, openSidebar
        )
        NavTab.MOVIES, NavTab.SERIES -> VodTabScreen(
            if (tab == NavTab.MOVIES) state.vodMovies else state.vodSeries, tab == NavTab.SERIES, storage,
            state.playlistAccounts, state.activePlaylistId, playStream, trailer, openSidebar
        )
        NavTab.CLOUD -> PlexOnDemandHubScreen(storage, playStream, trailer, openSidebar)
        NavTab.SEARCH -> UniversalSearchScreen(
            state.liveChannels, state.vodMovies, state.vodSeries, storage, state.playlistAccounts, state.activePlaylistId,
            onPlayChannel = {
                ChannelSelectAction(it, storage, state.activeChannel, state.activeStreamUrl, state.playTriggerCounter, player.showFullscreenHud)()
                player.isFullscreen.value = true
            },
            onPlayStream = playStream, trailer = trailer, onOpenSidebar = openSidebar
        )
        NavTab.SETTINGS -> {
            LaunchedEffect(sidebarOpen) { if (!sidebarOpen) { delay(100); try { focus.requestFocus() } catch (_: Exception) {} } }
            SettingsScreen(
                storage, state.playlistAccounts, state.activePlaylistId, state.liveChannels, state.liveLayout, state.epgInput,
                focus, openSidebar,
                onActivateAccount = { scope.launch { state.activate(context, it) } },
                onMergeAll = { scope.launch { state.mergeAll(context) } },
                onRefreshEpg = { scope.launch { state.refreshEpg(this) } },
                onClearAll = { state.cleared() }
            )
        }
    }
}
