package codec

import android.os.Handler
import android.os.Looper

/**
 * Handler of the transcode thread. quit() lets already due work finish and then ends the thread.
 */
class TranscodeHandler(looper: Looper) : Handler(looper) {
    fun quit() {
        looper.quitSafely()
    }
}
