/*
 * Plays one sound preview at a time through a single shared MediaPlayer. Each play stops the
 * current preview first, and the value is recorded only after start succeeds, so isPlaying reports
 * the active preview. stop releases the player and clears both fields, and also runs on completion
 * and on any failure.
 */
package studio.garnovik.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

/**
 * 铃声试听播放。
 * 同一时间只播放一个，再次播放会先停掉上一个（即切歌即停）。
 */
object SoundPreview {
    private var player: MediaPlayer? = null
    private var playingValue: String? = null

    fun play(context: Context, value: String): Boolean {
        stop()
        // A value with no uri returns false, but the earlier preview has already been stopped.
        val uri = AlarmSound.uri(context, value) ?: return false
        return try {
            val mp = MediaPlayer()
            // Held at once so the stop() in the catch releases a player that fails to prepare.
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mp.setDataSource(context, uri)
            mp.setOnCompletionListener { stop() }
            mp.prepare()
            mp.start()
            playingValue = value
            true
        } catch (_: Throwable) {
            stop()
            false
        }
    }

    fun isPlaying(value: String): Boolean = playingValue == value

    fun stop() {
        // Each call is guarded on its own, so a failing stop still lets release run.
        try { player?.stop() } catch (_: Throwable) {}
        try { player?.release() } catch (_: Throwable) {}
        player = null
        playingValue = null
    }
}
