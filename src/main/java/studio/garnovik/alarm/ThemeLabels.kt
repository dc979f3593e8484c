/*
 * Provides a single composable that draws a large ‹ glyph in the ink color. Bottom padding adjusts
 * its vertical placement.
 */
package studio.garnovik.alarm

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val chevronLabel: @Composable () -> Unit =
    @Composable { Text("‹", modifier = Modifier.padding(bottom = 4.dp), color = ink, fontSize = 28.sp) }
