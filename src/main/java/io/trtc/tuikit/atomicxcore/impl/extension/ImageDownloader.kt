package io.trtc.tuikit.atomicxcore.impl.extension

import android.os.Handler
import android.os.Looper
import io.trtc.tuikit.atomicxcore.impl.common.Log
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Thread-safe HTTP image downloader with per-URL request coalescing and retry
 * using [HttpURLConnection] on a fixed thread pool.
 *
 * - No third-party dependencies.
 * - Multiple concurrent callers for the same URL share a single network request
 *   (fan-out callbacks on the main thread).
 * - Fixed-delay retry on 5xx / transient network errors.
 * - Hard response-size cap (10 MB).
 */
internal class ImageDownloader private constructor() {

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 15_000L
        private const val DEFAULT_MAX_RETRY = 2
        private const val RETRY_DELAY_MS = 500L
        /**
         * 10 MB is 10,485,760 bytes. The limit applies to both the declared length and the bytes
         * actually read.
         */
        private const val MAX_IMAGE_SIZE_BYTES = 10L * 1024 * 1024 // 10 MB

        @JvmStatic
        val shared: ImageDownloader by lazy { ImageDownloader() }
    }

    private val logger = Log.getCallLog("ImageDownloader")

    /**
     * At most 6 URLs download at once. Additional requests wait in the executor queue, and retries
     * hold their thread while they run.
     */
    private val executor = Executors.newFixedThreadPool(6) { r ->
        Thread(r, "AtomicXImageDownloader").apply { isDaemon = false }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Per-URL in-flight bookkeeping.
     *
     * `callbacks` grows until the download completes (the callbacks are
     * fanned out and the entry is removed atomically under `inflight` monitor).
     * There is no secondary synchronization on the list itself — we rely on
     * `inflight` locking for mutation and for the snapshot read in [completeAll].
     */
    data class InFlight(
        val callbacks: MutableList<(DownloadResult) -> Unit>,
        @Volatile var future: Future<*>? = null,
        @Volatile var cancelled: Boolean = false,
    )

    private val inflight = ConcurrentHashMap<String, InFlight>()

    /**
     * Download [url], invoking [completion] on the **main thread**.
     *
     * If another call for the same URL is already in-flight we join it instead
     * of starting a second HTTP request.
     */
    fun download(
        url: String,
        timeout: Long = DEFAULT_TIMEOUT_MS,
        maxRetry: Int = DEFAULT_MAX_RETRY,
        completion: (DownloadResult) -> Unit,
    ) {
        // An empty URL still fails through the main handler, so completion never runs
        // synchronously inside download.
        if (url.isEmpty()) {
            mainHandler.post { completion(DownloadResult.Failure(ImageLoadError.InvalidURL)) }
            return
        }

        // The lookup and insert share the map's monitor with completeAll, so a caller either joins
        // a live entry or creates a new one, never both. A cancelled entry is replaced instead of
        // joined.
        val inFlight = synchronized(inflight) {
            val existing = inflight[url]
            if (existing != null && !existing.cancelled) {
                existing.callbacks += completion
                // This is a non-local return from download, so a joining caller submits no second
                // task.
                return
            }
            val fresh = InFlight(callbacks = mutableListOf(completion))
            inflight[url] = fresh
            fresh
        }

        // The task can start before future is assigned, so runDownload must not rely on future
        // being set.
        inFlight.future = executor.submit {
            // Any exception that escapes runDownload still needs to fan out to
            // the callbacks of this request, otherwise they hang forever.
            try {
                runDownload(url, timeout, maxRetry, retry = 0, inFlight = inFlight)
            } catch (e: Throwable) {
                logger.error("download dispatch failed for $url: ${e.message}")
                completeAll(url, DownloadResult.Failure(ImageLoadError.NetworkError(e)))
            }
        }
    }

    // region internals

    private fun runDownload(
        url: String,
        timeoutMs: Long,
        maxRetry: Int,
        retry: Int,
        inFlight: InFlight,
    ) {
        if (inFlight.cancelled) return

        // Any failure to parse the URL is reported as an invalid URL.
        val urlObj = try {
            URL(url)
        } catch (e: Throwable) {
            completeAll(url, DownloadResult.Failure(ImageLoadError.InvalidURL))
            return
        }

        // Only http and https are accepted.
        val scheme = urlObj.protocol
        if (scheme != "http" && scheme != "https") {
            completeAll(url, DownloadResult.Failure(ImageLoadError.InvalidURL))
            return
        }

        var conn: HttpURLConnection? = null
        try {
            conn = (urlObj.openConnection() as HttpURLConnection).apply {
                // The timeout must fit in an Int. A larger Long wraps when converted.
                connectTimeout = timeoutMs.toInt()
                readTimeout = timeoutMs.toInt()
                instanceFollowRedirects = true
                requestMethod = "GET"
                useCaches = false
            }
            // contentLength is -1 when the length is not declared, which passes this check. The
            // read loop below enforces the cap for that case.
            val declared = conn.contentLength.toLong()
            if (declared > MAX_IMAGE_SIZE_BYTES) {
                completeAll(
                    url,
                    DownloadResult.Failure(
                        ImageLoadError.NetworkError(
                            RuntimeException("Content too large: $declared"),
                        ),
                    ),
                )
                return
            }
            val code = conn.responseCode
            // 4xx won't be fixed by retrying — fail fast.
            if (code in 400..499) {
                completeAll(
                    url,
                    DownloadResult.Failure(
                        ImageLoadError.NetworkError(
                            RuntimeException("HTTP $code"),
                        ),
                    ),
                )
                return
            }
            // The retry counter starts at 0, so there are up to maxRetry + 1 attempts. With the
            // defaults that is 3 attempts and 2 waits of 500 ms each.
            if (code in 500..599) {
                if (retry < maxRetry) {
                    sleepIgnoringInterrupt(RETRY_DELAY_MS)
                    if (inFlight.cancelled) return
                    // Recursion depth is bounded by maxRetry. The retry shares the same InFlight,
                    // so all joined callers get its result.
                    runDownload(url, timeoutMs, maxRetry, retry + 1, inFlight)
                    return
                }
                completeAll(
                    url,
                    DownloadResult.Failure(
                        ImageLoadError.NetworkError(RuntimeException("HTTP $code")),
                    ),
                )
                return
            }
            if (code !in 200..299) {
                completeAll(
                    url,
                    DownloadResult.Failure(
                        ImageLoadError.NetworkError(RuntimeException("HTTP $code")),
                    ),
                )
                return
            }

            val data: ByteArray = conn.inputStream.use { stream ->
                val buffer = ByteArray(8 * 1024)
                val out = java.io.ByteArrayOutputStream()
                var total = 0L
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) break
                    total += read
                    if (total > MAX_IMAGE_SIZE_BYTES) {
                        // Short-circuit: we're going to treat this as a hard failure.
                        completeAll(
                            url,
                            DownloadResult.Failure(
                                ImageLoadError.NetworkError(
                                    RuntimeException("Response too large: $total"),
                                ),
                            ),
                        )
                        // This is a non-local return from runDownload. `use` still closes the
                        // stream.
                        return
                    }
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }

            // A 2xx response with an empty body is reported as DecodeFailed rather than as
            // success.
            if (data.isEmpty()) {
                completeAll(url, DownloadResult.Failure(ImageLoadError.DecodeFailed))
                return
            }
            completeAll(url, DownloadResult.Success(data))
        } catch (e: SocketTimeoutException) {
            // Timeouts retry at once, without RETRY_DELAY_MS, and share the same retry budget.
            if (!inFlight.cancelled) {
                if (retry < maxRetry) {
                    runDownload(url, timeoutMs, maxRetry, retry + 1, inFlight)
                } else {
                    completeAll(url, DownloadResult.Failure(ImageLoadError.Timeout))
                }
            }
        } catch (e: InterruptedException) {
            completeAll(url, DownloadResult.Failure(ImageLoadError.Cancelled))
        } catch (e: Throwable) {
            // A cancelled request stops silently, so no callback is posted for it.
            if (inFlight.cancelled) return
            // Retry other failures until maxRetry is reached.
            if (retry < maxRetry) {
                sleepIgnoringInterrupt(RETRY_DELAY_MS)
                if (inFlight.cancelled) return
                runDownload(url, timeoutMs, maxRetry, retry + 1, inFlight)
            } else {
                completeAll(url, DownloadResult.Failure(ImageLoadError.NetworkError(e)))
            }
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Throwable) {
                // Disconnect failures are ignored.
            }
        }
    }

    private fun sleepIgnoringInterrupt(ms: Long) {
        try {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(ms)
        } catch (e: InterruptedException) {
            // Restore the interrupt flag for the caller.
            Thread.currentThread().interrupt()
        }
    }

    private fun completeAll(url: String, result: DownloadResult) {
        // Atomically claim ownership of the callback list so any late fan-in
        // from a concurrent download() for this URL just starts a new request
        // instead of racing us on the same list.
        val callbacks = synchronized(inflight) {
            // Removing the entry makes completion happen once per entry. A later completeAll for
            // the same URL finds nothing and does nothing.
            val entry = inflight.remove(url) ?: return
            // If the entry was cancelled, its callbacks are dropped, but the entry has already
            // been removed.
            if (entry.cancelled) return
            entry.callbacks.toList()
        }

        // Callbacks run on the main thread in registration order, and all of them receive the same
        // result instance.
        mainHandler.post {
            for (cb in callbacks) {
                cb(result)
            }
        }
    }

    // end region
}
