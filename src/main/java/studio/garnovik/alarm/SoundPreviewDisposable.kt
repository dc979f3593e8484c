/*
 * A Compose effect result that stops any sound preview when the effect is disposed.
 */
package studio.garnovik.alarm

import androidx.compose.runtime.DisposableEffectResult

internal object SoundPreviewDisposable : DisposableEffectResult {
    override fun dispose() {
        SoundPreview.stop()
    }
}
