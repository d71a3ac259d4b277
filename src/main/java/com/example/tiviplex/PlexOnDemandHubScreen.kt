/*
 * Drives the Plex tab: sign-in, choosing a library section, and paging that section's titles into
 * a poster grid. The composable owns every piece of state as a MutableState holder and passes the
 * holders to top-level functions, which write to them directly instead of returning values.
 * Opening a section clears the items and fetches the first page, while plexLoadMore fetches
 * further pages only when its guards allow. Both go through launchPlexPage, which uses the current
 * item count as the offset and drops a result if the section or item count changed meanwhile.
 * plexPageLoaded then stores the collected genres on the matching section and clears the loading
 * flag.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Items per page of a Plex section. */
private const val PLEX_PAGE_SIZE = 50

/** Sort modes of a Plex section with their labels. */
private val plexSortModes = listOf(
    "recentlyAdded" to "Neu hinzugefügt",
    "title" to "Titel A-Z",
    "year" to "Jahr",
    "rating" to "Bewertung",
)

/** Plex sort query of the current sort mode; unknown modes sort by date added, newest first. */
fun plexSortQuery(sortMode: MutableState<String>): String = when (sortMode.value) {
    "title" -> "titleSort:asc"
    "year" -> "year:desc"
    "rating" -> "audienceRating:desc"
    else -> "addedAt:desc"
}

/** Genre chip click: picks the genre, or clears the filter when it is already picked. */
fun toggleGenre(selectedGenre: MutableState<String?>, genre: String) {
    // Comparing with the current value makes a second click on the same chip clear the filter, so
    // picking "Drama" twice goes from "Drama" to null.
    selectedGenre.value = if (selectedGenre.value == genre) null else genre
}

/** Shows the 4-digit plex.tv code, or hides it with null. */
fun setPlexPinCode(plexPinCode: MutableState<String?>, code: String?) {
    // The panel draws the code only while this holds a non-null value, so null removes it from the
    // screen.
    plexPinCode.value = code
}

/** Sets the status line of the Plex sign-in. */
fun setPlexStatus(plexStatusText: MutableState<String>, text: String) {
    plexStatusText.value = text
}

/** Completion of a page load: stores the genres on their section and clears the loading flag. */
private fun plexPageLoaded(
    sections: MutableState<List<PlexSectionInfo>>,
    isLoadingPage: MutableState<Boolean>,
): (List<String>, String, String?) -> Unit = { genres, key, _ ->
    sections.value = sections.value.map { sec -> if (sec.key == key) sec.copy(genres = genres) else sec }
    isLoadingPage.value = false
}

/**
 * Fetches the page of section key from currentItems.size on and appends it (ids kept unique). A
 * result that arrives after the section changed or the items were reset is dropped without a call.
 */
private fun launchPlexPage(
    scope: CoroutineScope,
    serverUrl: String,
    token: String,
    key: String,
    sortQuery: String,
    selectedSectionKey: MutableState<String?>,
    currentItems: MutableState<List<CloudMovie>>,
    totalItemsInSection: MutableIntState,
    onLoaded: (List<String>, String, String?) -> Unit,
) {
    // The offset is read before launching, so it is the list size at call time. It is both the
    // start index sent to the server and the value the staleness check compares against. With 50
    // items loaded, the request starts at 50.
    val offset = currentItems.value.size
    scope.launch {
        // The PlexSectionInfo is built from the key alone, with the other two fields left empty.
        val (page, total) = fetchPlexSectionPage(serverUrl, token, PlexSectionInfo(key, "", ""), sortQuery, offset, PLEX_PAGE_SIZE)
        // If another section was selected, or a reload emptied the list while the request ran, the
        // page is discarded. For example, a reload sets the size to 0, which no longer equals an
        // offset of 50. onLoaded is not called in that case.
        if (selectedSectionKey.value != key || currentItems.value.size != offset) return@launch
        // distinctBy keeps the first occurrence, so an item already in the list wins over a repeat
        // in the new page. The list can therefore grow by fewer than PLEX_PAGE_SIZE items.
        val merged = (currentItems.value + page).distinctBy { it.id }
        currentItems.value = merged
        // An empty page ends the paging even when the server announced more.
        totalItemsInSection.intValue = if (page.isEmpty()) merged.size else total
        // Genres come from all merged items, not just the new page. Each genre string is split on
        // ", ", so "Action, Drama" yields two entries. Blank entries are dropped, then the rest
        // are deduplicated and sorted alphabetically.
        val genres = merged.flatMap { it.genres.split(", ") }.filter { it.isNotBlank() }.distinct().sorted()
        // The error text is set only when the very first page comes back empty; an empty later
        // page passes null. plexPageLoaded ignores this third argument.
        onLoaded(genres, key, if (page.isEmpty() && offset == 0) "Keine Titel geladen" else null)
    }
}

/**
 * Loads the next page of the selected section in the current sort and appends it. Past the first
 * page it does nothing while a page loads or when all items are there. onLoaded gets the genres of
 * the items so far, the section key and an error text (null when titles came); it clears the
 * loading flag.
 */
fun plexLoadMore(
    scope: CoroutineScope,
    serverUrl: String,
    token: String,
    selectedSectionKey: MutableState<String?>,
    sortMode: MutableState<String>,
    currentItems: MutableState<List<CloudMovie>>,
    totalItemsInSection: MutableIntState,
    isLoadingPage: MutableState<Boolean>,
    onLoaded: (List<String>, String, String?) -> Unit,
) {
    // With no section selected (the "Weiterschauen" view), nothing is loaded.
    val key = selectedSectionKey.value ?: return
    val offset = currentItems.value.size
    // The guard applies only past the first page, so offset 0 goes ahead even if the loading flag
    // is still set. With 50 of 50 loaded it returns. With 50 of 120 loaded and nothing in flight,
    // it loads the next page.
    if (offset > 0 && (isLoadingPage.value || offset >= totalItemsInSection.intValue)) return
    // The flag is set before the coroutine starts, so a second near-end trigger that arrives
    // before the page lands is rejected by the check above.
    isLoadingPage.value = true
    // The sort query is read from sortMode at call time, so later pages use the sort the section
    // was opened with, unless the mode changed without a reload.
    launchPlexPage(scope, serverUrl, token, key, plexSortQuery(sortMode), selectedSectionKey, currentItems, totalItemsInSection, onLoaded)
}

/** Loads the next page when the grid nears its end; the genres land on the section. */
fun loadNextPageIfNeeded(
    scope: CoroutineScope,
    isLoadingPage: MutableState<Boolean>,
    selectedSectionKey: MutableState<String?>,
    currentItems: MutableState<List<CloudMovie>>,
    totalItemsInSection: MutableIntState,
    sections: MutableState<List<PlexSectionInfo>>,
    serverUrl: String,
    token: String,
    sortMode: MutableState<String>,
) {
    // plexPageLoaded is passed as the callback, so the genres end up on the section entry and the
    // loading flag is cleared when the page arrives.
    plexLoadMore(scope, serverUrl, token, selectedSectionKey, sortMode, currentItems, totalItemsInSection, isLoadingPage, plexPageLoaded(sections, isLoadingPage))
}

/**
 * Opens section key from its first page in sortQuery (the sortMode in effect): clears the genre
 * filter and the items loaded so far.
 */
fun plexOnDemandHubScreenLoadSection(
    scope: CoroutineScope,
    selectedSectionKey: MutableState<String?>,
    sortMode: MutableState<String>,
    selectedGenre: MutableState<String?>,
    serverUrl: String,
    token: String,
    isLoadingPage: MutableState<Boolean>,
    currentItems: MutableState<List<CloudMovie>>,
    totalItemsInSection: MutableIntState,
    sections: MutableState<List<PlexSectionInfo>>,
    key: String,
    sortQuery: String,
) {
    DebugLog.add("Plex-Mediathek $key, Sortierung ${sortMode.value}")
    // The key is set before the fetch launches, so launchPlexPage's staleness check compares
    // against this section and drops pages still in flight for the previous one.
    selectedSectionKey.value = key
    // The genre filter is cleared because the genre chips come from the section being opened.
    selectedGenre.value = null
    // While this is true and the list is empty, the grid area shows "Lade Titel..." instead of
    // "Keine Titel gefunden.".
    isLoadingPage.value = true
    // Emptying the list makes the new request start at offset 0. It also makes any older in-flight
    // page fail its size check, unless that page also started at 0.
    currentItems.value = emptyList()
    // Until the first page arrives, the header reads "0 / 0".
    totalItemsInSection.intValue = 0
    launchPlexPage(scope, serverUrl, token, key, sortQuery, selectedSectionKey, currentItems, totalItemsInSection, plexPageLoaded(sections, isLoadingPage))
}

/**
 * The Plex tab: sign-in (4-digit code from plex.tv, or server URL and token typed in), then the
 * sections with "Weiterschauen", sort modes, genre chips and the poster grid that loads its pages
 * while it scrolls. A movie opens its details, a show the CloudDetail screen.
 */
@Composable
fun PlexOnDemandHubScreen(
    storage: AppStorage,
    onPlayStream: (String, String, String, Long) -> Unit,
    trailer: TrailerPlayerStates,
    onOpenSidebar: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The server URL and token are seeded from storage once; afterwards only the sign-in callback
    // changes them.
    var serverUrl by remember { mutableStateOf(storage.getMediaServerUrl()) }
    var token by remember { mutableStateOf(storage.getMediaServerToken()) }
    val showSetup = remember { mutableStateOf(false) }
    val selectedCloudForDetail = remember { mutableStateOf<CloudMovie?>(null) }
    val sections = remember { mutableStateOf<List<PlexSectionInfo>>(emptyList()) }
    val continueWatching = remember { mutableStateOf<List<CloudMovie>>(emptyList()) }
    val selectedSectionKey = remember { mutableStateOf<String?>(null) }
    val sortMode = remember { mutableStateOf("recentlyAdded") }
    val selectedGenre = remember { mutableStateOf<String?>(null) }
    val isLoadingPage = remember { mutableStateOf(false) }
    val currentItems = remember { mutableStateOf<List<CloudMovie>>(emptyList()) }
    val totalItemsInSection = remember { mutableIntStateOf(0) }
    val firstFocus = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    // Both values must be non-blank, otherwise the sign-in panel is shown instead of the sections.
    val connected = serverUrl.isNotBlank() && token.isNotBlank()
    val detail = selectedCloudForDetail.value

    // Keyed on server and token, so connecting to another server fetches its sections again.
    LaunchedEffect(serverUrl, token) {
        if (connected) sections.value = fetchPlexSections(serverUrl, token)
    }
    // Reloaded after details close, so what was just watched shows up.
    LaunchedEffect(serverUrl, token, detail == null) {
        // Only the first entry for each id is kept.
        if (connected && detail == null) continueWatching.value = fetchPlexContinueWatching(serverUrl, token).distinctBy { it.id }
    }

    Box(modifier = Modifier.fillMaxSize().onKeyEvent(LeftMovesFocusOrSidebar(fm, onOpenSidebar))) {
        // An open detail screen takes precedence over both sign-in and the grid, and isSeries
        // picks which detail screen is shown. Once selectedCloudForDetail returns to null, the
        // continue-watching effect above runs again.
        if (detail != null) {
            if (detail.isSeries) CloudDetailScreen(detail, storage, serverUrl, token, selectedCloudForDetail, onPlayStream, trailer)
            else PlexMovieDetailScreen(detail, storage, serverUrl, token, selectedCloudForDetail, onPlayStream, trailer)
        } else if (!connected || showSetup.value) {
            // showSetup lets a connected user reopen sign-in through "Plex-Server ändern". A
            // successful connect clears it and the new URL and token restart both effects.
            PlexSignInPanel(storage, serverUrl, token) { url, tok ->
                serverUrl = url
                token = tok
                showSetup.value = false
            }
        } else {
            // Keyed on Unit, this runs each time this branch enters composition, for example after
            // a detail screen or the sign-in panel closes.
            LaunchedEffect(Unit) { firstFocus.requestFocusOnceComposed() }
            val sectionKey = selectedSectionKey.value
            val sectionList = sections.value
            val sectionGenres = sectionList.find { it.key == sectionKey }?.genres.orEmpty()
            val genre = selectedGenre.value
            // With no section selected, the continue-watching list is shown. A genre filter keeps
            // items whose genre string, split on ", ", contains the exact genre, and it only
            // covers items loaded so far.
            val displayedItems = when {
                sectionKey == null -> continueWatching.value
                genre == null -> currentItems.value
                else -> currentItems.value.filter { genre in it.genres.split(", ") }
            }
            Row(modifier = Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                LazyColumn(modifier = Modifier.width(220.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    item {
                        FastFocusRow(
                            isSelected = sectionKey == null,
                            onFocus = PlexNoopClick,
                            onClick = { selectedSectionKey.value = null; selectedGenre.value = null },
                            modifier = Modifier.fillMaxWidth().height(40.dp).focusRequester(firstFocus),
                        ) { MainActivityContent.continueWatchingHeader(this) }
                    }
                    // Items are keyed by section key, so each row keeps its identity if the
                    // section list is replaced.
                    items(sectionList.size, key = { sectionList[it].key }) { i ->
                        PlexSectionItemContent(sectionList[i], scope, serverUrl, token, selectedSectionKey, sortMode, selectedGenre, isLoadingPage, currentItems, totalItemsInSection, sections)
                    }
                    item {
                        FastFocusRow(isSelected = false, onFocus = PlexNoopClick, onClick = { showSetup.value = true }, modifier = Modifier.fillMaxWidth().height(40.dp)) { focused ->
                            StatusText(focused, "Plex-Server ändern", 12, FontWeight.Normal, true)
                        }
                    }
                }
                Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val title = if (sectionKey == null) "Weiterschauen" else sectionList.find { it.key == sectionKey }?.title.orEmpty()
                    // For a section, the header shows loaded items over the server total, for
                    // example "50 / 120", whatever genre filter is applied.
                    val count = if (sectionKey == null) "${displayedItems.size}" else "${currentItems.value.size} / ${totalItemsInSection.intValue}"
                    Text("$title ($count)", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (sectionKey != null) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(plexSortModes.size) { i ->
                                val (mode, label) = plexSortModes[i]
                                // The click sets the mode first, so plexSortQuery reads the new
                                // mode, then reloads the section from its first page with the
                                // genre filter cleared.
                                GlassFocusCard(
                                    onClick = {
                                        sortMode.value = mode
                                        plexOnDemandHubScreenLoadSection(scope, selectedSectionKey, sortMode, selectedGenre, serverUrl, token, isLoadingPage, currentItems, totalItemsInSection, sections, sectionKey, plexSortQuery(sortMode))
                                    },
                                    isSelected = sortMode.value == mode,
                                    accent = Amber,
                                ) { Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = if (sortMode.value == mode) Amber else Color.White, fontSize = 11.sp) }
                            }
                        }
                        // The chips appear only after a page load has stored genres on this
                        // section.
                        if (sectionGenres.isNotEmpty()) {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                items(sectionGenres.size, key = GenreKeyLookup({ it!! }, sectionGenres), contentType = GenreTypeLookup(GenreNullType, sectionGenres)) { index ->
                                    GenreItem(index, sectionGenres, selectedGenre)
                                }
                            }
                        }
                    }
                    // Loading wins over the other empty-state messages, so an empty section shows
                    // "Lade Titel..." until its first page returns.
                    if (displayedItems.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                when {
                                    isLoadingPage.value -> "Lade Titel..."
                                    sectionKey == null -> "Nichts zum Weiterschauen."
                                    else -> "Keine Titel gefunden."
                                },
                                color = Color.LightGray, fontSize = 15.sp,
                            )
                        }
                    } else {
                        // The grid has a fixed five columns. plexGridItems receives the paging
                        // state so that cards near the end can request the next page.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(5),
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            plexGridItems(
                                displayedItems, scope, serverUrl, token, { selectedCloudForDetail.value = it },
                                isLoadingPage, selectedSectionKey, currentItems, totalItemsInSection, sections, sortMode, storage,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Plex sign-in: "Mit Plex-Code anmelden" asks plex.tv for a 4-digit code (pollPlexPin shows it and
 * the status), or the server URL and token are typed in and saved. onConnected gets both.
 */
@Composable
private fun PlexSignInPanel(storage: AppStorage, serverUrl: String, token: String, onConnected: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val plexStatusText = remember { mutableStateOf("") }
    val plexPinCode = remember { mutableStateOf<String?>(null) }
    // pinJob is checked before launching, so further clicks while a code is being polled do not
    // start a second poll.
    var pinJob by remember { mutableStateOf<Job?>(null) }
    var urlInput by remember { mutableStateOf(serverUrl) }
    var tokenInput by remember { mutableStateOf(token) }
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 120.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Plex verbinden", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        GlassFocusCard(
            onClick = {
                if (pinJob?.isActive != true) {
                    pinJob = scope.launch {
                        // If onTokenSaved runs before onServerUrlSaved, the fresh token is passed
                        // to onConnected; otherwise the typed token is passed.
                        var newToken = tokenInput
                        pollPlexPin(
                            storage.getPlexClientId(),
                            onTokenSaved = {
                                newToken = it
                                tokenInput = it
                                storage.setMediaServerToken(it)
                            },
                            onServerUrlSaved = {
                                urlInput = it
                                storage.setServerType(MediaServerType.PLEX)
                                storage.setMediaServerUrl(it)
                                onConnected(it, newToken)
                            },
                            plexStatusText = plexStatusText,
                            plexPinCode = plexPinCode,
                        )
                    }
                }
            },
            modifier = Modifier.focusRequester(firstFocus),
            accent = Amber,
        ) { Text("Mit Plex-Code anmelden", modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        // The code is shown in large type only while pollPlexPin holds a value here.
        plexPinCode.value?.let { code ->
            Text(code, color = Amber, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold)
        }
        if (plexStatusText.value.isNotBlank()) Text(plexStatusText.value, color = Color.LightGray, fontSize = 14.sp)
        Text("Oder Server und Token eingeben:", color = Color(0xFF8FA3BF), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        DialogField("Server-URL (z. B. http://192.168.1.10:32400)", urlInput) { urlInput = it }
        DialogField("X-Plex-Token", tokenInput) { tokenInput = it }
        GlassFocusCard(
            onClick = {
                val url = urlInput.trim().removeSuffix("/")
                val tok = tokenInput.trim()
                if (url.isNotBlank() && tok.isNotBlank()) {
                    storage.setServerType(MediaServerType.PLEX)
                    storage.setMediaServerUrl(url)
                    storage.setMediaServerToken(tok)
                    onConnected(url, tok)
                } else {
                    // Nothing is saved unless both fields are filled; the message appears in the
                    // status line below the code button.
                    setPlexStatus(plexStatusText, "Bitte Server-URL und Token eingeben.")
                }
            },
        ) { Text("Speichern & verbinden", modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
}
