/*
 * Defines one composable lambda with a RowScope receiver. It lays out a close icon, a small gap
 * and short bold text in a row-style slot, such as a button's content.
 */
package studio.garnovik.alarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val closeAlarmButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        // A null content description leaves the icon out of accessibility announcements, so the
        // text beside it carries the meaning.
        Icon(Icons.Default.Close, null, Modifier.size(17.dp))
        // Fixed 5-dp horizontal gap between the 17-dp icon and the label.
        Spacer(Modifier.width(5.dp))
        Text("关闭闹钟", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
