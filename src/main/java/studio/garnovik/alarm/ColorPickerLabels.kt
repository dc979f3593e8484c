/*
 * Keeps three fixed Chinese text labels as reusable composable lambdas to pass into slot
 * parameters.
 */
package studio.garnovik.alarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val customColorLabel: @Composable () -> Unit =
    @Composable { Text("自定义颜色") }

/**
 * The RowScope receiver lets this fit Row-style content slots; it is the only label here that sets
 * its own color.
 */
internal val useButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("使用", color = orangeDeep) }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("取消") }
