/*
 * Loads all system ringtones and the default alarm sound together on the IO dispatcher. It returns
 * them as a pair, so callers suspend rather than block.
 */
package studio.garnovik.alarm

import android.content.Context
import android.media.RingtoneManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RingtoneCatalog {
    suspend fun loadSounds(context: Context): Pair<List<SystemSound>, SystemSound?> =
        withContext(Dispatchers.IO) {
            val all = SystemRingtones.loadAll(context)
            val default = SystemRingtones.default(context, RingtoneManager.TYPE_ALARM)
            all to default
        }
}
