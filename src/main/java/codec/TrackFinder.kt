package codec

import android.media.MediaExtractor
import android.media.MediaFormat

object TrackFinder {
    /**
     * Selects the first track whose MIME type starts with the prefix ("video/", "audio/") and
     * returns its index, or -1 when there is none. The selected track is what the track
     * transcoders read.
     */
    fun findTrack(extractor: MediaExtractor, mimePrefix: String): Int {
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith(mimePrefix)) {
                extractor.selectTrack(index)
                return index
            }
        }
        return -1
    }
}
