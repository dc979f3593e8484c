/*
 * Supplies composable slot content. One lambda is a full-size centered loading state with a
 * caption. Three are labels with RowScope receivers. Colors come partly from package-level values
 * and partly from literal ARGB constants.
 */
package studio.garnovik.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val loadingWeatherContent: @Composable () -> Unit =
    @Composable {
        // fillMaxSize with centered arrangement and alignment puts the spinner and caption in the
        // middle of whatever area the caller gives.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // No progress value is passed, so the 26-dp spinner with its 2-dp stroke animates
            // indefinitely.
            CircularProgressIndicator(Modifier.size(26.dp), color = orange, strokeWidth = 2.dp)
            Spacer(Modifier.height(12.dp))
            Text("正在获取今天的天气", color = Color(0xFFC8C3B4), fontSize = 10.sp)
        }
    }

/**
 * Unlike doneLabel, this label and homeHintLabel set their own color and 10-sp size rather than
 * inheriting them from the enclosing component.
 */
internal val retryLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("重新获取", color = Color(0xFFFFC1A5), fontSize = 10.sp) }

internal val doneLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("完成", fontWeight = FontWeight.Bold) }

internal val homeHintLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("回首页看看下一次", color = muted, fontSize = 10.sp) }
