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
internal object `ComposableSingletons$MainActivityKt` {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
     * passed straight into a TextButton or Button. The plain () -> Unit lambdas fit title, text,
     * icon or other untyped slots instead.
     */
    internal val `lambda$_649192684`: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val `lambda$_738220572`: @Composable () -> Unit = {
        Text("⚠ 应用被系统强制停止过", fontSize = 16.sp)
    }

    internal val `lambda$_169029813`: @Composable RowScope.() -> Unit = {
        Text("去开启管理", color = orangeDeep)
    }

    internal val `lambda$_753801463`: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val `lambda$_999137309`: @Composable RowScope.() -> Unit = {
        Text("下载更新", color = orangeDeep)
    }

    internal val `lambda$_979596187`: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }

    internal val `lambda$1965603156`: @Composable () -> Unit = {
        Box(Modifier, contentAlignment = Alignment.Center) {
            // This icon has no text beside it, so its contentDescription is the only label screen
            // readers get. Keep it non-null.
            Icon(
                Icons.Default.Settings,
                contentDescription = "设置",
                modifier = Modifier.size(20.dp),
                tint = inkSoft
            )
        }
    }

    /**
     * The description is null because the Text next to it already names the action. A label here
     * would be read twice.
     */
    internal val `lambda$_1735596237`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("新建", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1102849273`: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    /**
     * Identical labels such as "取消" and "删除" appear several times. Each is a separate object held
     * by its own call site, so editing one leaves the others unchanged.
     */
    internal val `lambda$_570740613`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$_260071551`: @Composable () -> Unit = {
        Text("删除后无法撤销。")
    }

    internal val `lambda$604474203`: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    internal val `lambda$_95592167`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * These colors are literal ARGB values rather than the named palette used elsewhere, so theme
     * color changes do not reach this empty-state block.
     */
    internal val `lambda$1791897785`: @Composable () -> Unit = {
        Column(Modifier.padding(22.dp)) {
            Text(
                "还没有闹钟",
                color = Color(0xFFFFF9EF),
                fontSize = 26.sp,
                fontWeight = FontWeight.Light
            )
            // Spacers of 6.dp and then 14.dp separate the title, the hint and the action line. The
            // larger gap sets the action apart from the text above it.
            Spacer(Modifier.height(6.dp))
            Text(
                "先建一个编组，再把上班时间放进去。",
                color = Color(0xFFC7C3B6),
                fontSize = 11.sp
            )
            Spacer(Modifier.height(14.dp))
            Text(
                "＋ 新建闹钟",
                color = Color(0xFFDDE6DA),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    internal val `lambda$_1645861760`: @Composable RowScope.() -> Unit = {
        Text("保存", color = orangeDeep)
    }

    internal val `lambda$598696638`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$1579164121`: @Composable () -> Unit = {
        Text("编辑闹钟", fontSize = 16.sp)
    }

    internal val `lambda$993664104`: @Composable () -> Unit = {
        Text("名称", fontSize = 11.sp)
    }

    internal val `lambda$85523517`: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = 15.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 34.dp box is clipped to a 12.dp corner radius before the background is applied,
            // so the fill follows the rounded shape. Reversing clip and background would paint
            // square corners.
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
            // Weight 1f takes all the width left after the icon box and the label, which pushes
            // the hint text to the row's end edge. Without it, the hint would sit right after the
            // label.
            Spacer(Modifier.weight(1f))
            Text("把同类闹钟放一起", color = muted, fontSize = 9.sp)
        }
    }

    /**
     * Arrangement.Center keeps the label and its note grouped in the middle of the row. Unlike the
     * row above, this one has no weighted spacer.
     */
    internal val `lambda$_1621046288`: @Composable () -> Unit = {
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

    internal val `lambda$_1940707162`: @Composable () -> Unit = {
        Box(Modifier, contentAlignment = Alignment.Center) {
            // The 4.dp bottom padding sits inside a centered Box, so the glyph is drawn 2.dp above
            // the box's center. The other two back-arrow lambdas use the same offset, so change
            // all three together or the arrows will sit at different heights.
            Text("‹", modifier = Modifier.padding(bottom = 4.dp), color = ink, fontSize = 28.sp)
        }
    }

    internal val `lambda$_1897387463`: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    internal val `lambda$_1552559301`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$_518454264`: @Composable () -> Unit = {
        Text("删除后无法撤销。")
    }

    internal val `lambda$1483987840`: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    internal val `lambda$_240854398`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$1811054415`: @Composable RowScope.() -> Unit = {
        Text("仅跳过下次", color = orangeDeep)
    }

    internal val `lambda$1162776297`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$_1999807726`: @Composable RowScope.() -> Unit = {
        Text("整体关闭", color = danger)
    }

    internal val `lambda$_940774044`: @Composable () -> Unit = {
        Box(Modifier, contentAlignment = Alignment.Center) {
            Text("‹", modifier = Modifier.padding(bottom = 4.dp), color = ink, fontSize = 28.sp)
        }
    }

    internal val `lambda$_66881303`: @Composable () -> Unit = {
        Text("闹钟名称")
    }

    /**
     * This label is identical to the next one; the two stay separate instances for separate
     * controls.
     */
    internal val `lambda$1332005623`: @Composable RowScope.() -> Unit = {
        Text("设为今天", color = orangeDeep, fontSize = 10.sp)
    }

    internal val `lambda$972762880`: @Composable RowScope.() -> Unit = {
        Text("设为今天", color = orangeDeep, fontSize = 10.sp)
    }

    internal val `lambda$_343918081`: @Composable RowScope.() -> Unit = {
        Text("删除", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * The description is null for the same reason: the Text that follows names the action.
     */
    internal val `lambda$_576043891`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
        Text("预览响铃", fontSize = 10.sp)
    }

    /**
     * The icon is decorative because the Text after it carries the label. The shared danger tint
     * keeps the icon and the text the same color.
     */
    internal val `lambda$947079350`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = danger
        )
        Text("删除", color = danger, fontSize = 10.sp)
    }

    internal val `lambda$1870444336`: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }

    internal val `lambda$_530189074`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$1363161512`: @Composable () -> Unit = {
        Text("删除后无法撤销。")
    }

    internal val `lambda$_1404052003`: @Composable RowScope.() -> Unit = {
        Text("确定", color = orangeDeep)
    }

    internal val `lambda$_1838557601`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$2041270308`: @Composable () -> Unit = {
        Text("选择响铃时间")
    }

    internal val `lambda$1942132469`: @Composable () -> Unit = {
        Text("备注")
    }

    internal val `lambda$_1451766892`: @Composable () -> Unit = {
        Text("可留空，例如：接人、带伞")
    }

    /**
     * This icon stands alone, so "删除" is what accessibility services announce for it.
     */
    internal val `lambda$_1781868248`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "删除",
            modifier = Modifier.size(18.dp),
            tint = muted
        )
    }

    internal val `lambda$103255386`: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }

    internal val `lambda$1200028006`: @Composable RowScope.() -> Unit = {
        Text("更新", color = orangeDeep)
    }

    internal val `lambda$_958464803`: @Composable RowScope.() -> Unit = {
        Text("清空", color = danger)
    }

    internal val `lambda$_1114445345`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$975529700`: @Composable () -> Unit = {
        Text("清空所有数据？")
    }

    internal val `lambda$897539429`: @Composable () -> Unit = {
        Text("所有编组、闹钟、周表和设置都会被删除，无法撤销。")
    }

    internal val `lambda$_1231961092`: @Composable () -> Unit = {
        Box(Modifier, contentAlignment = Alignment.Center) {
            Text("‹", modifier = Modifier.padding(bottom = 4.dp), color = ink, fontSize = 28.sp)
        }
    }

    internal val `lambda$1626498341`: @Composable () -> Unit = {
        Column(Modifier.padding(13.dp)) {
            Text(
                "为什么锁屏时没有全屏弹窗？",
                color = ink,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            // "\n" breaks the explanation into two paragraphs. A 14.sp lineHeight against 9.sp
            // text, about 1.56 times the font size, keeps the wrapped lines readable.
            Text(
                "Android 从 10 起默认禁止应用在后台/锁屏时直接弹界面，必须手动授予「显示在其他应用上层」。\n打开后回到这里，本行会变成「已开启」。",
                modifier = Modifier.padding(top = 4.dp),
                color = inkSoft,
                fontSize = 9.sp,
                lineHeight = 14.sp
            )
        }
    }

    internal val `lambda$1878826069`: @Composable () -> Unit = {
        Text("让闹钟在后台也能响", fontSize = 16.sp)
    }

    internal val `lambda$81465325`: @Composable RowScope.() -> Unit = {
        Text("应用启动管理", color = orangeDeep, fontSize = 11.sp)
    }

    internal val `lambda$1314198180`: @Composable RowScope.() -> Unit = {
        Text("怎么加锁", color = orangeDeep, fontSize = 11.sp)
    }

    internal val `lambda$2050937232`: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val `lambda$1408626221`: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val `lambda$1903061876`: @Composable () -> Unit = {
        Text("最近任务加锁", fontSize = 16.sp)
    }

    /**
     * The numbered steps are one string joined by "\n", with a blank line before the closing note.
     * A 17.sp lineHeight against 11.sp text keeps the steps visually apart.
     */
    internal val `lambda$_2058632011`: @Composable () -> Unit = {
        Text(
            "1. 打开最近任务（多任务键或上滑停顿）\n2. 找到巡山闹钟的卡片\n3. 在卡片上向下拉，出现「已锁定」即成功\n\n加锁后划掉任务不会强停应用，闹钟才能照常响。",
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }

    internal val `lambda$1432862028`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$1927297683`: @Composable () -> Unit = {
        Text("新版本弹窗提示", fontSize = 16.sp)
    }

    internal val `lambda$_1396465020`: @Composable () -> Unit = {
        Text(
            "检查中…",
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            color = orangeDeep,
            fontSize = 8.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val `lambda$1938289052`: @Composable () -> Unit = {
        Text("编组名称")
    }

    internal val `lambda$144767835`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
