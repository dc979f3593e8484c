package studio.garnovik.alarm

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 响铃页：时刻、闹钟名、编组、备注、倒计时，贪睡与关闭两个按钮。 */
@Composable
fun RingScreen(
    alarm: Alarm,
    time: AlarmTimeSpec,
    group: AlarmGroup?,
    remaining: Int,
    totalSec: Int,
    snoozeMin: Int,
    snoozeCount: Int,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF1C231D)).systemBarsPadding().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(group?.name ?: "独立闹钟", color = Color(0xFFC8C3B4), fontSize = 13.sp)
        Text(time.display(), color = Color(0xFFFFF9EF), fontSize = 76.sp, fontWeight = FontWeight.Light)
        Text(alarm.name, color = Color(0xFFFFF9EF), fontSize = 22.sp)
        if (time.note.isNotBlank()) Text(time.note, color = Color(0xFFFFC1A5), fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(28.dp))
        LinearProgressIndicator(
            progress = { if (totalSec > 0) remaining.toFloat() / totalSec else 0f },
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFE8642C),
            trackColor = Color(0x33FFFFFF),
        )
        Text(
            if (snoozeCount < 3) "还有 $remaining 秒 · 到时会自动再响" else "还有 $remaining 秒",
            color = Color(0xFFC8C3B4), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
        )
        Spacer(Modifier.height(40.dp))
        Button(
            onClick = onSnooze,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = pillShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8642C), contentColor = Color.White),
        ) { Text("稍后 $snoozeMin 分钟", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = pillShape,
            border = BorderStroke(1.dp, Color(0x99FFFFFF)),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            content = closeAlarmButtonContent,
        )
    }
}
