/*
 * Keeps one application context for the whole process. When the system creates this provider, it
 * fills a static cache. setContext fills the cache only while it is still empty. The
 * applicationContext getter returns the cached value; on a miss it asks ActivityThread through
 * reflection and caches any result. The provider itself holds no data: query, insert and getType
 * return null, and update and delete return 0.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log

/**
 * Caches the application context when the system creates this provider.
 * If the cache is empty, the context is looked up through ActivityThread by reflection.
 */
class ContextProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        mApplicationContext = context?.applicationContext
        Log.i("[ContextProvider]", "onCreate.fired_by_system context_cached=${mApplicationContext != null}")
        return false
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    companion object {
        /**
         * Volatile, so a context written on one thread by onCreate, setContext or the reflection
         * path is seen by readers on other threads.
         */
        @Volatile
        private var mApplicationContext: Context? = null

        @JvmStatic
        val applicationContext: Context?
            get() {
                val cached = mApplicationContext
                if (cached != null) {
                    Log.i("[ContextProvider]", "getApplicationContext.hit_cache")
                    return cached
                }
                Log.w("[ContextProvider]", "getApplicationContext.cache_miss try_reflection")
                // A failure from reflection, such as a missing class or method, is logged and
                // turned into null. A null from getApplication is returned as-is and leaves the
                // cache empty, so the next call tries reflection again.
                return runCatching {
                    val activityThreadClazz = Class.forName("android.app.ActivityThread")

                    val currentActivityThreadMethod = activityThreadClazz.getMethod("currentActivityThread")
                    currentActivityThreadMethod.setAccessible(true)

                    val currentActivityThread = currentActivityThreadMethod.invoke(null)

                    val getApplicationMethod = activityThreadClazz.getMethod("getApplication")

                    val reflected = getApplicationMethod.invoke(currentActivityThread) as? Context

                    if (reflected != null) {
                        mApplicationContext = reflected
                        Log.i("[ContextProvider]", "getApplicationContext.reflection_success")
                    } else {
                        Log.e("[ContextProvider]", "getApplicationContext.reflection_returned_null")
                    }
                    reflected
                }.getOrElse { throwable ->
                    Log.e("[ContextProvider]", "getApplicationContext.reflection_failed err=${throwable.message}")
                    null
                }
            }

        @JvmStatic
        fun setContext(context: Context?) {
            // The first value wins: once a context is cached by onCreate, by reflection or by an
            // earlier call, later calls are ignored. The argument's application context is stored,
            // not the argument itself.
            if (context != null && mApplicationContext == null) {
                mApplicationContext = context.applicationContext
                Log.i("[ContextProvider]", "setContext.cached_via_setContext")
            }
        }
    }
}
