/*
 * Caches images under an MD5 of the caller's key, both in a memory LruCache sized in kilobytes and
 * in files in the app cache directory. store fills memory at once, decoding non-GIF bytes to a
 * bitmap, then writes the raw bytes to disk on a single background thread. retrieveImage checks
 * memory first; on a miss it reads, decodes and re-caches the disk file on that thread and posts
 * the result to the main thread. GIF entries keep their bytes and are decoded into a new drawable
 * on every retrieval.
 */
package io.trtc.tuikit.atomicxcore.impl.extension

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Movie
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import io.trtc.tuikit.atomicxcore.impl.common.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

/**
 * Two-level image cache (memory LruCache + disk) for Android.
 *
 * Features:
 * - GIF detection by magic header (GIF87a/GIF89a)
 * - GIF animation playback via android.graphics.Movie
 * - 100MB disk-size limit, evicting oldest-modified files first
 * - Memory warning response via ComponentCallbacks2
 *
 * Memory cache cost heuristic:
 * - Compressed GIF (in-memory ByteArray): data.size / 1024
 * - Drawable: bitmap.byteCount / 1024
 */
internal class ImageCache private constructor(private val appContext: Context) {

    private val logger = Log.getCallLog("ImageCache")

    internal class CacheItem(
        val drawable: Drawable? = null,
        val data: ByteArray? = null,
        val isGIF: Boolean = false
    ) {
        // Cost is in KB with a floor of 1: a 300-byte GIF counts as 1, and a 100x100 ARGB_8888
        // bitmap (40000 bytes) counts as 39. Raw data takes precedence over the drawable.
        val cost: Int
            get() {
                if (data != null) return (data.size / 1024).coerceAtLeast(1)
                val bmpDrawable = drawable
                if (bmpDrawable is BitmapDrawable) {
                    val bitmap = bmpDrawable.bitmap
                    return (bitmap.byteCount / 1024).coerceAtLeast(1)
                }
                return 1
            }
    }

    companion object {
        private const val MAX_MEMORY_COST = 100 * 1024  // 100MB (in KB)
        private const val MAX_DISK_COST = 100L * 1024 * 1024  // 100MB (in bytes)
        private const val CACHE_EXT = ".axcache"

        @Volatile
        private var INSTANCE: ImageCache? = null

        @JvmStatic
        fun shared(context: Context): ImageCache {
            // The volatile read skips the lock once an instance exists. Later calls return the
            // first instance whatever context they pass.
            INSTANCE?.let { return it }
            return synchronized(this) {
                INSTANCE ?: ImageCache(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Because sizeOf returns cost, the 100*1024 limit is measured in KB rather than in entry
     * count.
     */
    private val memoryCache: LruCache<String, CacheItem> = object : LruCache<String, CacheItem>(MAX_MEMORY_COST) {
        override fun sizeOf(key: String, value: CacheItem): Int = value.cost
    }

    private val diskCacheDirectory: File = File(appContext.cacheDir, "AtomicXCore/ImageCache").also {
        if (!it.exists()) it.mkdirs()
    }

    /**
     * One daemon thread runs all disk work, so a write and a later read or cleanup of the same
     * file run in submission order.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AtomicXImageCache").apply { isDaemon = true }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        appContext.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onConfigurationChanged(newConfig: Configuration) {}

            override fun onLowMemory() {
                memoryCache.evictAll()
            }

            // Both checks can fire: running-critical evicts memory only, while UI-hidden or higher
            // also trims disk. Levels below running-low do nothing.
            override fun onTrimMemory(level: Int) {
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                    memoryCache.evictAll()
                }
                if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    cleanExpiredDiskCache()
                }
            }
        })

        cleanExpiredDiskCache()
    }

    private fun cleanExpiredDiskCache() {
        ioExecutor.execute {
            val files = diskCacheDirectory.listFiles { f ->
                f.isFile && f.name.endsWith(CACHE_EXT)
            } ?: return@execute

            // Nothing is deleted until the total exceeds 100 MB. Then the oldest-modified files go
            // first until the total is at most 50 MB or the files run out. A failed delete leaves
            // the total unchanged.
            var currentCost = files.sumOf { it.length() }
            if (currentCost <= MAX_DISK_COST) return@execute

            val sortedFiles = files.sortedBy { it.lastModified() }
            for (file in sortedFiles) {
                if (!file.name.endsWith(CACHE_EXT)) continue
                val fileSize = file.length()
                if (file.delete()) currentCost -= fileSize
                if (currentCost <= MAX_DISK_COST / 2) return@execute // target 50MB
            }
        }
    }

    private fun isGifData(data: ByteArray): Boolean {
        // Compares the first six bytes with a fixed header; data shorter than six bytes is never
        // treated as GIF.
        if (data.size < 6) return false
        return data[0] == 0x47.toByte() && data[1] == 0x49.toByte() &&
                data[2] == 0x46.toByte() && data[3] == 0x38.toByte() &&
                (data[4] == 0x39.toByte() || data[4] == 0x37.toByte()) &&
                data[5] == 0x61.toByte()
    }

    private fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking turns signed bytes into 0..255, and the zero pad keeps two hex digits per
            // byte (10 becomes "0a"), giving 32 characters.
            val hex = b.toInt() and 0xff
            if (hex < 16) sb.append('0')
            sb.append(Integer.toHexString(hex))
        }
        return sb.toString()
    }

    /**
     * The file name is the memory-cache hash plus the extension, which is the only suffix cleanup
     * deletes.
     */
    private fun diskFile(key: String): File = File(diskCacheDirectory, md5(key) + CACHE_EXT)

    private fun decodeBitmap(data: ByteArray): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
        } catch (e: OutOfMemoryError) {
            logger.error("OOM decoding bitmap, size=${data.size}")
            null
        } catch (e: Throwable) {
            logger.error("decode bitmap failed: ${e.message}")
            null
        }
    }

    private fun decodeGif(data: ByteArray): Drawable? {
        return try {
            val movie = Movie.decodeByteArray(data, 0, data.size)
            // A movie with no positive duration falls back to a static bitmap, as does any
            // exception thrown while decoding.
            if (movie == null || movie.duration() <= 0) {
                // Not decodable as Movie or not animated, return static image
                decodeBitmap(data)?.let { BitmapDrawable(appContext.resources, it) }
            } else {
                GifDrawable(movie)
            }
        } catch (e: Throwable) {
            logger.error("decode gif failed: ${e.message}")
            // Fall back to static image decoding
            decodeBitmap(data)?.let { BitmapDrawable(appContext.resources, it) }
        }
    }

    fun retrieveImage(key: String, completion: (Drawable?) -> Unit) {
        val cacheKey = md5(key)

        // Memory layer
        memoryCache.get(cacheKey)?.let { item ->
            if (item.isGIF && item.data != null) {
                ioExecutor.execute {
                    val gifDrawable = decodeGif(item.data)
                    mainHandler.post { completion(gifDrawable) }
                }
            } else {
                completion(item.drawable)
            }
            return
        }

        // Disk layer
        ioExecutor.execute {
            val file = diskFile(key)
            // A missing or empty file counts as a miss and yields null.
            if (!file.exists() || file.length() == 0L) {
                mainHandler.post { completion(null) }
                return@execute
            }

            val data = try {
                file.readBytes()
            } catch (e: Throwable) {
                logger.error("disk read failed for ${file.absolutePath}: ${e.message}")
                mainHandler.post { completion(null) }
                return@execute
            }

            if (isGifData(data)) {
                val gifDrawable = decodeGif(data)
                // GIF bytes are cached even if decodeGif returned null, so later hits decode them
                // again.
                memoryCache.put(cacheKey, CacheItem(data = data, isGIF = true))
                mainHandler.post { completion(gifDrawable) }
            } else {
                val bitmap = decodeBitmap(data)
                // Only decoded bitmaps enter memory; an undecodable file stays on disk and yields
                // null each time.
                if (bitmap == null) {
                    mainHandler.post { completion(null) }
                    return@execute
                }
                val drawable = BitmapDrawable(appContext.resources, bitmap)
                memoryCache.put(cacheKey, CacheItem(drawable = drawable))
                mainHandler.post { completion(drawable) }
            }
        }
    }

    fun store(data: ByteArray, key: String, completion: (() -> Unit)? = null) {
        val cacheKey = md5(key)

        // Memory is filled before the disk write is queued, with bitmap decoding on the calling
        // thread. A retrieveImage right after store therefore hits memory, but undecodable non-GIF
        // bytes skip memory and only reach disk.
        if (isGifData(data)) {
            memoryCache.put(cacheKey, CacheItem(data = data, isGIF = true))
        } else {
            decodeBitmap(data)?.let { bitmap ->
                val drawable = BitmapDrawable(appContext.resources, bitmap)
                memoryCache.put(cacheKey, CacheItem(drawable = drawable))
            }
        }

        ioExecutor.execute {
            storeToDisk(data, key)
            // completion is posted to the main thread after the write attempt, even if the write
            // failed and was only logged.
            completion?.let { mainHandler.post { it() } }
        }
    }

    private fun storeToDisk(data: ByteArray, key: String) {
        val file = diskFile(key)
        try {
            // FileOutputStream truncates an existing file, so storing the same key again
            // overwrites it.
            FileOutputStream(file).use { fos ->
                fos.write(data)
            }
        } catch (e: Throwable) {
            logger.error("disk write failed for ${file.absolutePath}: ${e.message}")
        }
    }

    /**
     * Returns the path without checking that the file exists.
     */
    fun diskCachePath(key: String): String {
        return diskFile(key).absolutePath
    }
}
