/*
 * Holds the shared building blocks of the TV interface: color constants, two focus-aware
 * containers, rows and text built on them, a dialog frame and text field, an image loader for the
 * media server with a fallback lookup, and a focus retry helper. Each focus-aware container keeps
 * its own focused flag from onFocusChanged, derives background and border from it, and passes the
 * flag to its content lambda so children can restyle too. PlexImage turns a path into a full URL
 * carrying the token and swaps in fallback art at most once after a load error.
 * requestFocusOnceComposed is meant for focusRequester modifiers on lazy-list items that may not
 * be composed yet.
 */
package com.example.tiviplex

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val Red = Color(0xFFFF5252)
val Amber = Color(0xFFFFB300)
val Cyan = Color(0xFF00E5FF)
val Gold = Color(0xFFFFD54F)

/** Focusable card: dark glass, accent border and lighter fill while focused or selected. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GlassFocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = false,
    accent: Color = getAppAccent(),
    content: @Composable BoxScope.(Boolean) -> Unit
) {
    // The flag lives in this card, so each card tracks only its own focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // onFocusChanged comes before combinedClickable so it observes the focus target the clickable
    // adds. Focus beats selection: a focused card gets the lightest fill and a 2 dp accent border,
    // a selected one the middle fill and a 1 dp accent border, and any other the dark fill and a
    // faint 1 dp border.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF22314F) else if (isSelected) Color(0xFF182338) else Color(0xFF101827), shape)
            .border(if (focused) 2.dp else 1.dp, if (focused || isSelected) accent else Color(0x33FFFFFF), shape)
            .combinedClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { content(focused) }
}

/** List row that reports focus (onFocus) and clicks; long OK calls onLongClick. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FastFocusRow(
    isSelected: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    accent: Color = getAppAccent(),
    content: @Composable BoxScope.(Boolean) -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // onFocus fires only on the switch from unfocused to focused, because focused still holds the
    // old value when compared; focus events that repeat while focused do not call it again. Unlike
    // GlassFocusCard, an unfocused row draws no border, even when it is selected.
    Box(
        modifier = modifier
            .onFocusChanged { if (it.isFocused && !focused) onFocus(); focused = it.isFocused }
            .background(if (focused) accent.copy(alpha = 0.30f) else if (isSelected) Color(0xFF1A2740) else Color.Transparent, shape)
            .border(if (focused) 2.dp else 0.dp, if (focused) accent else Color.Transparent, shape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.CenterStart
    ) { content(focused) }
}

/** Row text that turns white and bold while its row is focused. */
@Composable
fun StatusText(focused: Boolean, text: String, fontSize: Int, weight: FontWeight, singleLine: Boolean) {
    // Int.MAX_VALUE lets multi-line text wrap without limit, and focus overrides the given weight
    // with Bold.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 12.dp),
        color = if (focused) Color.White else Color(0xFFB8C6DC),
        fontSize = fontSize.sp,
        fontWeight = if (focused) FontWeight.Bold else weight,
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        overflow = TextOverflow.Ellipsis
    )
}

/** One settings line: title, hint and the current value; OK changes it. */
@Composable
fun SettingRow(title: String, subtitle: String, value: String, onClick: () -> Unit) {
    GlassFocusCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) { focused ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = Color(0xFF8FA3BF), fontSize = 12.sp)
            }
            // Only the value takes the accent color on focus; the title and hint keep their
            // colors.
            Text(value, color = if (focused) getAppAccent() else Color(0xFFB8C6DC), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Small icon button of the reorder dialog. */
@Composable
fun ManageButton(icon: ImageVector, label: String, color: Color, onClickAction: () -> Unit, modifier: Modifier = Modifier) {
    // The button's accent color also tints the icon, and the label serves only as the icon's
    // content description.
    GlassFocusCard(onClick = onClickAction, modifier = modifier.size(40.dp), accent = color) {
        Icon(icon, contentDescription = label, tint = color, modifier = Modifier.size(22.dp))
    }
}

/** Modal dialog frame of the given width in dp; Back dismisses it. */
@Composable
fun DialogShell(onDismiss: () -> Unit, width: Int, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the column's own width set the dialog size instead of
    // the platform default.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .width(width.dp)
                .background(Color(0xFF0E1628), RoundedCornerShape(18.dp))
                .border(1.dp, Color(0x4400E5FF), RoundedCornerShape(18.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

/**
 * Labelled one-line text field for dialogs. Up and Down move the focus to the next control, as do
 * Left and Right when the cursor stands at the start or the end of the text.
 */
@Composable
fun DialogField(label: String, value: String, onValueChange: (String) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The field keeps its own TextFieldValue so the cursor position survives recomposition; it
    // starts with the cursor after the last character.
    var field by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // When the caller changes value from outside, the local copy is replaced and the cursor jumps
    // to the end; while typing the two texts stay equal, so the cursor is not reset mid-edit.
    if (field.text != value) field = TextFieldValue(value, TextRange(value.length))
    val focusManager = LocalFocusManager.current
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Color(0xFF8FA3BF), fontSize = 12.sp)
        // onValueChange is reported only when the text changes, so moving the cursor alone never
        // calls the caller.
        BasicTextField(
            value = field,
            onValueChange = { field = it; if (it.text != value) onValueChange(it.text) },
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
            cursorBrush = SolidColor(getAppAccent()),
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // selection.end is read as the cursor position for the edge checks below.
                    val cursor = field.selection.end
                    // Returning true consumes the key before the text field sees it. Up and Down
                    // always try to move focus, and Left and Right consume the key only when the
                    // cursor is at the edge and the move succeeds; otherwise the field moves the
                    // cursor.
                    when (e.key) {
                        Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                        Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                        // The && short-circuits, so focus moves only at the end: in "abc", Right
                        // with the cursor at 3 tries to move focus, while at 1 the field just
                        // moves the cursor.
                        Key.DirectionRight -> cursor >= field.text.length && focusManager.moveFocus(FocusDirection.Right)
                        Key.DirectionLeft -> cursor == 0 && focusManager.moveFocus(FocusDirection.Left)
                        else -> false
                    }
                }
                .background(Color(0xFF151E30), RoundedCornerShape(8.dp))
                .border(if (focused) 2.dp else 1.dp, if (focused) getAppAccent() else Color(0x33FFFFFF), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)
        )
    }
}

/**
 * Plex poster or thumb at width x height: a path gets the server and token, a full URL is used as
 * it is. When it fails, PlexFallbackArt looks up other art for the item's ratingKey.
 */
@Composable
fun PlexImage(
    url: String,
    serverUrl: String,
    token: String,
    width: Int,
    height: Int,
    contentScale: ContentScale,
    modifier: Modifier = Modifier
) {
    // Trailing slashes are trimmed so that a server URL ending in / and a path starting with / do
    // not join with a double slash.
    val base = serverUrl.trimEnd('/')
    // Any value starting with http, https included, is used as it is; any other value is treated
    // as a path and gets the token appended as a query parameter.
    val full = if (url.startsWith("http")) url else "$base$url?X-Plex-Token=$token"
    // model starts at the built URL and is reset whenever that URL changes, so a new image starts
    // without any earlier fallback.
    var model by remember(full) { mutableStateOf(full) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // On error, the digits after /library/metadata/ are taken as the rating key. The lookup runs
    // only while model still equals the original URL, so a failing fallback image starts no
    // further lookup, and a null result leaves the model unchanged.
    AsyncImage(
        model = ImageRequest.Builder(context).data(model).size(width, height).build(),
        contentDescription = null,
        contentScale = contentScale,
        modifier = modifier,
        onError = {
            val ratingKey = Regex("/library/metadata/(\\d+)").find(full)?.groupValues?.get(1)
            if (ratingKey != null && model == full) scope.launch { PlexFallbackArt.lookup(ratingKey, base, token)?.let { model = it } }
        }
    )
}

/**
 * Focuses the row of a lazy list that this requester is on once the row exists: it is composed only
 * when the list is laid out, and until then the request fails and is repeated.
 */
suspend fun FocusRequester.requestFocusOnceComposed() {
    // Retries every 100 ms while requestFocus throws and returns on the first success. It waits
    // forever if the target never appears, so callers guard it, and cancelling the caller's
    // coroutine ends it at the delay.
    while (runCatching { requestFocus() }.isFailure) delay(100)
}
