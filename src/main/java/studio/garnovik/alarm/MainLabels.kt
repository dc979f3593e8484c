/*
 * Holds ready-made composable content for the alarm app's dialogs, buttons, headers and empty
 * states, each kept as a lambda value that callers hand to a slot parameter instead of writing the
 * content inline. Lambdas with a RowScope receiver fit button content slots, whose children are
 * laid out in a row, while plain lambdas fit title, text, label, placeholder and icon slots.
 * Because each value lives in an object, callers get the same lambda instance every time, and no
 * new one is built on recomposition. Most tinted labels use shared colors such as orangeDeep,
 * danger, ink, inkSoft and muted, so changing one of those values restyles every label that uses
 * it.
 */
package studio.garnovik.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas (button labels, dialog texts, small headers) used by the main screens.
internal object MainLabels {

    /**
     * This is identical to forceStopDismissLabel but kept as a separate value, so the wording of
     * one button can change without touching the other.
     */
    internal val forceStopOkLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val forceStopTitle: @Composable () -> Unit = {
        Text("⚠ 应用被系统强制停止过", fontSize = 16.sp)
    }

    /**
     * The action that sends the user to system settings is tinted orangeDeep, while the dismiss
     * label keeps the default content color.
     */
    internal val forceStopOpenSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("去开启管理", color = orangeDeep)
    }

    internal val forceStopDismissLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val startUpdateDownloadLabel: @Composable RowScope.() -> Unit = {
        Text("下载更新", color = orangeDeep)
    }

    internal val startUpdateLaterLabel: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }

    /**
     * This icon has a content description because no text is shown beside it, so a screen reader
     * has nothing else to announce.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Box(Modifier, contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.Settings,
                contentDescription = "设置",
                modifier = Modifier.size(20.dp),
                tint = inkSoft
            )
        }
    }

    /**
     * The icon has no tint, so it takes the content color of the enclosing container, while the
     * Text is forced to white.
     */
    internal val newAlarmButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("新建", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * The home, group and edit screens each have their own delete confirm and cancel labels with
     * the same text, so one dialog can change without affecting the others.
     */
    internal val homeDeleteGroupConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    internal val homeDeleteGroupCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val homeDeleteGroupText: @Composable () -> Unit = {
        Text("删除后无法撤销。")
    }

    internal val homeDeleteAlarmConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    internal val homeDeleteAlarmCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * This uses literal ARGB colors instead of the shared palette values, so changing the palette
     * leaves this empty state as it is.
     */
    internal val emptyHomeContent: @Composable () -> Unit = {
        Column(Modifier.padding(22.dp)) {
            Text(
                "还没有闹钟",
                color = Color(0xFFFFF9EF),
                fontSize = 26.sp,
                fontWeight = FontWeight.Light
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "先建一个编组，再把上班时间放进去。",
                color = Color(0xFFC7C3B6),
                fontSize = 11.sp
            )
            Spacer(Modifier.height(14.dp))
            // This line is plain Text with no click modifier, so it only works as a prompt unless
            // the caller makes the surrounding area tappable.
            Text(
                "＋ 新建闹钟",
                color = Color(0xFFDDE6DA),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    internal val renameGroupSaveLabel: @Composable RowScope.() -> Unit = {
        Text("保存", color = orangeDeep)
    }

    internal val renameGroupCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val renameGroupTitle: @Composable () -> Unit = {
        Text("编辑闹钟", fontSize = 16.sp)
    }

    internal val renameGroupNameLabel: @Composable () -> Unit = {
        Text("名称", fontSize = 11.sp)
    }

    internal val newGroupRow: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = 15.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 34dp square is clipped to 12dp corners before the background is drawn, so the
            // orangeSoft fill follows the rounded shape. Putting background before clip would
            // paint square corners.
            Box(
                Modifier.size(34.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(orangeSoft),
                contentAlignment = Alignment.Center
            ) {
                Text("＋", color = orangeDeep, fontSize = 18.sp)
            }
            Text(
                "新建编组",
                modifier = Modifier.padding(start = 10.dp),
                color = inkSoft,
                fontSize = 12.sp
            )
            // Weight can be used here because this content runs in the Row's RowScope. The spacer
            // takes all leftover width and pushes the hint to the right end. For example, if the
            // parent gives 300dp, 30dp goes to horizontal padding, 34dp to the box, about 80dp to
            // the padded label and about 80dp to the hint, which leaves roughly 76dp for the
            // spacer.
            Spacer(Modifier.weight(1f))
            Text("把同类闹钟放一起", color = muted, fontSize = 9.sp)
        }
    }

    /**
     * Center arrangement only shows when the parent gives the row more width than the two texts
     * need. Otherwise the row just wraps them and there is nothing to center.
     */
    internal val newStandaloneAlarmRow: @Composable () -> Unit = {
        Row(
            Modifier.padding(vertical = 13.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "＋ 新建独立闹钟",
                color = orangeDeep,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "不放进任何编组",
                modifier = Modifier.padding(start = 8.dp),
                color = muted,
                fontSize = 9.sp
            )
        }
    }

    internal val groupBackIcon: @Composable () -> Unit = {
        Box(Modifier, contentAlignment = Alignment.Center) {
            // The 4dp bottom padding makes the measured text 4dp taller below the glyph, so when
            // the Box centers it the arrow sits about 2dp above the true center.
            Text("‹", modifier = Modifier.padding(bottom = 4.dp), color = ink, fontSize = 28.sp)
        }
    }

    internal val groupDeleteGroupConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    internal val groupDeleteGroupCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val groupDeleteGroupText: @Composable () -> Unit = {
        Text("删除后无法撤销。")
    }

    internal val groupDeleteAlarmConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    internal val groupDeleteAlarmCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * In this three-way choice, the milder action is tinted orangeDeep, the whole-off action uses
     * danger, and cancel keeps the default color.
     */
    internal val turnOffSkipNextLabel: @Composable RowScope.() -> Unit = {
        Text("仅跳过下次", color = orangeDeep)
    }

    internal val turnOffCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val turnOffWholeLabel: @Composable RowScope.() -> Unit = {
        Text("整体关闭", color = danger)
    }

    /**
     * This has the same content as groupBackIcon and settingsBackIcon, so keeping the back arrows
     * alike across screens means editing all three together.
     */
    internal val editBackIcon: @Composable () -> Unit = {
        Box(Modifier, contentAlignment = Alignment.Center) {
            Text("‹", modifier = Modifier.padding(bottom = 4.dp), color = ink, fontSize = 28.sp)
        }
    }

    internal val alarmNameLabel: @Composable () -> Unit = {
        Text("闹钟名称")
    }

    /**
     * This has the same text and 10sp size as intervalSetTodayLabel, and the separate value lets
     * either one change alone.
     */
    internal val weekSetTodayLabel: @Composable RowScope.() -> Unit = {
        Text("设为今天", color = orangeDeep, fontSize = 10.sp)
    }

    internal val intervalSetTodayLabel: @Composable RowScope.() -> Unit = {
        Text("设为今天", color = orangeDeep, fontSize = 10.sp)
    }

    /**
     * The text is forced to white regardless of the enclosing button's content color, and the
     * button's own fill is not set here.
     */
    internal val deleteAlarmButtonContent: @Composable RowScope.() -> Unit = {
        Text("删除", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Unlike newAlarmButtonContent, there is no spacer between the icon and the text, so any gap
     * has to come from the caller's arrangement or padding.
     */
    internal val previewRingButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
        Text("预览响铃", fontSize = 10.sp)
    }

    /**
     * The icon is decorative because the Text after it carries the label. The shared danger tint
     * keeps the icon and the text the same color.
     */
    internal val editHeaderDeleteContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = danger
        )
        Text("删除", color = danger, fontSize = 10.sp)
    }

    internal val editDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    internal val editDeleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val editDeleteText: @Composable () -> Unit = {
        Text("删除后无法撤销。")
    }

    internal val timePickerConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("确定", color = orangeDeep)
    }

    internal val timePickerCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val timePickerTitle: @Composable () -> Unit = {
        Text("选择响铃时间")
    }

    internal val timeNoteLabel: @Composable () -> Unit = {
        Text("备注")
    }

    internal val timeNotePlaceholder: @Composable () -> Unit = {
        Text("可留空，例如：接人、带伞")
    }

    /**
     * Because this content is only an icon, the content description is the only label a screen
     * reader gets.
     */
    internal val removeTimeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "删除",
            modifier = Modifier.size(18.dp),
            tint = muted
        )
    }

    internal val settingsUpdateLaterLabel: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }

    internal val settingsUpdateLabel: @Composable RowScope.() -> Unit = {
        Text("更新", color = orangeDeep)
    }

    internal val clearDataConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("清空", color = danger)
    }

    internal val clearDataCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val clearDataTitle: @Composable () -> Unit = {
        Text("清空所有数据？")
    }

    internal val clearDataText: @Composable () -> Unit = {
        Text("所有编组、闹钟、周表和设置都会被删除，无法撤销。")
    }

    internal val settingsBackIcon: @Composable () -> Unit = {
        Box(Modifier, contentAlignment = Alignment.Center) {
            Text("‹", modifier = Modifier.padding(bottom = 4.dp), color = ink, fontSize = 28.sp)
        }
    }

    internal val overlayPermissionHelp: @Composable () -> Unit = {
        Column(Modifier.padding(13.dp)) {
            Text(
                "为什么锁屏时没有全屏弹窗？",
                color = ink,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The line break is a literal \n inside one string, and a 14sp line height at a 9sp
            // font leaves extra space between wrapped lines.
            Text(
                "Android 从 10 起默认禁止应用在后台/锁屏时直接弹界面，必须手动授予「显示在其他应用上层」。\n打开后回到这里，本行会变成「已开启」。",
                modifier = Modifier.padding(top = 4.dp),
                color = inkSoft,
                fontSize = 9.sp,
                lineHeight = 14.sp
            )
        }
    }

    internal val keepAliveTitle: @Composable () -> Unit = {
        Text("让闹钟在后台也能响", fontSize = 16.sp)
    }

    internal val keepAliveAppSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("应用启动管理", color = orangeDeep, fontSize = 11.sp)
    }

    internal val keepAliveLockHelpLabel: @Composable RowScope.() -> Unit = {
        Text("怎么加锁", color = orangeDeep, fontSize = 11.sp)
    }

    internal val lockHelpOkLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val keepAliveOkLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val lockHelpTitle: @Composable () -> Unit = {
        Text("最近任务加锁", fontSize = 16.sp)
    }

    /**
     * The numbered steps are one string split by \n, with \n\n leaving a blank line before the
     * closing note. The 17sp line height spaces out the 11sp lines.
     */
    internal val lockHelpText: @Composable () -> Unit = {
        Text(
            "1. 打开最近任务（多任务键或上滑停顿）\n2. 找到巡山闹钟的卡片\n3. 在卡片上向下拉，出现「已锁定」即成功\n\n加锁后划掉任务不会强停应用，闹钟才能照常响。",
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }

    internal val updatePromptCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val updatePromptTitle: @Composable () -> Unit = {
        Text("新版本弹窗提示", fontSize = 16.sp)
    }

    /**
     * The padding is part of the Text's own modifier, so a background the caller draws around it
     * gets a 9dp horizontal and 5dp vertical inset around the 8sp text.
     */
    internal val checkingUpdateBadge: @Composable () -> Unit = {
        Text(
            "检查中…",
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            color = orangeDeep,
            fontSize = 8.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val newGroupTitle: @Composable () -> Unit = {
        Text("编组名称")
    }

    internal val newGroupCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
