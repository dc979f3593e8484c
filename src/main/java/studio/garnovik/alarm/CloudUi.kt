/*
 * Renders the cloud backup settings block and its dialogs with Jetpack Compose, driven by a
 * CloudController. CloudSection reads the controller's loggedIn, busy, notice, pendingRestore and
 * pendingConflict values to choose which rows and dialogs appear. User actions go back to
 * controller methods, whose callbacks report a message through onToast. Local remembered flags
 * only track whether the login, auto-save and delete-account dialogs are open. The restore and
 * conflict dialogs are shown whenever the controller holds a pending value. The auto-save mode is
 * owned by the caller and comes in with its change callback.
 */
package studio.garnovik.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Every message from controller callbacks and from controller.notice ends up in onToast;
 * autoSaveMode is matched against the keys day, week and month, and any other value is displayed
 * as monthly.
 */
@Composable
fun CloudSection(
    controller: CloudController,
    autoSaveMode: String,
    onAutoSaveModeChange: (String) -> Unit,
    onToast: (String) -> Unit,
) {
    // These flags are held by remember, so they survive recomposition but reset to closed if this
    // section leaves composition and comes back.
    var showLogin by remember { mutableStateOf(false) }
    var showDeleteAccount by remember { mutableStateOf(false) }
    var showAutoSavePicker by remember { mutableStateOf(false) }

    // Controller 发出的提示统一弹出来
    LaunchedEffect(controller.notice) {
        // The effect restarts only when notice changes; clearing it after showing it returns the
        // key to null, so the same text set again later still changes the key and shows again.
        controller.notice?.let { msg ->
            onToast(msg)
            controller.clearNotice()
        }
    }

    // While logged out only the login row exists, so every account action below is reachable only
    // after login.
    if (!controller.loggedIn) {
        CloudRow(
            title = "云备份",
            subtitle = "登录后把闹钟和编组存到云端，换手机不丢",
            action = "登录",
            onClick = { showLogin = true },
        )
    } else {
        // While the controller is busy the subtitle shows a syncing label in place of the
        // saved-time text.
        CloudRow(
            title = controller.maskedPhone(),
            subtitle = if (controller.busy) "正在同步…" else controller.savedAtText(),
            action = "退出",
            onClick = { controller.logout() },
        )
        CloudDivider()
        // The ok flag is ignored here, so success and failure both surface only as a toast of the
        // returned message.
        CloudRow(
            title = "立即保存",
            subtitle = "把现在的闹钟和编组存到云端",
            action = "保存",
            onClick = { controller.saveNow { _, m -> onToast(m) } },
        )
        CloudDivider()
        CloudRow(
            title = "自动保存",
            subtitle = "当前：" + autoSaveLabel(autoSaveMode),
            action = "设置",
            onClick = { showAutoSavePicker = true },
        )
        CloudDivider()
        // Only a failed request produces a toast here; the confirmation step is the dialog below,
        // which appears only when pendingRestore is non-null.
        CloudRow(
            title = "从云端恢复",
            subtitle = "用云端那份覆盖本机数据",
            action = "恢复",
            onClick = { controller.requestRestore { ok, m -> if (!ok) onToast(m) } },
        )
        CloudDivider()
        // Deletion is not started from the row; it only opens the confirmation dialog further
        // down.
        CloudRow(
            title = "注销账号",
            subtitle = "删除手机号、所有 App 的令牌与云端数据",
            action = "注销",
            accent = danger,
            onClick = { showDeleteAccount = true },
        )
    }

    // The login dialog closes itself through onDismiss after a successful login, which resets
    // showLogin.
    if (showLogin) CloudLoginDialog(controller, onDismiss = { showLogin = false }, onToast = onToast)

    // No local flag guards this dialog: it stays up for as long as pendingRestore is non-null, and
    // onConfirm does not clear it here.
    controller.pendingRestore?.let { snap ->
        CloudRestoreDialog(
            snapshot = snap,
            onConfirm = { controller.applyRestore(snap) { _, m -> onToast(m) } },
            onDismiss = { controller.dismissRestore() },
        )
    }

    if (showAutoSavePicker) {
        AlertDialog(
            onDismissRequest = { showAutoSavePicker = false },
            confirmButton = {
                TextButton(onClick = { showAutoSavePicker = false }) { Text("取消") }
            },
            title = { Text("自动保存", fontSize = 13.sp) },
            text = {
                Column {
                    // Each pair maps the stored mode key to its label; tapping a row reports the
                    // key and closes the picker in the same click, while the only button just
                    // cancels.
                    val options = listOf("day" to "1 天", "week" to "1 周", "month" to "1 个月")
                    for ((mode, label) in options) {
                        // The unselected prefix is a full-width space, so the labels stay aligned
                        // with the check-marked one.
                        val selected = autoSaveMode == mode
                        Text(
                            text = (if (selected) "✓ " else "　") + label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onAutoSaveModeChange(mode)
                                    showAutoSavePicker = false
                                }
                                .padding(vertical = 8.dp),
                        )
                    }
                }
            },
        )
    }

    // Overwrite dismisses the conflict before calling saveNow again with force = true, so the
    // dialog closes at once instead of staying up during the retry.
    controller.pendingConflict?.let { conflict ->
        CloudConflictDialog(
            conflict = conflict,
            onOverwrite = {
                controller.dismissConflict()
                controller.saveNow(force = true) { _, m -> onToast(m) }
            },
            onDismiss = { controller.dismissConflict() },
        )
    }

    // The confirm button closes this dialog before deleteAccount starts, and the outcome is
    // reported only as a toast.
    if (showDeleteAccount) {
        AlertDialog(
            onDismissRequest = { showDeleteAccount = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteAccount = false
                    controller.deleteAccount { _, m -> onToast(m) }
                }) { Text("确定注销", color = danger) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAccount = false }) { Text("再想想") }
            },
            title = { Text("注销账号", fontSize = 13.sp) },
            text = {
                Text(
                    text = "注销后，这个手机号在所有 App 的登录会一起失效，" +
                        "云端保存的数据也会永久删除，无法恢复。确定要注销吗？",
                    fontSize = 11.sp,
                    lineHeight = 18.sp,
                )
            },
        )
    }
}

/**
 * Only day and week have their own labels; every other string falls through to the monthly label.
 */
private fun autoSaveLabel(mode: String): String = when (mode) {
    "day" -> "每 1 天"
    "week" -> "每 1 周"
    else -> "每 1 个月"
}

/**
 * The divider starts 16 dp in, the same as the rows' horizontal padding, so it lines up under the
 * row text.
 */
@Composable
private fun CloudDivider() {
    Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(line.copy(alpha = 0.55f)))
}

/**
 * The whole row is the click target, not just the action label; accent colours only the action
 * text and defaults to orangeDeep.
 */
@Composable
private fun CloudRow(
    title: String,
    subtitle: String,
    action: String,
    accent: Color = orangeDeep,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title column all the width left over after the action label, so long
        // subtitles wrap instead of pushing the action off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = muted, fontSize = 8.5.sp, lineHeight = 13.sp,
                modifier = Modifier.padding(top = 2.dp))
        }
        Text(action, color = accent, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * All fields live in remember inside the dialog, so closing and reopening it starts with empty
 * inputs, an unticked agreement and no countdown.
 */
@Composable
private fun CloudLoginDialog(
    controller: CloudController,
    onDismiss: () -> Unit,
    onToast: (String) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var seconds by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    // The effect is keyed on seconds, so each decrement restarts it and produces one tick per
    // second; from 60 it takes sixty restarts to reach 0, after which it does nothing until a new
    // send sets 60 again.
    LaunchedEffect(seconds) {
        if (seconds > 0) {
            delay(1000)
            seconds -= 1
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = agreed && !controller.busy,
                onClick = {
                    error = ""
                    controller.login(phone, code) { ok, msg ->
                        if (ok) {
                            // On success the dialog is dismissed before the toast; on failure the
                            // message stays inline and the dialog remains open for another try.
                            onDismiss()
                            onToast(msg)
                        } else {
                            error = msg
                        }
                    }
                },
            ) {
                // Only busy and agreed change the label and colour; the button is also disabled by
                // those two states.
                Text(if (controller.busy) "登录中…" else "登录",
                    color = if (agreed) orangeDeep else muted)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("登录账号", fontSize = 13.sp) },
        text = {
            Column {
                // Non-digits are stripped and the value is capped at 11 characters, and the send
                // button below requires exactly 11.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The code accepts letters or digits up to 8 characters; login does not check
                    // its length before calling the controller.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter { c -> c.isLetterOrDigit() }.take(8) },
                        modifier = Modifier.weight(1f),
                        label = { Text("验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Sending is blocked during the countdown, while a request is in flight, or
                    // until the phone number has 11 digits; only a successful send starts the
                    // 60-second countdown, so a failed send can be retried at once.
                    TextButton(
                        enabled = seconds == 0 && !sending && phone.length == 11,
                        onClick = {
                            sending = true
                            error = ""
                            controller.sendCode(phone) { ok, msg ->
                                sending = false
                                // sending is cleared whatever the outcome, so the button
                                // re-enables after a failed send.
                                if (ok) seconds = 60 else error = msg
                            }
                        },
                    ) {
                        // The countdown text takes precedence over the sending text, and the
                        // default send label shows only when neither applies.
                        Text(
                            when {
                                seconds > 0 -> "${seconds}s"
                                sending -> "发送中"
                                else -> "发送验证码"
                            },
                            color = if (seconds == 0 && phone.length == 11) orangeDeep else muted,
                            fontSize = 11.sp,
                        )
                    }
                }
                // Both the send and login actions clear error before their request, so a stale
                // message disappears as soon as a new attempt starts.
                if (error.isNotBlank()) {
                    Text(error, color = danger, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This checkbox is the only gate on the login button's agreed condition.
                    Checkbox(
                        checked = agreed,
                        onCheckedChange = { agreed = it },
                        modifier = Modifier.size(22.dp),
                    )
                    Text("我已阅读并同意", color = muted, fontSize = 10.sp, modifier = Modifier.padding(start = 6.dp))
                }
                // 协议链接单独一行，前面缩进，和复选框视觉对齐
                Row(modifier = Modifier.padding(start = 22.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text(
                        text = "《用户协议》",
                        color = orangeDeep,
                        fontSize = 10.sp,
                        modifier = Modifier.clickable {
                            // runCatching swallows any exception from openUri, so a link that
                            // cannot be opened does nothing instead of crashing the dialog.
                            runCatching { uriHandler.openUri("https://app.example/terms/") }
                        },
                    )
                    Text(
                        text = "《隐私政策》",
                        color = orangeDeep,
                        fontSize = 10.sp,
                        modifier = Modifier.padding(start = 6.dp).clickable {
                            runCatching { uriHandler.openUri("https://app.example/privacy/") }
                        },
                    )
                }
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = warmSurface,
    )
}

/**
 * Shows the snapshot's saved time and counts; both buttons only call back, so the caller decides
 * when the dialog goes away.
 */
@Composable
private fun CloudRestoreDialog(
    snapshot: CloudSnapshot,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("恢复") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("从云端恢复", fontSize = 13.sp) },
        text = {
            Text(
                "云端保存于 ${formatCloudTime(snapshot.updatedAt)}\n" +
                    "${snapshot.groups} 个编组 / ${snapshot.alarms} 个闹钟\n\n" +
                    "恢复到本机会覆盖这台设备现有的闹钟和编组。",
                fontSize = 11.sp,
                lineHeight = 18.sp,
            )
        },
    )
}

/**
 * Mirrors the restore dialog's layout for the cloud copy found at save time; overwriting and
 * cancelling are both left to the callbacks.
 */
@Composable
private fun CloudConflictDialog(
    conflict: CloudConflict,
    onOverwrite: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onOverwrite) { Text("覆盖云端") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("云端已有数据", fontSize = 13.sp) },
        text = {
            Text(
                "云端保存于 ${formatCloudTime(conflict.updatedAt)}\n" +
                    "${conflict.groups} 个编组 / ${conflict.alarms} 个闹钟\n\n" +
                    "继续保存会用这台设备的数据覆盖云端那一份。",
                fontSize = 11.sp,
                lineHeight = 18.sp,
            )
        },
    )
}
