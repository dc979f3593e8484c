/*
 * Lays out a vertical list whose items can be reordered by dragging after a long press. Each
 * item's measured height is stored under its key, and while one item is dragged its vertical drag
 * distance and those heights go through computeDropTarget to pick a landing index. Items between
 * the start and that index are animated aside by one dragged slot. On release onMove receives the
 * old and new index, and the shown order changes only when the caller passes in new keys.
 */
package studio.garnovik.alarm

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

@Composable
fun ReorderableColumn(
    keys: List<String>,
    onMove: (Int, Int) -> Unit,
    spacing: Dp = 10.dp,
    content: @Composable (index: Int, isDragging: Boolean) -> Unit
) {
    val density = LocalDensity.current
    val spacingPx = with(density) { spacing.toPx() }
    // Heights are cleared whenever the keys list changes and refilled from each item's layout
    // callback.
    val heights = remember(keys) { mutableStateMapOf<String, Float>() }
    var draggingKey by remember { mutableStateOf<String?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    val draggedIndex = keys.indexOf(draggingKey ?: "")
    val draggedHeight = heights[draggingKey ?: ""] ?: 0f
    // Resets to -1 whenever the dragged key changes, then follows dragOffset through the
    // recomputation just below on every recomposition.
    var dropTarget by remember(draggingKey) { mutableIntStateOf(-1) }
    if (draggedIndex >= 0) {
        val computed = computeDropTarget(draggedIndex, dragOffset, keys, heights, spacingPx)
        if (computed != dropTarget) dropTarget = computed
    }
    // While the landing index lies below the starting one, the column's bottom grows by the
    // dragged item's height, animated over 160 ms.
    val pushHeight by animateDpAsState(
        if (draggingKey != null && dropTarget > draggedIndex && draggedHeight > 0f) with(density) { draggedHeight.toDp() } else 0.dp,
        tween(160),
        label = "reorder-push"
    )
    Column {
        keys.forEachIndexed { index, key ->
            val isDragging = index == draggedIndex
            // Dragging down, items after the dragged one up to the target slide up one slot;
            // dragging up, items from the target to just before it slide down one slot, where a
            // slot is the dragged height plus spacing.
            val shiftBefore = draggedIndex >= 0 && dropTarget >= 0 &&
                draggedIndex < dropTarget && index in (draggedIndex + 1)..dropTarget
            val shiftAfter = draggedIndex >= 0 && dropTarget >= 0 &&
                draggedIndex > dropTarget && index in dropTarget until draggedIndex
            val target = when {
                isDragging -> dragOffset
                shiftBefore -> -(draggedHeight + spacingPx)
                shiftAfter -> draggedHeight + spacingPx
                else -> 0f
            }
            // The dragged item uses a zero-length tween so it tracks the finger without lag.
            val animated by animateFloatAsState(
                target,
                tween(if (isDragging) 0 else 160),
                label = "reorder-shift"
            )
            // With no drag active every offset is 0 at once, so after a reorder items do not
            // animate back from stale shifts.
            val appliedOffset = when {
                draggingKey == null -> 0f
                isDragging -> dragOffset
                else -> animated
            }
            // The raised zIndex draws the dragged item above its neighbours, and every layout pass
            // refreshes its height.
            Box(
                Modifier
                    .fillMaxWidth()
                    .zIndex(if (isDragging) 2f else 0f)
                    .offset { IntOffset(0, appliedOffset.roundToInt()) }
                    .onGloballyPositioned { heights[key] = it.size.height.toFloat() }
                    .pointerInput(key, keys) {
                        // Because keys is a pointerInput key, the detector restarts when the list
                        // changes, so its callbacks see current indices.
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                draggingKey = key
                                dragOffset = 0f
                                dropTarget = keys.indexOf(key)
                            },
                            onDragEnd = {
                                val from = keys.indexOf(key)
                                if (from >= 0) {
                                    // The landing index is computed again from the key's current
                                    // position and final offset, and onMove is skipped when it is
                                    // unchanged.
                                    val to = computeDropTarget(from, dragOffset, keys, heights, spacingPx)
                                    if (to != from) onMove(from, to)
                                }
                                draggingKey = null
                                dragOffset = 0f
                                dropTarget = -1
                            },
                            onDragCancel = {
                                draggingKey = null
                                dragOffset = 0f
                                dropTarget = -1
                            },
                            onDrag = { change, amount ->
                                change.consume()
                                dragOffset += amount.y
                            }
                        )
                    }
            ) { content(index, isDragging) }
            // Spacing goes only between items, which matches the one spacingPx added per neighbour
            // in computeDropTarget.
            if (index != keys.lastIndex) Spacer(Modifier.height(spacing))
        }
        Spacer(Modifier.height(pushHeight))
    }
}

// Index the dragged item would land at: each neighbour passed by more than half its height counts.
private fun computeDropTarget(from: Int, offset: Float, keys: List<String>, heights: Map<String, Float>, spacingPx: Float): Int {
    // Example: from 0, heights 100, spacing 10, offset 60. Neighbour 1 gives a unit of 110 and a
    // threshold of 55, and 60 passes it. Neighbour 2's threshold is 165, so the target is 1.
    var target = from
    if (offset > 0f) {
        var shift = 0f
        for (index in (from + 1) until keys.size) {
            val unit = (heights[keys[index]] ?: 0f) + spacingPx
            shift += unit
            // Thresholds only grow, so target ends at the farthest neighbour passed, and an
            // unmeasured neighbour counts as spacing alone.
            if (offset > shift - unit / 2f) target = index
        }
    } else if (offset < 0f) {
        var shift = 0f
        for (index in (from - 1) downTo 0) {
            val unit = (heights[keys[index]] ?: 0f) + spacingPx
            shift -= unit
            if (offset < shift + unit / 2f) target = index
        }
    }
    return target
}
