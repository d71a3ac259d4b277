package androidx.tv.foundation.lazy.layout

import androidx.compose.foundation.lazy.layout.LazyLayoutIntervalContent
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue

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
