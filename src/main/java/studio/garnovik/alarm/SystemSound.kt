package studio.garnovik.alarm

import android.net.Uri

/** 从系统铃声库读到的可用铃声（不触网）。 */
data class SystemSound(val title: String, val uri: Uri, val type: Int)
