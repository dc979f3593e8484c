package studio.garnovik.alarm

import android.app.PendingIntent
import android.content.BroadcastReceiver
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * Plays the system delivering a broadcast PendingIntent to its manifest receiver (Robolectric only
 * routes broadcasts to receivers through intent filters).
 */
fun deliver(pending: PendingIntent) {
    val intent = shadowOf(pending).savedIntent
    val receiver = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver
    receiver.onReceive(ApplicationProvider.getApplicationContext(), intent)
}
