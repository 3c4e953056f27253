/*
 * Reads the current media-stream volume as a fraction of that stream's maximum.
 */
package flipboard.video

import android.content.Context
import android.media.AudioManager

object VideoUtils {
    /** The device's media volume, from 0 (silent) to 1 (loudest). */
    @JvmStatic
    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A maximum of 0 gives 0 instead of a division by zero; volume 5 of a maximum of 15 gives
        // about 0.33.
        return if (max > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0f
    }
}
