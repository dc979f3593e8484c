package studio.garnovik.alarm

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.io.File
import kotlinx.coroutines.launch

private val updatePromptOptions = listOf("auto" to "启动时检查，有新版本就弹窗", "off" to "不弹窗，只在这里手动检查")

@Composable
internal fun SettingsScreen(state: AlarmAppState, cloud: CloudController, back: () -> Unit, onCleared: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = state.data.settings
    var icon by remember { mutableStateOf(DesktopIcon.current(context)) }
    var overlayOn by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    var selfTest by remember { mutableStateOf<Boolean?>(null) }
    var lastKill by remember { mutableStateOf(0L) }
    LifecycleResumeEffect(Unit) {
        overlayOn = Settings.canDrawOverlays(context)
        KeepAliveProbe.selfTestResult(context)?.let { selfTest = it }
        lastKill = KeepAliveProbe.lastKillAt(context)
        onPauseOrDispose { }
    }
    var promptPicker by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf<UpdateInfo?>(null) }
    var downloaded by remember { mutableStateOf<File?>(null) }
    var clear by remember { mutableStateOf(false) }
    val progress by UpdateManager.downloadProgress.collectAsState()

    ScreenFrame {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            BackHeader("设置", MainLabels.settingsBackIcon, back)
            Section("主题")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                appThemes.forEach { theme ->
                    Chip(theme.label, AppThemeState.id == theme.id) {
                        AppThemeState.select(context, theme.id)
                        state.updateSettings { it.copy(themeId = theme.id) }
                    }
                }
            }
            Section("桌面图标")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                listOf(Triple(DesktopIcon.LEAF, R.drawable.ic_choice_leaf, "青叶"), Triple(DesktopIcon.INK, R.drawable.ic_choice_ink, "水墨"), Triple(DesktopIcon.DARK, R.drawable.ic_choice_dark, "夜色"))
                    .forEach { (style, res, label) ->
                        Column(
                            Modifier.clip(smallShape).clickable { if (DesktopIcon.apply(context, style)) icon = style }
                                .background(if (icon == style) orangeSoft else warmSurface).padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Image(painterResource(res), contentDescription = label, modifier = Modifier.size(40.dp))
                            Text(label, color = if (icon == style) orangeDeep else inkSoft, fontSize = 10.sp)
                        }
                    }
            }
            Section("闹钟与提醒")
            Card {
                SwitchRow("全屏响铃", "到点直接拉起响铃页", settings.fullScreenRing) { v -> state.updateSettings { it.copy(fullScreenRing = v) } }
                SwitchRow("状态栏显示下次响铃", "", settings.showStatusIcon) { v -> state.updateSettings { it.copy(showStatusIcon = v) } }
                SwitchRow("通知栏倒计时", "状态栏通知里倒数到下次响铃", settings.notifCountdown) { v -> state.updateSettings { it.copy(notifCountdown = v) } }
                SwitchRow("后台守护", "有启用的闹钟时常驻后台，降低被清理的概率", settings.guardEnabled) { v -> state.updateSettings { it.copy(guardEnabled = v) } }
                SwitchRow("首页显示「新建」按钮", "", settings.showNewAlarmButton) { v -> state.updateSettings { it.copy(showNewAlarmButton = v) } }
                SwitchRow("编组内按下次响铃排序", "", settings.autoSortAlarms) { v -> state.updateSettings { it.copy(autoSortAlarms = v) } }
                SwitchRow("保存后提示", "保存闹钟时提示下次响铃", settings.saveToastEnabled) { v -> state.updateSettings { it.copy(saveToastEnabled = v) } }
                SwitchRow("隐藏后台提醒卡片", "首页不再显示“闹钟不响？”", settings.hideKeepAliveWarning) { v -> state.updateSettings { it.copy(hideKeepAliveWarning = v) } }
            }
            Spacer(Modifier.height(10.dp))
            Card(Modifier.clickable {
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }) {
                MainLabels.overlayPermissionHelp()
                Text(if (overlayOn) "已开启" else "去开启", Modifier.padding(start = 13.dp, bottom = 12.dp), color = if (overlayOn) muted else orangeDeep, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
            Section("后台自测")
            Card(Modifier.clickable { KeepAliveProbe.armSelfTest(context); selfTest = null; toast(context, "已开始自测，1 分钟后回来看结果") }) {
                Column(Modifier.padding(14.dp)) {
                    Text("一键自测", color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        when (selfTest) {
                            null -> "点一下开始，离开 App 1 分钟以上再回来看结果"
                            true -> "上次自测发现：应用在后台被停过，请按首页提示设置"
                            false -> "上次自测通过：应用在后台一直在运行"
                        },
                        color = muted, fontSize = 9.sp,
                    )
                    Text(if (lastKill > 0) "上次发现被强停：${formatStamp(lastKill)}" else "还没有发现被强停", color = muted, fontSize = 9.sp)
                }
            }
            Section("应用更新")
            Card {
                Row(Modifier.fillMaxWidth().clickable { promptPicker = true }.padding(16.dp)) {
                    Text("新版本提示", Modifier.weight(1f), color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(updatePromptOptions.firstOrNull { it.first == settings.updatePrompt }?.second ?: "", color = muted, fontSize = 9.sp)
                }
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !checking) {
                        checking = true
                        scope.launch {
                            UpdateManager.check(context)
                                .onSuccess { info -> if (info == null) toast(context, "已是最新版本") else found = info }
                                .onFailure { toast(context, "检查失败：${it.message ?: "网络错误"}") }
                            checking = false
                        }
                    }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("检查更新", Modifier.weight(1f), color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    if (checking) Surface(shape = pillShape, color = orangeSoft) { MainLabels.checkingUpdateBadge() }
                }
                progress?.let { p ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text(
                            when {
                                p.failed -> "v${p.versionName} 下载失败：${p.error ?: ""}"
                                p.done -> "v${p.versionName} 已下载并校验"
                                p.percent < 0 -> "正在下载 v${p.versionName}"
                                else -> "正在下载 v${p.versionName} · ${p.percent}%"
                            },
                            color = if (p.failed) danger else inkSoft, fontSize = 10.sp,
                        )
                        if (!p.done && !p.failed) LinearProgressIndicator(progress = { p.percent.coerceAtLeast(0) / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = orange)
                        val file = downloaded
                        if (p.done && file != null) Text("安装", Modifier.clickable { UpdateManager.install(context, file) }.padding(vertical = 8.dp), color = orangeDeep, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Section("云备份")
            Card {
                CloudSection(
                    cloud,
                    autoSaveMode = settings.autoSaveMode,
                    onAutoSaveModeChange = { mode -> state.updateSettings { it.copy(autoSaveMode = mode) } },
                    onToast = { toast(context, it) },
                )
            }
            Spacer(Modifier.height(16.dp))
            Text("清空所有数据", Modifier.fillMaxWidth().clickable { clear = true }.padding(12.dp), color = danger, fontSize = 12.sp)
            Spacer(Modifier.height(28.dp))
        }
    }

    if (promptPicker) {
        AlertDialog(
            onDismissRequest = { promptPicker = false },
            title = MainLabels.updatePromptTitle,
            text = {
                Column {
                    updatePromptOptions.forEach { (value, label) ->
                        Text(
                            (if (settings.updatePrompt == value) "✓ " else "　") + label,
                            Modifier.fillMaxWidth().clickable {
                                state.updateSettings { it.copy(updatePrompt = value) }
                                promptPicker = false
                            }.padding(vertical = 8.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { promptPicker = false }, content = MainLabels.updatePromptCancelLabel) },
        )
    }
    found?.let { info ->
        UpdateDialog(info, MainLabels.settingsUpdateLabel, MainLabels.settingsUpdateLaterLabel, onDismiss = { found = null }) {
            scope.launch {
                UpdateManager.download(context, info).onSuccess { file ->
                    downloaded = file
                    UpdateManager.install(context, file)
                }
            }
        }
    }
    if (clear) {
        AlertDialog(
            onDismissRequest = { clear = false },
            title = MainLabels.clearDataTitle,
            text = MainLabels.clearDataText,
            confirmButton = {
                TextButton(onClick = {
                    clear = false
                    state.clearAll()
                    AppThemeState.select(context, "warm")
                    onCleared()
                }, content = MainLabels.clearDataConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { clear = false }, content = MainLabels.clearDataCancelLabel) },
        )
    }
}

@Composable
private fun Section(title: String) {
    Text(title, color = muted, fontSize = 10.sp, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
}
