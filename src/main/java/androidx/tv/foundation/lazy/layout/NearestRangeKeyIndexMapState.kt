package androidx.tv.foundation.lazy.layout

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.LazyLayoutIntervalContent
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue

@OptIn(ExperimentalFoundationApi::class)
internal class NearestRangeKeyIndexMapState(
    firstVisibleItemIndex: () -> Int,
    slidingWindowSize: () -> Int,
    extraItemCount: () -> Int,
    content: () -> LazyLayoutIntervalContent<*>,
) {

    // state used to calculate and store the new nearest range
    private val nearestRangeState by derivedStateOf {
        // If the list cannot fill the window plus the extra items on both sides, every item is in
        // range. For example, 30 items with window 30 and extra 100 gives 0 until 30.
        if (content().itemCount < extraItemCount() * 2 + slidingWindowSize()) {
            0 until content().itemCount
        } else {
            // Only large lists take a window computed around the first visible item.
            calculateNearestItemsRange(
                firstVisibleItemIndex(),
                slidingWindowSize(),
                extraItemCount()
            )
        }
    }
}

/**
 * The window of [slidingWindowSize] items that holds [firstVisibleItem], widened by
 * [extraItemCount] on both sides and starting at 0 at the latest.
 */
private fun calculateNearestItemsRange(
    firstVisibleItem: Int,
    slidingWindowSize: Int,
    extraItemCount: Int
): IntRange {
    val slidingWindowStart = slidingWindowSize * (firstVisibleItem / slidingWindowSize)
    val start = maxOf(slidingWindowStart - extraItemCount, 0)
    val end = slidingWindowStart + slidingWindowSize + extraItemCount
    return start until end
}
