package io.trtc.tuikit.atomicxcore.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.tencent.trtc.TRTCCloud
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.common.ContextProvider
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Engine bridge for communication with C++ Engine via JNI.
 *
 * Provides two communication mechanisms:
 * 1. API calls: Calls to C++ engine functions (JSON in, JSON out)
 * 2. Events: Asynchronous callbacks from C++ engine via onEvent
 */
class EngineBridge private constructor() {

    companion object {
        /**
         * Shared singleton instance.
         */
        @JvmField
        val shared = EngineBridge()

        /**
         * With this factory, enums that have an Int "value" field are written and read as that
         * number, not by name.
         */
        val gson = GsonBuilder()
            .registerTypeAdapterFactory(IntEnumTypeAdapterFactory)
            .create()

        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Ids start at 0 and only grow, so they never collide with -1L, which means "no callback".
         */
        private val callbackIdGenerator = AtomicLong(0L)
        /**
         * Written from the caller thread and removed from the JNI thread, so it needs a concurrent
         * map.
         */
        private val pendingCallbacks = ConcurrentHashMap<Long, (Int, String, String?) -> Unit>()

        /**
         * Dispatches a pending result callback to the main thread.
         * Called from JNI thread directly — no @UiThread annotation here.
         */
        @JvmStatic
        fun nativeCallback(callbackId: Long, code: Int, message: String?, data: String?) {
            // Removing the entry makes each callback fire at most once. Ids that are unknown or
            // already used are ignored.
            val callback = pendingCallbacks.remove(callbackId) ?: return
            // Result handlers always run on the main thread. A null message reaches them as "".
            mainHandler.post { callback(code, message ?: "", data) }
        }

        // JNI native methods
        @JvmStatic private external fun nativeCallAPI(api: String, id: String, param: String, callbackId: Long)
        @JvmStatic private external fun nativeQueryAPI(api: String, id: String, param: String): String
        @JvmStatic private external fun nativeInitEngine()
        @JvmStatic private external fun nativeUninitEngine()

        /**
         * Converts a Java View to a C pointer (jlong) for passing to native rendering.
         */
        @JvmStatic
        external fun nativeViewToPointer(view: Any): Long

        /**
         * Releases a view pointer created by nativeViewToPointer.
         * Must be called when the view is no longer needed.
         */
        @JvmStatic
        external fun nativeReleaseViewPointer(pointer: Long)

        // ===========================================================================
        // Static JSON Helpers
        // ===========================================================================

        /**
         * Parses a JSON string into a Map using Gson.
         */
        fun parseJSON(jsonString: String): Map<String, Any>? {
            return try {
                // For an untyped Map, Gson reads every number as Double, so 3 arrives as 3.0.
                // Malformed JSON yields null instead of throwing.
                gson.fromJson(jsonString, object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Parses a JSON string into a JsonObject.
         */
        fun parseJsonObject(jsonString: String): JsonObject? {
            return try {
                gson.fromJson(jsonString, JsonObject::class.java)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Converts any object to JSON string using Gson.
         */
        fun jsonString(from: Any): String {
            return gson.toJson(from)
        }

        /**
         * Deserializes a JSON string to the specified type using Gson.
         */
        inline fun <reified T> fromJson(jsonString: String): T? {
            return try {
                // T::class.java drops type arguments, so for List<Foo> use the TypeToken overload.
                gson.fromJson(jsonString, T::class.java)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * The TypeToken keeps generic arguments that the reified overload loses.
         */
        fun <T> fromJson(jsonString: String, typeToken: TypeToken<T>): T? {
            return try {
                gson.fromJson(jsonString, typeToken.type)
            } catch (e: Exception) {
                null
            }
        }

        inline fun <reified T> fromJson(element: JsonElement): T? {
            return try {
                gson.fromJson(element, T::class.java)
            } catch (e: Exception) {
                null
            }
        }

        fun <T> fromJson(element: JsonElement, typeToken: TypeToken<T>): T? {
            return try {
                gson.fromJson(element, typeToken.type)
            } catch (e: Exception) {
                null
            }
        }

        // ===========================================================================
        // 模块操作入口
        // ===========================================================================

        /**
         * Invokes a fire-and-forget API call.
         */
        fun invoke(api: String, params: Map<String, Any?>, id: String = "") {
            shared.install()
            val paramStr = gson.toJson(params)
            // With -1L, native sends no result back, so failures go unreported.
            nativeCallAPI(api, id, paramStr, -1L)
        }

        /**
         * Invokes an API call and automatically handles success/failure callbacks.
         */
        fun invokeWithCompletion(
            api: String,
            params: Map<String, Any?>,
            completion: CompletionHandler?,
            id: String = ""
        ) {
            // Only code 0 counts as success. Any data in the result is discarded.
            invokeWithResultHandler(api, params, id) { code, message, _ ->
                if (code == 0) {
                    completion?.onSuccess()
                } else {
                    completion?.onFailure(code, message)
                }
            }
        }

        /**
         * Invokes an API call and provides the raw result callback.
         */
        fun invokeWithResultHandler(
            api: String,
            params: Map<String, Any?>,
            id: String = "",
            resultHandler: ((Int, String, String?) -> Unit)?
        ) {
            shared.install()
            val paramStr = gson.toJson(params)
            if (resultHandler == null) {
                nativeCallAPI(api, id, paramStr, -1L)
            } else {
                // The handler is stored before the native call so that a result arriving
                // immediately still finds it.
                val callbackId = callbackIdGenerator.getAndIncrement()
                pendingCallbacks[callbackId] = resultHandler
                nativeCallAPI(api, id, paramStr, callbackId)
            }
        }

        /**
         * Queries engine state synchronously.
         */
        fun query(api: String, params: Map<String, Any?> = emptyMap(), id: String = ""): String? {
            shared.install()
            val paramStr = gson.toJson(params)
            // An empty native result becomes null.
            return nativeQueryAPI(api, id, paramStr).takeIf { it.isNotEmpty() }
        }

        // ===========================================================================
        // Event Handling
        // ===========================================================================

        /**
         * Subscribes to an event from the C++ engine.
         * @return A token that can be used to unsubscribe or bind lifecycle.
         */
        fun subscribe(event: String, handler: (id: String, jsonData: String) -> Unit): SubscriptionToken {
            shared.install()
            val handlers = shared.eventHandlers
            // Handlers are not deduplicated. Adding the same handler twice makes it run twice per
            // event.
            synchronized(handlers) { handlers.getOrPut(event) { mutableListOf() }.add(handler) }
            return SubscriptionToken(event, handler)
        }

        /**
         * Unsubscribes from a previously registered event handler.
         */
        fun unsubscribe(token: SubscriptionToken) {
            synchronized(shared.eventHandlers) {
                shared.eventHandlers[token.event]?.apply {
                    // Lambdas compare by identity, so only the exact instance held in the token is
                    // removed.
                    remove(token.handler)
                    if (isEmpty()) {
                        // The empty list is dropped so that no empty keys are left behind.
                        shared.eventHandlers.remove(token.event)
                    }
                }
            }
        }

        // ===========================================================================
        // Query Handler (C++ -> Kotlin synchronous query)
        // ===========================================================================

        /**
         * Set a handler for synchronous query from C++ engine.
         */
        fun setQueryHandler(event: String, handler: (String) -> String?) {
            shared.install()
            // Only one handler is kept per event. A later call replaces the earlier one.
            shared.queryHandlers[event] = handler
        }

        /**
         * Subscribes to an event with an owner that is held weakly. Handlers whose owner
         * has been garbage collected are removed on the next weak subscription to the same event.
         */
        fun <T : Any> subscribeWeakly(
            event: String,
            owner: T,
            dispatch: (T, String, String) -> Unit
        ): SubscriptionToken {
            synchronized(shared.eventHandlers) {
                val handlers = shared.eventHandlers[event]
                // Cleared weak handlers are pruned only here, and only for this event.
                handlers?.removeAll { it is WeakEventHandler<*> && it.isCleared() }
            }
            return subscribe(event, WeakEventHandler(WeakReference(owner), dispatch))
        }

        /**
         * Removes all event and query handlers.
         */
        fun removeAll() {
            // This does not reset isInstalled, so the native engine stays initialised.
            synchronized(shared.eventHandlers) { shared.eventHandlers.clear() }
            shared.queryHandlers.clear()
        }
    }

    // ===========================================================================
    // Initialization
    // ===========================================================================

    private var isInstalled = false
    private var isLibraryLoaded = false
    private val eventHandlers = mutableMapOf<String, MutableList<(String, String) -> Unit>>()
    private val queryHandlers = ConcurrentHashMap<String, (String) -> String?>()

    private fun initTRTCContext() {
        val context = ContextProvider.applicationContext ?: return
        TRTCCloud.sharedInstance(context)
    }

    private fun install() {
        // The flag is set before the native work so that calls made during setup do not start it
        // again.
        if (isInstalled) return
        isInstalled = true
        if (!isLibraryLoaded) {
            isLibraryLoaded = true
            System.loadLibrary("atomicengine")
        }
        // This runs before nativeInitEngine. If there is no application context, TRTC setup is
        // skipped and native init still goes ahead.
        initTRTCContext()
        nativeInitEngine()
    }

    // ===========================================================================
    // Event Handling (called from JNI)
    // ===========================================================================

    /**
     * Called from JNI when C++ engine emits an event.
     */
    fun onEvent(eventName: String, id: String, jsonData: String) {
        // The snapshot lets handlers subscribe or unsubscribe while dispatch is running. Handlers
        // run on the calling thread and are not posted to the main thread.
        synchronized(eventHandlers) { eventHandlers[eventName]?.toList() }?.forEach { it(id, jsonData) }
    }


    /**
     * Called from JNI when C++ engine requests synchronous data.
     */
    fun onQuery(eventName: String, id: String, jsonData: String): String {
        // A missing handler or a null answer comes back as "".
        return queryHandlers[eventName]?.invoke(jsonData) ?: ""
    }
}
