package com.tencent.qcloud.tuikit.tuicallkit.common

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Application context and foreground tracking for the kit: which activity is on top, whether any
 * activity of the app is started, and observers told when the top activity changes (null once
 * none is left).
 */
object CallKitContext {
    private var appContext: Context? = null
    private var top: WeakReference<Activity>? = null
    private val started = mutableListOf<WeakReference<Activity>>()
    private val observers = mutableListOf<(Activity?) -> Unit>()

    val isForeground: Boolean
        get() = started.any { it.get() != null }

    /**
     * Binds the kit to the application. Once bound, only an activity of a new application instance
     * rebinds it; an application context kept from before does not.
     */
    fun init(context: Context) {
        val application = context.applicationContext as Application
        if (appContext === application || (appContext != null && context !is Activity)) return
        appContext = application
        top = null
        started.clear()
        // The kit may be created from an activity that is already showing; it counts as the top.
        if (context is Activity && !context.isFinishing) {
            top = WeakReference(context)
            started.add(WeakReference(context))
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                if (started.none { it.get() === activity }) started.add(WeakReference(activity))
            }
            override fun onActivityResumed(activity: Activity) = setTop(activity)
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                started.removeAll { it.get() == null || it.get() === activity }
                if (started.isEmpty()) setTop(null)
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) {
                started.removeAll { it.get() == null || it.get() === activity }
                if (top?.get() === activity) setTop(started.lastOrNull()?.get())
            }
        })
    }

    fun requireContext(): Context =
        appContext ?: error("TUICallKit.createInstance(context) must be called before using the kit")

    fun topActivity(): Activity? = top?.get()?.takeIf { !it.isDestroyed }

    fun addTopActivityObserver(observer: (Activity?) -> Unit) {
        observers.add(observer)
    }

    private fun setTop(activity: Activity?) {
        if (top?.get() === activity && activity != null) return
        top = activity?.let { WeakReference(it) }
        observers.toList().forEach { it(activity) }
    }
}
