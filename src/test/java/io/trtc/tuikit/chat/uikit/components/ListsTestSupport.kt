/*
 * Helpers for testing UI components under Robolectric. login signs a user in through LoginStore
 * and waits until the IM manager reports that user, and sendText sends a text over the IM SDK. The
 * rest host a view in a bare activity, lay it out at a fixed 1080×2000, search the visible view
 * tree by text, and work the latest AlertDialog. Most helpers end with idle, so that callbacks
 * posted to the main looper have run before the test reads the views.
 */
package io.trtc.tuikit.chat.uikit.components

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSendCallback
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Signs users in on the IM stand-in through the login store, and finds and taps views. */
internal object Lists {
    fun login(userID: String) {
        LoginStore.shared.login(RuntimeEnvironment.getApplication(), 1400000001, userID, "sig-$userID", null)
        // Polls for up to five seconds, idling and sleeping 10 ms each round; on timeout it simply
        // returns without failing.
        val deadline = System.currentTimeMillis() + 5000
        while (V2TIMManager.getInstance().loginUser != userID && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    fun sendText(to: String, text: String) {
        val manager = V2TIMManager.getMessageManager()
        // The callback ignores every outcome, so a failed send goes unreported here.
        manager.sendMessage(manager.createTextMessage(text), to, null, 2, false, null, object : V2TIMSendCallback<V2TIMMessage> {
            override fun onProgress(progress: Int) {}
            override fun onSuccess(message: V2TIMMessage) {}
            override fun onError(code: Int, desc: String) {}
        })
        idle()
    }

    fun idle() {
        // Three passes also run work that a posted callback posts again.
        repeat(3) { ShadowLooper.idleMainLooper() }
    }

    /**
     * A plain Activity with no layout, used only to host a view for show.
     */
    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    fun show(activity: Activity, view: View) {
        activity.setContentView(view)
        idle()
        // Measures and lays out the view explicitly at 1080×2000, so its children have bounds
        // before they are read or tapped.
        layout(view)
    }

    fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 2000)
    }

    /**
     * Depth-first list of non-empty TextView texts; an invisible view hides its whole subtree,
     * while EditText contents are listed here even though find skips them.
     */
    fun texts(root: View): List<String> = buildList {
        if (root.visibility != View.VISIBLE) return@buildList
        if (root is TextView && root.text.isNotEmpty()) add(root.text.toString())
        if (root is ViewGroup) for (i in 0 until root.childCount) addAll(texts(root.getChildAt(i)))
    }

    /** The nearest clickable ancestor of the visible text. */
    fun row(root: View, text: String): View {
        var view: View? = find(root, text)
        assertNotNull("no \"$text\" in ${texts(root)}", view)
        // Climbs parents until one has a click listener; if none has one, view ends as null and
        // the !! throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        return view!!
    }

    private fun find(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        // EditText is skipped so that typed input never matches; the first match in depth-first
        // order wins.
        if (root is TextView && root !is android.widget.EditText && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    fun <T : View> first(root: View, type: Class<T>): T? {
        // Unlike find, this ignores visibility and returns the root itself when it has the type.
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) first(root.getChildAt(i), type)?.let { return it }
        return null
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps the list item of the latest dialog that shows the text. */
    fun pick(text: String) {
        val list = dialog().listView
        // Matches the adapter items by toString, and first throws when none matches; a view from
        // getView is passed in as the clicked row.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        idle()
    }

    fun confirm() {
        // Clicks the positive button; dialog() throws a ClassCastException if the latest dialog is
        // not an AlertDialog.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}
