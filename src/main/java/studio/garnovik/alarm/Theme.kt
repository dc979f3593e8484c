package studio.garnovik.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 可选配色；第一个 "warm" 是默认，AppThemeState 对未知 id 回退到它。 */
val appThemes = listOf(
    AppThemeColors(
        "warm", "暖阳", background = Color(0xFFFBF6EE), surface = Color(0xFFFFFCF7), ink = Color(0xFF2A2621),
        inkSoft = Color(0xFF4A443C), muted = Color(0xFF8C857A), line = Color(0xFFE9E1D4), primary = Color(0xFFE8642C),
        primaryDeep = Color(0xFFC24E1C), primarySoft = Color(0xFFFCE3D6), deep = Color(0xFF24332A),
        green2 = Color(0xFF3E5C47), sage = Color(0xFFB8C7B0), sky = Color(0xFFBFD7E6),
    ),
    AppThemeColors(
        "forest", "松林", background = Color(0xFFF2F5EF), surface = Color(0xFFFBFDF9), ink = Color(0xFF1F2A22),
        inkSoft = Color(0xFF3B4A3F), muted = Color(0xFF7D8A80), line = Color(0xFFDCE4DA), primary = Color(0xFF3F8A5A),
        primaryDeep = Color(0xFF2B6A42), primarySoft = Color(0xFFDCEFE2), deep = Color(0xFF1E3326),
        green2 = Color(0xFF3E5C47), sage = Color(0xFFB8C7B0), sky = Color(0xFFBFD7E6),
    ),
    AppThemeColors(
        "night", "夜山", background = Color(0xFF15181C), surface = Color(0xFF1F2328), ink = Color(0xFFF1ECE3),
        inkSoft = Color(0xFFD3CCC0), muted = Color(0xFF8F8A82), line = Color(0xFF2F343B), primary = Color(0xFFF07A40),
        primaryDeep = Color(0xFFFF9A66), primarySoft = Color(0xFF3A2A22), deep = Color(0xFF0F1A14),
        green2 = Color(0xFF2E4A37), sage = Color(0xFF5E6E58), sky = Color(0xFF3C5566), isDark = true,
    ),
)

fun themeById(id: String): AppThemeColors = appThemes.firstOrNull { it.id == id } ?: appThemes.first()

private val palette: AppThemeColors get() = themeById(AppThemeState.id)

// 读 AppThemeState.id（Compose 状态），所以切换主题时所有用到这些颜色的界面会即时重组。
val orange: Color get() = palette.primary
val orangeDeep: Color get() = palette.primaryDeep
val orangeSoft: Color get() = palette.primarySoft
val ink: Color get() = palette.ink
val inkSoft: Color get() = palette.inkSoft
val muted: Color get() = palette.muted
val line: Color get() = palette.line
val cream: Color get() = palette.background
val warmSurface: Color get() = palette.surface
val deepGreen: Color get() = palette.deep
val danger: Color = Color(0xFFD64545)

val pillShape = RoundedCornerShape(50)
val cardShape = RoundedCornerShape(20.dp)
val smallShape = RoundedCornerShape(12.dp)

@Composable
fun XunshanTheme(content: @Composable () -> Unit) {
    val p = palette
    val base = if (p.isDark) darkColorScheme() else lightColorScheme()
    MaterialTheme(
        colorScheme = base.copy(
            primary = p.primary, onPrimary = Color.White, background = p.background, onBackground = p.ink,
            surface = p.surface, onSurface = p.ink, surfaceVariant = p.line, onSurfaceVariant = p.inkSoft,
            outline = p.muted, outlineVariant = p.line, error = danger, surfaceContainerHigh = p.surface, surfaceContainer = p.surface,
        ),
        content = content,
    )
}

/** 整屏背景，内容避开状态栏与导航栏。 */
@Composable
fun ScreenFrame(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(cream).systemBarsPadding(), content = content)
}

@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            Box(Modifier.size(38.dp).clip(pillShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                chevronLabel()
            }
        }
        Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 6.dp))
    }
}

@Composable
fun TinyTag(text: String, color: Color, background: Color) {
    Text(
        text,
        modifier = Modifier.clip(pillShape).background(background).padding(horizontal = 7.dp, vertical = 2.dp),
        color = color,
        fontSize = 8.sp,
    )
}
