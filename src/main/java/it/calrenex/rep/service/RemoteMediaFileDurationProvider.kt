package it.calrenex.rep.service

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper

/**
 * Reads the duration of a remote media file with MediaMetadataRetriever on a worker thread. The
 * result, milliseconds as an integer string, or the failure reaches the listener on the main
 * thread.
 */
class RemoteMediaFileDurationProvider(private val url: String, private val listener: RemoteMediaFileDurationProviderListener) {

    interface RemoteMediaFileDurationProviderListener {
        fun requestSuccess(duration: String)
        fun requestFailed()
    }

    /**
     * Starts the lookup; it returns at once.
     */
    fun getDuration() {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val retriever = MediaMetadataRetriever()
            // A file that can't be read, or that has no duration, counts as a failure.
            val duration = try {
                retriever.setDataSource(url, HashMap<String, String>())
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()?.toString()
            } catch (e: Exception) {
                null
            } finally {
                retriever.release()
            }
            mainHandler.post {
                if (duration != null) listener.requestSuccess(duration) else listener.requestFailed()
            }
        }.start()
    }
}
